/*
 * ListView that shows one field's popup values as single-choice rows, moving through a flat list
 * of values in which each entry carries a nesting level. BuildPopupList loads the values and
 * levels from nativeLib for app.currentdb and whichfield, resets the per-level state, and for
 * popup fields finds the level and parent chain of the value currently set.
 * BuildPopupListForCurrentLevel then fills popupindex, hassubitems and the adapter's strings for
 * that one level. A tap either steps into a sub-list, goes back, or picks a value, which is
 * written through nativeLib and reported to the registered callback. Nothing is built until
 * setApplication sets app, and whichfield must already be set by then.
 */
package com.garnofen.android.handbase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListBox extends ListView  {
	private static final String TAG = "ListBox"; 

	int height;
	int width;
	int whichfield;
	int fieldnum;
	int fontval;
	int bordertype;
	
	float SIZEFACTOR;  // depends on resolution of the screen, so at runtime, we calculate this factor.
	
	int backgroundred;
	int backgroundgreen;
	int backgroundblue;
	int textred;
	int textgreen;
	int textblue;
	
	/**
	 * These two arrays run in parallel: entry i has text popupvaluesarr[i] and depth
	 * popuplevelsarr[i], and each entry's children follow it directly at a deeper level. For
	 * example, levels [0,1,1,0] put entries 1 and 2 under entry 0.
	 */
	String[] popupvaluesarr;
	int[] popuplevelsarr;
	int numpopupitems;
	// used for linked levels
	int[] startindex;
	int[] cursel;
	int levelx;
	int[] hassubitems;

	/**
	 * Maps each visible row to a flat popup index, or to a marker: -1 for No Value, -2 for Back,
	 * -3 for Edit Popups.
	 */
	int[] popupindex;
	/**
	 * itemcount is the number of visible rows; popupcount is the scan cursor into the flat list.
	 */
	int itemcount;
	int popupcount;
	int fingerdown = 0;
	
	int popupfieldtype;
	String captionvalue;

	HanDBaseApp hbapp;
	HanDBaseApp app = null;
	
	private ItemSelectedCallback callback = null;

	ArrayList<String> popuplist = new ArrayList<String>();
	ArrayAdapter<String> popuplistadaptor;
	
	public ListBox(Context context) {
        super(context);
        setChoiceMode(ListBox.CHOICE_MODE_SINGLE);
        
		// app is still null here, so this call does nothing and the list starts empty.
		BuildPopupList();
		
        // The adapter wraps popuplist itself, so clearing and refilling that list and then calling
        // notifyDataSetChanged refreshes the rows. Colors and font are read from the fields each
        // time a row is bound.
        popuplistadaptor = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, popuplist ) {
			public View getView(int position, View convertView,ViewGroup parent) {
				
				View view = super.getView(position, convertView, parent);
				TextView text = (TextView)view.findViewById(android.R.id.text1);
				// Alpha 255 makes the colors opaque, and each component is expected to be in the
				// range 0 to 255.
				text.setTextColor(Color.argb(255,textred,textgreen,textblue));
				text.setBackgroundColor(Color.argb(255,backgroundred,backgroundgreen,backgroundblue));
                setFontAttr(text);
				return view;
			}
		};
		setAdapter(popuplistadaptor);
		
        OnItemClickListener myListOnItemClickListener=new OnItemClickListener()
        {
            public void onItemClick (AdapterView<?> parent, View v, int position, long id)
            {
            	int temppopupposition;
            	int done = 0;          

            	// Taps at or beyond itemcount are ignored.
            	if (position < itemcount) {
                	temppopupposition = popupindex[position];
	            	if (temppopupposition == -1) {
	                	done = 1;
	            	} else {
		            	if (temppopupposition == -2) { // Back option
		            		onBackClick();
		            		setItemChecked(position,false);  // deselect the item, because we did go back.
		            	} else {
		            		if (temppopupposition == -3) { // Edit Popups option
		            			onEditPopupsClick();
			            		setItemChecked(position,false);  // deselect the item, because we did go into editing. 
		            		} else {
			            		// Stepping into a parent makes its flat index the start of the
			            		// next level. For example, with levels [0,1,1,0], tapping entry 0
			            		// sets levelx to 1 and startindex[1] to 0, so the rows shown are
			            		// Back, entries 1 and 2, and the trailing rows.
			            		if (hassubitems[position]==1) {
			            			levelx++;
			            			startindex[levelx] = temppopupposition;
			                		BuildPopupListForCurrentLevel();
									popuplistadaptor.notifyDataSetChanged();        
				            		setItemChecked(position,false);  // deselect the item, because we did go into it. 
			            		} else {
			                    	done = 1;
			            		}
		            		}
		            	}
	            	}
	            	if (done == 1){
	                	// The chosen flat index (or -1 for No Value) is stored before the callback
	                	// runs, and onPress receives the list's view id and that same index.
	                	app.nativeLib.setPopupValueOfFieldBeingEdited(app.currentdb,whichfield,temppopupposition);
	                	if (callback!=null) { 
		                	callback.onPress(parent.getId(),temppopupposition);
	                	}
	        			if ((popupfieldtype == app.TEXT_FIELD)||
	        			    (popupfieldtype == app.INT_FIELD)||
	        			    (popupfieldtype == app.FLOAT_FIELD)||
	        			    (popupfieldtype == app.NOTE_FIELD)) {
	        			} else {
		        			if (popupfieldtype == app.POPUP_FIELD) {
		        			} else {
		        			}
	        			}
	            	}
            	}
            }
        };
        
        setOnItemClickListener(myListOnItemClickListener) ;
    }

	/**
	 * Text size is a base value per font code times SIZEFACTOR, in sp; for example, largeFont at
	 * 5.5 with SIZEFACTOR 3.0 gives 16.5. Codes that match nothing fall back to 4.0. This reads
	 * app's font codes, which is fine because rows exist only after setApplication.
	 */
	void setFontAttr(TextView control) {
    	float fontsize;
    	float adjustedforsize;
    	if ((fontval==app.stdFont) || (fontval==app.symbol11Font)) {
        	adjustedforsize = 4.0f;
        	fontsize = adjustedforsize*SIZEFACTOR;
    	    control.setTextSize(fontsize);
    	} else {
        	if (fontval==app.boldFont) {
            	adjustedforsize = 4.0f;
            	fontsize = adjustedforsize*SIZEFACTOR;
        	    control.setTextSize(fontsize);
        	    control.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        	} else {
        		if (fontval == app.largeFont) {
                	adjustedforsize = 5.5f;
                	fontsize = adjustedforsize*SIZEFACTOR;
            	    control.setTextSize(fontsize);
        		} else {
            		if (fontval == app.symbolFont) {
                    	adjustedforsize = 3.5f;
                    	fontsize = adjustedforsize*SIZEFACTOR;
                	    control.setTextSize(fontsize);      		
                	} else {
                		if (fontval == app.symbol7Font) {
                        	adjustedforsize = 4.0f;
                        	fontsize = adjustedforsize*SIZEFACTOR;
                    	    control.setTextSize(fontsize);      		
                    	} else {
                    		if (fontval == app.ledFont) {
                            	adjustedforsize = 6.5f;
                            	fontsize = adjustedforsize*SIZEFACTOR;
                        	    control.setTextSize(fontsize);
                        	} else {
                        		if (fontval == app.largeBoldFont) {
                                	adjustedforsize = 5.5f;
                                	fontsize = adjustedforsize*SIZEFACTOR;
                            	    control.setTextSize(fontsize);
                    			    control.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                            	} else {
		                        	adjustedforsize = 4.0f;
		                        	fontsize = adjustedforsize*SIZEFACTOR;
		                    	    control.setTextSize(fontsize);
                        		}
                        	}
                    	}
            		}
        		}
        	}
    	}
	}
	
	/**
	 * Only one callback is held: a new registration replaces the old one, and null stops the
	 * notifications.
	 */
	public void registerOnItemSelected(ItemSelectedCallback cb) {
		callback = cb;
	}

	public interface ItemSelectedCallback {
		 public abstract void onPress(int id, int whichpopupvalue);
	}

	/**
	 * Does nothing here; because the method is public and not final, a subclass can override it to
	 * open popup editing.
	 */
	public void onEditPopupsClick() {
		return; 
	}
	
	public void onBackClick() {
		// remove a level from the tree
		if (levelx > 0) {
			levelx--;
        	BuildPopupListForCurrentLevel();
			popuplistadaptor.notifyDataSetChanged();        
		} else {
			
		}
	}
	
	public void BuildPopupList() {
		if (app!=null) {
			popupvaluesarr = app.nativeLib.getPopupValuesForField(app.currentdb, whichfield);
			popuplevelsarr = app.nativeLib.getPopupLevelsForField(app.currentdb, whichfield);

			numpopupitems = app.nativeLib.getNumPopupsForField(app.currentdb, whichfield);
			
			// Every level restarts at -1 and every row slot is cleared before the arrays are
			// refilled.
			for (int i=0;i<app.MAX_POPUP_LEVELS;i++) {
				startindex[i]=-1;
				cursel[i]=-1;
			}
	
			for (int i=0;i<app.DEFINE_MAX_POPUPS;i++) {
				hassubitems[i]=0;
				popupindex[i]=-1;   
			}
			popupfieldtype = app.nativeLib.getFieldType(app.currentdb, whichfield);

			levelx=0;			
			if (popupfieldtype == app.POPUP_FIELD) {
				// figure out which level we are on.
				int currentindex = app.nativeLib.getPopupIndexOfFieldBeingEdited(app.currentdb, whichfield);
				for (int i=0;i<numpopupitems;i++) {
					if (i==currentindex) {
						levelx = popuplevelsarr[i];
						if (levelx == 0) {
							cursel[0] = i;
						} else {
							// Walks backwards to find, for each level from the value's level down
							// to 1, the nearest earlier entry one level shallower, which is its
							// parent. With levels [0,1,1,2,0] and current index 3, startindex[2]
							// becomes 2 and startindex[1] becomes 0, so the list opens on entry
							// 2's children. cursel[l] receives the running count of same-level
							// entries passed along the way.
							int startingpoint = i-1;
							// walk back up through the parent levels
							int count = 0;
				            for (int l=levelx;l>0;l--) {
								for (int j=startingpoint;j>=0;j--) {
									if (popuplevelsarr[j]==l-1) {
										startindex[l]=j;
										startingpoint = j-1;
										cursel[l]=count;
										j=0;  // go to next level.
									} else {
										if (popuplevelsarr[j]==l) {
											count++;
										}
									}
								}
				            }
						}
						i=numpopupitems;  // to break out of loop.
					}
				}
			}
	        // Runs for every field type; only popup fields can open below level 0.
	        BuildPopupListForCurrentLevel();
		}
	}

	void BuildPopupListForCurrentLevel() {
		if (app!=null) {
    		popuplist.clear();
    		   	
    		itemcount = 0;
    		popupcount = 0;  		
    		int done = 0;
    		
    		// In a sub-level, row 0 is always the Back row.
    		if (levelx > 0) {
				hassubitems[itemcount]=0;
				popupindex[itemcount]=-2; 
				itemcount++;
    		} 
    		// The scan stops at the end of the values, at DEFINE_MAX_POPUPS, or when a shallower
    		// entry ends the parent's children.
    		while ((done==0)&&(popupcount < numpopupitems)&&(popupcount < app.DEFINE_MAX_POPUPS)) {
    			// Skips entries up to and including the parent; at level 0, startindex is -1, so
    			// nothing is skipped.
    			if (popupcount > startindex[levelx]) {
    				if (popuplevelsarr[popupcount]==levelx) {
    	    			popupindex[itemcount]=popupcount;  // index of the popup
    	    			// see if there are subitems on the list
    	    			if ((popupcount < numpopupitems-1)&&(popuplevelsarr[popupcount+1] > levelx)) {
        	    			hassubitems[itemcount]=1;
    	    			} else {
        	    			hassubitems[itemcount]=0;
    	    			}
    	    			itemcount++;
    	    		} else {
	    	    		// Deeper entries such as grandchildren are skipped without ending the
	    	    		// scan; only a shallower entry ends it.
	    	    		if (popuplevelsarr[popupcount]<levelx) {
	    	    			done=1;  // we are done, because we finished enumerating the sub-list
	    	    		}
    	    		}
    			}
   				popupcount++;
    		}
    		
			// popup lists add "No value" item.
			if (popupfieldtype == app.POPUP_FIELD) {
  				popupindex[itemcount] = -1;   // popupindex=-1 means "No value" item
				itemcount++;
			}
			// Edit Popups is always the last row.
			popupindex[itemcount] = -3; // popupindex=-3 means show "Edit Popups" screen
			itemcount++;   
		
			for (int i = 0;i<itemcount;i++) {
	    		if (popupindex[i] == -2) { // Back option
	    			popuplist.add("< Back");
	    		} else {
		    		if (popupindex[i] == -3) { // Edit Popups option
		    			popuplist.add("Edit Popups..");
		    		} else {
			    		if (popupindex[i] == -1) {  // this is a "No Value" entry (only for popups).
			    			popuplist.add("No Value");
			    		} else {
				    		if (hassubitems[i]==1) {
				    			popuplist.add(popupvaluesarr[popupindex[i]]+" >");
				    		} else {
				    			popuplist.add(popupvaluesarr[popupindex[i]]);
				    		}
			    		}
		    		}
	    		}
			}
		}
	}
	
	void setApplication(HanDBaseApp appin) {
		app = appin;
		
		// The arrays are allocated here, before the build; the constructor's earlier call skipped
		// building because app was null.
		startindex = new int[app.MAX_POPUP_LEVELS];
		cursel = new int[app.MAX_POPUP_LEVELS];
		
		// Two extra rows leave room for "No Value" and "Edit Popups.." after a full list (a
		// sub-level's "< Back" row takes the place of its parent entry).
		popupindex = new int[app.DEFINE_MAX_POPUPS+2];
		hassubitems = new int[app.DEFINE_MAX_POPUPS+2];

		// Builds from the current whichfield, so setFieldNumber has to be called before this.
		BuildPopupList();
		
		popuplistadaptor.notifyDataSetChanged();
		
		invalidate();
	}

	@Override
	public void setSelection(int whichpopupindex) {
		int temppopupindex;
		for (int i=0;i<this.itemcount;i++) {
			temppopupindex=popupindex[i];
			if (whichpopupindex==temppopupindex) {
				setItemChecked(i,true);
				i=this.itemcount;  // to break out of loop.
			}
		}
	}
	public void setDimensions(int widthin,int heightin) {
		height = heightin;
		width = widthin;
		invalidate();
	}
	
	/**
	 * Changing the field does not rebuild the list; only BuildPopupList, run from setApplication,
	 * reads whichfield.
	 */
	public void setFieldNumber(int whichfieldin) {
		whichfield = whichfieldin;
		invalidate();
	}
	
	/**
	 * Overloads View.setBackgroundColor(int): it only records the row color applied when rows are
	 * bound, and leaves the list's own background untouched.
	 */
	public void setBackgroundColor(int redcol, int greencol, int bluecol) {
		backgroundred = redcol;
		backgroundblue = bluecol;
		backgroundgreen = greencol;
		invalidate();
	}

	public void setTextColor(int redcol, int greencol, int bluecol) {
		textred = redcol;
		textblue = bluecol;
		textgreen = greencol;
		invalidate();
	}
	
	/**
	 * Stores the font code and the scale factor that setFontAttr(TextView) applies to each row.
	 */
	public void setFontAttr(int fontsetting, float sizefactorin) {
		fontval  = fontsetting; 
		SIZEFACTOR = sizefactorin;
		invalidate();
	}
}
