/*
 * Lists the fields of the view being edited (app.whichviewbeingedited in app.currentdb) and lets
 * the user reorder them and change each one's display settings. The names and field numbers come
 * from the native library in BuildFieldList. The row the user taps becomes curselection, and
 * showHideButtons then decides which of the up, down and edit buttons appear. Up and down move the
 * field in the native library and then rebuild the list from it. Edit opens a dialog whose width,
 * visible and export controls write each change straight to the native library, with no save step.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;

public class EditViewFields extends Activity 
{
	/**
	 * Dialog id passed to showDialog by editClick and matched in onCreateDialog.
	 */
	static final int FIELD_POPUP = 0;
	/**
	 * The adapter wraps this same list instance, so BuildFieldList refills it in place rather than
	 * replacing it.
	 */
	ArrayList<String> fieldlist;
	SelectableArrayAdapter fieldlistadaptor;
	String fieldnamesarr[];
	/**
	 * Parallel to fieldnamesarr: the entry at a list position is the field number the dialog works
	 * on.
	 */
	int fieldnumsarr[];
	/**
	 * -1 means no row is selected; it is only changed through showHideButtons.
	 */
	int curselection;
	Dialog dialog;
	/**
	 * Field number that the dialog's listeners pass to the native view-field getters and setters.
	 */
	int fieldpopup;              // which field are we editing?
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final HanDBaseApp app = (HanDBaseApp)this.getApplication();
		
		String tempname = app.nativeLib.getOpenDatabaseName(app.currentdb);
		if(tempname.equals(""))
		{
			// the databases have been closed while this activity was kept around -
			// the user can't do anything here, so just close it
			Log.v("EditRecordView.java","Trying to restore activity when databases are no longer open");
			finish();
		}
		else
		{
			fieldlist = new ArrayList<String>();

			this.setContentView(R.layout.viewfields);
			
			curselection = -1;
			BuildFieldList();
			// With curselection at -1 this hides all three buttons until a row is tapped. It must
			// run after setContentView because it looks the buttons up by id.
			showHideButtons(curselection);

			ListView thelist = (ListView)findViewById(R.id.fieldlist);
			fieldlistadaptor = new SelectableArrayAdapter(this.getApplicationContext(),R.layout.listitemsmall, fieldlist);
			thelist.setAdapter(fieldlistadaptor);
			
			thelist.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
				{
	            	showHideButtons(position);
	            	fieldlistadaptor.setSelectedPosition(position);
	        	}
	        });

			// edit button - brings up the dialog
			ImageButton editbutton = (ImageButton) findViewById(R.id.editfield);
			editbutton.setOnClickListener(editClick);

			
			// the up arrow - moves field up one in the list
			ImageButton up = (ImageButton) findViewById(R.id.moveup);
			up.setOnClickListener(upClick);

			
			// down arrow - moves field down one in the list
			ImageButton down = (ImageButton) findViewById(R.id.movedown);
			down.setOnClickListener(downClick);
		}
	}	
	
	@Override
	protected void onPause() {
		HanDBaseApp app = (HanDBaseApp)this.getApplication();
		app.logPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		HanDBaseApp app = (HanDBaseApp)this.getApplication();
		app.logResume();
		super.onResume();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		final HanDBaseApp app = (HanDBaseApp)this.getApplication();
		switch(id) {
		case FIELD_POPUP:
			// build the settings dialog for the selected field
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.vieweditfield);
			// The title uses whichfieldbeingedited, which editClick sets before calling
			// showDialog.
			dialog.setTitle(app.nativeLib.getFieldName(app.currentdb, app.whichfieldbeingedited));
			dialog.setCanceledOnTouchOutside(true);
			
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Discarding the cached dialog makes the next showDialog run onCreateDialog
					// again, so it reads the newly chosen field's values instead of showing the
					// first field's dialog again.
					removeDialog(FIELD_POPUP);
				}
			});
			
			SeekBar fieldwidth = (SeekBar)dialog.findViewById(R.id.fieldwidthbar);
			// The bar covers 0 to 159. A stored width outside that range, such as 200, is not
			// applied, and the bar keeps its default progress.
			fieldwidth.setMax(159);
			int tempwidth = app.nativeLib.viewFieldPixelsShown(app.currentdb, app.whichviewbeingedited, fieldpopup);
			if(tempwidth >= 0 && tempwidth < 160)
				fieldwidth.setProgress(tempwidth);
			
			fieldwidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar s, int progress, boolean touch) {
					// only store changes made by the user
					if(touch) {
						app.nativeLib.setViewFieldPixelsShown(app.currentdb, app.whichviewbeingedited, fieldpopup, progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			
			// Only 1 counts as visible; any other returned value leaves the box unchecked.
			int isvisible = app.nativeLib.viewFieldVisible(app.currentdb, app.whichviewbeingedited, fieldpopup);
			CheckBox isvisiblecheck = (CheckBox)dialog.findViewById(R.id.visibleeditrecord);
			if(isvisible == 1) 
				isvisiblecheck.setChecked(true);
			else 
				isvisiblecheck.setChecked(false);
			
			isvisiblecheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final HanDBaseApp app = (HanDBaseApp)EditViewFields.this.getApplication();
					// Looks the box up through the dialog field, which holds the most recently
					// built dialog.
					CheckBox field = (CheckBox)dialog.findViewById(R.id.visibleeditrecord);
					if(field.isChecked()) {
						app.nativeLib.setViewFieldVisible(app.currentdb, app.whichviewbeingedited, fieldpopup, 1);
					} else {
						app.nativeLib.setViewFieldVisible(app.currentdb, app.whichviewbeingedited, fieldpopup, 0);
					}
				}
			});

			int isexportable = app.nativeLib.viewFieldExport(app.currentdb, app.whichviewbeingedited, fieldpopup);
			CheckBox isexportablecheck = (CheckBox)dialog.findViewById(R.id.exportfield);
			if(isexportable == 1) 
				isexportablecheck.setChecked(true);
			else 
				isexportablecheck.setChecked(false);
			
			isexportablecheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final HanDBaseApp app = (HanDBaseApp)EditViewFields.this.getApplication();
					CheckBox field = (CheckBox)dialog.findViewById(R.id.exportfield);
					if(field.isChecked()) {
						app.nativeLib.setViewFieldExport(app.currentdb, app.whichviewbeingedited, fieldpopup, 1);
					} else {
						app.nativeLib.setViewFieldExport(app.currentdb, app.whichviewbeingedited, fieldpopup, 0);
					}
				}
			});
			
			return dialog;
			
		default:
			// An unknown id yields no dialog.
			dialog = null;
		}
		return dialog;

	}

	
    View.OnClickListener upClick = new View.OnClickListener() {
		public void onClick(View v) {
			final HanDBaseApp app = (HanDBaseApp)EditViewFields.this.getApplication();
			// Direction 0 is passed for up. The up button is hidden at position 0, so the
			// selection cannot fall below 0 through it. Example: with row 3 selected, the field
			// moves and the selection becomes row 2, so the highlight follows the moved field.
			if(curselection != -1 && curselection < app.MAX_FIELDS) {
				app.nativeLib.MoveViewField(app.currentdb, app.whichviewbeingedited, curselection, 0);
				curselection--;
				BuildFieldList();
				showHideButtons(curselection);
				// Needed because fieldlist was refilled in place; without it the ListView keeps
				// showing the old order.
				fieldlistadaptor.notifyDataSetChanged();
            	fieldlistadaptor.setSelectedPosition(curselection);
			}
		}
	};
	
    View.OnClickListener downClick = new View.OnClickListener() {
		public void onClick(View v) {
			final HanDBaseApp app = (HanDBaseApp)EditViewFields.this.getApplication();
			if(curselection != -1 && curselection < app.MAX_FIELDS) {
				app.nativeLib.MoveViewField(app.currentdb, app.whichviewbeingedited, curselection, 1);
				// Direction 1 is passed for down. The down button is hidden at position
				// MAX_FIELDS-1, so the selection stays within the list.
				curselection++;
				BuildFieldList();
				showHideButtons(curselection);
				fieldlistadaptor.notifyDataSetChanged();
            	fieldlistadaptor.setSelectedPosition(curselection);
			}
		}
	};
	
    View.OnClickListener editClick = new View.OnClickListener() {
		public void onClick(View v) {
			if(curselection != -1) {
				final HanDBaseApp app = (HanDBaseApp)EditViewFields.this.getApplication();
				// Turns the list position into a field number. It is stored both in the app (used
				// for the dialog title) and in fieldpopup (used by the dialog's listeners).
				app.whichfieldbeingedited = fieldnumsarr[curselection];
				fieldpopup = app.whichfieldbeingedited;
				showDialog(FIELD_POPUP);
			}
		}
	};

	
	/**
	 * Every selection change goes through here because it also sets curselection. Example: on the
	 * last row (MAX_FIELDS-1), only edit and up are shown.
	 */
	public void showHideButtons(int position) {
		curselection = position;

		final HanDBaseApp app = (HanDBaseApp)this.getApplication();
		
		ImageButton up = (ImageButton) findViewById(R.id.moveup);
		ImageButton down = (ImageButton) findViewById(R.id.movedown);
		ImageButton edit = (ImageButton) findViewById(R.id.editfield);
		
		if(curselection == -1) {
			up.setVisibility(View.GONE);
			down.setVisibility(View.GONE);
			edit.setVisibility(View.GONE);			
		} else {
			edit.setVisibility(View.VISIBLE);
			
			if(position > 0) {
				up.setVisibility(View.VISIBLE);
			} else {
				up.setVisibility(View.GONE);
			}
			
			if(position < app.MAX_FIELDS-1) {
				down.setVisibility(View.VISIBLE);
			} else {
				down.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Both native arrays must hold at least MAX_FIELDS entries or the loop throws
	 * ArrayIndexOutOfBoundsException. The list always ends up with exactly MAX_FIELDS rows.
	 */
	void BuildFieldList() {
		final HanDBaseApp app = (HanDBaseApp)this.getApplication();

		fieldnamesarr = app.nativeLib.getViewFieldsList(app.currentdb, app.whichviewbeingedited);
		fieldnumsarr = app.nativeLib.getViewFieldNums(app.currentdb, app.whichviewbeingedited);
		
		fieldlist.clear();
		for(int i=0;i<app.MAX_FIELDS;i++) {
			fieldlist.add(fieldnamesarr[i]);
		}
	}
	
}
