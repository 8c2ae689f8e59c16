/*
 * Edits the settings of the view being edited: what the view does (adjust this database or switch
 * to another), which database it jumps to, its name and whether it updates live. onCreate loads
 * each value from the native library into the widgets, and saveViewParams writes them back only
 * when OK is pressed. Cancel closes without writing. The database choices come from scanning the
 * HanDBase folder on external storage and keeping only files the native library recognises. The
 * three buttons open the field, sorting and filter screens for a result.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditViewView extends Activity 
{
	/**
	 * Request codes for the sub-screens, numbered 1, 2 and 3 in sequence.
	 */
	static final int SORTING_SCREEN = 1;
	static final int FIELDS_SCREEN = SORTING_SCREEN + 1;
	static final int FILTERS_SCREEN = FIELDS_SCREEN + 1;
	ArrayList<String> viewactions;
	/**
	 * The order matters: the selected index is stored as the native view action, and index 1 is
	 * the one that shows the jump-to-database spinner.
	 */
	String viewactionsarr[] = {
			"Adjust View of this Database",
			"Switch to another Database"
	};
	ArrayAdapter<String> listadaptor;
	/**
	 * Spinner positions index straight into databaselist, which saveViewParams relies on.
	 */
	ArrayAdapter<String> databaseadapter;  // for the jumptodatabase spinner
	List<String> databaselist = new ArrayList<String>();
	List<String> filelist = new ArrayList<String>();
	/**
	 * Accepts regular files only, so subfolders of the HanDBase folder are skipped.
	 */
	private FileFilter mFileFilter = new FileFilter()
	{
		public boolean accept(File file) 
		{
			return file.isFile();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final HanDBaseApp app = (HanDBaseApp)this.getApplication();

		String tempname = app.nativeLib.getOpenDatabaseName(app.currentdb);
		if(tempname.equals(""))
		{
			// the databases have been closed while this activity was kept around -
			// the user can't do anything here, so just close it
			Log.v("EditViewView.java","Trying to restore activity when databases are no longer open");
			finish();
		}
		else
		{
			viewactions = new ArrayList<String>();

			this.setContentView(R.layout.editview);

			Button button = (Button) findViewById(R.id.btnOK);
	        button.setOnClickListener(new Button.OnClickListener() {
	            public void onClick(View v) {
	            	// The screen only closes when saving reports 1.
	            	if(saveViewParams() == 1) {
	            		setResult(RESULT_OK);
	            		finish();
	            	}
	            }
	        });		

			Button cancelbutton = (Button) findViewById(R.id.btnCancel);
			cancelbutton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	        		// Nothing edited on this screen is written. Changes made in the field settings
	        		// screen were already stored by that screen, so Cancel does not undo them.
	        		setResult(RESULT_CANCELED);
	            	finish();
	            }
	        });

			// View Action: what the view does - adjust for this database or jump to another database
	        Spinner viewaction = (Spinner) findViewById(R.id.viewaction);
	        listadaptor = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,viewactionsarr);
	        listadaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        viewaction.setAdapter(listadaptor);
	        viewaction.setPrompt("View Action: ");
	        int viewactionsel = app.nativeLib.getViewAction(app.currentdb, app.whichviewbeingedited);
	        // The native value is used directly as the spinner index, so 0 selects the first
	        // action and 1 the second.
	        viewaction.setSelection(viewactionsel);
	        viewaction.setOnItemSelectedListener(viewActionSelected);

	        // the list of jump to databases - only displayed when it is an option to select
	        Spinner jumptodatabase = (Spinner) findViewById(R.id.jumptodatabase);
	        // Sets the initial visibility; later changes are handled by viewActionSelected.
	        if(viewactionsel == 1) {
	        	jumptodatabase.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	jumptodatabase.setVisibility(View.GONE);
	        }

	       	// The list must be filled before the adapter wraps it and before FindDatabaseInList
	       	// searches it.
	       	buildDatabaseList();
			databaseadapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,databaselist);
			jumptodatabase.setAdapter(databaseadapter);
			jumptodatabase.setPrompt("Jump to Database:");

			String jumpdb = app.nativeLib.getViewJumpToDatabase(app.currentdb, app.whichviewbeingedited);
			// Gives -1 when the stored name is not among the scanned databases.
			int whereinlist = FindDatabaseInList(jumpdb);
			jumptodatabase.setSelection(whereinlist);
			
			// view name - the name of the view
			EditText viewnametext = (EditText) findViewById(R.id.viewnametext);
			String viewname = app.nativeLib.getViewName(app.currentdb, app.whichviewbeingedited);
			viewnametext.setText(viewname);
			InputFilter[] searchtextfilter = new InputFilter[1];
			searchtextfilter[0] = new InputFilter.LengthFilter(31); // 31 character max for view names
			viewnametext.setFilters(searchtextfilter);
			
			// should we update the view when changes are made to the database?
	        int isliveupdate = app.nativeLib.LiveUpdate(app.currentdb, app.whichviewbeingedited);
			CheckBox liveupdate = (CheckBox) findViewById(R.id.updateview);
			if(isliveupdate == 1) {
				liveupdate.setChecked(true);
			} else {
				liveupdate.setChecked(false);
			}
			
	        // link to the field settings screen - where you move fields and edit their settings
			Button fieldsettingsbutton = (Button) findViewById(R.id.fieldsettings);
			fieldsettingsbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent myintent = new Intent(v.getContext(), EditViewFields.class);
					startActivityForResult(myintent, FIELDS_SCREEN);
				}
			});

	        // link to the sorting options for this view
			Button sortingbutton = (Button) findViewById(R.id.sorting);
			sortingbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent myintent = new Intent(v.getContext(), SortingView.class);
					startActivityForResult(myintent, SORTING_SCREEN);
				}
			});
			
			Button filtersettingsbutton = (Button) findViewById(R.id.filters);
			filtersettingsbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final HanDBaseApp app = (HanDBaseApp)EditViewView.this.getApplication();
					app.nativeLib.setValuesFromView(app.currentdb, app.whichviewbeingedited); // send the current status of this view to the native library
					Intent myfilterintent = new Intent(v.getContext(), FiltersView.class);
					startActivityForResult(myfilterintent,FILTERS_SCREEN);
				}
			});
			
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onPause() {
		HanDBaseApp app = (HanDBaseApp)this.getApplication();
		app.logPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		HanDBaseApp app = (HanDBaseApp)this.getApplication();
		app.logResume();
		super.onResume();
	}

	/**
	 * Linear search for an exact, case-sensitive match that returns the first hit. Example: with
	 * the list [A, B], "B" gives 1. databasename must be non-null because equals is called on it.
	 */
	public int FindDatabaseInList(String databasename)
	{
	    int rc = -1;
	    int numitems = databaselist.size();
	    for (int i=0;i<numitems;i++)
	        if (databasename.equals(databaselist.get(i)))
	        {
	            rc = i;
	            break;
	        }
	    return rc;
	}

	
	public void buildDatabaseList()
	{
		File mRootSDCard = Environment.getExternalStorageDirectory();
		// If storage can't be read, both lists are left as they were, because the clearing happens
		// inside this branch.
		if(mRootSDCard.canRead())
		{
			File mPath = new Folder(mRootSDCard.getAbsolutePath() + "/HanDBase");

			final HanDBaseApp app = (HanDBaseApp)this.getApplication();
			
			filelist.clear();
			databaselist.clear();
			
			if (mPath != null) 
			{
				final File[] files = mPath.listFiles(mFileFilter);
				if (files != null)
				{
					// File sorts by path, so entries appear in file-name order rather than by
					// database name.
					Arrays.sort(files); // Sort the files

					// create the list of HanDBase databases
					for (int i = 0; i < files.length; i++) 
					{
						// Only files the native library reports as databases (1) are listed. The
						// name shown is read from the database itself, not from the file name.
						int isdatabase = app.nativeLib.isHanDBaseDatabase(files[i].getAbsolutePath());
				        if(isdatabase == 1) {
				        	String dbname = app.nativeLib.getDatabaseName(files[i].getAbsolutePath());
				        	databaselist.add(dbname);
				        }
					}
				}
			}
		}
	}
	
	/**
	 * File subclass; here it is built from a path string. Only the two-argument constructor sets
	 * isParent, and it takes the parent path of the given file.
	 */
	class Folder extends File
	{
		public Folder(File file) 
		{
			super(file.getAbsolutePath());
		}
		
		public Folder(File file, boolean isParent)
		{
			super(file.getParent());
			this.isParent = true;
		}
		
		public Folder(String path) 
		{
			super(path);
		}
		
		private boolean isParent;
	}
	
	// the spinner has changed for the viewActionsarr - if second choice ("Switch to another database")
	// is selected, show the spinner with the different databases.
    public AdapterView.OnItemSelectedListener viewActionSelected = new AdapterView.OnItemSelectedListener() {
        // Reads the position from the spinner rather than from the parameter; for this listener
        // the two are the same.
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        	Spinner viewaction = (Spinner) findViewById(R.id.viewaction);
        	int action = viewaction.getSelectedItemPosition();
    		Spinner jumptodatabase = (Spinner) findViewById(R.id.jumptodatabase);
        	
        	if(action == 1) {
        		jumptodatabase.setVisibility(View.VISIBLE);
        	} else {
        		jumptodatabase.setVisibility(View.GONE);
        	}
        }

        public void onNothingSelected(AdapterView<?> parentView) {
        }
    };
	
	/**
	 * Writes the screen's values to the native library in order: action, jump-to database, name,
	 * then live update. The jump-to database is written whenever the spinner has a selection, even
	 * when the action is 0. The name is stored as typed, already capped at 31 characters by the
	 * input filter. Always returns 1.
	 */
	public int saveViewParams() {
		HanDBaseApp app = (HanDBaseApp)this.getApplication();
		
        Spinner viewaction = (Spinner) findViewById(R.id.viewaction);
        int viewactionchoice = viewaction.getSelectedItemPosition();
        app.nativeLib.setViewAction(app.currentdb, app.whichviewbeingedited, viewactionchoice);

		Spinner jumptodatabasespinner = (Spinner) findViewById(R.id.jumptodatabase);
		int whichdb = jumptodatabasespinner.getSelectedItemPosition();
		// -1 means the spinner has no selection, for example when no databases were found, so the
		// stored jump-to database is left unchanged.
		if(whichdb != -1) {
			app.nativeLib.setViewJumpToDatabase(app.currentdb, app.whichviewbeingedited, databaselist.get(whichdb));
		}

		EditText viewnametext = (EditText) findViewById(R.id.viewnametext);
		String viewname = viewnametext.getText().toString();
		app.nativeLib.setViewName(app.currentdb, app.whichviewbeingedited, viewname);
	
		CheckBox liveupdate = (CheckBox) findViewById(R.id.updateview);
		// The checkbox state is stored as 1 or 0, matching what LiveUpdate returned when the
		// screen loaded.
		if(liveupdate.isChecked()) {
			app.nativeLib.setLiveUpdate(app.currentdb, app.whichviewbeingedited, 1);
		} else {
			app.nativeLib.setLiveUpdate(app.currentdb, app.whichviewbeingedited, 0);
		}
		
		return 1;
	}

}
