/*
 * Lets the user pick up to three sort levels (primary, secondary, tertiary), each a field and a
 * forward or reverse direction. The levels apply either to the current database's master sort
 * order or to one view of it, depending on whether app.whichviewbeingedited is -1 or a view index.
 * onCreate reads each level's stored field and direction from app.nativeLib and preselects them in
 * three spinners and radio groups. The OK button runs saveSortingParams, which checks that each
 * chosen field is sortable and writes all three levels in one call only when every check passes;
 * Cancel closes without writing.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.ArrayList;

public class SortingView extends Activity {
	ArrayList<String> primaryfieldlist;
	ArrayList<String> secondaryfieldlist;
	ArrayList<String> tertiaryfieldlist;
	String [] fieldnamesarr;
	ArrayAdapter<String> primarylistadaptor;
	ArrayAdapter<String> secondarylistadaptor;
	ArrayAdapter<String> tertiarylistadaptor;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
     	final HanDBaseApp app = (HanDBaseApp)getApplication();
    	final String tempname = app.nativeLib.getOpenDatabaseName(app.currentdb);
     	// An empty name means no database is open at app.currentdb, so the activity finishes
     	// without inflating its layout, and none of the fields or listeners below are set up.
     	if (tempname.equals("")) {
     		Log.v("SortingView","Trying to restore activity when databases are no longer open");
     		this.finish();
     	} else {
     	
	        primaryfieldlist = new ArrayList<String>();
	        secondaryfieldlist = new ArrayList<String>();
	        tertiaryfieldlist = new ArrayList<String>();
	        
	        setContentView(R.layout.sorting);

	        // OK Button Press
	    	Button button = (Button) findViewById(R.id.btnOK);
	    	button.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			// The screen closes with RESULT_OK only when saving returned 1; a 0 means an
	    			// error dialog is already showing, and the user stays here to pick another
	    			// field.
	    			if (saveSortingParams() == 1) {
	    				setResult(RESULT_OK);
	    				finish();
	    			}
	    		}
	    	});

	        // Cancel Button Press
	    	Button cancelbutton = (Button) findViewById(R.id.btnCancel);
	    	cancelbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cancel closes without calling saveSortingParams, so the stored sort order is
					// left as it was.
					setResult(RESULT_CANCELED);
	    			finish();
				}
		    });

	    	int primaryfieldsel;
	    	int primarydirection;
	    	
	    	// Set up the selectors and fill with data
	    	Spinner primaryfield = (Spinner) findViewById(R.id.primarysortfield);
	     	// One array backs all three adapters, so a given spinner position means the same field
	     	// number at every level.
	     	fieldnamesarr = app.nativeLib.getFieldNamesPhysicalOrder(app.currentdb, 1, 1);
			primarylistadaptor = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fieldnamesarr);
			primarylistadaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			primaryfield.setAdapter(primarylistadaptor);
			primaryfield.setPrompt("Primary Sort Field: ");

    		// Work with master sort order?
    		if (app.whichviewbeingedited == -1) {
    			// A value of -1 reads the database's master sort order, and any other value is
    			// used as the view index. The last argument picks the level: 0 is primary, 1
    			// secondary and 2 tertiary.
    			primaryfieldsel = app.nativeLib.getSortField(app.currentdb, 0);
    		} else {
    			primaryfieldsel = app.nativeLib.getViewSortField(app.currentdb, app.whichviewbeingedited, 0);
    		}
			// Spinner positions are the stored field number plus one: a stored field 2 selects
			// position 3, and a stored -1 selects position 0. saveSortingParams subtracts the same
			// one when writing back.
			primaryfield.setSelection(primaryfieldsel + 1);
			
    		// Work with master sort order?
    		if (app.whichviewbeingedited == -1) {
    			primarydirection = app.nativeLib.getSortDirection(app.currentdb, 0);
    		} else {
    			primarydirection = app.nativeLib.getViewSortDirection(app.currentdb, app.whichviewbeingedited, 0);
    		}
			// Only a stored direction of 1 checks the forward button; any other value checks
			// reverse, which is saved back as 0.
			if (primarydirection == 1) {
		    	RadioButton primaryforward = (RadioButton) findViewById(R.id.primaryforward);
		    	primaryforward.setChecked(true);
			} else {
		    	RadioButton primaryreverse = (RadioButton) findViewById(R.id.primaryreverse);
		    	primaryreverse.setChecked(true);
			}
			// Secondary sort field
	    	int secondaryfieldsel;
	    	int secondarydirection;
	    	
	    	Spinner secondaryfield = (Spinner) findViewById(R.id.secondarysortfield);
			secondarylistadaptor = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fieldnamesarr);
			secondarylistadaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			secondaryfield.setAdapter(secondarylistadaptor);
			secondaryfield.setPrompt("Secondary Sort Field: ");
		
    		// Work with master sort order?
    		if (app.whichviewbeingedited == -1) {
    			secondaryfieldsel = app.nativeLib.getSortField(app.currentdb, 1);
    		} else {
    			secondaryfieldsel = app.nativeLib.getViewSortField(app.currentdb, app.whichviewbeingedited, 1);
    		}
			// Uses the same plus-one offset as the primary level.
			secondaryfield.setSelection(secondaryfieldsel + 1);
				
    		// Work with master sort order?
    		if (app.whichviewbeingedited == -1) {
    			secondarydirection = app.nativeLib.getSortDirection(app.currentdb, 1);
    		} else {
    			secondarydirection = app.nativeLib.getViewSortDirection(app.currentdb, app.whichviewbeingedited, 1);
    		}
			if (secondarydirection == 1) {
		    	RadioButton secondaryforward = (RadioButton) findViewById(R.id.secondaryforward);
		    	secondaryforward.setChecked(true);
			} else {
		    	RadioButton secondaryreverse = (RadioButton) findViewById(R.id.secondaryreverse);
		    	secondaryreverse.setChecked(true);
			}
			
			// Tertiary sort field
	    	int tertiaryfieldsel;
	    	int tertiarydirection;
	    	
	    	Spinner tertiaryfield = (Spinner) findViewById(R.id.tertiarysortfield);
			// The tertiary level repeats the primary steps with level index 2.
			tertiarylistadaptor = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fieldnamesarr);
			tertiarylistadaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			tertiaryfield.setAdapter(tertiarylistadaptor);
			tertiaryfield.setPrompt("Tertiary Sort Field: ");
		
    		// Work with master sort order?
    		if (app.whichviewbeingedited == -1) {
    			tertiaryfieldsel = app.nativeLib.getSortField(app.currentdb, 2);
    		} else {
    			tertiaryfieldsel = app.nativeLib.getViewSortField(app.currentdb, app.whichviewbeingedited, 2);
    		}
			tertiaryfield.setSelection(tertiaryfieldsel + 1);
				
    		// Work with master sort order?
    		if (app.whichviewbeingedited == -1) {
    			tertiarydirection = app.nativeLib.getSortDirection(app.currentdb, 2);
    		} else {
    			tertiarydirection = app.nativeLib.getViewSortDirection(app.currentdb, app.whichviewbeingedited, 2);
    		}
			if (tertiarydirection == 1) {
		    	RadioButton tertiaryforward = (RadioButton) findViewById(R.id.tertiaryforward);
		    	tertiaryforward.setChecked(true);
			} else {
		    	RadioButton tertiaryreverse = (RadioButton) findViewById(R.id.tertiaryreverse);
		    	tertiaryreverse.setChecked(true);
			}
 	    }
    }

    @Override
	protected void onPause() {
    	// The application is told of the pause before the base class handles it; onResume below
    	// does the same with logResume.
    	HanDBaseApp app = (HanDBaseApp) this.getApplication();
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
     * Validates and stores the three sort levels, returning 1 when they were written and 0 when a
     * field failed the check. Levels are checked in order. An unsortable field at any level shows
     * an error dialog and skips every later level, so the write happens only after all three pass
     * and a partial sort order is never stored.
     */
    public int saveSortingParams() {
    	int primaryfieldnum;
    	int primarydirection;
    	int secondaryfieldnum;
    	int secondarydirection;
    	int tertiarydirection;
    	int tertiaryfieldnum;
    	int retval = 1;
        final HanDBaseApp app = (HanDBaseApp)getApplication();
        
    	Spinner primaryfield = (Spinner) findViewById(R.id.primarysortfield);
    	// Subtracting one undoes the offset applied in onCreate, so position 0 becomes field -1
    	// before it is passed to isSortable.
    	primaryfieldnum = primaryfield.getSelectedItemPosition() - 1;
    	if (app.nativeLib.isSortable(app.currentdb, primaryfieldnum) == 0) {
			// Do not allow them to leave this screen if the field type prevents sorting
 			new AlertDialog.Builder(this)
				.setTitle("Error")
				.setMessage("The Field Type set for your Primary Sort Field cannot be sorted.  Please adjust your settings to a different field")
				.setNeutralButton("OK",new DialogInterface.OnClickListener() {
	    			public void onClick(@SuppressWarnings("unused") DialogInterface dlg, @SuppressWarnings("unused") int sumthin){
	    			}
	    		})
	    		.show();
			// Returning 0 keeps the activity open, because the OK handler finishes only on 1.
			retval = 0;
		// Save the primary sort parameters unless we had a problem
    	} else {
	    	RadioButton primaryforward = (RadioButton) findViewById(R.id.primaryforward);
	    	// The forward button maps to 1 and anything else to 0, the same encoding that onCreate
	    	// reads.
	    	if (primaryforward.isChecked()) {
	    		primarydirection = 1;
	    	} else {
	    		primarydirection = 0;
	    	}

	    	Spinner secondaryfield = (Spinner) findViewById(R.id.secondarysortfield);
	    	secondaryfieldnum = secondaryfield.getSelectedItemPosition() - 1;
	    	if (app.nativeLib.isSortable(app.currentdb, secondaryfieldnum) == 0) {
				// Do not allow them to leave this screen if the field type prevents sorting
	 			new AlertDialog.Builder(this)
					.setTitle("Error")
					.setMessage("The Field Type set for your Secondary Sort Field cannot be sorted.  Please adjust your settings to a different field")
					.setNeutralButton("OK",new DialogInterface.OnClickListener() {
		    			public void onClick(@SuppressWarnings("unused") DialogInterface dlg, @SuppressWarnings("unused") int sumthin){
		    			}
		    		})
		    		.show();
				retval = 0;
			// Save the secondary sort parameters unless we had a problem
	    	} else {
	    		RadioButton secondaryforward = (RadioButton) findViewById(R.id.secondaryforward);
	    		if (secondaryforward.isChecked()) {
	    			secondarydirection = 1;
	    		} else {
	    			secondarydirection = 0;
	    		}
	    	
    		    // Now save the tertiary sort parameters
    	    	Spinner tertiaryfield = (Spinner) findViewById(R.id.tertiarysortfield);
    	    	tertiaryfieldnum = tertiaryfield.getSelectedItemPosition() - 1;
    	    	// This check is reached only after the primary and secondary fields have both
    	    	// passed.
    	    	if (app.nativeLib.isSortable(app.currentdb, tertiaryfieldnum) == 0) {
    				// Do not allow them to leave this screen if the field type prevents sorting
   	 			    new AlertDialog.Builder(this)
    						.setTitle("Error")
    						.setMessage("The Field Type set for your Tertiary Sort Field cannot be sorted.  Please adjust your settings to a different field")
    						.setNeutralButton("OK",new DialogInterface.OnClickListener() {
    			    			public void onClick(@SuppressWarnings("unused") DialogInterface dlg, @SuppressWarnings("unused") int sumthin){
    			    			}
    			    		})
    			    		.show();
    					retval = 0;
    				// Save the tertiary sort parameters unless we had a problem
    	    	} else {
    	    		RadioButton tertiaryforward = (RadioButton) findViewById(R.id.tertiaryforward);
    	    		if (tertiaryforward.isChecked()) {
    	    			tertiarydirection = 1;
    	    		} else {
    	    			tertiarydirection = 0;
    	    		}
    	    	
    	    		// Set the master or view sort orders
    	    		if (app.whichviewbeingedited == -1) {
    	    			// The master order is written with setSorting and then UpdateMasterHeader;
    	    			// a view order is written with setViewSorting alone, with no header update
    	    			// call here.
    	    			app.nativeLib.setSorting(app.currentdb, primaryfieldnum, primarydirection,secondaryfieldnum,secondarydirection,tertiaryfieldnum,tertiarydirection);
    	    			app.nativeLib.UpdateMasterHeader(app.currentdb);
    	    		} else {
    	    			app.nativeLib.setViewSorting(app.currentdb, app.whichviewbeingedited,
    	    					primaryfieldnum, primarydirection, secondaryfieldnum, secondarydirection, tertiaryfieldnum, tertiarydirection);
    	    		}
    	    	}
	    	}
    	}
   	    	
    	return(retval);
    }
}
