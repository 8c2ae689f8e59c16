/*
 * Edits the popup value list of one database field. The values and their nesting levels are read
 * from the native library into parallel arrays and shown as indented rows. Each edit action calls
 * a native routine and then refreshes the screen in a fixed order. BuildPopupList rebuilds the
 * arrays, showHideButtons reads those new arrays, and the adapter is told to redraw. curselection
 * (-1 for none) is shared by all the listeners and the two dialog callbacks. It names the row that
 * every move, rename, delete or insert acts on.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

public class EditPopupsView extends Activity {
	
    /**
     * Display strings for the list view. The adapter wraps this same instance, so BuildPopupList
     * clears and refills it instead of assigning a new list.
     */
    ArrayList<String>  popuplist;
    /**
     * Parallel to popuplevelsarr: entry i is the raw text of row i, and popuplevelsarr[i] is its
     * nesting depth (0 is top level).
     */
    String[] popupvaluesarr;
    int[] popuplevelsarr;
    int[] hassubitems;
    /**
     * curselection is -1 when no row is chosen; it is assigned only through showHideButtons or by
     * the up/down listeners.
     */
    int curselection,popupfieldtype;
	int currentfield;
	/**
	 * Count reported by the native library; it bounds the build loop and the selection checks, not
	 * the array lengths.
	 */
	int numpopups;
    SelectableArrayAdapter popuplistadaptor;

    // Listener for the left button click
    View.OnClickListener leftClick = new View.OnClickListener(){
    	public void onClick(View v) {
    		if (curselection != -1) {
    			// Rejects an index at or past the current count, which the native call would
    			// otherwise receive.
    			if (curselection < numpopups) {
    	    		HanDBaseApp application = (HanDBaseApp)getApplication();
    	    		// The row keeps its index; only its level changes, so showHideButtons
    	    		// re-evaluates left/right for the new depth.
    	    		application.nativeLib.DemotePopupValue(application.currentdb, currentfield,curselection);
    	    		BuildPopupList();    	    		
    	    		showHideButtons(curselection);
    	    		popuplistadaptor.notifyDataSetChanged();
    			}
    		}
    	}
    };

    // Listener for the right button click
    View.OnClickListener rightClick = new View.OnClickListener(){
    	public void onClick(View v) {
    		if (curselection != -1) {
    			if (curselection < numpopups) {
    	    		HanDBaseApp application = (HanDBaseApp)getApplication();
    	    		// Promotion is offered only when showHideButtons made the right button
    	    		// visible, which limits a row to one level deeper than the row above it.
    	    		application.nativeLib.PromotePopupValue(application.currentdb, currentfield,curselection);
    	    		BuildPopupList();    	    		
    	    		showHideButtons(curselection);
    	    		popuplistadaptor.notifyDataSetChanged();
    			}
    		}
    	}
    };

	// Listener for the up button click
    View.OnClickListener upClick = new View.OnClickListener(){
    	public void onClick(View v) {
    		if (curselection != -1) {
    			if (curselection < numpopups) {
    	    		HanDBaseApp application = (HanDBaseApp)getApplication();
    	    		application.nativeLib.MovePopupUp(application.currentdb, currentfield,curselection);
    	    		// The selection follows the moved value, e.g. moving row 3 up leaves it at row
    	    		// 2. The up button is hidden on row 0, so this does not reach -1 through the
    	    		// button.
    	    		curselection--;
    	    		BuildPopupList();    	    		
    	    		showHideButtons(curselection);
    	    		popuplistadaptor.setSelectedPosition(curselection);
    	    		popuplistadaptor.notifyDataSetChanged();
    			}
    		}
    	}
    };
    
	// Listener for the down button click
    View.OnClickListener downClick = new View.OnClickListener(){
    	public void onClick(View v) {
    		if (curselection != -1) {
    			if (curselection < numpopups) {
    	    		HanDBaseApp application = (HanDBaseApp)getApplication();
    	    		application.nativeLib.MovePopupDown(application.currentdb, currentfield,curselection);
    	    		// The selection follows the moved value downward; the down button is hidden on
    	    		// the last row.
    	    		curselection++;
    	    		BuildPopupList();   	    		
    	    		showHideButtons(curselection);
    	    		popuplistadaptor.setSelectedPosition(curselection);
    	    		popuplistadaptor.notifyDataSetChanged();
    			}
    		}
    	}
    };
    
    // Listener for the new button click
    View.OnClickListener newClick = new View.OnClickListener(){
    	public void onClick(View v) {
    		// First check to see if we can add any more popup values
    		HanDBaseApp application = (HanDBaseApp)getApplication();
    		// Stops adding one short of DEFINE_MAX_POPUPS, e.g. with a limit of 100 the button
    		// refuses once 99 values exist.
    		if (numpopups < application.DEFINE_MAX_POPUPS - 1) {
    			EditPopupDialog getPopup = new EditPopupDialog(v.getContext());
    			getPopup.setCurrentValue("");
    			getPopup.setMaxCharacters(79);
    			// The dialog result is handled by newPopupClose, which inserts relative to
    			// curselection.
    			getPopup.setDoneListener(newPopupClose);
    			getPopup.show();
    		} else {
    			new AlertDialog.Builder(v.getContext()).setTitle("Error")
                .setMessage("You have reached the maximum number of popup values supported at this time.")
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                  // No action beyond dismissing the dialog.
                  public void onClick(DialogInterface dlg, int sumthin) {}
                }).show();
    		}
    	}
    };
    
    // Listener for the delete button click
    View.OnClickListener deleteClick = new View.OnClickListener(){
    	public void onClick(View v) {
    		if (curselection != -1) {
    			if (curselection < numpopups) {
    	    		HanDBaseApp application = (HanDBaseApp)getApplication();    	    		
    	    		// curselection is left unchanged, so the row that followed the deleted one
    	    		// becomes selected at the same index.
    	    		application.nativeLib.DeletePopup(application.currentdb, currentfield, curselection);
    	    		BuildPopupList();
    	    		showHideButtons(curselection);
    	    		popuplistadaptor.setSelectedPosition(curselection);
    	    		popuplistadaptor.notifyDataSetChanged();
    			}
    		}
    	}
    };    
    
    // Listener for the sort button click
    View.OnClickListener sortClick = new View.OnClickListener(){
    	public void onClick(View v) {
    		HanDBaseApp application = (HanDBaseApp)getApplication();    	    		
    		// The selected index is kept, so after sorting it may point at a different value.
    		application.nativeLib.SortPopups(application.currentdb, currentfield);
    		BuildPopupList();
    		showHideButtons(curselection);
    		popuplistadaptor.setSelectedPosition(curselection);
    		popuplistadaptor.notifyDataSetChanged();
    	}
    };
    
	// Listener for the rename button click
    View.OnClickListener renameClick = new View.OnClickListener(){
    	public void onClick(View v) {
    		if (curselection != -1) {
    			// Takes the raw value from the array rather than the indented display string, so
    			// the dialog shows no leading spaces.
    			String currentvalue = popupvaluesarr[curselection];
    			EditPopupDialog getPopup = new EditPopupDialog(v.getContext());
    			getPopup.setMaxCharacters(79);
    			getPopup.setCurrentValue(currentvalue);
    			getPopup.setDoneListener(editPopupClose);
    			getPopup.show();
    		}
    	}
    };

    // This is the listener for the new popup close
	public EditPopupDialog.OnDoneButtonListener newPopupClose
    	= new EditPopupDialog.OnDoneButtonListener() {
    		// A cancelled value of 1 means the dialog was dismissed. curselection may be -1 here
    		// when no row was chosen before pressing new.
    		public void donepress(String newvalue,int cancelled) {
    			if (cancelled != 1) {
    	    		HanDBaseApp application = (HanDBaseApp)getApplication();
    	      		application.nativeLib.AddPopup(application.currentdb, currentfield,
    	    					curselection, newvalue);
    	    		BuildPopupList();
    	    		showHideButtons(curselection);
    	    		popuplistadaptor.setSelectedPosition(curselection);
    			   	popuplistadaptor.notifyDataSetChanged();
    			}
    		}//end donepress public void method
    	};//end donepress listener definition

	public EditPopupDialog.OnDoneButtonListener editPopupClose
    	= new EditPopupDialog.OnDoneButtonListener() {
    		// Replaces the text at curselection; the rename button only opens this dialog when a
    		// row is selected.
    		public void donepress(String newvalue,int cancelled) {
    			if (cancelled != 1) {
    	    		HanDBaseApp application = (HanDBaseApp)getApplication();
    	    		application.nativeLib.UpdatePopup(application.currentdb, currentfield,
    	    					curselection, newvalue);
    	    		BuildPopupList();
    	    		showHideButtons(curselection);
    	    		popuplistadaptor.setSelectedPosition(curselection);
    			   	popuplistadaptor.notifyDataSetChanged();
    			}
    		}//end donepress public void method
    	};//end donepress listener definition
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		HanDBaseApp application = (HanDBaseApp)getApplication();
	  	
        // An empty name means no database is open, so the activity closes instead of reading field
        // data.
        if (application.nativeLib.getOpenDatabaseName(application.currentdb).equals("")) {
			// We are trying to restore our activity on top of an existing activity window when nothing is open
			Log.v("EditPopupsView.java","Trying to restore activity when databases are no longer open");
			finish();
		} else {
			popuplist = new ArrayList<String>();
	        setContentView(R.layout.editpopups);
	        curselection = -1;
	        // Find out if we have already been called with information about what field we are doing
			Bundle extras = getIntent().getExtras();
			// Without extras, currentfield stays 0, the list stays empty and showHideButtons is
			// not run, so the buttons keep their layout visibility.
			if (extras != null) {				    		
				String currentfieldstr = extras.getString("com.garnofen.android.handbase.currentfield");
				// Integer.parseInt throws NumberFormatException if the extra is missing or not
				// numeric.
				currentfield = Integer.parseInt(currentfieldstr);
				String fieldname = application.nativeLib.getFieldName(application.currentdb, currentfield);
		        setTitle("Edit Popups - Field:"+ fieldname);				
				// Build the list of Popup values
				BuildPopupList();
				showHideButtons(curselection);
			}
	
			ListView thelist = (ListView) findViewById(R.id.popuplist);	
			
			// The adapter is created after BuildPopupList has filled popuplist, so the first draw
			// already shows the values.
			popuplistadaptor = new SelectableArrayAdapter(getApplicationContext(),
	        		R.layout.listitemsmall, popuplist);
			thelist.setAdapter(popuplistadaptor);	   	
		   	thelist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		   		public void onItemClick(AdapterView<?> parent, View v,int position, long id){
		   			// Updates curselection and the button set before highlighting the tapped row.
		   			showHideButtons(position);
		   			popuplistadaptor.setSelectedPosition(position);
				}
		   	});

			// Set up the click listeners for the new, rename and delete buttons
			ImageButton newbutton = (ImageButton) findViewById(R.id.newpopup);
			newbutton.setOnClickListener(newClick);
			ImageButton renamebutton = (ImageButton) findViewById(R.id.editpopup);
			renamebutton.setOnClickListener(renameClick);
			ImageButton deletebutton = (ImageButton) findViewById(R.id.deletepopup);
			deletebutton.setOnClickListener(deleteClick);
	    	// Now set up the click listeners for the arrow buttons
			ImageButton up = (ImageButton)findViewById(R.id.moveup);
			up.setOnClickListener(upClick);
			ImageButton down = (ImageButton)findViewById(R.id.movedown);
			down.setOnClickListener(downClick);	
			ImageButton left = (ImageButton)findViewById(R.id.moveleft);
			left.setOnClickListener(leftClick);	
			ImageButton right = (ImageButton)findViewById(R.id.moveright);	
			right.setOnClickListener(rightClick);	
			ImageButton sort = (ImageButton)findViewById(R.id.sortpopups);	
			sort.setOnClickListener(sortClick);	
        }
    }
    
	@Override
	protected void onPause() {
		HanDBaseApp application = (HanDBaseApp)getApplication();
		application.logPause();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		HanDBaseApp application = (HanDBaseApp)getApplication();
		application.logResume();
		super.onResume();
	}
    
    // Method used to hide or show buttons based on selection in list box
    public void showHideButtons(int forwhichpopup)
    {
    	int curlevel;
    	// Stores the selection so that every listener acts on this row.
    	curselection = forwhichpopup;
    	// Hide buttons that not allowed for this selection
    	HanDBaseApp application = (HanDBaseApp)getApplication();
     	ImageButton deletebutton = (ImageButton) findViewById(R.id.deletepopup);
    	ImageButton up = (ImageButton)findViewById(R.id.moveup);
    	ImageButton down = (ImageButton)findViewById(R.id.movedown);
    	ImageButton left = (ImageButton)findViewById(R.id.moveleft);
    	ImageButton right = (ImageButton)findViewById(R.id.moveright);    	 
		ImageButton rename = (ImageButton) findViewById(R.id.editpopup);
    	if (curselection == -1) {
    		deletebutton.setVisibility(View.GONE);
    		left.setVisibility(View.GONE);
    		right.setVisibility(View.GONE);
    		up.setVisibility(View.GONE);
    		down.setVisibility(View.GONE);
    		rename.setVisibility(View.GONE);
    	} else {
    		rename.setVisibility(View.VISIBLE);
    		// Needs popuplevelsarr to be built and to have more than forwhichpopup entries.
    		curlevel = popuplevelsarr[curselection];    		
    		deletebutton.setVisibility(View.VISIBLE);
    		if (curlevel > 0) {
    			left.setVisibility(View.VISIBLE);
    		} else {
    			left.setVisibility(View.GONE);
    		}
    		if (forwhichpopup > 0) {
    			up.setVisibility(View.VISIBLE);
    		} else {
    			up.setVisibility(View.GONE);
    		}
    		// Down is shown except on the last row, e.g. with 5 values row 4 has no down button.
    		if (forwhichpopup < numpopups-1) {
    			down.setVisibility(View.VISIBLE);
    		} else {
    			down.setVisibility(View.GONE);
    		}
    		// Right is hidden unless three conditions hold. The row must not be first. Its level
    		// must be no deeper than the previous row's level. It must also be below
    		// MAX_POPUP_LEVELS-1. Example: previous level 1, current level 1, MAX_POPUP_LEVELS 3.
    		// Then 1-1=0 and 1<2, so right is shown. At current level 2 the difference is 1, so it
    		// is hidden.
    		right.setVisibility(View.GONE);
    		if (forwhichpopup > 0) {
    			if ((curlevel-popuplevelsarr[curselection - 1]) <= 0) {
    				if (curlevel < application.MAX_POPUP_LEVELS-1) {
    					right.setVisibility(View.VISIBLE);
    				}
    			}
    		}
    	}
    }
    
    // Method used to gather data from the native library and build the internal Java list
    void BuildPopupList()
    {
    	HanDBaseApp application = (HanDBaseApp)getApplication();
		// All four values are fetched again on every rebuild so they match the native state after
		// each edit.
		popupvaluesarr = application.nativeLib.getPopupValuesForField(application.currentdb, currentfield);
		popuplevelsarr = application.nativeLib.getPopupLevelsForField(application.currentdb, currentfield);
	    numpopups = application.nativeLib.getNumPopupsForField(application.currentdb, currentfield); 
	    popupfieldtype = application.nativeLib.getFieldType(application.currentdb, currentfield); 
   	
		// Now fill up the listview with current popups so we can see what we need to edit
		
	   	popuplist.clear();
	   	// The loop trusts numpopups and assumes both arrays hold at least that many entries.
	   	for (int i = 0; i < numpopups; i++) {    	
	   		String temppopupvalue = "";
	   		// Adds three spaces per level, e.g. level 2 with value Red displays as six spaces then
	   		// Red.
	   		for (int j = 0; j < popuplevelsarr[i]; j++) {
	   			temppopupvalue += "   ";
	   		}
	   		temppopupvalue += popupvaluesarr[i];    		
	   		popuplist.add(temppopupvalue);
	   	}
    }
    
 
}
