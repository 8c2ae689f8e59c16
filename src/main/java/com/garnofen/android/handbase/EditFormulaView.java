/*
 * Lets the user build and save a formula for the field being edited, with the formula held in
 * nativeLib rather than in Java. onCreate asks nativeLib to prepare the formula for app.currentdb
 * and app.whichfieldbeingedited. Each keypad button then makes one nativeLib edit call and calls
 * drawFormula, which reads the whole formula text back into the formula box. Field and function
 * picks go through managed dialogs whose chosen list position is handed to nativeLib. OK runs
 * saveParams, which saves only when native validation returns an empty error string. The edit
 * calls pass no database or field, so they act on whatever formula nativeLib prepared.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class EditFormulaView extends Activity
{
	/**
	 * Dialog ids for showDialog and onCreateDialog; FUNCTION_SELECT is also stored in which as the
	 * "previous field" marker.
	 */
	static final int FIELD_SELECT = 0;
	static final int FUNCTION_SELECT = 1;
	
	Dialog dialog;
	/**
	 * Field names for the field dialog, refilled from nativeLib each time that dialog is built.
	 */
	String[] fieldlist;
	/**
	 * Labels for the Add Function list. Only the chosen position is sent to FormulaAddFunction, so
	 * reordering this array changes which index a label sends.
	 */
	String formulas[] = { "Floor", "Ceil", "Sqrt", "Sin", "Cos", "Ln", "Log", "Power", "Min", "Max", "Avg", "Mod", "<", ">", "<=", ">=", "!=", "==",
		"AND", "OR","XOR","NOT" };
	/**
	 * Shared by both dialogs and replaced whenever either one is built.
	 */
	ArrayAdapter<String>    itemlistadaptor;
    /**
     * Set by the add-field and previous-field buttons just before the field dialog opens; its
     * click listener reads it to choose FormulaAddField or FormulaAddPrevField.
     */
    int which;

	@Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HanDBaseApp app = (HanDBaseApp)getApplication();

        // An empty name for app.currentdb is taken to mean no database is open.
        if (app.nativeLib.getOpenDatabaseName( app.currentdb ).equals("")) {
        	// The activity is being recreated while no database is open,
        	// so there is nothing to edit; close it.
        	Log.v( "EditFormulaView.java" , "Trying to restore activity when databases are no longer open");
        	finish();
        } 
        else {
        
        	setContentView(R.layout.editformula);
        	
        	// Loads the formula for the field into nativeLib before any button can edit it or
        	// drawFormula can show it.
        	app.nativeLib.prepareFormula( app.currentdb, app.whichfieldbeingedited );
        

        Button button = (Button) findViewById(R.id.btnOK);
        button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// saveParams returns 1 only after a successful save; on 0 the activity stays open
        		// behind its error alert.
        		if (saveParams() == 1)
        		{
    	    		setResult(RESULT_OK);
    	    		finish();
        		}
        	}
        });

        Button cancelbutton = (Button) findViewById(R.id.btnCancel);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
	    		setResult(RESULT_CANCELED);
	    		finish();
        	}
        });

        Button addfieldbutton = (Button) findViewById(R.id.addfield);
        addfieldbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		which = FIELD_SELECT;
        		showDialog(FIELD_SELECT);
        	}
        });

        Button prevfieldbutton = (Button) findViewById(R.id.prevfield);
        prevfieldbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Reuses the field list dialog. A which value other than FIELD_SELECT makes a pick
        		// call FormulaAddPrevField instead of FormulaAddField.
        		which = FUNCTION_SELECT;
        		showDialog(FIELD_SELECT);
        	}
        });

        Button functionbutton = (Button) findViewById(R.id.function);
        functionbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Leaves which alone, since the function dialog never reads it.
        		showDialog(FUNCTION_SELECT);
        	}
        });

        Button moverightbutton = (Button) findViewById(R.id.moveright);
        moverightbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		// Each edit button follows its nativeLib call with drawFormula, so the box always
        		// shows the native formula after the change.
        		app.nativeLib.CurrentToTheRight();
	    		drawFormula();
        	}
        });

        Button moveleftbutton = (Button) findViewById(R.id.moveleft);
        moveleftbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.CurrentToTheLeft();
	    		drawFormula();
        	}
        });

        Button leftparensbutton = (Button) findViewById(R.id.leftparens);
        leftparensbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.InsertOpenParenthesisToFormula();
	    		drawFormula();
        	}
        });

        Button rightparensbutton = (Button) findViewById(R.id.rightparens);
        rightparensbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.InsertCloseParenthesisToFormula();
	    		drawFormula();
        	}
        });

        Button clearbutton = (Button) findViewById(R.id.clear);
        clearbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.DeleteCurrentItemFromFormula();
	    		drawFormula();
        	}
        });

        Button clearallbutton = (Button) findViewById(R.id.clearall);
        clearallbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.DeleteCurrentFormula();
	    		drawFormula();
        	}
        });

        Button plusminusbutton = (Button) findViewById(R.id.plusminus);
        plusminusbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.ChangeSignInCurrentNumber();
	    		drawFormula();
        	}
        });

        Button zerobutton = (Button) findViewById(R.id.zero);
        zerobutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		// Each digit button passes its own digit; pressing 1 then 2 sends
        		// FormulaAddDigit(1) then FormulaAddDigit(2), and nativeLib decides how they
        		// combine.
        		app.nativeLib.FormulaAddDigit(0);
	    		drawFormula();
        	}
        });

        Button onebutton = (Button) findViewById(R.id.one);
        onebutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.FormulaAddDigit(1);
	    		drawFormula();
        	}
        });

        Button twobutton = (Button) findViewById(R.id.two);
        twobutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.FormulaAddDigit(2);
	    		drawFormula();
        	}
        });

        Button threebutton = (Button) findViewById(R.id.three);
        threebutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.FormulaAddDigit(3);
	    		drawFormula();
        	}
        });

        Button fourbutton = (Button) findViewById(R.id.four);
        fourbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.FormulaAddDigit(4);
	    		drawFormula();
        	}
        });

        Button fivebutton = (Button) findViewById(R.id.five);
        fivebutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.FormulaAddDigit(5);
	    		drawFormula();
        	}
        });

        Button sixbutton = (Button) findViewById(R.id.six);
        sixbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.FormulaAddDigit(6);
	    		drawFormula();
        	}
        });

        Button sevenbutton = (Button) findViewById(R.id.seven);
        sevenbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.FormulaAddDigit(7);
	    		drawFormula();
        	}
        });

        Button eightbutton = (Button) findViewById(R.id.eight);
        eightbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.FormulaAddDigit(8);
	    		drawFormula();
        	}
        });

        Button ninebutton = (Button) findViewById(R.id.nine);
        ninebutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.FormulaAddDigit(9);
	    		drawFormula();
        	}
        });

        Button addbutton = (Button) findViewById(R.id.add);
        addbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.FormulaAddAdd();
	    		drawFormula();
        	}
        });

        Button subtractbutton = (Button) findViewById(R.id.subtract);
        subtractbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.FormulaAddSubtract();
	    		drawFormula();
        	}
        });

        Button multiplybutton = (Button) findViewById(R.id.multiply);
        multiplybutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.FormulaAddMultiply();
	    		drawFormula();
        	}
        });

        Button dividebutton = (Button) findViewById(R.id.divide);
        dividebutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.FormulaAddDivide();
	    		drawFormula();
        	}
        });

        Button decimalbutton = (Button) findViewById(R.id.decimal);
        decimalbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.FormulaAddDecimalPoint();
	    		drawFormula();
        	}
        });
        // Shows the prepared formula as soon as the layout is up.
        drawFormula();
       } 	
    }
	
	
	/**
	 * Builds a dialog for each id. The activity keeps the returned dialog for its id until
	 * removeDialog, so every exit path here calls removeDialog and the next showDialog builds it
	 * afresh. Any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		
        HanDBaseApp app = (HanDBaseApp)getApplication();		
		
	    switch(id) {
	    case FIELD_SELECT:
	        dialog = new Dialog(this);
	        dialog.setContentView(R.layout.selectfield);
        	dialog.setTitle("Add Field");
        	dialog.setCanceledOnTouchOutside(true);
        	// Cancelling by back or an outside touch must also drop the cached dialog, or it would
        	// be reused stale.
        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        		public void onCancel(DialogInterface dialog) {
        			removeDialog(FIELD_SELECT);
        		}
        	} );

        	ListView thelist = (ListView) dialog.findViewById(R.id.itemlist);
        	// The list shows names in this order, and the clicked position is passed straight back
        	// to nativeLib as the field index.
        	fieldlist = app.nativeLib.getFieldNamesPhysicalOrder( app.currentdb, 1, 0 );
        	itemlistadaptor = new ArrayAdapter<String>(getApplicationContext(), R.layout.listitemsmall, fieldlist);
    		thelist.setAdapter(itemlistadaptor);
        	thelist.setOnItemClickListener( new AdapterView.OnItemClickListener() {
        	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
  	                HanDBaseApp app = (HanDBaseApp)getApplication();
        			// Choosing the third name sends position 2 to FormulaAddField, or to
        			// FormulaAddPrevField after the previous-field button.
        			if (which == FIELD_SELECT)
        				app.nativeLib.FormulaAddField( position );
        			else
        				app.nativeLib.FormulaAddPrevField( position );
        			// Removing FIELD_SELECT makes the next "add field" or "previous field"
        			// rebuild the list.
        			removeDialog(FIELD_SELECT);
        			drawFormula();
        	    }
        	});
        	break;
        case FUNCTION_SELECT:
	        dialog = new Dialog(this);
	        dialog.setContentView(R.layout.selectfield);
        	dialog.setTitle("Add Function");
        	dialog.setCanceledOnTouchOutside(true);
        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        		public void onCancel(DialogInterface dialog) {
        			removeDialog(FUNCTION_SELECT);
        		}
        	} );

        	ListView thefunctionlist = (ListView) dialog.findViewById(R.id.itemlist);
        	// Same selectfield layout as the field dialog, filled from the fixed formulas array.
        	itemlistadaptor = new ArrayAdapter<String>(getApplicationContext(), R.layout.listitemsmall, formulas);
        	thefunctionlist.setAdapter(itemlistadaptor);
        	thefunctionlist.setOnItemClickListener( new AdapterView.OnItemClickListener() {
        	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
  	                HanDBaseApp app = (HanDBaseApp)getApplication();
       				// Choosing "Sqrt" sends position 2, its index in formulas.
       				app.nativeLib.FormulaAddFunction( position );
        			removeDialog(FUNCTION_SELECT);
        			drawFormula();
        	    }
        	});
            break;
        default:
            dialog = null;
	    }
	    return dialog;
	}
	

    /**
     * Reads the full formula text from nativeLib on each call; no copy is kept in Java.
     */
    public void drawFormula()
	{
    	TextView formulabox = (TextView) findViewById(R.id.formula);
        HanDBaseApp app = (HanDBaseApp)getApplication();
        String formula = app.nativeLib.getFormula();
		formulabox.setText( formula );
	}
    
    protected void onPause() {
        HanDBaseApp app = (HanDBaseApp)getApplication();
        // Logs the pause through the application before the framework pause runs.
        app.logPause();
        super.onPause();
    }

    public void onResume(){
        HanDBaseApp app = (HanDBaseApp)getApplication();
        // Logs the resume through the application before the framework resume runs.
        app.logResume();
        super.onResume();
    }
    
    /**
     * Returns 1 once the formula is saved and 0 when native validation reports an error; the alert
     * is shown without blocking, so 0 comes back at once.
     */
    public int saveParams() 
    {
    	int rc = 0;
        HanDBaseApp app = (HanDBaseApp)getApplication();
        
        // An empty returned string means the formula passed; any text is the message to show.
        String errorstr = app.nativeLib.prepareToSaveFormula( app.currentdb, app.whichfieldbeingedited );
        if (errorstr.length() > 0) {
        	new AlertDialog.Builder(this)
        	.setTitle("Error")
        	.setMessage( errorstr )
        	.setNeutralButton("OK", new DialogInterface.OnClickListener(){
        		// The OK button has no action of its own; the alert closes itself on the button
        		// press.
        		public void onClick(DialogInterface dlg, int sumthin) {
        	}})
        	.show();
        	
        }
        else {
        	// Runs only after prepareToSaveFormula returned no error for the same database and
        	// field.
        	app.nativeLib.saveFormula( app.currentdb, app.whichfieldbeingedited );
        	rc = 1;
        }
        return rc;
    }
}
