/*
 * Lets the user pick one value for a single field of the current database and write it through the
 * native library. The write goes to all records when the all-records radio button is checked, and
 * is sent with a flag of 0 otherwise. onCreate reads the target field and its type, then shows a
 * text box, a checkbox or a shared button that opens a date, time or nested popup dialog. The
 * dialogs keep the chosen value in the save* fields, and the OK button passes them to setValuesTo,
 * which calls the native setter for the field type and closes the screen only on a result of 1.
 * Each dialog is discarded with removeDialog after use, so it is rebuilt from scratch the next
 * time it opens.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SetValueToView extends Activity {

	/**
	 * The dialog being built or shown; onCreateDialog assigns it per case, and the button handlers
	 * and BuildPopupListForCurrentLevel look up views through it, so it must point at the open
	 * dialog when they run.
	 */
	Dialog dialog;
	/**
	 * Index of the field to set, copied from the application in onCreate and passed to every
	 * native call.
	 */
	int whichfield;
	/**
	 * Native type code of that field; it picks both the editor shown in onCreate and the native
	 * setter used in setValuesTo.
	 */
	int fieldtype;

	DateFormat fmtDate = DateFormat.getDateInstance(DateFormat.SHORT);
	DateFormat fmtTime = DateFormat.getTimeInstance(DateFormat.SHORT);

	/**
	 * Dialog id for the popup chooser, distinct from DIALOG_DATE_SELECT (0) and DIALOG_TIME_SELECT
	 * (1) so onCreateDialog can switch on it.
	 */
	static final int POPUP_SELECT = 2;

	/**
	 * Display strings for the current popup level, backing popuplistadaptor; it is cleared and
	 * refilled in place, so the adapter keeps the same list and only needs notifyDataSetChanged.
	 */
	ArrayList<String> popuplist;
	ArrayAdapter<String> popuplistadaptor;
	/**
	 * Per level, the index in popupvaluesarr of the parent whose children are listed; -1 at level
	 * 0 makes the scan start at the first item.
	 */
	int[] startindex;
	int[] cursel;
	/**
	 * Depth in the popup tree currently shown.
	 */
	int levelx;
	/**
	 * Popup item texts and nesting depths as parallel arrays in tree order: an item's children
	 * follow it directly and have a greater level.
	 */
	String[] popupvaluesarr;
	int[] popuplevelsarr;
	int numpopupitems;
	int popupfieldtype;
	/**
	 * Rows in the current list, including the trailing No Value row for popup fields; row i maps
	 * to popupindex[i] and hassubitems[i].
	 */
	int itemcount;
	int popupcount;
	/**
	 * Maps a list row to its item index in popupvaluesarr, or -1 for the No Value row; sized one
	 * past DEFINE_MAX_POPUPS to leave room for that row.
	 */
	int[] popupindex;
	/**
	 * Chosen popup item index, or -1 for No Value, handed to setValueToPopup.
	 */
	int savepopup;
	/**
	 * Per list row, 1 when the item has children, so tapping it descends instead of choosing.
	 */
	int[] hassubitems;
	/**
	 * Shared button that opens the date, time or popup dialog and then shows the chosen value as
	 * its label.
	 */
	Button popupfilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// See if it makes sense to restore.. if databases aren't open bail out
		HanDBaseApp app = (HanDBaseApp) getApplication();
		if (app.nativeLib.getOpenDatabaseName(app.currentdb).equals("")) {
			Log.v("SetValueToView", "Trying to restore activity when databases are no longer open");
			finish();
			return;
		}

		popuplist = new ArrayList<String>();
		// The per-row popup arrays get one slot more than DEFINE_MAX_POPUPS for the No Value row
		// that BuildPopupListForCurrentLevel appends.
		startindex = new int[app.MAX_POPUP_LEVELS];
		cursel = new int[app.MAX_POPUP_LEVELS];
		popupindex = new int[app.DEFINE_MAX_POPUPS + 1];
		hassubitems = new int[app.DEFINE_MAX_POPUPS + 1];

		setContentView(R.layout.setvalueto);

		ProgressBar progress = (ProgressBar) findViewById(R.id.progressindicator);
		// Stays hidden until setValuesTo starts its work.
		progress.setVisibility(View.INVISIBLE);

		Button button = (Button) findViewById(R.id.btnOK);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Only a result of 1 from the native setter closes the screen; any other result
				// leaves it open so the user can try again.
				if (setValuesTo() == 1) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});

		Button cancelbutton = (Button) findViewById(R.id.btnCancel);
		cancelbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		whichfield = app.setvaluetowhichfield;

		EditText settextbox = (EditText) findViewById(R.id.settext);
		InputFilter settextfilter[] = new InputFilter[1];
		// Caps the typed value at 250 characters.
		settextfilter[0] = new InputFilter.LengthFilter(250);
		settextbox.setFilters(settextfilter);

		fieldtype = app.nativeLib.getFieldType(app.currentdb, whichfield);

		CheckBox checkboxfilter = (CheckBox) findViewById(R.id.setcheckboxto);

		popupfilter = (Button) findViewById(R.id.setpopupto);
		// One button serves three field types; the dialog it opens follows fieldtype, and for any
		// other type the click does nothing.
		popupfilter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				HanDBaseApp app = (HanDBaseApp) getApplication();

				if (fieldtype == app.DATE_FIELD) {
					showDialog(DIALOG_DATE_SELECT);
				} else if (fieldtype == app.TIME_FIELD) {
					showDialog(DIALOG_TIME_SELECT);
				} else if (fieldtype == app.POPUP_FIELD) {
					showDialog(POPUP_SELECT);
				}

			}
		});

		// The branches decide which editor shows: the text box for text, note, database popup,
		// float and int fields; the checkbox for checkbox fields; the shared button for date, time
		// and popup fields. The other types named here hide all three, and a type that matches no
		// branch keeps the visibility the layout gives.
		if (fieldtype == app.FIELD_NOT_USED || fieldtype == app.CALCULATED_FIELD
				|| fieldtype == app.HEADING_FIELD || fieldtype == app.EXTERNAL_FIELD
				|| fieldtype == app.IMAGE_FIELD || fieldtype == app.LINK_FIELD) {
			popupfilter.setVisibility(View.GONE);
			checkboxfilter.setVisibility(View.GONE);
			settextbox.setVisibility(View.GONE);
		} else if (fieldtype == app.TEXT_FIELD || fieldtype == app.NOTE_FIELD
				|| fieldtype == app.DBPOPUP_FIELD) {
			popupfilter.setVisibility(View.GONE);
			checkboxfilter.setVisibility(View.GONE);
			settextbox.setVisibility(View.VISIBLE);
		} else if (fieldtype == app.CHECKBOX_FIELD) {
			popupfilter.setVisibility(View.GONE);
			checkboxfilter.setVisibility(View.VISIBLE);
			settextbox.setVisibility(View.GONE);
		} else if (fieldtype == app.DATE_FIELD) {
			popupfilter.setVisibility(View.VISIBLE);
			checkboxfilter.setVisibility(View.GONE);
			settextbox.setVisibility(View.GONE);
		} else if (fieldtype == app.TIME_FIELD) {
			popupfilter.setVisibility(View.VISIBLE);
			checkboxfilter.setVisibility(View.GONE);
			settextbox.setVisibility(View.GONE);
		} else if (fieldtype == app.FLOAT_FIELD) {
			popupfilter.setVisibility(View.GONE);
			checkboxfilter.setVisibility(View.GONE);
			settextbox.setVisibility(View.VISIBLE);
		} else if (fieldtype == app.INT_FIELD) {
			popupfilter.setVisibility(View.GONE);
			checkboxfilter.setVisibility(View.GONE);
			settextbox.setVisibility(View.VISIBLE);
		} else if (fieldtype == app.LINKED_FIELD) {
			popupfilter.setVisibility(View.GONE);
			checkboxfilter.setVisibility(View.GONE);
			settextbox.setVisibility(View.GONE);
		} else if (fieldtype == app.RELATIONSHIP_FIELD) {
			popupfilter.setVisibility(View.GONE);
			checkboxfilter.setVisibility(View.GONE);
			settextbox.setVisibility(View.GONE);
		} else if (fieldtype == app.UNIQUE_FIELD) {
			popupfilter.setVisibility(View.GONE);
			checkboxfilter.setVisibility(View.GONE);
			settextbox.setVisibility(View.GONE);
		} else if (fieldtype == app.CONDITIONAL_FIELD) {
			popupfilter.setVisibility(View.GONE);
			checkboxfilter.setVisibility(View.GONE);
			settextbox.setVisibility(View.GONE);
		} else if (fieldtype == app.POPUP_FIELD) {
			popupfilter.setVisibility(View.VISIBLE);
			checkboxfilter.setVisibility(View.GONE);
			settextbox.setVisibility(View.GONE);
		}

		RadioButton allrecords = (RadioButton) findViewById(R.id.allrecords);
		// All records is preselected, so whichrecords is 1 unless the user picks the other option.
		allrecords.setChecked(true);

	}

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	static final int DIALOG_DATE_SELECT = 0;
	static final int DIALOG_TIME_SELECT = 1;

	/**
	 * Chosen date with a 1-based month, filled by the date dialog's OK button; they hold 0 until
	 * then, and setValuesTo sends whatever they hold.
	 */
	int saveday;
	int savemonth;
	int saveyear;

	protected void onPause() {
		HanDBaseApp app = (HanDBaseApp) getApplication();

		// Pause and resume are reported to the application before the framework call.
		app.logPause();

		super.onPause();
	}

	public void onResume() {
		HanDBaseApp app = (HanDBaseApp) getApplication();

		app.logResume();

		super.onResume();
	}

	/**
	 * Writes the chosen value for whichfield through the native setter that matches fieldtype and
	 * returns its result; the OK handler treats 1 as success. A field type that matches none of
	 * the branches makes no native call and returns the initial 1, so the screen closes as if the
	 * write succeeded.
	 */
	public int setValuesTo() {
		int rc = 1;

		ProgressBar progress = (ProgressBar) findViewById(R.id.progressindicator);
		// Shown before the native call; on success the activity finishes, so the indicator is
		// hidden again only on failure.
		progress.setVisibility(View.VISIBLE);

		HanDBaseApp app = (HanDBaseApp) getApplication();

		EditText settextbox = (EditText) findViewById(R.id.settext);
		String settext = settextbox.getText().toString();
		int whichrecords;

		RadioButton allrecords = (RadioButton) findViewById(R.id.allrecords);
		if (allrecords.isChecked() == true) {
			whichrecords = 1;
		} else {
			whichrecords = 0;
		}

		if (fieldtype == app.CHECKBOX_FIELD) {
			CheckBox checkboxsettovalue = (CheckBox) findViewById(R.id.setcheckboxto);
			int checkboxvalue;
			if (checkboxsettovalue.isChecked() == true) {
				checkboxvalue = 1;
			} else {
				checkboxvalue = 0;
			}
			rc = app.nativeLib.setValueToCheckbox(whichrecords, whichfield, checkboxvalue);
		} else if (fieldtype == app.DATE_FIELD) {
			// The date comes from the fields set by the date dialog, with savemonth 1-based, so
			// March is sent as 3.
			rc = app.nativeLib.setValueToDate(whichrecords, whichfield, savemonth, saveday, saveyear);
		} else if (fieldtype == app.TIME_FIELD) {
			// A savehour of -1 carries No Time, as set by the time dialog's OK button.
			rc = app.nativeLib.setValueToTime(whichrecords, whichfield, savehour, saveminute,
					saveseconds);
		} else if (fieldtype == app.POPUP_FIELD) {
			// savepopup is an index into the field's popup values, or -1 when No Value was chosen.
			rc = app.nativeLib.setValueToPopup(whichrecords, whichfield, savepopup);
		} else if (fieldtype == app.TEXT_FIELD || fieldtype == app.FLOAT_FIELD
				|| fieldtype == app.INT_FIELD || fieldtype == app.DBPOPUP_FIELD
				|| fieldtype == app.NOTE_FIELD) {
			// Text, note, float, int and database popup fields all pass the raw typed string; no
			// parsing happens here.
			rc = app.nativeLib.setValueToText(whichrecords, whichfield, settext);
		}
		// The screen stays open when the set fails, so the progress indicator goes again.
		if (rc != 1) {
			progress.setVisibility(View.INVISIBLE);
		}
		return rc;
	}

	/**
	 * Returns the default display's width in pixels, using Display.getSize from API 13 and the
	 * older getWidth before that.
	 */
	public int getScreenWidth() {
		int Measuredwidth = 0;
		Point size = new Point();
		WindowManager w = getWindowManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			w.getDefaultDisplay().getSize(size);
			Measuredwidth = size.x;
		} else {
			Display d = w.getDefaultDisplay();
			Measuredwidth = d.getWidth();
		}
		return Measuredwidth;
	}

	/**
	 * Chosen time, with hour -1 meaning No Time; filled by the time dialog's OK button.
	 */
	int savehour;
	int saveminute;
	int saveseconds;

	DatePicker datepickerctl;
	TimePicker timepickerctl;
	SecondsTimePicker secondstimepickerctl;

	/**
	 * Labels inside the open date or time dialog that show the formatted pick or No Date / No
	 * Time.
	 */
	TextView dateDialogValue;
	TextView timeDialogValue;

	/**
	 * 1 while the open date or time dialog stands for no value; both dialogs share it, and each
	 * resets it when it is built.
	 */
	int dateisnovalue;

	/**
	 * Scratch calendar that collects the picked fields so they can be formatted with the device's
	 * date or time format; only the fields each handler sets are meaningful.
	 */
	Calendar dateAndTime = Calendar.getInstance();

	/**
	 * Updates the dialog label as the picker moves. January 1, 1904 is the no-date marker: moving
	 * off it clears dateisnovalue, but moving back does not set it again, so the label then shows
	 * the formatted date. The OK button checks the picker values itself, so that date is still
	 * labelled No Date.
	 */
	DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			java.text.DateFormat dateFormat = android.text.format.DateFormat
					.getDateFormat(getApplicationContext());

			// monthOfYear is 0-based, so 0 here is January.
			if (year != 1904 || monthOfYear != 0 || dayOfMonth != 1) {
				dateisnovalue = 0;
			}
			if (dateisnovalue == 0) {
				dateDialogValue.setText(dateFormat.format(dateAndTime.getTime()));
			} else {
				dateDialogValue.setText("No Date");
			}
		}
	};

	/**
	 * Time counterpart with seconds fixed at 0: any time other than 00:00 clears dateisnovalue,
	 * and after that the label always shows the formatted time.
	 */
	TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			int seconds = 0;
			dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			dateAndTime.set(Calendar.MINUTE, minute);
			dateAndTime.set(Calendar.SECOND, seconds);
			java.text.DateFormat timeFormat = android.text.format.DateFormat
					.getTimeFormat(getApplicationContext());
			if (hourOfDay != 0 || minute != 0) {
				dateisnovalue = 0;
			}
			if (dateisnovalue == 0) {
				timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
			} else {
				timeDialogValue.setText("No Time");
			}
		}
	};

	/**
	 * Same as the time listener, but it keeps the seconds the picker reports before formatting.
	 */
	SecondsTimePicker.OnTimeChangedListener secondstimeChangedListener = new SecondsTimePicker.OnTimeChangedListener() {
		public void onTimeChanged(SecondsTimePicker view, int hourOfDay, int minute, int seconds) {
			dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			dateAndTime.set(Calendar.MINUTE, minute);
			dateAndTime.set(Calendar.SECOND, seconds);
			java.text.DateFormat timeFormat = android.text.format.DateFormat
					.getTimeFormat(getApplicationContext());
			if (hourOfDay != 0 || minute != 0) {
				dateisnovalue = 0;
			}
			if (dateisnovalue == 0) {
				timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
			} else {
				timeDialogValue.setText("No Time");
			}
		}
	};

	/**
	 * Builds the dialog for the given id from scratch. Each dialog is closed with removeDialog, so
	 * this runs again on every showDialog, the pickers reopen at No Date or No Time, and the popup
	 * list is rebuilt. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		int mYear;
		int mMonth;
		int mDay;
		HanDBaseApp app = (HanDBaseApp) getApplication();
		switch (id) {
		case DIALOG_DATE_SELECT:

			dialog = new Dialog(this);

			dialog.setContentView(R.layout.datepicker);
			dialog.setTitle("Select Date");

			DatePicker dp = (DatePicker) dialog.findViewById(R.id.mydatepicker);
			Button button = (Button) dialog.findViewById(R.id.btnShowCalendar);
			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			// The calendar view toggle exists only from API 11, and the button is hidden before
			// that; app.showcalendar keeps the choice between openings.
			if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				if (app.showcalendar == 1) {
					dp.setCalendarViewShown(true);
					button.setText("Hide Calendar");
				} else {
					dp.setCalendarViewShown(false);
					button.setText("Show Calendar");
				}
			} else {
				button.setVisibility(View.GONE);
			}

			Button dateokbutton = (Button) dialog.findViewById(R.id.btnOK);
			dateokbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					DatePicker dp = (DatePicker) dialog.findViewById(R.id.mydatepicker);
					dp.clearChildFocus(getCurrentFocus());
					int whatday = dp.getDayOfMonth();
					// DatePicker months are 0-based while whatmonth is 1-based: picking March
					// gives getMonth() 2 and whatmonth 3, which is what savemonth stores.
					int whatmonth = dp.getMonth() + 1;
					int whatyear = dp.getYear();

					dateAndTime.set(Calendar.YEAR, whatyear);
					dateAndTime.set(Calendar.MONTH, whatmonth - 1);
					dateAndTime.set(Calendar.DAY_OF_MONTH, whatday);

					// The marker date is still saved as 1904-01-01 but labelled No Date, and the
					// flag is set to match the label.
					if (whatyear == 1904 && whatmonth == 1 && whatday == 1) {
						popupfilter.setText("No Date");
						dateisnovalue = 1;
					} else {
						java.text.DateFormat dateFormat = android.text.format.DateFormat
								.getDateFormat(getApplicationContext());
						popupfilter.setText(dateFormat.format(dateAndTime.getTime()));
					}

					HanDBaseApp app = (HanDBaseApp) getApplication();

					savemonth = whatmonth;
					saveday = whatday;
					saveyear = whatyear;
					// Discarding the dialog instead of dismissing it makes the next open rebuild
					// it.
					removeDialog(DIALOG_DATE_SELECT);
				}
			});

			Button datecancelbutton = (Button) dialog.findViewById(R.id.btnCancel);
			datecancelbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeDialog(DIALOG_DATE_SELECT);
				}
			});

			button = (Button) dialog.findViewById(R.id.btnShowCalendar);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DatePicker dp = (DatePicker) dialog.findViewById(R.id.mydatepicker);
					int currentapiVersion = android.os.Build.VERSION.SDK_INT;
					HanDBaseApp app = (HanDBaseApp) getApplication();
					// Flips the stored preference and the picker together, so the next date dialog
					// opens in the same mode.
					if (app.showcalendar == 1) {
						if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							dp.setCalendarViewShown(false);
						}
						app.setShowCalendar(0);
						((Button) dialog.findViewById(R.id.btnShowCalendar)).setText("Show Calendar");
					} else {
						if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							dp.setCalendarViewShown(true);
						}
						app.setShowCalendar(1);
						((Button) dialog.findViewById(R.id.btnShowCalendar)).setText("Hide Calendar");
					}
				}
			});

			dateDialogValue = (TextView) dialog.findViewById(R.id.datevalue);

			datepickerctl = (DatePicker) dialog.findViewById(R.id.mydatepicker);

			// These constants make the first branch run, so the dialog always opens at No Date;
			// init receives month 1, and the updateDate call in that branch then moves the picker
			// to month 0, January 1, 1904.
			int whatmonth = 1;
			int whatday = 1;
			int whatyear = 1904;
			datepickerctl.init(whatyear, whatmonth, whatday, dateChangedListener);

			if (whatmonth == 1 && whatday == 1 && whatyear == 1904) {
				dateDialogValue.setText("No Date");
				dateisnovalue = 1;
				final Calendar c = Calendar.getInstance();
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);
				datepickerctl.updateDate(1904, 0, 1);
			} else {
				whatmonth--;
				dateisnovalue = 0;
				dateAndTime.set(Calendar.YEAR, whatyear);
				dateAndTime.set(Calendar.MONTH, whatmonth);
				dateAndTime.set(Calendar.DAY_OF_MONTH, whatday);
				java.text.DateFormat dateFormat = android.text.format.DateFormat
						.getDateFormat(getApplicationContext());
				dateDialogValue.setText(dateFormat.format(dateAndTime.getTime()));
				datepickerctl.updateDate(whatyear, whatmonth, whatday);
			}

			// Today, Tomorrow and Next Week only move the picker and the label; nothing is saved
			// until OK. Calendar.add rolls over the month and year, so adding 1 to December 31
			// gives January 1 of the next year.
			button = (Button) dialog.findViewById(R.id.btnToday);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Calendar c = Calendar.getInstance();
					int mYear = c.get(Calendar.YEAR);
					int mMonth = c.get(Calendar.MONTH);
					int mDay = c.get(Calendar.DAY_OF_MONTH);

					dateisnovalue = 0;

					dateAndTime.set(Calendar.YEAR, mYear);
					dateAndTime.set(Calendar.MONTH, mMonth);
					dateAndTime.set(Calendar.DAY_OF_MONTH, mDay);
					java.text.DateFormat dateFormat = android.text.format.DateFormat
							.getDateFormat(getApplicationContext());

					dateDialogValue.setText(dateFormat.format(dateAndTime.getTime()));

					datepickerctl.updateDate(mYear, mMonth, mDay);
				}
			});

			button = (Button) dialog.findViewById(R.id.btnTomorrow);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Calendar c = Calendar.getInstance();
					c.add(Calendar.DATE, 1);
					int mYear = c.get(Calendar.YEAR);
					int mMonth = c.get(Calendar.MONTH);
					int mDay = c.get(Calendar.DAY_OF_MONTH);

					dateisnovalue = 0;

					dateAndTime.set(Calendar.YEAR, mYear);
					dateAndTime.set(Calendar.MONTH, mMonth);
					dateAndTime.set(Calendar.DAY_OF_MONTH, mDay);
					java.text.DateFormat dateFormat = android.text.format.DateFormat
							.getDateFormat(getApplicationContext());

					dateDialogValue.setText(dateFormat.format(dateAndTime.getTime()));

					datepickerctl.updateDate(mYear, mMonth, mDay);
				}
			});

			button = (Button) dialog.findViewById(R.id.btnNextWeek);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Calendar c = Calendar.getInstance();
					c.add(Calendar.DATE, 7);
					int mYear = c.get(Calendar.YEAR);
					int mMonth = c.get(Calendar.MONTH);
					int mDay = c.get(Calendar.DAY_OF_MONTH);

					dateisnovalue = 0;

					dateAndTime.set(Calendar.YEAR, mYear);
					dateAndTime.set(Calendar.MONTH, mMonth);
					dateAndTime.set(Calendar.DAY_OF_MONTH, mDay);
					java.text.DateFormat dateFormat = android.text.format.DateFormat
							.getDateFormat(getApplicationContext());

					dateDialogValue.setText(dateFormat.format(dateAndTime.getTime()));

					datepickerctl.updateDate(mYear, mMonth, mDay);
				}
			});

			Button nodatebtn = (Button) dialog.findViewById(R.id.btnNoDate);
			nodatebtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Calendar c = Calendar.getInstance();
					int mYear = c.get(Calendar.YEAR);
					int mMonth = c.get(Calendar.MONTH);
					int mDay = c.get(Calendar.DAY_OF_MONTH);

					dateisnovalue = 1;

					dateDialogValue.setText("No Date");
					// Returns the picker to the marker date with the flag set, so OK will label
					// the result No Date.
					datepickerctl.updateDate(1904, 0, 1);
				}
			});

			break;

		case DIALOG_TIME_SELECT:

			dialog = new Dialog(this);

			// Before API 11 the stock TimePicker is used and seconds stay 0; from API 11 the
			// SecondsTimePicker layout also reads seconds.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				dialog.setContentView(R.layout.timepickerold);
				dialog.setTitle("Select Time");

				Button okbutton = (Button) dialog.findViewById(R.id.btnOK);
				okbutton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int hours;
						int minutes;
						int seconds = 0;

						TimePicker tp = (TimePicker) dialog.findViewById(R.id.mytimepicker);
						tp.clearChildFocus(getCurrentFocus());
						hours = tp.getCurrentHour();
						minutes = tp.getCurrentMinute();

						// 00:00 counts as No Time only while the flag is still set; once the user
						// has moved the picker or chosen the current time, 00:00 is saved as
						// midnight. No Time is saved as hour -1 with minute and second 0.
						if (hours == 0 && minutes == 0 && dateisnovalue == 1) {
							hours = -1;
							minutes = 0;
							seconds = 0;
							popupfilter.setText("No Time");
						} else {
							dateisnovalue = 0;

							dateAndTime.set(Calendar.HOUR_OF_DAY, hours);
							dateAndTime.set(Calendar.MINUTE, minutes);
							dateAndTime.set(Calendar.SECOND, seconds);

							java.text.DateFormat timeFormat = android.text.format.DateFormat
									.getTimeFormat(getApplicationContext());
							popupfilter.setText(timeFormat.format(dateAndTime.getTime()));
						}
						savehour = hours;
						saveminute = minutes;
						saveseconds = seconds;
						removeDialog(DIALOG_TIME_SELECT);
					}
				});

				Button cancelbutton = (Button) dialog.findViewById(R.id.btnCancel);
				cancelbutton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						removeDialog(DIALOG_TIME_SELECT);
					}
				});

				int seconds;

				// With hours at -1 the first branch always runs, so this dialog opens at No Time:
				// the picker shows 00:00 and the flag is on.
				int hours = -1;
				int minutes = 0;
				seconds = 0;

				timeDialogValue = (TextView) dialog.findViewById(R.id.timevalue);

				timepickerctl = (TimePicker) dialog.findViewById(R.id.mytimepicker);
				// Follows the device's 12/24-hour setting.
				if (android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
					timepickerctl.setIs24HourView(true);
				} else {
					timepickerctl.setIs24HourView(false);
				}

				if (hours == -1) {
					timeDialogValue.setText("No Time");
					dateisnovalue = 1;
					final Calendar c = Calendar.getInstance();
					int mHour = c.get(Calendar.HOUR_OF_DAY);
					int mMinute = c.get(Calendar.MINUTE);
					seconds = c.get(Calendar.SECOND);
					timepickerctl.setCurrentHour(0);
					timepickerctl.setCurrentMinute(0);
				} else {
					dateisnovalue = 0;

					dateAndTime.set(Calendar.HOUR_OF_DAY, hours);
					dateAndTime.set(Calendar.MINUTE, minutes);
					dateAndTime.set(Calendar.SECOND, seconds);

					java.text.DateFormat timeFormat = android.text.format.DateFormat
							.getTimeFormat(getApplicationContext());
					timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
					timepickerctl.setCurrentHour(hours);
					timepickerctl.setCurrentMinute(minutes);
				}

				timepickerctl.setOnTimeChangedListener(timeChangedListener);

				// Sets the picker and label to now; seconds reach only the label's calendar, since
				// this picker has no seconds.
				button = (Button) dialog.findViewById(R.id.btnCurrentTime);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final Calendar c = Calendar.getInstance();
						int mHour = c.get(Calendar.HOUR_OF_DAY);
						int mMinute = c.get(Calendar.MINUTE);
						int mSeconds = c.get(Calendar.SECOND);

						timepickerctl.setCurrentHour(mHour);
						timepickerctl.setCurrentMinute(mMinute);

						dateisnovalue = 0;
						dateAndTime.set(Calendar.HOUR_OF_DAY, mHour);
						dateAndTime.set(Calendar.MINUTE, mMinute);
						dateAndTime.set(Calendar.SECOND, mSeconds);

						java.text.DateFormat timeFormat = android.text.format.DateFormat
								.getTimeFormat(getApplicationContext());
						timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
					}
				});

				// Back to 00:00 with the flag set, so OK saves No Time unless the picker is moved
				// again.
				Button notimebtn = (Button) dialog.findViewById(R.id.btnNoTime);
				notimebtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final Calendar c = Calendar.getInstance();
						int mHour = c.get(Calendar.HOUR_OF_DAY);
						int mMinute = c.get(Calendar.MINUTE);
						int mSecond = c.get(Calendar.SECOND);
						timepickerctl.setCurrentHour(0);
						timepickerctl.setCurrentMinute(0);
						dateisnovalue = 1;
						timeDialogValue.setText("No Time");
					}
				});
			} else {
				dialog.setContentView(R.layout.timepicker);
				dialog.setTitle("Select Time");

				Button okbutton = (Button) dialog.findViewById(R.id.btnOK);
				okbutton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int hours;
						int minutes;
						int seconds = 0;

						SecondsTimePicker tp = (SecondsTimePicker) dialog
								.findViewById(R.id.mytimepicker);
						tp.clearChildFocus(getCurrentFocus());
						hours = tp.getCurrentHour();
						minutes = tp.getCurrentMinute();
						seconds = tp.getCurrentSeconds();

						// Same No Time rule as the older layout, except that seconds are read from
						// the picker.
						if (hours == 0 && minutes == 0 && dateisnovalue == 1) {
							hours = -1;
							minutes = 0;
							seconds = 0;
							popupfilter.setText("No Time");
						} else {
							dateisnovalue = 0;

							dateAndTime.set(Calendar.HOUR_OF_DAY, hours);
							dateAndTime.set(Calendar.MINUTE, minutes);
							dateAndTime.set(Calendar.SECOND, seconds);

							java.text.DateFormat timeFormat = android.text.format.DateFormat
									.getTimeFormat(getApplicationContext());
							popupfilter.setText(timeFormat.format(dateAndTime.getTime()));
						}
						savehour = hours;
						saveminute = minutes;
						saveseconds = seconds;
						removeDialog(DIALOG_TIME_SELECT);
					}
				});

				Button cancelbutton = (Button) dialog.findViewById(R.id.btnCancel);
				cancelbutton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						removeDialog(DIALOG_TIME_SELECT);
					}
				});

				int seconds;

				int hours = -1;
				int minutes = 0;
				seconds = 0;

				timeDialogValue = (TextView) dialog.findViewById(R.id.timevalue);

				secondstimepickerctl = (SecondsTimePicker) dialog.findViewById(R.id.mytimepicker);
				if (android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
					secondstimepickerctl.setIs24HourView(true);
				} else {
					secondstimepickerctl.setIs24HourView(false);
				}

				if (hours == -1) {
					timeDialogValue.setText("No Time");
					dateisnovalue = 1;
					final Calendar c = Calendar.getInstance();
					int mHour = c.get(Calendar.HOUR_OF_DAY);
					int mMinute = c.get(Calendar.MINUTE);
					seconds = c.get(Calendar.SECOND);
					secondstimepickerctl.setCurrentHour(0);
					secondstimepickerctl.setCurrentMinute(0);
					secondstimepickerctl.setCurrentSecond(0);
				} else {
					dateisnovalue = 0;

					dateAndTime.set(Calendar.HOUR_OF_DAY, hours);
					dateAndTime.set(Calendar.MINUTE, minutes);
					dateAndTime.set(Calendar.SECOND, seconds);

					java.text.DateFormat timeFormat = android.text.format.DateFormat
							.getTimeFormat(getApplicationContext());
					timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
					secondstimepickerctl.setCurrentHour(hours);
					secondstimepickerctl.setCurrentMinute(minutes);
					secondstimepickerctl.setCurrentSecond(seconds);
				}

				secondstimepickerctl.setOnTimeChangedListener(secondstimeChangedListener);

				button = (Button) dialog.findViewById(R.id.btnCurrentTime);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final Calendar c = Calendar.getInstance();
						int mHour = c.get(Calendar.HOUR_OF_DAY);
						int mMinute = c.get(Calendar.MINUTE);
						int mSecond = c.get(Calendar.SECOND);

						secondstimepickerctl.setCurrentHour(mHour);
						secondstimepickerctl.setCurrentMinute(mMinute);
						secondstimepickerctl.setCurrentSecond(mSecond);

						dateisnovalue = 0;
						dateAndTime.set(Calendar.HOUR_OF_DAY, mHour);
						dateAndTime.set(Calendar.MINUTE, mMinute);
						dateAndTime.set(Calendar.SECOND, mSecond);

						java.text.DateFormat timeFormat = android.text.format.DateFormat
								.getTimeFormat(getApplicationContext());
						timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
					}
				});

				Button notimebtn = (Button) dialog.findViewById(R.id.btnNoTime);
				notimebtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final Calendar c = Calendar.getInstance();
						int mHour = c.get(Calendar.HOUR_OF_DAY);
						int mMinute = c.get(Calendar.MINUTE);
						int mSecond = c.get(Calendar.SECOND);
						secondstimepickerctl.setCurrentHour(0);
						secondstimepickerctl.setCurrentMinute(0);
						secondstimepickerctl.setCurrentSecond(0);
						dateisnovalue = 1;
						timeDialogValue.setText("No Time");
					}
				});
			}
			break;

		case POPUP_SELECT:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.selectpopup);
			dialog.setTitle("Select Value");

			// A tap outside the dialog or the back key cancels it, and the cancel listener
			// discards it like the other exits, so BuildPopupList runs again on the next open.
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(POPUP_SELECT);
				}
			});

			ListView thelist = (ListView) dialog.findViewById(R.id.popuplist);
			// BuildPopupList must run after setContentView, because BuildPopupListForCurrentLevel
			// finds the Back button through dialog.
			BuildPopupList();
			popuplistadaptor = new ArrayAdapter<String>(getApplicationContext(),
					R.layout.listitemsmall, popuplist);
			thelist.setAdapter(popuplistadaptor);

			thelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					int done = 0;
					// Rows at or beyond itemcount are ignored. A row with children descends one
					// level and records its item index as the new parent in startindex; a leaf or
					// the No Value row ends the choice.
					if (position < itemcount) {
						int temppopupposition = popupindex[position];
						if (temppopupposition == -1) {
							done = 1;
						} else {
							if (hassubitems[position] == 1) {
								levelx++;
								startindex[levelx] = temppopupposition;
								BuildPopupListForCurrentLevel();
								popuplistadaptor.notifyDataSetChanged();
							} else {
								done = 1;
							}
						}
						if (done == 1) {

							HanDBaseApp app = (HanDBaseApp) getApplication();

							savepopup = temppopupposition;
							removeDialog(POPUP_SELECT);
							if (savepopup == -1) {
								popupfilter.setText("No Value");
							} else {
								popupfilter.setText(popupvaluesarr[savepopup]);
							}
						}
					}
				}
			});

			Button back = (Button) dialog.findViewById(R.id.btnBack);
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Back moves up one level; startindex for that level still holds the parent
					// chosen on the way down, so the same sibling list comes back.
					if (levelx > 0) {
						levelx--;
						BuildPopupListForCurrentLevel();
						popuplistadaptor.notifyDataSetChanged();
					}
				}
			});

			Button editbutton = (Button) dialog.findViewById(R.id.btnEdit);
			// Editing the popup values is not offered from this screen.
			editbutton.setVisibility(View.GONE);
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Loads the popup items and levels for whichfield, resets the per-level and per-row arrays,
	 * and picks the starting level from the last item by walking backward to fill startindex for
	 * each ancestor. With levels [0,1,2,2], the last item is at level 2; its parent is found at
	 * index 1 and that parent's parent at index 0, giving startindex[2]=1 and startindex[1]=0, so
	 * the list opens on the two level-2 items. With no items, levelx stays 0.
	 */
	void BuildPopupList() {
		int i;

		HanDBaseApp app = (HanDBaseApp) getApplication();

		popupvaluesarr = app.nativeLib.getPopupValuesForField(app.currentdb, whichfield);
		popuplevelsarr = app.nativeLib.getPopupLevelsForField(app.currentdb, whichfield);
		numpopupitems = app.nativeLib.getNumPopupsForField(app.currentdb, whichfield);

		for (i = 0; i < app.MAX_POPUP_LEVELS; i++) {
			startindex[i] = -1;
			cursel[i] = -1;
		}
		// Only the first DEFINE_MAX_POPUPS slots are reset; the extra slot is written when the No
		// Value row is appended.
		for (i = 0; i < app.DEFINE_MAX_POPUPS; i++) {
			hassubitems[i] = 0;
			popupindex[i] = -1;
		}

		popupfieldtype = app.nativeLib.getFieldType(app.currentdb, whichfield);

		levelx = 0;

		if (popupfieldtype == app.POPUP_FIELD) {
			// Only the last item is examined; setting i to numpopupitems afterwards ends the outer
			// loop.
			int currentindex = numpopupitems - 1;
			for (i = 0; i < numpopupitems; i++) {
				if (i == currentindex) {
					levelx = popuplevelsarr[i];
					if (levelx == 0) {
						cursel[0] = i;
					} else {
						int startingpoint = i - 1;
						int count = 0;
						// For each level from the item's level down to 1, the code scans backward
						// for the nearest item one level up, which is the parent. j = 0 ends the
						// inner scan after a match, and the next level resumes just before that
						// parent.
						for (int l = levelx; l > 0; l--) {
							for (int j = startingpoint; j >= 0; j--) {
								if (popuplevelsarr[j] == l - 1) {
									startindex[l] = j;
									startingpoint = j - 1;
									cursel[l] = count;
									j = 0;
								} else {
									if (popuplevelsarr[j] == l) {
										count++;
									}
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
	 * Rebuilds the visible rows for levelx. It scans the items after startindex[levelx], takes
	 * those at exactly levelx, skips deeper ones (children of a sibling) and stops at the first
	 * shallower one, which ends the parent's subtree. With A, A1, A2, B at levels [0,1,1,0], level
	 * 0 gives A >, B and No Value; after tapping A, level 1 with startindex 0 gives A1, A2 and No
	 * Value, stopping at B.
	 */
	void BuildPopupListForCurrentLevel() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		// Needs dialog to hold the popup dialog; Back shows only below the top level.
		Button backbutton = (Button) dialog.findViewById(R.id.btnBack);

		if (levelx > 0) {
			backbutton.setVisibility(View.VISIBLE);
		} else {
			backbutton.setVisibility(View.GONE);
		}

		popuplist.clear();

		itemcount = 0;
		popupcount = 0;
		int done = 0;
		// Capped at DEFINE_MAX_POPUPS so writes to popupindex and hassubitems stay inside the
		// arrays.
		while (done == 0 && popupcount < numpopupitems && popupcount < app.DEFINE_MAX_POPUPS) {
			if (popupcount > startindex[levelx]) {
				if (popuplevelsarr[popupcount] == levelx) {
					popupindex[itemcount] = popupcount;

					// The last item cannot have children, and this guard keeps popupcount + 1
					// inside the array.
					if (popupcount < numpopupitems - 1) {
						if (popuplevelsarr[popupcount + 1] > levelx) {
							hassubitems[itemcount] = 1;
						} else {
							hassubitems[itemcount] = 0;
						}
					} else {
						hassubitems[itemcount] = 0;
					}
					itemcount++;
				} else {
					if (popuplevelsarr[popupcount] < levelx) {
						done = 1;
					}
				}
			}
			popupcount++;
		}
		// Popup fields get a trailing row marked -1, which the click handler saves as savepopup -1
		// (No Value).
		if (popupfieldtype == app.POPUP_FIELD) {
			popupindex[itemcount] = -1;
			itemcount++;
		}
		// Parent rows get a trailing " >" to show that tapping them opens a sublevel.
		for (int i = 0; i < itemcount; i++) {
			if (popupindex[i] != -1) {
				if (hassubitems[i] == 1) {
					popuplist.add(popupvaluesarr[popupindex[i]] + " >");
				} else {
					popuplist.add(popupvaluesarr[popupindex[i]]);
				}
			} else {
				popuplist.add("No Value");
			}
		}
	}

}
