/*
 * Lets the user rename the open database and choose or type its category. The category spinner is
 * built by scanning the HanDBase folder on external storage for database files and collecting
 * their distinct categories. Unfiled and an entry for typing a new category are appended last.
 * numcategories marks where the real categories end, and both the spinner listener and saveParams
 * use it to decide whether the typed category applies. OK finishes with RESULT_OK only when
 * saveParams returns 1; a rejected name shows an error dialog and keeps the activity open.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class GeneralView extends Activity {
	private File mRootSDCard;
    private Folder mPath;
    ArrayList<String> categorynamesarr;
	ArrayAdapter<String> adapter;
	int numcategories;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	HanDBaseApp app = (HanDBaseApp) getApplication();
	    // An empty name for the current database means none is open, so the activity closes before
	    // building its layout.
	    if(app.nativeLib.getOpenDatabaseName(app.currentdb).equals("")) {
	    	Log.v("GeneralView","Trying to restore activity when databases are no longer open");
	    	finish();
	    } else {
	    	// Allocated before setupCategorySelector runs, because buildCategoryNames clears and
	    	// fills this list.
	    	categorynamesarr = new ArrayList<String>();		// allocate
	    	setContentView(R.layout.general);		// Setup the default layout first
	    	Button button = (Button)findViewById(R.id.btnOK);
	        button.setOnClickListener(new Button.OnClickListener() {
		        public void onClick(View v) {
		    		// A return of 0 means the rename was refused and a dialog is already showing,
		    		// so the user can enter another name.
		    		if(saveParams() == 1) {
			        	setResult(RESULT_OK);
			        	finish();	 
		    		}
		        }
	        });
	    	Button cancelbutton = (Button)findViewById(R.id.btnCancel);
	        cancelbutton.setOnClickListener(new Button.OnClickListener() {
		        public void onClick(View v) {
		        	setResult(RESULT_CANCELED);
		        	finish();
		        }
	        });
	    	setupCategorySelector();
	        EditText dbname = (EditText)findViewById(R.id.databasename);
	        String databasestr = app.nativeLib.getOpenDatabaseName(app.currentdb);
	        dbname.setText(databasestr);
			InputFilter[] searchtextfilter = new InputFilter[1];
			// The database name and a typed category are both limited to 19 characters.
			searchtextfilter[0] = new InputFilter.LengthFilter(19);
			dbname.setFilters(searchtextfilter);
			EditText newcatname = (EditText)findViewById(R.id.newcategoryname);
			InputFilter[] categorynametextfilter = new InputFilter[1];
			categorynametextfilter[0] = new InputFilter.LengthFilter(19);
			newcatname.setFilters(categorynametextfilter);
	    }
    }
    
    @Override
    protected void onPause() {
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
    
	public void setupCategorySelector() {
		HanDBaseApp app = (HanDBaseApp)getApplication();
		Spinner categoryselector = (Spinner)findViewById(R.id.category);	// How to grab a view from an activity
		// If external storage cannot be read, no adapter is attached and the new-category field
		// keeps its layout visibility.
		if(Environment.getExternalStorageDirectory().canRead()) {
			buildCategoryNames();
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categorynamesarr);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			categoryselector.setAdapter(adapter);
			categoryselector.setPrompt("Select Category");
			//Get Current Category Name
			String categorystr = app.nativeLib.getOpenDatabaseCategory(app.currentdb);
			// A category missing from the list (index -1) leaves the spinner on its first entry.
			int curcategory = getIndexOfCategory(categorystr);
			if(curcategory != -1) {
				categoryselector.setSelection(curcategory);
			}
			categoryselector.setOnItemSelectedListener(categorySelected);
			// The typed-category field starts hidden and is shown only when the last entry is
			// picked.
			TextView newnamelabel = (TextView)findViewById(R.id.newcategorynamelabel);
			newnamelabel.setVisibility(View.GONE);
			EditText newname = (EditText)findViewById(R.id.newcategoryname);
			newname.setVisibility(View.GONE);
		}
	}
	
	public AdapterView.OnItemSelectedListener categorySelected = new AdapterView.OnItemSelectedListener() {
	  	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	    	// find the EditText and make it visible if they choose other..
	    	if(position < numcategories) {
	    		TextView newnamelabel = (TextView)findViewById(R.id.newcategorynamelabel);
	    		newnamelabel.setVisibility(View.GONE);
	    		EditText newname = (EditText)findViewById(R.id.newcategoryname);
	    		newname.setVisibility(View.GONE);
	    	} else {
	    		TextView newnamelabel = (TextView)findViewById(R.id.newcategorynamelabel);
	    		newnamelabel.setVisibility(View.VISIBLE);
	    		EditText newname = (EditText)findViewById(R.id.newcategoryname);
	    		newname.setVisibility(View.VISIBLE);
	    	}           
	    }
	    @Override
	    public void onNothingSelected(AdapterView<?> parentView) {
	        // Do nothing.
	    }
	};

	public void buildCategoryNames() {
		if(Environment.getExternalStorageDirectory().canRead()) {
			mRootSDCard = Environment.getExternalStorageDirectory();
    		mPath = new Folder(mRootSDCard.getAbsolutePath() + "/HanDBase");
			// mkdirs creates the HanDBase folder if it does not exist yet.
			mPath.mkdirs();
			HanDBaseApp app = (HanDBaseApp) getApplication();
			// Clearing the list and resetting the count first lets the list be rebuilt without
			// duplicate entries.
			categorynamesarr.clear();
			numcategories = 0;
			if (mPath != null) {
				File[] files = mPath.listFiles(mFileFilter);
				Arrays.sort(files);		// sort the files so they come in alphabetical order
				for (int i = 0; i < files.length; i++) {
					// Only files the native layer reports as databases (return 1) contribute a
					// category. Each category is added once, checked with CategoryExists. Unfiled
					// is skipped here so it can be placed after the sorted names.
					if (1 == app.nativeLib.isHanDBaseDatabase(files[i].getAbsolutePath())) {
						String tempcategorystr = app.nativeLib.getDatabaseCategory(files[i].getAbsolutePath());
						// ok now check that tempcategorystr isn't already added to list most retrieved...
						if(!tempcategorystr.equals("Unfiled")) {
							if(0 == CategoryExists(tempcategorystr)) {
								categorynamesarr.add(tempcategorystr);
								++numcategories;
							}
						}
					}
				}
			}
			// After sorting, Unfiled and the Choose Other entry are appended, but only Unfiled is
			// counted. For example, files with categories Work, Home, Work and Unfiled give Home,
			// Work, Unfiled, Choose Other Category.. with numcategories 3.
			Collections.sort(categorynamesarr);
			categorynamesarr.add("Unfiled");
			categorynamesarr.add("Choose Other Category..");
			++numcategories;
		}
	}
	
	/**
	 * Returns 1 if the exact, case-sensitive string is already listed and 0 otherwise, using a
	 * linear scan.
	 */
	public int CategoryExists(String categorystr) {
		int rc = 0;
		int numitems = categorynamesarr.size();
		for(int i= 0; i < numitems; i++) {
			if(categorystr.equals(categorynamesarr.get(i))) {
				rc = 1;
				break;
			}
		}
		return(rc);
	}
	
	/**
	 * Returns the position of the first exact match, or -1 when the category is absent.
	 */
	public int getIndexOfCategory(String whichcategory) {
		int rc = -1;
		int length = categorynamesarr.size();
		for(int i = 0; i < length; i++) {
			if(whichcategory.equals(categorynamesarr.get(i))) {
				rc = i;
				break;
			}
		}
		return(rc);
	}
    
    public int saveParams() {
    	int rc = 0;
    	HanDBaseApp app = (HanDBaseApp)getApplication();
    	EditText dbname = (EditText)findViewById(R.id.databasename);
    	String databasestr = dbname.getText().toString();
    	String curdatabasestr = app.nativeLib.getOpenDatabaseName(app.currentdb);
    	// An unchanged name needs no rename and succeeds at once. A changed name must not match
    	// any other database file, and the native rename must return 1.
    	if(!curdatabasestr.equals(databasestr)) {
    		if(otherDBNamed(databasestr) == 0) {
		    	if(app.nativeLib.setDatabaseName(app.currentdb, databasestr) == 1) {
		    		rc = 1;
		    	} else {
		    		new AlertDialog.Builder(this)
					.setTitle("Error")
					.setMessage("Unable to rename database to this name.  Please choose a different name.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							// do nothing
						}
						}).show();
		    	}
    		} else {
	    		new AlertDialog.Builder(this)
					.setTitle("Error")
					.setMessage("Another database already exists with this name.  Please choose a different name.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							// do nothing
						}
						}).show();
		    	}
    		} else {
	    		rc = 1;
		}
		// Category saving runs only after the name step succeeded, so a refused rename leaves the
		// header and category untouched. The master header is updated before the category is
		// written.
		if(rc == 1) {
	    	app.nativeLib.UpdateMasterHeader(app.currentdb);
			// Save category..
			Spinner category = (Spinner)findViewById(R.id.category);
			int categorynameindex = category.getSelectedItemPosition();
			String categoryname;
			// Positions below numcategories take the spinner text; the Choose Other position takes
			// whatever was typed, which may be empty.
			if(categorynameindex < numcategories) {
				categoryname = (String)category.getSelectedItem();
			} else {
				// look in the EditText for the category
				EditText newname = (EditText)findViewById(R.id.newcategoryname);
				categoryname = newname.getText().toString();
			}
			//Set Category Name
			app.nativeLib.setDatabaseCategory(app.currentdb, categoryname);
		}    	
    	return(rc);
    }
    
	/**
	 * Returns 1 as soon as a database file in the HanDBase folder reports a name exactly equal to
	 * databasestr. Returns 0 if none does or if external storage cannot be read.
	 */
	public int otherDBNamed(String databasestr) {
		String dbnamestr;
		int rc = 0;
		if(Environment.getExternalStorageDirectory().canRead()) {
			mRootSDCard = Environment.getExternalStorageDirectory();
    		mPath = new Folder(mRootSDCard.getAbsolutePath() + "/HanDBase");
			mPath.mkdirs();
			HanDBaseApp app = (HanDBaseApp) getApplication();
			if (mPath != null) {
				File[] files = mPath.listFiles(mFileFilter);
				Arrays.sort(files);		// sort the files so they come in alphabetical order
				for (int i = 0; i < files.length; i++) {
					if (1 == app.nativeLib.isHanDBaseDatabase(files[i].getAbsolutePath())) {
						dbnamestr = app.nativeLib.getDatabaseName(files[i].getAbsolutePath());
						if(databasestr.equals(dbnamestr)) {
							rc = 1;
							break;
						}
					}
				}
			}
		}
		return(rc);
	}

	/**
	 * File subtype for directories; the two-argument constructor points at the parent of the given
	 * file.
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
	 * Keeps regular files only, so subfolders are never passed to the native database checks.
	 */
	private FileFilter mFileFilter = new FileFilter() {
		public boolean accept(File file) {
			return file.isFile();
		}
	};
}
