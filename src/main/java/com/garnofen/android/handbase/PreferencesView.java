/*
 * Edits four settings kept as ints in the private SharedPreferences file PREFS_NAME: two font
 * sizes, for the list view and the edit record view, and two on/off flags. loadPreferences fills
 * the widgets from the stored values. OK calls savePreferences and returns RESULT_OK, while Cancel
 * returns RESULT_CANCELED without writing anything. Font sizes run from 5 to 40 and appear on seek
 * bars as progress = size − 5. Saving also passes the recalc flag straight to the native library.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

public class PreferencesView extends Activity {

	// name of the shared preferences file
	public static final String PREFS_NAME = "HanDBasePrefsFile";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.preferences);
		loadPreferences();
		Button okbutton = (Button) findViewById(R.id.btnOK);
		okbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				savePreferences();
				setResult(RESULT_OK);
				finish();
			}
		});

		Button cancelbutton = (Button) findViewById(R.id.btnCancel);
		cancelbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		HanDBaseApp app = (HanDBaseApp) PreferencesView.this.getApplication();
		app.logPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		HanDBaseApp app = (HanDBaseApp) PreferencesView.this.getApplication();
		app.logResume();
		super.onResume();
	}
	public void loadPreferences() {

		// Font size
		SeekBar fontsize = (SeekBar) findViewById(R.id.listviewfontsizebar);
		// A maximum of 35 gives progress 0–35, which maps to font sizes 5–40 with the +5 offset.
		fontsize.setMax(35);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		// Separate line in edit record view
		int separateline = settings.getInt("editrecordseparateline", 0);
		CheckBox separatesizecheck = (CheckBox) findViewById(R.id.editrecordfieldnamesseparateline);
		if (separateline != 0) {
			separatesizecheck.setChecked(true);
		} else {
			separatesizecheck.setChecked(false);
		}
		
		// Recalc on relationships
		int recalcrel = settings.getInt("recalconrelationships", 1);
		CheckBox recalccheck = (CheckBox) findViewById(R.id.recalcrelationships);
		if (recalcrel != 0) {
			recalccheck.setChecked(true);
		} else {
			recalccheck.setChecked(false);
		}

		// get the text size to be used for list views
		int textsize = settings.getInt("listviewfontsize", 18);

		TextView fontsizevalue = (TextView) findViewById(R.id.listviewfontsizevalue);
		Integer fontval = textsize;
		fontsizevalue.setText(fontval.toString());

		// Out-of-range values use a different fallback from the missing-key default. A stored 50
		// puts the bar at 14 and the label at 19, and pressing OK would then save 19.
		if (textsize >= 5 && textsize <= 40) {
			
			// index 0 , has a font size of 5
			// index 1 , has a font size of 6

			fontsize.setProgress(textsize - 5);

			fontsizevalue.setText(fontval.toString());
		} else {

			Integer defaultFontVal = 19;

			fontsize.setProgress(14); // default font size is 19 (5 + 14)
			fontsizevalue.setText(defaultFontVal.toString());
		}

		fontsize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Only user drags update the label. The listener is attached after the initial
				// setProgress, so loading does not pass through it.
				if (fromUser == true) {
					TextView fontsizevalue = (TextView) findViewById(R.id.listviewfontsizevalue);

					Integer fontval = progress
							+ 5;
					// Progress 0 shows 5 and progress 35 shows 40, matching what savePreferences
					// will store.
					fontsizevalue.setText(fontval.toString());

				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onStopTrackingTouch(SeekBar seekBar) {

			}

		});

		// Edit Record Font size
		SeekBar editrecordfontsize = (SeekBar) findViewById(R.id.editrecordviewfontsizebar);
		editrecordfontsize.setMax(35);

		// get the text size to be used for the edit record view
		int editrecordtextsize = settings.getInt("editrecordviewfontsize", 18);

		TextView editrecordfontsizevalue = (TextView) findViewById(R.id.editrecordviewfontsizevalue);
		Integer editrecordfontval = editrecordtextsize;
		editrecordfontsizevalue.setText(editrecordfontval.toString());

		if (editrecordtextsize >= 5 && editrecordtextsize <= 40) {

			// index 0 , has a font size of 5
			// index 1 , has a font size of 6

			editrecordfontsize.setProgress(editrecordtextsize - 5);

			editrecordfontsizevalue.setText(editrecordfontval.toString());
		} else {

			Integer editrecordDefaultFontVal = 19;

			editrecordfontsize.setProgress(14); // default font size is 19 (5 +
												// 14)
			editrecordfontsizevalue.setText(editrecordDefaultFontVal.toString());
		}

		editrecordfontsize
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						if (fromUser == true) {
							TextView editrecordfontsizevalue = (TextView) findViewById(R.id.editrecordviewfontsizevalue);

							// The label uses the same offset as savePreferences, so the number
							// shown is the size that will be saved.
							Integer fontval = progress + 5;
							editrecordfontsizevalue.setText(fontval.toString());

						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					public void onStopTrackingTouch(SeekBar seekBar) {

					}

				});

	}

	/**
	 * Reads each widget back and stores the values. Each seek bar's progress gains 5 (progress 13
	 * becomes 18), and each checkbox is stored as 1 or 0. The method always returns 1.
	 */
	public int savePreferences() {

		int fontsize;

		SeekBar fontsizeseekval = (SeekBar) findViewById(R.id.listviewfontsizebar);
		fontsize = fontsizeseekval.getProgress() + 5;

		// store text size to be used by default for all list views
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("listviewfontsize", fontsize);

		// Separate line in edit record view
		CheckBox separatesizecheck = (CheckBox) findViewById(R.id.editrecordfieldnamesseparateline);
		int separateline;
		separateline = separatesizecheck.isChecked() ? 1 : 0;
		editor.putInt("editrecordseparateline", separateline);

		// Recalc on relationships
		CheckBox recalccheck = (CheckBox) findViewById(R.id.recalcrelationships);
		int recalcrel;
		recalcrel = recalccheck.isChecked() ? 1 : 0;
		editor.putInt("recalconrelationships", recalcrel);
		HanDBaseApp app = (HanDBaseApp) PreferencesView.this.getApplication();
		// The native library gets the new recalc value immediately, before the editor is
		// committed.
		app.nativeLib.setRecalcOnRelationships(recalcrel);

		// Edit Record Font size
		int editrecordfontsize;

		SeekBar editrecordfontsizeseekval = (SeekBar) findViewById(R.id.editrecordviewfontsizebar);
		editrecordfontsize = editrecordfontsizeseekval.getProgress() + 5;

		editor.putInt("editrecordviewfontsize", editrecordfontsize);

		// No value is stored until this call. commit writes synchronously, so the values are on
		// disk before the activity finishes.
		editor.commit();

		return (1);

	}

}
