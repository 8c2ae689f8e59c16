/*
 * Tests links between two databases, Parent and Child, through the engine and the record, list,
 * field, copy and preference screens. setUp writes both files and wires Child's field 1 and
 * Parent's field 1 to each other. It also points Parent's fields 2 and 3 at Child fields in one
 * group, makes field 4 a relationship matched on the name, and adds the parents Ann and Bob. open
 * loads a database as the home screen does, following a link nests the other database in the next
 * slot, and back hands the nested list's result to the record screen. The tests then expect that
 * slot closed and slot 0 current again.
 */
package com.garnofen.android.handbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

/** Links between databases through the screens, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
	static final int NAME = 0, KIDS = 1, PICK = 2, OWNER = 3, LAST = 4;   // Parent's fields
	static final int LINKED = 1, CHILDOWNER = 2;                           // Child's fields (0 is its name)
	HanDBaseApp app;
	NativeLib nl;
	String parent, child;

	@Before
	public void setUp() {
		app = (HanDBaseApp) RuntimeEnvironment.getApplication();
		nl = app.nativeLib;
		// Child is made first; each file is saved and closed, then reopened alone to set its link
		// fields and saved again.
		child = make("Child", 1, 11, 1);
		parent = make("Parent", 1, 10, 14, 14, 16);
		int c = open(child);
		// Child's field 1 and Parent's field 1 point at each other, which the link and
		// linked-field tests follow in both directions.
		nl.setOtherDatabaseName(c, LINKED, "Parent");
		nl.setOtherDatabaseField(c, LINKED, KIDS);
		close(c);
		int p = open(parent);
		nl.setOtherDatabaseName(p, KIDS, "Child");
		nl.setOtherDatabaseField(p, KIDS, LINKED);
		// NAME supplies the value a child shows in its linked field, as "Anna" and "Bob" in the
		// tests.
		nl.setShowValueFromField(p, KIDS, NAME);
		for (int f = PICK; f <= LAST; f++) nl.setOtherDatabaseName(p, f, "Child");
		nl.setOtherDatabaseField(p, PICK, 0);
		nl.setOtherDatabaseField(p, OWNER, CHILDOWNER);
		// PICK and OWNER share group 1, so picking a child for PICK also fills OWNER from that
		// same child.
		nl.setGroupNumber(p, PICK, 1);
		nl.setGroupNumber(p, OWNER, 1);
		// LAST matches Parent's NAME against Child's CHILDOWNER and shows the matching child's
		// field 0; which-record 1 asks for the last match.
		nl.setRelatedFieldThisDatabase(p, LAST, NAME);
		nl.setOtherDatabaseField(p, LAST, CHILDOWNER);
		nl.setOtherDatabaseShowField(p, LAST, 0);
		nl.setShowValueFromWhichRecord(p, LAST, 1);
		add(p, "Ann");
		add(p, "Bob");
		close(p);
	}

	/**
	 * Creates a database with fields named F0, F1 and so on, saves it under the HanDBase folder
	 * and closes it, returning the file path that open expects.
	 */
	String make(String name, int... types) {
		File dir = new File(Environment.getExternalStorageDirectory(), "HanDBase");
		dir.mkdirs();
		String path = new File(dir, name + ".pdb").getAbsolutePath();
		int s = nl.createNewDatabase(name);
		for (int f = 0; f < types.length; f++) {
			nl.setFieldName(s, f, "F" + f);
			nl.setFieldType(s, f, types[f]);
		}
		nl.setNewDatabaseFileName(s, path);
		close(s);
		return path;
	}

	/** opens a database as the home screen does: slot 0 is the current database */
	int open(String path) {
		int s = nl.openHanDBaseDatabase(path);
		app.currentdb = s;
		app.openFileName = path;
		app.openDatabaseName = nl.getDatabaseName(path);
		return s;
	}

	void close(int s) {
		// Saving must report 1 before the slot is closed.
		assertEquals(1, nl.saveDatabaseFile(s));
		nl.CloseDatabase(s);
	}

	/**
	 * Null values are skipped, leaving that field as the engine filled it, such as the link field
	 * of a nested child; returns SaveRecord's result.
	 */
	int add(int s, String... values) {
		nl.LoadRecordForEditing(s, -1);
		for (int f = 0; f < values.length; f++)
			if (values[f] != null) nl.setStringValueOfFieldBeingEdited(s, f, values[f]);
		return nl.SaveRecord(s);
	}

	/** a child of parent record rec, added as the nested child list adds it */
	void addChild(int rec, String name, String owner) {
		// Opens parent and nests Child behind record rec's KIDS link; FollowLink must report rec,
		// and the child is added in the nested slot, which is closed before the parent.
		int p = open(parent);
		nl.LoadRecordForEditing(p, rec);
		String path = nl.prepareToFollowLink(p, KIDS);
		assertEquals(rec, nl.FollowLink(p));
		int c = nl.NestDatabase(path);
		add(c, name, null, owner);
		close(c);
		close(p);
	}

	<T extends Activity> T start(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		// Idling the main looper lets work posted during setup finish before the test looks at the
		// screen.
		ShadowLooper.idleMainLooper();
		return a;
	}

	EditRecordView editRecord(int rec) {
		// The record is loaded in the current database before the screen is built, and its index
		// and a read-only flag of "0" go in as extras.
		nl.LoadRecordForEditing(app.currentdb, rec);
		Intent i = new Intent(app, EditRecordView.class);
		i.putExtra("com.garnofen.android.handbase.currentrecord", String.valueOf(rec));
		i.putExtra("com.garnofen.android.handbase.readonly", "0");
		return start(EditRecordView.class, i);
	}

	ListViewScreen list() {
		Intent i = new Intent(app, ListViewScreen.class);
		// The list is titled by the database name that open stored.
		i.putExtra("com.garnofen.android.handbase.currentdatabasename", app.openDatabaseName);
		return start(ListViewScreen.class, i);
	}

	/** taps a field's button in the record; returns the nested list it started */
	Intent follow(EditRecordView e, android.view.View button) {
		button.performClick();
		ShadowLooper.idleMainLooper();
		Intent i = shadowOf(e).getNextStartedActivity();
		assertEquals(ListViewScreen.class.getName(), i.getComponent().getClassName());
		return i;
	}

	/** the nested list closed: EditRecordView gets its result */
	void back(EditRecordView e, Intent nested) {
		// Delivers RESULT_OK to the record screen as the nested list does when it closes.
		shadowOf(e).receiveResult(nested, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
	}

	void tapRow(ListViewScreen v, int row) {
		ListView lv = v.getListView();
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		ShadowLooper.idleMainLooper();
	}

	void button(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Fills the password dialog and taps its OK; the looper is idled before so the dialog exists,
	 * and after so its result is handled.
	 */
	void type(String pw) {
		ShadowLooper.idleMainLooper();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editPassword)).setText(pw);
		d.findViewById(R.id.btnOK).performClick();
		ShadowLooper.idleMainLooper();
	}

	String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	void select(Activity a, int id, int pos) {
		((Spinner) a.findViewById(id)).setSelection(pos);
		ShadowLooper.idleMainLooper();
	}

	// ---- screens ----

	@Test
	public void connectFieldsToAnotherDatabaseAndItsFields() {
		int p = open(parent);
		// Field 5 is past the five fields setUp created, so this configures a new field from
		// scratch.
		app.whichfieldbeingedited = 5;
		EditFieldView v = start(EditFieldView.class, new Intent(app, EditFieldView.class));
		// Spinner position 16 is stored as type code 16, as the assertion after OK confirms.
		select(v, R.id.fieldtype, 16);
		select(v, R.id.otherdbname, 0);           // "Child" (Child.pdb sorts first)
		select(v, R.id.otherdbfield, CHILDOWNER);
		assertEquals("F2", ((Spinner) v.findViewById(R.id.otherdbfield)).getSelectedItem());
		select(v, R.id.relatedfieldthisdatabase, NAME);
		select(v, R.id.showfromotherdatabase, 0);
		((RadioButton) v.findViewById(R.id.lastmatchingrecord)).setChecked(true);
		v.findViewById(R.id.btnOK).performClick();
		assertEquals(16, nl.getFieldType(p, 5));
		assertEquals("Child", nl.getOtherDatabaseName(p, 5));
		assertEquals(CHILDOWNER, nl.getOtherDatabaseField(p, 5));
		assertEquals(NAME, nl.getRelatedFieldThisDatabase(p, 5));
		assertEquals(1, nl.showValueFromWhichRecord(p, 5));
		// Reopening the screen for PICK shows its saved link and group, and a new group number
		// typed in is stored on OK.
		app.whichfieldbeingedited = PICK;
		v = start(EditFieldView.class, new Intent(app, EditFieldView.class));
		assertEquals("Child", ((Spinner) v.findViewById(R.id.otherdbname)).getSelectedItem());
		assertEquals("1", ((EditText) v.findViewById(R.id.group)).getText().toString());
		((EditText) v.findViewById(R.id.group)).setText("7");
		v.findViewById(R.id.btnOK).performClick();
		assertEquals(7, nl.getGroupNumber(p, PICK));
	}

	@Test
	public void pickARecordForADbPopupFillsItsGroup() {
		int c = open(child);
		// Kid1 belongs to Ann and Kid2 to Bob through CHILDOWNER.
		add(c, "Kid1", null, "Ann");
		add(c, "Kid2", null, "Bob");
		close(c);
		open(parent);
		EditRecordView e = editRecord(1);
		Intent nested = follow(e, e.popupbuttons[PICK]);
		// Following the popup nests Child in slot 1 and makes it current.
		assertEquals(1, app.currentdb);
		add(1, "Kid3", null, "Cy");                            // added in the list before the pick
		ListViewScreen v = start(ListViewScreen.class, nested);
		// Row 1 is Kid2; tapping it picks that record and closes the list.
		tapRow(v, 1);
		assertTrue(v.isFinishing());
		back(e, nested);
		assertEquals(0, app.currentdb);
		// PICK gets Kid2, and OWNER, in the same group, gets Kid2's owner Bob.
		assertEquals("Kid2", e.fieldvalueedits[PICK].getText().toString());
		assertEquals("Bob", e.fieldvalueedits[OWNER].getText().toString());
		close(0);
		// The record added while nested was kept in Child's file, giving three records.
		assertEquals(3, nl.numberOfRecords(open(child)));
	}

	@Test
	public void anEncryptedNestedDatabaseNeedsItsPasswordAndAWrongOneStepsBack() {
		int c = open(child);
		// Child's field 0 is marked encrypted before the database itself is encrypted with a
		// password.
		nl.setFieldEncrypted(c, 0, 1);
		nl.setEncryptionMode(c, 0);
		add(c, "Kid1");
		nl.EncryptDatabase(c, "pw");
		close(c);
		open(parent);
		EditRecordView e = editRecord(0);
		e.popupbuttons[PICK].performClick();
		type("bad");
		// A wrong password leaves slot 0 current and slot 1 empty, so the button can be tapped
		// again.
		assertEquals("Password does not properly decrypt this data.  Please Try again.", message());
		assertEquals(0, app.currentdb);
		assertEquals("", nl.getOpenDatabaseName(1));
		e.popupbuttons[PICK].performClick();
		type("pw");
		// With the right password the nested list starts and the encrypted value reads back in
		// slot 1.
		assertEquals(ListViewScreen.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Kid1", nl.getStringValueOfFieldInFilteredRecord(1, 0, 0));
	}

	@Test
	public void followALinkToItsChildrenAndAddOne() {
		// Tom is a child of Bob, record 1.
		addChild(1, "Tom", null);
		open(parent);
		EditRecordView e = editRecord(0);
		// Focus first, then text, so the screen treats the name as edited; the rename is not saved
		// before following.
		e.fieldvalueedits[NAME].requestFocus();
		e.fieldvalueedits[NAME].setText("Anna");
		Intent nested = follow(e, e.fieldbuttons[KIDS]);
		assertEquals(1, app.currentdb);
		ListViewScreen v = start(ListViewScreen.class, nested);
		// The title counts shown and total records: filtered for Anna, 0 of Child's 1 record show.
		assertEquals("Child   (0/1)", v.getTitle().toString());  // Bob's Tom is not Anna's
		v.findViewById(R.id.newrecordbutton).performClick();
		Intent added = shadowOf(v).getNextStartedActivity();
		EditRecordView kid = start(EditRecordView.class, added);
		// A child added from the nested list gets the parent's unsaved NAME in its link field.
		assertEquals("Anna", kid.fieldvaluelabels[LINKED].getText().toString());
		kid.fieldvalueedits[0].requestFocus();
		kid.fieldvalueedits[0].setText("Kim");
		// Saving through the options menu and handing the kid screen's result to the list
		// refreshes it to 1 of 2.
		kid.onOptionsItemSelected(new ActionMenuItem(kid, 0, R.id.saverecord, 0, 0, ""));
		shadowOf(v).receiveResult(added, shadowOf(kid).getResultCode(), shadowOf(kid).getResultIntent());
		assertEquals("Child   (1/2)", v.getTitle().toString());
		assertEquals("Kim", nl.getStringValueOfFieldInFilteredRecord(1, 0, 0));
		// Back closes the nested list; the record screen is then expected back on record 0 with
		// the unsaved rename still in its edit.
		v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		back(e, nested);
		assertEquals(0, app.currentdb);
		assertEquals("", nl.getOpenDatabaseName(1));
		assertEquals(0, e.currentrecord);
		assertEquals("Anna", e.fieldvalueedits[NAME].getText().toString());
		close(0);
		int c = open(child);
		assertEquals(2, nl.numberOfRecordsInRange(c));                  // the home screen's list has all
		// Kim, record 1, is linked to the name Anna once close(0) has saved the parent.
		assertEquals("Anna", nl.getStringValueOfFieldInFilteredRecord(c, 1, LINKED));
	}

	@Test
	public void aLinkToNoDatabaseKeepsTheRecordItIsOn() {
		// An empty other-database name leaves the link nowhere to go, so the tap keeps record 1
		// and nests nothing.
		nl.setOtherDatabaseName(open(parent), KIDS, "");
		EditRecordView e = editRecord(1);
		e.fieldbuttons[KIDS].performClick();
		assertEquals(1, e.currentrecord);
		assertEquals("", nl.getOpenDatabaseName(1));
	}

	@Test
	public void followALinkedFieldBackToItsParent() {
		addChild(1, "Kim", null);
		open(child);
		EditRecordView e = editRecord(0);
		// The linked field shows Bob, the parent's NAME.
		assertEquals("Bob", e.fieldvaluelabels[LINKED].getText().toString());
		Intent nested = follow(e, e.fieldbuttons[LINKED]);
		assertEquals("Parent", nl.getOpenDatabaseName(1));
		// The nested Parent list is asked to search for record 1, Bob's record.
		assertEquals("1", nested.getStringExtra("com.garnofen.android.handbase.searchrec"));
		back(e, nested);
		assertEquals(0, app.currentdb);
		assertEquals("", nl.getOpenDatabaseName(1));
		assertEquals("Kim", e.fieldvalueedits[0].getText().toString());
	}

	@Test
	public void reassignAChildToAnotherParent() {
		// Kim starts under Ann, record 0.
		addChild(0, "Kim", null);
		int c = open(child);
		EditRecordView e = editRecord(0);
		Intent nested = follow(e, e.fieldbuttons[LINKED]);
		ListViewScreen v = start(ListViewScreen.class, nested);
		// Tapping Bob's row in the nested Parent list asks to reassign, and confirming closes the
		// list.
		tapRow(v, 1);
		assertEquals("Reassign the linked record to this parent?", message());
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(v.isFinishing());
		back(e, nested);
		assertEquals("Bob", e.fieldvaluelabels[LINKED].getText().toString());
		close(c);
		c = open(child);
		// After saving and reopening, the stored link reads Bob.
		assertEquals("Bob", nl.getStringValueOfFieldInFilteredRecord(c, 0, LINKED));
	}

	@Test
	public void followARelationshipToTheLastMatch() {
		int c = open(child);
		add(c, "Kid1", null, "Ann");
		add(c, "Kid2", null, "Bob");
		// "ann" differs from Ann only in case.
		add(c, "Kid3", null, "ann");
		close(c);
		open(parent);
		EditRecordView e = editRecord(0);
		// Ann matches Kid1 and Kid3 ignoring case, and the last of them is shown.
		assertEquals("Kid3", e.fieldvaluelabels[LAST].getText().toString());
		Intent nested = follow(e, e.fieldbuttons[LAST]);
		ListViewScreen v = start(ListViewScreen.class, nested);
		assertEquals("Child   (2/3)", v.getTitle().toString());  // Kid1 and Kid3, not Bob's Kid2
		// searchrec 1 is Kid3's row within the two matches, as the next line checks.
		assertEquals("1", nested.getStringExtra("com.garnofen.android.handbase.searchrec"));
		assertEquals("Kid3", nl.getStringValueOfFieldInFilteredRecord(1, 1, 0));   // the highlighted row
		back(e, nested);
		assertEquals("", nl.getOpenDatabaseName(1));
	}

	/** Recalculating relationships off: a total that uses the relationship keeps the value of its record's last save; on: it follows the child. */
	@Test
	public void recalcRelationshipsOffKeepsATotalUntilItsRecordIsSaved() {
		int c = open(child);
		// The child's field 0 holds 5, so LAST, which shows field 0, reads 5 for Ann.
		add(c, "5", null, "Ann");
		close(c);
		int p = open(parent);
		// Field 5 gets type 15 and the formula LAST + 1 with result format 1.
		nl.setFieldType(p, 5, 15);
		nl.prepareFormula(p, 5);
		nl.FormulaAddField(LAST);
		nl.FormulaAddAdd();
		nl.FormulaAddDigit(1);
		nl.saveFormula(p, 5);
		nl.setResultFormat(p, 5, 1);
		EditRecordView e = editRecord(0);
		// Saving record 0 stores the total 5 + 1 = 6.
		e.onOptionsItemSelected(new ActionMenuItem(e, 0, R.id.saverecord, 0, 0, ""));
		close(p);
		PreferencesView pv = start(PreferencesView.class, new Intent(app, PreferencesView.class));
		((CheckBox) pv.findViewById(R.id.recalcrelationships)).setChecked(false);
		// OK stores the preference with recalculating relationships turned off.
		pv.findViewById(R.id.btnOK).performClick();
		c = open(child);
		nl.LoadRecordForEditing(c, 0);
		nl.setStringValueOfFieldBeingEdited(c, 0, "7");
		nl.SaveRecord(c);
		close(c);
		open(parent);
		e = editRecord(0);
		// LAST follows the child at once, but the total keeps 6 from the last save.
		assertEquals("7", e.fieldvaluelabels[LAST].getText().toString());
		assertEquals("6", e.fieldvaluelabels[5].getText().toString());
		e.onOptionsItemSelected(new ActionMenuItem(e, 0, R.id.saverecord, 0, 0, ""));
		// Saving again with the relationship at 7 stores 7 + 1 = 8.
		assertEquals("8", nl.getStringValueOfFieldInFilteredRecord(0, 0, 5));
	}

	/** a copy of Parent's structure, with the given records */
	String copyOfParent(String name, String... names) {
		// Same type codes as Parent in setUp, so a copy between them passes the structure check.
		String path = make(name, 1, 10, 14, 14, 16);
		int s = open(path);
		for (String n : names) add(s, n);
		close(s);
		return path;
	}

	CopyMoveToView copyMoveTo(Intent i, int target) {
		CopyMoveToView v = start(CopyMoveToView.class, i);
		// The target is chosen by its position in the database spinner.
		select(v, R.id.whichdatabase, target);
		v.findViewById(R.id.btnOK).performClick();
		ShadowLooper.idleMainLooper();
		return v;
	}

	@Test
	public void moveThisRecordToAnotherDatabase() {
		String other = copyOfParent("Other", "Cy");
		int p = open(parent);
		EditRecordView e = editRecord(1);
		e.onOptionsItemSelected(new ActionMenuItem(e, 0, R.id.moverecordto, 0, 0, ""));
		Intent i = shadowOf(e).getNextStartedActivity();
		// The record screen passes its record number as copyrecord.
		assertEquals("1", i.getStringExtra("com.garnofen.android.handbase.copyrecord"));
		CopyMoveToView v = copyMoveTo(i, 1);                   // Child, Other, Parent
		assertEquals("Record Copy/Move Operation Completed.", message());
		assertTrue(v.isFinishing());
		shadowOf(e).receiveResult(i, Activity.RESULT_OK, null);
		// With the move done, the record screen closes once it gets the copy screen's result.
		assertTrue(e.isFinishing());
		// Moving took Bob out of Parent, leaving Ann, and Other now holds Cy then Bob.
		assertEquals(1, nl.numberOfRecords(p));
		close(p);
		int o = open(other);
		assertEquals(2, nl.numberOfRecords(o));
		assertEquals("Bob", nl.getStringValueOfFieldInFilteredRecord(o, 1, NAME));
	}

	@Test
	public void copyTheListedRecordsAndTheStructureCheck() {
		String other = copyOfParent("Other");
		int p = open(parent);
		ListViewScreen l = list();
		l.onOptionsItemSelected(new RoboMenuItem(R.id.copyrecordsto));
		Intent i = shadowOf(l).getNextStartedActivity();
		// The list passes "65000" rather than a record number when copying its listed records.
		assertEquals("65000", i.getStringExtra("com.garnofen.android.handbase.copyrecord"));
		CopyMoveToView v = copyMoveTo(i, 0);                   // Child: another structure
		// Child's field types differ from Parent's, so the copy is refused and the screen stays
		// open.
		assertEquals("Sorry, the database you are copying to must have the same exact field structure as this database.  Each field's type and encryption setting must be the same in both databases.", message());
		assertTrue(!v.isFinishing());
		v = copyMoveTo(i, 1);
		assertTrue(v.isFinishing());
		// Copying leaves Parent's two records in place and adds both to Other.
		assertEquals(2, nl.numberOfRecords(p));
		close(p);
		int o = open(other);
		assertEquals(2, nl.numberOfRecords(o));
	}

	@Test
	public void aSwitchDatabaseViewOpensTheOtherDatabase() {
		int p = open(parent);
		// A new view of Parent gets action 1 and Child as its jump target; choosing it in the
		// list's view spinner opens Child as the current database.
		int view = nl.createNewView(p);
		nl.setViewAction(p, view, 1);
		nl.setViewJumpToDatabase(p, view, "Child");
		ListViewScreen l = list();
		select(l, R.id.selectview, view);
		assertEquals("Child", nl.getOpenDatabaseName(app.currentdb));
		assertEquals(child, app.openFileName);
	}

	// ---- rules ----

	@Test
	public void relationshipMatchesIgnoringCaseFirstOrLastAndEmptyWithoutMatch() {
		int c = open(child);
		add(c, "Kid1", null, "ann");
		add(c, "Kid2", null, "ANN");
		close(c);
		int p = open(parent);
		nl.LoadRecordForEditing(p, 0);
		// With setUp's last-match setting, both "ann" and "ANN" match Ann and the later Kid2 is
		// shown.
		assertEquals("Kid2", nl.getStringValueOfFieldBeingEdited(p, LAST));
		// Setting 0 shows the first match instead.
		nl.setShowValueFromWhichRecord(p, LAST, 0);
		assertEquals("Kid1", nl.getStringValueOfFieldBeingEdited(p, LAST));
		// Changing the edited NAME updates the relationship without a save; no child owner is Zed,
		// so it shows empty.
		nl.setStringValueOfFieldBeingEdited(p, NAME, "Zed");
		assertEquals("", nl.getStringValueOfFieldBeingEdited(p, LAST));
	}

	@Test
	public void nestingUsesTheSlotAfterTheParentAndDeletingAParentCanTakeItsChildren() {
		// Kim goes under Ann and Lou under Bob.
		addChild(0, "Kim", null);
		addChild(1, "Lou", null);
		int p = open(parent);
		nl.LoadRecordForEditing(p, 0);
		String path = nl.prepareToFollowLink(p, KIDS);
		nl.FollowLink(p);
		// Nesting through a link uses the slot right after the parent.
		assertEquals(p + 1, nl.NestDatabase(path));
		nl.LoadRecordForEditing(p + 1, 0);
		// Following the child's linked field back to Parent nests one slot further.
		path = nl.prepareToFollowLinked(p + 1, LINKED);
		nl.FollowLinked(p + 1);
		assertEquals(p + 2, nl.NestDatabase(path));
		// isWithinLinked reports 1 for the slot reached through the linked field and 0 for the one
		// reached through the link.
		assertEquals(1, nl.isWithinLinked(p + 2));
		assertEquals(0, nl.isWithinLinked(p + 1));
		// Slots are closed deepest first.
		nl.CloseDatabase(p + 2);
		nl.CloseDatabase(p + 1);
		assertEquals(1, nl.AnyLinks(p));
		// Deleting record 0 with a last argument of 1 also removes Ann's child Kim, leaving Lou as
		// Child's only record.
		nl.DeleteRecord(p, 0, 1);
		close(p);
		int c = open(child);
		assertEquals(1, nl.numberOfRecords(c));
		assertEquals("Lou", nl.getStringValueOfFieldInFilteredRecord(c, 0, 0));
	}
}
