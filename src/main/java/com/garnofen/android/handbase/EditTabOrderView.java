/*
 * Reorders the controls of the form named by application.whichformbeingedited. Each control
 * appears as a row of descriptions from the native library. The up and down buttons call the
 * native move routines, shift curselection with the moved control, then rebuild the list and the
 * button visibility. curselection is -1 until a row is tapped, and showHideButtons assigns it.
 * Back returns RESULT_OK to the caller.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

public class EditTabOrderView extends Activity {
	
    /**
     * The adapter wraps this same list, so BuildControlList clears and refills it in place.
     */
    ArrayList<String>  itemlist;
    /**
     * curselection is -1 for no selection; numcontrols is the count from the last rebuild.
     */
    int curselection, numcontrols;
    private SelectableArrayAdapter itemlistadaptor;
    
    
	// Listener for the up button click
    View.OnClickListener upClick = new View.OnClickListener(){
    	public void onClick(View v) {
    		if (curselection != -1) {
    			// Rejects an index at or past the current control count.
    			if (curselection < numcontrols) {
    	    		HanDBaseApp application = (HanDBaseApp)getApplication();
    	    		application.nativeLib.MoveControlUp(application.currentdb, application.whichformbeingedited, curselection);
    	    		// The selection follows the moved control; up is hidden on row 0.
    	    		curselection--;
    	    		BuildControlList();    	    		
    	    		showHideButtons(curselection);
    	    		itemlistadaptor.setSelectedPosition(curselection);
    	    		itemlistadaptor.notifyDataSetChanged();
    			}
    		}
    	}
    };
    
	// Listener for the down button click
    View.OnClickListener downClick = new View.OnClickListener(){
    	public void onClick(View v) {
    		if (curselection != -1) {
    			if (curselection < numcontrols) {
    	    		HanDBaseApp application = (HanDBaseApp)getApplication();
    	    		application.nativeLib.MoveControlDown(application.currentdb, application.whichformbeingedited, curselection);
    	    		// The selection follows the moved control; down is hidden on the last row.
    	    		curselection++;
    	    		BuildControlList();   	    		
    	    		showHideButtons(curselection);
    	    		itemlistadaptor.setSelectedPosition(curselection);
    	    		itemlistadaptor.notifyDataSetChanged();
    			}
    		}
    	}
    };
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		HanDBaseApp application = (HanDBaseApp)getApplication();
	  	
        // An empty name means no database is open, so the activity closes without touching form
        // data.
        if (application.nativeLib.getOpenDatabaseName(application.currentdb).equals("")) {
			// We are trying to restore our activity on top of an existing activity window when nothing is open
			Log.v("EditTabOrderView.java","Trying to restore activity when databases are no longer open");
			finish();
		} else {        	
			itemlist = new ArrayList<String>();
	        setContentView(R.layout.edittaborder);
	        
	        curselection = -1;
			setTitle("Edit Tab Order");
				
			// Build the list of controls
			BuildControlList();
	
			// The list is built before this adapter is attached, so the first draw shows every
			// control.
			ListView thelist = (ListView) findViewById(R.id.controllist);	
			
			itemlistadaptor = new SelectableArrayAdapter(getApplicationContext(),
	        		R.layout.listitemsmall, itemlist);
			thelist.setAdapter(itemlistadaptor);	   	
			// With curselection at -1 this hides both arrows until a row is tapped.
			showHideButtons(curselection);
		   	
		   	thelist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		   		public void onItemClick(AdapterView<?> parent, View v,int position, long id){
		   			itemlistadaptor.setSelectedPosition(position);
		   			showHideButtons(position);
				}
		   	});

	    	// Now set up the click listeners for the arrow buttons
			ImageButton up = (ImageButton)findViewById(R.id.moveup);
			up.setOnClickListener(upClick);
			ImageButton down = (ImageButton)findViewById(R.id.movedown);
			down.setOnClickListener(downClick);	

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

	// Method used to handle use of back button
	@Override
	public void onBackPressed() {
	    // Reports RESULT_OK on back, since the moves are applied natively as they happen.
	    setResult(RESULT_OK);
	    finish();
	}

	
    // Method used to hide or show buttons based on selection in list box
    public void showHideButtons(int position)
    {
    	curselection = position;
    	// Hide buttons that not allowed for this selection
    	HanDBaseApp application = (HanDBaseApp)getApplication();
    	ImageButton up = (ImageButton)findViewById(R.id.moveup);
    	ImageButton down = (ImageButton)findViewById(R.id.movedown);
    	if (curselection == -1) {
     		up.setVisibility(View.GONE);
    		down.setVisibility(View.GONE);
    	} else {
    		if (position > 0) {
    			up.setVisibility(View.VISIBLE);
    		} else {
    			up.setVisibility(View.GONE);
    		}
    		// Down is shown except on the last row, e.g. with 4 controls row 3 has no down button.
    		if (position < numcontrols-1) {
    			down.setVisibility(View.VISIBLE);
    		} else {
    			down.setVisibility(View.GONE);
    		}    		
    	}
    }
    
    // Method used to gather data from the native library and build the internal Java list
    void BuildControlList()
    {
    	HanDBaseApp application = (HanDBaseApp)getApplication();
    	String tempstr;
	   	itemlist.clear();
	    // The count is fetched first, and the loop then asks for one description per index from 0
	    // to numcontrols-1.
	    numcontrols = application.nativeLib.getNumberOfFormResources(application.currentdb,application.whichformbeingedited); 
    	
	   	for (int i = 0; i < numcontrols; i++) {    	
	   		tempstr = application.nativeLib.getControlDescription(application.currentdb, application.whichformbeingedited,i,1);
	   		itemlist.add(tempstr);
	   	}   	
    }

}
