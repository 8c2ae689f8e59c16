/*
 * Edits one filter, the one that application.whichfilterbeingedited selects, in the database
 * application.currentdb, and keeps all filter state in application.nativeLib. Each control's
 * listener writes its change straight to nativeLib, and most of them then call loadFilterValues,
 * which reads the filter back and shows only the controls that suit the chosen field's type. Date,
 * time and popup values are picked in dialogs that onCreateDialog builds. Before showing one, the
 * click handler sets whichfield and, for dates and times, loworhigh, because the dialog reads
 * both. The shared dateAndTime calendar and the dateisnovalue flag carry the picked value and its
 * "No Date" or "No Time" state between the picker listeners and the OK handlers. BuildPopupList
 * and BuildPopupListForCurrentLevel show nested popup values one level at a time.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class EditFilterView extends Activity {
	/**
	 * Holds, for each nesting level, the index into popupvaluesarr of the parent item whose
	 * children are listed. BuildPopupListForCurrentLevel lists only items past this index, and -1
	 * means the scan starts at the first item.
	 */
	int[] 	startindex;
	/**
	 * BuildPopupList fills this per level: the item index at level 0, and at deeper levels a count
	 * of same-level items it passed while walking back to the parent.
	 */
	int[] 	cursel;
	/**
	 * Maps each row of the shown popup list to its index in popupvaluesarr, with -1 for the "No
	 * Value" row. It has one slot more than DEFINE_MAX_POPUPS so that the "No Value" row still
	 * fits after a full level.
	 */
	int[] 	popupindex;
	/**
	 * Runs parallel to popupindex: 1 when the row's item is directly followed by a deeper item, so
	 * tapping that row descends a level instead of choosing it.
	 */
	int[] 	hassubitems;
	String[] popupvaluesarr;		// Used for popup list
	/**
	 * Gives the nesting depth of each popup item, parallel to popupvaluesarr; 0 is the top level.
	 */
	int[] 	popuplevelsarr;
	/**
	 * Holds the dialog built most recently by onCreateDialog. Its click handlers and
	 * BuildPopupListForCurrentLevel find their views through this field, so it must point at the
	 * dialog currently on screen.
	 */
	Dialog dialog;
	/**
	 * The nesting level the popup list currently shows; it indexes startindex and is compared
	 * against popuplevelsarr.
	 */
	int 	levelx;	
	/**
	 * Counts the rows in the current popup list, including the trailing "No Value" row; item
	 * clicks at or past it are ignored.
	 */
	int 	itemcount;
	/**
	 * The scan position into popuplevelsarr used while BuildPopupListForCurrentLevel walks the
	 * items.
	 */
	int 	popupcount;
	/**
	 * These ids are passed to showDialog and removeDialog and switched on in onCreateDialog to
	 * decide which dialog to build.
	 */
	static final int DIALOG_DATE_SELECT = 0;
	static final int DIALOG_TIME_SELECT = 1;
	static final int POPUP_SELECT = 2;
	ArrayList<String> popuplist;
	ArrayAdapter<String> popuplistadaptor;

	/**
	 * Adapter that shows the date range options from nativeLib in the datefiltermode spinner.
	 */
	ArrayAdapter<String> daterangelistadaptor;
	ArrayAdapter<String> fieldlistadaptor;
	ArrayList<String> fieldlist;
	/**
	 * fieldnamesarr and fieldnumsarr run parallel: spinner position i shows fieldnamesarr[i] and
	 * stands for field number fieldnumsarr[i]. FindFieldInOrder maps the other way.
	 */
	String[] fieldnamesarr;
	int[] fieldnumsarr;
	String[] daterangesarr;
	int whichfield;		// Which field the popup was launched for
	/**
	 * The value is passed on as the slot argument to the nativeLib setters and getters: 0 for low,
	 * 1 for high.
	 */
	int loworhigh;		// Are we editing the low or high of the date field
	/**
	 * Item count from getNumPopupsForField; it bounds every loop over popuplevelsarr and
	 * popupvaluesarr.
	 */
	int numpopupitems;
	/**
	 * BuildPopupList reads this with getFieldType, not the treat-calculated variant. It decides
	 * whether a "No Value" row is appended and which control is refreshed after an item is chosen.
	 */
	int popupfieldtype;

	/**
	 * Set to 1 when a picker is moved to the no-value position, by the No Date or No Time button
	 * or by loading a stored empty value. It is cleared once a listener sees any other value.
	 */
	int dateisnovalue;	// NOT a separate value. Just for our fake "No Date"
						// which is really January 1, 1904.
	
	TextView dateDialogValue;
	/**
	 * Labels inside the open dialog that mirror the picker's value as formatted text or "No
	 * Date"/"No Time".
	 */
	TextView timeDialogValue;
	TimePicker timepickerctl;
	/**
	 * Used with the Honeycomb and later time layout, which includes seconds; timepickerctl is used
	 * with the older layout.
	 */
	SecondsTimePicker secondstimepickerctl;

	DatePicker datepickerctl;
	DateFormat fmtDate = DateFormat.getDateInstance(DateFormat.SHORT);
	DateFormat fmtTime = DateFormat.getTimeInstance(DateFormat.SHORT);
	/**
	 * Shared scratch calendar: the date listeners set only year, month and day, and the time
	 * listeners set only hour, minute and second. The other half keeps whatever was last written,
	 * and only the formatted half is shown.
	 */
	Calendar dateAndTime=Calendar.getInstance();
 	
	
	/**
	 * Mirrors each DatePicker change into dateAndTime and the dialog label. It clears
	 * dateisnovalue but never sets it. For example, with the flag at 1 and the picker on
	 * 1904-01-01 the label reads "No Date". Moving to 1904-01-02 clears the flag, and moving back
	 * to 1904-01-01 then shows the formatted date.
	 */
	DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			DateFormat dateFormat = android.text.format.DateFormat
					.getDateFormat(getApplicationContext());
			// monthOfYear is zero-based here, so 0 is January; any date other than the 1904-01-01
			// sentinel ends the no-value state.
			if ((year!=1904) || (monthOfYear!=0) || (dayOfMonth!=1))
					dateisnovalue = 0;
			if (dateisnovalue == 0)		
				dateDialogValue.setText(dateFormat.format(dateAndTime.getTime()));
			else
				dateDialogValue.setText("No Date");
		}
	};

	

	/**
	 * The same logic for the seconds-capable picker. While dateisnovalue is 1, 00:00:00 is shown
	 * as "No Time", and any nonzero hour, minute or second clears the flag.
	 */
	SecondsTimePicker.OnTimeChangedListener secondstimeChangedListener = new SecondsTimePicker.OnTimeChangedListener() {

		@Override
		public void onTimeChanged(SecondsTimePicker view, int hourOfDay,
				int minute, int seconds) {
			dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			dateAndTime.set(Calendar.MINUTE, minute);
			dateAndTime.set(Calendar.SECOND, seconds);
			DateFormat timeFormat = android.text.format.DateFormat
					.getTimeFormat(getApplicationContext());
			if ((hourOfDay!=0) || (minute!=0) || (seconds!=0))
				dateisnovalue = 0;
			if (dateisnovalue == 0)
				timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
			else
				timeDialogValue.setText("No Time");
		}
		
	};

	
	/**
	 * The older TimePicker has no seconds, so seconds is fixed at 0 and only hour and minute can
	 * clear the no-value flag.
	 */
	TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay,
				int minute) {
			int seconds=0;
			dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			dateAndTime.set(Calendar.MINUTE, minute);
			dateAndTime.set(Calendar.SECOND, seconds);
			DateFormat timeFormat = android.text.format.DateFormat
					.getTimeFormat(getApplicationContext());
			if ((hourOfDay!=0) || (minute!=0) || (seconds!=0))
				dateisnovalue = 0;
			if (dateisnovalue == 0)
				timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
			else
				timeDialogValue.setText("No Time");
		}
		
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// If nativeLib reports an empty name for the current database, the activity finishes
		// without building its UI, as the log message describes for a restore after the databases
		// were closed.
		super.onCreate(savedInstanceState);
		HanDBaseApp application = (HanDBaseApp)getApplication();
		String tempname = application.nativeLib.getOpenDatabaseName(application.currentdb);
		if (tempname.equals("")) {
			Log.v("EditFilterView.java","Trying to restore activity when databases are no longer open");
			finish();
		}
		else {
			
			// The popup arrays are sized from application constants, and popupindex and
			// hassubitems get one extra slot for the "No Value" row.
			popuplist = new ArrayList<String>();
			startindex = new int[application.MAX_POPUP_LEVELS];
			cursel = new int[application.MAX_POPUP_LEVELS];
			popupindex = new int[application.DEFINE_MAX_POPUPS+1];
			hassubitems = new int[application.DEFINE_MAX_POPUPS+1];

			setContentView(R.layout.editfilter);
			
			fieldlist = new ArrayList<String>();
	    	
			 // OK finishes with RESULT_OK only when saveFilterParams returns 1.
			 Button button = (Button)findViewById(R.id.btnOK);
		        button.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View view) {
		            	if (saveFilterParams()==1) {
		            		setResult(RESULT_OK);
		            		finish();
		            	}
		            }
		        });
		    // Every control writes to nativeLib as it changes, so Cancel only reports
		    // RESULT_CANCELED; nothing in this activity restores earlier filter values.
		    Button cancelbutton = (Button)findViewById(R.id.btnCancel);
	        cancelbutton.setOnClickListener(new View.OnClickListener(){
	            @Override
	            public void onClick(View view) {
	            	setResult(RESULT_CANCELED);
            		finish();
	            }
	        });
	        
	        // Writes 1 or 0 for the enabled state and then reloads, because a disabled filter
	        // hides every control except this checkbox.
	        CheckBox enabledcheck = (CheckBox)findViewById(R.id.enabledCheck);
	        enabledcheck.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					HanDBaseApp application = (HanDBaseApp)getApplication();
					int enabledval;
					CheckBox enabledcheck = (CheckBox)findViewById(R.id.enabledCheck);
					if (enabledcheck.isChecked())
						enabledval = 1;
					else
						enabledval = 0;
					application.nativeLib.setFilterEnabled(application.whichfilterbeingedited,enabledval);
					loadFilterValues();
				}
			});
	        
	        // getFieldNames and getFieldNums must return lists in the same order, because a
	        // spinner position is turned into a field number by indexing fieldnumsarr.
	        Spinner fieldpopup = (Spinner)findViewById(R.id.whichfield);
			fieldnamesarr = application.nativeLib.getFieldNames(application.currentdb,1,0);
			fieldnumsarr = application.nativeLib.getFieldNums(application.currentdb);
			fieldlistadaptor = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,fieldnamesarr);
			fieldlistadaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fieldpopup.setAdapter(fieldlistadaptor);	
			fieldpopup.setPrompt("Select Field: ");
			fieldpopup.setOnItemSelectedListener(fieldSelected);
			
			// Both radio buttons share one listener, which reads the state of the isnot button
			// rather than the clicked view.
			RadioButton isbutton = (RadioButton)findViewById(R.id.is);
			RadioButton isnotbutton = (RadioButton)findViewById(R.id.isnot);
			isbutton.setOnClickListener(isOrIsNotClicked);
			isnotbutton.setOnClickListener(isOrIsNotClicked);
	        
			// Stores 1 when the checkbox-field filter should match checked records and 0
			// otherwise, then reloads the form.
			CheckBox checkboxfilter = (CheckBox)findViewById(R.id.checkboxequalto);
			checkboxfilter.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					HanDBaseApp application = (HanDBaseApp)getApplication();
					int filterval;
					CheckBox checkboxfilter = (CheckBox)findViewById(R.id.checkboxequalto);
					if (checkboxfilter.isChecked())
						filterval = 1;
					else
						filterval = 0;
					application.nativeLib.setFilterCheckBoxValue(application.whichfilterbeingedited,filterval);
					loadFilterValues();
				}
			});
			
			// whichfield is set before showDialog because onCreateDialog and BuildPopupList read
			// it to find the popup values and the dialog title.
			Button popupfilter = (Button)findViewById(R.id.popupequalto);
			popupfilter.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					HanDBaseApp application = (HanDBaseApp)getApplication();
					whichfield = application.nativeLib.getFilterField(application.whichfilterbeingedited);
					showDialog(POPUP_SELECT);
				}
			});
			
			// Each edit writes the whole box text to slot 0 of the filter. This includes text set
			// by loadFilterValues, because a TextWatcher also fires on setText.
			EditText numericlowfilter = (EditText)findViewById(R.id.numericrangelow);
			numericlowfilter.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					HanDBaseApp application = (HanDBaseApp)getApplication();
					EditText numericlowfilter = (EditText)findViewById(R.id.numericrangelow);
					String newvalue = numericlowfilter.getText().toString();
					application.nativeLib.setFilterValue(application.currentdb,application.whichfilterbeingedited,0,newvalue);
				}
			});
			// Caps the low bound at 12 characters; the high bound gets the same cap below.
			InputFilter[] TextFilterArray = new InputFilter[1];
			TextFilterArray[0] = new InputFilter.LengthFilter(12);
			numericlowfilter.setFilters(TextFilterArray);
			
			// Same as the low box but writes slot 1, the high end of the numeric range.
			EditText numerichighfilter = (EditText)findViewById(R.id.numericrangehigh);
			numerichighfilter.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					HanDBaseApp application = (HanDBaseApp)getApplication();
					EditText numerichighfilter = (EditText)findViewById(R.id.numericrangehigh);
					String newvalue = numerichighfilter.getText().toString();
					application.nativeLib.setFilterValue(application.currentdb,application.whichfilterbeingedited,1,newvalue);
				}
			});
			InputFilter[] NumericHighFilterArray = new InputFilter[1];
			NumericHighFilterArray[0] = new InputFilter.LengthFilter(12);
			numerichighfilter.setFilters(NumericHighFilterArray);
			
			// The text box also writes slot 0, like the numeric low box. loadFilterValues shows at
			// most one of them for any field type.
			EditText textfilter = (EditText)findViewById(R.id.textvalue);
			textfilter.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					HanDBaseApp application = (HanDBaseApp)getApplication();
					EditText textfilter = (EditText)findViewById(R.id.textvalue);
					String newvalue = textfilter.getText().toString();
					application.nativeLib.setFilterValue(application.currentdb,application.whichfilterbeingedited,0,newvalue);
				}
			});
			// Text filter values are limited to 39 characters.
			InputFilter[] TextValueFilterArray = new InputFilter[1];
			TextValueFilterArray[0] = new InputFilter.LengthFilter(39);
			textfilter.setFilters(TextValueFilterArray);
			
			// The spinner position is stored as the range code itself. loadFilterValues calls
			// setSelection(daterange) with that code, so the order of getDateRangeOptions must
			// match the codes it compares against, such as CUSTOM_DATE_RANGE.
			Spinner daterangepopup = (Spinner)findViewById(R.id.datefiltermode);
			daterangesarr = application.nativeLib.getDateRangeOptions();
			daterangelistadaptor = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,daterangesarr);
			daterangelistadaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			daterangepopup.setAdapter(daterangelistadaptor);
			daterangepopup.setPrompt("Select Date Range: ");
			daterangepopup.setOnItemSelectedListener(dateRangeSelected);
			
			// The "X" count for the last or next X days, months or years ranges, capped at 4
			// characters and stored through setFilterDateXValue.
			EditText xdatetextfilter = (EditText)findViewById(R.id.xdatevalue);
			xdatetextfilter.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					HanDBaseApp application = (HanDBaseApp)getApplication();
					EditText xdatetextfilter = (EditText)findViewById(R.id.xdatevalue);
					String newvalue = xdatetextfilter.getText().toString();
					application.nativeLib.setFilterDateXValue(application.whichfilterbeingedited,newvalue); 
				}
			});
			InputFilter[] XDateFilterArray = new InputFilter[1];
			XDateFilterArray[0] = new InputFilter.LengthFilter(4);
			xdatetextfilter.setFilters(XDateFilterArray);
			
			// Picks the dialog from the field type with calculated fields resolved. DATE_FIELD
			// opens the date picker and every other type opens the time picker; loworhigh is set
			// to 0 first so the dialog loads and stores the low value.
			Button datelowfilter = (Button)findViewById(R.id.daterangelow);
			datelowfilter.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					HanDBaseApp application = (HanDBaseApp)getApplication();
					whichfield = application.nativeLib.getFilterField(application.whichfilterbeingedited);
					int fieldtype = application.nativeLib.getFieldTypeTreatCalculatedAs(application.currentdb,whichfield);
					loworhigh = 0;
					if (fieldtype == application.DATE_FIELD)
						showDialog(DIALOG_DATE_SELECT);
					else
						showDialog(DIALOG_TIME_SELECT);
					
				}
			});
			
			// Mirrors the low button but sets loworhigh to 1, so the dialog reads and writes the
			// high end.
			Button datehighfilter = (Button)findViewById(R.id.daterangehigh);
			datehighfilter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					HanDBaseApp application = (HanDBaseApp)getApplication();
					whichfield = application.nativeLib.getFilterField(application.whichfilterbeingedited);
					int fieldtype = application.nativeLib.getFieldTypeTreatCalculatedAs(application.currentdb,whichfield);
					loworhigh = 1;
					if (fieldtype == application.DATE_FIELD)
						showDialog(DIALOG_DATE_SELECT);
					else
						showDialog(DIALOG_TIME_SELECT);
				}
			});
	
			// Runs last, after every listener is attached, so that filling the controls from
			// nativeLib goes through the same watchers that store edits.
			loadFilterValues();
		}
	}
	
	/**
	 * Stores 1 when "is not" is selected and 0 otherwise, then reloads the form.
	 */
	public View.OnClickListener isOrIsNotClicked = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			HanDBaseApp application = (HanDBaseApp)getApplication();
			int notval;
			RadioButton isnotbutton = (RadioButton)findViewById(R.id.isnot);
			if (isnotbutton.isChecked())
				notval = 1;
			else
				notval = 0;
			application.nativeLib.setFilterNot(application.whichfilterbeingedited,notval);
			loadFilterValues();
		}
	};
	
	/**
	 * Stores the chosen range and reloads, because the range decides whether the X box, the custom
	 * low/high buttons or neither is visible.
	 */
	public AdapterView.OnItemSelectedListener dateRangeSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, 
                int position, long id) {
			HanDBaseApp application = (HanDBaseApp)getApplication();
			application.nativeLib.setFilterDateRange(application.whichfilterbeingedited,position);
			loadFilterValues();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
	      // Do nothing.
	    }
	};
	
	/**
	 * The position < MAX_FIELDS check keeps the index within the range the field arrays are built
	 * for; a position that fails it is ignored.
	 */
	public AdapterView.OnItemSelectedListener fieldSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, 
                int position, long id) {
			HanDBaseApp application = (HanDBaseApp)getApplication();
			
			if (position<application.MAX_FIELDS) { 
				application.nativeLib.setFilterField(application.whichfilterbeingedited,fieldnumsarr[position]);
				loadFilterValues();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
	      // Do nothing.
	    }
	};
	
	/**
	 * Returns the default display's width in pixels: API 13 and later read it through getSize into
	 * a Point, and older versions use the Display width getter.
	 */
	public int getScreenWidth() {
		android.graphics.Point size = new android.graphics.Point();
		WindowManager w = getWindowManager();
		int Measuredwidth;
		if (android.os.Build.VERSION.SDK_INT >= 13)
		{
			w.getDefaultDisplay().getSize(size);
			Measuredwidth = size.x;
		}
		else
		{
			Display d = w.getDefaultDisplay();
			Measuredwidth = d.getWidth();
		}
		return Measuredwidth;
		};
	/**
	 * Each OK and Cancel handler calls removeDialog, so the next showDialog builds a fresh dialog.
	 * A fresh dialog reloads the stored value for the current whichfield and loworhigh instead of
	 * reusing a cached dialog. Every branch assigns this.dialog before its handlers run, because
	 * they look up views through that field.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		HanDBaseApp application = (HanDBaseApp)getApplication();
		switch (id) {
			case DIALOG_DATE_SELECT: {
				dialog = new Dialog(this);
				dialog.setContentView(R.layout.datepicker);
				// FindFieldInOrder turns the field number into a spinner position so the title
				// uses the same name as the field spinner; whichfield has to appear in
				// fieldnumsarr for this index to be valid.
				dialog.setTitle(fieldnamesarr[FindFieldInOrder(whichfield)]);
				DatePicker dp = (DatePicker)dialog.findViewById(R.id.mydatepicker);
				Button bp = (Button)dialog.findViewById(R.id.btnShowCalendar);
				int currentapiVersion = android.os.Build.VERSION.SDK_INT;
				// The calendar view can be toggled only from Honeycomb on; on older versions the
				// toggle button is hidden. The starting state comes from application.showcalendar.
				if (currentapiVersion>=android.os.Build.VERSION_CODES.HONEYCOMB)
				{
					if (application.showcalendar==1)
					{
						dp.setCalendarViewShown(true);
						bp.setText("Hide Calendar");
					}
					else
					{
						dp.setCalendarViewShown(false);
						bp.setText("Show Calendar");
					}
				}
				else
					bp.setVisibility(View.GONE);
				
				// Reads the picker and converts its zero-based month to a one-based month for
				// nativeLib. It detects the no-date sentinel by value, not by dateisnovalue. It
				// updates the low or high button label, stores the date and removes the dialog.
				Button button = (Button)dialog.findViewById(R.id.btnOK);
		        button.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View view) {
		            	HanDBaseApp application = (HanDBaseApp)getApplication();
		            	DatePicker dp = (DatePicker)dialog.findViewById(R.id.mydatepicker);
		            	dp.clearChildFocus(getCurrentFocus());
		            	Button datefilter;
		            	if (loworhigh==1)
		            		datefilter = (Button)findViewById(R.id.daterangehigh);
		            	else
		            		datefilter = (Button)findViewById(R.id.daterangelow);
		            	int whatday = dp.getDayOfMonth();
		            	int whatmonth = dp.getMonth()+1; // January is 0
		            	int whatyear = dp.getYear();

		            	dateAndTime.set(Calendar.YEAR, whatyear);
		            	dateAndTime.set(Calendar.MONTH, whatmonth-1);
		            	dateAndTime.set(Calendar.DAY_OF_MONTH, whatday);
		            	// Example: a picker on 1904, month 0, day 1 gives whatmonth 1, so the
		            	// button reads "No Date" and setDateFilterValue receives 1, 1, 1904.
		            	if ((whatyear==1904)&&(whatmonth==1)&&(whatday==1)) { 
		            		datefilter.setText("No Date");
		            		dateisnovalue = 1; // The fake "No Date" is January 1, 1904
            	    	}
		    			else { 
		    				DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
		    				datefilter.setText(dateFormat.format(dateAndTime.getTime()));
		    			}
		    			
		    			application.nativeLib.setDateFilterValue(application.whichfilterbeingedited,loworhigh,whatmonth,whatday,whatyear);     
		    			removeDialog(DIALOG_DATE_SELECT); 
		            }
		        });
				 Button button2 = (Button)dialog.findViewById(R.id.btnCancel);
			        button2.setOnClickListener(new View.OnClickListener(){
			            @Override
			            public void onClick(View view) {
			            	removeDialog(DIALOG_DATE_SELECT); 

			            }
			        });
			    // Flips application.showcalendar through setShowCalendar. The choice is kept on
			    // the application object and used as the starting state the next time a date
			    // dialog is built.
			    Button button3 = (Button)dialog.findViewById(R.id.btnShowCalendar);
		        button3.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View view) {
		            	DatePicker dp = (DatePicker)dialog.findViewById(R.id.mydatepicker);
		            	int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		            	HanDBaseApp application = (HanDBaseApp)getApplication();
		            	if (application.showcalendar==1)
		            	{
		            		if (currentapiVersion>=android.os.Build.VERSION_CODES.HONEYCOMB)
	            				dp.setCalendarViewShown(false);
		            		application.setShowCalendar(0);
		            		Button button = (Button)dialog.findViewById(R.id.btnShowCalendar);
	            			button.setText("Show Calendar");
		            	}
	            		else
	            		{
	            			if (currentapiVersion>=android.os.Build.VERSION_CODES.HONEYCOMB)
	            				dp.setCalendarViewShown(true);
	            			application.setShowCalendar(1);
	            			Button button = (Button)dialog.findViewById(R.id.btnShowCalendar);
	            			button.setText("Hide Calendar");
	            		}
		            }
		        });
				dateDialogValue = (TextView)dialog.findViewById(R.id.datevalue);
				datepickerctl = (DatePicker)dialog.findViewById(R.id.mydatepicker);
				// The stored date arrives as month, day and year, with a one-based month; 1, 1,
				// 1904 marks an empty date.
				int []datearray = application.nativeLib.getDateValueOfFilter(application.whichfilterbeingedited,loworhigh);
				int tempmonth = datearray[0];
				int tempday = datearray[1];
				int tempyear = datearray[2];

				// init registers dateChangedListener on the picker. The date given here is
				// replaced straight away by updateDate in either branch.
				datepickerctl.init(1904, 1, 1, dateChangedListener);
				// dateisnovalue is set before updateDate because updateDate can call
				// dateChangedListener, which reads the flag to choose between "No Date" and the
				// formatted date.
				if ((tempmonth==1) && (tempday == 1) && (tempyear == 1904)) {
					dateDialogValue.setText("No Date");
					dateisnovalue = 1; 
			    	datepickerctl.updateDate(1904, 0, 1);
				}
				else {
					tempmonth--;		// Month is zero based
					dateisnovalue = 0;
					dateAndTime.set(Calendar.YEAR, tempyear);
					dateAndTime.set(Calendar.MONTH, tempmonth);
					dateAndTime.set(Calendar.DAY_OF_MONTH, tempday);
					DateFormat dateFormat = android.text.format.DateFormat
							.getDateFormat(getApplicationContext());
					dateDialogValue.setText(dateFormat.format(dateAndTime.getTime()));
					datepickerctl.updateDate(tempyear,tempmonth,tempday);
				}
				// Today, Tomorrow and Next Week clear the flag before updateDate, so the listener
				// formats the new date. Calendar.add rolls over month and year ends; for example,
				// December 31 plus one day gives January 1 of the next year.
				Button todaybutton = (Button)dialog.findViewById(R.id.btnToday);
				todaybutton.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View view) {
		            	Calendar c = Calendar.getInstance();
						int mYear = c.get(Calendar.YEAR);
						int mMonth = c.get(Calendar.MONTH);
						int mDay = c.get(Calendar.DAY_OF_MONTH);
						dateisnovalue = 0;
						dateAndTime.set(Calendar.YEAR, mYear);
						dateAndTime.set(Calendar.MONTH, mMonth);
						dateAndTime.set(Calendar.DAY_OF_MONTH, mDay);
						DateFormat dateFormat = android.text.format.DateFormat
								.getDateFormat(getApplicationContext());
						dateDialogValue.setText(dateFormat.format(dateAndTime.getTime()));
						datepickerctl.updateDate(mYear,mMonth,mDay);
		            }
		        });
				Button tomorrowbutton = (Button)dialog.findViewById(R.id.btnTomorrow);
				tomorrowbutton.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View view) {
		            	Calendar c = Calendar.getInstance();
		            	c.add(Calendar.DAY_OF_MONTH, 1);
						int mYear = c.get(Calendar.YEAR);
						int mMonth = c.get(Calendar.MONTH);
						int mDay = c.get(Calendar.DAY_OF_MONTH);
						dateisnovalue = 0;
						dateAndTime.set(Calendar.YEAR, mYear);
						dateAndTime.set(Calendar.MONTH, mMonth);
						dateAndTime.set(Calendar.DAY_OF_MONTH, mDay);
						DateFormat dateFormat = android.text.format.DateFormat
								.getDateFormat(getApplicationContext());
						dateDialogValue.setText(dateFormat.format(dateAndTime.getTime()));
						datepickerctl.updateDate(mYear,mMonth,mDay);
		            }
		        });
				Button nextweekbutton = (Button)dialog.findViewById(R.id.btnNextWeek);
				nextweekbutton.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View view) {
		            	Calendar c = Calendar.getInstance();
		            	c.add(Calendar.DAY_OF_MONTH, 7);
						int mYear = c.get(Calendar.YEAR);
						int mMonth = c.get(Calendar.MONTH);
						int mDay = c.get(Calendar.DAY_OF_MONTH);
						dateisnovalue = 0;
						dateAndTime.set(Calendar.YEAR, mYear);
						dateAndTime.set(Calendar.MONTH, mMonth);
						dateAndTime.set(Calendar.DAY_OF_MONTH, mDay);
						DateFormat dateFormat = android.text.format.DateFormat
								.getDateFormat(getApplicationContext());
						dateDialogValue.setText(dateFormat.format(dateAndTime.getTime()));
						datepickerctl.updateDate(mYear,mMonth,mDay);
		            }
		        });
				// Only moves the picker to the sentinel and sets the flag; nothing is stored until
				// OK is pressed.
				Button nodatebutton = (Button)dialog.findViewById(R.id.btnNoDate);
				nodatebutton.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View view) {
						dateisnovalue = 1;
						dateDialogValue.setText("No Date");
				    	datepickerctl.updateDate(1904, 0, 1);
		            }
		        });
				break;
			}
			case DIALOG_TIME_SELECT: {
				dialog = new Dialog(this);
				// From Honeycomb on, the layout holds a SecondsTimePicker and seconds are edited
				// and stored. Before that, the plain TimePicker layout is used and seconds are
				// stored as 0.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					dialog.setContentView(R.layout.timepicker);
					dialog.setTitle(fieldnamesarr[FindFieldInOrder(whichfield)]);
					Button button = (Button)dialog.findViewById(R.id.btnOK);
			        button.setOnClickListener(new View.OnClickListener(){
			            @Override
			            public void onClick(View view) {
			            	int seconds=0;
			            	HanDBaseApp application = (HanDBaseApp)getApplication();
			            	SecondsTimePicker tp = (SecondsTimePicker)dialog.findViewById(R.id.mytimepicker);
			            	tp.clearChildFocus(getCurrentFocus());
			            	Button datefilter;
			            	if (loworhigh==1)
			            		datefilter = (Button)findViewById(R.id.daterangehigh);
			            	else
			            		datefilter = (Button)findViewById(R.id.daterangelow);
		    				int mHour = tp.getCurrentHour();
		    		    	int mMinute = tp.getCurrentMinute();
		    		    	seconds = tp.getCurrentSeconds();
		    		    	// 00:00 while dateisnovalue is 1 means the user chose No Time, which
		    		    	// is stored as hour -1. Example: after No Time, pressing OK sends -1,
		    		    	// 0, 0. If the user moves the picker and back to 00:00, the listener
		    		    	// has already cleared the flag, so midnight is stored.
		    		    	if ((mHour==0) && (mMinute==0) && (dateisnovalue==1)) {
		    		    		mHour = -1;		// No Time
		    		    		mMinute = 0;
		    		    		seconds=0;
		    		    		datefilter.setText("No Time");
		    		    	}
		    		    	else { 
		    		    		dateisnovalue = 0;
		    		    		dateAndTime.set(Calendar.HOUR_OF_DAY, mHour);
		        				dateAndTime.set(Calendar.MINUTE, mMinute);
		        				dateAndTime.set(Calendar.SECOND, seconds);
		        				DateFormat timeFormat = android.text.format.DateFormat
		        						.getTimeFormat(getApplicationContext());
		        				datefilter.setText(timeFormat.format(dateAndTime.getTime()));
		    		    	}
		    		    	application.nativeLib.setTimeFilterValue(application.whichfilterbeingedited,loworhigh, mHour, mMinute, seconds);
		    		    	removeDialog(DIALOG_TIME_SELECT); 
			            }
			        });
					 Button button2 = (Button)dialog.findViewById(R.id.btnCancel);
				        button2.setOnClickListener(new View.OnClickListener(){
				            @Override
				            public void onClick(View view) {
				            	removeDialog(DIALOG_TIME_SELECT); 
				            }
				        });
						
						timeDialogValue = (TextView)dialog.findViewById(R.id.timevalue);
						secondstimepickerctl = (SecondsTimePicker)dialog.findViewById(R.id.mytimepicker);
						// The stored time arrives as hour, minute, second, and an hour of -1 marks
						// an empty time.
						int []timearray = application.nativeLib.getTimeValueOfFilter(application.whichfilterbeingedited,loworhigh);
						int tempminute = timearray[1];
						int temphour = timearray[0];
						int tempsecond = timearray[2];
						
						// The picker follows the system 12 or 24 hour setting so it matches the
						// format used for the label.
						if (android.text.format.DateFormat.is24HourFormat(getApplicationContext()))
							secondstimepickerctl.setIs24HourView(true);
						else
							secondstimepickerctl.setIs24HourView(false);

						// No listener is attached yet, so these setCurrent calls cannot overwrite
						// the label and flag set in this block.
						if (temphour==-1) {
							timeDialogValue.setText("No Time");
							dateisnovalue = 1; 
							secondstimepickerctl.setCurrentHour(0);
							secondstimepickerctl.setCurrentMinute(0);
							secondstimepickerctl.setCurrentSecond(0);
						}
						else {
							dateisnovalue = 0;
							
							dateAndTime.set(Calendar.HOUR_OF_DAY, temphour);
	            			dateAndTime.set(Calendar.MINUTE, tempminute);
	            			dateAndTime.set(Calendar.SECOND, tempsecond);
	            			DateFormat timeFormat = android.text.format.DateFormat
					    			.getTimeFormat(getApplicationContext());
	            			timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
	            			secondstimepickerctl.setCurrentHour(temphour);
	            			secondstimepickerctl.setCurrentMinute(tempminute);
	            			secondstimepickerctl.setCurrentSecond(tempsecond);
						}
						// We're now attaching the listener AFTER we've set up the initial values
						secondstimepickerctl.setOnTimeChangedListener(secondstimeChangedListener);
						
						// Sets the picker first, then clears the flag and sets the label directly,
						// so the label is right whether or not the listener fires.
						Button currenttimebutton = (Button)dialog.findViewById(R.id.btnCurrentTime);
						currenttimebutton.setOnClickListener(new View.OnClickListener(){
				            @Override
				            public void onClick(View view) {
				            	Calendar c = Calendar.getInstance();
								int mHours = c.get(Calendar.HOUR_OF_DAY);
								int mMinutes = c.get(Calendar.MINUTE);
								int mSeconds = c.get(Calendar.SECOND);
								secondstimepickerctl.setCurrentHour(mHours);
								secondstimepickerctl.setCurrentMinute(mMinutes);
								secondstimepickerctl.setCurrentSecond(mSeconds);
								dateisnovalue = 0;
								dateAndTime.set(Calendar.HOUR_OF_DAY, mHours);
								dateAndTime.set(Calendar.MINUTE, mMinutes);
								dateAndTime.set(Calendar.SECOND, mSeconds);
								DateFormat timeFormat = android.text.format.DateFormat
										.getTimeFormat(getApplicationContext());
								timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
				            }
				        });
			
						// The picker is zeroed before the flag and label are set. The listener may
						// fire during the zeroing and show a formatted time, and the two lines
						// after it replace that with "No Time".
						Button nodatebutton = (Button)dialog.findViewById(R.id.btnNoTime);
						nodatebutton.setOnClickListener(new View.OnClickListener(){
				            @Override
				            public void onClick(View view) {
		        		    	secondstimepickerctl.setCurrentHour(0);
		        		    	secondstimepickerctl.setCurrentMinute(0);
		        		    	secondstimepickerctl.setCurrentSecond(0);
		        		    	dateisnovalue = 1;
		        		    	timeDialogValue.setText("No Time");

				            }
				        });
			
				}
				else {
					// Same flow as the branch above, but the older picker has no seconds, so
					// seconds stay 0 in the stored value and the No Time check uses only hour and
					// minute.
					dialog.setContentView(R.layout.timepickerold);
					dialog.setTitle(fieldnamesarr[FindFieldInOrder(whichfield)]);
					Button button = (Button)dialog.findViewById(R.id.btnOK);
			        button.setOnClickListener(new View.OnClickListener(){
			            @Override
			            public void onClick(View view) {
			            	int seconds=0;
			            	HanDBaseApp application = (HanDBaseApp)getApplication();
			            	TimePicker tp = (TimePicker)dialog.findViewById(R.id.mytimepicker);
			            	tp.clearChildFocus(getCurrentFocus());
			            	Button datefilter;
			            	if (loworhigh==1)
			            		datefilter = (Button)findViewById(R.id.daterangehigh);
			            	else
			            		datefilter = (Button)findViewById(R.id.daterangelow);
		    				int mHour = tp.getCurrentHour();
		    		    	int mMinute = tp.getCurrentMinute();
		    		    	if ((mHour==0) && (mMinute==0) && (dateisnovalue==1)) {
		    		    		mHour = -1;		// No Time
		    		    		mMinute = 0;
		    		    		seconds=0;
		    		    		datefilter.setText("No Time");
		    		    	}
		    		    	else { 
		    		    		dateisnovalue = 0;
		    		    		dateAndTime.set(Calendar.HOUR_OF_DAY, mHour);
		        				dateAndTime.set(Calendar.MINUTE, mMinute);
		        				dateAndTime.set(Calendar.SECOND, seconds);
		        				DateFormat timeFormat = android.text.format.DateFormat
		        						.getTimeFormat(getApplicationContext());
		        				datefilter.setText(timeFormat.format(dateAndTime.getTime()));
		    		    	}
		    		    	application.nativeLib.setTimeFilterValue(application.whichfilterbeingedited,loworhigh, mHour, mMinute, seconds);
		    		    	removeDialog(DIALOG_TIME_SELECT); 
			            }
			        });
					 Button button2 = (Button)dialog.findViewById(R.id.btnCancel);
				        button2.setOnClickListener(new View.OnClickListener(){
				            @Override
				            public void onClick(View view) {
				            	removeDialog(DIALOG_TIME_SELECT); 
				            }
				        });
						
						timeDialogValue = (TextView)dialog.findViewById(R.id.timevalue);
						timepickerctl = (TimePicker)dialog.findViewById(R.id.mytimepicker);
						int []timearray = application.nativeLib.getTimeValueOfFilter(application.whichfilterbeingedited,loworhigh);
						int tempminute = timearray[1];
						int temphour = timearray[0];
						int tempsecond = timearray[2];
						
						if (android.text.format.DateFormat.is24HourFormat(getApplicationContext()))
							timepickerctl.setIs24HourView(true);
						else
							timepickerctl.setIs24HourView(false);

						if (temphour==-1) {
							timeDialogValue.setText("No Time");
							dateisnovalue = 1; 
								timepickerctl.setCurrentHour(0);
	            				timepickerctl.setCurrentMinute(0);
						}
						else {
							dateisnovalue = 0;
						
	            			dateAndTime.set(Calendar.HOUR_OF_DAY, temphour);
	            			dateAndTime.set(Calendar.MINUTE, tempminute);
	            			dateAndTime.set(Calendar.SECOND, tempsecond);
	            			DateFormat timeFormat = android.text.format.DateFormat
					    			.getTimeFormat(getApplicationContext());
	            			timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
	            			timepickerctl.setCurrentHour(temphour);
	            			timepickerctl.setCurrentMinute(tempminute);
	            			
						}
						// Attached after the initial values are set, as in the seconds branch, so
						// loading does not trigger it.
						timepickerctl.setOnTimeChangedListener(timeChangedListener);
						Button currenttimebutton = (Button)dialog.findViewById(R.id.btnCurrentTime);
						currenttimebutton.setOnClickListener(new View.OnClickListener(){
				            @Override
				            public void onClick(View view) {
				            	Calendar c = Calendar.getInstance();
								int mHours = c.get(Calendar.HOUR_OF_DAY);
								int mMinutes = c.get(Calendar.MINUTE);
								int mSeconds = c.get(Calendar.SECOND);
								timepickerctl.setCurrentHour(mHours);
								timepickerctl.setCurrentMinute(mMinutes);
								dateisnovalue = 0;
								dateAndTime.set(Calendar.HOUR_OF_DAY, mHours);
								dateAndTime.set(Calendar.MINUTE, mMinutes);
								dateAndTime.set(Calendar.SECOND, mSeconds);
								DateFormat timeFormat = android.text.format.DateFormat
										.getTimeFormat(getApplicationContext());
								timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
				            }
				        });
					
						// Zeroes the picker before setting the flag and label, so a listener call
						// during the zeroing cannot leave a formatted time showing.
						Button nodatebutton = (Button)dialog.findViewById(R.id.btnNoTime);
						nodatebutton.setOnClickListener(new View.OnClickListener(){
				            @Override
				            public void onClick(View view) {
		        		    	timepickerctl.setCurrentHour(0);
		        		    	timepickerctl.setCurrentMinute(0);
		        		    	dateisnovalue = 1;
		        		    	timeDialogValue.setText("No Time");

				            }
				        });
					}	

					break;
			}
			case POPUP_SELECT: {
				dialog = new Dialog(this);
				int tempfield = FindFieldInOrder(whichfield);
				dialog.setContentView(R.layout.selectpopup);
				dialog.setTitle(fieldnamesarr[tempfield]);
				// Touching outside cancels the dialog, and the cancel listener removes it so the
				// next open rebuilds the list from level 0.
				dialog.setCanceledOnTouchOutside(true);
				Button editbutton = (Button)dialog.findViewById(R.id.btnEdit);
				editbutton.setVisibility(View.GONE);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(POPUP_SELECT);
					}
				});

				ListView thelist = (ListView)dialog.findViewById(R.id.popuplist);
				// This must run after this.dialog is assigned, because
				// BuildPopupListForCurrentLevel finds the Back button through it.
				BuildPopupList();
				
					// The adapter wraps popuplist itself, so rebuilding the list in place and
					// calling notifyDataSetChanged refreshes the rows.
					popuplistadaptor = new ArrayAdapter<String>(getApplicationContext(),R.layout.listitemsmall,popuplist);
					thelist.setAdapter(popuplistadaptor);
				thelist.setOnItemClickListener(new ListView.OnItemClickListener(){
		            // A row with sub-items descends: levelx goes up by one and startindex records
		            // the tapped item as the parent. A leaf or the "No Value" row (index -1)
		            // stores the choice through setPopupValueOfFilter, closes the dialog and
		            // refreshes the control that matches popupfieldtype. Setting text in an
		            // EditText here also runs its watcher, which writes the text back to
		            // nativeLib.
		            public void onItemClick(AdapterView<?> parentAdapter, View v, int position, long id) {
		            	int done = 0;
		        		int temppopupposition; 
		            	if (position<itemcount) {
		            		temppopupposition = popupindex[position];
		            		if (temppopupposition==-1) done=1;	// Chose "No Value"
		            		else {
		            			if (hassubitems[position]==1) {
		            				levelx++;
		            				startindex[levelx] = temppopupposition;
		            				BuildPopupListForCurrentLevel();
		            				popuplistadaptor.notifyDataSetChanged();
		            			}
		            			else {
		            				done = 1;
		            			}
		            		}
		            			
	            			if (done==1) {
	            				HanDBaseApp application = (HanDBaseApp)getApplication();
            					application.nativeLib.setPopupValueOfFilter(application.currentdb,application.whichfilterbeingedited,loworhigh,whichfield,temppopupposition);
            					removeDialog(POPUP_SELECT);
            					if ((popupfieldtype==application.TEXT_FIELD) || (popupfieldtype==application.NOTE_FIELD))	// Text style fields
            					{
                					String textstr = application.nativeLib.getStringValueOfFilter(application.currentdb,application.whichfilterbeingedited,0);
                					EditText textfilter = (EditText)findViewById(R.id.textvalue);
	            					textfilter.setText(textstr);
            					}
            					else if ((popupfieldtype==application.INT_FIELD) || (popupfieldtype==application.FLOAT_FIELD))	// Numeric fields
            					{
            						EditText textfilter;
            						if (loworhigh==1)
            							textfilter = (EditText)findViewById(R.id.numericrangehigh);
            						else
            							textfilter = (EditText)findViewById(R.id.numericrangelow);
                					String textstr = application.nativeLib.getStringValueOfFilter(application.currentdb,application.whichfilterbeingedited,0);
	            					textfilter.setText(textstr);
            					}
            					else if (popupfieldtype==application.POPUP_FIELD)			// For Popup field
            					{
                					String textstr = application.nativeLib.getStringValueOfFilter(application.currentdb,application.whichfilterbeingedited,0);
                					Button popupfilter = (Button)findViewById(R.id.popupequalto);
            	                	popupfilter.setText(textstr);
            					}
	            			}
		            	}
		            }
		        });
				 // Back moves up one level and reuses that level's startindex, which still holds
				 // the value from the earlier descent or from BuildPopupList.
				 Button back = (Button)dialog.findViewById(R.id.btnBack);
			        back.setOnClickListener(new View.OnClickListener(){
			            @Override
			            public void onClick(View view) {
			            	if (levelx>0) {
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
				break;
		}
				return dialog;
	}
	
	/**
	 * Loads the values, levels and count for whichfield, resets the per-level and per-row arrays,
	 * and sets levelx. It then builds the rows for that level.
	 */
	void BuildPopupList()
	{
		HanDBaseApp application = (HanDBaseApp)getApplication();
		popupvaluesarr = application.nativeLib.getPopupValuesForField(application.currentdb,whichfield);
		popuplevelsarr = application.nativeLib.getPopupLevelsForField(application.currentdb, whichfield);
		numpopupitems = application.nativeLib.getNumPopupsForField(application.currentdb, whichfield);
		int i;
		for (i=0; i<application.MAX_POPUP_LEVELS; i++) {
			startindex[i] = -1;
			cursel[i] = -1;
		}
		for (i=0; i<application.DEFINE_MAX_POPUPS; i++) {
			hassubitems[i]=0;
			popupindex[i]=-1;
		}
		popupfieldtype = application.nativeLib.getFieldType(application.currentdb, whichfield);
		levelx = 0;
		// With currentindex fixed at 0, the loop body runs only for item 0 and then sets i to
		// numpopupitems to leave. levelx becomes the first item's level; for a level 0 item,
		// cursel[0] is 0.
		if (popupfieldtype==application.POPUP_FIELD) {
			int currentindex = 0;
			for (i=0; i<numpopupitems; i++) {
				if (i==currentindex) {
					int level = popuplevelsarr[i];
					levelx = level;
					if (level==0)
						cursel[0] = i;
					else {
						int j,l;
						int addval = 0;
						int startingpoint = i-1;
						// For an item at depth level, this walks back through earlier items. For
						// each level l it records in startindex[l] the nearest earlier item at
						// depth l-1, which is its parent, and keeps counting the items at depth l
						// that it passes.
						for (l=level; l>0; l--) {
							int repeat2 = 1;
							for (j=startingpoint; (j>=0) && (repeat2==1); j--) {
								if (popuplevelsarr[j] == l-1)
								{
									startindex[l] = j;
									repeat2 = 0;
									startingpoint = j-1;
									cursel[l] = addval;
								}
								else if (popuplevelsarr[j] == l) {
									addval++;
								}
							}
						}
					}
					i = numpopupitems;
				}
			}
		}
		BuildPopupListForCurrentLevel();
	}

	/**
	 * Rebuilds popuplist for levelx and needs dialog to be set. The scan skips items up to
	 * startindex[levelx], lists items at exactly levelx, skips deeper ones and stops at the first
	 * shallower item, which ends the parent's block. Example: for levels [0,1,1,0] at level 0, the
	 * rows are item 0 with sub-items and item 3. At level 1 with startindex 0, the rows are items
	 * 1 and 2, and the scan stops at item 3.
	 */
	void BuildPopupListForCurrentLevel()
	{
		HanDBaseApp application = (HanDBaseApp)getApplication();
		Button backbutton = (Button)dialog.findViewById(R.id.btnBack);
		if (levelx>0)
			backbutton.setVisibility(View.VISIBLE);
		else
			backbutton.setVisibility(View.GONE);
		popuplist.clear();
		itemcount = 0;
		popupcount = 0;
		int done = 0;
		while ((done==0) && (popupcount<numpopupitems) && (popupcount<application.DEFINE_MAX_POPUPS))
		{
			if (popupcount>startindex[levelx])
			{
				if (popuplevelsarr[popupcount]==levelx)
				{
					popupindex[itemcount] = popupcount;
					// An item has sub-items when the next item is deeper; the last item has no
					// next item, so it gets 0.
					if (popupcount<numpopupitems -1) {
						if (popuplevelsarr[popupcount+1] > levelx)
							hassubitems[itemcount]=1;
						else
							hassubitems[itemcount]=0;
					}
					else
						hassubitems[itemcount]=0;
					itemcount++;
				}		
				else if (popuplevelsarr[popupcount]<levelx)
					done = 1;		// stop as soon as we reach less indents
			}
			popupcount++;	
		}
		// Popup fields get a trailing "No Value" row, marked by index -1; the extra array slot
		// keeps this in range even after a full level.
		if (popupfieldtype==application.POPUP_FIELD)
		{ 
			popupindex[itemcount] = -1;
			itemcount++;
		}
		for (int i=0; i<itemcount; i++)
		{
			if (popupindex[i]!=-1)
			{
				if (hassubitems[i]==1)
				{
					// A trailing " >" marks rows that open a sub-level when tapped.
					popuplist.add(popupvaluesarr[popupindex[i]]+" >");
				}
				else
				{
					popuplist.add(popupvaluesarr[popupindex[i]]);
				}
			} 
			else
			{
				popuplist.add("No Value");
			}
		}
		
	}
	
	@Override
    protected void onPause() {
        
    	// Calls the application's logging hook on pause and on resume, around the superclass
    	// calls.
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
    
    /**
     * Reads the filter back from nativeLib and sets which controls are visible, their labels and
     * their values. It also syncs whichfield with the filter's field. Values put into the edit
     * boxes run their TextWatchers, which store the same text again. Every listener that changes
     * the filter calls this afterwards.
     */
    public void loadFilterValues() {
    	HanDBaseApp application = (HanDBaseApp)getApplication();
    	CheckBox enabledcheck = (CheckBox)findViewById(R.id.enabledCheck);
	    	
		int enabled = application.nativeLib.isFilterEnabled(application.whichfilterbeingedited);
		whichfield = application.nativeLib.getFilterField(application.whichfilterbeingedited);
		int fieldtype = application.nativeLib.getFieldType(application.currentdb, whichfield);
		fieldtype = application.nativeLib.getFieldTypeTreatCalculatedAs(application.currentdb,whichfield);
		
		RadioGroup isisnot = (RadioGroup)findViewById(R.id.isorisnotgroup);
		CheckBox checkboxfilter = (CheckBox)findViewById(R.id.checkboxequalto);
		Button popupfilter = (Button)findViewById(R.id.popupequalto);
		LinearLayout numericrangelayout = (LinearLayout)findViewById(R.id.numericrangelayout);
		EditText numericlowfilter = (EditText)findViewById(R.id.numericrangelow);
		EditText numerichighfilter = (EditText)findViewById(R.id.numericrangehigh);
		EditText textfilter = (EditText)findViewById(R.id.textvalue);
		LinearLayout datelayout = (LinearLayout)findViewById(R.id.datelayout);
		LinearLayout whichfieldlayout = (LinearLayout)findViewById(R.id.whichfieldlayout);
		Spinner whichfieldpopup = (Spinner)findViewById(R.id.whichfield);
		LinearLayout xdatelayout = (LinearLayout)findViewById(R.id.xdatelayout);
		LinearLayout daterangelayout = (LinearLayout)findViewById(R.id.daterangelayout);
		Spinner daterangepopup = (Spinner)findViewById(R.id.datefiltermode);
		EditText xdatetextfilter = (EditText)findViewById(R.id.xdatevalue);
		Button datelowfilter = (Button)findViewById(R.id.daterangelow);
		Button datehighfilter = (Button)findViewById(R.id.daterangehigh);
		RadioButton isbutton = (RadioButton)findViewById(R.id.is);
		RadioButton isnotbutton = (RadioButton)findViewById(R.id.isnot);
		
		// A disabled filter hides every filter control, leaving only the enabled checkbox usable.
		if (enabled==0) {
			isisnot.setVisibility(View.GONE);
			whichfieldlayout.setVisibility(View.GONE);
			checkboxfilter.setVisibility(View.GONE);
			isisnot.setVisibility(View.GONE);
			popupfilter.setVisibility(View.GONE);
			numericrangelayout.setVisibility(View.GONE);
			textfilter.setVisibility(View.GONE);
			datelayout.setVisibility(View.GONE);
			
			enabledcheck.setChecked(false);
			
		}
		else {
			enabledcheck.setChecked(true);
			whichfieldlayout.setVisibility(View.VISIBLE);
			// Moves the field spinner to the position of the filter's field number, as found by
			// FindFieldInOrder.
			int tempfield = FindFieldInOrder(whichfield);
			whichfieldpopup.setSelection(tempfield);
			
			if (application.nativeLib.getFilterNot(application.whichfilterbeingedited)==1)
				isnotbutton.setChecked(true);
			else
				isbutton.setChecked(true);

			
			// These field types get no value controls; only the field spinner stays visible.
			if ((fieldtype==application.FIELD_NOT_USED) || (fieldtype==application.HEADING_FIELD) || (fieldtype==application.EXTERNAL_FIELD)
					|| (fieldtype==application.IMAGE_FIELD) || (fieldtype==application.LINK_FIELD)) {
				isisnot.setVisibility(View.GONE);
				checkboxfilter.setVisibility(View.GONE);
				isisnot.setVisibility(View.GONE);
				popupfilter.setVisibility(View.GONE);
				numericrangelayout.setVisibility(View.GONE);
				textfilter.setVisibility(View.GONE);
				datelayout.setVisibility(View.GONE);
			}
			else if ((fieldtype==application.TEXT_FIELD) || (fieldtype==application.NOTE_FIELD)
					|| (fieldtype==application.DBPOPUP_FIELD)){
				isisnot.setVisibility(View.VISIBLE);
				checkboxfilter.setVisibility(View.GONE);
				isisnot.setVisibility(View.VISIBLE);
				popupfilter.setVisibility(View.GONE);
				numericrangelayout.setVisibility(View.GONE);
				textfilter.setVisibility(View.VISIBLE);
				datelayout.setVisibility(View.GONE);
				
				if (application.nativeLib.getFilterNot(application.whichfilterbeingedited)==1)
					isnotbutton.setChecked(true);
				else
					isbutton.setChecked(true);

				isbutton.setText("Contains");
				isnotbutton.setText("Does Not Contain");
				textfilter.setText(application.nativeLib.getStringValueOfFilter(application.currentdb,application.whichfilterbeingedited,0));
				
			}
			else if (fieldtype==application.CALCULATED_FIELD) {
				
			}
			
			else if (fieldtype==application.CHECKBOX_FIELD) {
				isisnot.setVisibility(View.VISIBLE);
				checkboxfilter.setVisibility(View.VISIBLE);
				isisnot.setVisibility(View.VISIBLE);
				popupfilter.setVisibility(View.GONE);
				numericrangelayout.setVisibility(View.GONE);
				textfilter.setVisibility(View.GONE);
				datelayout.setVisibility(View.GONE);
				
				isbutton.setText("Is");
				isnotbutton.setText("Is Not");
				
				if (application.nativeLib.getCheckBoxValueOfFilter(application.whichfilterbeingedited)==1)
					checkboxfilter.setChecked(true);
				else
					checkboxfilter.setChecked(false);
				
			}
			else if (fieldtype==application.DATE_FIELD) {
				isisnot.setVisibility(View.VISIBLE);
				checkboxfilter.setVisibility(View.GONE);
				isisnot.setVisibility(View.VISIBLE);
				popupfilter.setVisibility(View.GONE);
				numericrangelayout.setVisibility(View.GONE);
				textfilter.setVisibility(View.GONE);
				datelayout.setVisibility(View.VISIBLE);
				
				isbutton.setText("Is");
				isnotbutton.setText("Is Not");
				daterangepopup.setVisibility(View.VISIBLE);
				int daterange = application.nativeLib.getDateRangeOfFilter(application.whichfilterbeingedited);
				// The button labels come from slots 0 and 1 of the filter's string value.
				if( daterange == application.CUSTOM_DATE_RANGE) {
					xdatelayout.setVisibility(View.GONE);
					daterangelayout.setVisibility(View.VISIBLE);
					datelowfilter.setText(application.nativeLib.getStringValueOfFilter(application.currentdb,application.whichfilterbeingedited,0));
					datehighfilter.setText(application.nativeLib.getStringValueOfFilter(application.currentdb,application.whichfilterbeingedited,1));
				}
				else if( (daterange == application.LASTXDAYS ) || (daterange == application.LASTXMONTHS) || 
						(daterange == application.LASTXYEARS) || (daterange == application.NEXTXDAYS) || 
						(daterange == application.NEXTXMONTHS) || (daterange == application.NEXTXYEARS)) {
					xdatelayout.setVisibility(View.VISIBLE);
					daterangelayout.setVisibility(View.GONE);
					xdatetextfilter.setText(application.nativeLib.getXValueForDateFilter(application.whichfilterbeingedited));
				}
				else {
					xdatelayout.setVisibility(View.GONE);
					daterangelayout.setVisibility(View.GONE);
				}
				// Uses the stored range code directly as the spinner position, the same mapping
				// dateRangeSelected uses when storing it.
				daterangepopup.setSelection(daterange);
				
				
			}
			else if (fieldtype==application.TIME_FIELD) {
				isisnot.setVisibility(View.VISIBLE);
				daterangepopup.setVisibility(View.GONE);
				checkboxfilter.setVisibility(View.GONE);
				isisnot.setVisibility(View.VISIBLE);
				popupfilter.setVisibility(View.GONE);
				numericrangelayout.setVisibility(View.GONE);
				textfilter.setVisibility(View.GONE);
				datelayout.setVisibility(View.VISIBLE);
				
				isbutton.setText("Is");
				isnotbutton.setText("Is Not");	
				xdatelayout.setVisibility(View.GONE);
				daterangelayout.setVisibility(View.VISIBLE);
				datelowfilter.setText(application.nativeLib.getStringValueOfFilter(application.currentdb,application.whichfilterbeingedited,0));
				datehighfilter.setText(application.nativeLib.getStringValueOfFilter(application.currentdb,application.whichfilterbeingedited,1));
				
			}

			else if ((fieldtype==application.FLOAT_FIELD) || (fieldtype==application.INT_FIELD) ||
					(fieldtype==application.UNIQUE_FIELD)) {
				isisnot.setVisibility(View.VISIBLE);
				daterangepopup.setVisibility(View.GONE);
				checkboxfilter.setVisibility(View.GONE);
				isisnot.setVisibility(View.VISIBLE);
				popupfilter.setVisibility(View.GONE);
				numericrangelayout.setVisibility(View.VISIBLE);
				textfilter.setVisibility(View.GONE);
				datelayout.setVisibility(View.GONE);
				
				isbutton.setText("Is Between");
				isnotbutton.setText("Is Not Between");	
				daterangelayout.setVisibility(View.GONE);
				
				numericlowfilter.setText(application.nativeLib.getStringValueOfFilter(application.currentdb,application.whichfilterbeingedited,0));
				numerichighfilter.setText(application.nativeLib.getStringValueOfFilter(application.currentdb,application.whichfilterbeingedited,1));
			}
			else if ((fieldtype == application.LINKED_FIELD) || (fieldtype==application.RELATIONSHIP_FIELD) ||
					(fieldtype==application.CONDITIONAL_FIELD)) {
				isisnot.setVisibility(View.VISIBLE);
				checkboxfilter.setVisibility(View.GONE);
				isisnot.setVisibility(View.VISIBLE);
				popupfilter.setVisibility(View.GONE);
				numericrangelayout.setVisibility(View.GONE);
				textfilter.setVisibility(View.VISIBLE);
				datelayout.setVisibility(View.GONE);
				isbutton.setText("Contains");
				isnotbutton.setText("Does Not Contain");
				
				textfilter.setText(application.nativeLib.getStringValueOfFilter(application.currentdb,application.whichfilterbeingedited,0));
			}
			else if (fieldtype == application.POPUP_FIELD) {
				isisnot.setVisibility(View.VISIBLE);
				checkboxfilter.setVisibility(View.GONE);
				isisnot.setVisibility(View.VISIBLE);
				popupfilter.setVisibility(View.VISIBLE);
				numericrangelayout.setVisibility(View.GONE);
				textfilter.setVisibility(View.GONE);
				datelayout.setVisibility(View.GONE);
				isbutton.setText("Is Equal To");
				isnotbutton.setText("Is Not Equal To");	
				
				popupfilter.setText(application.nativeLib.getStringValueOfFilter(application.currentdb,application.whichfilterbeingedited,0));
			}
		}
		      
       
    }
    
    public int saveFilterParams() {
    	HanDBaseApp application = (HanDBaseApp)getApplication();
    	return 1;
    }
    
    /**
     * Linear search over MAX_FIELDS entries of fieldnumsarr that returns the spinner position
     * holding field number whichfield, or -1 if none does. Example: with fieldnumsarr starting {3,
     * 0, 5} and whichfield 5, it returns 2.
     */
    public int FindFieldInOrder(int whichfield) {
    	HanDBaseApp application = (HanDBaseApp)getApplication();
		for (int i=0; i<application.MAX_FIELDS; i++)
			if (fieldnumsarr[i]==whichfield)
				return i;
		return -1;
	}
}
