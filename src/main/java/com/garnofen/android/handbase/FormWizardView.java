/*
 * Collects settings for a new form (base name, width, height, background colour, record style and
 * source view) and passes them to the native layer, which creates the form. When no database is
 * open, onCreate finishes at once. Otherwise it wires OK and Cancel and calls setupVariables,
 * which fills in defaults and the view spinner. The three colour fields are shared state:
 * setupVariables seeds them, the colour dialog's done listener replaces them, and saveVariables
 * reads them when OK is pressed.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;

public class FormWizardView extends Activity {
    private File mRootSDCard;
    private Folder mPath;
    String [] viewnamesarr;
	ArrayAdapter<String> adapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	HanDBaseApp app = (HanDBaseApp) getApplication();
	    // An empty name for app.currentdb is treated as no open database, for example after the
	    // activity is restored, so the activity closes without inflating its layout.
	    if(app.nativeLib.getOpenDatabaseName(app.currentdb).equals("")) {
	    	Log.v("FormWizardView","Trying to restore activity when databases are no longer open");
	    	finish();
	    } else {
	    	setContentView(R.layout.formwizard);
	    	Button button = (Button)findViewById(R.id.btnOK);
	        button.setOnClickListener(new Button.OnClickListener() {
		        public void onClick(View v) {
		    		// The form is created before the result is set, so the caller gets RESULT_OK
		    		// only after formWizardCreateForm has run, whatever it returned.
		    		saveVariables();
		        	setResult(RESULT_OK);
		        	finish();
		        }
	        });
	    	Button cancelbutton = (Button)findViewById(R.id.btnCancel);
	        cancelbutton.setOnClickListener(new Button.OnClickListener() {
		        public void onClick(View v) {
		        	setResult(RESULT_CANCELED);
		        	finish();
		        }	
	        });
	        
	        setupVariables();
	    }
    }
    
	/**
	 * Red, green and blue components (0 to 255) of the form background, set to 230 each by
	 * setupVariables.
	 */
	int formredcolor;
	int formgreencolor;
	int formbluecolor;
	/**
	 * Seeds the picker with the stored components at full alpha, so the dialog opens on the colour
	 * the button shows.
	 */
	View.OnClickListener ColorPress = new View.OnClickListener() {
		public void onClick(View v) {
			HanDBaseApp application = (HanDBaseApp)getApplication();
			ColorPickerDialog getColor = new ColorPickerDialog(FormWizardView.this);
			getColor.setCurrentValue(Color.argb(255, formredcolor, formgreencolor, formbluecolor));
			getColor.setDoneListener(colorClose);
			getColor.show();
		}
	};

	public ColorPickerDialog.OnDoneButtonListener colorClose = new ColorPickerDialog.OnDoneButtonListener() {
		public void donepress(int newval, int cancelled) {
			// A cancelled value of 0 means the choice was accepted; any other value leaves the
			// stored colour and the button unchanged. Repainting the button keeps it matching the
			// three fields.
			if(cancelled == 0) {
				formredcolor = Color.red(newval);
				formbluecolor = Color.blue(newval);
				formgreencolor = Color.green(newval);
				Button formcolor = (Button)findViewById(R.id.setformcolor);
				formcolor.setBackgroundColor( Color.argb(255, formredcolor, formgreencolor, formbluecolor) );
			}
		}
	};
	
	public void setupVariables() {
    	HanDBaseApp application = (HanDBaseApp)getApplication();
		RadioButton editrecordstyle = (RadioButton)findViewById(R.id.editrecordstyle);
		editrecordstyle.setChecked(true);
    	EditText formname = (EditText)findViewById(R.id.formname);
		formname.setText("Form");
		// The name is capped at 29 characters and each dimension at 4; width and height share one
		// filter array.
		InputFilter[] namefilter = new InputFilter[1];
		namefilter[0] = new InputFilter.LengthFilter(29);
		formname.setFilters(namefilter);
		EditText formwidth = (EditText)findViewById(R.id.formwidth);
		formwidth.setText("160");
		InputFilter[] dimensionfilter = new InputFilter[1];
		dimensionfilter[0] = new InputFilter.LengthFilter(4);
		formwidth.setFilters(dimensionfilter);
		EditText formheight = (EditText)findViewById(R.id.formheight);
		formheight.setText("200");
		formheight.setFilters(dimensionfilter);
		Button formcolor = (Button)findViewById(R.id.setformcolor);
		formredcolor = 230;
		formgreencolor = 230;
		formbluecolor = 230;
		formcolor.setBackgroundColor( Color.argb(255, formredcolor, formgreencolor, formbluecolor) );
		formcolor.setOnClickListener(ColorPress);
		setupViewSelector();
    }
    
	public void setupViewSelector() {
		HanDBaseApp app = (HanDBaseApp)getApplication();
		Spinner viewselector = (Spinner)findViewById(R.id.selectview);	
		// Spinner positions follow the order of the returned view names, so the index from
		// currentActiveView and the position read in saveVariables both refer to this ordering.
		viewnamesarr = app.nativeLib.getViewNames(app.currentdb,0);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, viewnamesarr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		viewselector.setAdapter(adapter);
		viewselector.setPrompt("Select View");
		//Get Current View
		int currentview = app.nativeLib.currentActiveView(app.currentdb);
		viewselector.setSelection(currentview);
	}
	
    public void saveVariables() {
    	HanDBaseApp app = (HanDBaseApp)getApplication();
    	EditText formname = (EditText)findViewById(R.id.formname);
    	String formbasenamestr = formname.getText().toString();
		EditText formwidth = (EditText)findViewById(R.id.formwidth);
		String widthstr = formwidth.getText().toString();
		// Blank or non-numeric dimensions reach the native call as 0 through atoi.
		int width = atoi(widthstr);
		EditText formheight = (EditText)findViewById(R.id.formheight);
		String heightstr = formheight.getText().toString();
		int height = atoi(heightstr);
		RadioButton editrecordstyle = (RadioButton)findViewById(R.id.editrecordstyle);
		int style;
		// Style 0 is sent when the edit-record radio button is checked, 1 otherwise.
		if(editrecordstyle.isChecked()) {
			style = 0;
		} else {
			style = 1;
		}
		Spinner viewselector = (Spinner)findViewById(R.id.selectview);
		int whichview = viewselector.getSelectedItemPosition();
    	int rc = app.nativeLib.formWizardCreateForm(app.currentdb, formbasenamestr, width, height, formredcolor,formgreencolor,formbluecolor,style, whichview);
		// Only a return code of 0 gives feedback (an error dialog); any other value is taken as
		// forms created.
		if(rc == 0) {
			new AlertDialog.Builder(this)
					.setTitle("Error")
					.setMessage("No Forms were created at this time.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							// do nothing
						}
						}).show();
		}
    }

	/**
	 * Parses a decimal integer and returns 0 for an empty string or one Integer.parseInt rejects,
	 * e.g. "160" gives 160, while "" and "12a" give 0.
	 */
	public int atoi(String stringval) {
		int rc = 0;
		if(stringval.length() > 0) {
			try {
				rc = Integer.parseInt(stringval);
			} catch(NumberFormatException myerror) {
				
			}
		}
		return(rc);
	}
    
    public AdapterView.OnItemSelectedListener formTitleSelected = new AdapterView.OnItemSelectedListener() {
	  	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	  		HanDBaseApp app = (HanDBaseApp)getApplication();
	    	// find the EditText and make it visible if they choose other..
	    	EditText othertitle = (EditText)findViewById(R.id.otherformtitle);
	    	TextView othertitlelabel = (TextView)findViewById(R.id.otherformtitlelabel);
	    	// The free-text title field and its label are shown only when the position equals
	    	// app.OTHER_TITLE_MODE; otherwise View.GONE hides them and they take no space.
	    	if(position == app.OTHER_TITLE_MODE) {
	    		othertitlelabel.setVisibility(View.VISIBLE);
	    		othertitle.setVisibility(View.VISIBLE);
	    	} else {
	            othertitlelabel.setVisibility(View.GONE);
	    		othertitle.setVisibility(View.GONE);
	    	}           
	    }
	    public void onNothingSelected(AdapterView<?> parentView) {
	        // Do nothing.
	    }
	};

	@Override
  	protected void onPause() {
		// The application is told about the pause before the framework's own handling; onResume
		// does the same.
		HanDBaseApp app = (HanDBaseApp)getApplication();
		app.logPause();
		super.onPause();
  	}
    
    @Override
  	public void onResume() {
  		HanDBaseApp app = (HanDBaseApp)getApplication();
  		app.logResume();
  		super.onResume();
  	}

    /**
     * File subtype for directories; the two-argument constructor points at the parent directory of
     * the given file.
     */
    class Folder extends File {
        private boolean isParent;
        public Folder(File file) {
            super(file.getAbsolutePath());
        }
        public Folder(File file,boolean isParent) {
            super(file.getParent());
            this.isParent = true;
        }

        public Folder(String path) {
            super(path);
        }
    }

    /**
     * Accepts regular files only, skipping directories.
     */
    private FileFilter mFileFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.isFile();
        }
    };
    
}
