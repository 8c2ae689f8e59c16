/*
 * Shows the forms of the currently open database as a selectable list and lets the user create,
 * edit, clone, delete and change the properties of a form, with the native library doing all
 * storage. The selected row index, curselection, is shared by every button handler and is also
 * written to the app's whichformbeingedited before a child screen starts. Each child screen is
 * launched for a result, and onActivityResult rebuilds the list from the native library. The forms
 * are written back only when the user leaves with the Back key.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class EditFormsView extends Activity {
	/**
	 * Request codes that onActivityResult uses to tell which child screen has returned.
	 */
	static int FORM_PROPERTIES_SCREEN=0;
	static int EDIT_FORM_SCREEN=1;
	static int SELECT_DATABASE_SCREEN=2;
	static int FORM_WIZARD_SCREEN=3;
	/**
	 * Index of the selected form, or -1 when no form is selected. It is only changed through
	 * showHideButtons or by the dialog handlers.
	 */
	int curselection;
	/**
	 * Index that cloneForm returns for the new copy, or -1 when the clone failed.
	 */
	int editform;
	/**
	 * Form count cached by BuildFormList. It caps new forms and bounds the delete check.
	 */
	int numforms;
	SelectableArrayAdapter formslistadaptor;
	String formnamesarr[];
	/**
	 * Set to 1 when a form has just been created or cloned and to 0 otherwise. Only the
	 * edit-screen result branch reads it.
	 */
	int newformadded;
	ArrayList<String> formslist;
	/**
	 * Wildcard path inside the Forms folder. It is given to the native library again when a form
	 * is copied into another database.
	 */
	String formsFilePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        HanDBaseApp app = (HanDBaseApp)getApplication();
    	String dbname = app.nativeLib.getOpenDatabaseName(app.currentdb);
    	// An empty name means no database is open, which happens when the activity is restored
    	// after the databases were closed, so the screen closes at once.
    	if (dbname.equals("")) {
            Log.v("EditViewsView.java", "Trying to restore activity when databases are no longer open");
    		finish();
    	} else {
	        // The forms file must be opened before BuildFormList asks the native library for
	        // names, and formslist must exist before BuildFormList clears it.
	        initFormsForDatabase();
	    	formslist=new ArrayList<String>();
	        setContentView(R.layout.editforms);
	        curselection=-1;
	    	setTitle("Edit Forms");
	        newformadded=0;
	
	        // This runs after setContentView, because showHideButtons looks up the buttons by view
	        // id. The adapter below is created afterwards and wraps the same, already filled list,
	        // so it needs no notify.
	        BuildFormList();
				
	        showHideButtons(curselection);
	
	        ListView thelist;
	        thelist=(ListView)findViewById(R.id.formslist);
	        formslistadaptor=new SelectableArrayAdapter(this.getApplicationContext(),R.layout.listitemsmall,formslist);
	        thelist.setAdapter(formslistadaptor);
	        
	        
	        thelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	                // The adapter highlights the tapped row, and showHideButtons stores the
	                // position as curselection.
	                formslistadaptor.setSelectedPosition(position);
	                showHideButtons(position);
	            }
	          });
    		
	        ImageButton newbutton = (ImageButton)findViewById(R.id.newform);
	        newbutton.setOnClickListener(newClick);
	        ImageButton editbutton = (ImageButton)findViewById(R.id.editform);
	        editbutton.setOnClickListener(editClick);
	        ImageButton propertiesbutton = (ImageButton)findViewById(R.id.formproperties);
	        propertiesbutton.setOnClickListener(propertiesClick);
	        ImageButton deletebutton = (ImageButton)findViewById(R.id.deleteform);
	        deletebutton.setOnClickListener(deleteClick);
	        
	        ImageButton clonebutton = (ImageButton)findViewById(R.id.cloneform);
	        clonebutton.setOnClickListener(cloneClick);
    	}

    }

    public void initFormsForDatabase() {
        File mRootSDCard = Environment.getExternalStorageDirectory();

        Folder dbsPath=new Folder(mRootSDCard.getAbsolutePath()+"/HanDBase");
        dbsPath.mkdirs();
        Folder formsPath=new Folder(dbsPath.getAbsolutePath()+"/Forms/*.*");
        formsPath.getParentFile().mkdirs();
        
        HanDBaseApp app = (HanDBaseApp)getApplication();
        formsFilePath=formsPath.getAbsolutePath();
        app.nativeLib.openOrCreateForms(app.currentdb, formsPath.getAbsolutePath());
    }

	public void newFormPromptWhichType() {
		CharSequence[] items={"Add Blank Form","Add Using Wizard","Cancel"};
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("Select an Action");
		builder.setItems(items,newFormWhichListener);
		builder.show();
	}
    
	View.OnClickListener newClick = new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
			 HanDBaseApp app = (HanDBaseApp)getApplication();
			// New forms are refused once numforms reaches NORECORD-1.
			if (numforms<app.NORECORD-1) {
			 newFormPromptWhichType();
			} else {
				AlertDialog.Builder builder=new AlertDialog.Builder(v.getContext());
				builder.setTitle("Error").setMessage("You have reached the maximum number of forms supported at this time.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
					 
					 public void onClick(DialogInterface dlg, int sumthin) {
					 }
				 }).show();
			}
		 }
	 };
	
	
	DialogInterface.OnClickListener newFormWhichListener=new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {
			 HanDBaseApp app = (HanDBaseApp)getApplication();
			 switch (item) {
			 	// A blank form is created at once. The index it returns becomes the selection, and
			 	// numforms is bumped locally until the next BuildFormList recounts. The properties
			 	// screen opens for the new form. The item "Cancel" (2) has no case, so the dialog
			 	// simply closes.
			 	case 0:
					 curselection=app.nativeLib.createNewForm(app.currentdb);
					 app.whichformbeingedited=curselection;
					 newformadded=1;
					 numforms++;
					 final Intent myintent=new Intent(EditFormsView.this,FormPropertiesView.class);
					 startActivityForResult(myintent, FORM_PROPERTIES_SCREEN);
			 		 break;
			 	case 1:
					 final Intent myintent2=new Intent(EditFormsView.this,FormWizardView.class);
					 startActivityForResult(myintent2, FORM_WIZARD_SCREEN);
			 }
		}
	 };
	
	
	View.OnClickListener deleteClick = new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
				// The delete prompt appears only when the selection is a valid index below the
				// cached count.
				if (curselection!=-1 && curselection < numforms) {
					new AlertDialog.Builder(EditFormsView.this).setMessage("Are you sure you want to delete this form?")
						.setPositiveButton("Yes", deleteFormPromptClickListener)
						.setNegativeButton("No", deleteFormPromptClickListener)
						.show();
				}
		 }
	};
	
	DialogInterface.OnClickListener deleteFormPromptClickListener = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				// Only "Yes" acts, and "No" falls through the switch. After a delete the later
				// indices shift, so the selection is reset to -1 and the action buttons are hidden
				// before the list is rebuilt.
				case DialogInterface.BUTTON_POSITIVE:
					HanDBaseApp app = (HanDBaseApp)getApplication();
					app.nativeLib.deleteForm(app.currentdb, curselection);
					curselection=-1;
					newformadded=0;
					BuildFormList();
					showHideButtons(curselection);
					formslistadaptor.notifyDataSetChanged();
			}
		}
	};
	
	View.OnClickListener cloneClick = new View.OnClickListener() {
		public void onClick(View v) {
			 HanDBaseApp app = (HanDBaseApp)getApplication();
			if (curselection!=-1) {
				cloneFormPromptWhichType();
			}
		}
	};
	
	
	public void cloneFormPromptWhichType() {
		CharSequence[] items={"This Database","Other Database","Cancel"};
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("Make copy of this form in this database or another?");
		builder.setItems(items,cloneFormWhichListener);
		builder.show();
	}
	
	DialogInterface.OnClickListener cloneFormWhichListener=new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int item) {
			 HanDBaseApp app = (HanDBaseApp)getApplication();
			 switch (item) {
			 case 0:
				 	// Item 0 copies the form inside this database. When the copy succeeds, the
				 	// list is rebuilt first so the new index exists in the adapter. The copy is
				 	// then selected and highlighted, and its properties screen opens. For example,
				 	// cloning the only form of a one-form database selects the index returned, and
				 	// the list shows two entries. On -1 nothing changes.
				 	editform=app.nativeLib.cloneForm(app.currentdb,curselection);
					if (editform!=-1) {
						BuildFormList();
						curselection=editform;
						showHideButtons(curselection);
						formslistadaptor.setSelectedPosition(curselection);
						formslistadaptor.notifyDataSetChanged();
						app.whichformbeingedited = curselection;
						newformadded = 1;
						final Intent myintent = new Intent(
								EditFormsView.this, FormPropertiesView.class);
						startActivityForResult(myintent, FORM_PROPERTIES_SCREEN);

					}
			 		 break;
			 // Item 1 only picks the target database here. The copy itself is made in
			 // onActivityResult once SelectDatabaseView returns RESULT_OK.
			 case 1:
				    // open select database form 
				    final Intent myintent=new Intent(EditFormsView.this,SelectDatabaseView.class);
				     startActivityForResult(myintent, SELECT_DATABASE_SCREEN);
				     break;
			 }
		}
	 };
	
	
	View.OnClickListener editClick = new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
			if (curselection!=-1) {
				 HanDBaseApp app = (HanDBaseApp)getApplication();
				 // The form index goes through the app-wide whichformbeingedited field, and the
				 // Intent carries no extras.
				 app.whichformbeingedited=curselection;
				 newformadded=0;
				 final Intent myintent=new Intent(v.getContext(),EditFormView.class);

				 startActivityForResult(myintent, EDIT_FORM_SCREEN);
			}
		 }
	};

	View.OnClickListener propertiesClick = new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
				if (curselection!=-1) {
					 HanDBaseApp app = (HanDBaseApp)getApplication();
					 app.whichformbeingedited=curselection;
					 newformadded=0;
					 final Intent myintent=new Intent(v.getContext(),FormPropertiesView.class);
					 startActivityForResult(myintent, FORM_PROPERTIES_SCREEN);
				  }
		 }
	};

	protected void onActivityResult(int requestCode, int resultCode,final Intent data) {
		// The edit screen refreshes the list both on RESULT_OK and on cancel, and both cancel
		// branches do the same refresh.
		if (requestCode==EDIT_FORM_SCREEN) {
			if (resultCode==RESULT_OK) {
				BuildFormList();
	 	        showHideButtons(curselection);
	 	        formslistadaptor.notifyDataSetChanged();	 	       
			} else { // they canceled the edit form screen
				if (newformadded==1) {
		 			BuildFormList();
	 				showHideButtons(curselection);
	 			   formslistadaptor.notifyDataSetChanged();	 	       
				} else {
					BuildFormList();
	 				showHideButtons(curselection);
	 			   formslistadaptor.notifyDataSetChanged();	 	       
				}
			}
		}
		else if (requestCode==FORM_PROPERTIES_SCREEN) {
			if (resultCode==RESULT_OK) {
				BuildFormList();
	 	        showHideButtons(curselection);
	 	        formslistadaptor.notifyDataSetChanged();	 	       
			} 
		} else if (requestCode==FORM_WIZARD_SCREEN) {
			if (resultCode==RESULT_OK) {
				BuildFormList();
				showHideButtons(curselection);
				formslistadaptor.notifyDataSetChanged();
			}
		}
		else if (requestCode==SELECT_DATABASE_SCREEN) {
			// The copy goes to the file named in app.copytofilename, and a negative return means the
			// copy failed.
			if (resultCode==RESULT_OK) {
				HanDBaseApp app = (HanDBaseApp)getApplication();
				// This uses curselection as it was when the clone dialog opened.
				int n=app.nativeLib.cloneFormInOtherDatabase(app.currentdb,curselection, app.copytofilename,formsFilePath);
				if (n>=0) {
					Toast.makeText(getBaseContext(),
							"Form Copied OK",
							Toast.LENGTH_SHORT).show();
					
				} else {
					Toast.makeText(getBaseContext(),
							"Form Copy Error",
							Toast.LENGTH_SHORT).show();
				}
			}	
		}
	}
	
	@Override
	protected void onPause() {
		HanDBaseApp app = (HanDBaseApp)getApplication();
		// The app is told about the pause before the framework's own handling runs.
		app.logPause();
		super.onPause();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so the activity closes only through finish below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	HanDBaseApp app = (HanDBaseApp)getApplication();
        	// Forms are saved only when leaving with Back. A return value of 1 means success, and
        	// RESULT_OK is passed to the caller.
        	int n = app.nativeLib.saveForms(app.currentdb);
        	if (n==1) {
        		this.setResult(RESULT_OK);
        		finish();
        	}
        	else {
        		new AlertDialog.Builder(this)
        		.setTitle("Error")
    			 .setMessage("Could not save Forms file.  If the device is connected to a computer and USB Connection is enabled, this could be the reason.  Disconnect your device properly using the 'eject' mechanism of your computer and try again.  Are you sure you want to close this database WITHOUT saving?  (Changes could be lost)")
    			 .setPositiveButton("Close WITHOUT Saving", new DialogInterface.OnClickListener() {
    				 
    				 // Closing without saving still reports RESULT_OK to the caller.
    				 public void onClick(DialogInterface dlg, int sumthin) {
    					 setResult(RESULT_OK);
    					 finish();
    				 }
    			 }).setNegativeButton("Do Not Close Database",new DialogInterface.OnClickListener() {
					// "Do Not Close Database" only dismisses the dialog and leaves this screen
					// open.
					public void onClick(DialogInterface dlg, int sumthin)
					{
					} 
				}).show();
        	}

            return true;
        } else {
        	// Other keys keep their default handling.
        	return super.onKeyDown(keyCode,event);
        }
    }
    
	/**
	 * A File subclass used here only through the path constructor. The second constructor wraps
	 * the parent directory of the given file and marks it with isParent, while the third copies a
	 * file's absolute path.
	 */
	class Folder extends File {
		public Folder(String path) {
			super(path);
		}
		public Folder(File folder, boolean doesntmatterjustafiller) {
			super(folder.getParent());
			isParent=true;
		}
		private boolean isParent;
	    public Folder(File file) {
	        super(file.getAbsolutePath());
	    }
	}
    
  	@Override
	public void onResume() {
		HanDBaseApp app = (HanDBaseApp)getApplication();
		app.logResume();
		super.onResume();
	}

	/**
	 * Stores position as the current selection, so passing -1 also clears the selection. Delete,
	 * edit, properties and clone are shown or hidden together, and the New button is never hidden.
	 */
	public void showHideButtons(int position) {
		curselection=position;
		if (this!= null)
		{
			HanDBaseApp application = ((HanDBaseApp)getApplication());
			ImageButton deletebutton=(ImageButton)findViewById(R.id.deleteform);
			ImageButton edit=(ImageButton)findViewById(R.id.editform);
			ImageButton properties=(ImageButton)findViewById(R.id.formproperties);
			ImageButton clone=(ImageButton)findViewById(R.id.cloneform);
			if (curselection==-1)
			{
				deletebutton.setVisibility(View.GONE);
				edit.setVisibility(View.GONE);
				clone.setVisibility(View.GONE);
				properties.setVisibility(View.GONE);
			} else
			{
				edit.setVisibility(View.VISIBLE);
				clone.setVisibility(View.VISIBLE);
				deletebutton.setVisibility(View.VISIBLE);
				properties.setVisibility(View.VISIBLE);
			}
		}
	}
  	
	/**
	 * Replaces the contents of the list object that the adapter wraps, so callers must call
	 * notifyDataSetChanged afterwards once the adapter exists. The names and the count come from
	 * two separate native calls. The first numforms names are copied, so the names array must hold
	 * at least that many entries.
	 */
	void BuildFormList() {
        HanDBaseApp app = (HanDBaseApp)getApplication();
        formnamesarr=app.nativeLib.getFormNames(app.currentdb);
        numforms=app.nativeLib.numForms(app.currentdb);
        formslist.clear();
        for (int i=0; i<numforms; i++)
        	formslist.add(formnamesarr[i]);
	}

}
