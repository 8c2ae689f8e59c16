/*
 * Shows the records of the open database as a scrolling list under a sideways-scrolling field
 * header, and carries out list actions (adding, editing, deleting, sorting, filtering, searching,
 * emailing, copying, switching views, jumping to another database) through the native library held
 * by the HanDBaseApp object. Most actions first ask the native side whether a password is needed,
 * and the passwordwhy field remembers which action the PasswordDialog's done listener should
 * resume. Child screens are started with request codes, and onActivityResult calls refreshList to
 * redraw as much of the header, view selector, rows and title as each result needs. Column widths,
 * the leftmost visible column and the quick-search text live in native state and are mirrored into
 * fields such as fieldwidtharr, so the header, the snap-scrolling and the column-fit count stay in
 * step.
 */
package com.garnofen.android.handbase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * ListActivity whose rows come from ListViewAdaptor; almost all record state lives in the native
 * library reached through HanDBaseApp, with app.currentdb choosing the database slot for each
 * call.
 */
public class ListViewScreen extends ListActivity
{
 	  /**
 	   * Name of the SharedPreferences file read in setupScrollBarFields for the header font size,
 	   * under key listviewfontsize with a default of 18.
 	   */
 	  public static final String PREFS_NAME = "HanDBasePrefsFile";
 	  ListViewAdaptor listviewadaptor;
 	  /**
 	   * Set to 1 by setupScrollBarFields and cleared by onWindowFocusChanged, so the header is
 	   * scrolled to scrolloffset once, when focus next changes after the header cells were built.
 	   */
 	  int setscroller=0;
 	  int scrolloffset;                // header scroll offset in pixels
 	  /**
 	   * 0 while the view selector spinner is shown, 1 while the quick-search text box takes its
 	   * place; only searchButtonPress changes it.
 	   */
 	  int showingsearch=0;
 	  /**
 	   * Filtered row read by the Runnables posted in setHighlightedRow and setHighlightedRecord;
 	   * they read the field when they run, so if two are queued both scroll to the last value
 	   * stored.
 	   */
 	  int selectrow=0;
 	  /**
 	   * Field number of the header cell last tapped; it is set before showDialog(FIELD_POPUP) and
 	   * read by the popup's title, its buttons and its width bar.
 	   */
 	  int fieldpopup;
 	  Dialog dialog;
 	  String[] fieldnamesarr;
 	  /**
 	   * Header widths in pixels indexed by header column: index 0 is the fixed left column, 1 up
 	   * to MAX_FIELDS-1 the scrolling ones, and 0 marks a hidden column. Checkbox widths are
 	   * raised to 48 inside this array, so snapping and fit counting use the widths actually
 	   * drawn.
 	   */
 	  int[] fieldwidtharr;
 	  /**
 	   * Field number for each header column; the scrolling cells use it as their view id so a tap
 	   * can recover which field was pressed.
 	   */
 	  int[] fieldnumsarr;
 	  int[] fieldtypesarr;
 	  /**
 	   * Filtered row of the last tapped or startup-chosen record; editRecord converts it to a
 	   * record number, so it has to be set before editRecord runs.
 	   */
 	  int listposition;
 	  /**
 	   * Number of real views; spinner positions at or beyond it open the view editor instead of
 	   * switching view.
 	   */
 	  int numviews;
	  String[] viewnamesarr;
	  ArrayAdapter<String> adapter;
	  /**
	   * Record number kept for the passwordwhy 5 path, so the record can be opened once the
	   * decryption password comes back.
	   */
	  int whichrecordediting;
 	  /**
 	   * Which-records choice (0 within filter range, 1 outside it, 2 all) held across the
 	   * linked-records question until finishDeleteRecords uses it.
 	   */
 	  int deletewhichrecords;
 	  int currentview;
 	  /**
 	   * While 1, viewSelected drops its next callback and resets this to 0.
 	   */
 	  int ignorefirstviewselect;
 	  /**
 	   * 1 opens the record screen read-only; startEditingRecord passes it as a string extra.
 	   */
 	  int readonly;
 	  /**
 	   * Display name and file name of the database a view jumps to, kept while the JumpToDatabase2
 	   * to JumpToDatabase4 chain and its password prompts run.
 	   */
 	  String jumptodatabase;
 	  String jumptodatabasefilename;
 	  /**
 	   * Expected password for the pending action; passwordClose compares the typed text against it
 	   * for every check that is not about encryption.
 	   */
 	  String dbpw;
 	  /**
 	   * Chooses what passwordClose resumes: 0 new record, 1 edit record, 2 email, 3 delete, 4
 	   * encrypt then close, 5 decrypt record, 6 jump to database, 7 encrypt then jump, 8 decrypt
 	   * the database jumped to, 9 database properties, 10 set value.
 	   */
 	  int passwordwhy;
 	  /**
 	   * Stays 1 until onStart has looked for the searchrec extra, so later restarts of the same
 	   * activity do not re-highlight that row.
 	   */
 	  int needtochecksearch;
 	  // dialog constants
 	  static final int FIELD_POPUP=0;
 	  
 	  /**
 	   * Request codes for startActivityForResult, matched in onActivityResult; they are a separate
 	   * number space from the dialog id FIELD_POPUP, so sharing the value 0 with it has no effect.
 	   */
 	  static final int EDIT_RECORD_SCREEN=0;
 	  static final int SORTING_SCREEN=1;
 	  static final int FIND_SCREEN=2;
 	  static final int FILTERS_SCREEN=3;
 	  static final int EDIT_VIEWS_SCREEN=4;
 	  static final int DB_PROPERTIES_SCREEN=5;
 	  static final int SET_VALUE_TO_SCREEN=6;
 	  static final int COPY_MOVE_RECORDS_SCREEN=7;
 	  static final int FORM_SCREEN=8;
	  /** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        HanDBaseApp app = (HanDBaseApp) getApplication();
	        Log.v("ListViewScreen.java", "Checking Database Open");
	    	// An empty name means slot app.currentdb holds no open database; the screen finishes
	    	// before any layout or adaptor is built.
	    	if (app.nativeLib.getOpenDatabaseName(app.currentdb).equals("")) {
	    		Log.v("ListViewScreen.java", "Trying to restore List view when databases are no longer open");
	    		finish();
		    	return;
	    	}
	    
	        needtochecksearch=1;
	        readonly=0;
	        ignorefirstviewselect=1;   // in order to prevent onItemSelected being automatically called
	        setContentView(R.layout.listview);
            // hide horizontal scroll bar for record header
            HorizontalScrollView sView = (HorizontalScrollView)findViewById(R.id.headerscrollbar);
            sView.setHorizontalScrollBarEnabled(false);
            Log.v("ListViewScreen.java", "SetupScrollBarFields");
            setupScrollBarFields(sView);
            Log.v("ListViewScreen.java", "SetupMaxListViewFields");
            setupMaxListViewFields();
            Log.v("ListViewScreen.java", "SetupTitle");
    	    setupTitle();
    	   
    	    app.changecount[app.currentdb]=1;       // so it will update the list
    	    // The adaptor receives the app and this screen, and setWhichDB binds it to the current
    	    // slot before it is attached to the list.
    	    listviewadaptor = new ListViewAdaptor(this, app, this);
    	    listviewadaptor.setWhichDB(app.currentdb);
    	    setListAdapter(listviewadaptor);
    	    // add handler to new record
    	    ImageButton addRecord = (ImageButton) findViewById(R.id.newrecordbutton);
    	    addRecord.setOnClickListener(newButtonPress);
    	    setupViewSelector();
  	      // add listener to quick search button
  	      ImageButton searchRecords = (ImageButton) findViewById(R.id.quicksearchbutton);
  	      searchRecords.setOnClickListener(searchButtonPress);
  	      // add text listener to quick search text
  	       EditText searchText = (EditText) findViewById(R.id.quicksearchtext);
  	       // Each edit pushes the whole box text to the native quick search; a return of -1 means
  	       // it was not applied, so the rows and title are left untouched.
  	       searchText.addTextChangedListener(new TextWatcher() {
  	    	  	public void afterTextChanged (Editable s) {
  	    		HanDBaseApp app = (HanDBaseApp) getApplication();
  	    		EditText mySearchText = (EditText) findViewById(R.id.quicksearchtext);
  	    		String newvalue = mySearchText.getText().toString();
  	    		if (app.nativeLib.setQuickSearchText(app.currentdb, newvalue)!=-1) {
  	         	   listviewadaptor.notifyDataSetChanged();
     	    	    setupTitle();
            	}
  	    	}
  	    	public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
  	    	public void onTextChanged (CharSequence s, int start, int before, int count) {}
  	    	});
  	      
 	    // On finger lift or cancel the header snaps so a column starts at its left edge: the
 	    // column whose start offset (sum of widths of columns 1 to i-1) lies nearest scrollX wins,
 	    // and the native leftmost column, the column-fit count, the rows and the title follow it.
 	    // Returning true consumes the event; other events fall through to the scroll view's own
 	    // scrolling.
 	    OnTouchListener gListener = new OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
	            	int scrollX = v.getScrollX();
	            	int closestitem=-1;
	            	int closestitemx=0;
	            	// Only a column start within 5000 pixels of the scroll position can be chosen;
	            	// otherwise closestitem stays -1 and the event is not consumed.
	            	int closestitemdiff=5000;
	            	HanDBaseApp app = (HanDBaseApp) getApplication();
	            	int i;
	            	int runningoffset=0;
	            	// Worked example: widths 100 for column 1 and 80 for column 2 with scrollX 130
	            	// give differences 130, then 30 at offset 100, then 50 at offset 180, so the
	            	// view snaps to x=100 and column 2 becomes leftmost. Hidden columns of width 0
	            	// repeat an offset, and the strict less-than keeps the first of equals.
	            	for (i=1 ; i<app.MAX_FIELDS ; i++ ) {
	            		// try to find closest field to snap to
	            		int tempdiff = Math.abs(scrollX-runningoffset);
	            		if (tempdiff < closestitemdiff) {
	            			closestitem=i;
	            			closestitemx=runningoffset;
	            			closestitemdiff=tempdiff;
	            		}
	            		runningoffset+=fieldwidtharr[i];
	            	}
	            	if (closestitem==-1)
	            		closestitem=-1;
	            	if (closestitem!=-1) {
	            		((HorizontalScrollView)v).smoothScrollTo(closestitemx, 0);
	            		app.nativeLib.setLeftMostColumn(app.currentdb, closestitem);
	            	    setupMaxListViewFields();
	            	    listviewadaptor.notifyDataSetChanged();
	            	    setupTitle();
	            	    return true;
	            	}
	            }
	            return false;
	        }
	    };
	  
	    sView.setOnTouchListener(gListener);
	    // app.startup is cleared after one use, so startup options apply only to the first list
	    // shown after launch, not to recreations of this screen.
	    if (app.startup==1) {
	    		setupStartupMode();
	    		app.startup=0;
	    }
}

	/**
	 * Applies the database's startup settings: first an optional starting view, then a startup
	 * mode that highlights a row, opens a record for editing, or starts a new record.
	 */
	public void setupStartupMode() {
	    HanDBaseApp app = (HanDBaseApp) getApplication();
	    int startingview=app.nativeLib.getStartupView(app.currentdb);
	    int startmode=app.nativeLib.getStartupOption(app.currentdb);
	    // -1 means no starting view is set; rc 0 from setActiveView means the switch took effect,
	    // after which the header is rebuilt and the spinner moved to the same position.
	    if (startingview!=-1) {
			int rc=app.nativeLib.setActiveView(app.currentdb, startingview);
			if (rc==0) {
				app.currentview[app.currentdb]=app.nativeLib.currentActiveView(app.currentdb);
				app.changecount[app.currentdb]++;
	            refreshList(1,0);
	            Spinner viewselector = (Spinner) findViewById(R.id.selectview);
	            viewselector.setSelection(startingview);
			}
	    }
	    int pos;
	    switch (startmode) {
	    case 1:          // top
	    		setHighlightedRow(0);
	    		break;
	    case 2:          // bottom
	    		// numberOfRecordsInRange is the filtered count, so with 25 records in range the
	    		// bottom row is 24; with none, nothing is highlighted.
	    		pos=app.nativeLib.numberOfRecordsInRange(app.currentdb);
	    		if (pos>0)
	    			setHighlightedRow(pos-1);
	    		break;
	    case 3:				// last record selected
	    		// The native top-most record is a record number; it is converted to a filtered
	    		// row, which is -1 when that record lies outside the current range.
	    		int foundrecordnumber = app.nativeLib.getTopMostRecord(app.currentdb);
	    		pos = app.nativeLib.getFilteredRecordForRecordNumber(app.currentdb, foundrecordnumber);
        		if (pos!=-1) {
        			setHighlightedRow(pos);
        		}
	    		break;
	    case 4:				// new record
	    		newButton();
	    		break;
	    case 5:				// edit first record
	    		pos=app.nativeLib.numberOfRecordsInRange(app.currentdb);
	    		if (pos>0) {
	    			// listposition is filled before editRecord because editRecord reads it to find
	    			// the record to load.
	    			listposition=0;
	    			setHighlightedRow(listposition);
	    			editRecord();
	    		}
	    		break;
	    case 6:				// edit last
	    		pos=app.nativeLib.numberOfRecordsInRange(app.currentdb);
	    		if (pos>0) {
	    			listposition=pos-1;
	    			setHighlightedRow(listposition);
	    			editRecord();
	    		}
	    		break;
	    case 7:				// edit last record selected
	    		foundrecordnumber = app.nativeLib.getTopMostRecord(app.currentdb);
	    		pos = app.nativeLib.getFilteredRecordForRecordNumber(app.currentdb, foundrecordnumber);
        		if (pos!=-1) {
        			listposition=pos;
        			setHighlightedRow(listposition);
        			editRecord();
        		}
	    		break;
	    case 8:			// edit first record, new record if have no records
	    		// Same as mode 5, but an empty range starts a new record instead of doing nothing.
	    		pos=app.nativeLib.numberOfRecordsInRange(app.currentdb);
	    		if (pos>0) {
	    			listposition=0;
	    			setHighlightedRow(listposition);
	    			editRecord();
	    		}
	    		else
	    			newButton();
	    		break;
	    case 9:			// edit last record, new record if have no records
	    		pos=app.nativeLib.numberOfRecordsInRange(app.currentdb);
	    		if (pos>0) {
	    			listposition=pos-1;
	    			setHighlightedRow(listposition);
	    			editRecord();
	    		}
	    		else
	    			newButton();
	    		break;
	   case 10:			// edit last record selected, new record if none
	    		foundrecordnumber = app.nativeLib.getTopMostRecord(app.currentdb);
	    		pos = app.nativeLib.getFilteredRecordForRecordNumber(app.currentdb, foundrecordnumber);
        		if (pos!=-1) {
        			listposition=pos;
        			setHighlightedRow(listposition);
        			editRecord();
        		}
	    		else
	    			newButton();
	    		break;
	    // Any other mode reopens the editor when the native side still reports a record in edit,
	    // otherwise it only highlights the top-most record.
	    default:
	    	if (app.nativeLib.inEdit(app.currentdb)==1) {
	    		// edit last record in selected
	    		foundrecordnumber = app.nativeLib.getTopMostRecord(app.currentdb);
	    		pos = app.nativeLib.getFilteredRecordForRecordNumber(app.currentdb, foundrecordnumber);
       		if (pos!=-1) {
       			listposition=pos;
       			setHighlightedRow(listposition);
       			editRecord();
       		}
	    	} else {
	    		foundrecordnumber = app.nativeLib.getTopMostRecord(app.currentdb);
	    		pos = app.nativeLib.getFilteredRecordForRecordNumber(app.currentdb, foundrecordnumber);
      		if (pos!=-1) {
      			setHighlightedRow(pos);
      		}
	    	}
	    }
	}
	
	public void onStart() {
		super.onStart();
		// The searchrec extra is read as a filtered row; a missing or unparsable value leaves
		// currentrecord at -1 and nothing is highlighted.
		if (needtochecksearch==1) {
	    	    Bundle extras = getIntent().getExtras();
	    	    if (extras != null) {
	    	        String highlightrecordstr= extras.getString("com.garnofen.android.handbase.searchrec");
	    	        if (highlightrecordstr!=null) {
	    	        		int currentrecord=-1;
	    	        		try {
	    	        			currentrecord=Integer.parseInt(highlightrecordstr);
	    	        		} catch(NumberFormatException nfe) {}
		    	        	if (currentrecord!=-1)
		    	        		setHighlightedRow(currentrecord);
	    	        }
	    	    }
	    	    needtochecksearch=0;
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = new MenuInflater(this);
            inflater.inflate(R.menu.listviewmenu, menu);
            return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// applyMenuChoice returns false in every case, so super.onOptionsItemSelected always runs
    	// after the chosen action.
    	return applyMenuChoice(item) || super.onOptionsItemSelected(item);
    }
    
    /**
     * Takes a filtered row, stores its record number as the native top-most record, which the
     * repeat search and the startup modes read back, and scrolls the list there. The scroll is
     * posted to run later on the UI thread, after notifyDataSetChanged, and setSelectionFromTop
     * places the row 10 pixels below the list's top edge.
     */
    public void setHighlightedRow(int row) {
    	HanDBaseApp app = (HanDBaseApp) getApplication();
    	int pos = app.nativeLib.getRecordNumberForFilteredRecord(app.currentdb, row);
    	app.nativeLib.setTopMostRecord(app.currentdb, pos);
	     listviewadaptor.notifyDataSetChanged();
	     ListView listview = (ListView) findViewById(android.R.id.list);
	     selectrow=row;
	     	listview.post(new Runnable() {
	      	     public void run() {
			       	ListView listview = (ListView) findViewById(android.R.id.list);
		 		    listview.setSelectionFromTop(selectrow,10);
	      	     }
	      	   });
    }
    
    /**
     * Same as setHighlightedRow but starts from a record number; the row used for scrolling comes
     * from getFilteredRecordForRecordNumber and is -1 when the record is outside the filter.
     */
    public void setHighlightedRecord(int record) {
    	HanDBaseApp app = (HanDBaseApp) getApplication();
    	app.nativeLib.setTopMostRecord(app.currentdb, record);
	     listviewadaptor.notifyDataSetChanged();
	     ListView listview = (ListView) findViewById(android.R.id.list);
	     int row=app.nativeLib.getFilteredRecordForRecordNumber(app.currentdb, record);
	     selectrow=row;
	     	listview.post(new Runnable() {
	      	     public void run() {
			       	ListView listview = (ListView) findViewById(android.R.id.list);
		 		    listview.setSelectionFromTop(selectrow,10);
	      	     }
	      	   });
    }
    
	/**
	 * Runs the action for a menu id; ids with no case do nothing.
	 */
	private boolean applyMenuChoice(MenuItem item) {
    	HanDBaseApp app = (HanDBaseApp) getApplication();
		switch (item.getItemId()) {
		case R.id.deleterecords:
    		deleteRecords();
			break;
		case R.id.dbproperties:
        		dbProperties();
			break;
		case R.id.newrecord:
      	    	    newButton();
			break;
		case R.id.sort:
	    		    Intent myintent = new Intent(this, SortingView.class);
	    		    // The sort screen is started with whichviewbeingedited at -1, and its
	    		    // RESULT_OK only redraws rows and title.
	    		    app.whichviewbeingedited=-1;
	    		    startActivityForResult(myintent, SORTING_SCREEN);
	    		    break;
		case R.id.filter:
	    		    // Before the filters screen starts, setValuesFromMasterRecord runs and both
	    		    // edit markers are set to -1.
	    		    app.nativeLib.setValuesFromMasterRecord(app.currentdb);
	    		    app.whichviewbeingedited=-1;
	    		    app.whichfilterbeingedited=-1;
	    		    Intent myfilterintent = new Intent(this, FiltersView.class);
	    		    startActivityForResult(myfilterintent, FILTERS_SCREEN);
	    		    break;
		case R.id.advancedsearch:
	    		    Intent myfindintent = new Intent(this, FindView.class);
	    		    startActivityForResult(myfindintent, FIND_SCREEN);
	    		    break;
		case R.id.repeatsearch:
	    			ListView view = (ListView) findViewById(android.R.id.list);
	    			// The repeat search starts one row after the highlighted record: a record at
	    			// row 4 makes the search begin at row 5, and a record outside the range turns
	    			// -1 into 0 so the search starts at the top. The result is treated as a
	    			// filtered row.
	    			int foundrecordnumber = app.nativeLib.getTopMostRecord(app.currentdb);
	    			int pos = app.nativeLib.getFilteredRecordForRecordNumber(app.currentdb, foundrecordnumber)+1;
	    			foundrecordnumber = app.nativeLib.performSearch(app.currentdb, pos);
	       		if (foundrecordnumber==-1)
	           		new AlertDialog.Builder(this)
	        			.setTitle("Update")
	    			.setMessage("No Matches Found.")
	   		   	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	   		   		public void onClick (DialogInterface dlg, int which) {}
	   		   		})
	   		   	.show();
	       		else 
	       			setHighlightedRow(foundrecordnumber);
	   		    	break;
		case R.id.emailrecords:
	    		   emailRecords();
	    		    break;
		case R.id.copyrecordsto:
	    		   	copyOrMoveRecordsTo(0);
	    		    break;
		case R.id.moverecordsto:
	    		   	copyOrMoveRecordsTo(1);
		   		    break;
		}
		return false;
	}

    /**
     * 0 copies and 1 moves; both extras are sent as strings, with app.NORECORD as the record, and
     * RESULT_OK redraws rows and title.
     */
    public void copyOrMoveRecordsTo(int copyormove) {
		Intent myintent = new Intent(this, CopyMoveToView.class);
		myintent.putExtra("com.garnofen.android.handbase.copyormoverecord", Integer.valueOf(copyormove).toString());
	    HanDBaseApp app = (HanDBaseApp) getApplication();
   	    myintent.putExtra("com.garnofen.android.handbase.copyrecord", (Integer.valueOf(app.NORECORD).toString()));
		startActivityForResult(myintent, COPY_MOVE_RECORDS_SCREEN);
    }
    
    /**
     * Native permission codes follow one pattern in this screen: 0 proceeds, 1 asks for the
     * password first, anything else refuses with an alert. This check and its password go by
     * app.openFileName rather than by slot, and passwordwhy 9 resumes at openDatabaseProperties.
     */
    public void dbProperties() {
    	HanDBaseApp app = (HanDBaseApp) getApplication();
    	int permit=app.nativeLib.DatabasePropertiesRequiresPassword(app.openFileName);
   	    switch (permit) {
   	    case 0:
    			openDatabaseProperties(app.openFileName);
    			break;
   	    case 1:
   	    		dbpw=app.nativeLib.getDatabasePassword(app.openFileName);
   	    		passwordwhy=9;
   	    		PasswordDialog getPW = new PasswordDialog(this);
   	    		getPW.setTitle(app.openDatabaseName);
   	    		getPW.setGoodPassword(dbpw);
   	    		getPW.setDoneListener(passwordClose);
   	    		getPW.show();
		        break;
    	    default:
    	   		new AlertDialog.Builder(this)
        			.setTitle("Error")
    			.setMessage("This operation is not permitted for this database.")
    	   		   	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    	   		   		public void onClick (DialogInterface dlg, int which) {}
    	   		   		})
    	   		   	.show();
    	   }
    }
    
    /**
     * Returns 1 in every case; the outcome arrives later in onActivityResult as
     * DB_PROPERTIES_SCREEN, which bumps the change count and rebuilds header and view selector.
     */
    public int openDatabaseProperties(String filename) {
	      	    HanDBaseApp application = (HanDBaseApp) getApplication();
	    		  	int rc=1;
        		    Intent myintent = new Intent(this, DBPropertiesView.class);
      	    		startActivityForResult(myintent, DB_PROPERTIES_SCREEN);
		    	    return rc;
    }
	    @Override
		protected void onPause() {
			HanDBaseApp app = (HanDBaseApp) getApplication();
			app.logPause();
			super.onPause();
		}
	    
	    @Override
		public void onResume() {
			HanDBaseApp app = (HanDBaseApp) getApplication();
		    app.logResume();
	    	super.onResume();
	    }
	    /**
	     * Capture back key
	     */
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        boolean result = true;
	        if(keyCode == KeyEvent.KEYCODE_BACK) {
	        		HanDBaseApp app = (HanDBaseApp) getApplication();
	        		if (app.nativeLib.ShouldEncryptDatabase(app.currentdb)==1) {
	            if (app.autopassword[app.currentdb].equals("ERROR")) {
	            	passwordwhy=4;
	            	showPasswordPrompt(1);
	            } else {
	            		app.nativeLib.EncryptDatabase(app.currentdb, app.autopassword[app.currentdb]);
	            		CloseDatabase2();
	            }
	        } else CloseDatabase2();
	        }
	        else {
	            result = super.onKeyDown(keyCode, event);
	        }
	        return result;
	    }
		    
	    /**
	     * Saves the database file; on success only slot 0 is closed natively before finishing,
	     * other slots stay open. On failure the user chooses between finishing without saving and
	     * staying on the list with nothing changed.
	     */
	    public void CloseDatabase2() {
    		HanDBaseApp app = (HanDBaseApp) getApplication();
    		if (app.nativeLib.saveDatabaseFile(app.currentdb)==1) {
	    		if (app.currentdb==0) 
	    			app.nativeLib.CloseDatabase(app.currentdb);
	        	finish();
	        } else {
	       		new AlertDialog.Builder(this)
	    			.setTitle("Error")
				.setMessage("Could not save Database file.  The auto save background service may have happened to be saving this file at the same time.  If so, selecting 'Do Not Close Database' and trying again would likely work without issue.  If that is not the case, perhaps the device is connected to a computer and USB Connection is enabled?  If so, disconnect your device properly using the 'eject' mechanism of your computer and try again.  Do you want to close this database WITHOUT saving?  (Changes could be lost)")
	   		   	.setPositiveButton("Close WITHOUT Saving", new DialogInterface.OnClickListener() {
	   		   		public void onClick (DialogInterface dlg, int which) {
	   		   			HanDBaseApp app = (HanDBaseApp) getApplication();
	   		   			if (app.currentdb==0)			   		   
	   		   				app.nativeLib.CloseDatabase(app.currentdb);
	   		   			finish();
		   		   		}
	   		   	})
	   		   	.setNegativeButton("Do Not Close Database", new DialogInterface.OnClickListener() {
	   		   		public void onClick (DialogInterface dlg, int which) {}
	   		   		}
	   		   	)
	   		   	.show();
	        }
    	}
	    
	    /**
	     * With a password required, passwordwhy 3 makes a correct entry continue at
	     * deleteRecords2.
	     */
	    public void deleteRecords() {
        		HanDBaseApp app = (HanDBaseApp) getApplication();
	      	    int permit=app.nativeLib.DeleteRecordRequiresPassword(app.currentdb);
	      	    switch (permit) {
	      	    case 0:
	      	    		// no password required
	      	    		deleteRecords2();
			        break;
	      	    case 1:
	      	    		// password required
	      	    		passwordwhy=3;
	      	   		showPasswordPrompt(0);
			        break;
	    	    default:
	    	   		new AlertDialog.Builder(this)
	        			.setTitle("Error")
	    			.setMessage("This operation is not permitted for this database.")
	    	   		   	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    	   		   		public void onClick (DialogInterface dlg, int which) {}
	    	   		   		})
	    	   		   	.show();
	    	   }
	    }
    
	    /**
	     * The index of the tapped entry becomes the which argument; index 3, "Cancel", falls to
	     * the default branch and deletes nothing.
	     */
	    public void deleteRecords2() {
	    		CharSequence[] items = {"Within Filter Range", "Outside Filter Range", "All Records", "Cancel"};
	       	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	       	builder.setTitle("Delete Which Records?");
	    	   	builder.setItems(items, deleteWhichListener);
	    	   	builder.show();
	    }
	    
	    DialogInterface.OnClickListener deleteWhichListener =
	    	    new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog,int item) {
	    	       switch (item) {
	    	       case 0:	  deleteRecords3(0); break;           //within filter range
	    	       case 1:     deleteRecords3(1);break;          // outside filter range
	    	       case 2:	  deleteRecords3(2);break;   
	    	       default:break;
	    	       }
	         }
	    };
	    
	    /**
	     * The choice is kept in deletewhichrecords because the linked-records question answers
	     * through a separate listener; a database without links deletes at once with deletelinked
	     * 0.
	     */
	    public void deleteRecords3(int which) {
	    	deletewhichrecords=which;
    		HanDBaseApp app = (HanDBaseApp) getApplication();
	    	if (app.nativeLib.AnyLinks(app.currentdb)==1) {
	    			new AlertDialog.Builder(this)
	         		.setMessage("Would you like to delete the linked records also?")
	         		.setPositiveButton("Yes", deleteLinksClickListener)
	         		.setNegativeButton("No", deleteLinksClickListener)
	         		.show();
	    } else {
	    	finishDeleteRecords(0);
	    }
	    }
	    
		/**
		 * Yes deletes linked records too by passing 1, No passes 0.
		 */
		DialogInterface.OnClickListener deleteLinksClickListener = new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
				      switch (which){
				      case DialogInterface.BUTTON_POSITIVE:
				    	  		finishDeleteRecords(1);
				         break;

				      case DialogInterface.BUTTON_NEGATIVE:
				    	  		finishDeleteRecords(0);
				         break;
				      }
			   }
		};    
			
		/**
		 * The native delete works on deletewhichrecords, so deleteRecords3 has to run first; the
		 * rows and the filtered/total title are refreshed afterwards.
		 */
		public void finishDeleteRecords(int deletelinked) {
    		HanDBaseApp app = (HanDBaseApp) getApplication();
 	    	app.nativeLib.DeleteRecords(app.currentdb, deletewhichrecords, deletelinked);
      	    listviewadaptor.notifyDataSetChanged();
    	    setupTitle();
		}
	    
		/**
		 * app.runreportfield is written before the type check, so it changes even when the alert
		 * refuses the report. The report screen is started without a request code, so coming back
		 * from it does not refresh the list.
		 */
		public void RunReport(int whichfield) {
    		HanDBaseApp app = (HanDBaseApp) getApplication();
			app.runreportfield=whichfield;
    		int fieldtype=app.nativeLib.getFieldType(app.currentdb, whichfield);
		    if (fieldtype !=app.CHECKBOX_FIELD && fieldtype!=app.DATE_FIELD && fieldtype!=app.TIME_FIELD
		    			&& fieldtype!=app.POPUP_FIELD
		    			&& fieldtype!=app.TEXT_FIELD && fieldtype!=app.FLOAT_FIELD
		    			&& fieldtype!=app.INT_FIELD && fieldtype!=app.CALCULATED_FIELD) {
		    	   		new AlertDialog.Builder(this)
	        			.setTitle("Error")
	    			.setMessage("Can only run reports on the following field types:\nInteger, Popup, Float, Checkbox, Time, Date, and Calculated.")
	    	   		   	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    	   		   		public void onClick (DialogInterface dlg, int which) {}
	    	   		   		})
	    	   		   	.show();
	    	   		   	return;
		    }
		    Intent mysetvaluetointent = new Intent(this, ReportResultsView.class);
		    startActivity(mysetvaluetointent);		    	
        }
        
        /**
         * The field type is checked before the password; note and database popup fields are
         * allowed here while calculated fields are not. passwordwhy 10 resumes at setValueTo2.
         */
        public void setValueTo(int whichfield) {
    		HanDBaseApp app = (HanDBaseApp) getApplication();
    		app.setvaluetowhichfield=whichfield;
    		int fieldtype=app.nativeLib.getFieldType(app.currentdb, whichfield);
		    if (fieldtype !=app.CHECKBOX_FIELD && fieldtype!=app.DATE_FIELD && fieldtype!=app.TIME_FIELD
		    			&& fieldtype!=app.POPUP_FIELD
		    			&& fieldtype!=app.TEXT_FIELD && fieldtype!=app.FLOAT_FIELD
		    			&& fieldtype!=app.INT_FIELD && fieldtype!=app.DBPOPUP_FIELD
		    			&& fieldtype!=app.NOTE_FIELD) {
		    	ShowAlert("This operation is not permitted for this field type. Only certain fields can be set manually.");
		    	   		   	return;
		    }
	      	 int permit=app.nativeLib.EditRecordRequiresPassword(app.currentdb);
	    	 switch (permit) {
		      	    case 0:
	            setValueTo2();
	            break;
		      	    case 1:
		      	    		// password required
		      	    		passwordwhy=10;
		      	   		showPasswordPrompt(0);
	                break;
		    	    default:
		    	    		ShowAlert("This operation is not permitted for this database.");
	    	 } 
       }
        
       public void ShowAlert(String msg) {
  	   		new AlertDialog.Builder(this)
    			.setTitle("Error")
			.setMessage(msg)
   		   	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
   		   		public void onClick (DialogInterface dlg, int which) {}
   		   		})
	 		   	.show();
       }
        
       /**
        * Started with SET_VALUE_TO_SCREEN, whose RESULT_OK redraws rows and title.
        */
       public void setValueTo2() {
	  		Intent mysetvaluetointent = new Intent(this, SetValueToView.class);
	  		startActivityForResult(mysetvaluetointent, SET_VALUE_TO_SCREEN);
      }
       
      
	    /**
	     * With a password required, passwordwhy 2 makes a correct entry continue at emailRecords2.
	     */
	    public void emailRecords() {
	        HanDBaseApp app = (HanDBaseApp) getApplication();
	  	      int permit=app.nativeLib.ShareDatabaseRequiresPassword(app.currentdb);
	  	      switch (permit) {
	  	      // no password required
	  	      case 0:
	  	    	  		emailRecords2();
			        break;
	  	      case 1:
	  	    	  		passwordwhy=2;
	  	    	  		showPasswordPrompt(0);
			        break;
	    	    default:
	    	   		new AlertDialog.Builder(this)
	        			.setTitle("Error")
	    			.setMessage("This operation is not permitted for this database.")
	    	   		   	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    	   		   		public void onClick (DialogInterface dlg, int which) {}
	    	   		   		})
	    	   		   	.show();
	    	   }
		}
	  	    
  	   /**
  	    * Exports the records to temp.txt in the cache directory, where a nonzero rc means the
  	    * export succeeded. The whole file is read into the text extra, using available() as its
  	    * size and the platform default charset, and the file is deleted in the finally block,
  	    * before the chooser opens, since the text travels inside the intent. An IOException is
  	    * rethrown as a RuntimeException.
  	    */
  	   public void emailRecords2() {
	        HanDBaseApp app = (HanDBaseApp) getApplication();

	   		// first export records, then share them
	 		// file reference for the exported records, kept in the app's private cache
	 		File file = new File(getCacheDir(), "temp.txt");
	 		int rc=app.nativeLib.ExportRecords(app.currentdb, file.getAbsolutePath());
	 		if (rc!=0) {
		 		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		 		emailIntent.setType("text/plain");
		        String dbname=app.nativeLib.getOpenDatabaseName(app.currentdb);
		        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
		                dbname);
		        String text;
			    try {
			    	FileInputStream is = new FileInputStream (file.getAbsolutePath());
			        int size = is.available();
			        byte [] buffer= new byte[size];
			        is.read(buffer);
			        is.close();
			        text = new String(buffer);
			        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,text);
			    } catch (IOException e) {
				    throw new RuntimeException(e);
				} finally {
				    file.delete();
				}
			    startActivity(Intent.createChooser(emailIntent,
			                "Email Record..."));
	        } else {
	        	file.delete();
	        }
            // The list stays open: the share runs in another activity, and the database is saved
            // and closed when the user leaves the list.
   }
	    
    /**
     * Shows the database name with filtered and total counts, for example "Books   (12/40)" when
     * 12 of 40 records are in range. Without intent extras the title is blank; JumpToDatabase4
     * adds an extra, so after a jump the counts always show.
     */
    public void setupTitle() {
   		HanDBaseApp app = (HanDBaseApp) getApplication();
    	    Bundle extras = getIntent().getExtras();
    	    if (extras != null) 
    	    {
    	    		String dbname= app.nativeLib.getOpenDatabaseName(app.currentdb);
	    			int totalrecs=app.nativeLib.numberOfRecords(app.currentdb);
	    			int filteredrecs=app.nativeLib.numberOfRecordsInRange(app.currentdb);
	    			Integer total=totalrecs;
	    			Integer filtered=filteredrecs;
	    			setTitle(dbname + "   (" + filtered.toString() + "/" + total.toString() + ")");
    	    } else {
    	    		setTitle("");
    	    }
    }
    
	 /**
	  * Spinner entries come from getViewNames(...,1); positions below numviews are real views and
	  * any later entry leads to editViews. The spinner is set to the active view with
	  * ignorefirstviewselect raised, so that selection is not handled as a user choice.
	  */
	 public void setupViewSelector() {
	        HanDBaseApp app = (HanDBaseApp) getApplication();
	    		Spinner viewselector = (Spinner) findViewById(R.id.selectview);
    		    viewnamesarr=app.nativeLib.getViewNames(app.currentdb, 1);
    		    adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, viewnamesarr);
    		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		    viewselector.setAdapter(adapter);
    		    numviews=app.nativeLib.numViews(app.currentdb);
    		    viewselector.setPrompt("Select View");
   		    currentview=app.nativeLib.currentActiveView(app.currentdb);
      	    ignorefirstviewselect=1;
      	    viewselector.setSelection(currentview);
      	    viewselector.setOnItemSelectedListener(viewSelected);
	 }
	    
	 /**
	  * setActiveView rc 0 switches the view and rebuilds the header; rc 1 marks a view that jumps
	  * to another database, whose file name comes from the native side and is ignored when empty.
	  * The jump reuses the permission pattern, with passwordwhy 6 continuing at JumpToDatabase2.
	  */
	 public AdapterView.OnItemSelectedListener viewSelected= new AdapterView.OnItemSelectedListener() {
		   public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			   if (ignorefirstviewselect==1) {
				   ignorefirstviewselect=0;
				   return;
			   }
		       	HanDBaseApp app = (HanDBaseApp) getApplication();
			   if (position<numviews) {
	        		int rc=app.nativeLib.setActiveView(app.currentdb, position);
	        		if (rc==0) {
	        			app.currentview[app.currentdb]=app.nativeLib.currentActiveView(app.currentdb);
	        			app.changecount[app.currentdb]++;
	        			refreshList(1,0);
	        		} else if (rc==1) {
	        			// select new database and open it
	        			String databasefilename=app.nativeLib.getViewJumpToDatabaseFileName(app.currentdb, position);
	        			if (!databasefilename.equals("")) {
	        				jumptodatabasefilename=databasefilename;
	        				jumptodatabase=app.nativeLib.getDatabaseName(jumptodatabasefilename);
	        				// make sure don't have to password to open other database
	        				int permit=app.nativeLib.openRequiresPassword(jumptodatabasefilename);
	        		      	switch (permit) {
	        		      	    case 0:
	        		      	    		JumpToDatabase2();
	        				        break;
	        		      	    case 1:
	        		      	    		// password required
	        		      	    		dbpw=app.nativeLib.getDatabasePassword(jumptodatabasefilename);
	        		      	    		passwordwhy=6;
	        		      	    		PasswordDialog getPW = new PasswordDialog(selectedItemView.getContext());
	        		      	    		getPW.setTitle(jumptodatabase);
	        		      	    		getPW.setGoodPassword(dbpw);
	        		      	    		getPW.setDoneListener(passwordClose);
	        		      	    		getPW.show();
	        				        break;
	        		    	    default:
	        		    	   		new AlertDialog.Builder(selectedItemView.getContext())
	            	        			.setTitle("Error")
	            	    			.setMessage("This database is not permitted to be directly opened.")
	            	    	   		   	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	            	    	   		   		public void onClick (DialogInterface dlg, int which) {}
	            	    	   		   		})
	            	    	   		   	.show();
	        		    	   }
	        			}
	        		}
			   } else {
				   editViews();
			   }
		   }
		    public void onNothingSelected(AdapterView<?> parentView) {
		    }
		};
		
		// encrypt the current database if needed before jumping to another one
		public void JumpToDatabase2() {
		    // The database being left is encrypted first, asking for a password with passwordwhy 7
		    // when none is known; in every branch JumpToDatabase3 runs next.
		    HanDBaseApp app = (HanDBaseApp) getApplication();
		    if (app.nativeLib.ShouldEncryptDatabase(app.currentdb)==1) {
		    	if (app.autopassword[app.currentdb].equals("ERROR")) {
		    		passwordwhy=7;
		    		showPasswordPrompt(1);
		    	} else {
		    		app.nativeLib.EncryptDatabase(app.currentdb, app.autopassword[app.currentdb]);
		    		JumpToDatabase3();
		    	}
		    } else JumpToDatabase3();
		}
		
		// save the current database and open the one to jump to
		public void JumpToDatabase3() {
		    // A failed save stops the jump with an alert and leaves the current database and slot
		    // as they were.
		    HanDBaseApp app = (HanDBaseApp) getApplication();
		    int saved=app.nativeLib.saveDatabaseFile(app.currentdb);
		    if (saved==1) {
		    	if (app.currentdb==0)
		    		app.nativeLib.CloseDatabase(app.currentdb);
		    	int dbref=app.nativeLib.openHanDBaseDatabase(jumptodatabasefilename);
		    	// -1 means the open failed: app.currentdb keeps its old value, the user is told, and
		    	// a list whose slot 0 was closed above closes too.
		    	if (dbref!=-1) {
		    		app.currentdb=dbref;
		    		// no encryption password is known yet for the database jumped to
		    		app.autopassword[app.currentdb]="ERROR";
		    		app.openDatabaseName=jumptodatabase;
		    		app.openFileName=jumptodatabasefilename;
		    		// An encrypted target asks for its password with passwordwhy 8, and
		    		// passwordClose reaches JumpToDatabase4 whatever the decrypt result.
		    		if (app.nativeLib.IsDatabaseEncrypted(app.currentdb)==1) {
		    			passwordwhy=8;
		    			showPasswordPrompt(1);
		    		} else
		    			JumpToDatabase4();
		    	} else {
		    		new AlertDialog.Builder(this)
		    		.setTitle("Error")
		    		.setMessage("Unable to open this database.")
		    		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		    			public void onClick (DialogInterface dlg, int which) {
		    				if (app.currentdb==0)
		    					finish();
		    			}
		    		})
		    		.show();
		    	}
		    } else {
		    	new AlertDialog.Builder(this)
		    	.setTitle("Error")
		    	.setMessage("Could not save Database file.  If the device is connected to a computer and USB Connection is enabled, this could be the reason.  Disconnect your device properly using the 'eject' mechanism of your computer and try again.")
		    	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		    		public void onClick (DialogInterface dlg, int which) {}
		    		})
		    	.show();
		    }
		}
		
		// redraw the list for the newly opened database
		public void JumpToDatabase4() {
		    // Storing the name as an intent extra makes sure setupTitle finds extras;
		    // refreshList(1,1) rebuilds header, column count, view selector and title for the new
		    // slot.
		    HanDBaseApp app = (HanDBaseApp) getApplication();
		    getIntent().putExtra("com.garnofen.android.handbase.currentdatabasename", app.openDatabaseName);
		    app.changecount[app.currentdb]++;
		    refreshList(1,1);
		}
		
		// Called when View -> Edit All Views selected
		public void editViews() {
		    // UpdateMasterHeader runs before the view editor opens; on return EDIT_VIEWS_SCREEN
		    // rebuilds header and selector whatever the result code.
		    HanDBaseApp app = (HanDBaseApp) getApplication();
		    app.nativeLib.UpdateMasterHeader(app.currentdb);
  		    Intent myintent = new Intent(this, EditViewsView.class);
  		    startActivityForResult(myintent, EDIT_VIEWS_SCREEN);
		}

		
		// handler for new record button	    
	    public OnClickListener newButtonPress = new OnClickListener() {
	    	 @Override
	    	  public void onClick(View v) {
	      	    	    newButton();
	    	   }
	    };

	    /**
	     * With a password required, passwordwhy 0 makes a correct entry continue at newRecord.
	     */
	    public void newButton() {
    		HanDBaseApp app = (HanDBaseApp) getApplication();
	    	     int permit=app.nativeLib.AddRecordRequiresPassword(app.currentdb);
	    	     switch (permit) {
	    	     case 0:
	    	    	 newRecord();
		        break;
	    	     case 1:
	    	    	 	passwordwhy=0;
	    	    	 	showPasswordPrompt(0);
		        break;
	    	     default:
	    	    	    new AlertDialog.Builder(this)
	        			.setTitle("Error")
	    			.setMessage("This operation is not permitted for this database.")
	    		   	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    		   		public void onClick (DialogInterface dlg, int which) {}
	    		   		})
	    		   	.show();
	    	     }
	    }
	    
	    /**
	     * dbpw is reloaded from app.openFileName on every call. forencrypt 1 only changes the
	     * prompt text and sets no good password; 0 hands the dialog dbpw as the good password.
	     */
	    public void showPasswordPrompt(int forencrypt) {
	        HanDBaseApp app = (HanDBaseApp) getApplication();
	        dbpw=app.nativeLib.getDatabasePassword(app.openFileName);
	    	  PasswordDialog getPW = new PasswordDialog(this);
	    	  getPW.setTitle(app.openDatabaseName);
    	      if (forencrypt==1)
    	  	   		getPW.setPasswordPrompt("Enter Encryption Password");
    	      else 
    	  	   		getPW.setGoodPassword(dbpw);
   	  getPW.setDoneListener(passwordClose);
   	  getPW.show();
	    }
	    
	    public PasswordDialog.OnDoneButtonListener passwordClose = new PasswordDialog.OnDoneButtonListener() {
	    	    // For every check against dbpw, a wrong or cancelled entry does nothing further.
	    	    // For 4 and 7 a cancel still closes or jumps, only without encrypting, so leaving
	    	    // the database never depends on knowing the password.
	    	    public void donepress(String password, int cancelled) {
	    	    		HanDBaseApp app = (HanDBaseApp) getApplication();
	    	    		if (passwordwhy==0) {
	    	    			if (password.equals(dbpw))
	    	    				newRecord();
	    	    		} else if (passwordwhy==1) {
	    	    			if (password.equals(dbpw)) {
	    	    				readonly=0;
	    	    				editRecord();
	    	    			}
	    	    		} else if (passwordwhy==2) {
	    	    			if (password.equals(dbpw))
	    	    				emailRecords2();
	    	    		} else if (passwordwhy==3) {
	    	    			if (password.equals(dbpw))
	    	    				deleteRecords2();
	    	    		} else if (passwordwhy==4) {
	    	    			if (cancelled==0) {
	    	    				app.nativeLib.EncryptDatabase(app.currentdb, password);
	    	    				CloseDatabase2();
	    	    			} else 
	    	    				CloseDatabase2();
	    	    		} else if (passwordwhy==5) {
	    	    			if (cancelled==0) {
	    	    				// DecryptCurrentRecord returning 1 stores the password for later
	    	    				// encryption and opens the record with skipload 1, because
	    	    				// editRecord already loaded it; any other result shows
	    	    				// decryptError.
	    	    				if (app.nativeLib.DecryptCurrentRecord(app.currentdb, password)==1) {
	    	    					app.autopassword[app.currentdb]=password;
	    	    					readonly=0;
	    	    					startEditingRecord(whichrecordediting, 1);
	    	    				} else decryptError();
	    	    			}
	    	    		} else if (passwordwhy==6) {
	    	    			if (password.equals(dbpw))
	    	    				JumpToDatabase2();
	    	    		} else if (passwordwhy==7) {
	    	    			if (cancelled==0) {
	    	    				app.nativeLib.EncryptDatabase(app.currentdb, password);
	    	    				JumpToDatabase3();
	    	    			} else 
	    	    				JumpToDatabase3();
	    	    		} else if (passwordwhy==8) {
	    	    			// autopassword is reset first, so only a full decrypt (rc 2) or
	    	    			// partial one (rc 1) keeps the password; rc -1 shows an error, and the
	    	    			// list is redrawn in every outcome.
	    	    			app.autopassword[app.currentdb]="ERROR";
	    	    			if (cancelled==0) {
	    	    				int rc=app.nativeLib.DecryptDatabase(app.currentdb, password);
	    	    				if (rc==2) {
	    	    					app.autopassword[app.currentdb]=password;
	    	    					JumpToDatabase4();
	    	    				} else if (rc==-1) {
	    	    					decryptDatabaseError();
	        	    	    			JumpToDatabase4();
	    	    				} else if (rc==1) {
	    	    					app.autopassword[app.currentdb]=password;
	    	    					decryptWarning();
	        	    	    			JumpToDatabase4();
	    	    				} else {
	    	    					JumpToDatabase4();
	    	    				}
	    	    			} else {
	    	    				JumpToDatabase4();
	    	    				}
	    	    		} else if (passwordwhy==9) {
	    	    			if (password.equals(dbpw))
	    	    				openDatabaseProperties(app.openFileName);
	    	    		} else if (passwordwhy==10) {
	    	    			if (password.equals(dbpw))
	    	    				setValueTo2();
	    	    		}
	    	    }
	    };
	    
	    public void decryptError() {
	    		new AlertDialog.Builder(this)
			.setTitle("Error")
			.setMessage("Password does not decrypt record.")
		   	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		   		public void onClick (DialogInterface dlg, int which) {}
		   		})
		   	.show();
	    }
	    
	    public void decryptDatabaseError() {
    		new AlertDialog.Builder(this)
		.setTitle("Error")
		.setMessage("Password does not properly decrypt this database.")
	   	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	   		public void onClick (DialogInterface dlg, int which) {}
	   		})
	   	.show();
    }
	    
	    public void decryptWarning() {
    		new AlertDialog.Builder(this)
		.setTitle("Warning")
		.setMessage("Some, but not all records were decrypted properly with this Password.")
	   	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	   		public void onClick (DialogInterface dlg, int which) {}
	   		})
	   	.show();
    }
	    
	    // handler for magnifying glass button	    
	    public OnClickListener searchButtonPress = new OnClickListener() {
	    	 @Override
	    	  public void onClick(View v) {
	    		  	ImageButton searchRecords = (ImageButton) findViewById(R.id.quicksearchbutton);
	    		  	EditText searchText = (EditText) findViewById(R.id.quicksearchtext);
	    		  	Spinner viewselector = (Spinner) findViewById(R.id.selectview);
	    		  	// Closing hides the box and brings back the view selector; clearing the text
	    		  	// also triggers the TextWatcher, and the native search text is then set to
	    		  	// empty explicitly before the rows and title refresh.
	    		  	if (showingsearch!=0) {
	    		  		searchText.setVisibility(View.GONE);
	    		  		searchText.setText("");
	    		  		viewselector.setVisibility(View.VISIBLE);
	    		  		searchRecords.setImageResource(R.drawable.search);
			    		HanDBaseApp app = (HanDBaseApp)getApplication();
			 	    	if (app.nativeLib.setQuickSearchText(app.currentdb, "")!=-1) {
			         	   			listviewadaptor.notifyDataSetChanged();
				    		  	    setupTitle();
			      	    }
			 	    	showingsearch=0;            			   
	    	    } else {
	        		HanDBaseApp app = (HanDBaseApp) getApplication();
	        		// first check to see if quick search field defined, and if not, tell the user
	    		    int whichfield = app.nativeLib.getQuickSearchField(app.currentdb);
				    if (whichfield!=-1) {
				    		viewselector.setVisibility(View.GONE);
		    		  	   	searchText.setVisibility(View.VISIBLE);
		    		  	   	searchText.requestFocus();
				    		showingsearch=1;
				    		searchRecords.setImageResource(R.drawable.searchclose);
				    } else {
				    		new AlertDialog.Builder(v.getContext())
					        .setTitle("Update")
					        .setMessage("There is no quick search field defined for this database.  Go to the Database Properties and define one in the Edit Field Order screen to use this feature.")
					        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
					        public void onClick (DialogInterface dlg, int which) {}
					        })
					        .show(); 
			  } 			    				 
	    	 }
	    }
    };		    
	 
    /**
     * A new record is record -1: it is loaded for editing with that value and passed as the
     * currentrecord extra, with read-only off. A start form id other than -1 opens FormView
     * instead of EditRecordView, and both return through onActivityResult.
     */
    public void newRecord() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
  	    // check to see if should load form instead of screen list
  	    int formid=app.nativeLib.getStartFormID(app.currentdb, 1, 1024, 768);
  	    if (formid!=-1) {
			  	Intent myintent = new Intent(this, FormView.class);
				Integer pos=-1;
				myintent.putExtra("com.garnofen.android.handbase.currentrecord", pos.toString());
	   	 		app.nativeLib.LoadRecordForEditing(app.currentdb, pos);
				myintent.putExtra("com.garnofen.android.handbase.currentform", Integer.valueOf(formid).toString());
				myintent.putExtra("com.garnofen.android.handbase.readonly", "0");
				startActivityForResult(myintent, FORM_SCREEN);
  	    } else {
  	    	    Intent myintent = new Intent(this, EditRecordView.class);
  	    	    Integer pos=-1;
  	    	    myintent.putExtra("com.garnofen.android.handbase.currentrecord", pos.toString());
	  	 		app.nativeLib.LoadRecordForEditing(app.currentdb, pos);
  	    	    myintent.putExtra("com.garnofen.android.handbase.readonly", "0");
		    	    startActivityForResult(myintent, EDIT_RECORD_SCREEN);
  	    }
    }
    
    // builds the field header row above the list
    public void setupScrollBarFields(HorizontalScrollView sView) {
	        HanDBaseApp app = (HanDBaseApp) getApplication();
		// The native side is told the screen width before the width, name, number and type arrays
		// are fetched, and each array is indexed by header column.
		app.nativeLib.numberOfVisibleFields(app.currentdb);
		// tell the native code how wide the screen is
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
	    int screenwidth=display.getWidth();
	    app.nativeLib.setPortraitResolution(screenwidth);
	    fieldwidtharr = app.nativeLib.getFieldWidths(app.currentdb);
	    fieldnamesarr = app.nativeLib.getFieldNames(app.currentdb, 0,0);
	    fieldnumsarr = app.nativeLib.getFieldNums(app.currentdb);
	    fieldtypesarr = app.nativeLib.getFieldTypes(app.currentdb);
	    LinearLayout layoutView = (LinearLayout)findViewById(R.id.headerscrollbarlinlayout);
	    // delete all lines in layout in case this is a restored application
	    int numchildren =  layoutView.getChildCount();
	    // Removing earlier cells stops the header from doubling when refreshList calls this again.
	    if (numchildren>0)
	    	layoutView.removeAllViews();
	    // now, set the width of all of the fields
	    layoutView.setGravity(Gravity.CENTER_VERTICAL);

	    // field 0 always sits in the fixed left column
	    TextView leftview = (TextView) findViewById(R.id.leftcolumn);
	    leftview.setText(fieldnamesarr[0]);
	    // A checkbox in the fixed column narrower than 48 pixels is widened to 48, but a width of
	    // 0 is left as 0.
	    if (fieldtypesarr[0]==app.CHECKBOX_FIELD && fieldwidtharr[0]>0 && fieldwidtharr[0]<48)
 			fieldwidtharr[0]=48;
	    leftview.setWidth(fieldwidtharr[0]);
	    leftview.setSingleLine(true);
	    leftview.setGravity(Gravity.CENTER_VERTICAL);
	    leftview.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
   	    SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, 0);	
   	    int textsize=settings.getInt("listviewfontsize", 18);
	    leftview.setTextSize(textsize);
	    leftview.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        		fieldpopup=fieldnumsarr[0];
	        		showDialog(FIELD_POPUP);
	        }
		});
	    
	    // Hidden columns (width 0) get no cell, so the scrolling header holds only visible fields
	    // in column order.
	    for (int i=1; i<app.MAX_FIELDS ; ++i ) {
        		if (fieldwidtharr[i]==0)
        			continue;
           TextView tv = new TextView(this);
           tv.setText(fieldnamesarr[i]);
       	   // For scrolling columns width 0 was already skipped, so any checkbox column below 48
       	   // pixels is raised to 48.
       	   if (fieldtypesarr[i]==app.CHECKBOX_FIELD && fieldwidtharr[i]<48)
    			fieldwidtharr[i]=48;
           tv.setWidth(fieldwidtharr[i]);
           tv.setSingleLine(true);
           tv.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
           tv.setTextSize(textsize);
         	tv.setGravity(Gravity.CENTER_VERTICAL);
         	tv.setPadding(0,0,2,0);
		    // The field number becomes the view id so the shared click handler can read it back
		    // with getId.
		    tv.setId(fieldnumsarr[i]);
           layoutView.addView(tv);
     	    tv.setOnClickListener(new OnClickListener() {
     	        @Override
     	        public void onClick(View v) {
     	        		fieldpopup=v.getId();
	        			showDialog(FIELD_POPUP);
     	        }
     		});
	    }
	        
        // A leftmost column below 1 is clamped to 1, giving offset 0; with leftmost 3 and widths
        // 100 and 80 for columns 1 and 2 the offset is 180.
        int leftmostcolumn=app.nativeLib.getLeftMostColumn(app.currentdb);
        if (leftmostcolumn<1) leftmostcolumn=1;
        app.leftmostcolumn[app.currentdb]=leftmostcolumn;
	    // pixel offset of the leftmost visible column
	    int runningoffset=0;
	    for (int i=1; i<leftmostcolumn ; ++i ) {
	    		runningoffset+=fieldwidtharr[i];
	    }
	    setscroller=1;
	    scrolloffset=runningoffset;
    	}  
    
 
    
    /**
     * The stored offset is applied here rather than in setupScrollBarFields, and only once per
     * setscroller flag.
     */
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged (hasFocus);
        if (setscroller==1) {
	        HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.headerscrollbar);
	        hsv.scrollTo(scrolloffset, 0);
	        setscroller=0;
        }
    }
    
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
   
	    
	/** called the first time a dialog is requested */
  @Override
  protected Dialog onCreateDialog(int id) {
	   // showDialog reuses the dialog built here for the same id. Every handler calls
	   // removeDialog(FIELD_POPUP), so the next popup is rebuilt with the title and width
	   // of the newly tapped field.
	   HanDBaseApp app = (HanDBaseApp) getApplication();
	   switch (id) {
	   case FIELD_POPUP:
		    // The title shows the name of the tapped field, and a tap outside cancels the dialog,
		    // which also removes it.
		    dialog = new Dialog(this);
		    dialog.setContentView(R.layout.listviewfieldheaderpopup);
		    dialog.setTitle(app.nativeLib.getFieldName(app.currentdb, fieldpopup));
		    dialog.setCanceledOnTouchOutside(true);
		    dialog.setOnCancelListener(new OnCancelListener() {
		    public void onCancel(DialogInterface dialog) {
		    		ListViewScreen.this.removeDialog(FIELD_POPUP);
		    	}
		    });
		    ImageButton sortforwardbutton = (ImageButton) dialog.findViewById(R.id.sortforward);
		    sortforwardbutton.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
       		   HanDBaseApp app = (HanDBaseApp) getApplication();
       		   		// Forward and reverse sort differ only in the third argument (1 and 0); after
       		   		// sorting, refreshList(0,0) redraws rows and title only.
       		   		app.nativeLib.setSorting(app.currentdb, fieldpopup, 1, -1, 1,-1,1);
       		   		ListViewScreen.this.removeDialog(FIELD_POPUP);
       		   		refreshList(0,0);
               }
		    });
		    ImageButton sortreversebutton = (ImageButton) dialog.findViewById(R.id.sortreverse);
		    sortreversebutton.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
      		   HanDBaseApp app = (HanDBaseApp) getApplication();
      		   		app.nativeLib.setSorting(app.currentdb, fieldpopup, 0, -1, 1,-1,1);
      		   		ListViewScreen.this.removeDialog(FIELD_POPUP);
      		   		refreshList(0,0);
              }
		    });
		    ImageButton setvaluetobutton = (ImageButton) dialog.findViewById(R.id.setvalueto);
		    setvaluetobutton.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
     		   		ListViewScreen.this.removeDialog(FIELD_POPUP);
     		   		// The dialog is removed before setValueTo runs, so its checks and any password
     		   		// prompt appear over the list.
     		   		ListViewScreen.this.setValueTo(fieldpopup);
             }
		    });
		    ImageButton runreportbutton = (ImageButton) dialog.findViewById(R.id.runreport);
		    runreportbutton.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
     		   		ListViewScreen.this.removeDialog(FIELD_POPUP);
     		   		ListViewScreen.this.RunReport(fieldpopup);
             }
		    });
		    SeekBar fieldwidth = (SeekBar) dialog.findViewById(R.id.fieldwidthbar);
		    fieldwidth.setMax(159);  // widths stay below 160
		    int tempwidth=app.nativeLib.getFieldWidth(app.currentdb, fieldpopup);
		    // A stored width outside 0 to 159 leaves the bar at its default position.
		    if (tempwidth>=0 && tempwidth<160)
		    		fieldwidth.setProgress(tempwidth);
	 	    fieldwidth.setOnSeekBarChangeListener(new OnSeekBarChangeListener () {
	 	   	 @Override
	    		  public void onProgressChanged(SeekBar s, int progress, boolean touch) {
			    		   // Only user drags write back, so the setProgress call above stores
			    		   // nothing; each drag step saves the width, bumps the change count and
			    		   // rebuilds the header and column count.
			    		   if (touch) {
	    		   			HanDBaseApp app = (HanDBaseApp) getApplication();
		    		   		app.nativeLib.setFieldWidth(app.currentdb, fieldpopup, progress);
	    		   			app.changecount[app.currentdb]++;
	        			    refreshList(1,0);
			    		   }
	    		 }
	    		 public void onStartTrackingTouch (SeekBar seekBar) {}
	    		 public void onStopTrackingTouch (SeekBar seekBar) {}  	
	 		});
	 		break;
	   default:
	       dialog = null;
	   }
	    return dialog;
  }
 
   
  /**
   * Counts columns that fit on screen: the fixed column plus scrolling columns from the leftmost
   * one, stopping after the first column that reaches the screen edge, which is counted too.
   * Example: screen 480 with widths 100, 150, 150, 150 and leftmost 1 gives 100, 250, 400, then
   * 550, so columnsthatfit is 4.
   */
  public void setupMaxListViewFields() {
   HanDBaseApp app = (HanDBaseApp) getApplication();
   // first make sure the current leftmostcolumn not invalid
  int leftmostcolumn=app.nativeLib.getLeftMostColumn(app.currentdb);
  if (leftmostcolumn<1) leftmostcolumn=1;
  app.leftmostcolumn[app.currentdb]=leftmostcolumn;
  int totalwidthused=0;
  int fieldsthatfit=0;
	 Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
  int screenwidth=display.getWidth();
  int i;
  fieldsthatfit++;
  totalwidthused+=fieldwidtharr[0];
  if (totalwidthused>=screenwidth) i=app.MAX_FIELDS;
  for (i=leftmostcolumn; i<app.MAX_FIELDS ; i++ ) {
	  fieldsthatfit++;
	  totalwidthused+=fieldwidtharr[i];
	  // Assigning MAX_FIELDS ends the loop right after counting the column that reached the edge.
	  if (totalwidthused>=screenwidth) i=app.MAX_FIELDS; 
  }
  app.columnsthatfit[app.currentdb]=fieldsthatfit;
  	}  

  /**
   * A tap returns a picked record to the calling screen when choosing a database popup value,
   * offers to reassign a linked record when in linked mode, and otherwise opens the record through
   * RecordClicked.
   */
  public void onListItemClick(ListView parent, View v, int position, long id) {
    listposition = position;
    HanDBaseApp app = (HanDBaseApp) getApplication();
    if (app.nativeLib.isWithinDBPopup(app.currentdb)==1) {
	   	int temppos = app.nativeLib.getRecordNumberForFilteredRecord(app.currentdb, listposition);
	   	app.nativeLib.saveDBPopupValues(app.currentdb,temppos);
	   	setResult(RESULT_OK);
	    finish();
    } else if (app.nativeLib.isWithinLinked(app.currentdb)==1) {
   			new AlertDialog.Builder(v.getContext())
         		.setMessage("Reassign the linked record to this parent?")
         		.setPositiveButton("Yes", reassignLinkedClickListener)
         		.setNegativeButton("No", reassignLinkedClickListener)
         		.show();
    } else RecordClicked();
  }
  
  /**
   * No opens the record as usual; Yes reassigns the linked record to the tapped record and returns
   * RESULT_OK to the caller.
   */
  DialogInterface.OnClickListener reassignLinkedClickListener = new DialogInterface.OnClickListener() {
	   public void onClick(DialogInterface dialog, int which) {
		      switch (which){
		      case DialogInterface.BUTTON_NEGATIVE:
		    	  		RecordClicked();
		         break;

		      case DialogInterface.BUTTON_POSITIVE:
		        HanDBaseApp app = (HanDBaseApp) getApplication();
		    	   	int temppos = app.nativeLib.getRecordNumberForFilteredRecord(app.currentdb, listposition);
		    	   	app.nativeLib.reassignLinkedRecord(app.currentdb, temppos);
			   	    setResult(RESULT_OK);
			   	    finish();
		         break;
		      }
	   }
};

  
  /**
   * Permission 2 opens the record read-only without asking for a password; passwordwhy 1 makes a
   * correct password open it editable.
   */
  public void RecordClicked() {
      HanDBaseApp app = (HanDBaseApp) getApplication();
   	    int permit=app.nativeLib.EditRecordRequiresPassword(app.currentdb);
  	    switch (permit) {
  	    case 0:
  	    		readonly=0;
    			editRecord();
    			break;
  	    case 1:
  	    		// password required
  	    		passwordwhy=1;
  	    		showPasswordPrompt(0);
		        break;
  	    case 2:
  	    		readonly=1;
  	    		editRecord();
	        break;
  	    default:
  	   		new AlertDialog.Builder(this)
      			.setTitle("Error")
  			.setMessage("This operation is not permitted for this database.")
  	   		   	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
  	   		   		public void onClick (DialogInterface dlg, int which) {}
  	   		   		})
  	   		   	.show();
  	   }
  }
  
  /**
   * The record is loaded for editing before the encryption check; an encrypted record asks for the
   * encryption password with passwordwhy 5, otherwise the editor opens with skipload 1 since the
   * load is done.
   */
  public void editRecord() {
      HanDBaseApp app = (HanDBaseApp) getApplication();
   	  int temppos = app.nativeLib.getRecordNumberForFilteredRecord(app.currentdb, listposition);
	   	 Integer pos=temppos;
	   	 app.nativeLib.LoadRecordForEditing(app.currentdb, pos);
	   	// ask for the password if the record is still encrypted
	   	 if (app.nativeLib.IsRecordEncrypted(app.currentdb,temppos)==1) {
	   		passwordwhy=5;
	   		whichrecordediting=temppos;
	   		showPasswordPrompt(1);
	   	 } else
	   		 startEditingRecord(temppos, 1);
  }
  
  /**
   * skipload 0 would load the record here; both callers in this screen pass 1. A start form id
   * other than -1 opens FormView, and the readonly flag goes along as a string.
   */
  public void startEditingRecord(int whichrecord, int skipload) {
	 	 Integer pos=whichrecord;
		 HanDBaseApp app = (HanDBaseApp) getApplication();
   	    // check to see if should load form instead of screen list
   	    int formid=app.nativeLib.getStartFormID(app.currentdb, 0, 1024, 768);
   	    if (formid!=-1) {
 			  	Intent myintent = new Intent(this, FormView.class);
				myintent.putExtra("com.garnofen.android.handbase.currentrecord", pos.toString());
				if (skipload==0)
				  	 app.nativeLib.LoadRecordForEditing(app.currentdb, pos);
				myintent.putExtra("com.garnofen.android.handbase.currentform", Integer.valueOf(formid).toString());
	  	    myintent.putExtra("com.garnofen.android.handbase.readonly", (Integer.valueOf(readonly).toString()));
				startActivityForResult(myintent, FORM_SCREEN);
   	    } else {
			    Intent myintent = new Intent(this, EditRecordView.class);
			    myintent.putExtra("com.garnofen.android.handbase.currentrecord", pos.toString());
			    if (skipload==0)
			    		 app.nativeLib.LoadRecordForEditing(app.currentdb, pos);
			    myintent.putExtra("com.garnofen.android.handbase.readonly", (Integer.valueOf(readonly).toString()));
	    	    startActivityForResult(myintent, EDIT_RECORD_SCREEN);
    		}
  }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	     // After EDIT_RECORD_SCREEN or FORM_SCREEN the list is refreshed even when the edit was
	     // cancelled.
	     if (requestCode==EDIT_RECORD_SCREEN || requestCode==FORM_SCREEN) {
		    		HanDBaseApp app = (HanDBaseApp) getApplication();
		    		// the record screen was left (saved, cancelled or deleted): no record is in edit
		    		app.nativeLib.LoadRecordForEditing(app.currentdb, app.NORECORD);
	      	    app.changecount[app.currentdb]++;
    	    	    refreshList(0,0);
    	    	    // Extras are read only on RESULT_OK; currentrecord there is a record number,
    	    	    // hence setHighlightedRecord rather than setHighlightedRow.
    	    	    if (resultCode == RESULT_OK) {
    	    	  	    Bundle extras = data.getExtras();
    	    	  	    if (extras != null) {
    		     	  	    String currentrecordstr= extras.getString("com.garnofen.android.handbase.currentrecord");
    	 	    	    	    if (currentrecordstr!=null) {
    	 	    	    	    		int currentrecord = Integer.parseInt(currentrecordstr);
    	 	    	    	    		if (currentrecord!=-1)
    	 	    	    	    			setHighlightedRecord(currentrecord);
    	 	    	    	    }
    	    	  	  }
    	    	    }
	     }
	     // Sorting, filters, set value and copy or move only redraw rows and title, and only when
	     // the screen returned RESULT_OK.
	     if (requestCode==SORTING_SCREEN && resultCode==RESULT_OK)
	 	    refreshList(0,0);
	     if (requestCode==FILTERS_SCREEN && resultCode==RESULT_OK) 
	 	    refreshList(0,0);
	     if (requestCode==DB_PROPERTIES_SCREEN && resultCode==RESULT_OK) {
  	    		HanDBaseApp app = (HanDBaseApp) getApplication();
  	    		app.changecount[app.currentdb]++;
	   	    	refreshList(1,1);
	     }
	     if (requestCode==EDIT_VIEWS_SCREEN) {
	    	 // always refresh in case have changed order of views or edited any field values
	   	    	refreshList(1,1);
	     }
	     if (requestCode==SET_VALUE_TO_SCREEN && resultCode==RESULT_OK) {
	    	 refreshList(0,0);
	     }
	     if (requestCode==COPY_MOVE_RECORDS_SCREEN && resultCode==RESULT_OK) {
	    	 refreshList(0,0);
	     }
	     if (requestCode==FIND_SCREEN && resultCode==RESULT_OK) {
	    		HanDBaseApp app = (HanDBaseApp) getApplication();
			// A new advanced search starts at row 0, and its result is treated as a filtered row.
			int foundrecordnumber = app.nativeLib.performSearch(app.currentdb, 0);
			if (foundrecordnumber==-1)
				new AlertDialog.Builder(this)
			.setTitle("Update")
			.setMessage("No Matches Found.")
		   	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		   		public void onClick (DialogInterface dlg, int which) {}
		   		})
		   	.show();
			else setHighlightedRow(foundrecordnumber);
	     }
	}
	
    /**
     * A nonzero redrawheader rebuilds header cells, scroll offset and the column-fit count; a
     * nonzero redrawviewselector reloads the spinner, which raises ignorefirstviewselect again.
     * Rows and title are refreshed on every call.
     */
    public void refreshList(int redrawheader, int redrawviewselector) {
        if (redrawheader!=0) {
            HorizontalScrollView sView = (HorizontalScrollView)findViewById(R.id.headerscrollbar);
            setupScrollBarFields(sView);
            setupMaxListViewFields();
        }
        if (redrawviewselector!=0)
		    setupViewSelector();
        listviewadaptor.notifyDataSetChanged();
        setupTitle();
    }
}
