/*
 * Edits the properties of one control on one form of the open database: an integer resource array,
 * a caption string and an action array, all read from and written back through app.nativeLib. The
 * action bar's tabs choose one of four screens (General, Layout, Attributes, Actions). Each screen
 * is built by a setupScreen case that inflates its layout, wires OK and Cancel, loads the widgets
 * from the shared arrays and shows only the rows that suit the control type. Leaving a tab copies
 * its widgets back into those arrays. OK saves the current tab and then passes every array back to
 * the native library.
 */
package com.garnofen.android.handbase;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The control being edited is named by app.currentdb, app.whichformbeingedited and
 * app.whichcontrolbeingedited. These must be set before the activity starts, because every native
 * read and write here passes those three values.
 */
public class ControlPropertiesView extends SherlockActivity implements ActionBar.TabListener {
	int curmode; // 0=General, 1=Layout, 2=Attributes, 3=Action
	HanDBaseApp app;
	/**
	 * Integer properties of the control, indexed by the RESOURCE_ constants below. The show/hide
	 * methods test it for null before looking at it, while the load and save methods index it
	 * directly.
	 */
	int[] formresource;
	/**
	 * Action settings. Slot 0 holds the first action as a spinner position, slot 1 its target form
	 * ID and slot 2 its which-record spinner position. Slots 3, 4 and 5 hold the same three values
	 * for the follow-up action.
	 */
	int[] actions;
	/**
	 * Custom caption text, which for picture controls is the image file name. The General tab
	 * replaces it only when the "other" caption option is checked at save time, and saveVariables
	 * always writes it back.
	 */
	String captionstring;
	/**
	 * The text colour components are kept here, 0 to 255 each, between the colour picker and
	 * saveAttributesVariables. That way a pick survives tab switches before it is copied into
	 * formresource.
	 */
	int textredcolor;
	int textgreencolor;
	int textbluecolor;
	String []fieldnamesarray;
	/**
	 * Maps a position in the data source spinner to the real field number. It is refilled by
	 * BuildArrayAndSelectField and read by saveGeneralVariables, so the two must see the same
	 * list.
	 */
	int []fieldnumsarray;
	/**
	 * Number of valid entries at the front of fieldnumsarray after the last
	 * BuildArrayAndSelectField.
	 */
	int fieldscount = 0;
	/**
	 * Mask indexed by field type code: 1 means a field of that type may feed this control, and 0
	 * means it may not.
	 */
	int []fieldtypearray;
	/**
	 * Shared by BuildArrayAndSelectField (eligible fields only) and BuildFieldList (every field).
	 * Whichever ran last decides the contents, and the adapters built over it see that content.
	 */
	List <String> fieldslist = new ArrayList<String> ();
	ArrayAdapter<String> fieldslistadapter;
	ArrayAdapter<String> formslistadaptor;
	ArrayList <String> formslist;
	/**
	 * Names of the database files found by buildDatabaseList. The list is cleared and refilled on
	 * each call.
	 */
	List <String> databaselist = new ArrayList <String> ();
	/**
	 * Background colour components pass through the picker and are saved like the text colour. The
	 * form colour components are set only by ColorPress and colorClose.
	 */
	int bgredcolor, bggreencolor, bgbluecolor, formredcolor, formgreencolor, formbluecolor;
	ArrayAdapter<String> databaseadapter, databaseadapter2;
	ArrayList<String>otherformslist;
	ArrayAdapter<String> otherformslistadaptor, formslistadaptor2;
	/**
	 * Form IDs of the other database's forms file, parallel to otherformslist. It stays null until
	 * BuildOtherFormList finds a forms file, and FindOtherForm then returns -1.
	 */
	int otherformids[];
	/**
	 * Form IDs of the current database, parallel to formslist. An ID's index here is the position
	 * of its name in the form spinners.
	 */
	int formids[];
	/**
	 * Kept so that later code can reach the inflated action bar menu.
	 */
	Menu actionmenu;
	/**
	 * Request code passed to startActivityForResult for the image picker. onActivityResult matches
	 * on it.
	 */
	int SELECT_IMAGE_VIEW = 0;
	/**
	 * The RESOURCE_ values are positions in formresource. RESOURCE_X and RESOURCE_Y are the
	 * origin, or the start point for shapes. RESOURCE_WIDTHX2 and RESOURCE_HEIGHTY2 are the size,
	 * or the end point for shapes.
	 */
	public int RESOURCE_TYPE = 0;
	public int RESOURCE_ID = 1;
	public int RESOURCE_X = 2;
	public int RESOURCE_Y = 3;
	public int RESOURCE_WIDTHX2 = 4;
	public int RESOURCE_HEIGHTY2 = 5;
	public int RESOURCE_TEXTCOLOR_R = 6;
	public int RESOURCE_TEXTCOLOR_G = 7;
	public int RESOURCE_TEXTCOLOR_B = 8;
	public int RESOURCE_FONT = 9;
	public int RESOURCE_DATASOURCE = 10;
	/**
	 * Caption source is 0 for the field name, 1 for the field value and 2 for custom text. Shapes
	 * reuse the same slot for shape type: 0 for line, 1 for rectangle.
	 */
	public int RESOURCE_CAPTIONSOURCE = 11;
	public int RESOURCE_EDITABLE = 12;
	public int RESOURCE_VISIBLE = 13;
	public int RESOURCE_BACKGROUNDCOLOR_R = 14;
	public int RESOURCE_BACKGROUNDCOLOR_G = 15;
	public int RESOURCE_BACKGROUNDCOLOR_B = 16;
	public int RESOURCE_JUSTIFICATION = 17;
	/**
	 * Buttons store a frame style here as a spinner position 0 to 3. Field controls store a 0 or 1
	 * border flag in the same slot.
	 */
	public int RESOURCE_BORDERFRAME = 18;
	public int RESOURCE_AUTOCAP = 19;
	public int RESOURCE_KEYBOARD_TYPE = 20;
	public int RESOURCE_SCALING = 21;
	public int RESOURCE_TAB_ACTIVE = 22;
	public int RESOURCE_TAB_DIRECTION = 23;
	public int RESOURCE_CONDITIONAL_BASED_ON_FIELD = 24;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState); 
	   
	    // Fetched first because every following step, including the open-database check, goes
	    // through the application object.
	    app = (HanDBaseApp) getApplication();
	    curmode = 0;
	
	    // An empty name means the database closed while this activity was away, for example after
	    // the process was rebuilt. Finishing skips the else branch, so no arrays are created and
	    // no screen is set up.
	    if (app.nativeLib.getOpenDatabaseName(app.currentdb).equals ("")) {
	    	Log.v ("ControlPropertiesView", "Trying to restore activity when databases are no longer open");
	    	ControlPropertiesView.this.finish();
	    }
	    else {
		    // fieldtypearray is indexed by field type code. fieldnumsarray and fieldnamesarray are
		    // indexed by field position, up to app.MAX_FIELDS.
		    fieldtypearray = new int [app.NUM_FIELD_TYPES];
		    fieldnumsarray = new int [app.MAX_FIELDS];
		    fieldnamesarray = new String[app.MAX_FIELDS];
		    fieldslist = new ArrayList<String>();
		    formslist = new ArrayList<String>();
		    otherformslist = new ArrayList<String>();
		    // Starting at null makes FindOtherForm return -1 until a forms file of another
		    // database has been read.
		    otherformids = null;
		    // Must run before setupScreen, because the General screen reads formresource and the
		    // Attributes screen reads the colour fields that loadValues fills.
		    loadValues ();
		    // The first screen is General, matching curmode 0 set above.
		    setupScreen (0);
	    }
	}
	
	/**
	 * Both are reassigned whenever the database list or the other-forms list is built. Nothing
	 * reads them between those calls.
	 */
	private Folder mPath;
	private File mRootSDCard;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.controlpropertiesactionmenu, menu);
		actionmenu = menu;
	    boolean rc = super.onCreateOptionsMenu(menu);
	    ActionBar actionBar = getSupportActionBar();
	    // Tabs replace the menu as the way to switch screens. The tab texts must match the strings
	    // that onTabSelected and onTabReselected compare against.
	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    
	    ActionBar.Tab tab = actionBar.newTab();
        tab.setText("General");
        tab.setTabListener(this);
        actionBar.addTab(tab);
        
	    tab = actionBar.newTab();
        tab.setText("Layout");
        tab.setTabListener(this);
        actionBar.addTab(tab);
        
	    tab = actionBar.newTab();
        tab.setText("Attributes");
        tab.setTabListener(this);
        actionBar.addTab(tab);
        
	    // formresource is re-read here to decide on a fourth tab, and the field then holds this
	    // newly returned array. Only buttons, tabs and pictures get an Actions tab, the same three
	    // types whose actions saveVariables writes back.
	    formresource = app.nativeLib.getFormResource(app.currentdb, app.whichformbeingedited, app.whichcontrolbeingedited);
        if (formresource != null && (formresource [RESOURCE_TYPE] == app.BUTTON_RSC ||
        	formresource [RESOURCE_TYPE] == app.TAB_RSC || formresource [RESOURCE_TYPE] == app.PICTURE_RSC)) {
            tab = actionBar.newTab();
            tab.setText("Actions");
            tab.setTabListener(this);
            actionBar.addTab(tab);
        }
        return rc;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // No menu item is handled here; every selection goes to the superclass.
	    return super.onOptionsItemSelected(item);
	}
	
	public void loadValues () {
		// The colours are copied into separate fields so the pickers can change them without
		// touching formresource until saveAttributesVariables runs. If formresource is null, the
		// colour fields keep their default of 0.
		formresource = app.nativeLib.getFormResource(app.currentdb, app.whichformbeingedited, app.whichcontrolbeingedited);
		if (formresource != null) {
			textredcolor = formresource [RESOURCE_TEXTCOLOR_R];
			textbluecolor = formresource [RESOURCE_TEXTCOLOR_B];
			textgreencolor = formresource [RESOURCE_TEXTCOLOR_G];
			bgredcolor = formresource [RESOURCE_BACKGROUNDCOLOR_R];
			bgbluecolor = formresource [RESOURCE_BACKGROUNDCOLOR_B];
			bggreencolor = formresource [RESOURCE_BACKGROUNDCOLOR_G];
		}
		// The caption and actions are fetched even when formresource is null, because they come
		// from separate native calls.
		captionstring = app.nativeLib.getFormResourceCaption(app.currentdb, app.whichformbeingedited, app.whichcontrolbeingedited);
		actions = app.nativeLib.getFormResourceActions (app.currentdb, app.whichformbeingedited, app.whichcontrolbeingedited);
	}
	
	public void setupScreen (int whichmode) {
		// Case numbers match curmode, and a value outside 0 to 3 changes nothing. In each case
		// setContentView must come first, since every later findViewById looks in the new layout.
		// Loading must come before show/hide, because showHideActionsVariables reads the spinner
		// positions that loadActionsVariables sets.
		switch (whichmode) {
		case 0: // General
		    setContentView (R.layout.controlgeneral);
		    setupOKCancelButtons ();
		    loadGeneralVariables ();
		    showHideGeneralVariables ();
		    break;
		case 1: // Layout
			setContentView (R.layout.controllayout);
		    setupOKCancelButtons ();
		    loadLayoutVariables ();
		    showHideLayoutVariables ();
		    break;
		case 2: // Attributes
			setContentView (R.layout.controlattributes);
		    setupOKCancelButtons ();
		    loadAttributesVariables ();
		    showHideAttributesVariables ();
		    break;
		case 3: // Actions
			setContentView (R.layout.controlactions);
		    setupOKCancelButtons ();
		    loadActionsVariables ();
		    showHideActionsVariables ();
		    break;
		}
	}
	
	public void setupOKCancelButtons () {
		Button button = (Button)findViewById(R.id.btnOK);
		// OK saves the tab on screen and pushes all three arrays to the native library before
		// returning RESULT_OK.
		button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	saveVariables ();
            	setResult (RESULT_OK);
            	finish();
            }
        });
        
        Button cancelbutton = (Button)findViewById(R.id.btnCancel);
        // Cancel writes nothing to the native library, so any edits held in formresource, actions
        // or captionstring are dropped with the activity.
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	setResult (RESULT_CANCELED);
            	finish();
            }
        });
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SelectImageView leaves its choice in app.selectimagename. The text lands in the same box
        // that saveGeneralVariables copies into captionstring, so it is kept only if OK is
        // pressed.
        if (requestCode == SELECT_IMAGE_VIEW && resultCode == RESULT_OK) {
        	EditText textbox = (EditText) findViewById(R.id.othercaption);
        	textbox.setText (app.selectimagename);
        }
    }
	
	/**
	 * Sets which General rows appear, per control type. Each branch sets all five rows explicitly,
	 * so the result does not depend on the layout's defaults.
	 */
	public void showHideGeneralVariables () {
		if (formresource != null) {
			// Caption-bearing controls pick a data field and a caption source. The custom caption
			// box shows only when the stored caption source is 2.
			if (formresource [RESOURCE_TYPE] == app.BUTTON_RSC || formresource [RESOURCE_TYPE] == app.POPUP_TRIG_RSC ||
				formresource [RESOURCE_TYPE] == app.LABEL_RSC || formresource [RESOURCE_TYPE] == app.TAB_RSC ||
				formresource [RESOURCE_TYPE] == app.CHECKBOX_RSC) {
				LinearLayout templayout = (LinearLayout) findViewById(R.id.layoutDataSource);
				templayout.setVisibility(View.VISIBLE);
				templayout = (LinearLayout) findViewById(R.id.layoutCaptionSource);
				templayout.setVisibility(View.VISIBLE);
				templayout = (LinearLayout) findViewById(R.id.layoutOtherCaption);
				if (formresource [RESOURCE_CAPTIONSOURCE] == 2) {
					templayout.setVisibility(View.VISIBLE);
				}
				else {
					templayout.setVisibility(View.GONE);
				}
				templayout = (LinearLayout) findViewById(R.id.layoutPhotoSource);
				templayout.setVisibility(View.GONE);
				templayout = (LinearLayout) findViewById(R.id.layoutShapeType);
				templayout.setVisibility(View.GONE);
			}
			else if (formresource [RESOURCE_TYPE] == app.FIELD_RSC || formresource [RESOURCE_TYPE] == app.LIST_RSC) {
				LinearLayout templayout = (LinearLayout) findViewById(R.id.layoutDataSource);
				templayout.setVisibility(View.VISIBLE);
				templayout = (LinearLayout) findViewById(R.id.layoutCaptionSource);
				templayout.setVisibility(View.GONE);
				templayout = (LinearLayout) findViewById(R.id.layoutOtherCaption);
				templayout.setVisibility(View.GONE);
				templayout = (LinearLayout) findViewById(R.id.layoutPhotoSource);
				templayout.setVisibility(View.GONE);
				templayout = (LinearLayout) findViewById(R.id.layoutShapeType);
				templayout.setVisibility(View.GONE);
			}
			else if (formresource [RESOURCE_TYPE] == app.IMAGE_RSC) {
				LinearLayout templayout = (LinearLayout) findViewById(R.id.layoutDataSource);
				templayout.setVisibility(View.VISIBLE);
				templayout = (LinearLayout) findViewById(R.id.layoutCaptionSource);
				templayout.setVisibility(View.GONE);
				templayout = (LinearLayout) findViewById(R.id.layoutOtherCaption);
				templayout.setVisibility(View.GONE);
				templayout = (LinearLayout) findViewById(R.id.layoutPhotoSource);
				templayout.setVisibility(View.GONE);
				templayout = (LinearLayout) findViewById(R.id.layoutShapeType);
				templayout.setVisibility(View.GONE);
			}
			else if (formresource [RESOURCE_TYPE] == app.SHAPE_RSC) {
				LinearLayout templayout = (LinearLayout) findViewById(R.id.layoutDataSource);
				templayout.setVisibility(View.GONE);
				templayout = (LinearLayout) findViewById(R.id.layoutCaptionSource);
				templayout.setVisibility(View.GONE);
				templayout = (LinearLayout) findViewById(R.id.layoutOtherCaption);
				templayout.setVisibility(View.GONE);
				templayout = (LinearLayout) findViewById(R.id.layoutPhotoSource);
				templayout.setVisibility(View.GONE);
				templayout = (LinearLayout) findViewById(R.id.layoutShapeType);
				templayout.setVisibility(View.VISIBLE);
			}
			else if (formresource [RESOURCE_TYPE] == app.PICTURE_RSC) {
				LinearLayout templayout = (LinearLayout) findViewById(R.id.layoutDataSource);
				templayout.setVisibility(View.VISIBLE);
				templayout = (LinearLayout) findViewById(R.id.layoutCaptionSource);
				templayout.setVisibility(View.VISIBLE);
				TextView textview = (TextView) findViewById(R.id.captionsourcelabel);
				textview.setText ("Image File Source:");
				RadioButton rbutton = (RadioButton) findViewById(R.id.captionfieldname);
				rbutton.setVisibility(View.GONE);
				templayout = (LinearLayout) findViewById(R.id.layoutOtherCaption);
				if (formresource [RESOURCE_CAPTIONSOURCE] == 2) {
					templayout.setVisibility(View.VISIBLE);
					templayout = (LinearLayout) findViewById(R.id.layoutPhotoSource);
					templayout.setVisibility(View.VISIBLE);
					TextView textlabel = (TextView) findViewById(R.id.othercaptionlabel);
					textlabel.setText ("Specify Image File:");
				}
				else {
					templayout.setVisibility(View.GONE);
					templayout = (LinearLayout) findViewById(R.id.layoutPhotoSource);
					templayout.setVisibility(View.GONE);
				}
				Button pickimage = (Button) findViewById(R.id.selectphoto);
				pickimage.setOnClickListener(photoPickerClick);
				templayout = (LinearLayout) findViewById(R.id.layoutShapeType);
				templayout.setVisibility(View.GONE);
			}
		}
        // These listeners are attached after the type checks and even when formresource is null.
        // Toggling any of the three caption options re-runs the visibility rule in
        // captionSourceChange.
        RadioButton rb = (RadioButton) findViewById(R.id.captionfieldname);
        rb.setOnClickListener(captionSourceChange);
        rb = (RadioButton) findViewById(R.id.captionfieldvalue);
        rb.setOnClickListener(captionSourceChange);
        rb = (RadioButton) findViewById(R.id.captionothervalue);
        rb.setOnClickListener(captionSourceChange);
	}

    /**
     * The custom caption box, and for a picture the photo picker row, is shown only while the
     * "other" option is checked.
     */
    View.OnClickListener captionSourceChange = new View.OnClickListener() {
        public void onClick(View view) {
        	// It tests the "other" button rather than the clicked view, so clicks on any of the
        	// three buttons give the same outcome.
        	RadioButton rb = (RadioButton)findViewById(R.id.captionothervalue);
        	LinearLayout templayout = (LinearLayout) findViewById(R.id.layoutOtherCaption);
            if (rb.isChecked()) {
            	templayout.setVisibility(View.VISIBLE);
            }
            else {
            	templayout.setVisibility(View.GONE);
            }
            // Copying the box's visibility keeps the photo picker row shown and hidden together
            // with the name box for pictures.
            if (formresource [RESOURCE_TYPE] == app.PICTURE_RSC)
            	findViewById(R.id.layoutPhotoSource).setVisibility(templayout.getVisibility());
        }
    };

    View.OnClickListener photoPickerClick = new View.OnClickListener() {
        public void onClick(View view) {
        	// Seeds app.selectimagename with the text already typed, so the picker can start from
        	// it. onActivityResult reads the same field back.
        	EditText textbox = (EditText) findViewById(R.id.othercaption);
        	app.selectimagename = textbox.getText ().toString ();
        	Intent myintent = new Intent (ControlPropertiesView.this, SelectImageView.class);
        	startActivityForResult(myintent, SELECT_IMAGE_VIEW);
        }
    };
	
	/**
	 * Fills the General widgets from formresource. It builds the data source list for every type
	 * except shapes, then checks the caption or shape radio button that matches the stored value.
	 */
	public void loadGeneralVariables () {
		if (formresource [RESOURCE_TYPE] == app.BUTTON_RSC || formresource [RESOURCE_TYPE] == app.POPUP_TRIG_RSC ||
			formresource [RESOURCE_TYPE] == app.LABEL_RSC || formresource [RESOURCE_TYPE] == app.TAB_RSC ||
			formresource [RESOURCE_TYPE] == app.CHECKBOX_RSC) {
			BuildArrayAndSelectField ();
			if (formresource [RESOURCE_CAPTIONSOURCE] == 0) {
				RadioButton rbutton = (RadioButton)findViewById(R.id.captionfieldname);
				rbutton.setChecked(true);
			}
			else if (formresource [RESOURCE_CAPTIONSOURCE] == 1) {
				RadioButton rbutton = (RadioButton)findViewById(R.id.captionfieldvalue);
				rbutton.setChecked(true);
			}
			else {
				RadioButton rbutton = (RadioButton)findViewById(R.id.captionothervalue);
				rbutton.setChecked(true);
				EditText textbox = (EditText)findViewById(R.id.othercaption);
				textbox.setText(captionstring);
			}
		}
		else if (formresource [RESOURCE_TYPE] == app.FIELD_RSC || formresource [RESOURCE_TYPE] == app.LIST_RSC) {
			BuildArrayAndSelectField ();
		}
		else if (formresource [RESOURCE_TYPE] == app.IMAGE_RSC) {
			BuildArrayAndSelectField ();
		}
		else if (formresource [RESOURCE_TYPE] == app.SHAPE_RSC) {
			// 0 checks line and 1 checks rectangle. Any other value checks neither, and a later
			// save then stores 1, because the save stores 1 whenever line is unchecked.
			if (formresource [RESOURCE_CAPTIONSOURCE] == 0) {
				RadioButton lineshapetype = (RadioButton)findViewById(R.id.lineshapetype);
				lineshapetype.setChecked(true);
			}
			else if (formresource [RESOURCE_CAPTIONSOURCE] == 1) {
				RadioButton rectshapetype = (RadioButton)findViewById(R.id.rectangleshapetype);
				rectshapetype.setChecked(true);
			}
		}
		else if (formresource [RESOURCE_TYPE] == app.PICTURE_RSC) {
			BuildArrayAndSelectField ();
			if (formresource [RESOURCE_CAPTIONSOURCE] == 0) {
				RadioButton rbutton = (RadioButton)findViewById(R.id.captionfieldname);
				rbutton.setChecked(true);
			}
			else if (formresource [RESOURCE_CAPTIONSOURCE] == 1) {
				RadioButton rbutton = (RadioButton)findViewById(R.id.captionfieldvalue);
				rbutton.setChecked(true);
			}
			else {
				RadioButton rbutton = (RadioButton)findViewById(R.id.captionothervalue);
				rbutton.setChecked(true);
				EditText textbox = (EditText)findViewById(R.id.othercaption);
				textbox.setText(captionstring);
			}
		}
	}
	
	/**
	 * Copies the General widgets into formresource. A selection of -1 means the spinner has no
	 * item selected, for instance when no field of an eligible type exists, and -1 is then stored
	 * as the data source.
	 */
	public void saveGeneralVariables () {
		Spinner datasourceselect = (Spinner) findViewById(R.id.datasource);
		int selection = datasourceselect.getSelectedItemPosition();
		if (formresource [RESOURCE_TYPE] == app.BUTTON_RSC || formresource [RESOURCE_TYPE] == app.POPUP_TRIG_RSC ||
			formresource [RESOURCE_TYPE] == app.LABEL_RSC || formresource [RESOURCE_TYPE] == app.TAB_RSC ||
			formresource [RESOURCE_TYPE] == app.CHECKBOX_RSC) {
			if (selection != -1) {
				// The spinner position is translated back to a field number. If fields 0 and 2
				// were the eligible ones, position 1 stores field 2.
				formresource [RESOURCE_DATASOURCE] = fieldnumsarray [selection];
			}
			else {
				formresource [RESOURCE_DATASOURCE] = -1;
			}
			// Each option is tested on its own. If none is checked, the stored caption source is
			// left as it was, and captionstring changes only when "other" is checked.
			RadioButton rbutton = (RadioButton)findViewById(R.id.captionfieldname);
			if (rbutton.isChecked()) {
				formresource [RESOURCE_CAPTIONSOURCE] = 0;
			}
			rbutton = (RadioButton)findViewById(R.id.captionfieldvalue);
			if (rbutton.isChecked()) {
				formresource [RESOURCE_CAPTIONSOURCE] = 1;
			}
			rbutton = (RadioButton)findViewById(R.id.captionothervalue);
			if (rbutton.isChecked()) {
				formresource [RESOURCE_CAPTIONSOURCE] = 2;
				EditText textbox = (EditText)findViewById(R.id.othercaption);
				captionstring = textbox.getText().toString();
			}
		}
		else if (formresource [RESOURCE_TYPE] == app.FIELD_RSC || formresource [RESOURCE_TYPE] == app.LIST_RSC) {
			if (selection != -1) {
				formresource [RESOURCE_DATASOURCE] = fieldnumsarray [selection];
			}
			else {
				formresource [RESOURCE_DATASOURCE] = -1;
			}
		}
		else if (formresource [RESOURCE_TYPE] == app.IMAGE_RSC) {
			if (selection != -1) {
				formresource [RESOURCE_DATASOURCE] = fieldnumsarray [selection];
			}
			else {
				formresource [RESOURCE_DATASOURCE] = -1;
			}
		}
		else if (formresource [RESOURCE_TYPE] == app.SHAPE_RSC) {
			// Anything other than a checked line option is stored as 1, so a pair with neither
			// option checked becomes a rectangle.
			RadioButton type = (RadioButton)findViewById(R.id.lineshapetype);
			if (type.isChecked()) {
				formresource [RESOURCE_CAPTIONSOURCE] = 0;
			}
			else {
				formresource [RESOURCE_CAPTIONSOURCE] = 1;
			}
		}
		else if (formresource [RESOURCE_TYPE] == app.PICTURE_RSC) {
			if (selection != -1) {
				formresource [RESOURCE_DATASOURCE] = fieldnumsarray [selection];
			}
			else {
				formresource [RESOURCE_DATASOURCE] = -1;
			}
			RadioButton rbutton = (RadioButton)findViewById(R.id.captionfieldname);
			if (rbutton.isChecked()) {
				formresource [RESOURCE_CAPTIONSOURCE] = 0;
			}
			rbutton = (RadioButton)findViewById(R.id.captionfieldvalue);
			if (rbutton.isChecked()) {
				formresource [RESOURCE_CAPTIONSOURCE] = 1;
			}
			rbutton = (RadioButton)findViewById(R.id.captionothervalue);
			if (rbutton.isChecked()) {
				formresource [RESOURCE_CAPTIONSOURCE] = 2;
				EditText textbox = (EditText)findViewById(R.id.othercaption);
				captionstring = textbox.getText().toString();
			}
		}
	}
	
	/**
	 * Shapes use start and end coordinates, and every other type uses origin plus width and
	 * height. The two sets of rows are shown in turn, never together.
	 */
	public void showHideLayoutVariables () {
		if (formresource != null) {
			LinearLayout templayout = (LinearLayout)findViewById(R.id.layoutLeftTop);
			if (formresource[RESOURCE_TYPE] == app.SHAPE_RSC) {
				templayout.setVisibility(View.GONE);
			}
			else {
				templayout.setVisibility(View.VISIBLE);
			}
			
			templayout = (LinearLayout)findViewById(R.id.layoutXY);
			if (formresource[RESOURCE_TYPE] == app.SHAPE_RSC) {
				templayout.setVisibility(View.VISIBLE);
			}
			else {
				templayout.setVisibility(View.GONE);
			}
			
			// The line-count row is hidden for every type.
			templayout = (LinearLayout)findViewById(R.id.layoutNumLines);
			templayout.setVisibility(View.GONE);
			
			templayout = (LinearLayout)findViewById(R.id.layoutWidth);
			if (formresource[RESOURCE_TYPE] == app.SHAPE_RSC) {
				templayout.setVisibility(View.GONE);
			}
			else {
				templayout.setVisibility(View.VISIBLE);
			}
			
			templayout = (LinearLayout)findViewById(R.id.layoutHeight);
			if (formresource[RESOURCE_TYPE] == app.SHAPE_RSC) {
				templayout.setVisibility(View.GONE);
			}
			else {
				templayout.setVisibility(View.VISIBLE);
			}
			
			// Only pictures offer the scale or crop choice, matching the RESOURCE_SCALING handling
			// in the layout load and save.
			templayout = (LinearLayout)findViewById(R.id.layoutImageScaling);
			if (formresource[RESOURCE_TYPE] == app.PICTURE_RSC) {
				templayout.setVisibility(View.VISIBLE);
			}
			else {
				templayout.setVisibility(View.GONE);
			}
			
		}
	}
	
	public void loadLayoutVariables () {
		// For shapes the width and height slots hold the end point, so all four values go into the
		// start and end boxes.
		if (formresource [RESOURCE_TYPE] == app.SHAPE_RSC) {
			EditText textbox = (EditText)findViewById(R.id.startx);
			// Boxing to Integer gives toString. Example: a stored x of 12 appears as "12".
			Integer tempint = formresource[RESOURCE_X];
			textbox.setText(tempint.toString());
			textbox = (EditText)findViewById(R.id.starty);
			textbox.setText(((Integer)formresource[RESOURCE_Y]).toString());
			textbox = (EditText)findViewById(R.id.endx);
			textbox.setText(((Integer)formresource[RESOURCE_WIDTHX2]).toString());
			textbox = (EditText)findViewById(R.id.endy);
			textbox.setText(((Integer)formresource[RESOURCE_HEIGHTY2]).toString());
		}
		else {
			EditText textbox = (EditText)findViewById(R.id.leftorigin);
			Integer tempint = formresource[RESOURCE_X];
			textbox.setText(tempint.toString());
			textbox = (EditText)findViewById(R.id.toporigin);
			textbox.setText(((Integer)formresource[RESOURCE_Y]).toString());
			textbox = (EditText)findViewById(R.id.width);
			textbox.setText(((Integer)formresource[RESOURCE_WIDTHX2]).toString());
			textbox = (EditText)findViewById(R.id.height);
			textbox.setText(((Integer)formresource[RESOURCE_HEIGHTY2]).toString());
			if (formresource [RESOURCE_TYPE] == app.PICTURE_RSC) {
				// 1 checks scale; any other value, including 0, checks crop.
				if (formresource [RESOURCE_SCALING] == 1) {
					RadioButton rb = (RadioButton) findViewById(R.id.scaleimage);
					rb.setChecked(true);
				}
				else {
					RadioButton rb = (RadioButton) findViewById(R.id.cropimage);
					rb.setChecked(true);
				}
			}
		}
	}
	
	/**
	 * Reads the four coordinate boxes back through atoi, so an empty box or a non-numeric one
	 * stores 0.
	 */
	public void saveLayoutVariables () {
		String tempstring;
		if (formresource[RESOURCE_TYPE] == app.SHAPE_RSC) {
			EditText textbox = (EditText)findViewById(R.id.startx);
			tempstring = textbox.getText().toString();
			formresource[RESOURCE_X] = atoi(tempstring);
			textbox = (EditText)findViewById(R.id.starty);
			tempstring = textbox.getText().toString();
			formresource[RESOURCE_Y] = atoi(tempstring);
			textbox = (EditText)findViewById(R.id.endx);
			tempstring = textbox.getText().toString();
			formresource[RESOURCE_WIDTHX2] = atoi(tempstring);
			textbox = (EditText)findViewById(R.id.endy);
			tempstring = textbox.getText().toString();
			formresource[RESOURCE_HEIGHTY2] = atoi(tempstring);
		}
		else {
			EditText textbox = (EditText)findViewById(R.id.leftorigin);
			tempstring = textbox.getText().toString();
			formresource[RESOURCE_X] = atoi(tempstring);
			textbox = (EditText)findViewById(R.id.toporigin);
			tempstring = textbox.getText().toString();
			formresource[RESOURCE_Y] = atoi(tempstring);
			textbox = (EditText)findViewById(R.id.width);
			tempstring = textbox.getText().toString();
			formresource[RESOURCE_WIDTHX2] = atoi(tempstring);
			textbox = (EditText)findViewById(R.id.height);
			tempstring = textbox.getText().toString();
			formresource[RESOURCE_HEIGHTY2] = atoi(tempstring);
			if (formresource [RESOURCE_TYPE] == app.PICTURE_RSC) {
				// Scale checked stores 1, otherwise 0, the same encoding that loadLayoutVariables
				// reads.
				RadioButton rb = (RadioButton) findViewById(R.id.scaleimage);
				if (rb.isChecked()) {
					formresource[RESOURCE_SCALING] = 1;
				}
				else {
					formresource[RESOURCE_SCALING] = 0;
				}
			}
		}
	}
	
	/**
	 * Sets which Attributes rows appear, per control type. The two colour buttons are wired before
	 * the type checks, so they work even when formresource is null.
	 */
	public void showHideAttributesVariables () {
		LinearLayout layoutFont = (LinearLayout)findViewById(R.id.layoutFont);
		LinearLayout layoutTextColor = (LinearLayout)findViewById(R.id.layoutTextColor);
		LinearLayout layoutBackgroundColor = (LinearLayout)findViewById(R.id.layoutBackgroundColor);
		LinearLayout layoutFrame = (LinearLayout)findViewById(R.id.layoutFrame);
		LinearLayout layoutVisibility = (LinearLayout)findViewById(R.id.layoutVisibility);
		LinearLayout layoutVisibleConditionalField = (LinearLayout)findViewById(R.id.layoutVisibleConditionalField);
		LinearLayout layoutEditable = (LinearLayout)findViewById(R.id.layoutEditable);
		LinearLayout layoutTabActive = (LinearLayout)findViewById(R.id.layoutTabActive);
		LinearLayout layoutTabDirection = (LinearLayout)findViewById(R.id.layoutTabDirection);
		LinearLayout layoutJustify = (LinearLayout)findViewById(R.id.layoutJustify);
		LinearLayout layoutKeyboardType = (LinearLayout)findViewById(R.id.layoutKeyboardType);
		Button colorbutton = (Button)findViewById(R.id.settextcolor);
		colorbutton.setOnClickListener(TextColorPress);
		Button bgcolorbutton = (Button)findViewById(R.id.setbackgroundcolor);
		bgcolorbutton.setOnClickListener(BackgroundColorPress);
		LinearLayout layoutAutoCaps = (LinearLayout)findViewById(R.id.layoutAutoCaps);
		LinearLayout layoutBorder = (LinearLayout)findViewById(R.id.layoutBorder);
		if (formresource != null) {
			// Buttons show font, both colours, frame and visibility. The editable, tab, justify,
			// keyboard, auto-caps and border rows are hidden.
			if (formresource[RESOURCE_TYPE] == app.BUTTON_RSC) {
				layoutFont.setVisibility(View.VISIBLE);
				layoutTextColor.setVisibility(View.VISIBLE);
				layoutBackgroundColor.setVisibility(View.VISIBLE);
				layoutFrame.setVisibility(View.VISIBLE);
				layoutVisibility.setVisibility(View.VISIBLE);
				// A visibility of 2 means conditional. Only then is the row for choosing the
				// controlling field shown.
				if (formresource[RESOURCE_VISIBLE] == 2) {
					layoutVisibleConditionalField.setVisibility(View.VISIBLE);
				}
				else {
					layoutVisibleConditionalField.setVisibility(View.GONE);
				}
				layoutEditable.setVisibility(View.GONE);
				layoutTabActive.setVisibility(View.GONE);
				layoutTabDirection.setVisibility(View.GONE);
				layoutJustify.setVisibility(View.GONE);
				layoutKeyboardType.setVisibility(View.GONE);
				layoutAutoCaps.setVisibility(View.GONE);
				layoutBorder.setVisibility(View.GONE);
			}
			else if (formresource[RESOURCE_TYPE] == app.POPUP_TRIG_RSC || formresource[RESOURCE_TYPE] == app.CHECKBOX_RSC) {
				layoutFont.setVisibility(View.VISIBLE);
				layoutTextColor.setVisibility(View.VISIBLE);
				layoutBackgroundColor.setVisibility(View.GONE);
				layoutFrame.setVisibility(View.GONE);
				layoutVisibility.setVisibility(View.VISIBLE);
				if (formresource[RESOURCE_VISIBLE] == 2) {
					layoutVisibleConditionalField.setVisibility(View.VISIBLE);
				}
				else {
					layoutVisibleConditionalField.setVisibility(View.GONE);
				}
				layoutEditable.setVisibility(View.VISIBLE);
				layoutTabActive.setVisibility(View.GONE);
				layoutTabDirection.setVisibility(View.GONE);
				layoutJustify.setVisibility(View.GONE);
				layoutKeyboardType.setVisibility(View.GONE);
				layoutAutoCaps.setVisibility(View.GONE);
				layoutBorder.setVisibility(View.GONE);
			}
			else if (formresource[RESOURCE_TYPE] == app.TAB_RSC) {
				layoutFont.setVisibility(View.VISIBLE);
				layoutTextColor.setVisibility(View.VISIBLE);
				layoutBackgroundColor.setVisibility(View.GONE);
				layoutFrame.setVisibility(View.GONE);
				layoutVisibility.setVisibility(View.VISIBLE);
				if (formresource[RESOURCE_VISIBLE] == 2) {
					layoutVisibleConditionalField.setVisibility(View.VISIBLE);
				}
				else {
					layoutVisibleConditionalField.setVisibility(View.GONE);
				}
				layoutEditable.setVisibility(View.GONE);
				layoutTabActive.setVisibility(View.VISIBLE);
				layoutTabDirection.setVisibility(View.VISIBLE);
				layoutJustify.setVisibility(View.GONE);
				layoutKeyboardType.setVisibility(View.GONE);
				layoutAutoCaps.setVisibility(View.GONE);
				layoutBorder.setVisibility(View.GONE);
			}
			else if (formresource[RESOURCE_TYPE] == app.LABEL_RSC) {
				layoutFont.setVisibility(View.VISIBLE);
				layoutTextColor.setVisibility(View.VISIBLE);
				layoutBackgroundColor.setVisibility(View.GONE);
				layoutFrame.setVisibility(View.GONE);
				layoutVisibility.setVisibility(View.VISIBLE);
				if (formresource[RESOURCE_VISIBLE] == 2) {
					layoutVisibleConditionalField.setVisibility(View.VISIBLE);
				}
				else {
					layoutVisibleConditionalField.setVisibility(View.GONE);
				}
				layoutEditable.setVisibility(View.GONE);
				layoutTabActive.setVisibility(View.GONE);
				layoutTabDirection.setVisibility(View.GONE);
				layoutJustify.setVisibility(View.VISIBLE);
				layoutKeyboardType.setVisibility(View.GONE);
				layoutAutoCaps.setVisibility(View.GONE);
				layoutBorder.setVisibility(View.GONE);
			}
			else if (formresource[RESOURCE_TYPE] == app.LIST_RSC) {
				layoutFont.setVisibility(View.VISIBLE);
				layoutTextColor.setVisibility(View.VISIBLE);
				layoutBackgroundColor.setVisibility(View.VISIBLE);
				layoutFrame.setVisibility(View.GONE);
				layoutVisibility.setVisibility(View.VISIBLE);
				if (formresource[RESOURCE_VISIBLE] == 2) {
					layoutVisibleConditionalField.setVisibility(View.VISIBLE);
				}
				else {
					layoutVisibleConditionalField.setVisibility(View.GONE);
				}
				layoutEditable.setVisibility(View.VISIBLE);
				layoutTabActive.setVisibility(View.GONE);
				layoutTabDirection.setVisibility(View.GONE);
				layoutJustify.setVisibility(View.GONE);
				layoutKeyboardType.setVisibility(View.GONE);
				layoutAutoCaps.setVisibility(View.GONE);
				layoutBorder.setVisibility(View.GONE);
			}
			else if (formresource[RESOURCE_TYPE] == app.FIELD_RSC) {
				layoutFont.setVisibility(View.VISIBLE);
				layoutTextColor.setVisibility(View.VISIBLE);
				layoutBackgroundColor.setVisibility(View.VISIBLE);
				layoutFrame.setVisibility(View.GONE);
				layoutVisibility.setVisibility(View.VISIBLE);
				if (formresource[RESOURCE_VISIBLE] == 2) {
					layoutVisibleConditionalField.setVisibility(View.VISIBLE);
				}
				else {
					layoutVisibleConditionalField.setVisibility(View.GONE);
				}
				layoutEditable.setVisibility(View.VISIBLE);
				layoutTabActive.setVisibility(View.GONE);
				layoutTabDirection.setVisibility(View.GONE);
				layoutJustify.setVisibility(View.VISIBLE);
				layoutKeyboardType.setVisibility(View.VISIBLE);
				layoutAutoCaps.setVisibility(View.VISIBLE);
				layoutBorder.setVisibility(View.VISIBLE);
			}
			else if (formresource[RESOURCE_TYPE] == app.IMAGE_RSC || formresource[RESOURCE_TYPE] == app.PICTURE_RSC) {
				layoutFont.setVisibility(View.GONE);
				layoutTextColor.setVisibility(View.GONE);
				layoutBackgroundColor.setVisibility(View.GONE);
				layoutFrame.setVisibility(View.GONE);
				layoutVisibility.setVisibility(View.VISIBLE);
				if (formresource[RESOURCE_VISIBLE] == 2) {
					layoutVisibleConditionalField.setVisibility(View.VISIBLE);
				}
				else {
					layoutVisibleConditionalField.setVisibility(View.GONE);
				}
				layoutEditable.setVisibility(View.GONE);
				layoutTabActive.setVisibility(View.GONE);
				layoutTabDirection.setVisibility(View.GONE);
				layoutJustify.setVisibility(View.GONE);
				layoutKeyboardType.setVisibility(View.GONE);
				layoutAutoCaps.setVisibility(View.GONE);
				layoutBorder.setVisibility(View.GONE);
			}
			else if (formresource[RESOURCE_TYPE] == app.SHAPE_RSC) {
				layoutFont.setVisibility(View.GONE);
				layoutTextColor.setVisibility(View.GONE);
				layoutBackgroundColor.setVisibility(View.VISIBLE);
				layoutFrame.setVisibility(View.GONE);
				layoutVisibility.setVisibility(View.VISIBLE);
				if (formresource[RESOURCE_VISIBLE] == 2) {
					layoutVisibleConditionalField.setVisibility(View.VISIBLE);
				}
				else {
					layoutVisibleConditionalField.setVisibility(View.GONE);
				}
				layoutEditable.setVisibility(View.GONE);
				layoutTabActive.setVisibility(View.GONE);
				layoutTabDirection.setVisibility(View.GONE);
				layoutJustify.setVisibility(View.GONE);
				layoutKeyboardType.setVisibility(View.GONE);
				layoutAutoCaps.setVisibility(View.GONE);
				layoutBorder.setVisibility(View.GONE);
				TextView colorlabel = (TextView) findViewById(R.id.textcolorlabel);
				colorlabel.setText ("Color");
				colorbutton.setText("Set Color");
			}
		}
	}
	
	View.OnClickListener TextColorPress = new View.OnClickListener() {

		// Opens the picker at the current text colour, fully opaque. textColorClose applies the
		// result.
		public void onClick(View view) {
			HanDBaseApp application = (HanDBaseApp) getApplication();
			ColorPickerDialog getColor = new ColorPickerDialog(ControlPropertiesView.this);
			getColor.setCurrentValue(Color.argb(255, textredcolor, textgreencolor, textbluecolor));
			getColor.setDoneListener(textColorClose);
			getColor.show();
		}
	};
		
	public ColorPickerDialog.OnDoneButtonListener textColorClose = new ColorPickerDialog.OnDoneButtonListener() {

		// A cancelled value of 0 means the pick was accepted. The fields and the button swatch
		// change, but formresource gets the colour only when saveAttributesVariables runs.
		public void donepress(int newval, int cancelled) {
			if (cancelled == 0) {
				textredcolor = Color.red(newval);
				textbluecolor = Color.blue(newval);
				textgreencolor = Color.green(newval);
				Button textcolor = (Button) findViewById(R.id.settextcolor);
				textcolor.setBackgroundColor(Color.argb(255, textredcolor, textgreencolor, textbluecolor));
			}
		}
	};
		
	View.OnClickListener BackgroundColorPress = new View.OnClickListener() {

		// Opens the picker at the current background colour, fully opaque. backgroundColorClose
		// applies the result.
		public void onClick(View view) {
			HanDBaseApp application = (HanDBaseApp) getApplication();
			ColorPickerDialog getColor = new ColorPickerDialog(ControlPropertiesView.this);
			getColor.setCurrentValue(Color.argb(255, bgredcolor, bggreencolor, bgbluecolor));
			getColor.setDoneListener(backgroundColorClose);
			getColor.show();
		}
	};
		
	public ColorPickerDialog.OnDoneButtonListener backgroundColorClose = new ColorPickerDialog.OnDoneButtonListener() {

		// On an accepted pick, updates the background fields and repaints the button. formresource
		// is written later by saveAttributesVariables.
		public void donepress(int newval, int cancelled) {
			if (cancelled == 0) {
				bgredcolor = Color.red(newval);
				bgbluecolor = Color.blue(newval);
				bggreencolor = Color.green(newval);
				Button bgcolor = (Button) findViewById(R.id.setbackgroundcolor);
				bgcolor.setBackgroundColor(Color.argb(255, bgredcolor, bggreencolor, bgbluecolor));
			}
		}
	};
	
	View.OnClickListener ColorPress = new View.OnClickListener() {

		// Opens the picker at the form colour held in the form colour fields. colorClose applies
		// the result.
		public void onClick(View view) {
			ColorPickerDialog getColor = new ColorPickerDialog(ControlPropertiesView.this);
			getColor.setCurrentValue(Color.argb(255, formredcolor, formgreencolor, formbluecolor));
			getColor.setDoneListener(colorClose);
			getColor.show();
		}
	};
		
	public ColorPickerDialog.OnDoneButtonListener colorClose = new ColorPickerDialog.OnDoneButtonListener() {

		// On an accepted pick, stores the form colour components and paints the setformcolor
		// button with them.
		public void donepress(int newval, int cancelled) {
			if (cancelled == 0) {
				formredcolor = Color.red(newval);
				formbluecolor = Color.blue(newval);
				formgreencolor = Color.green(newval);
				Button formcolor = (Button) findViewById(R.id.setformcolor);
				formcolor.setBackgroundColor(Color.argb(255, formredcolor, formgreencolor, formbluecolor));
			}
		}
	};
	
	public AdapterView.OnItemSelectedListener formTitleSelected = new AdapterView.OnItemSelectedListener() {
		// The custom title box and its label show only when the chosen position equals
		// app.OTHER_TITLE_MODE, and are hidden for any other position.
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			EditText othertitle = (EditText) findViewById(R.id.otherformtitle);
			TextView othertitlelabel = (TextView) findViewById(R.id.otherformtitlelabel);
			if (position == app.OTHER_TITLE_MODE) {
				othertitlelabel.setVisibility(View.VISIBLE);
				othertitle.setVisibility(View.VISIBLE);
			}
			else {
				othertitlelabel.setVisibility(View.GONE);
				othertitle.setVisibility(View.GONE);
			}
		}
		public void onNothingSelected(AdapterView<?> parentView) {            }
	};
		
	/**
	 * A File used as a folder handle. buildDatabaseList and BuildOtherFormList create one for the
	 * HanDBase directory on external storage.
	 */
	class Folder extends File {
		  
		private boolean isParent;

		public Folder(File file) {
			super(file.getAbsolutePath());
		}
		
		/**
		 * Builds the folder from the given file's parent directory and marks it as a parent entry.
		 */
		public Folder(File file, boolean isParent) {
			super(file.getParent());
			this.isParent = true;
		}

		public Folder(String path) {
			super(path);
		}
	}
		
	View.OnClickListener visibilityChanged = new View.OnClickListener() {

		// Shows the controlling-field row only while "visible conditionally" is checked. Any of
		// the three visibility buttons triggers the same check.
		public void onClick(View view) {
			RadioButton button = (RadioButton)findViewById(R.id.visibleyes);
			RadioButton visibleconditionally = (RadioButton)findViewById(R.id.visibleconditionally);
			RadioButton button1 = (RadioButton)findViewById(R.id.visibleno);
			Spinner spinner = (Spinner)findViewById(R.id.visibleconditionalfield);
			LinearLayout layoutVisibleConditionalField = (LinearLayout)findViewById(R.id.layoutVisibleConditionalField);
			if (visibleconditionally.isChecked()) {
				layoutVisibleConditionalField.setVisibility(View.VISIBLE);
			}
			else {
				layoutVisibleConditionalField.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Paints the colour buttons from the colour fields rather than from formresource, so picks
	 * made earlier in this session still show after a tab switch.
	 */
	public void loadAttributesVariables () {
		Button textcolor = (Button) findViewById(R.id.setbackgroundcolor);
		textcolor.setBackgroundColor(Color.argb(255, bgredcolor, bggreencolor, bgbluecolor));
		textcolor = (Button) findViewById(R.id.settextcolor);
		textcolor.setBackgroundColor(Color.argb(255, textredcolor, textgreencolor, textbluecolor));
		Spinner font = (Spinner) findViewById(R.id.font);
		Spinner frame = (Spinner) findViewById(R.id.frame);
		RadioGroup group = (RadioGroup) findViewById(R.id.visibility);
		RadioButton visibleyes = (RadioButton)findViewById(R.id.visibleyes);
		RadioButton visibleconditionally = (RadioButton)findViewById(R.id.visibleconditionally);
		RadioButton visibleno = (RadioButton)findViewById(R.id.visibleno);
		Spinner visibleconditionalfield = (Spinner)findViewById(R.id.visibleconditionalfield);
		CheckBox editableCheck = (CheckBox)findViewById(R.id.editableCheck);
		CheckBox tabActiveCheck = (CheckBox)findViewById(R.id.tabActiveCheck);
		Spinner tabdirection = (Spinner)findViewById(R.id.tabdirection);
		Spinner justify = (Spinner) findViewById(R.id.justify);
		RadioGroup group1 = (RadioGroup) findViewById(R.id.keyboardtype);
		RadioButton alphabetickeyboard = (RadioButton)findViewById(R.id.alphabetickeyboard);
		RadioButton numerickeyboard = (RadioButton)findViewById(R.id.numerickeyboard);
		CheckBox autocapscheck = (CheckBox)findViewById(R.id.autocapscheck);
		CheckBox bordercheck = (CheckBox)findViewById(R.id.bordercheck);
		// The full field list must be in the spinner before the setSelection calls below, because
		// a position can only be selected once items exist.
		setupConditionalVisibleFieldList ();
		visibleyes.setOnClickListener(visibilityChanged);
		visibleno.setOnClickListener(visibilityChanged);
		visibleconditionally.setOnClickListener(visibilityChanged);
		if (formresource[RESOURCE_TYPE] == app.BUTTON_RSC) {
			// For buttons the stored font is used directly as a spinner position, 0 to 3, and
			// app.largeBoldFont, as the save stores position 3, is shown at position 3.
			if (formresource [RESOURCE_FONT] >= 0 && formresource [RESOURCE_FONT] < 4) {
				font.setSelection(formresource [RESOURCE_FONT]);
			}
			else if (formresource [RESOURCE_FONT] == app.largeBoldFont) {
				font.setSelection(3);
			}
			// A frame value outside 0 to 3 leaves the spinner at its default.
			if (formresource [RESOURCE_BORDERFRAME] >= 0 && formresource [RESOURCE_BORDERFRAME] < 4) {
				frame.setSelection(formresource [RESOURCE_BORDERFRAME]);
			}
			// 0 checks visible, 1 checks hidden, and any other value checks conditional.
			if (formresource [RESOURCE_VISIBLE] == 0) {
				visibleyes.setChecked(true);
			}
			else if (formresource [RESOURCE_VISIBLE] == 1) {
				visibleno.setChecked(true);
			}
			else {
				visibleconditionally.setChecked(true);
			}
			// The controlling-field spinner lists every field in physical order, so the stored
			// field number is used directly as the position. Values outside 0 to MAX_FIELDS - 1
			// leave the default.
			if (formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] >= 0 && formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] < app.MAX_FIELDS) {
				visibleconditionalfield.setSelection(formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD]);
			}
			if (formresource [RESOURCE_EDITABLE] == 1) {
				editableCheck.setChecked(true);
			}
			else {
				editableCheck.setChecked(false);
			}
		}
		else if (formresource[RESOURCE_TYPE] == app.POPUP_TRIG_RSC || formresource[RESOURCE_TYPE] == app.CHECKBOX_RSC) {
			// Other types restore positions 0 to 2 directly, and app.largeBoldFont maps to
			// position 3. A stored 3, or any other value, leaves the spinner at its default.
			if (formresource [RESOURCE_FONT] >= 0 && formresource [RESOURCE_FONT] < 3) {
				font.setSelection(formresource [RESOURCE_FONT]);
			}
			else if (formresource [RESOURCE_FONT] == app.largeBoldFont) {
				font.setSelection(3);
			}
			if (formresource [RESOURCE_VISIBLE] == 0) {
				visibleyes.setChecked(true);
			}
			else if (formresource [RESOURCE_VISIBLE] == 1) {
				visibleno.setChecked(true);
			}
			else {
				visibleconditionally.setChecked(true);
			}
			if (formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] >= 0 && formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] < app.MAX_FIELDS) {
				visibleconditionalfield.setSelection(formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD]);
			}
			if (formresource [RESOURCE_EDITABLE] == 1) {
				editableCheck.setChecked(true);
			}
			else {
				editableCheck.setChecked(false);
			}
		}
		else if (formresource[RESOURCE_TYPE] == app.TAB_RSC) {
			if (formresource [RESOURCE_FONT] >= 0 && formresource [RESOURCE_FONT] < 3) {
				font.setSelection(formresource [RESOURCE_FONT]);
			}
			else if (formresource [RESOURCE_FONT] == app.largeBoldFont) {
				font.setSelection(3);
			}
			if (formresource [RESOURCE_VISIBLE] == 0) {
				visibleyes.setChecked(true);
			}
			else if (formresource [RESOURCE_VISIBLE] == 1) {
				visibleno.setChecked(true);
			}
			else {
				visibleconditionally.setChecked(true);
			}
			if (formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] >= 0 && formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] < app.MAX_FIELDS) {
				visibleconditionalfield.setSelection(formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD]);
			}
			// Tab active is a 0/1 flag. Only 1 checks the box.
			if (formresource [RESOURCE_TAB_ACTIVE] == 1) {
				tabActiveCheck.setChecked(true);
			}
			else {
				tabActiveCheck.setChecked(false);
			}
			// Tab direction is a spinner position 0 to 3. Other values leave the default.
			if (formresource [RESOURCE_TAB_DIRECTION] >= 0 && formresource [RESOURCE_TAB_DIRECTION] < 4) {
				tabdirection.setSelection(formresource [RESOURCE_TAB_DIRECTION]);
			}
		}
		else if (formresource[RESOURCE_TYPE] == app.LABEL_RSC) {
			if (formresource [RESOURCE_FONT] >= 0 && formresource [RESOURCE_FONT] < 3) {
				font.setSelection(formresource [RESOURCE_FONT]);
			}
			else if (formresource [RESOURCE_FONT] == app.largeBoldFont) {
				font.setSelection(3);
			}
			if (formresource [RESOURCE_VISIBLE] == 0) {
				visibleyes.setChecked(true);
			}
			else if (formresource [RESOURCE_VISIBLE] == 1) {
				visibleno.setChecked(true);
			}
			else {
				visibleconditionally.setChecked(true);
			}
			if (formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] >= 0 && formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] < app.MAX_FIELDS) {
				visibleconditionalfield.setSelection(formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD]);
			}
			// Justification is a spinner position 0 to 2. Other values leave the default.
			if (formresource [RESOURCE_JUSTIFICATION] >= 0 && formresource [RESOURCE_JUSTIFICATION] < 3) {
				justify.setSelection(formresource [RESOURCE_JUSTIFICATION]);
			}
		}
		else if (formresource[RESOURCE_TYPE] == app.LIST_RSC) {
			if (formresource [RESOURCE_FONT] >= 0 && formresource [RESOURCE_FONT] < 3) {
				font.setSelection(formresource [RESOURCE_FONT]);
			}
			else if (formresource [RESOURCE_FONT] == app.largeBoldFont) {
				font.setSelection(3);
			}
			if (formresource [RESOURCE_VISIBLE] == 0) {
				visibleyes.setChecked(true);
			}
			else if (formresource [RESOURCE_VISIBLE] == 1) {
				visibleno.setChecked(true);
			}
			else {
				visibleconditionally.setChecked(true);
			}
			if (formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] >= 0 && formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] < app.MAX_FIELDS) {
				visibleconditionalfield.setSelection(formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD]);
			}
			if (formresource [RESOURCE_EDITABLE] == 1) {
				editableCheck.setChecked(true);
			}
			else {
				editableCheck.setChecked(false);
			}
		}
		else if (formresource[RESOURCE_TYPE] == app.FIELD_RSC) {
			if (formresource [RESOURCE_FONT] >= 0 && formresource [RESOURCE_FONT] < 3) {
				font.setSelection(formresource [RESOURCE_FONT]);
			}
			else if (formresource [RESOURCE_FONT] == app.largeBoldFont) {
				font.setSelection(3);
			}
			if (formresource [RESOURCE_VISIBLE] == 0) {
				visibleyes.setChecked(true);
			}
			else if (formresource [RESOURCE_VISIBLE] == 1) {
				visibleno.setChecked(true);
			}
			else {
				visibleconditionally.setChecked(true);
			}
			if (formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] >= 0 && formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] < app.MAX_FIELDS) {
				visibleconditionalfield.setSelection(formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD]);
			}
			if (formresource [RESOURCE_EDITABLE] == 1) {
				editableCheck.setChecked(true);
			}
			else {
				editableCheck.setChecked(false);
			}
			if (formresource [RESOURCE_JUSTIFICATION] >= 0 && formresource [RESOURCE_JUSTIFICATION] < 3) {
				justify.setSelection(formresource [RESOURCE_JUSTIFICATION]);
			}
			// 0 checks alphabetic, and any other value checks numeric.
			if (formresource [RESOURCE_KEYBOARD_TYPE] == 0) {
				alphabetickeyboard.setChecked(true);
			}
			else {
				numerickeyboard.setChecked(true);
			}
			if (formresource [RESOURCE_AUTOCAP] == 1) {
				autocapscheck.setChecked(true);
			}
			else {
				autocapscheck.setChecked(false);
			}
			// For fields this slot is a border flag, so only 1 checks the box.
			if (formresource [RESOURCE_BORDERFRAME] == 1) {
				bordercheck.setChecked(true);
			}
			else {
				bordercheck.setChecked(false);
			}
		}
		else if (formresource[RESOURCE_TYPE] == app.IMAGE_RSC || formresource[RESOURCE_TYPE] == app.PICTURE_RSC) {
			// Images and pictures store only visibility and its controlling field.
			if (formresource [RESOURCE_VISIBLE] == 0) {
				visibleyes.setChecked(true);
			}
			else if (formresource [RESOURCE_VISIBLE] == 1) {
				visibleno.setChecked(true);
			}
			else {
				visibleconditionally.setChecked(true);
			}
			if (formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] >= 0 && formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] < app.MAX_FIELDS) {
				visibleconditionalfield.setSelection(formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD]);
			}
		}
		else if (formresource[RESOURCE_TYPE] == app.SHAPE_RSC) {
			if (formresource [RESOURCE_VISIBLE] == 0) {
				visibleyes.setChecked(true);
			}
			else if (formresource [RESOURCE_VISIBLE] == 1) {
				visibleno.setChecked(true);
			}
			else {
				visibleconditionally.setChecked(true);
			}
			if (formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] >= 0 && formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] < app.MAX_FIELDS) {
				visibleconditionalfield.setSelection(formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD]);
			}
		}
	}
	
	/**
	 * Fills the controlling-field spinner with every field of the database. The position then
	 * equals the field number, which both load and save rely on.
	 */
	public void setupConditionalVisibleFieldList () {
		BuildFieldList ();
		fieldslistadapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, fieldslist);
		fieldslistadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner visibleconditionalfield = (Spinner) findViewById(R.id.visibleconditionalfield);
        visibleconditionalfield.setAdapter(fieldslistadapter);
	}
	
	public void BuildFieldList () {
		// The list holds exactly app.MAX_FIELDS names, one per field slot, so position i is field
		// i. The native array must hold at least that many entries.
		HanDBaseApp app = (HanDBaseApp)getApplication();
		String [] fieldnamesarr = app.nativeLib.getFieldNamesPhysicalOrder(app.currentdb, 0, 0); 
		fieldslist.clear ();
		for (int i = 0; i < app.MAX_FIELDS; i++) {
			fieldslist.add (fieldnamesarr [i]);
		}
	}
	
	/**
	 * Colours are copied into formresource first, for every type, even where their rows are
	 * hidden. The type-specific widgets follow.
	 */
	public void saveAttributesVariables () {
		formresource[RESOURCE_TEXTCOLOR_R] = textredcolor;
		formresource[RESOURCE_TEXTCOLOR_B] = textbluecolor;
		formresource[RESOURCE_TEXTCOLOR_G] = textgreencolor;
		formresource[RESOURCE_BACKGROUNDCOLOR_R] = bgredcolor;
		formresource[RESOURCE_BACKGROUNDCOLOR_B] = bgbluecolor;
		formresource[RESOURCE_BACKGROUNDCOLOR_G] = bggreencolor;
		Button textcolor = (Button) findViewById(R.id.setbackgroundcolor);
		textcolor.setBackgroundColor(Color.argb(255, bgredcolor, bggreencolor, bgbluecolor));
		textcolor = (Button) findViewById(R.id.settextcolor);
		textcolor.setBackgroundColor(Color.argb(255, textredcolor, textgreencolor, textbluecolor));
		Spinner font = (Spinner) findViewById(R.id.font);
		Spinner frame = (Spinner) findViewById(R.id.frame);
		RadioGroup group = (RadioGroup) findViewById(R.id.visibility);
		RadioButton visibleyes = (RadioButton)findViewById(R.id.visibleyes);
		RadioButton visibleconditionally = (RadioButton)findViewById(R.id.visibleconditionally);
		RadioButton visibleno = (RadioButton)findViewById(R.id.visibleno);
		Spinner visibleconditionalfield = (Spinner)findViewById(R.id.visibleconditionalfield);
		CheckBox editableCheck = (CheckBox)findViewById(R.id.editableCheck);
		CheckBox tabActiveCheck = (CheckBox)findViewById(R.id.tabActiveCheck);
		Spinner tabdirection = (Spinner)findViewById(R.id.tabdirection);
		Spinner justify = (Spinner) findViewById(R.id.justify);
		RadioGroup group1 = (RadioGroup) findViewById(R.id.keyboardtype);
		RadioButton alphabetickeyboard = (RadioButton)findViewById(R.id.alphabetickeyboard);
		RadioButton numerickeyboard = (RadioButton)findViewById(R.id.numerickeyboard);
		CheckBox autocapscheck = (CheckBox)findViewById(R.id.autocapscheck);
		CheckBox bordercheck = (CheckBox)findViewById(R.id.bordercheck);
		if (formresource[RESOURCE_TYPE] == app.BUTTON_RSC) {
			// Font is stored as the spinner position, except that position 3 becomes
			// app.largeBoldFont. Example: position 1 stores 1, and position 3 stores
			// app.largeBoldFont.
			formresource [RESOURCE_FONT] = font.getSelectedItemPosition();
			if (formresource [RESOURCE_FONT] == 3) formresource [RESOURCE_FONT] = app.largeBoldFont;
			// The frame style is stored as the spinner position, which is -1 when nothing is
			// selected.
			formresource [RESOURCE_BORDERFRAME] = frame.getSelectedItemPosition();
			// The three options are tested separately, and the controlling field is saved only
			// with the conditional choice. Switching to visible or hidden keeps the previously
			// stored field number.
			if (visibleyes.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 0;
			}
			if (visibleno.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 1;
			}
			if (visibleconditionally.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 2;
				formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] = visibleconditionalfield.getSelectedItemPosition();
			}
			if (editableCheck.isChecked()) {
				formresource [RESOURCE_EDITABLE] = 1;
			}
			else {
				formresource [RESOURCE_EDITABLE] = 0;
			}

		}
		else if (formresource[RESOURCE_TYPE] == app.POPUP_TRIG_RSC || formresource[RESOURCE_TYPE] == app.CHECKBOX_RSC) {
			formresource [RESOURCE_FONT] = font.getSelectedItemPosition();
			if (formresource [RESOURCE_FONT] == 3) formresource [RESOURCE_FONT] = app.largeBoldFont;
			if (visibleyes.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 0;
			}
			if (visibleno.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 1;
			}
			if (visibleconditionally.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 2;
				formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] = visibleconditionalfield.getSelectedItemPosition();
			}
			if (editableCheck.isChecked()) {
				formresource [RESOURCE_EDITABLE] = 1;
			}
			else {
				formresource [RESOURCE_EDITABLE] = 0;
			}
		}
		else if (formresource[RESOURCE_TYPE] == app.TAB_RSC) {
			formresource [RESOURCE_FONT] = font.getSelectedItemPosition();
			if (formresource [RESOURCE_FONT] == 3) formresource [RESOURCE_FONT] = app.largeBoldFont;
			if (visibleyes.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 0;
			}
			if (visibleno.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 1;
			}
			if (visibleconditionally.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 2;
				formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] = visibleconditionalfield.getSelectedItemPosition();
			}
			// The tab active checkbox becomes 1 or 0.
			if (tabActiveCheck.isChecked()) {
				formresource [RESOURCE_TAB_ACTIVE] = 1;
			}
			else {
				formresource [RESOURCE_TAB_ACTIVE] = 0;
			}
			// Stored directly as the spinner position, which loadAttributesVariables restores only
			// when it falls in 0 to 3.
			formresource [RESOURCE_TAB_DIRECTION] = tabdirection.getSelectedItemPosition();
		}
		else if (formresource[RESOURCE_TYPE] == app.LABEL_RSC) {
			formresource [RESOURCE_FONT] = font.getSelectedItemPosition();
			if (formresource [RESOURCE_FONT] == 3) formresource [RESOURCE_FONT] = app.largeBoldFont;
			if (visibleyes.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 0;
			}
			if (visibleno.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 1;
			}
			if (visibleconditionally.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 2;
				formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] = visibleconditionalfield.getSelectedItemPosition();
			}
			// Justification is stored as the spinner position, which the load restores only for 0
			// to 2.
			formresource[RESOURCE_JUSTIFICATION] = justify.getSelectedItemPosition();
		}
		else if (formresource[RESOURCE_TYPE] == app.LIST_RSC) {
			formresource [RESOURCE_FONT] = font.getSelectedItemPosition();
			if (formresource [RESOURCE_FONT] == 3) formresource [RESOURCE_FONT] = app.largeBoldFont;
			if (visibleyes.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 0;
			}
			if (visibleno.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 1;
			}
			if (visibleconditionally.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 2;
				formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] = visibleconditionalfield.getSelectedItemPosition();
			}
			if (editableCheck.isChecked()) {
				formresource [RESOURCE_EDITABLE] = 1;
			}
			else {
				formresource [RESOURCE_EDITABLE] = 0;
			}
		}
		else if (formresource[RESOURCE_TYPE] == app.FIELD_RSC) {
			formresource [RESOURCE_FONT] = font.getSelectedItemPosition();
			if (formresource [RESOURCE_FONT] == 3) formresource [RESOURCE_FONT] = app.largeBoldFont;
			if (visibleyes.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 0;
			}
			if (visibleno.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 1;
			}
			if (visibleconditionally.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 2;
				formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] = visibleconditionalfield.getSelectedItemPosition();
			}
			if (editableCheck.isChecked()) {
				formresource [RESOURCE_EDITABLE] = 1;
			}
			else {
				formresource [RESOURCE_EDITABLE] = 0;
			}
			formresource[RESOURCE_JUSTIFICATION] = justify.getSelectedItemPosition();
			// Alphabetic stores 0 and anything else stores 1, the same encoding the load uses.
			if (alphabetickeyboard.isChecked()) {
				formresource [RESOURCE_KEYBOARD_TYPE] = 0;
			}
			else {
				formresource [RESOURCE_KEYBOARD_TYPE] = 1;
			}
			if (autocapscheck.isChecked()) {
				formresource [RESOURCE_AUTOCAP] = 1;
			}
			else {
				formresource [RESOURCE_AUTOCAP] = 0;
			}
			// For fields the border checkbox is written into the frame slot as 0 or 1.
			if (bordercheck.isChecked()) {
				formresource [RESOURCE_BORDERFRAME] = 1;
			}
			else {
				formresource [RESOURCE_BORDERFRAME] = 0;
			}
		}
		else if (formresource[RESOURCE_TYPE] == app.IMAGE_RSC || formresource[RESOURCE_TYPE] == app.PICTURE_RSC) {
			if (visibleyes.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 0;
			}
			if (visibleno.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 1;
			}
			if (visibleconditionally.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 2;
				formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] = visibleconditionalfield.getSelectedItemPosition();
			}
		}
		else if (formresource[RESOURCE_TYPE] == app.SHAPE_RSC) {
			if (visibleyes.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 0;
			}
			if (visibleno.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 1;
			}
			if (visibleconditionally.isChecked()) {
				formresource [RESOURCE_VISIBLE] = 2;
				formresource[RESOURCE_CONDITIONAL_BASED_ON_FIELD] = visibleconditionalfield.getSelectedItemPosition();
			}
		}
	} // saveAttributesVaribles
	
	/**
	 * Rebuilds the Actions rows from the two action spinners. Action codes such as
	 * app.JUMP_TO_FORM are compared with spinner positions, so the spinner's item order must
	 * follow the action numbering.
	 */
	public void showHideActionsVariables () {
		LinearLayout layout = (LinearLayout) findViewById (R.id.layoutAction1);
		LinearLayout layoutForm1 = (LinearLayout) findViewById (R.id.layoutForm1);
		LinearLayout layoutOtherDB1 = (LinearLayout) findViewById (R.id.layoutOtherDB1);
		LinearLayout layoutOtherForm1 = (LinearLayout) findViewById (R.id.layoutOtherForm1);
		LinearLayout layoutWhichRecord1 = (LinearLayout) findViewById (R.id.layoutWhichRecord1);
		
		LinearLayout layoutAction2 = (LinearLayout) findViewById (R.id.layoutAction2);
		LinearLayout layoutForm2 = (LinearLayout) findViewById (R.id.layoutForm2);
		LinearLayout layoutOtherDB2 = (LinearLayout) findViewById (R.id.layoutOtherDB2);
		LinearLayout layoutOtherForm2 = (LinearLayout) findViewById (R.id.layoutOtherForm2);
		LinearLayout layoutWhichRecord2 = (LinearLayout) findViewById (R.id.layoutWhichRecord2);
		Spinner action1 = (Spinner) findViewById(R.id.action1);
		Spinner action2 = (Spinner) findViewById(R.id.action2);
		
		// A jump to a form in this database needs only the form picker.
		if (action1.getSelectedItemPosition () == app.JUMP_TO_FORM) {
			layoutForm1.setVisibility(View.VISIBLE);
		}
		else {
			layoutForm1.setVisibility(View.GONE);
		}
		
		// A jump into another database shows its form and which-record rows. The database row
		// stays hidden in both branches.
		if (action1.getSelectedItemPosition () == app.JUMP_TO_FORM_IN_OTHER_DB) {
			layoutOtherDB1.setVisibility(View.GONE);
			layoutOtherForm1.setVisibility(View.VISIBLE);
			layoutWhichRecord1.setVisibility(View.VISIBLE);
		}
		else {
			layoutOtherDB1.setVisibility(View.GONE);
			layoutOtherForm1.setVisibility(View.GONE);
			layoutWhichRecord1.setVisibility(View.GONE);
		}

		// The follow-up action row appears only when the native library reports that the first
		// action allows one. Otherwise every second-action row is hidden, whatever the second
		// spinner holds.
		if (app.nativeLib.ActionSupportsFollowup(action1.getSelectedItemPosition()) == 1) {
			layoutAction2.setVisibility(View.VISIBLE);
			if (action2.getSelectedItemPosition () == app.JUMP_TO_FORM) {
				layoutForm2.setVisibility(View.VISIBLE);
			}
			else {
				layoutForm2.setVisibility(View.GONE);
			}
			
			if (action2.getSelectedItemPosition () == app.JUMP_TO_FORM_IN_OTHER_DB) {
				layoutOtherDB2.setVisibility(View.GONE);
				layoutOtherForm2.setVisibility(View.VISIBLE);
				layoutWhichRecord2.setVisibility(View.VISIBLE);
			}
			else {
				layoutOtherDB2.setVisibility(View.GONE);
				layoutOtherForm2.setVisibility(View.GONE);
				layoutWhichRecord2.setVisibility(View.GONE);
			}
		}
		else {
			layoutAction2.setVisibility(View.GONE);
			layoutForm2.setVisibility(View.GONE);
			layoutOtherDB2.setVisibility(View.GONE);
			layoutOtherForm2.setVisibility(View.GONE);
			layoutWhichRecord2.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills both action sets from the actions array. Each set gets its spinner selection, then its
	 * form lists, and then the target selected in those lists.
	 */
	public void loadActionsVariables () {
		Spinner action1 = (Spinner) findViewById (R.id.action1);
		// The stored action number is used directly as the spinner position.
		action1.setSelection(actions [0]);
		// Each change of action re-runs showHideActionsVariables, so the target rows follow the
		// chosen action.
		action1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            	showHideActionsVariables ();
            }
            public void onNothingSelected(AdapterView<?> parentView) {            }
        });
		// Both form lists are built for the first set even when its action needs neither. Whatever
		// the action, each spinner has items before any selection.
		BuildFormsList (0);
		BuildOtherFormsList (0);
		if (actions [0] == app.JUMP_TO_FORM) {
			int whichitem;
			Spinner formselect = (Spinner) findViewById (R.id.form1);
			// Converts the stored form ID into its list position through formids.
			whichitem = FindForm (actions[1]);
			formselect.setSelection(whichitem);
		}
		else if (actions [0] == app.JUMP_TO_FORM_IN_OTHER_DB) {
			int whichitem;
			Spinner recordcreate = (Spinner) findViewById (R.id.whichrecord1);
			// The which-record value is stored as a spinner position and restored as one.
			recordcreate.setSelection(actions [2]);
			Spinner spinner = (Spinner) findViewById(R.id.otherform1);
			whichitem = FindOtherForm (actions [1]);
			// -1 means the ID is not among the other database's forms, or no forms file was found,
			// so the spinner keeps its default.
			if (whichitem != -1) spinner.setSelection(whichitem);
		}
		
		Spinner action2 = (Spinner) findViewById (R.id.action2);
		// The follow-up action uses slots 3 to 5 in the same way as slots 0 to 2.
		action2.setSelection(actions [3]);
		action2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            	showHideActionsVariables ();
            }
            public void onNothingSelected(AdapterView<?> parentView) {            }
        });
		BuildFormsList (1);
		BuildOtherFormsList (1);
		if (actions [3] == app.JUMP_TO_FORM) {
			int whichitem;
			Spinner formselect2 = (Spinner) findViewById (R.id.form2);
			whichitem = FindForm (actions[4]);
			formselect2.setSelection(whichitem);
		}
		else if (actions [3] == app.JUMP_TO_FORM_IN_OTHER_DB) {
			int whichitem;
			Spinner recordcreate2 = (Spinner) findViewById (R.id.whichrecord2);
			recordcreate2.setSelection(actions [5]);
			Spinner spinner = (Spinner) findViewById(R.id.otherform2);
			whichitem = FindOtherForm (actions [4]);
			if (whichitem != -1) spinner.setSelection(whichitem);
		}
	}
	
	/**
	 * A which of 0 fills the first database spinner, and any other value fills the second. Both
	 * share databaselist, which is rebuilt on each call.
	 */
	public void BuildDatabaseList (int which) {
		Spinner databaseselect;
		if (which == 0) {
			databaseselect = (Spinner)findViewById(R.id.otherdb1);
		}
		else {
			databaseselect = (Spinner)findViewById(R.id.otherdb2);
		}
		buildDatabaseList ();
		databaseadapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, databaselist);
		databaseadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		databaseselect.setAdapter(databaseadapter);
	}
	
	// Get all of the HanDBase databases
	public void buildDatabaseList () {
		// When external storage cannot be read, databaselist is not cleared and keeps what an
		// earlier call put there.
		if (Environment.getExternalStorageDirectory().canRead()) {
			mRootSDCard = Environment.getExternalStorageDirectory();

			// Databases are searched for in a HanDBase directory at the root of external storage.
			mPath = new Folder(mRootSDCard.getAbsolutePath() + "/HanDBase");

			HanDBaseApp app = (HanDBaseApp) ControlPropertiesView.this.getApplication();
			databaselist.clear();
			if (mPath != null) {
				File maFiles[] = mPath.listFiles(mFileFilter);
				// Files are sorted by path, so the names appear in file order, not in order of the
				// database names that the native call returns.
				Arrays.sort(maFiles);
				for (int i = 0; i < maFiles.length; i++) {
					// Only files the native library accepts, returning 1, are added, each under
					// its database name.
					if (app.nativeLib.isHanDBaseDatabase(maFiles[i].getAbsolutePath()) == 1) {
						String dbname = app.nativeLib.getDatabaseName(maFiles[i].getAbsolutePath());
						databaselist.add(dbname);
					}
				}
			}
		}
	}
	
    /**
     * Accepts plain files only, so subdirectories of the HanDBase folder are never checked.
     */
    private FileFilter mFileFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.isFile();
        }
    };
	
	/**
	 * Rebuilds formslist and attaches a new adapter over it to form1 when which is 0, or to form2
	 * otherwise.
	 */
	public void BuildFormsList (int which) {
		BuildFormList ();
		formslistadaptor = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1,
			formslist);
        Spinner spinner;
        if (which == 0) {
        	spinner = (Spinner) findViewById(R.id.form1);
        }
        else {
        	spinner = (Spinner) findViewById(R.id.form2);
        }
        spinner.setAdapter(formslistadaptor);
	}
	
	void BuildFormList () {
		HanDBaseApp app = (HanDBaseApp)getApplication();
		// The names, IDs and count are fetched separately. The loop trusts numForms as the length
		// of the name array, and formids stays parallel to formslist.
		String [] formnamesarr = app.nativeLib.getFormNames(app.currentdb);
		formids = app.nativeLib.getFormIDs(app.currentdb);
		int numforms = app.nativeLib.numForms(app.currentdb);
		formslist.clear ();
		for (int i = 0; i < numforms; i++) {
			formslist.add (formnamesarr [i]);
		}
	}
	
	/**
	 * Rebuilds otherformslist and attaches a new adapter over it to otherform1 when which is 0, or
	 * to otherform2 otherwise.
	 */
	public void BuildOtherFormsList (int which) {
		BuildOtherFormList ();
		otherformslistadaptor = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1,
			otherformslist);
        Spinner spinner;
        if (which == 0) {
        	spinner = (Spinner) findViewById(R.id.otherform1);
        }
        else {
        	spinner = (Spinner) findViewById(R.id.otherform2);
        }
        spinner.setAdapter(otherformslistadaptor);
	}
	
	void BuildOtherFormList () {
		String formfile;
		otherformslist.clear ();
		// The other database is found through this control's data source field. Only link, linked,
		// relationship and database popup fields refer to one, and any other type leaves the list
		// empty.
		int whichfield = formresource [RESOURCE_DATASOURCE];
		int fieldtype = app.nativeLib.getFieldType(app.currentdb, whichfield);
		if (fieldtype == app.LINK_FIELD ||
			fieldtype == app.LINKED_FIELD ||
			fieldtype == app.RELATIONSHIP_FIELD ||
			fieldtype == app.DBPOPUP_FIELD) {
			String dbname = app.nativeLib.getOtherDatabaseName(app.currentdb, whichfield);
			// Without a database name the list stays empty and otherformids keeps its previous
			// value.
			if (dbname == null) {
				return;
			}
			// Find database and check if there is a forms file
			String[] formnamesarr;
			int numforms;
			if (Environment.getExternalStorageDirectory().canRead()) {
				mRootSDCard = Environment.getExternalStorageDirectory();
				mPath = new Folder(mRootSDCard.getAbsolutePath() + "/HanDBase/" + "*.*");
				// The native library looks for a forms file belonging to dbname. A null or blank
				// result leaves the list empty.
				formfile = app.nativeLib.FindFormsForDatabase (dbname, mPath.getAbsolutePath());
				if (formfile == null || (formfile != null && "".equals (formfile.trim()))) {
					return;
				}
				formnamesarr = app.nativeLib.getFormNamesForFormsFile (formfile);
				// otherformids is set only here, in step with the names added below, so positions
				// in the other-form spinners index it directly.
				otherformids = app.nativeLib.getFormIDsForFormsFile (formfile);
				numforms = formnamesarr.length;
				for (int i = 0; i < numforms; i++) {
					otherformslist.add (formnamesarr [i]);
				}
			}
		}
	}
	
	public int FindForm (int formID) {
		// A linear search over formids that returns the first matching index, or -1. Example: with
		// formids {5, 9, 12}, an ID of 9 gives 1.
		int rc = -1;
		for (int i = 0, length = formids.length; i < length; i++) {
			if (formids [i] == formID) {
				rc = i;
				break;
			}
		}
		return (rc);
	}
	
	public int FindOtherForm (int formID) {
		int rc = -1;
		// The same search over otherformids. It returns -1 while no forms file has been read and
		// the array is still null.
		if (otherformids != null) {
			for (int i = 0, length = otherformids.length; i < length; i++) {
				if (otherformids [i] == formID) {
					rc = i;
					break;
				}
			}
		}
		return (rc);
	}
	
	/**
	 * Copies the Actions widgets into the actions array, turning list positions back into form
	 * IDs. Slots for an action that is not a jump keep their loaded values.
	 */
	public void saveActionsVariables () {
		Spinner action1 = (Spinner) findViewById(R.id.action1);
		actions [0] = action1.getSelectedItemPosition();
		if (actions [0] == app.JUMP_TO_FORM) {
			Spinner formselect = (Spinner) findViewById(R.id.form1);
			int whichitem = formselect.getSelectedItemPosition();
			// Example: with formids {5, 9, 12}, position 2 stores form ID 12. A position of -1
			// stores -1.
			if (whichitem != -1) {
				actions [1] = formids [whichitem];
			}
			else {
				actions [1] = -1;
			}
		}
		else if (actions [0] == app.JUMP_TO_FORM_IN_OTHER_DB) {
			// For a jump into another database, the record choice is stored as a position and the
			// form as an ID from otherformids.
			Spinner recordcreate = (Spinner) findViewById(R.id.whichrecord1);
			actions [2] = recordcreate.getSelectedItemPosition();
			Spinner spinner = (Spinner) findViewById(R.id.otherform1);
			int whichitem = spinner.getSelectedItemPosition();
			if (whichitem != -1) {
				actions [1] = otherformids [whichitem];
			}
			else {
				actions [1] = -1;
			}
		}
		
		Spinner action2 = (Spinner) findViewById(R.id.action2);
		// The follow-up action is saved even while its row is hidden, so whatever its spinner
		// holds is written to slot 3.
		actions [3] = action2.getSelectedItemPosition();
		if (actions [3] == app.JUMP_TO_FORM) {
			Spinner formselect = (Spinner) findViewById(R.id.form2);
			int whichitem = formselect.getSelectedItemPosition();
			if (whichitem != -1) {
				actions [4] = formids [whichitem];
			}
			else {
				actions [4] = -1;
			}
		}
		else if (actions [3] == app.JUMP_TO_FORM_IN_OTHER_DB) {
			Spinner recordcreate = (Spinner) findViewById(R.id.whichrecord2);
			actions [5] = recordcreate.getSelectedItemPosition();
			Spinner spinner = (Spinner) findViewById(R.id.otherform2);
			int whichitem = spinner.getSelectedItemPosition();
			if (whichitem != -1) {
				actions [4] = otherformids [whichitem];
			}
			else {
				actions [4] = -1;
			}
		}
	} // saveActionsVariables
	
	/**
	 * Builds the data source list for the General tab. The type mask is cleared, the field types
	 * this control type may show are set, and then the eligible fields are collected with their
	 * field numbers.
	 */
	public void BuildArrayAndSelectField () {
		for (int i = 0; i < app.NUM_FIELD_TYPES; i++) {
			fieldtypearray [i] = 0;
		}
		if (formresource [RESOURCE_TYPE] == app.BUTTON_RSC) {
			fieldtypearray [app.TEXT_FIELD] = 1;
			fieldtypearray [app.INT_FIELD] = 1;
			fieldtypearray [app.FLOAT_FIELD] = 1;
			fieldtypearray [app.POPUP_FIELD] = 1;
			fieldtypearray [app.UNIQUE_FIELD] = 1;
			fieldtypearray [app.DATE_FIELD] = 1;
			fieldtypearray [app.TIME_FIELD] = 1;
			fieldtypearray [app.NOTE_FIELD] = 1;
			fieldtypearray [app.LINK_FIELD] = 1;
			fieldtypearray [app.LINKED_FIELD] = 1;
			fieldtypearray [app.DBPOPUP_FIELD] = 1;
			fieldtypearray [app.CALCULATED_FIELD] = 1;
			fieldtypearray [app.RELATIONSHIP_FIELD] = 1;
			fieldtypearray [app.CONDITIONAL_FIELD] = 1;
			fieldtypearray [app.EXTERNAL_FIELD] = 1;
			fieldtypearray [app.IMAGE_FIELD] = 1;
		}
		else if (formresource [RESOURCE_TYPE] == app.PICTURE_RSC) {
			fieldtypearray [app.TEXT_FIELD] = 1;
			fieldtypearray [app.INT_FIELD] = 1;
			fieldtypearray [app.FLOAT_FIELD] = 1;
			fieldtypearray [app.POPUP_FIELD] = 1;
			fieldtypearray [app.DATE_FIELD] = 1;
			fieldtypearray [app.TIME_FIELD] = 1;
			fieldtypearray [app.LINK_FIELD] = 1;
			fieldtypearray [app.NOTE_FIELD] = 1;
			fieldtypearray [app.LINKED_FIELD] = 1;
			fieldtypearray [app.DBPOPUP_FIELD] = 1;
			fieldtypearray [app.CALCULATED_FIELD] = 1;
			fieldtypearray [app.RELATIONSHIP_FIELD] = 1;
			fieldtypearray [app.CONDITIONAL_FIELD] = 1;
			fieldtypearray [app.EXTERNAL_FIELD] = 1;
		}
		else if (formresource [RESOURCE_TYPE] == app.POPUP_TRIG_RSC) {
			fieldtypearray [app.TEXT_FIELD] = 1;
			fieldtypearray [app.INT_FIELD] = 1;
			fieldtypearray [app.FLOAT_FIELD] = 1;
			fieldtypearray [app.POPUP_FIELD] = 1;
			fieldtypearray [app.DATE_FIELD] = 1;
			fieldtypearray [app.TIME_FIELD] = 1;
			fieldtypearray [app.NOTE_FIELD] = 1;
			fieldtypearray [app.DBPOPUP_FIELD] = 1;
		}
		else if (formresource [RESOURCE_TYPE] == app.CHECKBOX_RSC) {
			fieldtypearray [app.CHECKBOX_FIELD] = 1;
		}
		else if (formresource [RESOURCE_TYPE] == app.FIELD_RSC) {
			fieldtypearray [app.TEXT_FIELD] = 1;
			fieldtypearray [app.INT_FIELD] = 1;
			fieldtypearray [app.FLOAT_FIELD] = 1;
			fieldtypearray [app.NOTE_FIELD] = 1;
			fieldtypearray [app.DBPOPUP_FIELD] = 1;
		}
		else if (formresource [RESOURCE_TYPE] == app.LABEL_RSC) {
			fieldtypearray [app.TEXT_FIELD] = 1;
			fieldtypearray [app.INT_FIELD] = 1;
			fieldtypearray [app.FLOAT_FIELD] = 1;
			fieldtypearray [app.POPUP_FIELD] = 1;
			fieldtypearray [app.CHECKBOX_FIELD] = 1;
			fieldtypearray [app.UNIQUE_FIELD] = 1;
			fieldtypearray [app.DATE_FIELD] = 1;
			fieldtypearray [app.HEADING_FIELD] = 1;
			fieldtypearray [app.TIME_FIELD] = 1;
			fieldtypearray [app.NOTE_FIELD] = 1;
			fieldtypearray [app.LINK_FIELD] = 1;
			fieldtypearray [app.LINKED_FIELD] = 1;
			fieldtypearray [app.DBPOPUP_FIELD] = 1;
			fieldtypearray [app.CALCULATED_FIELD] = 1;
			fieldtypearray [app.RELATIONSHIP_FIELD] = 1;
			fieldtypearray [app.CONDITIONAL_FIELD] = 1;
			fieldtypearray [app.EXTERNAL_FIELD] = 1;
			fieldtypearray [app.IMAGE_FIELD] = 1;
		}
		else if (formresource [RESOURCE_TYPE] == app.LIST_RSC) {
			fieldtypearray [app.TEXT_FIELD] = 1;
			fieldtypearray [app.INT_FIELD] = 1;
			fieldtypearray [app.FLOAT_FIELD] = 1;
			fieldtypearray [app.POPUP_FIELD] = 1;
			fieldtypearray [app.DATE_FIELD] = 1;
			fieldtypearray [app.TIME_FIELD] = 1;
			fieldtypearray [app.NOTE_FIELD] = 1;
		}
		else if (formresource [RESOURCE_TYPE] == app.SHAPE_RSC) {
		}
		else if (formresource [RESOURCE_TYPE] == app.TAB_RSC) {
			fieldtypearray [app.TEXT_FIELD] = 1;
			fieldtypearray [app.INT_FIELD] = 1;
			fieldtypearray [app.FLOAT_FIELD] = 1;
			fieldtypearray [app.POPUP_FIELD] = 1;
			fieldtypearray [app.UNIQUE_FIELD] = 1;
			fieldtypearray [app.DATE_FIELD] = 1;
			fieldtypearray [app.HEADING_FIELD] = 1;
			fieldtypearray [app.TIME_FIELD] = 1;
			fieldtypearray [app.NOTE_FIELD] = 1;
			fieldtypearray [app.LINK_FIELD] = 1;
			fieldtypearray [app.LINKED_FIELD] = 1;
			fieldtypearray [app.DBPOPUP_FIELD] = 1;
			fieldtypearray [app.CALCULATED_FIELD] = 1;
			fieldtypearray [app.RELATIONSHIP_FIELD] = 1;
			fieldtypearray [app.CONDITIONAL_FIELD] = 1;
			fieldtypearray [app.EXTERNAL_FIELD] = 1;
		}
		else if (formresource [RESOURCE_TYPE] == app.IMAGE_RSC) {
			fieldtypearray [app.IMAGE_FIELD] = 1;
		}
		
		int fieldtype;
		// fieldindex stays -1 unless the stored data source is among the eligible fields.
		int fieldindex = -1;
		fieldscount = 0;
		fieldslist.clear();
		for (int i = 0; i < app.MAX_FIELDS; i++) {
			fieldtype = app.nativeLib.getFieldType (app.currentdb, i);
			// The field type code is used as a mask index, so it must lie in 0 to
			// app.NUM_FIELD_TYPES - 1.
			if (fieldtypearray [fieldtype] != 0) { // in the possible table list
				// Example: fields 0 text, 1 checkbox, 2 integer, for a button. Fields 0 and 2 are
				// listed, fieldnumsarray starts {0, 2}, and a data source of 2 gives fieldindex 1.
				fieldnumsarray [fieldscount] = i;
				fieldslist.add (app.nativeLib.getFieldName (app.currentdb, i));
				if (i == formresource [RESOURCE_DATASOURCE]) {
					fieldindex = fieldscount;
				}
				fieldscount++;
			}
		}
		Spinner datasourceselect = (Spinner) findViewById(R.id.datasource);
		fieldslistadapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, fieldslist);
		fieldslistadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		datasourceselect.setAdapter(fieldslistadapter);
		// With no match the spinner stays at its default position, so a later save stores
		// whichever field is listed first.
		if (fieldindex != -1) {
			datasourceselect.setSelection(fieldindex);
		}
	}
	
	public void saveVariables () {
		// The tab on screen is saved first, because its widgets have not yet been copied into the
		// arrays. Tabs visited earlier were saved when they were left.
		saveCurrentTab ();
		app.nativeLib.setFormResource(app.currentdb, app.whichformbeingedited, app.whichcontrolbeingedited, formresource);
		// Actions are written only for buttons, pictures and tabs, the types that get an Actions
		// tab. The caption is written for every type.
		if (formresource [RESOURCE_TYPE] == app.BUTTON_RSC || formresource [RESOURCE_TYPE] == app.PICTURE_RSC ||
			formresource [RESOURCE_TYPE] == app.TAB_RSC) {
			app.nativeLib.setFormResourceActions (app.currentdb, app.whichformbeingedited, app.whichcontrolbeingedited, actions);
		}
		app.nativeLib.setFormResourceCaption (app.currentdb, app.whichformbeingedited, app.whichcontrolbeingedited, captionstring);
	}
	
	public void saveCurrentTab () {
		// Dispatches on curmode to the save method of the screen on display. Any value other than
		// 0, 1 or 2 is treated as Actions.
		if (curmode == 0) { // General
			saveGeneralVariables ();
		}
		else if (curmode == 1) { // Layout
			saveLayoutVariables ();
		}
		else if (curmode == 2) { // Attributes
			saveAttributesVariables ();
		}
		else { // Actions
			saveActionsVariables ();
		}
	}
	
	public int atoi (String stringval) {
		// Empty text and text that does not parse both give 0. Examples: "42" gives 42, "-5" gives
		// -5, " 7" gives 0 (no trimming), and "99999999999" overflows and gives 0.
		int rc = 0;
		if (stringval.length() > 0) {
			try {
				rc = Integer.parseInt(stringval);
			}
			catch (NumberFormatException e) {}
		}
		return (rc);
	}
	
	@Override
	protected void onPause ()
	{
		HanDBaseApp app = (HanDBaseApp)getApplication();
		// Tells the application object that this activity is pausing before the superclass handles
		// the pause.
		app.logPause ();
		super.onPause();
	}
	
	@Override
	public void onResume () {
		HanDBaseApp app = (HanDBaseApp)getApplication();
		// Tells the application object that this activity is resuming before the superclass
		// handles the resume.
		app.logResume ();
		super.onResume();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The outgoing tab's widgets are still on screen here, so they must be saved before
		// curmode changes and setupScreen replaces the layout. Without this the tab's edits would
		// be lost.
		saveCurrentTab ();
		if (tab.getText() == "General") {
			curmode = 0;
		}
		else if (tab.getText() == "Layout") {
			curmode = 1;
		}
		else if (tab.getText() == "Attributes") {
			curmode = 2;
		}
		else {
			// Any tab that is not General, Layout or Attributes is treated as Actions, mode 3.
			curmode = 3;
		}
		setupScreen (curmode);	
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {		
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Unlike onTabSelected, this does not call saveCurrentTab first. The rebuilt screen shows
		// the values last stored in the arrays, and edits still in the widgets are replaced.
		if (tab.getText() == "General") {
			curmode = 0;
		}
		else if (tab.getText() == "Layout") {
			curmode = 1;
		}
		else if (tab.getText() == "Attributes") {
			curmode = 2;
		}
		else {
			curmode = 3;
		}
		setupScreen (curmode);
	}

}
