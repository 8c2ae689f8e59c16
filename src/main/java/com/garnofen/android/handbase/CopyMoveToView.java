/*
 * Lets the user pick a target HanDBase database from the HanDBase folder on external storage, then
 * copy or move one record, or many when no record number is given, from the currently open
 * database into it. onCreate reads the request from the intent and fills the spinner, and the OK
 * button starts a chain of stages. copyMoveDo checks that the target can accept the data and
 * whether adding records needs a password. copyMoveDo2 asks for an encryption password if needed,
 * and copyMoveDo3 runs the native copy. Both password dialogs share one listener, passwordClose,
 * which uses passwordwhy to decide which stage comes next.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CopyMoveToView extends Activity {
	/**
	 * Record to copy or move, or appState.NORECORD to act on several records; the value is passed
	 * unchanged to copyMoveRecords.
	 */
	int recnum;
	/**
	 * 0 means copy; any other value means move, both for the title and for the native call.
	 */
	int copyormove;
	/**
	 * Parallel to filelist: the spinner position indexes both lists, so entries must always be
	 * added in pairs.
	 */
	List<String> databaselist = new ArrayList<String>();
	List<String> filelist = new ArrayList<String>();
	ArrayAdapter<String> databaseadapter;
	/**
	 * dbpw holds the add-record password to compare against (passwordwhy 0), then the entered
	 * encryption password, or "" when the target is not encrypted.
	 */
	String dbpw, todbname, todbfilename;
	/**
	 * 0 means the dialog result must match dbpw; 1 means the dialog supplies the encryption
	 * password.
	 */
	int passwordwhy;
	
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
		Bundle extras;

		super.onCreate(savedInstanceState);
        HanDBaseApp appState = ((HanDBaseApp)getApplication());
		// An empty name means no database is open, for example when the activity is recreated
		// after the app state was lost, so the activity closes at once.
		if (appState.nativeLib.getOpenDatabaseName(appState.currentdb).equals("")) {
			Log.v("CopyMoveTo","Trying to restore activity when databases are no longer open");
			finish();
		}
		else {
			extras = getIntent().getExtras();
			// Both extras are numeric strings; a missing or non-numeric value makes
			// Integer.parseInt throw NumberFormatException.
			if (extras != null) {
				String currentrecordstr;
				currentrecordstr = extras.getString("com.garnofen.android.handbase.copyrecord");
				recnum = Integer.parseInt(currentrecordstr);
				String copyormovestr;
				copyormovestr = extras.getString("com.garnofen.android.handbase.copyormoverecord");
				copyormove = Integer.parseInt(copyormovestr);
			}
			else {
				recnum = appState.NORECORD;
				copyormove = 0;
			}
			setContentView(R.layout.copymoveto);
			ProgressBar progress = (ProgressBar)findViewById(R.id.progressindicator);
			// Stays hidden until copyMoveDo3 starts the native operation.
			progress.setVisibility(View.INVISIBLE);	// hide status indicator
			if (copyormove == 0) {
				if (recnum != appState.NORECORD) {
					setTitle ("Copy Record");
				}
				else {
					setTitle("Copy Records");
				}
			}
			else {
				if (recnum != appState.NORECORD) {
					setTitle ("Move Record");
				}
				else {
					setTitle("Move Records");
				}
			}
			Button button = (Button) findViewById(R.id.btnOK);
			button.setOnClickListener(new View.OnClickListener() {
	    		  public void onClick(View v) {
	    			  copyMoveDo();
	    		  }
			});
			Button cancelbutton = (Button) findViewById(R.id.btnCancel);
			cancelbutton.setOnClickListener(new View.OnClickListener() {
	    		  public void onClick(View v) {
	    			  setResult(Activity.RESULT_CANCELED);
	    			  finish();
	    		  }
			});
			Spinner databaseselect = (Spinner)findViewById(R.id.whichdatabase);
			// Must run before the adapter is created, because the adapter wraps databaselist
			// itself.
			buildDatabaseList();
			databaseadapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,databaselist);
			databaseadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			databaseselect.setAdapter(databaseadapter);
		}
    }
    /**
     * Clears both lists first, so calling it again does not duplicate entries. If external storage
     * cannot be read, the lists are left unchanged.
     */
    public void buildDatabaseList() {
    	if (Environment.getExternalStorageDirectory().canRead()) {
    		
    		File mRootSDCard = Environment.getExternalStorageDirectory();
            Folder mPath = new Folder(mRootSDCard.getAbsolutePath() + "/HanDBase");
            
            HanDBaseApp appState = ((HanDBaseApp)getApplication());
            filelist.clear();
            databaselist.clear();
            if (mPath != null) {
            	// Only regular files pass mFileFilter, so subdirectories are skipped; listFiles
            	// returns null if the folder does not exist.
            	File[] files = mPath.listFiles(mFileFilter); // gets all files that match the filter
            	if (files != null) {
                    // File ordering compares pathnames, and all files share one directory, so this
                    // sorts by file name.
                    Arrays.sort(files); // sorts the files alphabetically by name

                    for (int index = 0; index < files.length; index++) {
                    	// Only a result of exactly 1 counts as a database; the list shows its
                    	// internal name, while filelist keeps the path.
                    	if (appState.nativeLib.isHanDBaseDatabase(files[index].getAbsolutePath()) == 1) {
                    		String dbname = appState.nativeLib.getDatabaseName(files[index].getAbsolutePath()); 
                    		databaselist.add(dbname);
                    		filelist.add(files[index].getAbsolutePath());                		
                    	}
                    }
            	}
            }
    	}

    }
	/** Checks the selected target database and starts the copy or move */
    public void copyMoveDo() {
    	Spinner dbnamespinner;
    	
    	dbnamespinner = (Spinner)findViewById(R.id.whichdatabase);
    	// Returns -1 when the spinner has no items, and in that case the click does nothing.
    	int dbnamepos = dbnamespinner.getSelectedItemPosition();
    	if (dbnamepos != -1) {
    		todbname = databaselist.get(dbnamepos);
    		HanDBaseApp appState = ((HanDBaseApp)getApplication());
    		todbfilename = filelist.get(dbnamepos);
    		if (todbfilename != "") {
    			// 1 means the target's field layout matches the open database; anything else shows
    			// the structure error.
    			if (appState.nativeLib.CanMoveCopyTo(todbfilename) == 1) {
    				int permit = appState.nativeLib.AddRecordRequiresPasswordInFile(todbfilename);
    				// 0 lets the copy continue, 1 asks for the database password, and any other
    				// value refuses.
    				switch (permit) {
    				case 0: // no password needed to write new record
    					copyMoveDo2();
    					break;
    				case 1: // must have password to write new record
	               		// The stored password is fetched so that passwordClose can compare the
	               		// entered text with it locally.
	               		dbpw = appState.nativeLib.getDatabasePassword(todbfilename);
	               		passwordwhy = 0;	// 0=mustmatch
	                	PasswordDialog getPW = new PasswordDialog(this);
	                	getPW.setTitle(todbname);
	                	getPW.setGoodPassword(dbpw);
	                	getPW.setDoneListener(passwordClose);
	                	getPW.show();
	               		break;
    				default:
    					new AlertDialog.Builder(this)
    					.setTitle("Error")
    					.setMessage("This database does not permit adding records.")
    					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dlg, int sumthin) {
    						}
    					})
    					.show();
    					break;
    				}
    			}
    			else {
    				new AlertDialog.Builder(this)
    				.setTitle("Error")
    				.setMessage("Sorry, the database you are copying to must have the same exact field structure as this database.  Each field's type and encryption setting must be the same in both databases.")
    				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dlg, int sumthin) {
    					}
    				})
    				.show();
    				             
	    		}
    		}
    	}
    }
	
	/**
	 * Second stage, reached either directly or after a matching password; it decides whether an
	 * encryption password must be collected before copying.
	 */
	public void copyMoveDo2() {
		HanDBaseApp appState = ((HanDBaseApp)getApplication());
        if (appState.nativeLib.IsDatabaseFileEncrypted(todbname) == 1) {
         	   passwordwhy = 1;	// 1=get password
            	PasswordDialog getPW = new PasswordDialog(this);
            	getPW.setTitle(todbname);
            	getPW.setPasswordPrompt("Enter Encryption Password");
            	getPW.setDoneListener(passwordClose);
            	getPW.show();
            }
       else {
       	   // Unencrypted targets get an empty password for copyMoveRecords.
       	   dbpw = "";
       	   copyMoveDo3();
       }		
	}
	/**
	 * Final stage: calls the native copy on the UI thread. A result of 1 shows the success dialog
	 * and closes the activity with RESULT_OK; any other result leaves the activity open.
	 */
	public void copyMoveDo3() {
		ProgressBar progress = (ProgressBar)findViewById(R.id.progressindicator);
		progress.setVisibility(View.VISIBLE);	// show status indicator
		
		HanDBaseApp appState = ((HanDBaseApp)getApplication());
        if (appState.nativeLib.copyMoveRecords(todbfilename,dbpw,copyormove,recnum) == 1) {
        	new AlertDialog.Builder(this)
            .setTitle("Success")
            .setMessage("Record Copy/Move Operation Completed.")
            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int sumthin) {
            }
            })
            .show();

        	setResult(Activity.RESULT_OK);
    		finish();  			
        }
	}
	/**
	 * Accepts only plain files, which keeps directories out of the scan.
	 */
	private FileFilter mFileFilter = new FileFilter() {
        public boolean accept(File file) {
            // if returns true, file is accepted
            // otherwise file is rejected
            if (file.isFile())
                return true;
            else
                return false;
            }
    };
    /**
     * File subclass that buildDatabaseList uses to build the HanDBase directory path.
     */
    class Folder extends File {
        private boolean isParent;

        public Folder(File file, boolean isParent) {
            super(file.getParent());
            this.isParent = true;
        }
        
        public Folder(File dir) {
            super(dir.getAbsolutePath());
        }

        public Folder(String pathname) {
            super(pathname);
        }
        
    }
    private class copyMoveDoTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
			return null;
        }

        protected void onPostExecute(Void unused) {
        }
    }
    /**
     * Shared by both password dialogs. With passwordwhy 0, a wrong entry is ignored and the user
     * can try again with OK. With passwordwhy 1, a non-cancelled entry becomes dbpw and the copy
     * runs.
     */
    public PasswordDialog.OnDoneButtonListener passwordClose = new PasswordDialog.OnDoneButtonListener() {
		   public void donepress(String password, int cancelled) {
			   HanDBaseApp appState = ((HanDBaseApp)getApplication()); 
			   switch (passwordwhy) {
			    case 0: // entered password must match the database password
			    	if (password.equals(dbpw)) {
			            copyMoveDo2();
			        }
			    	// if not equal, do nothing
			        break;
			    case 1: // getting encryption password of the target database
			    	if (cancelled == 0) {
				       	dbpw = password;
				       	copyMoveDo3();
			    	}
			    	// if cancelled, do nothing
			        break;
			    }
		   }
	 };
	/** When pausing due to another application coming to foreground */
	protected void onPause() {
		HanDBaseApp appState = ((HanDBaseApp)getApplication());
        // Reports lifecycle changes to the application object before the framework handles them.
        appState.logPause();
		super.onPause();
	}
	/** When coming back from another application */
	public void onResume() 
	{ 
		HanDBaseApp appState = ((HanDBaseApp)getApplication());
		appState.logResume();
	    super.onResume(); 
	}
	
}
