/*
 * Lets the user edit six chained filter rows for the database that is currently open. Each row's
 * enabled flag, description, parentheses and and/or joiner are read from and written to
 * HanDBaseApp.nativeLib, and the screen holds none of this state itself. Each click handler
 * changes one native value and then calls loadFilterValues to redraw every row from native state.
 * Tapping a row snapshots that filter with saveCopyOfFilter, records its index in
 * whichfilterbeingedited and opens EditFilterView; onActivityResult either redraws or rolls back
 * to the snapshot. OK and Disable persist everything through saveFilterParams, and Cancel closes
 * without calling it.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

public class FiltersView extends Activity {

	/**
	 * Request code passed to startActivityForResult by every filter row and matched in
	 * onActivityResult. It is a public static non-final int, so any reassignment changes the value
	 * used on both sides at once.
	 */
	public static int EDIT_FILTER_SCREEN=0;

	/**
	 * Binds listeners for OK, Disable, Cancel, twelve parenthesis buttons, six filter rows and
	 * five and/or radio pairs, then fills the views from native state.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HanDBaseApp myApp = (HanDBaseApp) getApplication();

		// An empty open-database name means the activity is being recreated with no database
		// loaded. It finishes before setContentView, so no layout or listeners exist and
		// loadFilterValues is never reached.
		if(myApp.nativeLib.getOpenDatabaseName(myApp.currentdb).equals("")) {
			Log.v("FiltersView","Trying to restore activity when databases are no longer open");
			finish();
			return;
		}
		setContentView(R.layout.filters);

		Button button = (Button) findViewById(R.id.btnOK);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// saveFilterParams returns 1 in every path shown, so OK always sets RESULT_OK and
				// finishes once the save has run.
				if(saveFilterParams()==1) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});

		/* Disable button */
		Button disablebutton = (Button) findViewById(R.id.btnDisable);
		// Clears the enabled flag on all six filters before saving, so the disabled state is what
		// saveFilterParams writes back to the master record or view.
		disablebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp = (HanDBaseApp) getApplication();
				int i;
				// The bound of 6 matches the six filter rows laid out on this screen, with native
				// indices 0 to 5.
				for(i=0;i<6;i++) {
					myApp.nativeLib.setFilterEnabled(i, 0);
				}
				if(saveFilterParams()==1) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});

		/* Button to just cancel out of this view */
		Button cancelbutton = (Button) findViewById(R.id.btnCancel);
		cancelbutton.setOnClickListener(new View.OnClickListener() {
			// Returns RESULT_CANCELED without calling saveFilterParams, so nothing is written back
			// to the master record or view from here.
			public void onClick(View v) {
				// Cancel button click handler
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		/* Set listeners for the ( ) buttons */
		Button myparens = (Button) findViewById(R.id.leftparens1);
		// Left-parenthesis buttons 1 to 6 map to native indices 0 to 5. Each one toggles its flag
		// and then reloads, so the button colour changes to match the new value.
		myparens.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.nativeLib.leftParensToggle(0);
				loadFilterValues();
			}
		});

		myparens = (Button) findViewById(R.id.leftparens2);
		myparens.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.nativeLib.leftParensToggle(1);
				loadFilterValues();
			}
		});

		myparens = (Button) findViewById(R.id.leftparens3);
		myparens.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.nativeLib.leftParensToggle(2);
				loadFilterValues();
			}
		});

		myparens = (Button) findViewById(R.id.leftparens4);
		myparens.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.nativeLib.leftParensToggle(3);
				loadFilterValues();
			}
		});

		myparens = (Button) findViewById(R.id.leftparens5);
		myparens.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.nativeLib.leftParensToggle(4);
				loadFilterValues();
			}
		});

		myparens = (Button) findViewById(R.id.leftparens6);
		myparens.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.nativeLib.leftParensToggle(5);
				loadFilterValues();
			}
		});

		// Right-parenthesis buttons use the same mapping, row N to index N-1, with
		// rightParensToggle.
		myparens = (Button) findViewById(R.id.rightparens1);
		myparens.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.nativeLib.rightParensToggle(0);
				loadFilterValues();
			}
		});

		myparens = (Button) findViewById(R.id.rightparens2);
		myparens.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.nativeLib.rightParensToggle(1);
				loadFilterValues();
			}
		});

		myparens = (Button) findViewById(R.id.rightparens3);
		myparens.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.nativeLib.rightParensToggle(2);
				loadFilterValues();
			}
		});

		myparens = (Button) findViewById(R.id.rightparens4);
		myparens.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.nativeLib.rightParensToggle(3);
				loadFilterValues();
			}
		});

		myparens = (Button) findViewById(R.id.rightparens5);
		myparens.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.nativeLib.rightParensToggle(4);
				loadFilterValues();
			}
		});

		myparens = (Button) findViewById(R.id.rightparens6);
		myparens.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.nativeLib.rightParensToggle(5);
				loadFilterValues();
			}
		});

		/* Set listeners for the filters themselves */
		TextView filterview = (Button) findViewById(R.id.filter1);
		// Before EditFilterView starts, whichfilterbeingedited is set to the row index and that
		// filter is snapshotted with saveCopyOfFilter. The snapshot is what onActivityResult
		// restores if the edit is not confirmed. Row 1 uses index 0.
		filterview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.whichfilterbeingedited = 0;
				myApp.nativeLib.saveCopyOfFilter(0);
				Intent myfilterintent = new Intent(v.getContext(), EditFilterView.class);
				startActivityForResult(myfilterintent, EDIT_FILTER_SCREEN);
			}
		});

		// Row 2 follows the same order as row 1 with index 1. The index must be stored before the
		// activity starts so the editor sees the right filter.
		filterview = (Button) findViewById(R.id.filter2);
		filterview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.whichfilterbeingedited = 1;
				myApp.nativeLib.saveCopyOfFilter(1);
				Intent myfilterintent = new Intent(v.getContext(), EditFilterView.class);
				startActivityForResult(myfilterintent, EDIT_FILTER_SCREEN);
			}
		});

		filterview = (Button) findViewById(R.id.filter3);
		filterview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.whichfilterbeingedited = 2;
				myApp.nativeLib.saveCopyOfFilter(2);
				Intent myfilterintent = new Intent(v.getContext(), EditFilterView.class);
				startActivityForResult(myfilterintent, EDIT_FILTER_SCREEN);
			}
		});

		filterview = (Button) findViewById(R.id.filter4);
		filterview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.whichfilterbeingedited = 3;
				myApp.nativeLib.saveCopyOfFilter(3);
				Intent myfilterintent = new Intent(v.getContext(), EditFilterView.class);
				startActivityForResult(myfilterintent, EDIT_FILTER_SCREEN);
			}
		});

		filterview = (Button) findViewById(R.id.filter5);
		filterview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.whichfilterbeingedited = 4;
				myApp.nativeLib.saveCopyOfFilter(4);
				Intent myfilterintent = new Intent(v.getContext(), EditFilterView.class);
				startActivityForResult(myfilterintent, EDIT_FILTER_SCREEN);
			}
		});

		// Row 6, index 5, is the last filter row and the last value the Disable loop reaches.
		filterview = (Button) findViewById(R.id.filter6);
		filterview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HanDBaseApp myApp=(HanDBaseApp) getApplication();
				myApp.whichfilterbeingedited = 5;
				myApp.nativeLib.saveCopyOfFilter(5);
				Intent myfilterintent = new Intent(v.getContext(), EditFilterView.class);
				startActivityForResult(myfilterintent, EDIT_FILTER_SCREEN);
			}
		});


		/* Set listeners for the and/or radio buttons */
		RadioButton andfilter = (RadioButton) findViewById(R.id.filter2and);
		RadioButton orfilter = (RadioButton) findViewById(R.id.filter2or);
		andfilter.setOnClickListener(andor2click);
		orfilter.setOnClickListener(andor2click);

		andfilter = (RadioButton) findViewById(R.id.filter3and);
		orfilter = (RadioButton) findViewById(R.id.filter3or);
		andfilter.setOnClickListener(andor3click);
		orfilter.setOnClickListener(andor3click);

		andfilter = (RadioButton) findViewById(R.id.filter4and);
		orfilter = (RadioButton) findViewById(R.id.filter4or);
		andfilter.setOnClickListener(andor4click);
		orfilter.setOnClickListener(andor4click);

		andfilter = (RadioButton) findViewById(R.id.filter5and);
		orfilter = (RadioButton) findViewById(R.id.filter5or);
		andfilter.setOnClickListener(andor5click);
		orfilter.setOnClickListener(andor5click);

		andfilter = (RadioButton) findViewById(R.id.filter6and);
		orfilter = (RadioButton) findViewById(R.id.filter6or);
		andfilter.setOnClickListener(andor6click);
		orfilter.setOnClickListener(andor6click);

		/* Set values of the views based on the database records */
		loadFilterValues();
	}

	/**
	 * Runs after the radio button's checked state has changed. An or-button that is checked gives
	 * 1, anything else gives 0, and this is stored for native index 1, which is row 2.
	 * loadFilterValues reads the same 1-means-or rule back.
	 */
	View.OnClickListener andor2click = new View.OnClickListener() {
		public void onClick(View v) {
			HanDBaseApp myApp=(HanDBaseApp) getApplication();
			RadioButton orbutton = (RadioButton) findViewById(R.id.filter2or);
			int result = 0;
			if(orbutton.isChecked()) result = 1;
			myApp.nativeLib.setAndOrValue(1,result);
			loadFilterValues();
		}
	};

	/**
	 * Same as andor2click for row 3, with native index 2.
	 */
	View.OnClickListener andor3click = new View.OnClickListener() {
		public void onClick(View v) {
			HanDBaseApp myApp=(HanDBaseApp) getApplication();
			RadioButton orbutton = (RadioButton) findViewById(R.id.filter3or);
			int result = 0;
			if(orbutton.isChecked()) result = 1;
			myApp.nativeLib.setAndOrValue(2,result);
			loadFilterValues();
		}
	};

	/**
	 * Same as andor2click for row 4, with native index 3.
	 */
	View.OnClickListener andor4click = new View.OnClickListener() {
		public void onClick(View v) {
			HanDBaseApp myApp=(HanDBaseApp) getApplication();
			RadioButton orbutton = (RadioButton) findViewById(R.id.filter4or);
			int result = 0;
			if(orbutton.isChecked()) result = 1;
			myApp.nativeLib.setAndOrValue(3,result);
			loadFilterValues();
		}
	};

	/**
	 * Same as andor2click for row 5, with native index 4.
	 */
	View.OnClickListener andor5click = new View.OnClickListener() {
		public void onClick(View v) {
			HanDBaseApp myApp=(HanDBaseApp) getApplication();
			RadioButton orbutton = (RadioButton) findViewById(R.id.filter5or);
			int result = 0;
			if(orbutton.isChecked()) result = 1;
			myApp.nativeLib.setAndOrValue(4,result);
			loadFilterValues();
		}
	};

	/**
	 * Same as andor2click for row 6, with native index 5. The row number is always the native
	 * index plus one.
	 */
	View.OnClickListener andor6click = new View.OnClickListener() {
		public void onClick(View v) {
			HanDBaseApp myApp=(HanDBaseApp) getApplication();
			RadioButton orbutton = (RadioButton) findViewById(R.id.filter6or);
			int result = 0;
			if(orbutton.isChecked()) result = 1;
			myApp.nativeLib.setAndOrValue(5,result);
			loadFilterValues();
		}
	};

	/**
	 * RESULT_OK redraws the rows with the edited filter. Any other result, including backing out
	 * of the editor, calls restoreCopyOfFilter with no index, so it depends on the single snapshot
	 * from the last saveCopyOfFilter call made when the row was tapped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == EDIT_FILTER_SCREEN) {
			if(resultCode == RESULT_OK) {
				/* OK for filter changed */
				loadFilterValues();
			} else {
				/* Need to restore original filter */
				final HanDBaseApp myApp = (HanDBaseApp) getApplication();
				myApp.nativeLib.restoreCopyOfFilter();
			}
		}
	}

	/**
	 * Redraws all six rows from native state. For an enabled row, the parentheses and the and/or
	 * group are shown, a set flag is coloured black, an unset flag grey, and the description is
	 * black. For a disabled row, the parentheses are INVISIBLE, the and/or group is GONE and the
	 * description is grey. For example, if filter 3 is enabled with left paren 1, right paren 0
	 * and and/or 1, leftparens3 is black, rightparens3 is grey and filter3or is checked.
	 */
	public void loadFilterValues() {
		HanDBaseApp myApp = (HanDBaseApp) getApplication();
		String filtervalue;
		// Row 1 has no and/or layout to show or hide, so it only updates its description and
		// parentheses.
		TextView filterview = (TextView) findViewById(R.id.filter1);
		filtervalue = myApp.nativeLib.GetFilterDescription(0);
		filterview.setText(filtervalue);
		Button leftparens = (Button) findViewById(R.id.leftparens1);
		Button rightparens = (Button) findViewById(R.id.rightparens1);
		if(myApp.nativeLib.isFilterEnabled(0)==1) {
			leftparens.setVisibility(View.VISIBLE);
			rightparens.setVisibility(View.VISIBLE);
			// 0xff000000 is opaque black and marks a set parenthesis. 0xff888888 is opaque grey
			// and marks an unset one.
			if(myApp.nativeLib.getLeftParensValue(0)==1)
				leftparens.setTextColor(0xff000000);
			else
				leftparens.setTextColor(0xff888888);
			if(myApp.nativeLib.getRightParensValue(0)==1)
				rightparens.setTextColor(0xff000000);
			else
				rightparens.setTextColor(0xff888888);
			filterview.setTextColor(0xff000000);
		} else {
			// INVISIBLE hides the parentheses but keeps their space, so the row keeps its width.
			// GONE, used for the and/or groups below, removes the view from the layout entirely.
			leftparens.setVisibility(View.INVISIBLE);
			rightparens.setVisibility(View.INVISIBLE);
			filterview.setTextColor(0xff888888);
		}

		filterview = (TextView) findViewById(R.id.filter2);
		filtervalue = myApp.nativeLib.GetFilterDescription(1);
		filterview.setText(filtervalue);
		leftparens = (Button) findViewById(R.id.leftparens2);
		rightparens = (Button) findViewById(R.id.rightparens2);
		LinearLayout andor = (LinearLayout) findViewById(R.id.andorfilter2);
		if(myApp.nativeLib.isFilterEnabled(1)==1) {
			leftparens.setVisibility(View.VISIBLE);
			rightparens.setVisibility(View.VISIBLE);
			andor.setVisibility(View.VISIBLE);
			if(myApp.nativeLib.getLeftParensValue(1)==1)
				leftparens.setTextColor(0xff000000);
			else
				leftparens.setTextColor(0xff888888);
			if(myApp.nativeLib.getRightParensValue(1)==1)
				rightparens.setTextColor(0xff000000);
			else
				rightparens.setTextColor(0xff888888);
			filterview.setTextColor(0xff000000);
			// A value of 1 checks the or-button and any other value checks the and-button, which
			// mirrors the 0/1 written by the andor listeners.
			if(myApp.nativeLib.getAndOrValue(1)==1) {
				RadioButton orvalue = (RadioButton) findViewById(R.id.filter2or);
				orvalue.setChecked(true);
			} else {
				RadioButton andvalue = (RadioButton) findViewById(R.id.filter2and);
			 andvalue.setChecked(true);
			}
		} else {
			leftparens.setVisibility(View.INVISIBLE);
			rightparens.setVisibility(View.INVISIBLE);
			andor.setVisibility(View.GONE);
			filterview.setTextColor(0xff888888);
		}

		// Row 3 uses native index 2 with the same show/hide and colour rules as row 2.
		filterview = (TextView) findViewById(R.id.filter3);
		filtervalue = myApp.nativeLib.GetFilterDescription(2);
		filterview.setText(filtervalue);
		leftparens = (Button) findViewById(R.id.leftparens3);
		rightparens = (Button) findViewById(R.id.rightparens3);
		andor = (LinearLayout) findViewById(R.id.andorfilter3); 
		if(myApp.nativeLib.isFilterEnabled(2)==1) {
			leftparens.setVisibility(View.VISIBLE);
			rightparens.setVisibility(View.VISIBLE);
			andor.setVisibility(View.VISIBLE);
			if(myApp.nativeLib.getLeftParensValue(2)==1)
				leftparens.setTextColor(0xff000000);
			else
				leftparens.setTextColor(0xff888888);
			if(myApp.nativeLib.getRightParensValue(2)==1)
				rightparens.setTextColor(0xff000000);
			else
				rightparens.setTextColor(0xff888888);
			filterview.setTextColor(0xff000000);
			if(myApp.nativeLib.getAndOrValue(2)==1) {
				RadioButton orvalue = (RadioButton) findViewById(R.id.filter3or);
				orvalue.setChecked(true);
			} else {
				RadioButton andvalue = (RadioButton) findViewById(R.id.filter3and);
			 andvalue.setChecked(true);
			}
		} else {
			leftparens.setVisibility(View.INVISIBLE);
			rightparens.setVisibility(View.INVISIBLE);
			andor.setVisibility(View.GONE);
			filterview.setTextColor(0xff888888);
		}


		// Row 4 makes its and/or group visible after the colours rather than before, and the order
		// makes no difference to the result.
		filterview = (TextView) findViewById(R.id.filter4);
		filtervalue = myApp.nativeLib.GetFilterDescription(3);
		filterview.setText(filtervalue);
		leftparens = (Button) findViewById(R.id.leftparens4);
		rightparens = (Button) findViewById(R.id.rightparens4);
		andor = (LinearLayout) findViewById(R.id.andorfilter4); 
		if(myApp.nativeLib.isFilterEnabled(3)==1) {
			leftparens.setVisibility(View.VISIBLE);
			rightparens.setVisibility(View.VISIBLE);
			if(myApp.nativeLib.getLeftParensValue(3)==1)
				leftparens.setTextColor(0xff000000);
			else
				leftparens.setTextColor(0xff888888);
			if(myApp.nativeLib.getRightParensValue(3)==1)
				rightparens.setTextColor(0xff000000);
			else
				rightparens.setTextColor(0xff888888);
			filterview.setTextColor(0xff000000);
			andor.setVisibility(View.VISIBLE);
			if(myApp.nativeLib.getAndOrValue(3)==1) {
				RadioButton orvalue = (RadioButton) findViewById(R.id.filter4or);
				orvalue.setChecked(true);
			} else {
				RadioButton andvalue = (RadioButton) findViewById(R.id.filter4and);
			 andvalue.setChecked(true);
			}
		} else {
			leftparens.setVisibility(View.INVISIBLE);
			rightparens.setVisibility(View.INVISIBLE);
			andor.setVisibility(View.GONE);
			filterview.setTextColor(0xff888888);
		}

		// Row 5 uses native index 4 with the same rules as row 2.
		filterview = (TextView) findViewById(R.id.filter5);
		filtervalue = myApp.nativeLib.GetFilterDescription(4);
		filterview.setText(filtervalue);
		leftparens = (Button) findViewById(R.id.leftparens5);
		rightparens = (Button) findViewById(R.id.rightparens5);
		andor = (LinearLayout) findViewById(R.id.andorfilter5); 
		if(myApp.nativeLib.isFilterEnabled(4)==1) {
			leftparens.setVisibility(View.VISIBLE);
			rightparens.setVisibility(View.VISIBLE);
			andor.setVisibility(View.VISIBLE);
			if(myApp.nativeLib.getLeftParensValue(4)==1)
				leftparens.setTextColor(0xff000000);
			else
				leftparens.setTextColor(0xff888888);
			if(myApp.nativeLib.getRightParensValue(4)==1)
				rightparens.setTextColor(0xff000000);
			else
				rightparens.setTextColor(0xff888888);
			filterview.setTextColor(0xff000000);
			if(myApp.nativeLib.getAndOrValue(4)==1) {
				RadioButton orvalue = (RadioButton) findViewById(R.id.filter5or);
				orvalue.setChecked(true);
			} else {
				RadioButton andvalue = (RadioButton) findViewById(R.id.filter5and);
			 andvalue.setChecked(true);
			}
		} else {
			leftparens.setVisibility(View.INVISIBLE);
			rightparens.setVisibility(View.INVISIBLE);
			andor.setVisibility(View.GONE);
			filterview.setTextColor(0xff888888);
		}

		// Row 6 uses native index 5, the last row redrawn.
		filterview = (TextView) findViewById(R.id.filter6);
		filtervalue = myApp.nativeLib.GetFilterDescription(5);
		filterview.setText(filtervalue);
		leftparens = (Button) findViewById(R.id.leftparens6);
		rightparens = (Button) findViewById(R.id.rightparens6);
		andor = (LinearLayout) findViewById(R.id.andorfilter6); 
		if(myApp.nativeLib.isFilterEnabled(5)==1) {
			leftparens.setVisibility(View.VISIBLE);
			rightparens.setVisibility(View.VISIBLE);
			andor.setVisibility(View.VISIBLE);
			if(myApp.nativeLib.getLeftParensValue(5)==1)
				leftparens.setTextColor(0xff000000);
			else
				leftparens.setTextColor(0xff888888);
			if(myApp.nativeLib.getRightParensValue(5)==1)
				rightparens.setTextColor(0xff000000);
			else
				rightparens.setTextColor(0xff888888);
			filterview.setTextColor(0xff000000);
			if(myApp.nativeLib.getAndOrValue(5)==1) {
				RadioButton orvalue = (RadioButton) findViewById(R.id.filter6or);
				orvalue.setChecked(true);
			} else {
				RadioButton andvalue = (RadioButton) findViewById(R.id.filter6and);
			 andvalue.setChecked(true);
			}
		} else {
			leftparens.setVisibility(View.INVISIBLE);
			rightparens.setVisibility(View.INVISIBLE);
			andor.setVisibility(View.GONE);
			filterview.setTextColor(0xff888888);
		}
	}

	/**
	 * Records the pause with the application object before handing off to the framework.
	 */
	@Override
	protected void onPause() {
		HanDBaseApp myApp = (HanDBaseApp) getApplication();
		myApp.logPause();
		super.onPause();
	}

	/**
	 * Records the resume with the application object before the framework's own resume runs.
	 */
	@Override
	public void onResume() {
		HanDBaseApp myApp = (HanDBaseApp) getApplication();
		myApp.logResume();
		super.onResume();
	}

	/**
	 * Writes the current native filter state back to wherever the caller is editing. Both OK and
	 * Disable only finish when the result is 1, and every path here returns 1.
	 */
	public int saveFilterParams() {

// Save the filter settings back to the database
// -- based on the setting of whichviewbeingedited in the application
		HanDBaseApp myApp = (HanDBaseApp) getApplication();
		// A whichviewbeingedited of -1 selects the master record. The values are saved to it first
		// and then UpdateMasterHeader refreshes the header for the same database. Any other value
		// is passed to saveValuesToView as the view index.
		if(myApp.whichviewbeingedited == -1) {
			myApp.nativeLib.saveValuesToMasterRecord(myApp.currentdb);
			myApp.nativeLib.UpdateMasterHeader(myApp.currentdb);
		}
		else
			myApp.nativeLib.saveValuesToView(myApp.currentdb, myApp.whichviewbeingedited);
		return 1;
	}
}
