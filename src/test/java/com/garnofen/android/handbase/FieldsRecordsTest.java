/*
 * Robolectric tests drive the app's screens and its native database engine against one database
 * file per test. setUp builds an empty database, saves and closes it, then reopens it by path and
 * points the app's current-database fields at the new handle. The helpers define fields, add
 * records through the engine's edit buffer, start screens in touch mode and read values back by
 * filtered row. Tests fall into field-setup screens, record-editing screens and engine rules
 * checked with direct calls. reopen saves, closes and opens again, so values are also checked
 * after a round trip through the file.
 */
package com.garnofen.android.handbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

/** Fields and records through the screens, and the engine rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FieldsRecordsTest {
	/**
	 * Screens started by the tests read the current database from this shared object, so open()
	 * has to set its fields before any screen starts.
	 */
	HanDBaseApp app;
	NativeLib nl;
	String path;
	/**
	 * Engine handle from openHanDBaseDatabase; each reopen replaces it, so earlier values of it
	 * must not be reused.
	 */
	int db;

	@Before
	public void setUp() {
		// Each test builds its own database in setUp, so tests do not share records or fields in
		// the engine.
		app = (HanDBaseApp) RuntimeEnvironment.getApplication();
		nl = app.nativeLib;
		File dir = new File(Environment.getExternalStorageDirectory(), "HanDBase");
		dir.mkdirs();
		path = new File(dir, "Fields.pdb").getAbsolutePath();
		// The file name is set before the first save, and the assertion expects saveDatabaseFile
		// to return 1 on success.
		int slot = nl.createNewDatabase("Fields");
		nl.setNewDatabaseFileName(slot, path);
		assertEquals(1, nl.saveDatabaseFile(slot));
		// The creation slot is closed and the file is opened again by path, so every test works on
		// a handle obtained the same way reopen obtains one.
		nl.CloseDatabase(slot);
		open();
	}

	/**
	 * Keeps the app's current handle, file name and database name in step with db; list() passes
	 * openDatabaseName on to the list screen.
	 */
	void open() {
		db = nl.openHanDBaseDatabase(path);
		app.currentdb = db;
		app.openFileName = path;
		app.openDatabaseName = nl.getDatabaseName(path);
	}

	void reopen() {
		assertEquals(1, nl.saveDatabaseFile(db));
		nl.CloseDatabase(db);
		open();
	}

	/**
	 * Sets the name and type straight in the engine; unlike EditFieldView, no conversion check is
	 * made, so existing values are not converted.
	 */
	void field(int f, String name, int type) {
		nl.setFieldName(db, f, name);
		nl.setFieldType(db, f, type);
	}

	/**
	 * Loading record -1 starts a new record in the edit buffer; null entries leave that field's
	 * default in place, and the SaveRecord result is passed back unchecked.
	 */
	int addRecord(String... values) {
		nl.LoadRecordForEditing(db, -1);
		for (int f = 0; f < values.length; f++)
			if (values[f] != null) nl.setStringValueOfFieldBeingEdited(db, f, values[f]);
		return nl.SaveRecord(db);
	}

	/**
	 * The row is a position in the filtered record list, so after a delete the later rows move up
	 * by one.
	 */
	String cell(int row, int f) {
		return nl.getStringValueOfFieldInFilteredRecord(db, row, f);
	}

	/** starts a screen in touch mode with nothing focused, as a finger leaves it */
	<T extends Activity> T start(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		a.getWindow().getDecorView().requestFocusFromTouch();
		if (a.getCurrentFocus() != null) a.getCurrentFocus().clearFocus();
		return a;
	}

	/**
	 * Returns the intent the activity most recently started, or null if it started none;
	 * Robolectric removes it from the queue, so a second call gives the next one.
	 */
	Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** EditRecordView as ListViewScreen opens it: the record is loaded first. */
	EditRecordView editRecord(int rec) {
		nl.LoadRecordForEditing(db, rec);
		Intent i = new Intent(app, EditRecordView.class);
		i.putExtra("com.garnofen.android.handbase.currentrecord", String.valueOf(rec));
		i.putExtra("com.garnofen.android.handbase.readonly", "0");
		return start(EditRecordView.class, i);
	}

	void menu(EditRecordView v, int id) {
		// Builds a bare menu item carrying only the id and hands it to the handler, then runs
		// posted work so the result of the action is visible.
		v.onOptionsItemSelected(new ActionMenuItem(v, 0, id, 0, 0, ""));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Confirms the newest alert dialog and then runs the work it posts.
	 */
	void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** the screen a button of the database properties opens */
	Intent fromProperties(int button) {
		DBPropertiesView p = start(DBPropertiesView.class, new Intent(app, DBPropertiesView.class));
		p.findViewById(button).performClick();
		return next(p);
	}

	EditFieldView editField(int f) {
		// The field editor takes its field from this app field, so the field must be set before
		// the screen starts.
		app.whichfieldbeingedited = f;
		return start(EditFieldView.class, new Intent(app, EditFieldView.class));
	}

	/** types into a record field as a finger would: touch mode, focus, text */
	void type(EditText t, String s) {
		t.requestFocusFromTouch();
		t.setText(s);
	}

	/**
	 * Spinner selection listeners fire from posted messages, so a setSelection change reaches the
	 * engine only after the looper has run.
	 */
	void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	void ok(Activity a) {
		a.findViewById(R.id.btnOK).performClick();
		ShadowLooper.idleMainLooper();
	}

	ListViewScreen list() {
		Intent i = new Intent(app, ListViewScreen.class);
		i.putExtra("com.garnofen.android.handbase.currentdatabasename", app.openDatabaseName);
		return start(ListViewScreen.class, i);
	}

	// ---- fields ----

	@Test
	public void fieldListShowsEachFieldAndOpensItsEditor() {
		// Field 1 becomes a float field, which the list must show as "Float".
		field(1, "Price", 3);
		EditFieldsView v = start(EditFieldsView.class, fromProperties(R.id.fields));
		ListView lv = (ListView) v.findViewById(R.id.fieldlist);
		// The list has a fixed 100 rows, so undefined field slots are listed too.
		assertEquals(100, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("Price", ((android.widget.TextView) row.findViewById(R.id.fieldname)).getText().toString());
		assertEquals("Float", ((android.widget.TextView) row.findViewById(R.id.fieldtype)).getText().toString());
		// A click on row 1 must record field 1 as the field being edited before EditFieldView
		// opens.
		lv.performItemClick(row, 1, 1);
		assertEquals(EditFieldView.class.getName(), next(v).getComponent().getClassName());
		assertEquals(1, app.whichfieldbeingedited);
	}

	@Test
	public void nameAndTypeAFieldConvertingItsValues() {
		// "12" converts to an integer and "apple" does not, so the type change has to ask for
		// confirmation.
		addRecord("12");
		addRecord("apple");
		EditFieldView v = editField(0);
		((EditText) v.findViewById(R.id.fieldname)).setText("Count");
		((Spinner) v.findViewById(R.id.fieldtype)).setSelection(2);
		settle();
		ok(v);
		yes(); // "Can't Switch these Field Types without data loss.  Continue?"
		assertTrue(v.isFinishing());
		assertEquals("Count", nl.getFieldName(db, 0));
		assertEquals("Integer", nl.getFieldTypeString(db, 0));
		reopen();
		assertEquals(2, nl.getFieldType(db, 0));
		// After the reload the convertible value keeps its number and the non-numeric one is left
		// empty.
		assertEquals("12", cell(0, 0));
		assertEquals("", cell(1, 0));
	}

	@Test
	public void visibilityExportWidthAndMaximumCharacters() {
		EditFieldView v = editField(0);
		((CheckBox) v.findViewById(R.id.visibleCheck)).setChecked(false);
		((CheckBox) v.findViewById(R.id.exportCheck)).setChecked(false);
		((SeekBar) v.findViewById(R.id.fieldwidthbar)).setProgress(120);
		((EditText) v.findViewById(R.id.maxchars)).setText("5");
		ok(v);
		assertEquals(0, nl.isFieldVisible(db, 0));
		assertEquals(0, nl.isFieldExportable(db, 0));
		assertEquals(120, nl.getFieldWidth(db, 0));
		// A maximum of 5 characters cuts "abcdefgh" down to "abcde" as soon as it is written into
		// the edit buffer.
		assertEquals(5, nl.getFieldsTextMaxSize(db, 1)[0]);
		assertEquals(0, nl.getFieldsVisible(db)[0]);
		nl.LoadRecordForEditing(db, -1);
		nl.setStringValueOfFieldBeingEdited(db, 0, "abcdefgh");
		assertEquals("abcde", nl.getStringValueOfFieldBeingEdited(db, 0));
	}

	@Test
	public void defaultValuesFillANewRecord() {
		// Field 1 is used as a check box field, so the record screen gives it a check box in
		// checks.
		field(1, "Done", 5);
		EditFieldView v = editField(0);
		((RadioButton) v.findViewById(R.id.usestaticdefaultvalue)).setChecked(true);
		((EditText) v.findViewById(R.id.defaultvaluetext)).setText("Hello");
		ok(v);
		v = editField(1);
		((CheckBox) v.findViewById(R.id.defaultvaluecheckbox)).setChecked(true);
		ok(v);
		// Defaults are applied when a new record is loaded, so the blank record shows "Hello" and
		// a ticked box without any typing.
		EditRecordView e = editRecord(-1);
		assertEquals("Hello", e.fieldvalueedits[0].getText().toString());
		assertTrue(e.checks[1].isChecked());
	}

	@Test
	public void floatDecimalPlaces() {
		// Float values show two places by default ("1.50" in the rules tests); with three places,
		// 2.5 must show as "2.500".
		field(0, "Price", 3);
		addRecord("2.5");
		EditFieldView v = editField(0);
		((RadioButton) v.findViewById(R.id.threeplaces)).setChecked(true);
		ok(v);
		assertEquals(3, nl.getNumberOfDecimalPlaces(db, 0));
		assertEquals("2.500", cell(0, 0));
	}

	@Test
	public void editPopupListFromTheFieldEditor() {
		field(0, "Color", 4);
		EditFieldView fv = editField(0);
		fv.findViewById(R.id.editpopups).performClick();
		Intent i = next(fv);
		assertEquals(EditPopupsView.class.getName(), i.getComponent().getClassName());
		EditPopupsView v = start(EditPopupsView.class, i);
		// Each value goes in through the add dialog, leaving the order Red, Blue, Dark.
		for (String s : new String[] { "Red", "Blue", "Dark" }) {
			v.findViewById(R.id.newpopup).performClick();
			EditPopupDialog d = (EditPopupDialog) ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.editPopup)).setText(s);
			d.findViewById(R.id.btnOK).performClick();
		}
		// Selecting index 2 (Dark) and moving it right makes it a child of Blue, the value just
		// above it.
		v.showHideButtons(2);
		v.findViewById(R.id.moveright).performClick(); // "Dark" under "Blue"
		// Sorting orders the top-level values (Blue before Red) and keeps Dark directly under Blue
		// at level 1; the display list indents a child by three spaces.
		v.findViewById(R.id.sortpopups).performClick();
		assertEquals("Blue", v.popupvaluesarr[0]);
		assertEquals("Dark", v.popupvaluesarr[1]);
		assertEquals(1, v.popuplevelsarr[1]);
		assertEquals("Red", v.popupvaluesarr[2]);
		assertEquals("   Dark", v.popuplist.get(1));
	}

	@Test
	public void popupChoiceAppendsToText() {
		field(0, "Tags", 1);
		nl.AddPopup(db, 0, -1, "red");
		nl.AddPopup(db, 0, 0, "blue");
		EditFieldView v = editField(0);
		((RadioButton) v.findViewById(R.id.popupsappend)).setChecked(true);
		ok(v);
		assertEquals(1, nl.popupsAppend(db, 0));
		EditRecordView e = editRecord(-1);
		e.popupbuttons[0].performClick();
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.popuplist);
		// Each pick reopens the popup dialog; choosing row 0 and then row 1 builds "red blue",
		// joined by a single space.
		lv.performItemClick(null, 0, 0);
		e.popupbuttons[0].performClick();
		lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.popuplist);
		lv.performItemClick(null, 1, 1);
		assertEquals("red blue", e.fieldvalueedits[0].getText().toString());
	}

	@Test
	public void reorderFieldsAndPickQuickSearchField() {
		field(1, "Second", 1);
		EditFieldOrderView v = start(EditFieldOrderView.class, fromProperties(R.id.fieldorder));
		// Selecting position 1 and moving it up puts field 1 first, and the engine's field order
		// changes at once, not on OK.
		v.showHideButtons(1);
		v.findViewById(R.id.moveup).performClick();
		assertEquals("Second", v.orderedfieldlist.get(0));
		assertEquals(1, nl.getFieldNums(db)[0]);
		((Spinner) v.findViewById(R.id.quicksearchfield)).setSelection(2);
		settle();
		assertEquals(1, nl.getQuickSearchField(db));
	}

	@Test
	public void columnWidthFromListHeader() {
		field(1, "Second", 1);
		ListViewScreen v = list();
		// The column header of field 1 is looked up by view id 1.
		View header = v.findViewById(1);
		header.performClick();
		SeekBar bar = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.fieldwidthbar);
		// A field that has never been resized starts at width 80.
		assertEquals(80, bar.getProgress());
		// The listener is called directly with fromUser set to true; the new width is stored while
		// the bar moves, with no OK step.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
		assertEquals(40, nl.getFieldWidth(db, 1));
		assertEquals(40, nl.getFieldWidths(db)[1]);
	}

	@Test
	public void setValueToATimeKeepsItsSeconds() {
		field(1, "At", 9);
		addRecord("a");
		// The set-value screen writes one value into field 1 of the records, here the single
		// record "a".
		app.setvaluetowhichfield = 1;
		SetValueToView v = start(SetValueToView.class, new Intent(app, SetValueToView.class));
		v.findViewById(R.id.setpopupto).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		SecondsTimePicker tp = (SecondsTimePicker) d.findViewById(R.id.mytimepicker);
		// Hour 13 with minute 5 and second 9 must read back as "1:05:09 PM", so the seconds
		// survive the 12-hour display.
		tp.setCurrentHour(13);
		tp.setCurrentMinute(5);
		tp.setCurrentSecond(9);
		d.findViewById(R.id.btnOK).performClick();
		ok(v);
		assertEquals("1:05:09 PM", cell(0, 1));
	}

	/** a fast drag past the end of a list wider than its view (350 in 300) stops at the end */
	@Test
	public void aWideListScrollsToItsEndAndNoFurther() {
		ScrollingListView s = new ScrollingListView(app);
		s.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		s.layout(0, 0, 300, 400);
		// A drag of 80 pixels would go past the end; the furthest scroll is 350 - 300 = 50, so the
		// list stops there.
		s.onScroll(null, null, 80, 0);
		assertEquals(50, s.getScrollX());
	}

	// ---- records ----

	@Test
	public void addRecordFromTheList() {
		ListViewScreen v = list();
		// The new-record button starts the edit screen with record "-1", which the edit screen
		// treats as a blank record.
		v.findViewById(R.id.newrecordbutton).performClick();
		Intent i = next(v);
		assertEquals("-1", i.getStringExtra("com.garnofen.android.handbase.currentrecord"));
		EditRecordView e = start(EditRecordView.class, i);
		type(e.fieldvalueedits[0], "First");
		// Saving from the menu stores the text typed into the first field as the only record.
		menu(e, R.id.saverecord);
		assertEquals(1, nl.numberOfRecords(db));
		assertEquals("First", cell(0, 0));
	}

	@Test
	public void openARecordFromTheList() {
		addRecord("Alpha");
		addRecord("Beta");
		ListViewScreen v = list();
		ListView lv = v.getListView();
		// A tap on list row 1 opens record "1", and the list title shows it as the second of two
		// records.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		Intent i = next(v);
		assertEquals("1", i.getStringExtra("com.garnofen.android.handbase.currentrecord"));
		EditRecordView e = start(EditRecordView.class, i);
		assertEquals("Beta", e.fieldvalueedits[0].getText().toString());
		assertEquals("Fields   (2/2)", v.getTitle().toString());
		// With the edit permission set to view only, the next tap opens the record read-only, so
		// its values show in labels instead of edit boxes.
		nl.setAccessPermission(db, 2, 3); // edit: view only
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		i = next(v);
		assertEquals("1", i.getStringExtra("com.garnofen.android.handbase.readonly"));
		e = start(EditRecordView.class, i);
		assertEquals("Alpha", e.fieldvaluelabels[0].getText().toString());
	}

	@Test
	public void editEveryKindOfFieldAndSaveSurvivesReopen() {
		// Fields 1 to 5 get integer, float and several other types; the test then types into the
		// first four and checks all five after a reload.
		field(1, "Qty", 2);
		field(2, "Price", 3);
		field(3, "Memo", 12);
		field(4, "Id", 6);
		field(5, "Part", 13);
		addRecord("x");
		EditRecordView e = editRecord(0);
		type(e.fieldvalueedits[0], "Widget");
		type(e.fieldvalueedits[1], "-7");
		// A decimal comma is accepted on entry and stored with a point, so "3,25" reads back as
		// "3.25".
		type(e.fieldvalueedits[2], "3,25");
		type(e.fieldvalueedits[3], "line one\nline two");
		menu(e, R.id.saverecord);
		reopen();
		assertEquals("Widget", cell(0, 0));
		assertEquals("-7", cell(0, 1));
		assertEquals("3.25", cell(0, 2));
		assertEquals("line one\nline two", cell(0, 3));
		// Field 4 is never typed into; the first record gets the value "1" there by itself.
		assertEquals("1", cell(0, 4));
		e = editRecord(0);
		// That field is shown as a label, not as an edit box.
		assertEquals("1", e.fieldvaluelabels[4].getText().toString());
	}

	@Test
	public void pickANestedPopupValue() {
		field(0, "Place", 4);
		nl.AddPopup(db, 0, -1, "Europe");
		// Promoting the second value makes Paris a child of Europe; Asia is added afterwards as
		// another value.
		nl.AddPopup(db, 0, 0, "Paris");
		nl.PromotePopupValue(db, 0, 1);
		nl.AddPopup(db, 0, 0, "Asia");
		EditRecordView e = editRecord(-1);
		// An unset popup field shows "No Value" on its button.
		assertEquals("No Value", e.fieldbuttons[0].getText().toString());
		e.fieldbuttons[0].performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) d.findViewById(R.id.popuplist);
		// A value with children is listed with " >", and choosing it swaps the dialog list to the
		// children, so row 0 becomes Paris.
		assertEquals("Europe >", lv.getAdapter().getItem(0));
		lv.performItemClick(null, 0, 0);
		assertEquals("Paris", lv.getAdapter().getItem(0));
		lv.performItemClick(null, 0, 0);
		assertEquals("Paris", e.fieldbuttons[0].getText().toString());
		// The stored choice is Paris's index in the flat popup list, which is 1.
		assertEquals(1, nl.getPopupIndexOfFieldBeingEdited(db, 0));
	}

	@Test
	public void aFullPopupListInAFormStillEndsWithNoValueAndEditPopups() {
		field(0, "Place", 4);
		// Fills the field up to the app's popup limit.
		for (int i = 0; i < app.DEFINE_MAX_POPUPS; i++) nl.AddPopup(db, 0, -1, "p" + i);
		nl.LoadRecordForEditing(db, -1);
		ListBox l = new ListBox(app);
		l.setFieldNumber(0);
		l.setApplication(app);
		// Even with the list full, the form list box adds "No Value" and "Edit Popups.." after all
		// stored values, at indexes limit and limit + 1.
		assertEquals("No Value", l.popuplist.get(app.DEFINE_MAX_POPUPS));
		assertEquals("Edit Popups..", l.popuplist.get(app.DEFINE_MAX_POPUPS + 1));
	}

	@Test
	public void pickADateAndATime() {
		field(1, "Day", 8);
		field(2, "At", 9);
		EditRecordView e = editRecord(-1);
		assertEquals("No Date", e.fieldbuttons[1].getText().toString());
		e.fieldbuttons[1].performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((DatePicker) d.findViewById(R.id.mydatepicker)).updateDate(2026, 2, 14);
		d.findViewById(R.id.btnOK).performClick();
		assertArrayEquals(new int[] { 3, 14, 2026 }, nl.getDateValueOfFieldBeingEdited(db, 1));
		e.fieldbuttons[2].performClick();
		d = ShadowDialog.getLatestDialog();
		SecondsTimePicker tp = (SecondsTimePicker) d.findViewById(R.id.mytimepicker);
		tp.setCurrentHour(13);
		tp.setCurrentMinute(5);
		tp.setCurrentSecond(9);
		d.findViewById(R.id.btnOK).performClick();
		// The time comes back as 24-hour hour, minute and second, and is shown later in 12-hour
		// form.
		assertArrayEquals(new int[] { 13, 5, 9 }, nl.getTimeValueOfFieldBeingEdited(db, 2));
		menu(e, R.id.saverecord);
		assertEquals("3/14/2026", cell(0, 1));
		assertEquals("1:05:09 PM", cell(0, 2));
	}

	@Test
	public void drawInAnImageField() {
		field(1, "Sign", 7);
		EditRecordView e = editRecord(-1);
		DrawView dv = e.signatures[1];
		long t = SystemClock.uptimeMillis();
		// One stroke of down, move and up is drawn into the image field's view before the record
		// is saved.
		dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 50, 0));
		dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 80, 0));
		menu(e, R.id.saverecord);
		// The saved record is loaded again, so the image is read from storage, not from the view.
		nl.LoadRecordForEditing(db, 0);
		byte[] img = nl.getImageValueOfFieldBeingEdited(db, 1);
		int ink = 0;
		for (byte b : img) ink += b;
		// The stored image is 16000 bytes; a byte sum above 20 shows the stroke left marks in it.
		assertEquals(16000, img.length);
		assertTrue(ink > 20);
	}

	@Test
	public void tickACheckBoxInTheRecordAndInTheList() {
		field(1, "Done", 5);
		addRecord("a");
		EditRecordView e = editRecord(0);
		// A click flips the record's check box; the save stores it as "1".
		e.checks[1].performClick();
		menu(e, R.id.saverecord);
		assertEquals("1", cell(0, 1));
		ListViewScreen v = list();
		ListView lv = v.getListView();
		View row = lv.getAdapter().getView(0, null, lv);
		// The list row's check box is found by a tag built from the field number and the row, here
		// 1 and 0.
		CheckBox box = (CheckBox) row.findViewWithTag("1,0");
		// Clicking it in the list writes "0" straight to the record, with no save step.
		box.performClick();
		assertEquals("0", cell(0, 1));
	}

	@Test
	public void nextAndPreviousRecord() {
		addRecord("one");
		addRecord("two");
		EditRecordView e = editRecord(0);
		// The first record has no record before it, so isPrevRecord returns 0.
		assertEquals(0, nl.isPrevRecord(db, 0));
		menu(e, R.id.nextrecord);
		assertEquals(1, e.currentrecord);
		assertEquals("two", e.fieldvalueedits[0].getText().toString());
		menu(e, R.id.prevrecord);
		assertEquals("one", e.fieldvalueedits[0].getText().toString());
	}

	@Test
	public void turningTheScreenKeepsTheRecordMovedTo() {
		addRecord("one");
		addRecord("two");
		EditRecordView e = editRecord(0);
		menu(e, R.id.nextrecord);
		// A configuration change must not send the screen back to the record it was opened with.
		e.onConfigurationChanged(e.getResources().getConfiguration());
		assertEquals(1, e.currentrecord);
		assertEquals("two", e.fieldvalueedits[0].getText().toString());
	}

	@Test
	public void newRecordFromTheEditScreen() {
		EditRecordView e = editRecord(-1);
		type(e.fieldvalueedits[0], "first");
		// The add menu item saves the current record and then loads a blank one, so the screen
		// ends on record -1 with empty fields.
		menu(e, R.id.addrecord);
		assertEquals(1, nl.numberOfRecords(db));
		assertEquals(-1, e.currentrecord);
		assertEquals("", e.fieldvalueedits[0].getText().toString());
	}

	@Test
	public void duplicateARecord() {
		addRecord("orig");
		EditRecordView e = editRecord(0);
		// The copy keeps the original values in the edit buffer; saving it appends a new record
		// and leaves record 0 unchanged.
		menu(e, R.id.copyrecordtonew);
		assertEquals("orig", e.fieldvalueedits[0].getText().toString());
		type(e.fieldvalueedits[0], "copy");
		menu(e, R.id.saverecord);
		assertEquals(2, nl.numberOfRecords(db));
		assertEquals("orig", cell(0, 0));
		assertEquals("copy", cell(1, 0));
	}

	@Test
	public void deleteOnAnUnsavedCopyKeepsTheOriginal() {
		addRecord("orig");
		EditRecordView e = editRecord(0);
		menu(e, R.id.copyrecordtonew);
		// The copy was never saved, so deleting it removes nothing stored and the screen closes.
		menu(e, R.id.deleterecord);
		yes();
		assertEquals(1, nl.numberOfRecords(db));
		assertEquals("orig", cell(0, 0));
		assertTrue(e.isFinishing());
	}

	@Test
	public void deleteARecord() {
		addRecord("a");
		addRecord("b");
		EditRecordView e = editRecord(0);
		// Deleting record 0 moves "b" up to row 0.
		menu(e, R.id.deleterecord);
		yes();
		assertEquals(1, nl.numberOfRecords(db));
		assertEquals("b", cell(0, 0));
		assertTrue(e.isFinishing());
	}

	@Test
	public void deleteAllRecordsFromTheList() {
		addRecord("a");
		addRecord("b");
		ListViewScreen v = list();
		shadowOf(v).clickMenuItem(R.id.deleterecords);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 2 of the delete dialog empties the database, so the total count and the in-range
		// count both drop to 0.
		shadowOf(d).clickOnItem(2);
		assertEquals(0, nl.numberOfRecords(db));
		assertEquals(0, nl.numberOfRecordsInRange(db));
	}

	@Test
	public void showOrHideTheCalendar() {
		field(1, "Day", 8);
		EditRecordView e = editRecord(-1);
		e.fieldbuttons[1].performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		Button b = (Button) d.findViewById(R.id.btnShowCalendar);
		// The calendar setting lives in the app object; the button flips it and its label follows
		// the new value.
		int before = app.showcalendar;
		b.performClick();
		assertNotEquals(before, app.showcalendar);
		assertEquals(app.showcalendar == 1 ? "Hide Calendar" : "Show Calendar", b.getText().toString());
	}

	// ---- rules ----

	@Test
	public void valuesAreStoredAndShownPerType() {
		field(1, "N", 2);
		field(2, "F", 3);
		field(3, "C", 5);
		// Each value is converted on save: "12x" keeps its leading digits, "1,5" becomes a float
		// with two places, and "yes" leaves the check box field at "0".
		addRecord("abc", "12x", "1,5", "yes");
		assertEquals("12", cell(0, 1));
		assertEquals("1.50", cell(0, 2));
		assertEquals("0", cell(0, 3));
		nl.LoadRecordForEditing(db, 0);
		// Clearing an integer field gives an empty string, not "0".
		nl.setStringValueOfFieldBeingEdited(db, 1, "");
		assertEquals("", nl.getStringValueOfFieldBeingEdited(db, 1));
	}

	@Test
	public void uniqueNumbersFollowCreationAndSurviveDeletes() {
		field(1, "Id", 6);
		addRecord("a");
		addRecord("b");
		nl.LoadRecordForEditing(db, -1);
		// Records a and b take unique numbers 1 and 2; the new edit buffer already shows 3.
		assertEquals("3", nl.getStringValueOfFieldBeingEdited(db, 1));
		nl.DeleteRecord(db, 0, 0);
		// That buffer was never saved, yet c still gets 3, and deleting the record with 1 does not
		// free that number for reuse.
		addRecord("c");
		assertEquals("2", cell(0, 1));
		assertEquals("3", cell(1, 1));
	}

	@Test
	public void defaultsFromThePreviousRecordAndDates() {
		field(1, "Added", 8);
		field(2, "Copy", 1);
		// Field 1 is set to default to today's date, and field 2 to take field 0's value from the
		// previous record.
		nl.setDefaultValueDate(db, 1, 1);
		nl.setDefaultValueField(db, 2, 0);
		addRecord("first");
		nl.LoadRecordForEditing(db, -1);
		// The new record copies "first" from the record saved before it.
		assertEquals("first", nl.getStringValueOfFieldBeingEdited(db, 2));
		java.util.Calendar c = java.util.Calendar.getInstance();
		assertArrayEquals(new int[] { c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH), c.get(java.util.Calendar.YEAR) },
				nl.getDateValueOfFieldBeingEdited(db, 1));
	}

	@Test
	public void popupTreeKeepsChildrenWithTheirParent() {
		nl.AddPopup(db, 0, -1, "b");
		nl.AddPopup(db, 0, 0, "b2");
		nl.PromotePopupValue(db, 0, 1);
		// "a" goes in after "b" and its child, at index 2.
		nl.AddPopup(db, 0, 0, "a"); // after "b" and its child
		assertEquals("a", nl.getPopupValuesForField(db, 0)[2]);
		// Sorting moves whole groups: "a" comes first, and "b2" stays right after "b" at level 1.
		nl.SortPopups(db, 0);
		assertEquals("a", nl.getPopupValuesForField(db, 0)[0]);
		assertEquals("b2", nl.getPopupValuesForField(db, 0)[2]);
		assertEquals(1, nl.getPopupLevelsForField(db, 0)[2]);
		// Deleting index 1 ("b") leaves two values, and "b2" drops to level 0.
		nl.DeletePopup(db, 0, 1); // "b" goes, "b2" moves up a level
		assertEquals(2, nl.getNumPopupsForField(db, 0));
		assertEquals(0, nl.getPopupLevelsForField(db, 0)[1]);
	}

	@Test
	public void recordNumbersCloseUpAfterDeletes() {
		for (String s : new String[] { "a", "b", "c", "d" }) addRecord(s);
		// Deleting row 1 ("b") moves "c" to row 1 and "d" to row 2.
		nl.DeleteRecord(db, 1, 0);
		assertEquals("c", cell(1, 0));
		// getNextRecord goes from row 1 to row 2 and returns -1 after the last row.
		assertEquals(2, nl.getNextRecord(db, 1));
		assertEquals(-1, nl.getNextRecord(db, 2));
		// With these arguments DeleteRecords removes nothing and returns 0; with a first argument
		// of 0 it removes all three remaining records.
		assertEquals(0, nl.DeleteRecords(db, 1, 0));
		assertEquals(3, nl.DeleteRecords(db, 0, 0));
	}

	@Test
	public void typeConversionAsksOnlyWhenDataWouldBeLost() {
		addRecord("5");
		// While the only value is "5", switching to type 2 returns 2 and switching to type 1
		// returns 1.
		assertEquals(2, nl.canSwitchToFieldType(db, 0, 2));
		assertEquals(1, nl.canSwitchToFieldType(db, 0, 1));
		addRecord("5.5");
		// Once "5.5" is present, an integer switch returns 0, the case that makes the field editor
		// ask before converting.
		assertEquals(0, nl.canSwitchToFieldType(db, 0, 2));
		assertEquals(2, nl.canSwitchToFieldType(db, 0, 3));
		// The values are converted first and the type is set afterwards, so "5.5" is shown as a
		// two-place float.
		nl.convertField(db, 0, 3, 0);
		nl.setFieldType(db, 0, 3);
		assertEquals("5.50", cell(1, 0));
		// Field 1 has no name, type or values here, and its switch to type 8 returns 1.
		assertEquals(1, nl.canSwitchToFieldType(db, 1, 8));
		assertEquals(0, nl.tryingToConvertEncryptedField(db, 0, 1));
	}
}
