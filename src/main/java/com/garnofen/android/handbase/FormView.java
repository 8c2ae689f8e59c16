/*
 * Turns the native form resources of one record's form into Android views, wires their presses and
 * edits, and keeps them showing the record in the native editing buffer. buildControls lays the
 * views out and showForm attaches the listeners; refresh then copies buffer values back into the
 * views after every change. Button, tab and picture presses run the form's actions through
 * doActions and doAction, and each action that leaves or replaces the record calls
 * saveRecordAndThen, whose aftersave code picks what saveRecord does next. Password prompts store
 * a passwordwhy reason, and passwordClose resumes the matching step. Following a field nests
 * another database in app.currentdb + 1, and onActivityResult closes it and steps back.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Edits one record of app.currentdb through a custom form; ListViewScreen starts it when the database
 * has a start form. As in EditRecordView the record lives in the native editing buffer and the
 * controls mirror it; every action that leaves the record goes through saveRecordAndThen first.
 */
public class FormView extends Activity {

	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult; LIST_VIEW covers
	 * both a followed database's list and a form of that database.
	 */
	static final int EDIT_POPUPS_SCREEN = 0;
	static final int LIST_VIEW = 1;
	static final int COPY_MOVE_RECORDS_SCREEN = 2;
	static final int DETAILS_SCREEN = 3;

	/**
	 * Record number of what the buffer holds, -1 while it is a new unsaved record; saveRecord
	 * replaces it with the number SaveRecord returns, and deletes and moves set it back to -1.
	 */
	int currentrecord;
	/**
	 * 1 leaves every control uneditable and stops saveRecord from writing; newRecord clears it and
	 * startEditingRecord copies nextisreadonly into it.
	 */
	int readonly;
	/**
	 * Read-only state a record jump applies in startEditingRecord: 1 when
	 * EditRecordRequiresPassword gives 2, cleared when the password prompt for reason 8 succeeds.
	 */
	int nextisreadonly;
	int form;           // form index (actions and the start form give IDs)
	int aftersave;      // as in EditRecordView: 0 return, 1 copy to new, 2 email, 3 new record, 4 jump, 5 copy or move
	int jumpto;         // GOTO_FIRST_RECORD .. GOTO_NEXT_RECORD
	int jumpfromrecord; // the record shown before a jump, kept when the jumped-to record is not decrypted
	/**
	 * 0 copies and 1 moves; onActivityResult treats 1 as a move, which leaves no record to return.
	 */
	int copyormove;
	int passwordwhy;    // the reasons of EditRecordView
	int otherform;      // form ID to open in a followed database, -1 for its list
	int otherrecord;    // FIRST_MATCHING_RECORD .. LAST_MATCHING_RECORD_OR_CREATE
	/**
	 * The field whose popups are edited, kept across the password prompt so editPopups2 can still
	 * find it.
	 */
	int popupfield;
	/**
	 * The password of the database in app.openFileName, read each time the prompt opens; donepress
	 * compares the typed text against it.
	 */
	String dbpw;
	View[] views;
	/**
	 * Each control's resource array, indexed as views and read once per showForm; listeners find
	 * theirs by the view's id.
	 */
	int[][] res;
	EditText editing;   // focused field whose text is not in the record yet
	/**
	 * Stack of form indexes pushed by JUMP_TO_FORM and popped by RETURN_TO_FORM; an empty stack
	 * makes RETURN_TO_FORM do nothing.
	 */
	ArrayList<Integer> previousforms = new ArrayList<Integer>();
	/**
	 * Null until onCreateOptionsMenu runs, which is why showHideButtons tests it before touching
	 * items.
	 */
	Menu actionmenu;
	/**
	 * The open popup list dialog, kept so the ListBox callbacks can dismiss it.
	 */
	Dialog popup;

	/**
	 * Lays out the controls of form fi of database slot db into layout, the form's width filling
	 * screenwidth pixels (a form without a size is as large as the screen in dp). Each view has
	 * the control index as id; GADJET controls get none (null). The caller wires presses and
	 * values. Used by FormView and the form designer.
	 */
	static View[] buildControls(final Context c, HanDBaseApp app, int db, int fi, int screenwidth, int screenheight, FrameLayout layout) {
		NativeLib lib = app.nativeLib;
		float density = c.getResources().getDisplayMetrics().density;
		// dim holds the form's width and height in form units, and the screen width maps onto
		// dim[0]; so s is pixels per unit, e.g. a 160-unit form on a 1080-pixel screen gives s =
		// 6.75.
		int[] dim = lib.getFormDimensions(db, fi, Math.round(screenwidth / density), Math.round(screenheight / density));
		int[] rgb = lib.getFormColors(db, fi);
		float s = (float) screenwidth / dim[0];
		float sizefactor = s;   // the scale factor reads a comma as a decimal point, and what is no number as 1
		// The parsed factor multiplies s, so fonts follow both the screen and the form's own
		// scale: "1,5" with s = 6.75 gives a font factor of 10.125; a failed parse keeps
		// sizefactor equal to s.
		try { sizefactor = s * Float.parseFloat(lib.getScaleFactor(db, fi, 1024, 768).replace(',', '.')); } catch (NumberFormatException e) {}
		// Clearing first lets showForm and the designer call this again and again without stacking
		// old controls under new ones.
		layout.removeAllViews();
		layout.setBackgroundColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
		// The layout is at least as tall as the form in pixels, so empty space below the lowest
		// control still shows and scrolls.
		layout.setMinimumHeight(Math.round(dim[1] * s));
		// One slot per resource; a slot stays null when its type gets no view.
		View[] views = new View[lib.getNumberOfFormResources(db, fi)];
		for (int i = 0; i < views.length; i++) {
			int[] r = lib.getFormResource(db, fi, i);
			String caption = lib.getFormResourceCaption(db, fi, i);
			int type = r[0];
			// For every type but shapes, r[2] to r[5] are left, top, width and height in form
			// units.
			int x = r[2], y = r[3], w = r[4], h = r[5];
			if (type == app.SHAPE_RSC) {
				// a shape holds its end point, and a line is drawn from top left to bottom right
				x = Math.min(r[2], r[4]); y = Math.min(r[3], r[5]);
				// Worked example: r[2..5] = 10, 40, 50, 20 gives x 10, y 20, w 40 and h 20,
				// whichever end point comes first.
				w = Math.abs(r[4] - r[2]); h = Math.abs(r[5] - r[3]);
			}
			// At least 2 pixels each way, so a shape of zero height, a horizontal line, still gets
			// a view to draw in.
			int pw = Math.max(Math.round(w * s), 2), ph = Math.max(Math.round(h * s), 2);
			View v;
			if (type == app.BUTTON_RSC) {
				CustomButton b = new CustomButton(c);
				b.setApplication(app);
				b.setDimensions(pw, ph);
				b.setBorderType(r[18]);
				b.setBackgroundColor(r[14], r[15], r[16]);
				b.setTextColor(r[6], r[7], r[8]);
				b.setCaption(caption);
				b.setFontAttr(r[9], sizefactor);
				// r[10] is the control's field, negative when it has none; refresh and the field
				// actions read it from res.
				b.fieldnum = r[10];
				v = b;
			} else if (type == app.TAB_RSC) {
				CustomTab t = new CustomTab(c);
				t.setApplication(app);
				t.setDimensions(pw, ph);
				t.setDirection(r[23]);
				t.setBackgroundColor(r[14], r[15], r[16]);
				t.setTextColor(r[6], r[7], r[8]);
				t.setSelected(r[22]);
				t.setCaption(caption);
				t.setFontAttr(r[9], 2 * sizefactor);             // CustomTab's font bases are half CustomButton's
				t.fieldnum = r[10];
				v = t;
			} else if (type == app.SHAPE_RSC) {
				CustomShape sh = new CustomShape(c);
				sh.setApplication(app);
				sh.setDimensions(pw, ph);
				sh.setShape(r[11]);
				sh.setBackgroundColor(r[14], r[15], r[16]);
				v = sh;
			} else if (type == app.LIST_RSC) {
				// The subclass opens the popup editor only when the context is a FormView, so in
				// the form designer the list's edit entry does nothing.
				ListBox l = new ListBox(c) {
					public void onEditPopupsClick() {
						if (c instanceof FormView) ((FormView) c).editPopups(fieldnum);
					}
				};
				l.fieldnum = r[10];
				l.setFieldNumber(r[10]);
				l.setApplication(app);
				// Dividing by density turns the pixel-based factor into sp units for the list's
				// text size.
				l.setFontAttr(r[9], 2 * sizefactor / density);   // same bases as CustomTab, in sp
				l.setDimensions(pw, ph);
				l.setBackgroundColor(r[14], r[15], r[16]);
				l.setTextColor(r[6], r[7], r[8]);
				v = l;
			} else if (type == app.IMAGE_RSC) {
				// DrawView draws 160x100, or 320x200 when its height is 200
				pw = ph >= 200 ? 320 : 160;
				// Worked example: a control 250 pixels high gets a 320x200 view and one 120 high
				// gets 160x100; the form's scale plays no part in these sizes.
				ph = ph >= 200 ? 200 : 100;
				v = new DrawView(c);
			} else if (type == app.PICTURE_RSC) {
				ImageView p = new ImageView(c);
				// r[21] = 1 stretches the picture over the whole control; any other value draws it
				// unscaled from the control's top left.
				p.setScaleType(r[21] == 1 ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.MATRIX);
				picture(p, caption);
				v = p;
			} else if (type == app.CHECKBOX_RSC) {
				v = text(new CheckBox(c), r, sizefactor, caption);
				((CheckBox) v).setButtonTintList(ColorStateList.valueOf(Color.rgb(r[6], r[7], r[8])));
			} else if (type == app.FIELD_RSC) {
				// A field starts empty; refresh fills in the record's value once showForm has
				// wired the listeners.
				EditText e = (EditText) text(new EditText(c), r, sizefactor, "");
				// r[20] non-zero gives a signed decimal number keyboard; otherwise multi-line
				// text, with sentence capitals when r[19] is 1.
				e.setInputType(r[20] != 0 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED
						: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | (r[19] == 1 ? InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : 0));
				v = e;
			} else if (type == app.LABEL_RSC) {
				v = text(new TextView(c), r, sizefactor, caption);
			} else if (type == app.POPUP_TRIG_RSC) {
				v = text(new Button(c), r, sizefactor, caption);
			} else {
				// GADJET and unknown types get no view; views[i] stays null, and refresh skips
				// such slots.
				continue;
			}
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pw, ph);
			// Margins place the view in pixels: x = 20 units with s = 6.75 gives a left margin of
			// 135.
			lp.leftMargin = Math.round(x * s);
			lp.topMargin = Math.round(y * s);
			// The id is the control index, so listeners map a view back to res[v.getId()] and to
			// its field.
			v.setId(i);
			layout.addView(v, lp);
			views[i] = v;
		}
		return views;
	}

	/** Labels, fields, check boxes and popup triggers: colours, font (the bases of CustomButton), justification, border. */
	static TextView text(TextView t, int[] r, float sizefactor, String caption) {
		t.setText(caption);
		t.setTextColor(Color.rgb(r[6], r[7], r[8]));
		// r[9] of 2 or 7 uses base size 11, any other value 8; the base times sizefactor is the
		// size in pixels, e.g. 8 × 6.75 = 54 px.
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (r[9] == 2 || r[9] == 7 ? 11 : 8) * sizefactor);
		// Values 1 and 7 are bold, so 7 is both large and bold.
		if (r[9] == 1 || r[9] == 7) {
			t.setTypeface(Typeface.DEFAULT_BOLD);
		}
		int[] justify = { Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT };
		// r[17] is clamped to 0..2, so 0 gives left, 1 centre, and 2 or anything larger right;
		// negatives give left.
		t.setGravity(Gravity.CENTER_VERTICAL | justify[Math.max(0, Math.min(2, r[17]))]);
		GradientDrawable g = new GradientDrawable();
		g.setColor(Color.rgb(r[14], r[15], r[16]));
		// r[18] = 1 adds a one-pixel border in the text colour around the control's background
		// colour.
		if (r[18] == 1) {
			g.setStroke(1, Color.rgb(r[6], r[7], r[8]));
		}
		t.setBackground(g);
		// Zero minimum sizes and no font padding let the platform widgets shrink to the exact
		// pixel size the layout gives them, which small form controls need.
		t.setPadding(2, 0, 2, 0);
		t.setMinHeight(0);
		t.setMinimumHeight(0);
		t.setMinWidth(0);
		t.setMinimumWidth(0);
		t.setIncludeFontPadding(false);
		t.setAllCaps(false);
		return t;
	}

	/** A picture is a file of HanDBase/Images. */
	static void picture(ImageView p, String name) {
		// The caption is a file name under HanDBase/Images on external storage.
		File f = new File(Environment.getExternalStorageDirectory(), "HanDBase/Images/" + name);
		// A missing file clears the picture rather than keeping an old one, which matters when
		// refresh shows a caption that changed.
		p.setImageBitmap(f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HanDBaseApp app = (HanDBaseApp) getApplication();
		if (app.nativeLib.getOpenDatabaseName(app.currentdb).equals("")) {
			// the app was restored after its databases were closed
			finish();
		} else {
			// All extras are decimal strings; currentrecord -1 is a new record, currentform a form ID.
			Bundle extras = getIntent().getExtras();
			// parseInt turns each decimal-string extra back into a number; the record is not
			// loaded here but is expected in the buffer already, as continueNest loads it before
			// it starts a FormView.
			currentrecord = Integer.parseInt(extras.getString("com.garnofen.android.handbase.currentrecord"));
			readonly = Integer.parseInt(extras.getString("com.garnofen.android.handbase.readonly"));
			// The ID becomes an index here, and form stays an index from then on, as doAction's
			// JUMP_TO_FORM converts its IDs too.
			form = app.nativeLib.getFormIndexForID(app.currentdb, Integer.parseInt(extras.getString("com.garnofen.android.handbase.currentform")));
			showForm();
		}
	}

	/** Builds the current form's controls for the record in the editing buffer. */
	void showForm() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		NativeLib lib = app.nativeLib;
		// a focused field of the old controls loses its focus below and must not write into this record
		views = null;
		editing = null;
		// A fresh layout each time, so the previous form's controls and listeners go with it.
		setContentView(R.layout.formview);
		setTitle(lib.getFormTitle(app.currentdb, form));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		lib.loadLabelsWithText(app.currentdb, form);
		views = buildControls(this, app, app.currentdb, form, dm.widthPixels, dm.heightPixels, (FrameLayout) findViewById(R.id.formlayout));
		res = new int[views.length][];
		for (int i = 0; i < views.length; i++) {
			// res is filled only here, so a changed resource is only seen after the next showForm.
			res[i] = lib.getFormResource(app.currentdb, form, i);
			View v = views[i];
			int type = res[i][0];
			// A control takes input only when the record is not read-only and its resource's r[12]
			// is 1.
			boolean edit = readonly == 0 && res[i][12] == 1;
			if (type == app.BUTTON_RSC) {
				((CustomButton) v).registerOnPress(buttonPress);
			} else if (type == app.TAB_RSC) {
				((CustomTab) v).registerOnPress(tabPress);
			} else if (type == app.PICTURE_RSC || (type == app.POPUP_TRIG_RSC && edit)) {
				// Pictures react in every mode, but popup triggers only when editable, so a
				// read-only trigger ignores presses.
				v.setOnClickListener(clickListener);
			} else if (type == app.CHECKBOX_RSC) {
				// Disabled check boxes keep their listener, but refresh still sets their state
				// from the record.
				v.setEnabled(edit);
				((CheckBox) v).setOnCheckedChangeListener(checkboxChangeListener);
			} else if (type == app.FIELD_RSC) {
				if (edit) {
					v.setOnFocusChangeListener(textFieldFocusChangeListener);
				} else {
					((EditText) v).setKeyListener(null);
					// Without a key listener and focus, a read-only field can never become editing
					// and never writes back.
					v.setFocusable(false);
				}
			} else if (type == app.LIST_RSC) {
				v.setEnabled(edit);
				((ListBox) v).registerOnItemSelected(listPress);
			} else if (type == app.IMAGE_RSC && !edit) {
				// A read-only image control loses its touch handling, so its drawing cannot be
				// changed.
				v.setOnTouchListener(null);
			}
		}
		// Values come after all listeners are set; refresh's setText on fields happens before any
		// of them has focus.
		refresh();
	}

	/**
	 * Puts the record's values, calculated ones included, into the controls and shows each control
	 * as its visibility says. Runs after every edit.
	 */
	void refresh() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		NativeLib lib = app.nativeLib;
		int db = app.currentdb;
		for (int i = 0; i < views.length; i++) {
			View v = views[i];
			if (v == null) {
				continue;
			}
			int[] r = res[i];
			int type = r[0], ds = r[10];
			// INVISIBLE keeps the control's space, so hidden controls do not move the others.
			v.setVisibility(lib.shouldShowControl(db, form, i) == 1 ? View.VISIBLE : View.INVISIBLE);
			// Controls with no field, or a number outside 0..MAX_FIELDS-1, only get their
			// visibility set.
			if (ds < 0 || ds >= app.MAX_FIELDS) {
				continue;
			}
			String value = lib.getStringValueOfFieldBeingEdited(db, ds);
			// r[11] = 1 shows the field's value as the caption instead of the stored caption text.
			String caption = r[11] == 1 ? value : lib.getFormResourceCaption(db, form, i);
			if (type == app.BUTTON_RSC) {
				((CustomButton) v).setCaption(caption);
			} else if (type == app.TAB_RSC) {
				((CustomTab) v).setCaption(caption);
				v.invalidate();
			} else if (type == app.LABEL_RSC) {
				((TextView) v).setText(caption);
			} else if (type == app.CHECKBOX_RSC) {
				((CheckBox) v).setText(caption);
				((CheckBox) v).setChecked(value.equals("1"));
			} else if ((type == app.FIELD_RSC && v != editing) || type == app.POPUP_TRIG_RSC) {
				((TextView) v).setText(value);
			} else if (type == app.LIST_RSC) {
				ListBox l = (ListBox) v;
				l.BuildPopupList();
				// The list is rebuilt from the field's popup values, its adapter told, and the
				// record's current choice selected.
				l.popuplistadaptor.notifyDataSetChanged();
				l.setSelection(lib.getPopupIndexOfFieldBeingEdited(db, ds));
			} else if (type == app.IMAGE_RSC) {
				((DrawView) v).getPixels(app, db, ds);
			} else if (type == app.PICTURE_RSC) {
				picture((ImageView) v, caption);
			}
		}
	}

	// **************************
	// Control listeners
	// **************************

	CustomButton.PressCallback buttonPress = new CustomButton.PressCallback() {
		public void onPress(int id) {
			// doActions takes the id as the control index, the same index res and
			// getFormResourceActions use.
			doActions(id);
		}
	};

	CustomTab.TabPressCallback tabPress = new CustomTab.TabPressCallback() {
		public void onPress(int id) {
			doActions(id);
		}
	};

	ListBox.ItemSelectedCallback listPress = new ListBox.ItemSelectedCallback() {
		public void onPress(int id, int whichpopupvalue) {
			// The ListBox has already stored the chosen value; refresh shows it and any calculated
			// values that depend on it.
			refresh();
		}
	};

	/** Pictures run their actions; popup triggers choose the value of their field. */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			HanDBaseApp app = (HanDBaseApp) getApplication();
			int i = v.getId();
			if (res[i][0] == app.PICTURE_RSC) {
				doActions(i);
			} else {
				// The focused field is written first, so its text is in the record before the
				// chosen value triggers a refresh.
				saveActiveField();
				chooseValue(res[i][10]);
			}
		}
	};

	View.OnFocusChangeListener textFieldFocusChangeListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				editing = (EditText) v;
			} else if (views != null) {
				editing = null;
				HanDBaseApp app = (HanDBaseApp) getApplication();
				// Losing focus stores the text and refreshes, so calculated fields update as soon
				// as the user leaves a field.
				app.nativeLib.setStringValueOfFieldBeingEdited(app.currentdb, res[v.getId()][10], ((EditText) v).getText().toString());
				refresh();
			}
		}
	};

	CompoundButton.OnCheckedChangeListener checkboxChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			HanDBaseApp app = (HanDBaseApp) getApplication();
			// The record stores "1" or "0", the same strings refresh compares against when it sets
			// the box.
			app.nativeLib.setStringValueOfFieldBeingEdited(app.currentdb, res[buttonView.getId()][10], isChecked ? "1" : "0");
			refresh();
		}
	};

	/** Writes the focused field's text to the record; everything that uses or leaves the record does this first. */
	public void saveActiveField() {
		if (editing != null) {
			HanDBaseApp app = (HanDBaseApp) getApplication();
			app.nativeLib.setStringValueOfFieldBeingEdited(app.currentdb, res[editing.getId()][10], editing.getText().toString());
			// Clearing editing makes the text be written once, and lets refresh show the field's
			// stored value again.
			editing = null;
		}
	}

	// **************************
	// Button actions
	// **************************

	/** Carries out control i's first action and, when that one allows a follow-up, its second. */
	void doActions(int i) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		// Typed text is saved first, so every action works on the record as the user sees it.
		saveActiveField();
		// a holds two actions of three values each: code, form ID and record choice; a[0..2]
		// always runs, a[3..5] only when ActionSupportsFollowup allows it.
		int[] a = app.nativeLib.getFormResourceActions(app.currentdb, form, i);
		int field = res[i][10];
		String caption = app.nativeLib.getFormResourceCaption(app.currentdb, form, i);
		doAction(a[0], a[1], a[2], field, caption);
		if (app.nativeLib.ActionSupportsFollowup(a[0]) == 1) {
			doAction(a[3], a[4], a[5], field, caption);
		}
	}

	void doAction(int code, int formid, int whichrecord, int field, String caption) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		NativeLib lib = app.nativeLib;
		int db = app.currentdb;
		if (code == app.JUMP_TO_FORM) {
			int to = lib.getFormIndexForID(db, formid);
			// An unknown form ID gives -1 and the jump is ignored; the current form is pushed only
			// when the jump happens.
			if (to != -1) {
				previousforms.add(form);
				form = to;
				showForm();
			}
		} else if (code == app.RETURN_TO_FORM) {
			if (previousforms.size() > 0) {
				// The popped index becomes the current form; with an empty stack nothing changes.
				form = previousforms.remove(previousforms.size() - 1);
				showForm();
			}
		} else if (code == app.CREATE_RECORD) {
			newRecordClick();
		} else if (code == app.DELETE_RECORD) {
			deletePrompt();
		} else if (code >= app.GOTO_FIRST_RECORD && code <= app.GOTO_NEXT_RECORD) {
			jumpToRecord(code);
		} else if (code == app.FOLLOW_LINK || code == app.JUMP_TO_FORM_IN_OTHER_DB) {
			// FOLLOW_LINK opens the followed database's list (otherform -1);
			// JUMP_TO_FORM_IN_OTHER_DB opens form formid there, on the record whichrecord picks.
			otherform = code == app.FOLLOW_LINK ? -1 : formid;
			otherrecord = whichrecord;
			follow(field);
		} else if (code == app.SAVE_CLOSE) {
			saveRecordAndThen(0, 0);
		} else if (code == app.GOTO_DETAILS) {
			Intent myintent = new Intent(this, EditRecordView.class);
			myintent.putExtra("com.garnofen.android.handbase.currentrecord", Integer.valueOf(currentrecord).toString());
			myintent.putExtra("com.garnofen.android.handbase.readonly", Integer.valueOf(readonly).toString());
			startActivityForResult(myintent, DETAILS_SCREEN);
		} else if (code == app.EXPORT_RECORD) {
			emailRecord();
		} else if (code == app.COPY_REC_NEW) {
			copyRecordToNew();
		} else if (code == app.COPY_REC_TO || code == app.MOVE_REC_TO) {
			copyormove = code - app.COPY_REC_TO;
			saveRecordAndThen(5, 0);
		} else if (code == app.CANCEL) {
			// Leaves without saving, so edits in the buffer are not written.
			setResult(RESULT_CANCELED);
			finish();
		} else if (readonly == 0 && field >= 0) {
			// the actions on the value of the control's field
			if (code == app.CLEAR) {
				lib.ClearValue(db, field);
			} else if (code == app.SET_TO_CAPTION || code == app.APPEND_CAPTION) {
				// The difference from SET_TO_CAPTION is passed as the mode, 0 for setting the
				// value to the caption.
				lib.SetOrAppendValue(db, field, code - app.SET_TO_CAPTION, caption);
			} else if (code == app.ADD_ONE || code == app.SUBTRACT_ONE) {
				lib.AdjustFieldValue(db, field, code == app.ADD_ONE ? 1 : -1, 0);
			} else if (code == app.BACKSPACE_KEY) {
				lib.BackspaceValue(db, field);
			} else if (code == app.SELECT_DATE) {
				dateDialog(field);
			} else if (code == app.SELECT_TIME) {
				timeDialog(field);
			} else if (code == app.SHOW_POPUP_LIST) {
				popupDialog(field);
			} else if (code == app.EDIT_POPUP_LIST) {
				editPopups(field);
			}
			// Field actions change the buffer directly, so refresh shows the new value at once;
			// the dialogs refresh again when they return a choice.
			refresh();
		}
	}

	/** A popup trigger: dates and times get their pickers, other fields their popup list. */
	void chooseValue(int field) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		// Only date and time fields get pickers; every other type is shown as a popup list.
		int type = app.nativeLib.getFieldType(app.currentdb, field);
		if (type == app.DATE_FIELD) {
			dateDialog(field);
		} else if (type == app.TIME_FIELD) {
			timeDialog(field);
		} else {
			popupDialog(field);
		}
	}

	/** The field's nested popup list, shown by a ListBox, which stores the choice itself. */
	void popupDialog(final int field) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		ListBox list = new ListBox(this) {
			public void onEditPopupsClick() {
				// The dialog is closed before the popup editor opens, so it is not left over the
				// form when the editor returns.
				popup.dismiss();
				editPopups(field);
			}
		};
		list.setFieldNumber(field);
		list.setApplication(app);
		list.setBackgroundColor(255, 255, 255);
		// The popup dialog uses the app's large font with factor 3, not the form's own scale.
		list.setFontAttr(app.largeFont, 3);
		list.setSelection(app.nativeLib.getPopupIndexOfFieldBeingEdited(app.currentdb, field));
		list.registerOnItemSelected(new ListBox.ItemSelectedCallback() {
			public void onPress(int id, int whichpopupvalue) {
				popup.dismiss();
				refresh();
			}
		});
		popup = new Dialog(this);
		popup.setTitle(app.nativeLib.getFieldName(app.currentdb, field));
		popup.setContentView(list);
		popup.show();
	}

	/** 1/1/1904 is "No Date"; the picker then starts at today. */
	void dateDialog(final int field) {
		final HanDBaseApp app = (HanDBaseApp) getApplication();
		// date holds month (1 to 12), day and year, the same order setDateValueOfFieldBeingEdited
		// takes.
		int[] date = app.nativeLib.getDateValueOfFieldBeingEdited(app.currentdb, field);
		DatePickerDialog d = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				app.nativeLib.setDateValueOfFieldBeingEdited(app.currentdb, field, monthOfYear + 1, dayOfMonth, year);
				refresh();
			}
		}, date[2], date[0] - 1, date[1]);
		if (date[2] == 1904 && date[0] == 1 && date[1] == 1) {
			java.util.Calendar now = java.util.Calendar.getInstance();
			d.updateDate(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DAY_OF_MONTH));
		}
		d.setButton(DialogInterface.BUTTON_NEUTRAL, "No Date", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				app.nativeLib.setDateValueOfFieldBeingEdited(app.currentdb, field, 1, 1, 1904);
				refresh();
			}
		});
		d.show();
	}

	/** Hour -1 is "No Time". */
	void timeDialog(final int field) {
		final HanDBaseApp app = (HanDBaseApp) getApplication();
		int[] time = app.nativeLib.getTimeValueOfFieldBeingEdited(app.currentdb, field);
		TimePickerDialog d = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Seconds are always stored as 0.
				app.nativeLib.setTimeValueOfFieldBeingEdited(app.currentdb, field, hourOfDay, minute, 0);
				refresh();
			}
		}, Math.max(time[0], 0), time[1], android.text.format.DateFormat.is24HourFormat(this));
		d.setButton(DialogInterface.BUTTON_NEUTRAL, "No Time", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				// Hour -1 is stored as no time, the value the picker start treats as hour 0.
				app.nativeLib.setTimeValueOfFieldBeingEdited(app.currentdb, field, -1, 0, 0);
				refresh();
			}
		});
		d.show();
	}

	// **************************
	// Record actions, as in EditRecordView
	// **************************

	/** Permission 0 goes on, 1 asks for the password (reason why), anything else refuses; returns whether to go on. */
	boolean permitted(int permit, int why) {
		if (permit == 1) {
			passwordwhy = why;
			// The prompt checks against the database password; the caller gets false and waits,
			// and passwordClose carries on by reason why.
			showPasswordPrompt(0);
		} else if (permit != 0) {
			new AlertDialog.Builder(this).setTitle("Error").setMessage("This operation is not permitted for this database.")
			.setNeutralButton("OK", null).show();
		}
		return permit == 0;
	}

	public void newRecordClick() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		// Reason 0 makes a good password resume with saveRecordAndThen(3, 0), the same step as no
		// password.
		if (permitted(app.nativeLib.AddRecordRequiresPassword(app.currentdb), 0)) {
			saveRecordAndThen(3, 0);
		}
	}

	public void newRecord() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		readonly = 0;
		currentrecord = -1;
		// Record -1 loads a new, empty record into the buffer before the controls are rebuilt.
		app.nativeLib.LoadRecordForEditing(app.currentdb, currentrecord);
		showForm();
	}

	/** code is GOTO_FIRST_RECORD .. GOTO_NEXT_RECORD; permission 2 opens the record read-only. */
	public void jumpToRecord(int code) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		jumpto = code;
		int permit = app.nativeLib.EditRecordRequiresPassword(app.currentdb);
		nextisreadonly = permit == 2 ? 1 : 0;
		// Permission 2 jumps at once in read-only mode; 1 asks for the password with reason 8,
		// which on success makes the jump editable.
		if (permit == 2 || permitted(permit, 8)) {
			saveRecordAndThen(4, 0);
		}
	}

	/** -1 (no such record) reloads the current record. */
	public void jumpToRecord3() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		NativeLib lib = app.nativeLib;
		int db = app.currentdb;
		// Worked example: GOTO_NEXT_RECORD on the last record gives -1, so currentrecord stays and
		// the same record is loaded again.
		int whichrecord = jumpto == app.GOTO_FIRST_RECORD ? lib.getFirstRecord(db) : jumpto == app.GOTO_LAST_RECORD ? lib.getLastRecord(db)
				: jumpto == app.GOTO_PREV_RECORD ? lib.getPrevRecord(db, currentrecord) : lib.getNextRecord(db, currentrecord);
		// The old number is kept so a failed decrypt of the new record can go back to it.
		jumpfromrecord = currentrecord;
		if (whichrecord != -1) {
			currentrecord = whichrecord;
		}
		lib.LoadRecordForEditing(db, currentrecord);
		// An encrypted record asks for its password with reason 9; the prompt has no known good
		// password, and donepress checks it by decrypting.
		if (lib.IsRecordEncrypted(db, currentrecord) == 1) {
			passwordwhy = 9;
			showPasswordPrompt(1);
		} else {
			startEditingRecord();
		}
	}

	public void startEditingRecord() {
		// The read-only state chosen for the jump only applies now that the record is decrypted
		// and shown.
		readonly = nextisreadonly;
		showForm();
		showHideButtons();
	}

	void deletePrompt() {
		new AlertDialog.Builder(this).setMessage("Are you sure you want to delete this record?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteRecord();
			}
		}).setNegativeButton("No", null).show();
	}

	public void deleteRecord() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		// an unsaved new record has nothing to delete
		if (currentrecord == -1) {
			setResultOK();
			finish();
		} else if (permitted(app.nativeLib.DeleteRecordRequiresPassword(app.currentdb), 1)) {
			// Reason 1 makes a good password resume with deleteRecord2.
			deleteRecord2();
		}
	}

	public void deleteRecord2() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		// With links, Yes passes 1 to also delete linked records and No passes 0; both delete this
		// record.
		if (app.nativeLib.AnyLinks(app.currentdb) == 1) {
			DialogInterface.OnClickListener linked = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finishDeleteRecord(which == DialogInterface.BUTTON_POSITIVE ? 1 : 0);
				}
			};
			new AlertDialog.Builder(this).setMessage("Would you like to delete the linked records also?")
			.setPositiveButton("Yes", linked).setNegativeButton("No", linked).show();
		} else {
			finishDeleteRecord(0);
		}
	}

	public void finishDeleteRecord(int deletelinked) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		app.nativeLib.DeleteRecord(app.currentdb, currentrecord, deletelinked);
		// -1 tells the caller through setResultOK that the record is gone.
		currentrecord = -1;
		setResultOK();
		finish();
	}

	public void copyRecordToNew() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		// The database holds at most 65000 records, so a copy is refused when it has that many or
		// more.
		if (app.nativeLib.numberOfRecords(app.currentdb) >= 65000) {
			new AlertDialog.Builder(this).setTitle("Error")
			.setMessage("Sorry, You have reached the maximum allowed records for a database!")
			.setNeutralButton("OK", null).show();
		} else if (permitted(app.nativeLib.AddRecordRequiresPassword(app.currentdb), 2)) {
			saveRecordAndThen(1, 0);
		}
	}

	public void emailRecord() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		// Reason 3 makes a good password resume with saveRecordAndThen(2, 0).
		if (permitted(app.nativeLib.ShareDatabaseRequiresPassword(app.currentdb), 3)) {
			saveRecordAndThen(2, 0);
		}
	}

	/** ExportRecord writes HanDBase/temp.txt; 0 sends nothing. */
	public void emailRecord3() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/HanDBase", "temp.txt");
		// A result of 0 means nothing was exported, so no mail opens, but the form still closes
		// below.
		if (app.nativeLib.ExportRecord(app.currentdb, currentrecord, file.getAbsolutePath()) != 0) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, app.nativeLib.getOpenDatabaseName(app.currentdb));
			try {
				FileInputStream is = new FileInputStream(file);
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				is.close();
				// The exported file's bytes become the mail body, decoded with the platform's
				// default charset.
				emailIntent.putExtra(Intent.EXTRA_TEXT, new String(buffer));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			startActivity(Intent.createChooser(emailIntent, "Email Record..."));
		}
		// The form closes after a mail in every case, as a save with aftersave 2 ends here.
		setResultOK();
		finish();
	}

	void editPopups(int field) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		popupfield = field;
		// Reason 4 makes a good password resume with editPopups2.
		if (permitted(app.nativeLib.EditPopupsRequiresPassword(app.currentdb), 4)) {
			editPopups2();
		}
	}

	void editPopups2() {
		Intent myintent = new Intent(this, EditPopupsView.class);
		// The field number goes as a decimal string, like every extra these screens pass.
		myintent.putExtra("com.garnofen.android.handbase.currentfield", Integer.valueOf(popupfield).toString());
		startActivityForResult(myintent, EDIT_POPUPS_SCREEN);
	}

	/** Returns the record number as a string; -1 after a delete or move. */
	public void setResultOK() {
		Intent myintent = new Intent();
		// The caller reads this back as the record to show or, with -1, as no record.
		myintent.putExtra("com.garnofen.android.handbase.currentrecord", Integer.valueOf(currentrecord).toString());
		setResult(RESULT_OK, myintent);
	}

	/** As EditRecordView: encrypts first when asked or when the database wants it. */
	public void saveRecordAndThen(int thenwhat, int forceencrypt) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		// aftersave is stored, not passed, because saveRecord may only run after the password
		// prompt returns.
		aftersave = thenwhat;
		saveActiveField();
		if (forceencrypt == 1 || app.nativeLib.ShouldEncryptRecord(app.currentdb) == 1) {
			// autopassword "ERROR" is the value nestDatabase sets, and it counts as no known
			// password, so the user is asked with reason 5.
			if (app.autopassword[app.currentdb] != null && !app.autopassword[app.currentdb].equals("ERROR")) {
				app.nativeLib.EncryptCurrentRecord(app.currentdb, app.autopassword[app.currentdb]);
				saveRecord();
			} else {
				passwordwhy = 5;
				showPasswordPrompt(1);
			}
		} else {
			saveRecord();
		}
	}

	/** Read-only records are not written; SaveRecord gives a new record its number. */
	public void saveRecord() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		if (readonly == 0) {
			int rc = app.nativeLib.SaveRecord(app.currentdb);
			// -1 from SaveRecord leaves the number as it was.
			if (rc != -1) {
				currentrecord = rc;
			}
		}
		// 0 closes, 1 copies to a new record, 2 mails, 3 starts a new record, 4 jumps, 5 opens the
		// copy or move screen.
		switch (aftersave) {
		case 0:
			setResultOK();
			finish();
			break;
		case 1:
			// the copy is a new record in the editing buffer
			app.nativeLib.copyRecordToNew(app.currentdb);
			// -1 makes the next save store the copy as a new record.
			currentrecord = -1;
			refresh();
			showHideButtons();
			break;
		case 2:
			emailRecord3();
			break;
		case 3:
			newRecord();
			// newRecord rebuilds the form, and the menu is updated for the new record's
			// neighbours.
			showHideButtons();
			break;
		case 4:
			jumpToRecord3();
			break;
		case 5:
			Intent myintent = new Intent(this, CopyMoveToView.class);
			// copyormove and the saved record number go to CopyMoveToView as decimal strings.
			myintent.putExtra("com.garnofen.android.handbase.copyormoverecord", Integer.valueOf(copyormove).toString());
			myintent.putExtra("com.garnofen.android.handbase.copyrecord", Integer.valueOf(currentrecord).toString());
			startActivityForResult(myintent, COPY_MOVE_RECORDS_SCREEN);
			break;
		}
	}

	// **************************
	// Following a field into another database
	// **************************

	/** Link, linked, relationship and DB popup fields, as EditRecordView's presses on them. */
	void follow(int field) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		NativeLib lib = app.nativeLib;
		int db = app.currentdb;
		int type = lib.getFieldType(db, field);
		// The prepare call returns the other database's file name; other field types, and fields
		// with nothing to follow, give "".
		String dbfilename = type == app.LINK_FIELD ? lib.prepareToFollowLink(db, field) : type == app.LINKED_FIELD ? lib.prepareToFollowLinked(db, field)
				: type == app.RELATIONSHIP_FIELD ? lib.prepareToFollowRelationship(db, field) : type == app.DBPOPUP_FIELD ? lib.prepareToFollowDBPopup(db, field) : "";
		if (!dbfilename.equals("")) {
			int rec = type == app.LINK_FIELD ? lib.FollowLink(db) : type == app.LINKED_FIELD ? lib.FollowLinked(db)
					: type == app.RELATIONSHIP_FIELD ? lib.FollowRelationship(db) : lib.FollowDBPopup(db);
			// -1 stops; otherwise the number becomes currentrecord, which onActivityResult loads
			// again once the followed database closes.
			if (rec != -1) {
				currentrecord = rec;
				// The name and file name are kept on the app, so the password prompt can title
				// itself and reason 7 can reopen the file.
				app.openDatabaseName = lib.getDatabaseName(dbfilename);
				app.openFileName = dbfilename;
				// 0 opens at once, 1 asks for the password with reason 7, and any other value
				// refuses.
				int permit = lib.openRequiresPassword(dbfilename);
				if (permit == 0) {
					nestDatabase(dbfilename);
				} else if (permit == 1) {
					passwordwhy = 7;
					showPasswordPrompt(0);
				} else {
					new AlertDialog.Builder(this).setTitle("Error").setMessage("This database is not permitted to be directly opened.")
					.setNeutralButton("OK", null).show();
				}
			}
		}
	}

	public void nestDatabase(String dbfilename) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		int dbref = app.nativeLib.NestDatabase(dbfilename);
		// NestDatabase returns the new slot or -1; the nested slot becomes current until
		// onActivityResult, or a failed decrypt, steps back.
		if (dbref != -1) {
			app.currentdb = dbref;
			// No password is known yet for the nested database, so a save there that must encrypt
			// will ask for one.
			app.autopassword[dbref] = "ERROR";
			// An encrypted database asks for its password with reason 6 before anything of it is
			// shown.
			if (app.nativeLib.IsDatabaseEncrypted(dbref) == 1) {
				passwordwhy = 6;
				showPasswordPrompt(1);
			} else {
				continueNest();
			}
		}
	}

	/**
	 * Shows the followed database: its list, or for JUMP_TO_FORM_IN_OTHER_DB the form otherform on
	 * the matching record (a new one for FORM_NEW_RECORD, or when none matches and the action says
	 * "or create"; without a match otherwise, it steps back).
	 */
	public void continueNest() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		NativeLib lib = app.nativeLib;
		// row is the matching record's position in the filtered list, or -1 when nothing matches.
		int row = lib.PerformRelationalSearch(app.currentdb);
		Intent myintent;
		if (otherform == -1) {
			myintent = new Intent(this, ListViewScreen.class);
			myintent.putExtra("com.garnofen.android.handbase.currentdatabasename", app.openDatabaseName);
			if (row != -1) {
				myintent.putExtra("com.garnofen.android.handbase.searchrec", Integer.valueOf(row).toString());
			}
		} else {
			// Worked example: FORM_NEW_RECORD, or no match, gives rec -1, a new record; otherwise
			// the row becomes a record number.
			int rec = row == -1 || otherrecord == app.FORM_NEW_RECORD ? -1 : lib.getRecordNumberForFilteredRecord(app.currentdb, row);
			// Choices below FORM_NEW_RECORD need a match; without one, or with an unknown form ID,
			// the nested database closes at once.
			if (lib.getFormIndexForID(app.currentdb, otherform) == -1 || (row == -1 && otherrecord < app.FORM_NEW_RECORD)) {
				// Calling the result handler directly closes the nested database and reloads this
				// record, as a return from the list would.
				onActivityResult(LIST_VIEW, RESULT_CANCELED, null);
				return;
			}
			// The record is loaded here because a started FormView does not load one in onCreate.
			lib.LoadRecordForEditing(app.currentdb, rec);
			myintent = new Intent(this, FormView.class);
			myintent.putExtra("com.garnofen.android.handbase.currentrecord", Integer.valueOf(rec).toString());
			myintent.putExtra("com.garnofen.android.handbase.currentform", Integer.valueOf(otherform).toString());
			myintent.putExtra("com.garnofen.android.handbase.readonly", "0");
		}
		startActivityForResult(myintent, LIST_VIEW);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		// currentdb above 0 means a database is nested over this form's; slot 0 is never closed
		// here.
		if (requestCode == LIST_VIEW && app.currentdb > 0) {
			// close the followed database (saved, as its list saves it, when a form of it was shown) and come back to this record
			if (otherform != -1) {
				app.nativeLib.LoadRecordForEditing(app.currentdb, app.NORECORD); // its form was left: no record in edit
				app.nativeLib.saveDatabaseFile(app.currentdb);
			}
			app.nativeLib.CloseDatabase(app.currentdb);
			// Stepping back to the previous slot makes this form's database current again.
			app.currentdb--;
			// The nested screens used the editing buffer, so this form's record is loaded again
			// before it is shown.
			app.nativeLib.LoadRecordForEditing(app.currentdb, currentrecord);
			refresh();
		} else if (requestCode == EDIT_POPUPS_SCREEN) {
			refresh();
		} else if ((requestCode == COPY_MOVE_RECORDS_SCREEN && resultCode == RESULT_OK) || requestCode == DETAILS_SCREEN) {
			if (requestCode == DETAILS_SCREEN) {
				setResult(resultCode, data);
			} else {
				// a move leaves no record to show
				if (copyormove == 1) {
					currentrecord = -1;
				}
				setResultOK();
			}
			finish();
		}
	}

	// **************************
	// Passwords
	// **************************

	public void showPasswordPrompt(int forencrypt) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		// The password is that of app.openFileName, the file the prompt is titled with.
		dbpw = app.nativeLib.getDatabasePassword(app.openFileName);
		PasswordDialog getPW = new PasswordDialog(this);
		getPW.setTitle(app.openDatabaseName);
		// For encryption the dialog gets a prompt and no good password; otherwise setGoodPassword
		// gives the dialog the password to check against.
		if (forencrypt == 1) {
			getPW.setPasswordPrompt("Enter Encryption Password");
		} else {
			getPW.setGoodPassword(dbpw);
		}
		getPW.setDoneListener(passwordClose);
		getPW.show();
	}

	/** The reasons of EditRecordView's password prompt. */
	public PasswordDialog.OnDoneButtonListener passwordClose = new PasswordDialog.OnDoneButtonListener() {
		public void donepress(String password, int cancelled) {
			HanDBaseApp app = (HanDBaseApp) getApplication();
			int db = app.currentdb;
			// good only matters for the reasons handled in the final switch; 5, 6 and 9 test the
			// password themselves.
			boolean good = password.equals(dbpw);
			if (passwordwhy == 5) {
				// A cancel still saves the record, without encrypting it.
				if (cancelled == 0) {
					app.autopassword[db] = password;
					app.nativeLib.EncryptCurrentRecord(db, password);
				}
				saveRecord();
			} else if (passwordwhy == 6) {
				// -1 is a wrong password; 1 or 2 also keep the password for later saves, and any
				// other result goes on without keeping it.
				int rc = app.nativeLib.DecryptDatabase(db, password);
				if (rc == -1) {
					// the nested database closes again and the form is back on its own
					app.nativeLib.CloseDatabase(app.currentdb--);
					new AlertDialog.Builder(FormView.this).setTitle("Error").setMessage("Password does not properly decrypt this data.  Please Try again.")
					.setNeutralButton("OK", null).show();
				} else {
					if (rc == 1 || rc == 2) {
						app.autopassword[db] = password;
					}
					continueNest();
				}
			} else if (passwordwhy == 9) {
				int rc = 0;
				if (cancelled == 0) {
					// Only 1 counts as decrypted; any other result, or a cancel, leaves rc not 1
					// and goes back below.
					rc = app.nativeLib.DecryptCurrentRecord(db, password);
					if (rc == 1) {
						app.autopassword[db] = password;
						startEditingRecord();
					} else {
						new AlertDialog.Builder(FormView.this).setTitle("Error").setMessage("Password does not decrypt record.")
						.setNeutralButton("OK", null).show();
					}
				}
				if (rc != 1) {
					// cancelled or not decrypted: the form stays on the record it shows, decrypted again
					// when the jump's save encrypted it
					currentrecord = jumpfromrecord;
					app.nativeLib.LoadRecordForEditing(db, currentrecord);
					app.nativeLib.DecryptCurrentRecord(db, app.autopassword[db]);
				}
			} else if (good) {
				// Each reason resumes the step that asked: 0 new record, 1 delete, 2 copy to new,
				// 3 mail, 4 popups, 7 open the followed database, 8 an editable jump.
				switch (passwordwhy) {
				case 0: saveRecordAndThen(3, 0); break;
				case 1: deleteRecord2(); break;
				case 2: saveRecordAndThen(1, 0); break;
				case 3: saveRecordAndThen(2, 0); break;
				case 4: editPopups2(); break;
				case 7: nestDatabase(app.openFileName); break;
				case 8: nextisreadonly = 0; saveRecordAndThen(4, 0); break;
				}
			}
		}
	};

	// **************************
	// Menu: the form's standard buttons and EditRecordView's record actions
	// **************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept so showHideButtons can update it after every record change.
		getMenuInflater().inflate(R.menu.formactionmenu, menu);
		actionmenu = menu;
		showHideButtons();
		return super.onCreateOptionsMenu(menu);
	}

	/** OK, New, Delete and Cancel as the form shows them; previous and next where there are such records. */
	public void showHideButtons() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		NativeLib lib = app.nativeLib;
		int db = app.currentdb;
		if (actionmenu != null) {
			actionmenu.findItem(R.id.saverecord).setVisible(lib.formShowOKButton(db, form) == 1);
			actionmenu.findItem(R.id.addrecord).setVisible(lib.formShowNewButton(db, form) == 1);
			actionmenu.findItem(R.id.deleterecord).setVisible(lib.formShowDeleteButton(db, form) == 1);
			actionmenu.findItem(R.id.cancelrecord).setVisible(lib.formShowCancelButton(db, form) == 1);
			// Next and previous only show when such a record exists from the current one.
			actionmenu.findItem(R.id.nextrecord).setVisible(lib.isNextRecord(db, currentrecord) == 1);
			actionmenu.findItem(R.id.prevrecord).setVisible(lib.isPrevRecord(db, currentrecord) == 1);
			// Saving as PDF is always hidden on this screen.
			actionmenu.findItem(R.id.saverecordaspdf).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		int id = item.getItemId();
		// Every menu item first writes the focused field, so saves, copies and mails see its text.
		saveActiveField();
		if (id == R.id.deleterecord) {
			deletePrompt();
		} else if (id == R.id.emailrecord) {
			emailRecord();
		} else if (id == R.id.copyrecordtonew) {
			copyRecordToNew();
		} else if (id == R.id.copyrecordto || id == R.id.moverecordto) {
			// The menu sets copyormove to 1 for a move, the value onActivityResult tests.
			copyormove = id == R.id.moverecordto ? 1 : 0;
			saveRecordAndThen(5, 0);
		} else if (id == R.id.encryptrecord) {
			// Forcing encryption makes saveRecordAndThen encrypt even when the database does not
			// ask for it.
			saveRecordAndThen(0, 1);
		} else if (id == R.id.saverecord) {
			saveRecordAndThen(0, 0);
		} else if (id == R.id.cancelrecord) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (id == R.id.addrecord) {
			newRecordClick();
		} else if (id == R.id.prevrecord && app.nativeLib.isPrevRecord(app.currentdb, currentrecord) == 1) {
			jumpToRecord(app.GOTO_PREV_RECORD);
		} else if (id == R.id.nextrecord && app.nativeLib.isNextRecord(app.currentdb, currentrecord) == 1) {
			jumpToRecord(app.GOTO_NEXT_RECORD);
		}
		return super.onOptionsItemSelected(item);
	}

	/** The controls are built again for the new screen size; the focused field's text is kept first. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The focused field is written before showForm nulls editing and rebuilds the controls.
		saveActiveField();
		showForm();
	}

	@Override
	public void onBackPressed() {
		// Back saves and closes just as the OK button does.
		saveRecordAndThen(0, 0);
	}

	@Override
	protected void onPause() {
		((HanDBaseApp) getApplication()).logPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		((HanDBaseApp) getApplication()).logResume();
		super.onResume();
	}
}
