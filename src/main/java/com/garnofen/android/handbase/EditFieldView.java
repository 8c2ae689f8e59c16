/*
 * Edits the definition of one field in the currently open database: its name, its type and the
 * options that belong to that type. onCreate takes the field index from the application object and
 * wires up the spinners, adapters, length filters and buttons. LoadFieldValues then copies the
 * stored settings into the widgets, and showHideVariables shows only the widgets that apply to the
 * current type. Picking another type in the type spinner sets the shared fieldtype field and
 * reruns both methods. OK calls saveParams, which asks the native library whether the type change
 * is allowed, may convert the stored data first, and then has saveParams2 write the settings for
 * that type back. A dialog built in onCreateDialog lets the user pick a default value from a
 * nested popup list, using index tables that BuildPopupList and BuildPopupListForCurrentLevel
 * fill.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Shared state lives in instance fields, but widget values are not cached: each method looks its
 * widgets up again with findViewById. All reads and writes of field settings go through
 * app.nativeLib, keyed by app.currentdb and whichfield.
 */
public class EditFieldView extends Activity {
	/**
	 * Zero-based index of the field being edited, copied from the application object in onCreate.
	 * The title adds one, so index 0 is shown as "Edit Field 1". Every native get and set call in
	 * this class passes it.
	 */
	int whichfield;
	/**
	 * Flat index into popupvaluesarr of the chosen default popup entry, or -1 for no value. It is
	 * loaded from storage for popup fields, changed by the chooser dialog, reset to -1 after the
	 * popup editor returns, and written out by saveParams2 for popup fields.
	 */
	int defaultpopupvalue;
	/**
	 * Type code currently chosen. The type spinner position is stored here directly, and every
	 * load, visibility and save branch compares it with the application's type constants.
	 */
	int fieldtype;
	/**
	 * Stored type of the field, read from the native library each time the popup list is rebuilt.
	 * Only popup fields get the starting-level search and the trailing "No Value" row.
	 */
	int popupfieldtype;
	/**
	 * Scan cursor over the flat popup arrays, advanced in BuildPopupListForCurrentLevel.
	 */
	int popupcount;
	/**
	 * Number of rows at the current popup level, counting the "No Value" row when one is added.
	 * The list click handler ignores any position at or beyond this count.
	 */
	int itemcount;
	
	
	/**
	 * Names of all field slots in physical order, MAX_FIELDS entries, so a spinner position over
	 * this list is the field index itself.
	 */
	ArrayList<String> fieldlist;
	ArrayAdapter<String> fieldlistadaptor;

	/**
	 * The same names shifted down by one, after a leading "No Field, Use Value" entry. Position 0
	 * means a literal typed value and position n means field n-1; the conditional spinners rely on
	 * this offset when loading and saving.
	 */
	ArrayList<String> fieldwithnofieldlist;
	ArrayAdapter<String> fieldwithnofieldlistadaptor;
	ArrayAdapter<String> conditionalcomparesadapter;
	
	
	String[] daterangesarr;
	ArrayAdapter<String> daterangelistadaptor;
	
	/**
	 * Display strings for the popup level now shown. It is cleared and refilled in place, so
	 * notifyDataSetChanged on popuplistadaptor refreshes the open dialog.
	 */
	ArrayList<String> popuplist;
	ArrayAdapter<String> popuplistadaptor;
	/**
	 * All popup values of the field in stored, flat order. Rows in the chooser point into this
	 * array through popupindex.
	 */
	String[] popupvaluesarr;
	/**
	 * Nesting level of each entry in popupvaluesarr. Level 0 is the top menu; an entry directly
	 * followed by a deeper entry has children.
	 */
	int[] popuplevelsarr;
	/**
	 * For each level, the flat index of the parent entry whose children are listed; the scan for
	 * that level starts just after it. A value of -1 means scan from the first entry.
	 */
	int[] startindex;
	int[] cursel;
	/**
	 * Maps each displayed row to its flat index in popupvaluesarr, with -1 marking the "No Value"
	 * row. It has one slot more than the popup maximum so that row still fits after a full level.
	 */
	int[] popupindex;
	/**
	 * Per displayed row, 1 when the entry has children, so tapping it descends a level instead of
	 * choosing it.
	 */
	int[] hassubitems;
	/**
	 * Level shown in the popup chooser. A tap on a parent row raises it by one, Back lowers it by
	 * one, and Back never takes it below 0.
	 */
	int levelx;
	/**
	 * Database password fetched in showPasswordPrompt and compared with the typed text in
	 * passwordClose.
	 */
	String dbpw;
	
	/**
	 * Field names of the database picked in the other-database spinner, one entry per slot with
	 * "Field n" labels filling unnamed slots. The other-field spinner and the show-from spinner
	 * share its adapter.
	 */
	ArrayList<String> otherdbfieldlist;
	ArrayAdapter<String> otherdbfieldlistadaptor;
	/**
	 * Tells passwordClose which action the password prompt guards; only EDIT_POPUPS_SCREEN leads
	 * to an action.
	 */
	int passwordwhy;
	
	/**
	 * Current popup chooser dialog. BuildPopupListForCurrentLevel finds the Back button through
	 * it, so that method can only run after onCreateDialog has assigned it.
	 */
	Dialog dialog;
	/**
	 * Count of stored popup entries reported by the native library; it bounds every scan over
	 * popupvaluesarr and popuplevelsarr.
	 */
	int numpopupitems;
	
	/**
	 * Request code for the popup editor, also used as the passwordwhy value for the same action.
	 * onActivityResult reacts only to this code.
	 */
	final static int EDIT_POPUPS_SCREEN=0;
	final static int EDIT_FORMULA_SCREEN=1;
	
	final static int DIALOG_DATE_SELECT=0;
	
	DatePicker datepickerctl;
	TimePicker timepickerctl;
	TextView dateDialogValue;
	TextView timeDialogValue;
	int loworhigh;
	int dateisnovalue;
	
	final static int DIALOG_TIME_SELECT=1;
	
	/**
	 * The only id onCreateDialog builds a dialog for; other ids yield null.
	 */
	final static int POPUP_SELECT=2;
	
	 /**
	  * Each position in this array is a field type code. The spinner position is copied into
	  * fieldtype, and LoadFieldValues selects position fieldtype. Reordering or inserting entries
	  * would change the type that gets saved for a given choice.
	  */
	 String[] fieldtypesarr={"Not-Used","Text","Integer", "Float","Pop-Up","Check-Box","Unique","Signature","Date","Time","Link","Linked","Note","Heading","DB Popup","Calculated","Relationship","Conditional","External"};
	 /**
	  * Comparison choices for conditional fields. The spinner position is saved as the comparison
	  * code, and a stored code selects the same position on load, so the order of entries fixes
	  * the codes.
	  */
	 String[] conditionalcomparesarr={"Is Equal To","Is Not Equal To","Is Less Than","Is Less Than or Equal To","Is Greater Than","Is Greater Than or Equal To"};

	 /**
	  * Stored names of the databases found on external storage, in sorted file-path order.
	  * Positions match the other-database spinner, which otherDBSelected and FindDatabaseInList
	  * both depend on.
	  */
	 List<String> databaselist = new ArrayList<String>();
	 List<String> filelist = new ArrayList<String>();
	 ArrayAdapter<String> databaseadapter;
	 
	 
    DateFormat fmtDate = DateFormat.getDateInstance(DateFormat.SHORT);
    DateFormat fmtTime = DateFormat.getTimeInstance(DateFormat.SHORT);
	
    Calendar dateAndTime=Calendar.getInstance();
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    HanDBaseApp app = (HanDBaseApp) getApplication();
	    // An empty name for the current database means no database is open, which can happen when
	    // the activity is restored later; it then finishes at once without building any views or
	    // reading the field.
	    String tempname = app.nativeLib.getOpenDatabaseName(app.currentdb);
		if (tempname.equals(""))
		{
			Log.v("EditFieldView.java", "Trying to restore activity when databases are no longer open");
			finish();
		}
		else
		{

		    
		    // The field index comes from the application object rather than from the Intent, so
		    // the caller has to set it before starting this activity.
		    whichfield=app.whichfieldbeingedited;
		    Integer tempwhichfield=whichfield+1;
		    setTitle("Edit Field "+tempwhichfield.toString());
		    
		    // Start with no default popup and type 0; both are replaced once the stored field is
		    // loaded at the end of onCreate.
		    defaultpopupvalue=-1;
			fieldtype=0;
		    
			// The popup tables are allocated once per activity; BuildPopupList resets them each
			// time the chooser is opened.
			popuplist = new ArrayList<String>();
			startindex=new int[app.MAX_POPUP_LEVELS];
			cursel=new int[app.MAX_POPUP_LEVELS];
			popupindex=new int[app.DEFINE_MAX_POPUPS+1];
			hassubitems=new int[app.DEFINE_MAX_POPUPS+1];		    
		    
		    // The layout has to be set before any findViewById call below, or those lookups find
		    // nothing.
		    setContentView(R.layout.editfield);

			// Build list of Fields
		    fieldlist=new ArrayList<String>();
		    fieldwithnofieldlist=new ArrayList<String>();
		    // Both name lists are filled before their adapters are made; the adapters wrap these
		    // same list objects, so later changes to the lists show through them.
		    BuildFieldList();
		    fieldlistadaptor = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fieldlist);  
			fieldlistadaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			fieldwithnofieldlistadaptor = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fieldwithnofieldlist);  
			fieldwithnofieldlistadaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// Build Other Database Field List
			otherdbfieldlist=new ArrayList<String>();
	   
			// Starts empty; BuildOtherDBFieldList fills it when a database is selected or when a
			// stored link, linked, DB popup or relationship field is loaded.
			otherdbfieldlistadaptor = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, otherdbfieldlist);  
			otherdbfieldlistadaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			// Setup the Field Type Spinner
			final Spinner fieldtypespinner = (Spinner) findViewById(R.id.fieldtype);
			// Each row is a type code equal to its position; fieldTypeSelected copies the selected
			// position into fieldtype.
			fieldtypespinner.setAdapter(new FieldTypeAdapter());
		    fieldtypespinner.setPrompt("Select Field Type: ");
		    fieldtypespinner.setOnItemSelectedListener(fieldTypeSelected);
		    
			// Setup the Default String Field Spinner
			final Spinner defaultvaluespinner = (Spinner) findViewById(R.id.defaultvaluefield);
		    // The default-from-field, show-value and related-field spinners all share
		    // fieldlistadaptor, so each of their positions is a field index in this database.
		    defaultvaluespinner.setAdapter(fieldlistadaptor);
		    
			// Setup the Show Value Field Spinner
			final Spinner showvaluefieldspinner = (Spinner) findViewById(R.id.showvaluefield);
		    showvaluefieldspinner.setAdapter(fieldlistadaptor);

			// Setup the Related Field Spinner
			final Spinner relatedfieldspinner = (Spinner) findViewById(R.id.relatedfieldthisdatabase);
		    relatedfieldspinner.setAdapter(fieldlistadaptor);

			// Setup Conditional Field Spinners
			final Spinner conditionalfield1spinner = (Spinner) findViewById(R.id.conditionalfield1);
		    // The first conditional operand has no literal option, so it uses the unshifted list
		    // and its position is the field index.
		    conditionalfield1spinner.setAdapter(fieldlistadaptor);

			final Spinner conditionalfield2spinner = (Spinner) findViewById(R.id.conditionalfield2);
		    // The second operand and both outputs use the shifted list; spinnerSelected reruns
		    // showHideVariables so the literal text box shows only while position 0 is selected.
		    conditionalfield2spinner.setAdapter(fieldwithnofieldlistadaptor);
		    conditionalfield2spinner.setOnItemSelectedListener(spinnerSelected);

			final Spinner conditionaloutputfield1spinner = (Spinner) findViewById(R.id.conditionaloutputfield1);
		    conditionaloutputfield1spinner.setAdapter(fieldwithnofieldlistadaptor);
		    conditionaloutputfield1spinner.setOnItemSelectedListener(spinnerSelected);

			final Spinner conditionaloutputfield2spinner = (Spinner) findViewById(R.id.conditionaloutputfield2);
		    conditionaloutputfield2spinner.setAdapter(fieldwithnofieldlistadaptor);
		    conditionaloutputfield2spinner.setOnItemSelectedListener(spinnerSelected);

		    // Setup Other Database Spinner
			final Spinner otherdbspinner = (Spinner) findViewById(R.id.otherdbname);
		    // The scan has to fill databaselist before the adapter wraps it; FindDatabaseInList
		    // later matches stored names against this same order.
		    buildDatabaseList();
			databaseadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, databaselist);
			
			databaseadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    otherdbspinner.setAdapter(databaseadapter);
		    // Choosing a database rebuilds the other-field list for it, which both dependent
		    // spinners see.
		    otherdbspinner.setOnItemSelectedListener(otherDBSelected);

			// Setup Conditional COmpares Spinner
			final Spinner conditionalcomparesspinner = (Spinner) findViewById(R.id.conditionalcomparison);
			conditionalcomparesadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, conditionalcomparesarr);
			conditionalcomparesadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    conditionalcomparesspinner.setAdapter(conditionalcomparesadapter);

		    // Setup the Other Field spinner for external DB
			final Spinner otherdbfield = (Spinner) findViewById(R.id.otherdbfield);
		    // The external-field and relationship show-from spinners share one adapter, so they
		    // always list the same other-database fields.
		    otherdbfield.setAdapter(otherdbfieldlistadaptor);

		    // Setup the Other Field spinner for relationship DB
			final Spinner showfromotherdatabase = (Spinner) findViewById(R.id.showfromotherdatabase);
		    showfromotherdatabase.setAdapter(otherdbfieldlistadaptor);
		    
			Button button=(Button) findViewById(R.id.btnOK); 
		    button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// saveParams returns 1 only when the save completed at once; 0 means it was
					// refused or a confirmation dialog is still open, in which case
					// continueSaveListener finishes the activity itself.
					if (saveParams()==1)
					{
					
						setResult(RESULT_OK);
						finish();
					}
				}
				
			});

		    Button cancelbutton=(Button) findViewById(R.id.btnCancel); 
		    cancelbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Nothing has been written yet at this point, because every write happens in
					// saveParams2 or convertAndThenSave after OK.
					setResult(RESULT_CANCELED);
					finish();
				}
				
			});

		    CheckBox encryptcheck=(CheckBox)findViewById(R.id.encryptCheck);
		    encryptcheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {      
					
					// Compares the new check state with the stored flag. If they differ while the
					// database reports encrypted records, an error is shown and the box is set
					// back to the stored state, so the change never reaches saveParams2.
					int curval,enabledval;
					HanDBaseApp app = (HanDBaseApp) getApplication();
					CheckBox encryptcheck=(CheckBox)findViewById(R.id.encryptCheck);
					if (encryptcheck.isChecked())
						enabledval=1;
					else
						enabledval=0;
					// Read fresh from storage rather than from LoadFieldValues, so the reset below
					// restores exactly what is stored.
					curval = app.nativeLib.isFieldEncrypted(app.currentdb,whichfield);
					
					if (curval!=enabledval)
					{
						if (app.nativeLib.IsDatabaseEncrypted(app.currentdb)==1)
						{
				    		new AlertDialog.Builder(v.getContext())
		    		        .setTitle("Error")
		    		        .setMessage("Cannot Change Encryption settings until all records are decrypted.  Please visit the security settings to decrypt all records")
		    		        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlg, int which) {
								}
		    		        })
		    		        .show();
				    		
				    		// Reset it Back
							if (curval==1)
								encryptcheck.setChecked(true);
							else
								encryptcheck.setChecked(false);
						}
					}
				}
				
			});

			  
		    // Both default-source radios rerun showHideVariables, which swaps between the literal
		    // text box (or the check box for check-box fields) and the field spinner.
		    RadioButton radiobutton=(RadioButton) findViewById(R.id.usestaticdefaultvalue);
		    radiobutton.setOnClickListener(radioClicked);

		    radiobutton=(RadioButton) findViewById(R.id.usepreviousrecordvalue);
		    radiobutton.setOnClickListener(radioClicked);
		    
		    Button editpopups=(Button) findViewById(R.id.editpopups); 
		    editpopups.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// editPopups decides whether the editor opens directly, after a password, or
					// not at all.
					editPopups();
				}
				
			});

		    Button defaultpopup=(Button) findViewById(R.id.popupdefaultvalue);
		    defaultpopup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// onCreateDialog builds the chooser; because the dialog is removed after a
					// pick or cancel, each open rebuilds the list from stored data and starts at
					// the initial level.
					showDialog(POPUP_SELECT);
				}
				
			});
		    
		    Button editformula=(Button) findViewById(R.id.editformula); 
		    editformula.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        // No extras are passed, and onActivityResult does nothing for this request
			        // code.
			        Intent myintent =new Intent(v.getContext(),EditFormulaView.class);
		    	    startActivityForResult(myintent,EDIT_FORMULA_SCREEN);
				}
				
			});
		
			EditText edittext=(EditText) findViewById(R.id.fieldname); 
			InputFilter[] TextFilterArray=new InputFilter[1];
	    	// Field names are limited to 19 characters as they are typed.
	    	TextFilterArray[0]=new InputFilter.LengthFilter(19);
	    	edittext.setFilters(TextFilterArray);
	    	
			edittext=(EditText) findViewById(R.id.maxchars);
	    	InputFilter[] maxCharsTextFilterArray=new InputFilter[1];
	    	// Three characters allow values up to 999; the watcher below pulls anything above 254
	    	// back down.
	    	maxCharsTextFilterArray[0]=new InputFilter.LengthFilter(3);
	    	edittext.setFilters(maxCharsTextFilterArray);
	    	
		    edittext.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					EditText edittext=(EditText) findViewById(R.id.maxchars);
					String newvalue = edittext.getText().toString();
					// atoi turns empty or non-numeric text into 0. Typing 300 gives 300, above
					// 254, so the text becomes "254"; that setText fires this watcher again, which
					// now sees 254 and leaves it. Typing "-5" gives -5 and the text becomes "0".
					int maxchars = atoi(newvalue);
					
					if (maxchars > 254)
						edittext.setText("254");
					
					if (maxchars <0)
						edittext.setText("0");
		
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}
				
			});

			
			edittext=(EditText) findViewById(R.id.defaultvaluetext);
	    	InputFilter[] defaultValueTextFilterArray=new InputFilter[1];
	    	// Literal default values are limited to 29 characters.
	    	defaultValueTextFilterArray[0]=new InputFilter.LengthFilter(29);
	    	edittext.setFilters(defaultValueTextFilterArray);

	    	edittext=(EditText) findViewById(R.id.group);
	    	InputFilter[] groupTextFilterArray=new InputFilter[1];
	    	// Group numbers are limited to 3 characters.
	    	groupTextFilterArray[0]=new InputFilter.LengthFilter(3);
	    	edittext.setFilters(groupTextFilterArray);
	    	
	    	edittext=(EditText)findViewById(R.id.conditionalfield2text);
	    	// Each literal operand or output of a conditional field is limited to 8 characters.
	    	InputFilter[] conditionalfield2TextFilterArray={
	    		new InputFilter.LengthFilter(8)
	    	};

	    	edittext.setFilters(conditionalfield2TextFilterArray);
	    	

	    	edittext=(EditText)findViewById(R.id.conditionaloutputfield1text);
	    	InputFilter[] conditionaloutputfield1TextFilterArray={
	    		new InputFilter.LengthFilter(8)
	    	};

	    	edittext.setFilters(conditionaloutputfield1TextFilterArray);
	    	
	    	edittext=(EditText)findViewById(R.id.conditionaloutputfield2text);
	    	InputFilter[] conditionaloutputfield2TextFilterArray={
	    		new InputFilter.LengthFilter(8)
	    	};

	    	edittext.setFilters(conditionaloutputfield2TextFilterArray);

	    	
	    	SeekBar fieldwidth=(SeekBar)findViewById(R.id.fieldwidthbar);
	    	// A maximum of 159 gives progress values 0 to 159, the same range the load code
	    	// accepts before calling setProgress.
	    	fieldwidth.setMax(159);
	    	
	    	
	    	
	    	// The stored type and name are loaded first, then the type-specific widgets, then
	    	// visibility. The order matters because showHideVariables reads radio and spinner
	    	// states that LoadFieldValues has just set.
	    	fieldtype=app.nativeLib.getFieldType(app.currentdb,whichfield);
	    	EditText fieldnametext=(EditText)findViewById(R.id.fieldname); 
	    	String fieldname=app.nativeLib.getFieldName(app.currentdb,whichfield);
	    	fieldnametext.setText(fieldname);
	    	LoadFieldValues();
	    	showHideVariables();
		}
	}

	/**
	 * Asks the native library what editing popups needs: 0 opens the editor directly, 1 asks for
	 * the database password first, and any other value shows a not-permitted message.
	 */
	void editPopups()
	{
	    HanDBaseApp app = (HanDBaseApp) getApplication();
	    int permit;
	    
	    permit=app.nativeLib.EditPopupsRequiresPassword(app.currentdb);
	    
	    switch (permit)
	    {
			case 0:
				editPopups2();
				break; // Ok, no password needed
				
			case 1:
				// Password Needed
				passwordwhy=EDIT_POPUPS_SCREEN;
	    		showPasswordPrompt(0);
	    		break;
	    		
			default:
	    		new AlertDialog.Builder(this)
		        .setTitle("Error")
		        .setMessage("This operation is not permitted for this database.")
		        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
					}
		        })
		        .show();
	    		break;
	    }

	}

	 /**
	  * Runs when the password dialog closes. The editor opens only when the prompt was for popup
	  * editing and the typed text equals dbpw; a wrong password closes the dialog with no further
	  * action.
	  */
	 public PasswordDialog.OnDoneButtonListener passwordClose = new PasswordDialog.OnDoneButtonListener() {
	        public void donepress(String password, int cancelled)
	        {
	            HanDBaseApp app = (HanDBaseApp) getApplication();	            
	            if (passwordwhy==EDIT_POPUPS_SCREEN)
	            	if (password.equals(dbpw))
	            		editPopups2();
	        }
	 };

	 
	 /**
	  * Linear search using String.equals, so the match is exact and case-sensitive. Returns the
	  * first matching position, or -1, which callers treat as leaving the spinner where it is.
	  */
	 public int FindDatabaseInList(String databasename)
	 {
		 int numitems=databaselist.size();
		 int i;

		 for (i=0;i<numitems;i++)
		 {
			 if (databasename.equals(databaselist.get(i)))
				 return i;
		 }
		 
		 return -1;
	 }
	 
	/**
	 * Passes the field index as a decimal string extra, so field 3 is sent as "3", and uses
	 * EDIT_POPUPS_SCREEN so that onActivityResult can clear the default popup afterwards.
	 */
	void editPopups2()
	{
        Intent myintent =new Intent(this,EditPopupsView.class);
        myintent.putExtra("com.garnofen.android.handbase.currentfield",Integer.valueOf(whichfield).toString());
	    startActivityForResult(myintent,EDIT_POPUPS_SCREEN);
	}
	
	/**
	 * Fetches the stored password by file name into dbpw before building the dialog. With
	 * forencrypt set to 1 the dialog only gets a prompt text; otherwise it gets the known password
	 * through setGoodPassword. Either way, completion goes to passwordClose.
	 */
	public void showPasswordPrompt(int forencrypt) {
        HanDBaseApp app = (HanDBaseApp) getApplication();
        dbpw = app.nativeLib.getDatabasePassword(app.openFileName);
    	PasswordDialog getPW = new PasswordDialog(this);
        getPW.setTitle(app.openDatabaseName);
        if (forencrypt==1)
        	getPW.setPasswordPrompt("Enter Encryption Password");
        else
        	getPW.setGoodPassword(dbpw);
        getPW.setDoneListener(passwordClose);
        getPW.show();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After the popup editor returns, the saved default index may point at a different or
        // missing entry, so for popup fields it is cleared to -1 and the button label reset. This
        // runs whatever resultCode the editor sent.
        if (requestCode==EDIT_POPUPS_SCREEN)
        {
        	
			HanDBaseApp app = (HanDBaseApp) getApplication();
			
        	if (fieldtype==app.POPUP_FIELD)
        	{
	        	defaultpopupvalue=-1;
	    	    Button defaultpopup=(Button)findViewById(R.id.popupdefaultvalue);
	    	    defaultpopup.setText("Default Value: No Value");
        	}
        }
	}
	
	 /**
	  * Accepts plain files only, so subfolders of the scanned directory are skipped.
	  */
	 private FileFilter mFileFilter = new FileFilter() {
	        @Override
	        public boolean accept(File pathname) {
	            if (pathname.isFile()) {
	                return true;
	            }
	            return false;
	        }
	    };

	    /**
	     * File subclass for directory paths. The two-argument constructor points at the parent of
	     * the given path and sets isParent; its boolean argument only selects that constructor.
	     */
	    class Folder extends File {
	        private boolean isParent;
	        
	        public Folder(String dirPath) {
	            super(dirPath);
	        }

	        public Folder(File parentPath, boolean unused) {
	            super(parentPath.getParent());
	            this.isParent = true;
	        }

	        public Folder(File dirPath) {
	            super(dirPath.getAbsolutePath());
	        }
	    }
	    
	 /**
	  * Scans a fixed subfolder of external storage and asks the native library which files are
	  * databases. For each one, its stored database name, not its file name, is appended to
	  * databaselist. If storage cannot be read, it returns early and leaves both lists as they
	  * were.
	  */
	 public void buildDatabaseList()
	 {
		    File mFile;
			File mPath;
			    
	    	boolean readable = Environment.getExternalStorageDirectory().canRead();
	    	if (readable==false)
	    		return;
	    	
	        File mRootSDCard = Environment.getExternalStorageDirectory();
	        mPath = new Folder(mRootSDCard.getAbsolutePath() + "/HanDBase");
	        
	        HanDBaseApp app = (HanDBaseApp) getApplication();
	        int isdb;
	        
	        // Clearing first keeps repeated calls from adding duplicate entries.
	        filelist.clear();
	        databaselist.clear();
	        if (mPath != null) {
	            // listFiles returns null when the folder is missing or cannot be listed; the list
	            // then stays empty and the other-database spinner has no entries.
	            File[] files = mPath.listFiles(mFileFilter);
	            if (files != null) {
	                // Arrays.sort on File compares path names, so databases are listed in
	                // file-name order, not by their stored names.
	                Arrays.sort(files);
	                for (int i = 0; i < files.length; i++) {
	                    mFile = files[i];
	                    isdb=app.nativeLib.isHanDBaseDatabase(mFile.getAbsolutePath());
	                    if (isdb==1)
	                    {
	                    	String dbname=app.nativeLib.getDatabaseName(mFile.getAbsolutePath());
	                    	databaselist.add(dbname);
	                    }
	                }
	            }
	        }
	 }

	 /**
	  * Rebuilds the field list for the named database, always with MAX_FIELDS entries, so a
	  * spinner position is a field index in that database. A null slot becomes a one-based label,
	  * so slot 4 shows "Field 5". notifyDataSetChanged updates both spinners that share the
	  * adapter.
	  */
	 public void BuildOtherDBFieldList(String otherdbname)
	 {
		 HanDBaseApp app = (HanDBaseApp) getApplication();
		
		 String[] otherdbfieldnamesarr=app.nativeLib.getFieldNamesInOtherDBPhysicalOrder(app.currentdb, otherdbname, 0,0);
		
		 otherdbfieldlist.clear();
		 for (int i=0;i<app.MAX_FIELDS;i++)
		 {
			if(otherdbfieldnamesarr[i]!=null)
				otherdbfieldlist.add(otherdbfieldnamesarr[i]);
			else
			{
		        Integer tempwhichfield=i+1;
		    	otherdbfieldlist.add("Field "+tempwhichfield.toString());
			}
		 }

		 otherdbfieldlistadaptor.notifyDataSetChanged();
		 
	 }
	 /**
	  * Fills both name lists from the native physical-order name array, taking MAX_FIELDS entries.
	  * The shifted list gets its placeholder first, so its entry i+1 is field i.
	  */
	 public void BuildFieldList()
	 {
			HanDBaseApp app = (HanDBaseApp) getApplication();
			
			String[] fieldnamesarr=app.nativeLib.getFieldNamesPhysicalOrder(app.currentdb, 0,0); 
			
			fieldlist.clear();
			fieldwithnofieldlist.clear();
			fieldwithnofieldlist.add("No Field, Use Value");

			for (int i=0;i<(app.MAX_FIELDS);i++)
			{
				fieldlist.add(fieldnamesarr[i]);
				fieldwithnofieldlist.add(fieldnamesarr[i]);
			}
	 }
	 
	 /**
	  * Reruns the visibility rules so the default-value widget matches the newly chosen source.
	  */
	 public View.OnClickListener radioClicked = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
 
				showHideVariables();
				
			}
	           
	        };

	/**
	 * Looks the name up by position in databaselist, which works because databaseadapter wraps
	 * that same list.
	 */
	public AdapterView.OnItemSelectedListener otherDBSelected=new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parentView,
				View selectedItemView, int position, long id) {

			BuildOtherDBFieldList(databaselist.get(position));
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
			
		}
		
	};

	/**
	 * Used by the three shifted conditional spinners so that each literal text box shows or hides
	 * as soon as position 0 is chosen or left.
	 */
	public AdapterView.OnItemSelectedListener spinnerSelected=new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parentView,
				View selectedItemView, int position, long id) {

			showHideVariables();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
			
		}
		
	};

	@Override
    protected Dialog onCreateDialog(int id) {
	    HanDBaseApp application = (HanDBaseApp) getApplication();
		
	    switch (id) {
	        
	        case POPUP_SELECT: {

		    	dialog = new Dialog(this);
    	        dialog.setContentView(R.layout.selectpopup);
		    	        
    	        // The title is this field's name, taken from fieldlist by index.
    	        dialog.setTitle(fieldlist.get(whichfield)); 
	        	dialog.setCanceledOnTouchOutside(true);
	        	Button editbutton=(Button)dialog.findViewById(R.id.btnEdit);
	        	// The chooser layout's edit button is hidden, since this dialog only picks a
	        	// default.
	        	editbutton.setVisibility(View.GONE);
	        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                	// Removing rather than dismissing makes the next showDialog call
	                	// onCreateDialog again, so the list is rebuilt from storage and starts at
	                	// the initial level.
	                	removeDialog(POPUP_SELECT);
	                }
	            });
	            
	        	ListView thelist=(ListView)dialog.findViewById(R.id.popuplist);
	        	BuildPopupList();
	        	// The adapter wraps popuplist itself, so later rebuilds of that list appear after
	        	// notifyDataSetChanged.
	        	popuplistadaptor = new ArrayAdapter<String>(this.getApplicationContext(), R.layout.listitemsmall, popuplist);
	        	thelist.setAdapter(popuplistadaptor);

	        	thelist.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    		{
	    			@Override
	    			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
	    			
	    				int temppopupposition;
	    				int done=0;
	    				
	    				// A row with index -1 is "No Value" and ends the pick. A row with
	    				// sub-items descends one level, and that level's startindex becomes the
	    				// tapped entry so its children are listed. Any other row ends the pick.
	    				// With rows [A >, B, No Value] and indexes [0, 3, -1], tapping row 0 sets
	    				// levelx to 1 and startindex[1] to 0.
	    				if (position < itemcount)
	    				{
	    					temppopupposition=popupindex[position];
	    					if (temppopupposition==-1)
	    					{
	    						done=1;
	    					}
	    					else
	    					{
		    					if (hassubitems[position]==1)
		    					{
		    						// Build Submenu List
		    						levelx++;
		    						startindex[levelx]=temppopupposition;
		    			    		BuildPopupListForCurrentLevel();
		    			    		popuplistadaptor.notifyDataSetChanged();
		    					}
		    					else
	    							done=1;
	    					}
	    					
	    					if (done==1)
	    					{
	    						// We chose one, kill the dialog
	    						HanDBaseApp application = (HanDBaseApp) getApplication();
	    						
	    						Button defaultpopup=(Button)findViewById(R.id.popupdefaultvalue);
	    						// The button label shows the chosen text and defaultpopupvalue
	    						// keeps its flat index; nothing is written to storage until OK.
	    						if (temppopupposition==-1)
	    							defaultpopup.setText("Default Value: No Value");
	    						else	    									
	    							defaultpopup.setText("Default Value: "+popupvaluesarr[temppopupposition]);

    							defaultpopupvalue=temppopupposition;
	    						removeDialog(POPUP_SELECT);
	    					}
	    				}
	    			}
	    		});
	        	

	    	    Button back=(Button) dialog.findViewById(R.id.btnBack); 
	    	    back.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				
	    				// At level 0 Back does nothing. Otherwise it goes up one level and
	    				// rebuilds from the startindex already kept for that level.
	    				if (levelx >0)
	    				{
	    					levelx--;
	    		    		BuildPopupListForCurrentLevel();
	    		    		popuplistadaptor.notifyDataSetChanged();
	    				}
	    			}
	    			
	    		});
	    	    break;
			}
	        
	        default:
	            dialog = null;
	    }
	    return dialog;
	}
	
	/**
	 * Reloads the popup tables, resets the index arrays, and picks the starting level before
	 * building the first list. For popup fields the starting level is that of the first stored
	 * entry; any other type starts at level 0.
	 */
	void BuildPopupList()
	{
		int i;
		int currentindex;
		int startingpoint;
		int count;
		int j;
		int l;
		
		HanDBaseApp app = (HanDBaseApp) getApplication();
		
		// Get all of the Popup information from the Database
		popupvaluesarr=app.nativeLib.getPopupValuesForField(app.currentdb,whichfield);
		popuplevelsarr=app.nativeLib.getPopupLevelsForField(app.currentdb, whichfield);
		// The count bounds every later scan, so the value and level arrays are expected to hold at
		// least this many entries.
		numpopupitems=app.nativeLib.getNumPopupsForField(app.currentdb, whichfield);
		
		// Build Index Table.  This will be a list of nodes into the popup info
		for (i=0;i<app.MAX_POPUP_LEVELS;i++)
		{
			startindex[i]=-1;
			cursel[i]=-1;
		}

		// Only the first DEFINE_MAX_POPUPS slots are reset; the extra slot is written whenever a
		// "No Value" row is added.
		for (i=0;i<app.DEFINE_MAX_POPUPS;i++)
		{
			hassubitems[i]=0;
			popupindex[i]=-1;
		}

		// Work out the starting level and the parent chain of the first popup item

		popupfieldtype=app.nativeLib.getFieldType(app.currentdb, whichfield);

		
		levelx=0;
		if (popupfieldtype==app.POPUP_FIELD)
		{
			
			currentindex =0;
			// Only index 0 is ever matched, since currentindex stays 0 and i jumps to the end
			// after the match.
			for (i=0;i<numpopupitems;i++)
			{
				if (i==currentindex)
				{
					levelx=popuplevelsarr[i];
					
					if (levelx==0)
					{
						cursel[0]=i;
					}					
					else
					{    
						// Walk backwards to find the parent item at each level above this one
						startingpoint=i-1;
						count=0;
						for (l=levelx;l>0;l--)
						{
							for (j=startingpoint;j>=0;j--)
							{
								if (popuplevelsarr[j]==(l-1))
								{
									startindex[l]=j;
									startingpoint=j-1;
									cursel[l]=count;
									break;
								}
								else
									if (popuplevelsarr[j]==l)
										count++;

							}
						}
					}
					// Setting i to the count ends the outer loop right after the first match.
					i=numpopupitems;
				}
			}
		}

		BuildPopupListForCurrentLevel();
	}
	
	/**
	 * Lists entries after startindex[levelx]: entries at levelx become rows, deeper ones are
	 * skipped, and the first shallower one ends the scan. With levels [0,1,1,0] at level 0 and
	 * startindex -1, the rows are entries 0 and 3, and entry 0 is marked as having children. At
	 * level 1 with startindex[1] = 0, the rows are entries 1 and 2, and entry 3 stops the scan.
	 */
	void BuildPopupListForCurrentLevel()
	{
		int done;
		int i;
		
		
		HanDBaseApp app = (HanDBaseApp) getApplication();
		
		Button backbutton=(Button) dialog.findViewById(R.id.btnBack);
		// Back only makes sense below the top level, so it is hidden at level 0.
		if (levelx>0)
			backbutton.setVisibility(View.VISIBLE);
		else
			backbutton.setVisibility(View.GONE);		
		
		// Build a list of the Popupvalues in this level
		popuplist.clear();	
				
		itemcount=0;
		popupcount=0;
		done=0;
		// The scan stops at the stored count and at the table size, so it never reads past
		// popuplevelsarr or writes past popupindex.
		while ((done==0)&&(popupcount<numpopupitems)&&(popupcount<app.DEFINE_MAX_POPUPS))
		{
			if (popupcount>startindex[levelx])
			{
				if (popuplevelsarr[popupcount]==levelx)
				{
					// This item is in the current menu, save it's location
					popupindex[itemcount]=popupcount;
					// The first test keeps popupcount+1 inside the array; the last entry can never
					// have children.
					if ((popupcount<numpopupitems-1)&&(popuplevelsarr[popupcount+1]>levelx))
						hassubitems[itemcount]=1;	
					else
						hassubitems[itemcount]=0;
					
					itemcount++;
				}
				else
				{
					if (popuplevelsarr[popupcount]<levelx)
					{
						// We are now into the next level, we're done
						done=1;
					}
				}
			}
			popupcount++;
		}
		
		if (popupfieldtype==app.POPUP_FIELD)
		{
			// Only add "No Value" selection for popups and not for formulas
			popupindex[itemcount]=-1;
			itemcount++;		
		}
		
		// Now we have pointers to each item at the current level
		// Rebuild the list of items
		
		for (i=0;i<itemcount;i++)
		{
			// Rows with children get " >" appended, so the user can see that tapping them opens a
			// submenu.
			if (popupindex[i]!=-1)
			{			
				if (hassubitems[i]==1)
					popuplist.add(popupvaluesarr[popupindex[i]]+" >");
				else
					popuplist.add(popupvaluesarr[popupindex[i]]);
			}
			else
				popuplist.add("No Value");
		}
	}
	
    /**
     * Reads the stored settings through the native library and copies them into the widgets of the
     * branch that matches fieldtype; widgets used only by other types keep what they held. Values
     * outside a widget's range are skipped rather than clamped, so a stored width of 200 leaves
     * the seek bar unchanged. fieldTypeSelected also calls this, so choosing a new type shows this
     * field's stored values for the options that type uses.
     */
    public void LoadFieldValues()
    {
    	

    	HanDBaseApp app = (HanDBaseApp) getApplication();
    	
    	
    	EditText text=(EditText)findViewById(R.id.fieldname);
    	Spinner fieldtypespinner=(Spinner)findViewById(R.id.fieldtype);
    	CheckBox visibleCheck=(CheckBox)findViewById(R.id.visibleCheck);
    	CheckBox exportCheck=(CheckBox)findViewById(R.id.exportCheck);
    	CheckBox encryptCheck=(CheckBox)findViewById(R.id.encryptCheck);
    	SeekBar fieldwidth=(SeekBar)findViewById(R.id.fieldwidthbar);
    	EditText maxcharstext=(EditText)findViewById(R.id.maxchars);
    	RadioButton popupsreplace=(RadioButton)findViewById(R.id.popupsreplace);
    	RadioButton popupsappend=(RadioButton)findViewById(R.id.popupsappend);
    	RadioButton staticdefault=(RadioButton)findViewById(R.id.usestaticdefaultvalue);
    	RadioButton usepreviousdefault=(RadioButton)findViewById(R.id.usepreviousrecordvalue);
    	EditText defaultvaluetext=(EditText)findViewById(R.id.defaultvaluetext);
    	Spinner defaultvaluespinner=(Spinner)findViewById(R.id.defaultvaluefield);
    	CheckBox defaultValueCheck=(CheckBox)findViewById(R.id.defaultvaluecheckbox);
    	RadioButton zeroplacesafterdecimal=(RadioButton)findViewById(R.id.zeroplaces);
    	RadioButton oneplacesafterdecimal=(RadioButton)findViewById(R.id.oneplace);
    	RadioButton twoplacesafterdecimal=(RadioButton)findViewById(R.id.twoplaces);
    	RadioButton threeplacesafterdecimal=(RadioButton)findViewById(R.id.threeplaces);
    	RadioButton fourplacesafterdecimal=(RadioButton)findViewById(R.id.fourplaces);
    	Button defaultpopup=(Button)findViewById(R.id.popupdefaultvalue);
    	RadioButton askfordate=(RadioButton)findViewById(R.id.askfordate);
    	RadioButton daterecordadded=(RadioButton)findViewById(R.id.daterecordadded);
    	RadioButton daterecordmodified=(RadioButton)findViewById(R.id.daterecordmodified);
    	RadioButton currentdate=(RadioButton)findViewById(R.id.currentdate);
    	RadioButton askfortime=(RadioButton)findViewById(R.id.askfortime);
    	RadioButton timerecordadded=(RadioButton)findViewById(R.id.timerecordadded);
    	RadioButton timerecordmodified=(RadioButton)findViewById(R.id.timerecordmodified);
    	Spinner relatedfieldthisdatabase=(Spinner)findViewById(R.id.relatedfieldthisdatabase);
    	Spinner otherdbspinner=(Spinner)findViewById(R.id.otherdbname);
    	Spinner otherdbfieldspinner=(Spinner)findViewById(R.id.otherdbfield);
    	Spinner showvaluefieldspinner=(Spinner)findViewById(R.id.showvaluefield);
    	EditText group=(EditText)findViewById(R.id.group);
    	
    	RadioButton fourdecimalplaces=(RadioButton)findViewById(R.id.fourdecimalplaces);
    	RadioButton integervalue=(RadioButton)findViewById(R.id.integervalue);
    	RadioButton timeformat=(RadioButton)findViewById(R.id.timeformat);
    	RadioButton dateformat=(RadioButton)findViewById(R.id.dateformat);
    	RadioButton threedecimalplaces=(RadioButton)findViewById(R.id.threedecimalplaces);
    	RadioButton twodecimalplaces=(RadioButton)findViewById(R.id.twodecimalplaces);
    	RadioButton onedecimalplace=(RadioButton)findViewById(R.id.onedecimalplace);
    	Spinner showfromotherdatabase=(Spinner)findViewById(R.id.showfromotherdatabase);
    	RadioButton firstmatchingrecord=(RadioButton)findViewById(R.id.firstmatchingrecord);
    	RadioButton lastmatchingrecord=(RadioButton)findViewById(R.id.lastmatchingrecord);
    	
    	Spinner conditionalfield1spinner=(Spinner)findViewById(R.id.conditionalfield1);
    	Spinner conditionalcomparesspinner=(Spinner)findViewById(R.id.conditionalcomparison);
    	Spinner conditionalfield2spinner=(Spinner)findViewById(R.id.conditionalfield2);
    	EditText conditionalfield2text=(EditText)findViewById(R.id.conditionalfield2text);
    	Spinner conditionaloutputfield1spinner=(Spinner)findViewById(R.id.conditionaloutputfield1);
    	EditText conditionaloutputfield1text=(EditText)findViewById(R.id.conditionaloutputfield1text);
    	Spinner conditionaloutputfield2spinner=(Spinner)findViewById(R.id.conditionaloutputfield2);
    	EditText conditionaloutputfield2text=(EditText)findViewById(R.id.conditionaloutputfield2text);
    	
    	
    	// The spinner position is the type code itself, so this shows the stored type.
    	fieldtypespinner.setSelection(fieldtype);
    	
    	// Unused and external types have no options to load.
    	if ((fieldtype==app.FIELD_NOT_USED)||(fieldtype==app.EXTERNAL_FIELD))
    	{
			// No fields
    		
    	}
    	else
    	{
    		if (fieldtype==app.IMAGE_FIELD)
    		{
    			// Show Image Field, Show Visible Option
    			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
    				visibleCheck.setChecked(true);
    			else
    				visibleCheck.setChecked(false);
    			
    			if (app.nativeLib.isFieldEncrypted(app.currentdb,whichfield)==1)
    				encryptCheck.setChecked(true);
    			else
    				encryptCheck.setChecked(false);

    		}
    		else
        		if (fieldtype==app.LINK_FIELD)
        		{
        			// Show Link Field, Show Visible, Linked Database Name, Linked Database Field
        			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
        				visibleCheck.setChecked(true);
        			else
        				visibleCheck.setChecked(false);

        			if (app.nativeLib.isFieldExportable(app.currentdb,whichfield)==1)
        				exportCheck.setChecked(true);
        			else
        				exportCheck.setChecked(false);

        			if (app.nativeLib.isFieldEncrypted(app.currentdb,whichfield)==1)
        				encryptCheck.setChecked(true);
        			else
        				encryptCheck.setChecked(false);
        			
        			// The stored linked database is matched by name in databaselist. If it is not
        			// found, the spinner stays where it is, but the field list is still built for
        			// the stored name.
        			String dbname=app.nativeLib.getOtherDatabaseName(app.currentdb, whichfield);
        			int whichitem=FindDatabaseInList(dbname);
        			if (whichitem>=0)
        				otherdbspinner.setSelection(whichitem);
        			
        			// The field list has to be filled before a field index is selected, or the
        			// spinner has no entries at that position.
        			BuildOtherDBFieldList(dbname);
        			
        			int whichotherdbfield=app.nativeLib.getOtherDatabaseField(app.currentdb, whichfield);
        			if (whichotherdbfield>=0)
        				otherdbfieldspinner.setSelection(whichotherdbfield);
        			
        			int showvaluefield=app.nativeLib.getShowValueFromField(app.currentdb, whichfield);
        			if (showvaluefield>=0)
        				showvaluefieldspinner.setSelection(showvaluefield);
        		}
        	else
        		if (fieldtype==app.HEADING_FIELD)
        		{
        			//Show Heading Field, Show Export Feature
        			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
        				visibleCheck.setChecked(true);
        			else
        				visibleCheck.setChecked(false);

        			if (app.nativeLib.isFieldExportable(app.currentdb,whichfield)==1)
        				exportCheck.setChecked(true);
        			else
        				exportCheck.setChecked(false);
        		}
        	else
        		if (fieldtype==app.TEXT_FIELD)
        		{
        			int defvalfield;
        			
        			// Show Text Field, Show Visible, Export Feature, Field Width, Max Chars, Pop-Ups, Replace/Append, Default Value
        			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
        				visibleCheck.setChecked(true);
        			else
        				visibleCheck.setChecked(false);

        			if (app.nativeLib.isFieldExportable(app.currentdb,whichfield)==1)
        				exportCheck.setChecked(true);
        			else
        				exportCheck.setChecked(false);

        			if (app.nativeLib.isFieldEncrypted(app.currentdb,whichfield)==1)
        				encryptCheck.setChecked(true);
        			else
        				encryptCheck.setChecked(false);

        			int fieldwidthvalue=app.nativeLib.getFieldWidth(app.currentdb, whichfield);
        			// Accepted range 0 to 159 matches the seek bar maximum set in onCreate.
        			if ((fieldwidthvalue>=0)&&(fieldwidthvalue<160))
        				fieldwidth.setProgress(fieldwidthvalue);
        			
        			Integer maxcharsval=app.nativeLib.getFieldMaxChars(app.currentdb, whichfield);
        			// 255 passes this check, but setText then fires the max-chars watcher, which
        			// changes the text to 254.
        			if ((maxcharsval>=0)&&(maxcharsval<=255))
        				maxcharstext.setText(maxcharsval.toString());

        			// Show Replace or Append Radio Button
        			if (app.nativeLib.popupsAppend(app.currentdb, whichfield)==1)
        				popupsappend.setChecked(true);
        			else
        				popupsreplace.setChecked(true);

        			// -1 means a literal default, shown in the text box. Any other value is the
        			// index of the field whose previous-record value is used, and it is selected
        			// only when it is a valid field index.
        			defvalfield=app.nativeLib.defaultValueField(app.currentdb, whichfield);
        			if (defvalfield==-1)
        			{
        				staticdefault.setChecked(true);
        				String defvalstr=app.nativeLib.defaultValueString(app.currentdb, whichfield);
        				defaultvaluetext.setText(defvalstr);
        			}
        			else
        			{
        				usepreviousdefault.setChecked(true);
        				
        				if ((defvalfield>=0)&&(defvalfield<app.MAX_FIELDS))
        					defaultvaluespinner.setSelection(defvalfield);
        			}
        		}
        	else
        		if (fieldtype==app.NOTE_FIELD)
        		{
        			// Show Note Field, Show Visible, Export, Field Width, Show Replace or Append, Default Value
        			int defvalfield;
        			
        			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
        				visibleCheck.setChecked(true);
        			else
        				visibleCheck.setChecked(false);

        			if (app.nativeLib.isFieldExportable(app.currentdb,whichfield)==1)
        				exportCheck.setChecked(true);
        			else
        				exportCheck.setChecked(false);

        			if (app.nativeLib.isFieldEncrypted(app.currentdb,whichfield)==1)
        				encryptCheck.setChecked(true);
        			else
        				encryptCheck.setChecked(false);

        			int fieldwidthvalue=app.nativeLib.getFieldWidth(app.currentdb, whichfield);
        			if ((fieldwidthvalue>=0)&&(fieldwidthvalue<160))
        				fieldwidth.setProgress(fieldwidthvalue);

        			// Show Replace or Append Radio Button
        			if (app.nativeLib.popupsAppend(app.currentdb, whichfield)==1)
        				popupsappend.setChecked(true);
        			else
        				popupsreplace.setChecked(true);

        			defvalfield=app.nativeLib.defaultValueField(app.currentdb, whichfield);
        			if (defvalfield==-1)
        			{
        				staticdefault.setChecked(true);
        				String defvalstr=app.nativeLib.defaultValueString(app.currentdb, whichfield);
        				defaultvaluetext.setText(defvalstr);
        			}
        			else
        			{
        				usepreviousdefault.setChecked(true);
        				
        				if ((defvalfield>=0)&&(defvalfield<app.MAX_FIELDS))
        					defaultvaluespinner.setSelection(defvalfield);
        			}
        			
        		}
        	else
        		if (fieldtype==app.DBPOPUP_FIELD)
        		{
        			int defvalfield;
        			// Show DBPoup Field, Show Visible, Export, Field Width, Max Chars, Pop-Ups, Default Value, Group#
        			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
        				visibleCheck.setChecked(true);
        			else
        				visibleCheck.setChecked(false);

        			if (app.nativeLib.isFieldExportable(app.currentdb,whichfield)==1)
        				exportCheck.setChecked(true);
        			else
        				exportCheck.setChecked(false);

        			if (app.nativeLib.isFieldEncrypted(app.currentdb,whichfield)==1)
        				encryptCheck.setChecked(true);
        			else
        				encryptCheck.setChecked(false);

        			int fieldwidthvalue=app.nativeLib.getFieldWidth(app.currentdb, whichfield);
        			if ((fieldwidthvalue>=0)&&(fieldwidthvalue<160))
        				fieldwidth.setProgress(fieldwidthvalue);
        			
        			Integer maxcharsval=app.nativeLib.getFieldMaxChars(app.currentdb, whichfield);
        			if ((maxcharsval>=0)&&(maxcharsval<=255))
        				maxcharstext.setText(maxcharsval.toString());
        			
        			// Show Replace or Append Radio Button
        			if (app.nativeLib.popupsAppend(app.currentdb, whichfield)==1)
        				popupsappend.setChecked(true);
        			else
        				popupsreplace.setChecked(true);

        			defvalfield=app.nativeLib.defaultValueField(app.currentdb, whichfield);
        			if (defvalfield==-1)
        			{
        				staticdefault.setChecked(true);
        				String defvalstr=app.nativeLib.defaultValueString(app.currentdb, whichfield);
        				defaultvaluetext.setText(defvalstr);
        			}
        			else
        			{
        				usepreviousdefault.setChecked(true);
        				
        				if ((defvalfield>=0)&&(defvalfield<app.MAX_FIELDS))
        					defaultvaluespinner.setSelection(defvalfield);
        			}

        			String dbname=app.nativeLib.getOtherDatabaseName(app.currentdb, whichfield);
        			int whichitem=FindDatabaseInList(dbname);
        			if (whichitem>=0)
        				otherdbspinner.setSelection(whichitem);

        			BuildOtherDBFieldList(dbname);

        			int whichotherdbfield=app.nativeLib.getOtherDatabaseField(app.currentdb, whichfield);
        			if (whichotherdbfield>=0)
        				otherdbfieldspinner.setSelection(whichotherdbfield);
        			
        			// The group number is shown as stored, with no range check.
        			Integer groupval=app.nativeLib.getGroupNumber(app.currentdb, whichfield);
        			group.setText(groupval.toString());
        		}
        	else
        		if (fieldtype==app.CALCULATED_FIELD)
        		{
        			int resformat;
        			// Show Calculated Field, Show Visible, Export, Field Width, Formula, Result Format
        			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
        				visibleCheck.setChecked(true);
        			else
        				visibleCheck.setChecked(false);

        			if (app.nativeLib.isFieldExportable(app.currentdb,whichfield)==1)
        				exportCheck.setChecked(true);
        			else
        				exportCheck.setChecked(false);

        			if (app.nativeLib.isFieldEncrypted(app.currentdb,whichfield)==1)
        				encryptCheck.setChecked(true);
        			else
        				encryptCheck.setChecked(false);

        			int fieldwidthvalue=app.nativeLib.getFieldWidth(app.currentdb, whichfield);
        			if ((fieldwidthvalue>=0)&&(fieldwidthvalue<160))
        				fieldwidth.setProgress(fieldwidthvalue);
        			
        			// Codes 1 to 6 select specific radios, while 0 and any unknown code select
        			// four decimal places. This matches saving, where four decimal places is
        			// written as 0.
        			resformat=app.nativeLib.getResultFormat(app.currentdb, whichfield);
        			switch (resformat)
        			{
        				case 1:
        					integervalue.setChecked(true);
        					break;
        				case 2:
        					timeformat.setChecked(true);
        					break;
        				case 3:
        					dateformat.setChecked(true);
        					break;
        				case 4:
        					threedecimalplaces.setChecked(true);
        					break;
        				case 5:
        					twodecimalplaces.setChecked(true);
        					break;
        				case 6:
        					onedecimalplace.setChecked(true);
        					break;
        				default:
        					fourdecimalplaces.setChecked(true);
        					break;
        			}        			
        		}
        	else
        		if (fieldtype==app.CHECKBOX_FIELD)
        		{
        			int defvalfield;
        			// Show Checkbox Field, Show Visible, Export, Field Width, Default Value Options
        			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
        				visibleCheck.setChecked(true);
        			else
        				visibleCheck.setChecked(false);

        			if (app.nativeLib.isFieldExportable(app.currentdb,whichfield)==1)
        				exportCheck.setChecked(true);
        			else
        				exportCheck.setChecked(false);

        			if (app.nativeLib.isFieldEncrypted(app.currentdb,whichfield)==1)
        				encryptCheck.setChecked(true);
        			else
        				encryptCheck.setChecked(false);

        			int fieldwidthvalue=app.nativeLib.getFieldWidth(app.currentdb, whichfield);
        			if ((fieldwidthvalue>=0)&&(fieldwidthvalue<160))
        				fieldwidth.setProgress(fieldwidthvalue);

        			defvalfield=app.nativeLib.defaultValueField(app.currentdb, whichfield);
        			if (defvalfield==-1)
        			{
        				staticdefault.setChecked(true);
        				if (app.nativeLib.defaultValueChecked(app.currentdb,whichfield)==1)
        					defaultValueCheck.setChecked(true);
        				else
        					defaultValueCheck.setChecked(false);
        			}
        			else
        			{
        				usepreviousdefault.setChecked(true);
        				if ((defvalfield>=0)&&(defvalfield<app.MAX_FIELDS))
        					defaultvaluespinner.setSelection(defvalfield);
        			}
        			
        		}
        	else
        		if (fieldtype==app.DATE_FIELD)
        		{
        			int defvaldate;
        			// Show Date Field, Show Visible, Export, Field Width, Date Options
        			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
        				visibleCheck.setChecked(true);
        			else
        				visibleCheck.setChecked(false);

        			if (app.nativeLib.isFieldExportable(app.currentdb,whichfield)==1)
        				exportCheck.setChecked(true);
        			else
        				exportCheck.setChecked(false);

        			if (app.nativeLib.isFieldEncrypted(app.currentdb,whichfield)==1)
        				encryptCheck.setChecked(true);
        			else
        				encryptCheck.setChecked(false);

        			int fieldwidthvalue=app.nativeLib.getFieldWidth(app.currentdb, whichfield);
        			if ((fieldwidthvalue>=0)&&(fieldwidthvalue<160))
        				fieldwidth.setProgress(fieldwidthvalue);

        			// Codes 0 to 3 select one radio each; any other code leaves the radios as they
        			// were.
        			defvaldate=app.nativeLib.defaultValueDate(app.currentdb, whichfield);
        			switch (defvaldate)
        			{
        				case 0:
        					askfordate.setChecked(true);
        					break;
        				case 1:
        					daterecordadded.setChecked(true);
        					break;
        				case 2:
        					daterecordmodified.setChecked(true);
        					break;
        				case 3:
        					currentdate.setChecked(true);
        					break;
        			}        			
        			
        		}
        	else
        		if (fieldtype==app.TIME_FIELD)
        		{
        			// Show Time Field, Show Visible, Export, Field Width, Date Default Options
        			int defvaltime;
        			
        			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
        				visibleCheck.setChecked(true);
        			else
        				visibleCheck.setChecked(false);

        			if (app.nativeLib.isFieldExportable(app.currentdb,whichfield)==1)
        				exportCheck.setChecked(true);
        			else
        				exportCheck.setChecked(false);

        			if (app.nativeLib.isFieldEncrypted(app.currentdb,whichfield)==1)
        				encryptCheck.setChecked(true);
        			else
        				encryptCheck.setChecked(false);

        			int fieldwidthvalue=app.nativeLib.getFieldWidth(app.currentdb, whichfield);
        			if ((fieldwidthvalue>=0)&&(fieldwidthvalue<160))
        				fieldwidth.setProgress(fieldwidthvalue);

        			// Codes 1 and 3 both select the record-added radio; any other code leaves the
        			// radios as they were.
        			defvaltime=app.nativeLib.defaultValueTime(app.currentdb, whichfield);
        			switch (defvaltime)
        			{
        				case 0:
        					askfortime.setChecked(true);
        					break;
        				case 1:
        					timerecordadded.setChecked(true);
        					break;
        				case 2:
        					timerecordmodified.setChecked(true);
        					break;
        				case 3:
        					timerecordadded.setChecked(true);
        					break;
        			}        			
        			
        		}
        	else
        		if (fieldtype==app.FLOAT_FIELD)
        		{
        			// Show Float Field, Show Visible, Export, Field Width, Popups, Replace/Append, Default Value
        			int defvalfield;
        			int decimalplaces;
        			
        			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
        				visibleCheck.setChecked(true);
        			else
        				visibleCheck.setChecked(false);

        			if (app.nativeLib.isFieldExportable(app.currentdb,whichfield)==1)
        				exportCheck.setChecked(true);
        			else
        				exportCheck.setChecked(false);

        			if (app.nativeLib.isFieldEncrypted(app.currentdb,whichfield)==1)
        				encryptCheck.setChecked(true);
        			else
        				encryptCheck.setChecked(false);

        			int fieldwidthvalue=app.nativeLib.getFieldWidth(app.currentdb, whichfield);
        			if ((fieldwidthvalue>=0)&&(fieldwidthvalue<160))
        				fieldwidth.setProgress(fieldwidthvalue);

        			// Show Replace or Append Radio Button
        			if (app.nativeLib.popupsAppend(app.currentdb, whichfield)==1)
        				popupsappend.setChecked(true);
        			else
        				popupsreplace.setChecked(true);

        			defvalfield=app.nativeLib.defaultValueField(app.currentdb, whichfield);
        			if (defvalfield==-1)
        			{
        				staticdefault.setChecked(true);
        				String defvalstr=app.nativeLib.defaultValueString(app.currentdb, whichfield);
        				defaultvaluetext.setText(defvalstr);
        			}
        			else
        			{
        				usepreviousdefault.setChecked(true);
        				
        				if ((defvalfield>=0)&&(defvalfield<app.MAX_FIELDS))
        					defaultvaluespinner.setSelection(defvalfield);
        			}

        			// Codes 0 to 4 select the matching radio; any other code leaves the radios as
        			// they were.
        			decimalplaces=app.nativeLib.getNumberOfDecimalPlaces(app.currentdb, whichfield);
        			switch (decimalplaces)
        			{
        				case 0:
        					zeroplacesafterdecimal.setChecked(true);
        					break;
        				case 1:
        					oneplacesafterdecimal.setChecked(true);
        					break;
        				case 2:
        					twoplacesafterdecimal.setChecked(true);
        					break;
        				case 3:
        					threeplacesafterdecimal.setChecked(true);
        					break;
        				case 4:
        					fourplacesafterdecimal.setChecked(true);
        					break;
        			}        			
        			
        		}
        	else
        		if (fieldtype==app.INT_FIELD)
        		{
        			int defvalfield;
        			// Show Integer Field, Show Visible, Export, Field Width, Popups, Replace/Append, Default Value
        			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
        				visibleCheck.setChecked(true);
        			else
        				visibleCheck.setChecked(false);

        			if (app.nativeLib.isFieldExportable(app.currentdb,whichfield)==1)
        				exportCheck.setChecked(true);
        			else
        				exportCheck.setChecked(false);

        			if (app.nativeLib.isFieldEncrypted(app.currentdb,whichfield)==1)
        				encryptCheck.setChecked(true);
        			else
        				encryptCheck.setChecked(false);

        			int fieldwidthvalue=app.nativeLib.getFieldWidth(app.currentdb, whichfield);
        			if ((fieldwidthvalue>=0)&&(fieldwidthvalue<160))
        				fieldwidth.setProgress(fieldwidthvalue);

        			// Show Replace or Append Radio Button
        			if (app.nativeLib.popupsAppend(app.currentdb, whichfield)==1)
        				popupsappend.setChecked(true);
        			else
        				popupsreplace.setChecked(true);

        			defvalfield=app.nativeLib.defaultValueField(app.currentdb, whichfield);
        			if (defvalfield==-1)
        			{
        				staticdefault.setChecked(true);
        				String defvalstr=app.nativeLib.defaultValueString(app.currentdb, whichfield);
        				defaultvaluetext.setText(defvalstr);
        			}
        			else
        			{
        				usepreviousdefault.setChecked(true);
        				
        				if ((defvalfield>=0)&&(defvalfield<app.MAX_FIELDS))
        					defaultvaluespinner.setSelection(defvalfield);
        			}

        		}
        	else
        		if (fieldtype==app.UNIQUE_FIELD)
        		{
        			// Show Unique Field, Show Visible, Export, Field Width
        			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
        				visibleCheck.setChecked(true);
        			else
        				visibleCheck.setChecked(false);

        			if (app.nativeLib.isFieldExportable(app.currentdb,whichfield)==1)
        				exportCheck.setChecked(true);
        			else
        				exportCheck.setChecked(false);

        			if (app.nativeLib.isFieldEncrypted(app.currentdb,whichfield)==1)
        				encryptCheck.setChecked(true);
        			else
        				encryptCheck.setChecked(false);

        			int fieldwidthvalue=app.nativeLib.getFieldWidth(app.currentdb, whichfield);
        			if ((fieldwidthvalue>=0)&&(fieldwidthvalue<160))
        				fieldwidth.setProgress(fieldwidthvalue);

        			
        		}
        	else
        		if (fieldtype==app.LINKED_FIELD)
        		{
        			// Show Linked Field, Show Visible, Export, Field Width, Database Name, Field to Link To
        			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
        				visibleCheck.setChecked(true);
        			else
        				visibleCheck.setChecked(false);

        			if (app.nativeLib.isFieldExportable(app.currentdb,whichfield)==1)
        				exportCheck.setChecked(true);
        			else
        				exportCheck.setChecked(false);

        			if (app.nativeLib.isFieldEncrypted(app.currentdb,whichfield)==1)
        				encryptCheck.setChecked(true);
        			else
        				encryptCheck.setChecked(false);

        			int fieldwidthvalue=app.nativeLib.getFieldWidth(app.currentdb, whichfield);
        			if ((fieldwidthvalue>=0)&&(fieldwidthvalue<160))
        				fieldwidth.setProgress(fieldwidthvalue);

        			String dbname=app.nativeLib.getOtherDatabaseName(app.currentdb, whichfield);
        			int whichitem=FindDatabaseInList(dbname);
        			if (whichitem>=0)
        				otherdbspinner.setSelection(whichitem);
        			
        			BuildOtherDBFieldList(dbname);
        			
        			int whichotherdbfield=app.nativeLib.getOtherDatabaseField(app.currentdb, whichfield);
        			if (whichotherdbfield>=0)
        				otherdbfieldspinner.setSelection(whichotherdbfield);

        		}        		
        	else        		
        		if (fieldtype==app.RELATIONSHIP_FIELD)
				{
	    			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
	    				visibleCheck.setChecked(true);
	    			else
	    				visibleCheck.setChecked(false);

	    			if (app.nativeLib.isFieldExportable(app.currentdb,whichfield)==1)
	    				exportCheck.setChecked(true);
	    			else
	    				exportCheck.setChecked(false);

	    			if (app.nativeLib.isFieldEncrypted(app.currentdb,whichfield)==1)
	    				encryptCheck.setChecked(true);
	    			else
	    				encryptCheck.setChecked(false);

	    			int fieldwidthvalue=app.nativeLib.getFieldWidth(app.currentdb, whichfield);
        			if ((fieldwidthvalue>=0)&&(fieldwidthvalue<160))
        				fieldwidth.setProgress(fieldwidthvalue);

        			String dbname=app.nativeLib.getOtherDatabaseName(app.currentdb, whichfield);
        			int whichitem=FindDatabaseInList(dbname);
        			if (whichitem>=0)
        				otherdbspinner.setSelection(whichitem);
        			
        			BuildOtherDBFieldList(dbname);
        			
        			int whichotherdbfield=app.nativeLib.getOtherDatabaseField(app.currentdb, whichfield);
        			if (whichotherdbfield>=0)
        				otherdbfieldspinner.setSelection(whichotherdbfield);
        			
        			// Selected only when it is a valid index in this database's field list.
        			int relatedfieldthisdatabaseval=app.nativeLib.getRelatedFieldThisDatabase(app.currentdb, whichfield);
        			if ((relatedfieldthisdatabaseval>=0)&&(relatedfieldthisdatabaseval<app.MAX_FIELDS))
        				relatedfieldthisdatabase.setSelection(relatedfieldthisdatabaseval);
        			
        			int showwhichotherdbfield=app.nativeLib.getOtherDatabaseShowField(app.currentdb, whichfield);
        			if (showwhichotherdbfield>=0)
        				showfromotherdatabase.setSelection(showwhichotherdbfield);
        			
        			// 0 selects first matching record; any other value selects last.
        			int fromwhichrecord=app.nativeLib.showValueFromWhichRecord(app.currentdb, whichfield);
        			if (fromwhichrecord==0) // First Matching
        				firstmatchingrecord.setChecked(true);
        			else
        				lastmatchingrecord.setChecked(true);
        			
				}
        		else
	        		if (fieldtype==app.CONDITIONAL_FIELD)
	        		{
	        			int conditionfield1;
	        			int conditioncompare;
	        			int conditionfield2;
	        			String conditionalvalue2;
	        			int conditionoutput2field;
	        			String conditionoutputvalue2;
	        			int conditionoutput1field;
	        			String conditionaloutputvalue1;
	        			
		    			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
		    				visibleCheck.setChecked(true);
		    			else
		    				visibleCheck.setChecked(false);

		    			if (app.nativeLib.isFieldExportable(app.currentdb,whichfield)==1)
		    				exportCheck.setChecked(true);
		    			else
		    				exportCheck.setChecked(false);

		    			if (app.nativeLib.isFieldEncrypted(app.currentdb,whichfield)==1)
		    				encryptCheck.setChecked(true);
		    			else
		    				encryptCheck.setChecked(false);

		    			int fieldwidthvalue=app.nativeLib.getFieldWidth(app.currentdb, whichfield);
	        			if ((fieldwidthvalue>=0)&&(fieldwidthvalue<160))
	        				fieldwidth.setProgress(fieldwidthvalue);
	        			

	        			// The first operand spinner uses the unshifted list, so the stored index
	        			// selects it directly.
	        			conditionfield1=app.nativeLib.getConditionalField1(app.currentdb, whichfield);
	        			if ((conditionfield1>=0)&&(conditionfield1<app.MAX_FIELDS))
	        				conditionalfield1spinner.setSelection(conditionfield1);

	        			conditioncompare=app.nativeLib.getConditionalComparison(app.currentdb, whichfield);
	        			// The comparison code is the position in conditionalcomparesarr.
	        			if (conditioncompare>=0)
	        				conditionalcomparesspinner.setSelection(conditioncompare);

	        			// These spinners are shifted by one for the literal entry, so stored field
	        			// 2 selects position 3. An index outside 0 to MAX_FIELDS-1 selects
	        			// position 0 and loads the literal text instead.
	        			conditionfield2=app.nativeLib.getConditionalField2(app.currentdb, whichfield);
	        			if ((conditionfield2>=0)&&(conditionfield2<app.MAX_FIELDS))
	        				conditionalfield2spinner.setSelection(conditionfield2+1);
	        			else
	        			{
	        				conditionalfield2spinner.setSelection(0);
	        				conditionalvalue2=app.nativeLib.getConditionalValue2(app.currentdb, whichfield);
	        				conditionalfield2text.setText(conditionalvalue2);
	        			}
	        			
	        			conditionoutput1field=app.nativeLib.getConditionalOutputField1(app.currentdb, whichfield);
	        			if ((conditionoutput1field>=0)&&(conditionoutput1field<app.MAX_FIELDS))
	        				conditionaloutputfield1spinner.setSelection(conditionoutput1field+1);
	        			else
	        			{
	        				conditionaloutputfield1spinner.setSelection(0);
	        				conditionaloutputvalue1=app.nativeLib.getConditionalOutputValue1(app.currentdb, whichfield);
	        				conditionaloutputfield1text.setText(conditionaloutputvalue1);
	        			}
	        			
	        			conditionoutput2field=app.nativeLib.getConditionalOutputField2(app.currentdb, whichfield);
	        			if ((conditionoutput2field>=0)&&(conditionoutput2field<app.MAX_FIELDS))
	        				conditionaloutputfield2spinner.setSelection(conditionoutput2field+1);
	        			else
	        			{
	        				conditionaloutputfield2spinner.setSelection(0);
	        				conditionoutputvalue2=app.nativeLib.getConditionalOutputValue2(app.currentdb, whichfield);
	        				conditionaloutputfield2text.setText(conditionoutputvalue2);
	        			}
	        			
	        		}
		        	else
		        		if (fieldtype==app.POPUP_FIELD)
		        		{
		        			// Show Pop-Up Field, Show Visible, Export, Field Width, Popups Default Value
		        			String defaultpopupstr;
		        			
		        			if (app.nativeLib.isFieldVisible(app.currentdb,whichfield)==1)
		        				visibleCheck.setChecked(true);
		        			else
		        				visibleCheck.setChecked(false);

		        			if (app.nativeLib.isFieldExportable(app.currentdb,whichfield)==1)
		        				exportCheck.setChecked(true);
		        			else
		        				exportCheck.setChecked(false);

		        			if (app.nativeLib.isFieldEncrypted(app.currentdb,whichfield)==1)
		        				encryptCheck.setChecked(true);
		        			else
		        				encryptCheck.setChecked(false);

		        			int fieldwidthvalue=app.nativeLib.getFieldWidth(app.currentdb, whichfield);
		        			if ((fieldwidthvalue>=0)&&(fieldwidthvalue<160))
		        				fieldwidth.setProgress(fieldwidthvalue);
		        			
		        			// The label uses the stored default string, and defaultpopupvalue
		        			// keeps the stored index, so an unchanged default is written back
		        			// as-is on save.
		        			defaultpopupstr=app.nativeLib.getDefaultPopupString(app.currentdb, whichfield);

		        			defaultpopup.setText("Default Value: "+defaultpopupstr);
		        			defaultpopupvalue=app.nativeLib.getDefaultPopupValue(app.currentdb, whichfield);
		        		}        		
    		
    		
    	}

    }
    
    /**
     * Stores the position as the new type, reloads stored values for the options that type uses,
     * and updates visibility. Nothing is written until OK.
     */
    public AdapterView.OnItemSelectedListener fieldTypeSelected=new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parentView,
				View selectedItemView, int position, long id) {
 
			HanDBaseApp app = (HanDBaseApp) getApplication();
			
			fieldtype=position;
			LoadFieldValues();
			showHideVariables();
		}

		

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {

		}
		
	};

	/**
	 * Shows or hides each option group for the current fieldtype. Each matched branch sets all 22
	 * groups, so a group shown for a previous type is hidden again. Where a default-value section
	 * exists, the static-default radio decides whether the text box (or the check box for
	 * check-box fields) or the field spinner is shown.
	 */
	public void showHideVariables()
	{
	    HanDBaseApp app = (HanDBaseApp) getApplication();
	    CheckBox visibleCheck=(CheckBox)findViewById(R.id.visibleCheck);
	    CheckBox exportCheck=(CheckBox)findViewById(R.id.exportCheck);
	    CheckBox encryptCheck=(CheckBox)findViewById(R.id.encryptCheck);
	    LinearLayout fieldwidthlayout=(LinearLayout)findViewById(R.id.fieldwidthlayout);
	    LinearLayout maxcharslayout=(LinearLayout)findViewById(R.id.maxcharslayout);
	    Button editpopups=(Button)findViewById(R.id.editpopups);
	    RadioGroup popupsappendgroup=(RadioGroup)findViewById(R.id.popupsappendlayout);
	    LinearLayout defaultvaluelayout=(LinearLayout)findViewById(R.id.defaultvaluelayout);
	    RadioButton usestaticdefaultvalue=(RadioButton)findViewById(R.id.usestaticdefaultvalue);
	    EditText defaultvaluetext=(EditText)findViewById(R.id.defaultvaluetext);
	    Spinner defaultvaluespinner=(Spinner)findViewById(R.id.defaultvaluefield);
	    CheckBox defaultValueCheck=(CheckBox)findViewById(R.id.defaultvaluecheckbox);
	    LinearLayout decimalplaceslayout=(LinearLayout)findViewById(R.id.decimalplaceslayout);
	    Button defaultpopup=(Button)findViewById(R.id.popupdefaultvalue);
	    LinearLayout datedefaultlayout=(LinearLayout)findViewById(R.id.datedefaultlayout);
	    LinearLayout timedefaultlayout=(LinearLayout)findViewById(R.id.timedefaultlayout);
	    LinearLayout otherdbnamelayout=(LinearLayout)findViewById(R.id.otherdbnamelayout);
	    LinearLayout otherdbfieldlayout=(LinearLayout)findViewById(R.id.otherdbfieldlayout);
    	LinearLayout showvaluefromlayout=(LinearLayout)findViewById(R.id.showvaluefromlayout);
	    LinearLayout grouplayout=(LinearLayout)findViewById(R.id.grouplayout);
	    Button editformula=(Button)findViewById(R.id.editformula);
	    LinearLayout resultformatlayout=(LinearLayout)findViewById(R.id.resultformatlayout);
	    LinearLayout relatedfieldthisdatabaselayout=(LinearLayout)findViewById(R.id.relatedfieldthisdatabaselayout);
	    LinearLayout showfromotherdatabaselayout=(LinearLayout)findViewById(R.id.showfromotherdatabaselayout);
	    LinearLayout fromwhichrecordlayout=(LinearLayout)findViewById(R.id.fromwhichrecordlayout);
	    LinearLayout conditionallayout=(LinearLayout)findViewById(R.id.conditionallayout);
	    Spinner conditionalfield2spinner=(Spinner)findViewById(R.id.conditionalfield2);
	    Spinner conditionaloutputfield1spinner=(Spinner)findViewById(R.id.conditionaloutputfield1);
	    Spinner conditionaloutputfield2spinner=(Spinner)findViewById(R.id.conditionaloutputfield2);
	    EditText conditionalfield2text=(EditText)findViewById(R.id.conditionalfield2text);
	    EditText conditionaloutputfield1text=(EditText)findViewById(R.id.conditionaloutputfield1text);
	    EditText conditionaloutputfield2text=(EditText)findViewById(R.id.conditionaloutputfield2text);
	    
	    
	    // Unused and external types hide every option, leaving only the name and type.
	    if ((fieldtype==app.FIELD_NOT_USED)||(fieldtype==app.EXTERNAL_FIELD))
    	{
			// No fields
	    	visibleCheck.setVisibility(View.GONE);
	    	exportCheck.setVisibility(View.GONE);
	    	encryptCheck.setVisibility(View.GONE);
	    	fieldwidthlayout.setVisibility(View.GONE);
	    	maxcharslayout.setVisibility(View.GONE);
	    	editpopups.setVisibility(View.GONE);
	    	popupsappendgroup.setVisibility(View.GONE);
	    	defaultvaluelayout.setVisibility(View.GONE);
	    	decimalplaceslayout.setVisibility(View.GONE);
	    	defaultpopup.setVisibility(View.GONE);
	    	datedefaultlayout.setVisibility(View.GONE);
	    	timedefaultlayout.setVisibility(View.GONE);
	    	otherdbnamelayout.setVisibility(View.GONE);
	    	otherdbfieldlayout.setVisibility(View.GONE);
	    	showvaluefromlayout.setVisibility(View.GONE);
	    	grouplayout.setVisibility(View.GONE);
	    	editformula.setVisibility(View.GONE);
	    	resultformatlayout.setVisibility(View.GONE);
	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
	    	showfromotherdatabaselayout.setVisibility(View.GONE);
	    	fromwhichrecordlayout.setVisibility(View.GONE);
	    	conditionallayout.setVisibility(View.GONE);
	    	
    	}
    	else
    	{
    		if (fieldtype==app.IMAGE_FIELD)
    		{
    			// Show Image Field, Show Visible Option
    	    	visibleCheck.setVisibility(View.VISIBLE);
    	    	exportCheck.setVisibility(View.GONE);
    	    	encryptCheck.setVisibility(View.VISIBLE);
    	    	fieldwidthlayout.setVisibility(View.GONE);
    	    	maxcharslayout.setVisibility(View.GONE);
    	    	editpopups.setVisibility(View.GONE);
    	    	popupsappendgroup.setVisibility(View.GONE);
    	    	defaultvaluelayout.setVisibility(View.GONE);
    	    	decimalplaceslayout.setVisibility(View.GONE);
    	    	defaultpopup.setVisibility(View.GONE);
    	    	datedefaultlayout.setVisibility(View.GONE);
    	    	timedefaultlayout.setVisibility(View.GONE);
    	    	otherdbnamelayout.setVisibility(View.GONE);
    	    	otherdbfieldlayout.setVisibility(View.GONE);
    	    	showvaluefromlayout.setVisibility(View.GONE);
    	    	grouplayout.setVisibility(View.GONE);
    	    	editformula.setVisibility(View.GONE);
    	    	resultformatlayout.setVisibility(View.GONE);
    	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
    	    	showfromotherdatabaselayout.setVisibility(View.GONE);
    	    	fromwhichrecordlayout.setVisibility(View.GONE);
    	    	conditionallayout.setVisibility(View.GONE);
    		}
    		else
        		if (fieldtype==app.LINK_FIELD)
        		{
        			// Show Link Field, Show Visible, Linked Database Name, Linked Database Field
        	    	visibleCheck.setVisibility(View.VISIBLE);
        	    	exportCheck.setVisibility(View.VISIBLE);
        	    	encryptCheck.setVisibility(View.VISIBLE);
        	    	fieldwidthlayout.setVisibility(View.GONE);
        	    	maxcharslayout.setVisibility(View.GONE);
        	    	editpopups.setVisibility(View.GONE);
        	    	popupsappendgroup.setVisibility(View.GONE);
        	    	defaultvaluelayout.setVisibility(View.GONE);
        	    	decimalplaceslayout.setVisibility(View.GONE);
        	    	defaultpopup.setVisibility(View.GONE);
        	    	datedefaultlayout.setVisibility(View.GONE);
        	    	timedefaultlayout.setVisibility(View.GONE);
        	    	otherdbnamelayout.setVisibility(View.VISIBLE);
        	    	otherdbfieldlayout.setVisibility(View.VISIBLE);
        	    	showvaluefromlayout.setVisibility(View.VISIBLE);
        	    	grouplayout.setVisibility(View.GONE);
        	    	editformula.setVisibility(View.GONE);
        	    	resultformatlayout.setVisibility(View.GONE);
        	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
        	    	showfromotherdatabaselayout.setVisibility(View.GONE);
        	    	fromwhichrecordlayout.setVisibility(View.GONE);
        	    	conditionallayout.setVisibility(View.GONE);
        		}
        	else
        		if (fieldtype==app.HEADING_FIELD)
        		{
        			//Show Heading Field, Show Export Feature
        	    	visibleCheck.setVisibility(View.VISIBLE);
        	    	exportCheck.setVisibility(View.VISIBLE);
        	    	encryptCheck.setVisibility(View.GONE);
        	    	fieldwidthlayout.setVisibility(View.GONE);
        	    	maxcharslayout.setVisibility(View.GONE);
        	    	editpopups.setVisibility(View.GONE);
        	    	popupsappendgroup.setVisibility(View.GONE);
        	    	defaultvaluelayout.setVisibility(View.GONE);
        	    	decimalplaceslayout.setVisibility(View.GONE);
        	    	defaultpopup.setVisibility(View.GONE);
        	    	datedefaultlayout.setVisibility(View.GONE);
        	    	timedefaultlayout.setVisibility(View.GONE);
        	    	otherdbnamelayout.setVisibility(View.GONE);
        	    	otherdbfieldlayout.setVisibility(View.GONE);
        	    	showvaluefromlayout.setVisibility(View.GONE);
        	    	grouplayout.setVisibility(View.GONE);
        	    	editformula.setVisibility(View.GONE);
        	    	resultformatlayout.setVisibility(View.GONE);
        	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
        	    	showfromotherdatabaselayout.setVisibility(View.GONE);
        	    	fromwhichrecordlayout.setVisibility(View.GONE);
        	    	conditionallayout.setVisibility(View.GONE);

        		}
        	else
        		if (fieldtype==app.TEXT_FIELD)
        		{
        			// Show Text Field, Show Visible, Export Feature, Field Width, Max Chars, Pop-Ups, Replace/Append, Default Value
        	    	visibleCheck.setVisibility(View.VISIBLE);
        	    	exportCheck.setVisibility(View.VISIBLE);
        	    	encryptCheck.setVisibility(View.VISIBLE);
        	    	fieldwidthlayout.setVisibility(View.VISIBLE);
        	    	maxcharslayout.setVisibility(View.VISIBLE);
        	    	editpopups.setVisibility(View.VISIBLE);
					popupsappendgroup.setVisibility(View.VISIBLE);
        	    	defaultvaluelayout.setVisibility(View.VISIBLE);
					
					// This radio state comes from LoadFieldValues or from a radio click, which is
					// why radioClicked calls this method.
					if (usestaticdefaultvalue.isChecked())
					{
						defaultvaluetext.setVisibility(View.VISIBLE);
						defaultvaluespinner.setVisibility(View.GONE);
						defaultValueCheck.setVisibility(View.GONE);
					}
					else
					{
						defaultvaluetext.setVisibility(View.GONE);
						defaultvaluespinner.setVisibility(View.VISIBLE);
						defaultValueCheck.setVisibility(View.GONE);
					}
        	    	decimalplaceslayout.setVisibility(View.GONE);
        	    	defaultpopup.setVisibility(View.GONE);
        	    	datedefaultlayout.setVisibility(View.GONE);
        	    	timedefaultlayout.setVisibility(View.GONE);
        	    	otherdbnamelayout.setVisibility(View.GONE);
        	    	otherdbfieldlayout.setVisibility(View.GONE);
        	    	showvaluefromlayout.setVisibility(View.GONE);
        	    	grouplayout.setVisibility(View.GONE);
        	    	editformula.setVisibility(View.GONE);
        	    	resultformatlayout.setVisibility(View.GONE);
        	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
        	    	showfromotherdatabaselayout.setVisibility(View.GONE);
        	    	fromwhichrecordlayout.setVisibility(View.GONE);
        	    	conditionallayout.setVisibility(View.GONE);

        		}
        	else
        		if (fieldtype==app.NOTE_FIELD)
        		{
        			// Show Note Field, Show Visible, Export, Field Width, Show Replace or Append, Default Value
        	    	visibleCheck.setVisibility(View.VISIBLE);
        	    	exportCheck.setVisibility(View.VISIBLE);
        	    	encryptCheck.setVisibility(View.VISIBLE);
        	    	fieldwidthlayout.setVisibility(View.VISIBLE);
        	    	maxcharslayout.setVisibility(View.GONE);
        	    	editpopups.setVisibility(View.VISIBLE);
					popupsappendgroup.setVisibility(View.VISIBLE);
        	    	defaultvaluelayout.setVisibility(View.VISIBLE);
					
					if (usestaticdefaultvalue.isChecked())
					{
						defaultvaluetext.setVisibility(View.VISIBLE);
						defaultvaluespinner.setVisibility(View.GONE);
						defaultValueCheck.setVisibility(View.GONE);
					}
					else
					{
						defaultvaluetext.setVisibility(View.GONE);
						defaultvaluespinner.setVisibility(View.VISIBLE);
						defaultValueCheck.setVisibility(View.GONE);
					}
        	    	decimalplaceslayout.setVisibility(View.GONE);
        	    	defaultpopup.setVisibility(View.GONE);
        	    	datedefaultlayout.setVisibility(View.GONE);
        	    	timedefaultlayout.setVisibility(View.GONE);
        	    	otherdbnamelayout.setVisibility(View.GONE);
        	    	otherdbfieldlayout.setVisibility(View.GONE);
        	    	showvaluefromlayout.setVisibility(View.GONE);
        	    	grouplayout.setVisibility(View.GONE);
        	    	editformula.setVisibility(View.GONE);
        	    	resultformatlayout.setVisibility(View.GONE);
        	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
        	    	showfromotherdatabaselayout.setVisibility(View.GONE);
        	    	fromwhichrecordlayout.setVisibility(View.GONE);
        	    	conditionallayout.setVisibility(View.GONE);
        			
        		}
        	else
        		if (fieldtype==app.DBPOPUP_FIELD)
        		{
        			// Show DBPoup Field, Show Visible, Export, Field Width, Max Chars, Pop-Ups, Default Value, Group#
        	    	visibleCheck.setVisibility(View.VISIBLE);
        	    	exportCheck.setVisibility(View.VISIBLE);
        	    	encryptCheck.setVisibility(View.VISIBLE);
        	    	fieldwidthlayout.setVisibility(View.VISIBLE);
        	    	maxcharslayout.setVisibility(View.VISIBLE);
        	    	editpopups.setVisibility(View.GONE);
					popupsappendgroup.setVisibility(View.VISIBLE);
        	    	defaultvaluelayout.setVisibility(View.VISIBLE);
					
					if (usestaticdefaultvalue.isChecked())
					{
						defaultvaluetext.setVisibility(View.VISIBLE);
						defaultvaluespinner.setVisibility(View.GONE);
						defaultValueCheck.setVisibility(View.GONE);
					}
					else
					{
						defaultvaluetext.setVisibility(View.GONE);
						defaultvaluespinner.setVisibility(View.VISIBLE);
						defaultValueCheck.setVisibility(View.GONE);
					}
        	    	decimalplaceslayout.setVisibility(View.GONE);
        	    	defaultpopup.setVisibility(View.GONE);
        	    	datedefaultlayout.setVisibility(View.GONE);
        	    	timedefaultlayout.setVisibility(View.GONE);
        	    	otherdbnamelayout.setVisibility(View.VISIBLE);
        	    	otherdbfieldlayout.setVisibility(View.VISIBLE);
        	    	showvaluefromlayout.setVisibility(View.GONE);
        	    	grouplayout.setVisibility(View.VISIBLE);
        	    	editformula.setVisibility(View.GONE);
        	    	resultformatlayout.setVisibility(View.GONE);
        	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
        	    	showfromotherdatabaselayout.setVisibility(View.GONE);
        	    	fromwhichrecordlayout.setVisibility(View.GONE);
        	    	conditionallayout.setVisibility(View.GONE);
       		}
        	else
        		if (fieldtype==app.CALCULATED_FIELD)
        		{
        			// Show Calculated Field, Show Visible, Export, Field Width, Formula, Result Format
        	    	visibleCheck.setVisibility(View.VISIBLE);
        	    	exportCheck.setVisibility(View.VISIBLE);
        	    	encryptCheck.setVisibility(View.VISIBLE);
        	    	fieldwidthlayout.setVisibility(View.VISIBLE);
        	    	maxcharslayout.setVisibility(View.GONE);
        	    	editpopups.setVisibility(View.GONE);
					popupsappendgroup.setVisibility(View.GONE);
        	    	defaultvaluelayout.setVisibility(View.GONE);
        	    	decimalplaceslayout.setVisibility(View.GONE);
        	    	defaultpopup.setVisibility(View.GONE);
        	    	datedefaultlayout.setVisibility(View.GONE);
        	    	timedefaultlayout.setVisibility(View.GONE);
        	    	otherdbnamelayout.setVisibility(View.GONE);
        	    	otherdbfieldlayout.setVisibility(View.GONE);
        	    	showvaluefromlayout.setVisibility(View.GONE);
        	    	grouplayout.setVisibility(View.GONE);
        	    	editformula.setVisibility(View.VISIBLE);
        	    	resultformatlayout.setVisibility(View.VISIBLE);
        	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
        	    	showfromotherdatabaselayout.setVisibility(View.GONE);
        	    	fromwhichrecordlayout.setVisibility(View.GONE);
        	    	conditionallayout.setVisibility(View.GONE);
        		}
        	else
        		if (fieldtype==app.CHECKBOX_FIELD)
        		{
        			// Show Checkbox Field, Show Visible, Export, Field Width, Default Value Options
        	    	visibleCheck.setVisibility(View.VISIBLE);
        	    	exportCheck.setVisibility(View.VISIBLE);
        	    	encryptCheck.setVisibility(View.VISIBLE);
        	    	fieldwidthlayout.setVisibility(View.VISIBLE);
        	    	maxcharslayout.setVisibility(View.GONE);
        	    	editpopups.setVisibility(View.GONE);
					popupsappendgroup.setVisibility(View.GONE);
        	    	defaultvaluelayout.setVisibility(View.VISIBLE);
					
					if (usestaticdefaultvalue.isChecked())
					{
						// Check-box fields take a checked or unchecked state as their literal
						// default instead of text.
						defaultvaluetext.setVisibility(View.GONE);
						defaultvaluespinner.setVisibility(View.GONE);
						defaultValueCheck.setVisibility(View.VISIBLE);
					}
					else
					{
						defaultvaluetext.setVisibility(View.GONE);
						defaultvaluespinner.setVisibility(View.VISIBLE);
						defaultValueCheck.setVisibility(View.GONE);
					}
        	    	decimalplaceslayout.setVisibility(View.GONE);
        	    	defaultpopup.setVisibility(View.GONE);
        	    	datedefaultlayout.setVisibility(View.GONE);
        	    	timedefaultlayout.setVisibility(View.GONE);
        	    	otherdbnamelayout.setVisibility(View.GONE);
        	    	otherdbfieldlayout.setVisibility(View.GONE);
        	    	showvaluefromlayout.setVisibility(View.GONE);
        	    	grouplayout.setVisibility(View.GONE);
        	    	editformula.setVisibility(View.GONE);
        	    	resultformatlayout.setVisibility(View.GONE);
        	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
        	    	showfromotherdatabaselayout.setVisibility(View.GONE);
        	    	fromwhichrecordlayout.setVisibility(View.GONE);
        	    	conditionallayout.setVisibility(View.GONE);
        			
        		}
        	else
        		if (fieldtype==app.DATE_FIELD)
        		{
        			// Show Date Field, Show Visible, Export, Field Width, Date Options
        	    	visibleCheck.setVisibility(View.VISIBLE);
        	    	exportCheck.setVisibility(View.VISIBLE);
        	    	encryptCheck.setVisibility(View.VISIBLE);
        	    	fieldwidthlayout.setVisibility(View.VISIBLE);
        	    	maxcharslayout.setVisibility(View.GONE);
        	    	editpopups.setVisibility(View.GONE);
					popupsappendgroup.setVisibility(View.GONE);
        	    	defaultvaluelayout.setVisibility(View.GONE);
        	    	decimalplaceslayout.setVisibility(View.GONE);
        	    	defaultpopup.setVisibility(View.GONE);
        	    	datedefaultlayout.setVisibility(View.VISIBLE);
        	    	timedefaultlayout.setVisibility(View.GONE);
        	    	otherdbnamelayout.setVisibility(View.GONE);
        	    	otherdbfieldlayout.setVisibility(View.GONE);
        	    	showvaluefromlayout.setVisibility(View.GONE);
        	    	grouplayout.setVisibility(View.GONE);
        	    	editformula.setVisibility(View.GONE);
        	    	resultformatlayout.setVisibility(View.GONE);
        	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
        	    	showfromotherdatabaselayout.setVisibility(View.GONE);
        	    	fromwhichrecordlayout.setVisibility(View.GONE);
        	    	conditionallayout.setVisibility(View.GONE);
        		}
        	else
        		if (fieldtype==app.TIME_FIELD)
        		{
        			// Show Time Field, Show Visible, Export, Field Width, Date Default Options
        	    	visibleCheck.setVisibility(View.VISIBLE);
        	    	exportCheck.setVisibility(View.VISIBLE);
        	    	encryptCheck.setVisibility(View.VISIBLE);
        	    	fieldwidthlayout.setVisibility(View.VISIBLE);
        	    	maxcharslayout.setVisibility(View.GONE);
        	    	editpopups.setVisibility(View.GONE);
					popupsappendgroup.setVisibility(View.GONE);
        	    	defaultvaluelayout.setVisibility(View.GONE);
        	    	decimalplaceslayout.setVisibility(View.GONE);
        	    	defaultpopup.setVisibility(View.GONE);
        	    	datedefaultlayout.setVisibility(View.GONE);
        	    	timedefaultlayout.setVisibility(View.VISIBLE);
        	    	otherdbnamelayout.setVisibility(View.GONE);
        	    	otherdbfieldlayout.setVisibility(View.GONE);
        	    	showvaluefromlayout.setVisibility(View.GONE);
        	    	grouplayout.setVisibility(View.GONE);
        	    	editformula.setVisibility(View.GONE);
        	    	resultformatlayout.setVisibility(View.GONE);
        	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
        	    	showfromotherdatabaselayout.setVisibility(View.GONE);
        	    	fromwhichrecordlayout.setVisibility(View.GONE);
        	    	conditionallayout.setVisibility(View.GONE);
        			
        		}
        	else
        		if (fieldtype==app.FLOAT_FIELD)
        		{
        			// Show Float Field, Show Visible, Export, Field Width, Popups, Replace/Append, Default Value
        	    	visibleCheck.setVisibility(View.VISIBLE);
        	    	exportCheck.setVisibility(View.VISIBLE);
        	    	encryptCheck.setVisibility(View.VISIBLE);
        	    	fieldwidthlayout.setVisibility(View.VISIBLE);
        	    	maxcharslayout.setVisibility(View.GONE);
        	    	editpopups.setVisibility(View.VISIBLE);
					popupsappendgroup.setVisibility(View.VISIBLE);
        	    	defaultvaluelayout.setVisibility(View.VISIBLE);
					
					if (usestaticdefaultvalue.isChecked())
					{
						defaultvaluetext.setVisibility(View.VISIBLE);
						defaultvaluespinner.setVisibility(View.GONE);
						defaultValueCheck.setVisibility(View.GONE);
					}
					else
					{
						defaultvaluetext.setVisibility(View.GONE);
						defaultvaluespinner.setVisibility(View.VISIBLE);
						defaultValueCheck.setVisibility(View.GONE);
					}
        	    	decimalplaceslayout.setVisibility(View.VISIBLE);
        	    	defaultpopup.setVisibility(View.GONE);
        	    	datedefaultlayout.setVisibility(View.GONE);
        	    	timedefaultlayout.setVisibility(View.GONE);
        	    	otherdbnamelayout.setVisibility(View.GONE);
        	    	otherdbfieldlayout.setVisibility(View.GONE);
        	    	showvaluefromlayout.setVisibility(View.GONE);
        	    	grouplayout.setVisibility(View.GONE);
        	    	editformula.setVisibility(View.GONE);
        	    	resultformatlayout.setVisibility(View.GONE);
        	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
        	    	showfromotherdatabaselayout.setVisibility(View.GONE);
        	    	fromwhichrecordlayout.setVisibility(View.GONE);
        	    	conditionallayout.setVisibility(View.GONE);
        			
        		}
        	else
        		if (fieldtype==app.INT_FIELD)
        		{
        			// Show Integer Field, Show Visible, Export, Field Width, Popups, Replace/Append, Default Value
        	    	visibleCheck.setVisibility(View.VISIBLE);
        	    	exportCheck.setVisibility(View.VISIBLE);
        	    	encryptCheck.setVisibility(View.VISIBLE);
        	    	fieldwidthlayout.setVisibility(View.VISIBLE);
        	    	maxcharslayout.setVisibility(View.GONE);
        	    	editpopups.setVisibility(View.VISIBLE);
					popupsappendgroup.setVisibility(View.VISIBLE);
        	    	defaultvaluelayout.setVisibility(View.VISIBLE);
					
					if (usestaticdefaultvalue.isChecked())
					{
						defaultvaluetext.setVisibility(View.VISIBLE);
						defaultvaluespinner.setVisibility(View.GONE);
						defaultValueCheck.setVisibility(View.GONE);
					}
					else
					{
						defaultvaluetext.setVisibility(View.GONE);
						defaultvaluespinner.setVisibility(View.VISIBLE);
						defaultValueCheck.setVisibility(View.GONE);
					}
        	    	decimalplaceslayout.setVisibility(View.GONE);
        	    	defaultpopup.setVisibility(View.GONE);
        	    	datedefaultlayout.setVisibility(View.GONE);
        	    	timedefaultlayout.setVisibility(View.GONE);
        	    	otherdbnamelayout.setVisibility(View.GONE);
        	    	otherdbfieldlayout.setVisibility(View.GONE);
        	    	showvaluefromlayout.setVisibility(View.GONE);
        	    	grouplayout.setVisibility(View.GONE);
        	    	editformula.setVisibility(View.GONE);
        	    	resultformatlayout.setVisibility(View.GONE);
        	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
        	    	showfromotherdatabaselayout.setVisibility(View.GONE);
        	    	fromwhichrecordlayout.setVisibility(View.GONE);
        	    	conditionallayout.setVisibility(View.GONE);
        		}
        	else
        		if (fieldtype==app.UNIQUE_FIELD)
        		{
        			// Show Unique Field, Show Visible, Export, Field Width
        	    	visibleCheck.setVisibility(View.VISIBLE);
        	    	exportCheck.setVisibility(View.VISIBLE);
        	    	encryptCheck.setVisibility(View.VISIBLE);
        	    	fieldwidthlayout.setVisibility(View.VISIBLE);
        	    	maxcharslayout.setVisibility(View.GONE);
        	    	editpopups.setVisibility(View.GONE);
					popupsappendgroup.setVisibility(View.GONE);
        	    	defaultvaluelayout.setVisibility(View.GONE);
        	    	decimalplaceslayout.setVisibility(View.GONE);
        	    	defaultpopup.setVisibility(View.GONE);
        	    	datedefaultlayout.setVisibility(View.GONE);
        	    	timedefaultlayout.setVisibility(View.GONE);
        	    	otherdbnamelayout.setVisibility(View.GONE);
        	    	otherdbfieldlayout.setVisibility(View.GONE);
        	    	showvaluefromlayout.setVisibility(View.GONE);
        	    	grouplayout.setVisibility(View.GONE);
        	    	editformula.setVisibility(View.GONE);
        	    	resultformatlayout.setVisibility(View.GONE);
        	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
        	    	showfromotherdatabaselayout.setVisibility(View.GONE);
        	    	fromwhichrecordlayout.setVisibility(View.GONE);
        	    	conditionallayout.setVisibility(View.GONE);
        		}
        	else
        		if (fieldtype==app.LINKED_FIELD)
        		{
        			// Show Linked Field, Show Visible, Export, Field Width, Database Name, Field to Link To
        	    	visibleCheck.setVisibility(View.VISIBLE);
        	    	exportCheck.setVisibility(View.VISIBLE);
        	    	encryptCheck.setVisibility(View.VISIBLE);
        	    	fieldwidthlayout.setVisibility(View.VISIBLE);
        	    	maxcharslayout.setVisibility(View.GONE);
        	    	editpopups.setVisibility(View.GONE);
					popupsappendgroup.setVisibility(View.GONE);
        	    	defaultvaluelayout.setVisibility(View.GONE);
        	    	decimalplaceslayout.setVisibility(View.GONE);
        	    	defaultpopup.setVisibility(View.GONE);
        	    	datedefaultlayout.setVisibility(View.GONE);
        	    	timedefaultlayout.setVisibility(View.GONE);
        	    	otherdbnamelayout.setVisibility(View.VISIBLE);
        	    	otherdbfieldlayout.setVisibility(View.VISIBLE);
        	    	showvaluefromlayout.setVisibility(View.GONE);
        	    	grouplayout.setVisibility(View.GONE);
        	    	editformula.setVisibility(View.GONE);
        	    	resultformatlayout.setVisibility(View.GONE);
        	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
        	    	showfromotherdatabaselayout.setVisibility(View.GONE);
        	    	fromwhichrecordlayout.setVisibility(View.GONE);
        	    	conditionallayout.setVisibility(View.GONE);
        		}        		
        	else        		
        		if (fieldtype==app.RELATIONSHIP_FIELD)
				{
        	    	visibleCheck.setVisibility(View.VISIBLE);
        	    	exportCheck.setVisibility(View.VISIBLE);
        	    	encryptCheck.setVisibility(View.VISIBLE);
        	    	fieldwidthlayout.setVisibility(View.VISIBLE);
        	    	maxcharslayout.setVisibility(View.GONE);
        	    	editpopups.setVisibility(View.GONE);
					popupsappendgroup.setVisibility(View.GONE);
        	    	defaultvaluelayout.setVisibility(View.GONE);
        	    	decimalplaceslayout.setVisibility(View.GONE);
        	    	defaultpopup.setVisibility(View.GONE);
        	    	datedefaultlayout.setVisibility(View.GONE);
        	    	timedefaultlayout.setVisibility(View.GONE);
					
        	    	otherdbnamelayout.setVisibility(View.VISIBLE);
        	    	otherdbfieldlayout.setVisibility(View.VISIBLE);
        	    	showvaluefromlayout.setVisibility(View.GONE);
        	    	grouplayout.setVisibility(View.GONE);
        	    	editformula.setVisibility(View.GONE);
        	    	resultformatlayout.setVisibility(View.GONE);
        	    	relatedfieldthisdatabaselayout.setVisibility(View.VISIBLE);
        	    	showfromotherdatabaselayout.setVisibility(View.VISIBLE);
        	    	fromwhichrecordlayout.setVisibility(View.VISIBLE);
        	    	conditionallayout.setVisibility(View.GONE);
        		
				}
        	else        		
        		if (fieldtype==app.CONDITIONAL_FIELD)
				{
        	    	visibleCheck.setVisibility(View.VISIBLE);
        	    	exportCheck.setVisibility(View.VISIBLE);
        	    	encryptCheck.setVisibility(View.VISIBLE);
        	    	fieldwidthlayout.setVisibility(View.VISIBLE);
        	    	maxcharslayout.setVisibility(View.GONE);
        	    	editpopups.setVisibility(View.GONE);
					popupsappendgroup.setVisibility(View.GONE);
        	    	defaultvaluelayout.setVisibility(View.GONE);
        	    	decimalplaceslayout.setVisibility(View.GONE);
        	    	defaultpopup.setVisibility(View.GONE);
        	    	datedefaultlayout.setVisibility(View.GONE);
        	    	timedefaultlayout.setVisibility(View.GONE);
					
        	    	otherdbnamelayout.setVisibility(View.GONE);
        	    	otherdbfieldlayout.setVisibility(View.GONE);
        	    	showvaluefromlayout.setVisibility(View.GONE);
        	    	grouplayout.setVisibility(View.GONE);
        	    	editformula.setVisibility(View.GONE);
        	    	resultformatlayout.setVisibility(View.GONE);
        	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
        	    	showfromotherdatabaselayout.setVisibility(View.GONE);
        	    	fromwhichrecordlayout.setVisibility(View.GONE);
        	    	conditionallayout.setVisibility(View.VISIBLE);
        	    	
        	    	// Position 0 of each shifted spinner means a literal value, so its text box
        	    	// shows only then.
        	    	if (conditionalfield2spinner.getSelectedItemPosition()>0)
        	    		conditionalfield2text.setVisibility(View.GONE);
        	    	else
        	    		conditionalfield2text.setVisibility(View.VISIBLE);
        	    	if (conditionaloutputfield1spinner.getSelectedItemPosition()>0)
        	    		conditionaloutputfield1text.setVisibility(View.GONE);
        	    	else
        	    		conditionaloutputfield1text.setVisibility(View.VISIBLE);
        	    	if (conditionaloutputfield2spinner.getSelectedItemPosition()>0)
        	    		conditionaloutputfield2text.setVisibility(View.GONE);
        	    	else
        	    		conditionaloutputfield2text.setVisibility(View.VISIBLE);
        	    	
        		
				}
        	else
        		if (fieldtype==app.POPUP_FIELD)
        		{
        			// Show Pop-Up Field, Show Visible, Export, Field Width, Popups Default Value
        	    	visibleCheck.setVisibility(View.VISIBLE);
        	    	exportCheck.setVisibility(View.VISIBLE);
        	    	encryptCheck.setVisibility(View.VISIBLE);
        	    	fieldwidthlayout.setVisibility(View.VISIBLE);
        	    	maxcharslayout.setVisibility(View.GONE);
        	    	editpopups.setVisibility(View.VISIBLE);
					popupsappendgroup.setVisibility(View.GONE);
        	    	defaultvaluelayout.setVisibility(View.GONE);
        	    	decimalplaceslayout.setVisibility(View.GONE);
        	    	defaultpopup.setVisibility(View.VISIBLE);
        	    	datedefaultlayout.setVisibility(View.GONE);
        	    	timedefaultlayout.setVisibility(View.GONE);
        	    	otherdbnamelayout.setVisibility(View.GONE);
        	    	otherdbfieldlayout.setVisibility(View.GONE);
        	    	showvaluefromlayout.setVisibility(View.GONE);
        	    	grouplayout.setVisibility(View.GONE);
        	    	editformula.setVisibility(View.GONE);
        	    	resultformatlayout.setVisibility(View.GONE);
        	    	relatedfieldthisdatabaselayout.setVisibility(View.GONE);
        	    	showfromotherdatabaselayout.setVisibility(View.GONE);
        	    	fromwhichrecordlayout.setVisibility(View.GONE);
        	    	conditionallayout.setVisibility(View.GONE);
        	    	
        		}        		
    		
    		
    	}   	
    }

    /**
     * Logs the pause through the application object before the framework's own pause handling.
     */
    protected void onPause() {
	    HanDBaseApp app = (HanDBaseApp) getApplication();
		app.logPause();
	    super.onPause();
    }

    
    /**
     * Logs the resume through the application object before the framework's own resume handling.
     */
    public void onResume() {
	    HanDBaseApp app = (HanDBaseApp) getApplication();
		
	    app.logResume();
	    super.onResume();
    }
    
	/**
	 * Checks whether the field type can be changed and saves the field settings,
	 * asking the user first when the switch would lose data.
	 */
	public int saveParams() {
		// Overwritten at once by the first native check.
		int rc = 1;

		HanDBaseApp app = (HanDBaseApp) getApplication();

		// Make Sure it's not switching from an encrypted field type
		rc = app.nativeLib.tryingToConvertEncryptedField(app.currentdb, whichfield, fieldtype);
		// A nonzero answer means the field is encrypted and the type is changing, so an error is
		// shown and 0 is returned without saving.
		if (rc == 0) {
			// Check whether the types can be switched without data loss
			rc = app.nativeLib.canSwitchToFieldType(app.currentdb, whichfield, fieldtype);
			// From canSwitchToFieldType, 0 means data would be lost, so the user is asked and 0 is
			// returned while the dialog is open. 1 saves directly. Any other value converts the
			// stored data first through convertAndThenSave.
			if (rc == 0) {
				// Both buttons go to continueSaveListener, which acts only on Yes.
				new AlertDialog.Builder(this).setMessage("Can't Switch these Field Types without data loss.  Continue?")
						.setPositiveButton("Yes", continueSaveListener).setNegativeButton("No", continueSaveListener)
						.show();
			} else if (rc == 1)
				rc = saveParams2();
			else
				rc = convertAndThenSave();
		} else {
			new AlertDialog.Builder(this).setTitle("Error")
					.setMessage(
							"Cannot Change this Field's type while it's encrypted.  Please visit the security settings to decrypt all records and try again.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
						}
					}).show();
			rc = 0;
		}

		return rc;
	}


	/**
	 * Clamps the typed max chars to 0 to 254, so "300" becomes 254 and "" becomes 0. It passes
	 * that with the new type to convertField, then writes all settings through saveParams2 and
	 * returns its result. The conversion runs before the settings are saved, so the stored data
	 * already has the new type when the settings are written.
	 */
	public int convertAndThenSave()
	{
		HanDBaseApp app = (HanDBaseApp) getApplication();
        
		EditText maxcharstext=(EditText)findViewById(R.id.maxchars);
        String maxchars=maxcharstext.getText().toString();			
        int maxcharsval=atoi(maxchars);
		if (maxcharsval>254)
			maxcharsval=254;
		if (maxcharsval<=0)
			maxcharsval=0;

		app.nativeLib.convertField(app.currentdb, whichfield, fieldtype,maxcharsval);
		
		return saveParams2();
	}
	
	/**
	 * On Yes, converts and saves, then closes with RESULT_OK, because the OK handler returned
	 * without finishing while this dialog was open. No leaves the screen open with its edits
	 * intact.
	 */
	DialogInterface.OnClickListener continueSaveListener =
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
		        		int rc;
			        	
		        		rc=convertAndThenSave();
		        		if (rc!=0)
		        		{
							setResult(RESULT_OK);
							finish();
		        		}
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            //No button clicked
			            break;
			        }
			    }
			};
	
	/**
	 * Writes the name and type, then only the settings that belong to the current type, each read
	 * from its widget; settings used only by other types keep their stored values. It ends with
	 * one recalcAndResort call and always returns 1.
	 */
	public int saveParams2()
	{
		HanDBaseApp app = (HanDBaseApp) getApplication();
    	
    	EditText fieldnametext=(EditText)findViewById(R.id.fieldname);
    	Spinner spinner=(Spinner)findViewById(R.id.fieldtype);
    	CheckBox visibleCheck=(CheckBox)findViewById(R.id.visibleCheck);
    	CheckBox exportCheck=(CheckBox)findViewById(R.id.exportCheck);
    	CheckBox encryptCheck=(CheckBox)findViewById(R.id.encryptCheck);
    	SeekBar fieldwidth=(SeekBar)findViewById(R.id.fieldwidthbar);

    	EditText maxcharstext=(EditText)findViewById(R.id.maxchars);
    	RadioButton popupsreplace=(RadioButton)findViewById(R.id.popupsreplace);
    	RadioButton popupsappend=(RadioButton)findViewById(R.id.popupsappend);
    	RadioButton staticdefault=(RadioButton)findViewById(R.id.usestaticdefaultvalue);
    	RadioButton usepreviousdefault=(RadioButton)findViewById(R.id.usepreviousrecordvalue);
    	EditText defaultvaluetext=(EditText)findViewById(R.id.defaultvaluetext);
    	Spinner defaultvaluespinner=(Spinner)findViewById(R.id.defaultvaluefield);
    	CheckBox defaultValueCheck=(CheckBox)findViewById(R.id.defaultvaluecheckbox);
    	RadioButton zeroplacesafterdecimal=(RadioButton)findViewById(R.id.zeroplaces);
    	RadioButton oneplacesafterdecimal=(RadioButton)findViewById(R.id.oneplace);
    	RadioButton twoplacesafterdecimal=(RadioButton)findViewById(R.id.twoplaces);
    	RadioButton threeplacesafterdecimal=(RadioButton)findViewById(R.id.threeplaces);
    	RadioButton fourplacesafterdecimal=(RadioButton)findViewById(R.id.fourplaces);
	    Button defaultpopup=(Button)findViewById(R.id.popupdefaultvalue);
    	RadioButton askfordate=(RadioButton)findViewById(R.id.askfordate);
    	RadioButton daterecordadded=(RadioButton)findViewById(R.id.daterecordadded);
    	RadioButton daterecordmodified=(RadioButton)findViewById(R.id.daterecordmodified);
    	RadioButton currentdate=(RadioButton)findViewById(R.id.currentdate);
    	RadioButton askfortime=(RadioButton)findViewById(R.id.askfortime);
    	RadioButton timerecordadded=(RadioButton)findViewById(R.id.timerecordadded);
    	RadioButton timerecordmodified=(RadioButton)findViewById(R.id.timerecordmodified);
    	Spinner relatedfieldthisdatabase=(Spinner)findViewById(R.id.relatedfieldthisdatabase);
    	Spinner otherdbspinner=(Spinner)findViewById(R.id.otherdbname);
    	Spinner otherdbfieldspinner=(Spinner)findViewById(R.id.otherdbfield);
    	Spinner showvaluefieldspinner=(Spinner)findViewById(R.id.showvaluefield);
    	EditText group=(EditText)findViewById(R.id.group);
    	RadioButton fourdecimalplaces=(RadioButton)findViewById(R.id.fourdecimalplaces);
    	RadioButton integervalue=(RadioButton)findViewById(R.id.integervalue);
    	RadioButton timeformat=(RadioButton)findViewById(R.id.timeformat);
    	RadioButton dateformat=(RadioButton)findViewById(R.id.dateformat);
    	RadioButton threedecimalplaces=(RadioButton)findViewById(R.id.threedecimalplaces);
    	RadioButton twodecimalplaces=(RadioButton)findViewById(R.id.twodecimalplaces);
    	RadioButton onedecimalplace=(RadioButton)findViewById(R.id.onedecimalplace);
    	Spinner showfromotherdatabase=(Spinner)findViewById(R.id.showfromotherdatabase);
    	RadioButton firstmatchingrecord=(RadioButton)findViewById(R.id.firstmatchingrecord);
    	RadioButton lastmatchingrecord=(RadioButton)findViewById(R.id.lastmatchingrecord);

    	Spinner conditionalfield1spinner=(Spinner)findViewById(R.id.conditionalfield1);
    	Spinner conditionalcomparesspinner=(Spinner)findViewById(R.id.conditionalcomparison);
    	Spinner conditionalfield2spinner=(Spinner)findViewById(R.id.conditionalfield2);
    	EditText conditionalfield2text=(EditText)findViewById(R.id.conditionalfield2text);
    	Spinner conditionaloutputfield1spinner=(Spinner)findViewById(R.id.conditionaloutputfield1);
    	EditText conditionaloutputfield1text=(EditText)findViewById(R.id.conditionaloutputfield1text);
    	Spinner conditionaloutputfield2spinner=(Spinner)findViewById(R.id.conditionaloutputfield2);
    	EditText conditionaloutputfield2text=(EditText)findViewById(R.id.conditionaloutputfield2text);
    	
    	int fieldwidthvalue;
    	int defvalfield;
    	String maxchars;
    	int maxcharsval;
    	String defvalstr;
    	int defaultvaldate;
    	int defaultvaltime;
    	int decimalplaces;
    	int conditionfield1;
    	int conditioncompare;
    	int conditionfield2;
    	String conditionalvalue2;
    	int conditionoutput2field;
    	String conditionoutputvalue2;
    	int conditionoutput1field;
    	String conditionaloutputvalue1;
		
    	String fieldname;
		String dbname;
    	
    
    	fieldname=fieldnametext.getText().toString();
    	// Name and type are written for every type, including unused and external, which have no
    	// further settings.
    	app.nativeLib.setFieldName(app.currentdb, whichfield, fieldname);
    	app.nativeLib.setFieldType(app.currentdb, whichfield, fieldtype);

    	if ((fieldtype==app.FIELD_NOT_USED)||(fieldtype==app.EXTERNAL_FIELD))
    	{
			// No fields
    		
    	}
    	else
    	{
    		if (fieldtype==app.IMAGE_FIELD)
    		{
    			// Show Image Field, Show Visible Option
    			if (visibleCheck.isChecked())
    				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
    			else
    				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);

    			if (encryptCheck.isChecked())
    				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 1);
    			else
    				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 0);

    		}
    		else
        		if (fieldtype==app.LINK_FIELD)
        		{
        			// Show Link Field, Show Visible, Linked Database Name, Linked Database Field
        			if (visibleCheck.isChecked())
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);

        			if (exportCheck.isChecked())
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 0);

        			if (encryptCheck.isChecked())
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 0);

        			// The database is saved by its stored name, the same form FindDatabaseInList
        			// matches when loading.
        			dbname=(String)otherdbspinner.getSelectedItem();
        			app.nativeLib.setOtherDatabaseName(app.currentdb,whichfield,dbname);
        			
        			// A position in the other-field spinner is a field index in the other
        			// database, since that list has one entry per slot.
        			int whichotherdbfield=otherdbfieldspinner.getSelectedItemPosition();
        			app.nativeLib.setOtherDatabaseField(app.currentdb, whichfield, whichotherdbfield);
        		
        			int showvaluefield=showvaluefieldspinner.getSelectedItemPosition();
        			app.nativeLib.setShowValueFromField(app.currentdb, whichfield,showvaluefield);
        		}
        	else
        		if (fieldtype==app.HEADING_FIELD)
        		{
        			//Show Heading Field, Show Export Feature
        			if (visibleCheck.isChecked())
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);
        			if (exportCheck.isChecked())
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 0);
        			
        			// Headings have the encrypt box hidden, so encryption is always written as off
        			// for them.
        			app.nativeLib.setFieldEncrypted(app.currentdb,whichfield, 0);
        		}
        	else
        		if (fieldtype==app.TEXT_FIELD)
        		{
        			// Show Text Field, Show Visible, Export Feature, Field Width, Max Chars, Pop-Ups, Replace/Append, Default Value
        			if (visibleCheck.isChecked())
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);

        			if (exportCheck.isChecked())
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 0);

        			if (encryptCheck.isChecked())
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 0);

        			// Progress is 0 to 159, set by the seek bar maximum.
        			fieldwidthvalue=fieldwidth.getProgress();
        			app.nativeLib.setFieldWidth(app.currentdb, whichfield, fieldwidthvalue);

        			maxchars=maxcharstext.getText().toString();			
        			maxcharsval=atoi(maxchars);

        			// Same 0 to 254 clamp as the text watcher; text such as "abc" reaches this
        			// point as 0 through atoi.
        			if (maxcharsval>254)
        				maxcharsval=254;
        			if (maxcharsval<0)
        				maxcharsval=0;
        			
        			app.nativeLib.setFieldMaxChars(app.currentdb, whichfield, maxcharsval);

        			if (popupsappend.isChecked())
        				app.nativeLib.setPopupsAppend(app.currentdb, whichfield,1);
        			else
        				app.nativeLib.setPopupsAppend(app.currentdb, whichfield, 0);

        			// A literal default saves the text and sets the source field to -1. The
        			// previous-record choice saves only the field index and leaves the stored text
        			// unchanged.
        			if (staticdefault.isChecked())
        			{
        				defvalstr=defaultvaluetext.getText().toString();
        				app.nativeLib.setDefaultValueString(app.currentdb, whichfield, defvalstr);
        				app.nativeLib.setDefaultValueField(app.currentdb, whichfield, -1);
        			}
        			else
        			{
        				defvalfield=defaultvaluespinner.getSelectedItemPosition();
        				app.nativeLib.setDefaultValueField(app.currentdb, whichfield,defvalfield);
        			}
        			
        		}
        	else
        		if (fieldtype==app.NOTE_FIELD)
        		{
        			// Show Note Field, Show Visible, Export, Field Width, Show Replace or Append, Default Value
        			if (visibleCheck.isChecked())
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);

        			if (exportCheck.isChecked())
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 0);

        			if (encryptCheck.isChecked())
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 0);

        			fieldwidthvalue=fieldwidth.getProgress();
        			app.nativeLib.setFieldWidth(app.currentdb, whichfield, fieldwidthvalue);

        			if (popupsappend.isChecked())
        				app.nativeLib.setPopupsAppend(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setPopupsAppend(app.currentdb, whichfield, 0);

        			if (staticdefault.isChecked())
        			{
        				defvalstr=defaultvaluetext.getText().toString();
        				app.nativeLib.setDefaultValueString(app.currentdb, whichfield, defvalstr);
        				app.nativeLib.setDefaultValueField(app.currentdb, whichfield, -1);
        			}
        			else
        			{
        				defvalfield=defaultvaluespinner.getSelectedItemPosition();
        				app.nativeLib.setDefaultValueField(app.currentdb, whichfield,defvalfield);
        			}

        		}
        	else
        		if (fieldtype==app.DBPOPUP_FIELD)
        		{
        			// Show DBPoup Field, Show Visible, Export, Field Width, Max Chars, Pop-Ups, Default Value, Group#
        			if (visibleCheck.isChecked())
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);

        			if (exportCheck.isChecked())
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 0);

        			if (encryptCheck.isChecked())
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 0);
        			
        			fieldwidthvalue=fieldwidth.getProgress();
        			app.nativeLib.setFieldWidth(app.currentdb, whichfield, fieldwidthvalue);
        			
        			maxchars=maxcharstext.getText().toString();			
        			maxcharsval=atoi(maxchars);

        			if (maxcharsval>255)
        				maxcharsval=255;
        			app.nativeLib.setFieldMaxChars(app.currentdb, whichfield, maxcharsval);

        			if (popupsappend.isChecked())
        				app.nativeLib.setPopupsAppend(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setPopupsAppend(app.currentdb, whichfield, 0);
        			
        			if (staticdefault.isChecked())
        			{
        				defvalstr=defaultvaluetext.getText().toString();
        				app.nativeLib.setDefaultValueString(app.currentdb, whichfield, defvalstr);
        				app.nativeLib.setDefaultValueField(app.currentdb, whichfield, -1);
        			}
        			else
        			{
        				defvalfield=defaultvaluespinner.getSelectedItemPosition();
        				app.nativeLib.setDefaultValueField(app.currentdb, whichfield,defvalfield);
        			}

        			
        			dbname=(String)otherdbspinner.getSelectedItem();
        			app.nativeLib.setOtherDatabaseName(app.currentdb,whichfield,dbname);
        			
        			int whichotherdbfield=otherdbfieldspinner.getSelectedItemPosition();
        			app.nativeLib.setOtherDatabaseField(app.currentdb, whichfield, whichotherdbfield);
        			
        			
        			// atoi gives 0 for empty or non-numeric text, so a cleared box saves group 0.
        			String groupstr=group.getText().toString();
        			int groupval=atoi(groupstr);
        			app.nativeLib.setGroupNumber(app.currentdb, whichfield, groupval);
        			
        		}
        	else
        		if (fieldtype==app.CALCULATED_FIELD)
        		{
        			// Show Calculated Field, Show Visible, Export, Field Width, Formula, Result Format
        			if (visibleCheck.isChecked())
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);

        			if (exportCheck.isChecked())
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 0);

        			if (encryptCheck.isChecked())
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 0);


        			fieldwidthvalue=fieldwidth.getProgress();
        			app.nativeLib.setFieldWidth(app.currentdb, whichfield, fieldwidthvalue);

        			// Result format codes are: four decimals 0, integer 1, time 2, date 3, three
        			// decimals 4, two decimals 5, one decimal 6. LoadFieldValues maps the same
        			// codes back to radios, and 0 remains if no radio is checked.
        			int resformat=0;
        					
        			if (fourdecimalplaces.isChecked())
        				resformat=0;
        			else
        				if (integervalue.isChecked())
        					resformat=1;
                		else
            				if (timeformat.isChecked())
                				resformat=2;
                		else
            				if (dateformat.isChecked())
                				resformat=3;
                		else
               				if (threedecimalplaces.isChecked())
                				resformat=4;
            			else
               				if (twodecimalplaces.isChecked())
               					resformat=5;
    			        else
        				if (onedecimalplace.isChecked())
        					resformat=6;
            			
        			app.nativeLib.setResultFormat(app.currentdb, whichfield, resformat);
        			
        			
        		}
        	else
        		if (fieldtype==app.CHECKBOX_FIELD)
        		{
        			// Show Checkbox Field, Show Visible, Export, Field Width, Default Value Options
        			if (visibleCheck.isChecked())
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);

        			if (exportCheck.isChecked())
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 0);

        			if (encryptCheck.isChecked())
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 0);

        			fieldwidthvalue=fieldwidth.getProgress();
        			app.nativeLib.setFieldWidth(app.currentdb, whichfield, fieldwidthvalue);

        			if (staticdefault.isChecked())
        			{
        				// Only the checked state is the literal default for check-box fields; no
        				// default text is written.
        				if (defaultValueCheck.isChecked())
        					app.nativeLib.setDefaultValueChecked(app.currentdb, whichfield, 1);
        				else
        					app.nativeLib.setDefaultValueChecked(app.currentdb, whichfield, 0);
                				        				
        				app.nativeLib.setDefaultValueField(app.currentdb, whichfield, -1);
        			}
        			else
        			{
        				defvalfield=defaultvaluespinner.getSelectedItemPosition();
        				app.nativeLib.setDefaultValueField(app.currentdb, whichfield,defvalfield);
        			}
        			
        		}
        	else
        		if (fieldtype==app.DATE_FIELD)
        		{
        			// Show Date Field, Show Visible, Export, Field Width, Date Options
        			if (visibleCheck.isChecked())
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);

        			if (exportCheck.isChecked())
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 0);

        			if (encryptCheck.isChecked())
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 0);

        			fieldwidthvalue=fieldwidth.getProgress();
        			app.nativeLib.setFieldWidth(app.currentdb, whichfield, fieldwidthvalue);

        			// Date default codes are: ask 0, record added 1, record modified 2, current
        			// date 3. If no radio is checked, 1 is written.
        			defaultvaldate=1;
        			if (askfordate.isChecked())
        				defaultvaldate=0;
        			else
        				if (daterecordadded.isChecked())
        					defaultvaldate=1;
        				else
        					if (daterecordmodified.isChecked())
        						defaultvaldate=2;
        					else
        						if (currentdate.isChecked())
        							defaultvaldate=3;

        			app.nativeLib.setDefaultValueDate(app.currentdb, whichfield, defaultvaldate);
        		
        			
        		}
        	else
        		if (fieldtype==app.TIME_FIELD)
        		{
        			// Show Time Field, Show Visible, Export, Field Width, Date Default Options
        			if (visibleCheck.isChecked())
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);

        			if (exportCheck.isChecked())
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 0);

        			if (encryptCheck.isChecked())
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 0);

        			fieldwidthvalue=fieldwidth.getProgress();
        			app.nativeLib.setFieldWidth(app.currentdb, whichfield, fieldwidthvalue);

        			// Time default codes are: ask 0, record added 1, record modified 2. If no
        			// radio is checked, 1 is written.
        			defaultvaltime=1;
        			if (askfortime.isChecked())
        				defaultvaltime=0;
        			else
        				if (timerecordadded.isChecked())
        					defaultvaltime=1;
        				else
        					if (timerecordmodified.isChecked())
        						defaultvaltime=2;

        			app.nativeLib.setDefaultValueTime(app.currentdb, whichfield, defaultvaltime);
        		
        			
        		}
        	else
        		if (fieldtype==app.FLOAT_FIELD)
        		{
        			// Show Float Field, Show Visible, Export, Field Width, Popups, Replace/Append, Default Value
        			if (visibleCheck.isChecked())
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);

        			if (exportCheck.isChecked())
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 0);

        			if (encryptCheck.isChecked())
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 0);

        			fieldwidthvalue=fieldwidth.getProgress();
        			app.nativeLib.setFieldWidth(app.currentdb, whichfield, fieldwidthvalue);

        			if (popupsappend.isChecked())
        				app.nativeLib.setPopupsAppend(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setPopupsAppend(app.currentdb, whichfield, 0);

        			if (staticdefault.isChecked())
        			{
        				defvalstr=defaultvaluetext.getText().toString();
        				app.nativeLib.setDefaultValueString(app.currentdb, whichfield, defvalstr);
        				app.nativeLib.setDefaultValueField(app.currentdb, whichfield, -1);
        			}
        			else
        			{
        				defvalfield=defaultvaluespinner.getSelectedItemPosition();
        				app.nativeLib.setDefaultValueField(app.currentdb, whichfield,defvalfield);
        			}

        			// Decimal place count is 0 to 4 from the radios; 2 is written if none is
        			// checked.
        			decimalplaces=2;
        			if (zeroplacesafterdecimal.isChecked())
        				decimalplaces=0;
        			else
        				if (oneplacesafterdecimal.isChecked())
        					decimalplaces=1;
        				else
        					if (twoplacesafterdecimal.isChecked())
        						decimalplaces=2;
        					else
        						if (threeplacesafterdecimal.isChecked())
        							decimalplaces=3;
        						else
        							if (fourplacesafterdecimal.isChecked())
        								decimalplaces=4;

        			app.nativeLib.setNumberOfDecimalPlaces(app.currentdb, whichfield, decimalplaces);
        			
        			
        		}
        	else
        		if (fieldtype==app.INT_FIELD)
        		{
        			// Show Integer Field, Show Visible, Export, Field Width, Popups, Replace/Append, Default Value
        			if (visibleCheck.isChecked())
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);

        			if (exportCheck.isChecked())
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 0);

        			if (encryptCheck.isChecked())
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 0);

        			fieldwidthvalue=fieldwidth.getProgress();
        			app.nativeLib.setFieldWidth(app.currentdb, whichfield, fieldwidthvalue);

        			if (popupsappend.isChecked())
        				app.nativeLib.setPopupsAppend(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setPopupsAppend(app.currentdb, whichfield, 0);

        			if (staticdefault.isChecked())
        			{
        				defvalstr=defaultvaluetext.getText().toString();
        				app.nativeLib.setDefaultValueString(app.currentdb, whichfield, defvalstr);
        				app.nativeLib.setDefaultValueField(app.currentdb, whichfield, -1);
        			}
        			else
        			{
        				defvalfield=defaultvaluespinner.getSelectedItemPosition();
        				app.nativeLib.setDefaultValueField(app.currentdb, whichfield,defvalfield);
        			}

        		}
        	else
        		if (fieldtype==app.UNIQUE_FIELD)
        		{
        			// Show Unique Field, Show Visible, Export, Field Width
        			if (visibleCheck.isChecked())
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);

        			if (exportCheck.isChecked())
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 0);

        			if (encryptCheck.isChecked())
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 0);

        			fieldwidthvalue=fieldwidth.getProgress();
        			app.nativeLib.setFieldWidth(app.currentdb, whichfield, fieldwidthvalue);

        			
        		}
        	else
        		if (fieldtype==app.LINKED_FIELD)
        		{
        			// Show Linked Field, Show Visible, Export, Field Width, Database Name, Field to Link To
        			if (visibleCheck.isChecked())
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);

        			if (exportCheck.isChecked())
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 0);

        			if (encryptCheck.isChecked())
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 0);

        			fieldwidthvalue=fieldwidth.getProgress();
        			app.nativeLib.setFieldWidth(app.currentdb, whichfield, fieldwidthvalue);

        			dbname=(String)otherdbspinner.getSelectedItem();
        			app.nativeLib.setOtherDatabaseName(app.currentdb,whichfield,dbname);
        			
        			int whichotherdbfield=otherdbfieldspinner.getSelectedItemPosition();
        			app.nativeLib.setOtherDatabaseField(app.currentdb, whichfield, whichotherdbfield);
        		
        		}        		
        	else        		
        		if (fieldtype==app.RELATIONSHIP_FIELD)
				{
        			if (visibleCheck.isChecked())
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);

        			if (exportCheck.isChecked())
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 0);

        			if (encryptCheck.isChecked())
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 0);

        			fieldwidthvalue=fieldwidth.getProgress();
        			app.nativeLib.setFieldWidth(app.currentdb, whichfield, fieldwidthvalue);

        			dbname=(String)otherdbspinner.getSelectedItem();
        			app.nativeLib.setOtherDatabaseName(app.currentdb,whichfield,dbname);
        			
        			int whichotherdbfield=otherdbfieldspinner.getSelectedItemPosition();
        			app.nativeLib.setOtherDatabaseField(app.currentdb, whichfield, whichotherdbfield);

        			// Position is a field index in this database, from the unshifted field list.
        			int relatedfieldthisdatabaseval=relatedfieldthisdatabase.getSelectedItemPosition();
        			app.nativeLib.setRelatedFieldThisDatabase(app.currentdb, whichfield, relatedfieldthisdatabaseval);

                    int showwhichotherdbfield=showfromotherdatabase.getSelectedItemPosition();
        			app.nativeLib.setOtherDatabaseShowField(app.currentdb, whichfield, showwhichotherdbfield);

        			// 0 means first matching record, 1 means last, the same values LoadFieldValues
        			// reads back.
        			if (firstmatchingrecord.isChecked())
            			app.nativeLib.setShowValueFromWhichRecord(app.currentdb, whichfield, 0);
        			else
            			app.nativeLib.setShowValueFromWhichRecord(app.currentdb, whichfield, 1);
        			
        			
        		
				}
        	else
        		if (fieldtype==app.CONDITIONAL_FIELD)
				{
        			if (visibleCheck.isChecked())
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);

        			if (exportCheck.isChecked())
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 0);

        			if (encryptCheck.isChecked())
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 0);
        			
        			fieldwidthvalue=fieldwidth.getProgress();
        			app.nativeLib.setFieldWidth(app.currentdb, whichfield, fieldwidthvalue);
        			
        			// The first operand is saved as its position, which is the field index.
        			conditionfield1=conditionalfield1spinner.getSelectedItemPosition();
        			
        			app.nativeLib.setConditionalField1(app.currentdb, whichfield, conditionfield1);

        			conditioncompare=conditionalcomparesspinner.getSelectedItemPosition();

        			app.nativeLib.setConditionalComparison(app.currentdb, whichfield, conditioncompare);
        			
        			// Subtracting one turns a shifted position back into a field index: position 0
        			// becomes -1, meaning a literal, and position 3 becomes field 2.
        			// getSelectedItemPosition returns -1 when nothing is selected, and the check
        			// leaves that as -1 as well.
        			conditionfield2=conditionalfield2spinner.getSelectedItemPosition();
        			if (conditionfield2 >=0)
        				conditionfield2--;
        			
        			app.nativeLib.setConditionalField2(app.currentdb, whichfield, conditionfield2);
        
        			// The literal is saved only when no field is chosen; otherwise the stored
        			// literal is left as it was.
        			if (conditionfield2==-1)
        			{
        				conditionalvalue2=conditionalfield2text.getText().toString();
                		app.nativeLib.setConditionalValue2(app.currentdb, whichfield, conditionalvalue2);
        			}
        			
        			
        			conditionoutput1field=conditionaloutputfield1spinner.getSelectedItemPosition();
        			if (conditionoutput1field >=0)
        				conditionoutput1field--;
        			app.nativeLib.setConditionalOutputField1(app.currentdb, whichfield, conditionoutput1field);

            		if (conditionoutput1field==-1)
            		{
            			conditionaloutputvalue1=conditionaloutputfield1text.getText().toString();
            			app.nativeLib.setConditionalOutputValue1(app.currentdb, whichfield, conditionaloutputvalue1);
            		}
            		
        			
        			conditionoutput2field=conditionaloutputfield2spinner.getSelectedItemPosition();
        			if (conditionoutput2field >=0)
        				conditionoutput2field--;
        			app.nativeLib.setConditionalOutputField2(app.currentdb, whichfield, conditionoutput2field);

            		if (conditionoutput2field==-1)
            		{
            			conditionoutputvalue2=conditionaloutputfield2text.getText().toString();
            			app.nativeLib.setConditionalOutputValue2(app.currentdb, whichfield, conditionoutputvalue2);
            		}
				}        		
        	else
        		if (fieldtype==app.POPUP_FIELD)
        		{
        			// Show Pop-Up Field, Show Visible, Export, Field Width, Popups Default Value
        			if (visibleCheck.isChecked())
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldVisible(app.currentdb, whichfield, 0);

        			if (exportCheck.isChecked())
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldExportable(app.currentdb, whichfield, 0);

        			if (encryptCheck.isChecked())
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 1);
        			else
        				app.nativeLib.setFieldEncrypted(app.currentdb, whichfield, 0);
        			
        			fieldwidthvalue=fieldwidth.getProgress();
        			app.nativeLib.setFieldWidth(app.currentdb, whichfield, fieldwidthvalue);
        			
        			// This is the flat index picked in the chooser, the stored index loaded
        			// earlier, or -1 after the popup editor returned.
        			app.nativeLib.setDefaultPopupValue(app.currentdb, whichfield, defaultpopupvalue);
        		}        		
    		
    		
    	}

    	// Called once, after all the settings for this field have been written.
    	app.nativeLib.recalcAndResort(app.currentdb);
    	
		return 1;
	}
	
	/**
	 * Empty text, and text that Integer.parseInt rejects such as "12a", " 5" or a number beyond
	 * int range, gives 0. A leading minus is accepted, so "-3" gives -3.
	 */
	public int atoi(String stringval)
	{
		int rc=0;

		if (stringval.length() > 0) {
			try {
				rc=Integer.parseInt(stringval);
			} catch (NumberFormatException e) {
				rc = 0;
			}
		}


		
		return rc;
	}
	
    /**
     * Spinner adapter over fieldtypesarr whose item id equals the position, which is the type
     * code. BaseAdapter's getDropDownView delegates to getView, so the open list shows the same
     * two-line rows.
     */
    private class FieldTypeAdapter extends BaseAdapter implements SpinnerAdapter {
       
		@Override
		public int getCount() {
			return fieldtypesarr.length;
		}

		@Override
		public Object getItem(int position) {
			 return fieldtypesarr[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as-is, and only its two texts are replaced.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.fieldtyperow, parent, false);
                // The grey background is set only when a row is first inflated; recycled rows keep
                // it.
                row.setBackgroundColor(Color.argb(255,150,150,150));
            }
            
		    HanDBaseApp app = (HanDBaseApp) getApplication();
            
            TextView fieldtypedescription=(TextView)row.findViewById(R.id.fieldtypedescription);
            // The description comes from the native library by position, so it follows the same
            // type codes as fieldtypesarr.
            String fieldtypedescriptionstr=app.nativeLib.GetFieldTypeDescriptionString(position);
            fieldtypedescription.setText(fieldtypedescriptionstr);

            TextView fieldtype=(TextView)row.findViewById(R.id.fieldtype);
            fieldtype.setText(fieldtypesarr[position]);
            
            return row;
		}

		
    }

}
