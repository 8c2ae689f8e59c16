/*
 * A small dialog with one text box and OK and Cancel buttons, which forces the soft keyboard up
 * when built. The caller may set the starting text, a maximum length and a listener. Either button
 * hides the keyboard, tells the listener if one is set, and dismisses the dialog.
 */
package com.garnofen.android.handbase;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public class EditPopupDialog extends Dialog implements android.view.View.OnClickListener {

	Context parentContext;
	/**
	 * Optional; when null, the buttons only close the dialog.
	 */
	private OnDoneButtonListener	onDonePressListener;

	public EditPopupDialog(Context context) {
		super(context);
		parentContext = context;
		this.onDonePressListener = null;
		setContentView(R.layout.editpopup);
		
		InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    // SHOW_FORCED brings the keyboard up as the dialog is built, before the user touches the
	    // field.
	    mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

	    okButton = (Button) findViewById(R.id.btnOK);
	    okButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
    }
    
    public interface OnDoneButtonListener {
        public void donepress(String newValue,int result);
    }
    Button okButton,cancelButton;

    public void setDoneListener(OnDoneButtonListener onDonePressListenerIn) {
    	onDonePressListener = onDonePressListenerIn;
    }

    public void setCurrentValue( String currentvalue )
    {
        EditText valueedit = (EditText) findViewById(R.id.editPopup);
        valueedit.setText(currentvalue);
    }
    
    /**
     * setFilters replaces any filters the field already had with a single length limit; with
     * maxchars 5, input beyond five characters is refused.
     */
    public void setMaxCharacters( int maxchars )
    {
        EditText valueedit = (EditText) findViewById(R.id.editPopup);
        InputFilter[] TextFilterArray = new InputFilter[] { new InputFilter.LengthFilter(maxchars) };
        valueedit.setFilters(TextFilterArray);
    }
    
    public void onClick( View    v )
    {
        EditText valueedit = (EditText) findViewById(R.id.editPopup);
        // Read before the button check, but only the OK path passes it on; Cancel always reports
        // an empty string.
        String newvalue = valueedit.getText().toString();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow( valueedit.getWindowToken(),0);
        // result 0 means OK, 1 means cancelled
        if (v == okButton) {
        	if (onDonePressListener != null)
	    		onDonePressListener.donepress( newvalue, 0 );
        	dismiss();
        }
        else if (v == cancelButton) {
        	if (onDonePressListener != null)
        		onDonePressListener.donepress( "", 1 );
        	dismiss();            
        }
    }
}
