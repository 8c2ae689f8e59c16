/*
 * Application subclass that holds the state shared across the app's screens for the life of the
 * process. It carries the numeric code tables for field types, resource kinds, fonts, date ranges,
 * button actions and lookup modes; ListBox, for example, compares the field type it gets from
 * nativeLib against POPUP_FIELD. It also holds runtime editing state such as currentdb and which
 * form, field or control is being edited, along with a show-calendar flag kept in
 * SharedPreferences. The constructor calls nativeLib.initGlobals before any screen can use the
 * native library, and saveAndGoHome returns to the HanDBase screen only after a save that reports
 * success.
 */
package com.garnofen.android.handbase;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;

public class HanDBaseApp extends Application {
	/**
	 * File name used by getShowCalendar and setShowCalendar; renaming it would hide any settings
	 * already stored under the old name.
	 */
	public final static String PREFS_NAME = "HanDBasePrefsFile";

	int MAX_FIELDS = 100;
	/**
	 * Field type codes run from 0 to 18, and NUM_FIELD_TYPES (19) is one past the last, so it
	 * works as a count. Only the first three are final; the rest are plain instance fields that
	 * callers read through the app object, as in app.POPUP_FIELD.
	 */
	public final int FIELD_NOT_USED = 0;
	public final int TEXT_FIELD     = 1;
	public final int INT_FIELD      = 2;
	public int FLOAT_FIELD    = 3;
	public int POPUP_FIELD    = 4;
	public int CHECKBOX_FIELD = 5;
	public int UNIQUE_FIELD   = 6;
	public int IMAGE_FIELD    = 7;
	public int DATE_FIELD     = 8;
	public int TIME_FIELD     = 9;
	public int LINK_FIELD     = 10;
	public int LINKED_FIELD   = 11;
	public int NOTE_FIELD     = 12;
	public int HEADING_FIELD  = 13;
	public int DBPOPUP_FIELD  = 14;
	public int CALCULATED_FIELD = 15;
	public int RELATIONSHIP_FIELD = 16;
	public int CONDITIONAL_FIELD = 17;
	public int EXTERNAL_FIELD = 18;
	public int NUM_FIELD_TYPES = 19;
	
	/**
	 * ListBox scans at most DEFINE_MAX_POPUPS entries and sizes its row arrays from it, and it
	 * sizes its per-level arrays from MAX_POPUP_LEVELS, so popup nesting levels must stay in the
	 * range 0 to 4.
	 */
	public int DEFINE_MAX_POPUPS = 60;
	public int MAX_POPUP_LEVELS = 5;
	public int MAX_VIEWS = 20;
	
	public int BUTTON_RSC = 1;
	public int POPUP_TRIG_RSC = 2;
	public int CHECKBOX_RSC = 3;
	public int FIELD_RSC = 4;
	public int LABEL_RSC = 5;
	public int LIST_RSC = 6;
	public int GADJET_RSC = 7;
	public int SHAPE_RSC = 8;
	public int TAB_RSC = 9;
	public int IMAGE_RSC = 10;
	public int PICTURE_RSC = 11;
	public int MAX_RESOURCES = 100;
	
	/**
	 * Font codes 0 to 7, which ListBox.setFontAttr maps to a base text size and, for boldFont and
	 * largeBoldFont, a bold typeface.
	 */
	public int stdFont = 0;
	public int boldFont = 1;
	public int largeFont = 2;
	public int symbolFont = 3;
	public int symbol11Font = 4;
	public int symbol7Font = 5;
	public int ledFont = 6;
	public int largeBoldFont = 7;
	
	public int CUSTOM_DATE_RANGE = 0;
	public int THIS_YEAR_TO_DATE = 1;
	public int THIS_MONTH_TO_DATE = 2;
	public int THIS_WEEK_TO_DATE = 3;
	public int LAST_YEAR = 4;
	public int LAST_MONTH = 5;
	public int LAST_WEEK = 6;
	public int TRAILING_WEEK = 7;
	public int TRAILING_MONTH = 8;
	public int TRAILING_YEAR = 9;
	public int YESTERDAY = 10;
	public int TODAY = 11;
	public int TOMORROW = 12;
	public int COMING_WEEK = 13;
	public int COMING_MONTH = 14;
	public int COMING_YEAR = 15;
	public int LASTXDAYS = 16;
	public int LASTXMONTHS = 17;
	public int LASTXYEARS = 18;
	public int NEXTXDAYS = 19;
	public int NEXTXMONTHS = 20;
	public int NEXTXYEARS = 21;
	
	public int NORECORD = 65000;
	
	public int loggingoutput = 1;
	
	public int NO_BUTTON_ACTION = 0;
	public int JUMP_TO_FORM = 1;
	public int RETURN_TO_FORM = 2;
	public int CREATE_RECORD = 3;
	public int DELETE_RECORD = 4;
	public int GOTO_FIRST_RECORD = 5;
	public int GOTO_LAST_RECORD = 6;
	public int GOTO_PREV_RECORD = 7;
	public int GOTO_NEXT_RECORD = 8;
	public int FOLLOW_LINK = 9;
	public int CLEAR = 10;
	public int SET_TO_CAPTION = 11;
	public int APPEND_CAPTION = 12;
	public int SAVE_CLOSE = 13;
	public int GOTO_DETAILS = 14;
	public int PRINT_RECORD = 15;
	public int EXPORT_RECORD = 16;
	public int BEAM_RECORD = 17;
	public int COPY_REC_NEW = 18;
	public int COPY_REC_TO = 19;
	public int MOVE_REC_TO = 20;
	public int SELECT_DATE = 21;
	public int SELECT_TIME = 22;
	public int ADD_ONE = 23;
	public int SUBTRACT_ONE = 24;
	public int JUMP_TO_FORM_IN_OTHER_DB = 25;
	public int CANCEL = 26;
	public int EDIT_POPUP_LIST = 27;
	public int SHOW_POPUP_LIST = 28;
	public int CUT = 29;
	public int COPY = 30;
	public int PASTE = 31;
	public int SELECT_ALL = 32;
	public int COPY_RECORD_TO_TEXT = 33;
	public int BACKSPACE_KEY = 34;
	public int SET_FOCUS = 35;
	public int LAUNCH_APP = 36;
	public int RUN_SCRIPT = 37;

	public int FIRST_MATCHING_RECORD = 0;
	public int LAST_MATCHING_RECORD = 1;
	public int FORM_NEW_RECORD = 2;
	// where the lookup fails to find a match, we can jump to a new record with the value in the control set to default.
	public int FIRST_MATCHING_RECORD_OR_CREATE = 3;
	public int LAST_MATCHING_RECORD_OR_CREATE = 4;

	/**
	 * Shares the value 4 with LAST_MATCHING_RECORD_OR_CREATE, so a code must only be compared
	 * within its own set.
	 */
	public int OTHER_TITLE_MODE = 4;

	int startup = 0;
	int rescandbs = 1;
	int[] leftmostcolumn = new int[10];  // this data is not stored and persisted. It is for runtime only.
	/**
	 * Each array has 10 slots, so valid indices run from 0 to 9.
	 */
	int[] columnsthatfit = new int[10];
	int[] currentview = new int[10];
	int[] changecount = new int[10];
	String[] autopassword = new String[10];
	
	String currentcategorystr = "All"; 
	
	String fileselection = ""; 
	Boolean hasForms = false;
	int whichfilterbeingedited;
	int whichviewbeingedited;
	int showcalendar = 0;
	
	/**
	 * ListBox passes this as the first argument of every nativeLib call it makes, so it must be
	 * set before a popup list is built.
	 */
	int currentdb;
	int whichformbeingedited;
	int whichfieldbeingedited;
	int whichcontrolbeingedited;
	int setvaluetowhichfield;
	int runreportfield;
	
	String selectimagename;
	String openDatabaseName;     // Database to Open
	String openFileName;
	String copytofilename;
	
	String SKU_FORMS = "hbforms_android_101";
	
	IabHelper mHelper;	// In App Billing object.
	
	/**
	 * Holds the wall-clock time in milliseconds at the last logPause and is reset to 0 by
	 * logResume, so a nonzero value means a pause with no resume yet.
	 */
	long lastpause = 0;

	/**
	 * Field initializers run before the constructor body, so nativeLib already exists when
	 * initGlobals is called.
	 */
	NativeLib nativeLib = new NativeLib();

	/**
	 * Android creates the Application object once per process, before any activity, so initGlobals
	 * runs once per process.
	 */
	public HanDBaseApp() {
		super();
		nativeLib.initGlobals();
		Log.i("HanDBase","HanDBaseApp constructor()");
	}

	public void logPause() {
		lastpause = System.currentTimeMillis();
	}

	public void logResume() {
		lastpause = 0;
	}
	
	public void saveAndGoHome() {
		int rc;
		// Only a positive return code leads home; zero or a negative code leaves the user on the
		// current screen.
		rc = nativeLib.saveAllDatabases(2);
		if (rc>0) {
		    goHome();
		}
	}
	
	public void goHome() {
	    Intent intent = new Intent(this, HanDBase.class);
	    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
	    // Context. CLEAR_TOP with SINGLE_TOP finishes every activity above an existing HanDBase
	    // and hands it the intent through onNewIntent instead of creating a new instance.
	    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
	          | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    startActivity(intent);
	}
	
	public int getShowCalendar( ) {
		// Mode 0 is MODE_PRIVATE. The value is re-read on every call and refreshes the cached
		// field, and it falls back to 0 when nothing has been stored yet.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		showcalendar = settings.getInt("showcalendar", 0);
		return showcalendar;
	}
	
	public void setShowCalendar(int show) {
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("showcalendar", show);
		// The cached field is updated before the write, so it holds the new value even if commit
		// fails.
		showcalendar = show;
		// Commit the edits to persist them
		editor.commit();
	}
}
