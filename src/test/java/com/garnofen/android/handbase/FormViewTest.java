/*
 * Drives FormView in Robolectric against the Orders database, which is built through NativeLib.
 * setUp creates the file, reopens it, and defines its fields, popup entries and two forms. Its
 * control() calls fix the index each test uses as f.views[i]. Most tests seed records through
 * NativeLib, open the form as the list screen does with open(), act with clicks or tap(), and read
 * results back with cell() or the record being edited. Some tests rewrite a Main control's actions
 * with actions() before opening the form. Adding or moving a control in setUp shifts every index
 * used below.
 */
package com.garnofen.android.handbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/** Records added and edited through a start form, and the rules FormView rests on. */
@RunWith(RobolectricTestRunner.class)
public class FormViewTest {
	HanDBaseApp app;
	NativeLib nl;
	/**
	 * Form indexes from createNewForm; actions and intents name forms by the ID from getFormIDs
	 * instead.
	 */
	int db, main, notes;

	/** Database Orders (Name text, Color popup, Done check box, Due date, Qty whole number) and its forms Main (start form) and Notes. */
	@Before
	public void setUp() {
		app = (HanDBaseApp) RuntimeEnvironment.getApplication();
		nl = app.nativeLib;
		File dir = new File(Environment.getExternalStorageDirectory(), "HanDBase");
		dir.mkdirs();
		String path = new File(dir, "Orders.pdb").getAbsolutePath();
		// The database is created in a slot, written to Orders.pdb and closed, then opened again
		// from that file with openHanDBaseDatabase.
		int slot = nl.createNewDatabase("Orders");
		nl.setNewDatabaseFileName(slot, path);
		nl.saveDatabaseFile(slot);
		nl.CloseDatabase(slot);
		// currentdb shares the slot with db, so later checks of app.currentdb show whether a
		// linked database took over.
		db = app.currentdb = nl.openHanDBaseDatabase(path);
		app.openFileName = path;
		app.openDatabaseName = "Orders";
		String[] names = { "Name", "Color", "Done", "Due", "Qty" };
		int[] types = { 1, 4, 5, 8, 2 };
		// Field f takes names[f] and types[f], so the two arrays must keep the same length and
		// order.
		for (int f = 0; f < 5; f++) {
			nl.setFieldName(db, f, names[f]);
			nl.setFieldType(db, f, types[f]);
		}
		// Entries go in as red then blue, so list position 0 is red and 1 is blue; the popup and
		// ListBox clicks below rely on that order.
		nl.AddPopup(db, 1, -1, "red");
		nl.AddPopup(db, 1, 0, "blue");
		nl.UpdateMasterHeader(db);
		main = nl.createNewForm(db);
		nl.setFormName(db, main, "Main");
		nl.setFormDimensions(db, main, 160, 160);
		// Main is the desktop start form for both new and existing records, which is why open()
		// lands on Main either way.
		nl.setStartFormDesktopNewRecord(db, main, 1);
		nl.setStartFormDesktopEditRecord(db, main, 1);
		notes = nl.createNewForm(db);
		nl.setFormName(db, notes, "Notes");
		// The trailing numbers are each control's index in Main, given by creation order; tests
		// reach the views by them.
		control(main, app.FIELD_RSC, 10, 0, "", -1);                         // 0
		control(main, app.POPUP_TRIG_RSC, 30, 1, "", -1);                    // 1
		control(main, app.CHECKBOX_RSC, 50, 2, "Done", -1);                  // 2
		control(main, app.POPUP_TRIG_RSC, 70, 3, "", -1);                    // 3
		int label = control(main, app.LABEL_RSC, 100, 4, "", -1);            // 4: Qty, shown when Done
		// The label's resource is fetched, changed and written back; with these three slots set,
		// view 4 stays hidden until Done is ticked, as newRecordThroughTheStartForm checks.
		int[] r = nl.getFormResource(db, main, label);
		r[11] = 1;
		r[13] = 2;
		r[24] = 2;
		nl.setFormResource(db, main, label, r);
		// The button is on field 4 too, so ADD_ONE changes Qty and the label above shows the new
		// value.
		control(main, app.BUTTON_RSC, 120, 4, "+1", app.ADD_ONE);            // 5: on Qty
		control(main, app.TAB_RSC, 140, -1, "Notes", app.JUMP_TO_FORM);      // 6
		control(main, app.BUTTON_RSC, 140, -1, "Save", app.SAVE_CLOSE);      // 7
		// Notes numbers its controls separately: its tab is view 0 and its list, on Color, is view
		// 1.
		control(notes, app.TAB_RSC, 10, -1, "Main", app.RETURN_TO_FORM);    // 0
		control(notes, app.LIST_RSC, 30, 1, "", -1);                         // 1
	}

	/** A control made through the engine at (10, y) 60x12, on field ds, with one action (a jump goes to Notes). */
	int control(int form, int type, int y, int ds, String caption, int action) {
		int c = nl.createFormItem(db, form, type);
		int[] r = nl.getFormResource(db, form, c);
		// Slots 2 to 5 are x, y, width and height, and slot 10 is the field, or -1 for none; a
		// list is 60 high, any other control 12.
		r[2] = 10; r[3] = y; r[4] = 60; r[5] = type == app.LIST_RSC ? 60 : 12; r[10] = ds;
		nl.setFormResource(db, form, c, r);
		nl.setFormResourceCaption(db, form, c, caption);
		// Every control gets the Notes ID as its argument, by ID and not index; in
		// followUpRunsOnlyAfterAnActionThatAllowsIt the six slots act as two triples of action,
		// argument and option, the second a follow-up.
		nl.setFormResourceActions(db, form, c, new int[] { action, nl.getFormIDs(db)[notes], 0, 0, -1, 0 });
		return c;
	}

	/**
	 * Replaces all actions of Main's control c; the tests call it before open(), or between taps
	 * on an open form.
	 */
	void actions(int c, int... a) {
		nl.setFormResourceActions(db, main, c, a);
	}

	<T extends Activity> T start(Class<T> c, Intent i) {
		// setup() runs create, start and resume, so the returned activity has already built its
		// views.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** FormView as ListViewScreen opens it: New, or a tap on row `row`. */
	FormView open(int row) {
		Intent i = new Intent(app, ListViewScreen.class);
		i.putExtra("com.garnofen.android.handbase.currentdatabasename", "Orders");
		ListViewScreen list = start(ListViewScreen.class, i);
		// A negative row presses New; otherwise the row is clicked with a view from the adapter.
		// Either way the list must start FormView for a result with code 8, and the intent is
		// launched here by hand.
		if (row < 0) {
			list.findViewById(R.id.newrecordbutton).performClick();
		} else {
			ListView lv = list.getListView();
			lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		}
		ShadowActivity.IntentForResult form = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(FormView.class.getName(), form.intent.getComponent().getClassName());
		assertEquals(8, form.requestCode);
		return start(FormView.class, form.intent);
	}

	/** a finger down and up on a custom drawn control */
	void tap(FormView f, int c) {
		// The controls are custom drawn, so a down and up pair at (1, 1) inside the view is sent
		// instead of performClick. Idling the main looper runs whatever the tap posted, so callers
		// can check its effect at once.
		View v = f.views[c];
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
	}

	String cell(int row, int f) {
		// Reads saved data from the engine's filtered record list, not the record being edited.
		return nl.getStringValueOfFieldInFilteredRecord(db, row, f);
	}

	String text(FormView f, int c) {
		return ((TextView) f.views[c]).getText().toString();
	}

	@Test
	public void newRecordThroughTheStartForm() {
		FormView f = open(-1);
		assertEquals("Main", f.getTitle().toString());
		EditText name = (EditText) f.views[0];
		name.requestFocusFromTouch();
		name.setText("Ann");
		f.views[1].performClick();                       // popup trigger: the Color list
		// The popup window's content holds the Color list as its first child.
		ListView popup = (ListView) ((ViewGroup) f.popup.findViewById(android.R.id.content)).getChildAt(0);
		// Position 1 is blue, the second entry added in setUp.
		popup.performItemClick(null, 1, 1);
		assertEquals("blue", text(f, 1));
		f.views[3].performClick();                       // popup trigger of a date: its picker
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 11 is December and the trigger shows 12/24/2026.
		d.updateDate(2026, 11, 24);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("12/24/2026", text(f, 3));
		// Qty's label stays hidden while Done is unticked.
		assertEquals(View.INVISIBLE, f.views[4].getVisibility());
		((CheckBox) f.views[2]).performClick();
		assertEquals(View.VISIBLE, f.views[4].getVisibility());
		// Save finishes with RESULT_OK and returns the saved record's index, 0 for the first
		// record of an empty database.
		tap(f, 7);                                       // Save
		assertTrue(f.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		assertEquals("0", shadowOf(f).getResultIntent().getStringExtra("com.garnofen.android.handbase.currentrecord"));
		assertEquals("Ann", cell(0, 0));
		assertEquals("blue", cell(0, 1));
		// A ticked check box is stored as 1.
		assertEquals("1", cell(0, 2));
		assertEquals("12/24/2026", cell(0, 3));
	}

	@Test
	public void existingRecordWithItsButtonsAndTabs() {
		// LoadRecordForEditing with -1 starts a new record; SaveRecord then writes it as row 0.
		nl.LoadRecordForEditing(db, -1);
		nl.setStringValueOfFieldBeingEdited(db, 0, "Bob");
		nl.setStringValueOfFieldBeingEdited(db, 1, "red");
		nl.setStringValueOfFieldBeingEdited(db, 2, "1");
		nl.SaveRecord(db);
		FormView f = open(0);
		assertEquals("Bob", text(f, 0));
		assertTrue(((CheckBox) f.views[2]).isChecked());
		// Each tap adds one to the empty Qty, so two taps give 2, shown by the label on view 4.
		tap(f, 5);                                       // +1 on Qty, shown by the label
		tap(f, 5);
		assertEquals("2", text(f, 4));
		tap(f, 6);                                       // tab: jump to Notes
		assertEquals("Notes", f.getTitle().toString());
		ListBox list = (ListBox) f.views[1];
		// The Notes list is on Color, so the saved red is checked at position 0; clicking position
		// 1 picks blue.
		assertEquals(0, list.getCheckedItemPosition());   // red
		list.performItemClick(null, 1, 1);
		tap(f, 0);                                       // tab: back to Main
		// Back on Main the Color trigger shows the value picked on Notes, before any save.
		assertEquals("blue", text(f, 1));
		// The menu save writes both the new Color and the two +1 steps into row 0.
		shadowOf(f).clickMenuItem(R.id.saverecord);
		assertEquals("blue", cell(0, 1));
		assertEquals("2", cell(0, 4));
	}

	@Test
	public void scaleFactorWithACommaOrNoNumber() {
		// FormPropertiesView edits whichever form this index names.
		app.whichformbeingedited = main;
		for (String typed : new String[] { "1,5", "x" }) {
			FormPropertiesView p = start(FormPropertiesView.class, new Intent(app, FormPropertiesView.class));
			((EditText) p.findViewById(R.id.desktopscalefactor)).setText(typed);
			p.findViewById(R.id.btnOK).performClick();
			// Expected scale is screen width over Main's 160 width, times the factor: "1,5" is
			// read as 1.5 and "x" falls back to 1. On a 320 px screen that gives 2 * 1.5 = 3, and
			// the tab's SIZEFACTOR is twice that, 6.
			float s = app.getResources().getDisplayMetrics().widthPixels / 160f * (typed.equals("x") ? 1 : 1.5f);
			// A fresh form is opened each round, so each newly saved factor is used.
			assertEquals(2 * s, ((CustomTab) open(-1).views[6]).SIZEFACTOR, 0.001f);
		}
	}

	@Test
	public void followUpRunsOnlyAfterAnActionThatAllowsIt() {
		nl.LoadRecordForEditing(db, -1);
		nl.setStringValueOfFieldBeingEdited(db, 0, "Old");
		nl.SaveRecord(db);
		// CREATE_RECORD leaves the old record saved as it was and starts a new one. Its follow-up
		// still runs, so Qty takes the caption "+1", read as 1.
		actions(5, app.CREATE_RECORD, -1, 0, app.SET_TO_CAPTION, -1, 0);   // new record, then Qty = "+1"
		// The tab's follow-up CLEAR would empty Name; the second half checks that it does not run
		// after a jump.
		actions(6, app.JUMP_TO_FORM, nl.getFormIDs(db)[notes], 0, app.CLEAR, -1, 0);
		int[] r = nl.getFormResource(db, main, 6);
		r[10] = 0;                                                         // the tab would clear Name
		nl.setFormResource(db, main, 6, r);
		FormView f = open(0);
		tap(f, 5);
		// -1 means the form now holds an unsaved new record.
		assertEquals(-1, f.currentrecord);
		assertEquals("Old", cell(0, 0));
		assertEquals("", nl.getStringValueOfFieldBeingEdited(db, 0));
		assertEquals("1", nl.getStringValueOfFieldBeingEdited(db, 4));
		// Typed into the new record's buffer so that a clear by the tab would show.
		nl.setStringValueOfFieldBeingEdited(db, 0, "New");
		tap(f, 6);
		assertEquals("Notes", f.getTitle().toString());
		assertEquals("New", nl.getStringValueOfFieldBeingEdited(db, 0));
	}

	@Test
	public void recordNavigationButtons() {
		for (String n : new String[] { "A", "B", "C" }) {
			nl.LoadRecordForEditing(db, -1);
			nl.setStringValueOfFieldBeingEdited(db, 0, n);
			nl.SaveRecord(db);
		}
		// Starts on row 1, B; last, previous, first and next then give C, B, A, B.
		FormView f = open(1);
		int[] codes = { app.GOTO_LAST_RECORD, app.GOTO_PREV_RECORD, app.GOTO_FIRST_RECORD, app.GOTO_NEXT_RECORD };
		String[] shown = { "C", "B", "A", "B" };
		for (int k = 0; k < 4; k++) {
			// Each round puts another navigation action on button 5 of the open form before
			// tapping it.
			actions(5, codes[k], -1, 0, 0, -1, 0);
			tap(f, 5);
			assertEquals(shown[k], text(f, 0));
		}
	}

	@Test
	public void cancellingThePasswordOfAnEncryptedNextRecordStaysOnThisOne() {
		// Name is marked encrypted, and only record B is encrypted, with key k, before it is
		// saved.
		nl.setFieldEncrypted(db, 0, 1);
		nl.setEncryptionMode(db, 2);
		for (String n : new String[] { "A", "B" }) {
			nl.LoadRecordForEditing(db, -1);
			nl.setStringValueOfFieldBeingEdited(db, 0, n);
			if (n.equals("B")) nl.EncryptCurrentRecord(db, "k");
			nl.SaveRecord(db);
		}
		FormView f = open(0);
		// Moving to B asks for its password; Cancel must leave the form on record 0 with A still
		// loaded.
		shadowOf(f).clickMenuItem(R.id.nextrecord);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		assertEquals(0, f.currentrecord);
		assertEquals("A", nl.getStringValueOfFieldBeingEdited(db, 0));
	}

	@Test
	public void aWrongPasswordForAnEncryptedLinkedDatabaseStepsBack() {
		// A sixth field, type 10, is linked to a database named Items.
		nl.setFieldType(db, 5, 10);
		nl.setOtherDatabaseName(db, 5, "Items");
		int c = nl.createNewDatabase("Items");
		nl.setFieldEncrypted(c, 0, 1);
		nl.setEncryptionMode(c, 0);
		nl.LoadRecordForEditing(c, -1);
		nl.setStringValueOfFieldBeingEdited(c, 0, "Pen");
		nl.SaveRecord(c);
		// Items holds one record and is encrypted with pw, then saved into the HanDBase folder and
		// closed, so the form must open it from that file.
		nl.EncryptDatabase(c, "pw");
		nl.setNewDatabaseFileName(c, new File(Environment.getExternalStorageDirectory(), "HanDBase/Items.pdb").getPath());
		nl.saveDatabaseFile(c);
		nl.CloseDatabase(c);
		FormView f = open(-1);
		// follow(5) is expected to bring up the password dialog read next.
		f.follow(5);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editPassword)).setText("bad");
		d.findViewById(R.id.btnOK).performClick();
		// After the wrong password the app is back on Orders in slot 0, and the name for slot 1 is
		// cleared.
		assertEquals(0, app.currentdb);
		assertEquals("", nl.getOpenDatabaseName(1));
	}

	@Test
	public void copyAndDeleteButtons() {
		nl.LoadRecordForEditing(db, -1);
		nl.setStringValueOfFieldBeingEdited(db, 0, "Ann");
		nl.SaveRecord(db);
		// Button 5 copies the record into a new one, and button 7 deletes the record.
		actions(5, app.COPY_REC_NEW, -1, 0, 0, -1, 0);
		actions(7, app.DELETE_RECORD, -1, 0, 0, -1, 0);
		FormView f = open(0);
		tap(f, 5);
		// The copy is unsaved (-1) but carries Ann over.
		assertEquals(-1, f.currentrecord);
		assertEquals("Ann", text(f, 0));
		shadowOf(f).clickMenuItem(R.id.saverecord);
		// Saving the copy gives two records; row 1, the copy, is then opened and deleted.
		assertEquals(2, nl.numberOfRecords(db));
		f = open(1);
		tap(f, 7);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("-1", shadowOf(f).getResultIntent().getStringExtra("com.garnofen.android.handbase.currentrecord"));
		assertEquals(1, nl.numberOfRecords(db));
	}

	@Test
	public void jumpToAFormOfTheLinkedDatabase() {
		nl.setFieldName(db, 5, "Items");
		nl.setFieldType(db, 5, 10);
		nl.setOtherDatabaseName(db, 5, "Items");
		// Field 5 links Orders to Items; Items field 1, set below, links back to Orders field 5.
		nl.setOtherDatabaseField(db, 5, 1);
		int c = nl.createNewDatabase("Items");
		nl.setFieldName(c, 0, "Item");
		nl.setFieldType(c, 0, 1);
		nl.setFieldName(c, 1, "Order");
		nl.setFieldType(c, 1, 11);
		nl.setOtherDatabaseName(c, 1, "Orders");
		nl.setOtherDatabaseField(c, 1, 5);
		nl.setNewDatabaseFileName(c, new File(Environment.getExternalStorageDirectory(), "HanDBase/Items.pdb").getPath());
		nl.saveDatabaseFile(c);
		// Items gets one form with a text control on Item; its ID, read before closing, is what
		// the jump names.
		int itemform = nl.createNewForm(c);
		int[] r = nl.getFormResource(c, itemform, nl.createFormItem(c, itemform, app.FIELD_RSC));
		r[10] = 0;
		nl.setFormResource(c, itemform, 0, r);
		nl.saveForms(c);
		int id = nl.getFormIDs(c)[itemform];
		nl.CloseDatabase(c);
		// Button 5 jumps to that form on the first matching Items record, or creates one when none
		// match.
		actions(5, app.JUMP_TO_FORM_IN_OTHER_DB, id, app.FIRST_MATCHING_RECORD_OR_CREATE, 0, -1, 0);
		r = nl.getFormResource(db, main, 5);
		// Button 5 is moved onto the link field, so the jump follows that link.
		r[10] = 5;
		nl.setFormResource(db, main, 5, r);
		FormView f = open(-1);
		((EditText) f.views[0]).setText("Ann");
		f.views[0].requestFocusFromTouch();
		tap(f, 5);                                       // no item yet: a new one in the Items form
		// The jump makes Items, in slot 1, the current database and starts FormView on a new
		// record (-1) of the Items form.
		assertEquals(1, app.currentdb);
		ShadowActivity.IntentForResult item = shadowOf(f).getNextStartedActivityForResult();
		assertEquals("-1", item.intent.getStringExtra("com.garnofen.android.handbase.currentrecord"));
		assertEquals(String.valueOf(id), item.intent.getStringExtra("com.garnofen.android.handbase.currentform"));
		FormView i = start(FormView.class, item.intent);
		((EditText) i.views[0]).setText("Pen");
		i.views[0].requestFocusFromTouch();
		shadowOf(i).clickMenuItem(R.id.saverecord);
		// Handing back the item form's result returns the app to Orders; by then the order itself
		// has been saved as row 0.
		shadowOf(f).receiveResult(item.intent, Activity.RESULT_OK, shadowOf(i).getResultIntent());
		assertEquals(0, app.currentdb);
		assertEquals("Ann", cell(0, 0));
		// The Items record now matches, so the second tap opens record 0 with Pen loaded in slot
		// 1.
		tap(f, 5);                                       // now the order's item
		assertEquals("0", shadowOf(f).getNextStartedActivityForResult().intent.getStringExtra("com.garnofen.android.handbase.currentrecord"));
		assertEquals("Pen", nl.getStringValueOfFieldBeingEdited(1, 0));
	}

	@Test
	public void valueActionsOnTheRecordBeingEdited() {
		nl.LoadRecordForEditing(db, -1);
		// A third argument of 0 sets the value and 1 appends, giving "ab" then "abé"; Backspace
		// drops the single character é, leaving "ab".
		assertEquals(1, nl.SetOrAppendValue(db, 0, 0, "ab"));
		assertEquals(1, nl.SetOrAppendValue(db, 0, 1, "é"));
		assertEquals(1, nl.BackspaceValue(db, 0));
		assertEquals("ab", nl.getStringValueOfFieldBeingEdited(db, 0));
		// From no value, a step back lands on the last popup entry, blue; a step forward from blue
		// wraps to red.
		assertEquals(1, nl.AdjustFieldValue(db, 1, -1, 0));               // no value: back to the last entry
		assertEquals("blue", nl.getStringValueOfFieldBeingEdited(db, 1));
		nl.AdjustFieldValue(db, 1, 1, 0);                                  // wraps
		assertEquals("red", nl.getStringValueOfFieldBeingEdited(db, 1));
		// A one-day step from 12/31/2026 crosses into 1/1/2027.
		nl.setDateValueOfFieldBeingEdited(db, 3, 12, 31, 2026);
		nl.AdjustFieldValue(db, 3, 1, 0);
		assertEquals("1/1/2027", nl.getStringValueOfFieldBeingEdited(db, 3));
		assertEquals(0, nl.AdjustFieldValue(db, 3 + 50, 1, 0));            // an unused field takes nothing
		// Clearing a check box leaves 0, not an empty value.
		assertEquals(1, nl.ClearValue(db, 2));
		assertEquals("0", nl.getStringValueOfFieldBeingEdited(db, 2));
		assertEquals(0, nl.BackspaceValue(db, 3));                         // dates have no characters
	}

	@Test
	public void controlsScaleToTheScreenAndHonourReadOnly() {
		nl.LoadRecordForEditing(db, -1);
		Intent i = new Intent(app, FormView.class);
		i.putExtra("com.garnofen.android.handbase.currentrecord", "-1");
		i.putExtra("com.garnofen.android.handbase.currentform", String.valueOf(nl.getFormIDs(db)[main]));
		i.putExtra("com.garnofen.android.handbase.readonly", "1");
		FormView f = start(FormView.class, i);
		// Main is 160 units wide, so each unit becomes width/160 pixels; on a 480 px screen s is 3
		// and button 5 sits at 30, 360 with width 180.
		float s = f.getResources().getDisplayMetrics().widthPixels / 160f;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) f.views[5].getLayoutParams();
		assertEquals(Math.round(10 * s), lp.leftMargin);
		assertEquals(Math.round(120 * s), lp.topMargin);
		assertEquals(Math.round(60 * s), lp.width);
		assertEquals(2 * s, ((CustomTab) f.views[6]).SIZEFACTOR, 0.001f);   // tab text as large as a button's
		// Read-only: the text field takes no focus, the check box is disabled, and tapping +1
		// leaves Qty empty.
		assertFalse(f.views[0].isFocusable());
		assertFalse(f.views[2].isEnabled());
		tap(f, 5);
		assertEquals("", nl.getStringValueOfFieldBeingEdited(db, 4));
	}
}
