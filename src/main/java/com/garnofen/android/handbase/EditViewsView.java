/*
 * Lists the views of the open database (app.currentdb) and lets the user add, clone, edit, delete
 * and reorder them through nativeLib calls. curselection holds the selected row, or -1 for none.
 * After each change, BuildViewList reloads the names and count from the native layer,
 * showHideButtons sets which buttons are visible, and the adapter is refreshed and reselected. New
 * and cloned views open in EditViewView through startActivityForResult. newviewadded marks a
 * freshly created view, so onActivityResult deletes the view at curselection when the editor
 * returns anything but RESULT_OK.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

public class EditViewsView extends Activity {

	/**
	 * The adapter is built on this same list, so BuildViewList clears and refills it in place
	 * instead of replacing it.
	 */
	ArrayList<String> viewlist;
	/**
	 * BuildViewList sets this from nativeLib.numViews; newClick also raises it by hand before
	 * opening the editor.
	 */
	int numviews;
	/**
	 * Selected row index, or -1 when nothing is selected; showHideButtons writes it on every call.
	 */
	int curselection;
	/**
	 * 1 while the editor is open on a view that newClick or cloneClick just created, so a
	 * cancelled edit removes that view; 0 otherwise.
	 */
	int newviewadded;
	/**
	 * Index returned by CloneView; -1 means no clone was made and nothing else happens.
	 */
	int editview;
	SelectableArrayAdapter viewlistadaptor;
	String [] viewnamesarr;
	/**
	 * Request code passed to every EditViewView launch and checked in onActivityResult.
	 */
	static int EDIT_VIEW_SCREEN = 0;

    /**
     * Swaps the selected view with the one above it in native order, then decrements curselection
     * so the highlight follows it, e.g. row 2 becomes row 1; row 0 is ignored.
     */
    View.OnClickListener upClick = new View.OnClickListener() {
        public void onClick(View v) {
        	if (curselection != -1) {
	        	if (curselection > 0) {
	        		HanDBaseApp app = (HanDBaseApp)getApplication();
	        		app.nativeLib.MoveViewUp(app.currentdb, curselection);

	        		curselection--;
	        		BuildViewList();
	        		showHideButtons(curselection);
	        		viewlistadaptor.notifyDataSetChanged();
	        		viewlistadaptor.setSelectedPosition(curselection);
	        	}
           	}
        }
    };

    View.OnClickListener downClick = new View.OnClickListener() {
        public void onClick(View v) {
        	if (curselection != -1) {
	        	// The last row is numviews - 1; with 4 views, row 3 cannot move down.
	        	if (curselection < (numviews - 1)) {
	        		HanDBaseApp app = (HanDBaseApp)getApplication();
	        		app.nativeLib.MoveViewDown(app.currentdb, curselection);

	        		curselection++;
	        		BuildViewList();
	        		showHideButtons(curselection);
	        		viewlistadaptor.notifyDataSetChanged();
	        		viewlistadaptor.setSelectedPosition(curselection);
	        	}
           	}
        }
    };

    View.OnClickListener newClick = new View.OnClickListener() {
        public void onClick(View v) {
    		HanDBaseApp app = (HanDBaseApp)getApplication();
        	if (numviews < app.MAX_VIEWS) {
        		// createNewView returns the new view's index, which becomes both the selection and
        		// the view the editor opens.
        		curselection = app.nativeLib.createNewView(app.currentdb);
            	app.whichviewbeingedited = curselection;
            	newviewadded = 1;
        		// BuildViewList does not run until the editor returns, so the count is raised
        		// here; otherwise curselection < numviews could fail in onActivityResult and a
        		// cancelled new view would not be deleted.
        		numviews++;
            	Intent myintent = new Intent(v.getContext(), EditViewView.class);
        		startActivityForResult(myintent,EDIT_VIEW_SCREEN);
        		
        	} else {
        		// At MAX_VIEWS nothing is created; the dialog's OK button only closes it.
        		new AlertDialog.Builder(v.getContext())
                .setTitle("Error")
                .setMessage("You have reached the maximum number of views supported at this time.")
                .setNeutralButton("OK", new DialogInterface.OnClickListener()
                {
                   public void onClick(DialogInterface dlg, int sumthin) {
                   }
                })
                .show();
       		}
        }
    };
    
    View.OnClickListener deleteClick = new View.OnClickListener() {
        public void onClick(View v) {
        	if ((curselection != -1) && (curselection < numviews)) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
        		app.nativeLib.DeleteView(app.currentdb, curselection);
        		curselection = -1;
        		// After a delete no new view is pending, so a later cancel must not delete
        		// anything.
        		newviewadded = 0;
        		BuildViewList();
        		showHideButtons(curselection);
        		viewlistadaptor.setSelectedPosition(curselection);
        		viewlistadaptor.notifyDataSetChanged();
       		}			
        }
    };
    
    View.OnClickListener cloneClick = new View.OnClickListener() {
        public void onClick(View v) {
        	HanDBaseApp app = (HanDBaseApp)getApplication();
        	if (curselection != -1) {
        		editview = app.nativeLib.CloneView(app.currentdb, curselection);
        		if (editview != -1) {
        			// The list is rebuilt before the selection moves to the clone, so
        			// showHideButtons compares against the updated numviews.
        			BuildViewList();
        			curselection = editview;
        			showHideButtons(curselection);
        			viewlistadaptor.notifyDataSetChanged();
        			viewlistadaptor.setSelectedPosition(curselection);
        			app.whichviewbeingedited = curselection;
        			newviewadded = 1;
        			Intent myintent = new Intent(v.getContext(), EditViewView.class);
        			startActivityForResult(myintent, EDIT_VIEW_SCREEN);
        		}
        	}
        }
    };
    
    View.OnClickListener editClick = new View.OnClickListener() {
        public void onClick(View v) {
        	if (curselection != -1) {
        		HanDBaseApp app = (HanDBaseApp)getApplication();
            	app.whichviewbeingedited = curselection;
        		// Editing an existing view clears the flag, so cancelling leaves that view in
        		// place.
        		newviewadded = 0;
        		Intent myintent = new Intent(v.getContext(), EditViewView.class);
        		startActivityForResult(myintent, EDIT_VIEW_SCREEN);
       		}

        }
    };
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HanDBaseApp app = ((HanDBaseApp)getApplication());
        // An empty name means no database is open, e.g. when the activity is restored after the
        // databases were closed; it finishes without setting a layout.
        if (app.nativeLib.getOpenDatabaseName(app.currentdb).equals("")) {
    		Log.v("EditViewsView.java", "Trying to restore activity when databases are no longer open");
   			finish();
    	} else {
    		viewlist = new ArrayList<String>();

    		setContentView(R.layout.editviews);
    		curselection = -1;
    		setTitle("Edit Views");
    		newviewadded = 0;
    		// This needs viewlist to exist already and must run before the adapter is built on it.
    		BuildViewList();
    
    		// With -1, delete, move and edit are hidden; the clone button keeps its layout
    		// visibility.
    		showHideButtons(curselection);
    		ListView thelist = (ListView)findViewById(R.id.popuplist);
    		viewlistadaptor = new SelectableArrayAdapter(getApplicationContext(), R.layout.listitemsmall, viewlist);
    		thelist.setAdapter(viewlistadaptor);
    		thelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    				// A tap selects through showHideButtons, which also stores the position in
    				// curselection.
    				showHideButtons(position);
    				viewlistadaptor.setSelectedPosition(position);
    			}
    		});
    		ImageButton newbutton = (ImageButton)findViewById(R.id.newview);
    		newbutton.setOnClickListener(newClick);
    		ImageButton renamebutton = (ImageButton)findViewById(R.id.editview);
    		renamebutton.setOnClickListener(editClick);
    		ImageButton deletebutton = (ImageButton)findViewById(R.id.deleteview);
    		deletebutton.setOnClickListener(deleteClick);
    		ImageButton up = (ImageButton)findViewById(R.id.moveup);
    		up.setOnClickListener(upClick);
    		ImageButton down = (ImageButton)findViewById(R.id.movedown);
    		down.setOnClickListener(downClick);
    		ImageButton clonebutton = (ImageButton)findViewById(R.id.cloneview);
    		clonebutton.setOnClickListener(cloneClick);
    	}
 
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (requestCode == EDIT_VIEW_SCREEN) {
    		if (resultCode == RESULT_OK) {
    			// On OK the names are reloaded to pick up the editor's changes, and the current
    			// selection is kept.
    			BuildViewList();
    			showHideButtons(curselection);
    			viewlistadaptor.setSelectedPosition(curselection);
    			viewlistadaptor.notifyDataSetChanged();
    		} else {
    			// If we clicked cancel, then we need to delete the new view from the database.  But only if we added a new view.
    			if ((newviewadded == 1) && (curselection != -1) && (curselection < numviews)) {        		
            		// Only a view created for this edit is removed; clearing the selection
            		// afterwards hides the row buttons.
            		HanDBaseApp app = (HanDBaseApp)getApplication();
            		app.nativeLib.DeleteView(app.currentdb, curselection);
            		curselection = -1;
            		BuildViewList();
            		showHideButtons(curselection);
            		viewlistadaptor.setSelectedPosition(curselection);
            		viewlistadaptor.notifyDataSetChanged();
           		
    			}
    		}
    	}    	
    }

	@Override
	protected void onPause() {
    	HanDBaseApp myapp = (HanDBaseApp)getApplication();
		myapp.logPause();
		super.onPause();		
	}

	@Override
	public void onResume() {
    	HanDBaseApp myapp = (HanDBaseApp)getApplication();
    	myapp.logResume();
		super.onResume();		
	}

    /**
     * Every selection change goes through here because it also sets curselection. Up shows only
     * when position > 0, and down only when position < numviews - 1; with 3 views, row 2 shows up
     * but not down.
     */
    public void showHideButtons(int position)
    {
    	curselection = position;
    	HanDBaseApp application = (HanDBaseApp)getApplication();

    	ImageButton deletebutton = (ImageButton)findViewById(R.id.deleteview);
    	ImageButton up = (ImageButton)findViewById(R.id.moveup);
    	ImageButton down = (ImageButton)findViewById(R.id.movedown);
    	ImageButton rename = (ImageButton)findViewById(R.id.editview);
    	ImageButton clone = (ImageButton)findViewById(R.id.cloneview);

    	// Clone is not hidden when nothing is selected, though cloneClick does nothing without a
    	// selection.
    	if (curselection == -1) {
    		deletebutton.setVisibility(View.GONE);
    		up.setVisibility(View.GONE);
    		down.setVisibility(View.GONE);
    		rename.setVisibility(View.GONE);
    	} else {
    		rename.setVisibility(View.VISIBLE);
    		clone.setVisibility(View.VISIBLE);
    		deletebutton.setVisibility(View.VISIBLE);
    		if (position > 0) 
    			up.setVisibility(View.VISIBLE);
    		else
    			up.setVisibility(View.GONE);
    		if (position < (numviews - 1))
    			down.setVisibility(View.VISIBLE);
    		else
    			down.setVisibility(View.GONE);
    	} 
    }

    
    void BuildViewList()
    {
		HanDBaseApp app = (HanDBaseApp)getApplication();
		// Only the first numviews entries of this array are copied, so it must hold at least
		// numViews names.
		viewnamesarr = app.nativeLib.getViewNames(app.currentdb, 0);
    	numviews = app.nativeLib.numViews(app.currentdb);
    	viewlist.clear();
    	for (int i = 0; i < numviews; i++)
    		viewlist.add(viewnamesarr[i]);
    	
    }

}
