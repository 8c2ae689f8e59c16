/*
 * Edits what happens when the current database is opened: which view to start in and which of the
 * eleven startup actions in optionsarr to take. The view is either the last one used, stored as
 * -1, or a specific view index. onCreate reads both settings from app.nativeLib into two spinners
 * and a pair of radio buttons, whose listener hides the view spinner while the last-view button is
 * checked. OK calls saveParams, which writes both values and updates the master header; Cancel
 * writes nothing.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;

public class StartupView extends Activity {
	ArrayAdapter<String> viewadapter;
	String [] viewnamesarr;
	
	/**
	 * The spinner position in this list is stored directly as the startup option number and read
	 * back into the same position, so reordering the entries changes which option each stored
	 * number selects.
	 */
	String [] optionsarr = {"Return to Last Position",
			"Show First Record in List View",
			"Show Last Record in List View",
			"Show Last Edited Record in List View",
			"Create New Record",
			"Edit First Record",
			"Edit last Record",
			"Edit Last Edited Record",
			"Edit First Record or Create",
			"Edit Last Record or Create",
			"Edit Last Edited Record or Create"};
	ArrayAdapter<String> optionsadapter;

    /**
     * Shared by both radio buttons. It reads the checked state rather than which button was
     * clicked, so the spinner stays hidden whenever the last-view button is checked.
     */
    View.OnClickListener ViewButtonPress = new View.OnClickListener() {
        public void onClick(View v) {
        	// Show the view selector only when a specific view is chosen
        	RadioButton viewselected = (RadioButton) findViewById(R.id.lastviewselected);
            Spinner viewselect = (Spinner) findViewById(R.id.whichview);
        	if (viewselected.isChecked()) {
    			viewselect.setVisibility(View.GONE);
    		} else {
    			viewselect.setVisibility(View.VISIBLE);
    		}
        }
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
     	final HanDBaseApp app = (HanDBaseApp)getApplication();
    	final String tempname = app.nativeLib.getOpenDatabaseName(app.currentdb);
     	// An empty database name makes the activity finish without a layout or listeners.
     	if (tempname.equals("")) {
     		Log.v("StartupView","Trying to restore activity when databases are no longer open");
     		this.finish();
     	} else {
	        setContentView(R.layout.startup);

	        // OK Button Press
	    	Button button = (Button) findViewById(R.id.btnOK);
	    	button.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			if (saveParams() == 1) {
	    				setResult(RESULT_OK);
	    				finish();
	    			}
	    		}
	    	});

	        // Cancel Button Press
	    	Button cancelbutton = (Button) findViewById(R.id.btnCancel);
	    	cancelbutton.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			setResult(RESULT_CANCELED);
	    			finish();
	    		}
		    });

	    	// Set up the views list and initial position
	    	Spinner viewselect = (Spinner) findViewById(R.id.whichview);
	    	viewnamesarr = app.nativeLib.getViewNames(app.currentdb, 0);
			viewadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, viewnamesarr);
			viewadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			viewselect.setAdapter(viewadapter);
			viewselect.setPrompt("Select View");
			final int currentview = app.nativeLib.getStartupView(app.currentdb);
			// A stored -1 means the last-view choice, so no spinner position is selected and the
			// spinner starts hidden below.
			if (currentview != -1) {
				viewselect.setSelection(currentview);
			}

			// Now set up the radio buttons
			RadioButton viewselected = (RadioButton) findViewById(R.id.lastviewselected);
			RadioButton specificview = (RadioButton) findViewById(R.id.specificview);
			viewselected.setOnClickListener(ViewButtonPress);
			specificview.setOnClickListener(ViewButtonPress);
			if (currentview == -1) {
				viewselected.setChecked(true);
    			viewselect.setVisibility(View.GONE);
			} else {
				specificview.setChecked(true);
    			viewselect.setVisibility(View.VISIBLE);
			}
			
	        // Now set up the options
	    	Spinner options = (Spinner) findViewById(R.id.startupoption);
			optionsadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, optionsarr);
			optionsadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			options.setPrompt("Select Option");
			options.setAdapter(optionsadapter);
			int startupoption = app.nativeLib.getStartupOption(app.currentdb);
			// The stored option is used directly as a position in optionsarr.
			options.setSelection(startupoption);
     	}
    }

    @Override
	protected void onPause() {
   	    // The application is told of the pause before the base class runs.
   	    HanDBaseApp app = (HanDBaseApp) this.getApplication();
        app.logPause();
        super.onPause();
    }
 
    @Override
	public void onResume() { 
   	 	HanDBaseApp app = (HanDBaseApp) this.getApplication();
        app.logResume();
        super.onResume();
    }

    public int saveParams() {
     	HanDBaseApp app = (HanDBaseApp)getApplication();
     	int startingview;

    	// What view do we want to start up in?
    	RadioButton viewselected = (RadioButton) findViewById(R.id.lastviewselected);
        Spinner viewselect = (Spinner) findViewById(R.id.whichview);
    	// The spinner position is saved only when the specific-view button is checked; otherwise
    	// -1 is saved, whatever the spinner shows.
    	if (viewselected.isChecked()) {
    		startingview = -1;
    	} else {
    		startingview = viewselect.getSelectedItemPosition();
    	}
    	// What position do we want to start in
    	Spinner spinner = (Spinner) findViewById(R.id.startupoption);
    	int startupoption = spinner.getSelectedItemPosition();
    	
   		app.nativeLib.setStartupParams(app.currentdb, startingview, startupoption);
  		app.nativeLib.UpdateMasterHeader(app.currentdb);
    	// Always returns 1, so the OK button always closes the screen after saving.
    	return(1);
    }
}
