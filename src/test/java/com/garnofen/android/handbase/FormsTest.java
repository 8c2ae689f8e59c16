/*
 * Checks the forms add-on from the user's side and the engine's form rules beneath it. open()
 * builds the home screen, installs PaidBilling when asked, then creates and opens a database the
 * way New does. manager() reaches EditFormsView through DBPropertiesView. next() takes the
 * activity the previous one started, checks its class, launches it and keeps its intent in
 * request, so receiveResult can hand a result back to the manager and refresh its list. The later
 * tests skip the screens and call NativeLib directly for form IDs, wizard pages, copies to other
 * databases, start forms and control resource IDs.
 */
package com.garnofen.android.handbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;


/** The forms add-on and the forms manager, and the rules of forms files. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {
	HanDBaseApp app;
	NativeLib lib;
	File dir;
	/**
	 * Intent of the last activity next() launched; receiveResult passes it back as the request
	 * being answered.
	 */
	Intent request;

	/** The home screen (it asks the billing stand-in), then database `name` created and opened as HanDBase does. */
	int open(boolean paid, String name) {
		HanDBase home = Robolectric.buildActivity(HanDBase.class).setup().get();
		// Without this call the add-on stays locked, as unpaidAddOnKeepsManagerClosed expects.
		if (paid) {
			PaidBilling.install(home);
		}
		app = (HanDBaseApp) home.getApplication();
		lib = app.nativeLib;
		dir = new File(Environment.getExternalStorageDirectory(), "HanDBase");
		mk(name);
		app.currentdb = lib.openHanDBaseDatabase(new File(dir, name + ".pdb").getPath());
		return app.currentdb;
	}

	/** A database file made through the engine, as the home screen's New does. */
	void mk(String name) {
		// Created in a slot, written to name.pdb in dir and closed; callers reopen it by path.
		int s = lib.createNewDatabase(name);
		lib.setNewDatabaseFileName(s, new File(dir, name + ".pdb").getPath());
		lib.saveDatabaseFile(s);
		lib.CloseDatabase(s);
	}

	<T extends Activity> T next(Activity from, Class<T> c) {
		request = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(c, request).setup().get();
	}

	/** The forms manager reached as a user does: DB properties, Forms. */
	EditFormsView manager() {
		DBPropertiesView props = Robolectric.buildActivity(DBPropertiesView.class).setup().get();
		props.findViewById(R.id.formtext2).performClick();
		return next(props, EditFormsView.class);
	}

	void select(EditFormsView forms, int row) {
		ListView list = (ListView) forms.findViewById(R.id.formslist);
		// Selects a form before the properties, clone or delete buttons act on it.
		list.performItemClick(null, row, row);
	}

	void text(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	int count(EditFormsView forms) {
		return ((ListView) forms.findViewById(R.id.formslist)).getAdapter().getCount();
	}

	@Test
	public void unpaidAddOnKeepsManagerClosed() {
		open(false, "Contacts");
		DBPropertiesView props = Robolectric.buildActivity(DBPropertiesView.class).setup().get();
		Button forms = (Button) props.findViewById(R.id.formtext2);
		forms.performClick();
		// Without the add-on the Forms button starts nothing, and its text offers the add-on
		// instead.
		assertNull(shadowOf(props).getNextStartedActivity());
		assertEquals(false, app.hasForms);
		assertTrue(forms.getText().toString().startsWith("Optional Add-on Available"));
	}

	@Test
	public void managerListsTheDatabasesForms() {
		int db = open(true, "Contacts");
		lib.setFormName(db, lib.createNewForm(db), "Card");
		// The form is saved before the manager opens, and the manager lists it under its name.
		assertEquals(1, lib.saveForms(db));
		EditFormsView forms = manager();
		assertEquals(1, count(forms));
		assertEquals("Card", ((ListView) forms.findViewById(R.id.formslist)).getAdapter().getItem(0));
	}

	@Test
	public void managerOpensTheFormsFolderAsItIs() {
		open(true, "Contacts");
		manager();
		// File.list() returns null for a missing folder, so an empty array means a Forms folder
		// exists and holds no file.
		assertArrayEquals(new String[0], new File(dir, "Forms").list());
	}

	@Test
	public void blankFormAddedAndKeptAfterReopening() {
		int db = open(true, "Contacts");
		EditFormsView forms = manager();
		forms.findViewById(R.id.newform).performClick();
		// Item 0 of the New dialog makes a blank form and opens its properties.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		FormPropertiesView props = next(forms, FormPropertiesView.class);
		text(props, R.id.formname, "Details");
		props.findViewById(R.id.btnOK).performClick();
		// The result is handed back by hand so the manager refreshes its list.
		shadowOf(forms).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(1, count(forms));
		// Back closes the manager and writes Forms/Contacts_HDF.pdb; reopening the database reads
		// the form back from it.
		forms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(forms.isFinishing());
		assertTrue(new File(dir, "Forms/Contacts_HDF.pdb").isFile());
		lib.CloseDatabase(db);
		db = lib.openHanDBaseDatabase(new File(dir, "Contacts.pdb").getPath());
		assertArrayEquals(new String[] { "Details" }, lib.getFormNames(db));
	}

	@Test
	public void wizardLaysOutFieldsInChosenColour() {
		int db = open(true, "Contacts");
		lib.setFieldName(db, 1, "Paid");
		lib.setFieldType(db, 1, app.CHECKBOX_FIELD);
		EditFormsView forms = manager();
		forms.findViewById(R.id.newform).performClick();
		// Item 1 runs the wizard instead.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		FormWizardView wizard = next(forms, FormWizardView.class);
		text(wizard, R.id.formname, "Entry");
		wizard.findViewById(R.id.setformcolor).performClick();
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		((EditText) picker.findViewById(R.id.redvalue)).setText("200");
		((EditText) picker.findViewById(R.id.greenvalue)).setText("100");
		((EditText) picker.findViewById(R.id.bluevalue)).setText("50");
		// SetupColors is called after the three values are typed and before OK.
		picker.SetupColors();
		picker.findViewById(R.id.btnOK).performClick();
		wizard.findViewById(R.id.btnOK).performClick();
		shadowOf(forms).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(1, count(forms));
		assertEquals("Entry", lib.getFormName(db, 0));
		assertArrayEquals(new int[] { 200, 100, 50 }, lib.getFormColors(db, 0));
		// Four controls for two fields: field 1, Paid, gets its label at index 2 and its check box
		// at 3.
		assertEquals(4, lib.getNumberOfFormResources(db, 0));
		int[] label = lib.getFormResource(db, 0, 2), check = lib.getFormResource(db, 0, 3);
		assertEquals(app.LABEL_RSC, label[0]);
		assertEquals(1, label[10]);
		assertEquals(app.CHECKBOX_RSC, check[0]);
		// Same row, and the box starts past the label's last column: a label at x 5 with width 40
		// ends at 44, so the box must start at 45 or more.
		assertEquals(label[3], check[3]);
		assertTrue(check[2] > label[2] + label[4] - 1);
	}

	@Test
	public void propertiesEditedIncludingStartForm() {
		int db = open(true, "Contacts");
		lib.createNewForm(db);
		lib.saveForms(db);
		EditFormsView forms = manager();
		select(forms, 0);
		forms.findViewById(R.id.formproperties).performClick();
		FormPropertiesView props = next(forms, FormPropertiesView.class);
		((Spinner) props.findViewById(R.id.formtitle)).setSelection(app.OTHER_TITLE_MODE);
		text(props, R.id.otherformtitle, "Client card");
		text(props, R.id.formwidth, "300");
		text(props, R.id.formheight, "400");
		((RadioButton) props.findViewById(R.id.graphicalbuttons)).setChecked(true);
		((CheckBox) props.findViewById(R.id.showNewCheck)).setChecked(true);
		((CheckBox) props.findViewById(R.id.desktopNewRecord)).setChecked(true);
		text(props, R.id.desktopscalefactor, "2.5");
		props.findViewById(R.id.btnOK).performClick();
		assertEquals("Client card", lib.getFormTitle(db, 0));
		// The stored 300 x 400 comes back for the passed 320 x 480 screen.
		assertArrayEquals(new int[] { 300, 400 }, lib.getFormDimensions(db, 0, 320, 480));
		assertEquals(1, lib.getButtonStyle(db, 0));
		assertEquals(1, lib.formShowNewButton(db, 0));
		// Only desktopNewRecord was ticked, so the form is the desktop start form for new records
		// (1) and edit records (0) get -1.
		assertEquals(lib.getFormIDs(db)[0], lib.getStartFormID(db, 1, 1024, 768));
		assertEquals(-1, lib.getStartFormID(db, 0, 1024, 768));
		// The factor comes back as the typed string.
		assertEquals("2.5", lib.getScaleFactor(db, 0, 1024, 768));
	}

	@Test
	public void cloneInSameDatabaseOpensCopysProperties() {
		int db = open(true, "Contacts");
		lib.setFormName(db, lib.createNewForm(db), "Card");
		lib.saveForms(db);
		EditFormsView forms = manager();
		select(forms, 0);
		forms.findViewById(R.id.cloneform).performClick();
		// Item 0 clones within this database: the copy keeps the name Card, gets a new ID and
		// opens its properties.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		next(forms, FormPropertiesView.class);
		assertEquals(2, count(forms));
		assertEquals("Card", lib.getFormName(db, 1));
		assertNotEquals(lib.getFormIDs(db)[0], lib.getFormIDs(db)[1]);
	}

	@Test
	public void formCopiedToOtherDatabase() {
		int db = open(true, "Contacts");
		mk("Other");
		lib.setFormName(db, lib.createNewForm(db), "Card");
		lib.saveForms(db);
		EditFormsView forms = manager();
		select(forms, 0);
		forms.findViewById(R.id.cloneform).performClick();
		// Item 1 copies the form to a database picked in SelectDatabaseView.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		SelectDatabaseView select = next(forms, SelectDatabaseView.class);
		((Spinner) select.findViewById(R.id.whichdatabase)).setSelection(select.databaselist.indexOf("Other"));
		select.findViewById(R.id.btnOK).performClick();
		shadowOf(forms).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("Form Copied OK", ShadowToast.getTextOfLatestToast());
		// The copy lands in Other's forms file, found by database name under dir.
		String file = lib.FindFormsForDatabase("Other", dir.getPath() + "/*.*");
		assertArrayEquals(new String[] { "Card" }, lib.getFormNamesForFormsFile(file));
	}

	@Test
	public void formDeletedAfterConfirming() {
		int db = open(true, "Contacts");
		lib.createNewForm(db);
		lib.createNewForm(db);
		lib.saveForms(db);
		EditFormsView forms = manager();
		select(forms, 0);
		forms.findViewById(R.id.deleteform).performClick();
		// Confirming deletes the first form, and idling runs the dialog's work; the second form,
		// named Form 2, moves up to index 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count(forms));
		assertEquals("Form 2", lib.getFormName(db, 0));
	}

	@Test
	public void formIdsStayWhileIndexesShift() {
		int db = open(true, "Contacts");
		lib.createNewForm(db);
		lib.createNewForm(db);
		int[] ids = lib.getFormIDs(db);
		lib.deleteForm(db, 1);
		lib.deleteForm(db, 0);
		lib.createNewForm(db);
		int id = lib.getFormIDs(db)[0];
		// IDs of deleted forms are not handed out again, and a deleted ID maps to index -1.
		assertTrue(id != ids[0] && id != ids[1]);
		assertEquals(0, lib.getFormIndexForID(db, id));
		assertEquals(-1, lib.getFormIndexForID(db, ids[1]));
		lib.saveForms(db);
		lib.CloseDatabase(db);
		db = lib.openHanDBaseDatabase(new File(dir, "Contacts.pdb").getPath());
		assertEquals(id, lib.getFormIDs(db)[0]);
		lib.createNewForm(db);
		// IDs survive saving and reopening, and the next new form takes the following ID.
		assertEquals(id + 1, lib.getFormIDs(db)[1]);
	}

	@Test
	public void wizardSplitsFieldsIntoPagesJoinedByJumps() {
		int db = open(true, "Contacts");
		lib.setFieldType(db, 1, app.TEXT_FIELD);
		lib.setFieldType(db, 2, app.DATE_FIELD);
		// Three fields give three pages, named Page, Page 2 and Page 3.
		assertEquals(3, lib.formWizardCreateForm(db, "Page", 160, 30, 230, 230, 230, 1, -1));
		assertArrayEquals(new String[] { "Page", "Page 2", "Page 3" }, lib.getFormNames(db));
		int[] ids = lib.getFormIDs(db);
		// The date field on page 3 is shown by a popup trigger.
		assertEquals(app.POPUP_TRIG_RSC, lib.getFormResource(db, 2, 0)[0]);
		// On page 2, control 1 (caption <) jumps back to page 1 and control 2 on to page 3, both
		// by form ID.
		int[] back = lib.getFormResourceActions(db, 1, 1), on = lib.getFormResourceActions(db, 1, 2);
		assertEquals("<", lib.getFormResourceCaption(db, 1, 1));
		assertArrayEquals(new int[] { app.JUMP_TO_FORM, ids[0] }, new int[] { back[0], back[1] });
		assertArrayEquals(new int[] { app.JUMP_TO_FORM, ids[2] }, new int[] { on[0], on[1] });
		// With these arguments no page is made and 0 is returned.
		assertEquals(0, lib.formWizardCreateForm(db, "None", 0, 200, 230, 230, 230, 0, -1));
	}

	@Test
	public void copyToOtherDatabaseMatchesFieldsByName() {
		int db = open(true, "Contacts");
		mk("Other");
		int other = lib.openHanDBaseDatabase(new File(dir, "Other.pdb").getPath());
		lib.setFieldName(other, 0, "Code");
		lib.setFieldName(other, 3, "Name");
		lib.setFieldType(other, 3, app.TEXT_FIELD);
		lib.saveDatabaseFile(other);
		lib.CloseDatabase(other);
		lib.setFieldType(db, 1, app.TEXT_FIELD);
		int f = lib.createNewForm(db);
		for (int field = 0; field < 2; field++) {
			int[] r = lib.getFormResource(db, f, lib.createFormItem(db, f, app.FIELD_RSC));
			r[10] = field;
			lib.setFormResource(db, f, field, r);
		}
		// Other is closed first and the clone works from its path. Controls are matched by field
		// name: the one on field 0 lands on Other's field 3, and the one on field 1 finds no match
		// and gets -1.
		assertEquals(0, lib.cloneFormInOtherDatabase(db, f, new File(dir, "Other.pdb").getPath(), dir + "/Forms/*.*"));
		other = lib.openHanDBaseDatabase(new File(dir, "Other.pdb").getPath());
		assertEquals(3, lib.getFormResource(other, 0, 0)[10]);
		assertEquals(-1, lib.getFormResource(other, 0, 1)[10]);
	}

	@Test
	public void startFormIsOnePerPlatformAndNearestPlatformWins() {
		int db = open(true, "Contacts");
		int a = lib.createNewForm(db), b = lib.createNewForm(db);
		int[] ids = lib.getFormIDs(db);
		lib.setStartFormiPhoneEditRecord(db, a, 1);
		lib.setStartFormDesktopEditRecord(db, b, 1);
		// Screen size picks the platform: 1024 x 768 gets the desktop form b, 320 x 480 the phone
		// form a.
		assertEquals(ids[b], lib.getStartFormID(db, 0, 1024, 768));
		assertEquals(ids[a], lib.getStartFormID(db, 0, 320, 480));
		// Marking a as desktop start clears b's desktop flag, so each platform keeps one start
		// form.
		lib.setStartFormDesktopEditRecord(db, a, 1);
		assertEquals(0, lib.startFormDesktopEditRecord(db, b));
		assertEquals(ids[a], lib.getStartFormID(db, 0, 1024, 768));
	}

	@Test
	public void controlsKeepResourceIdsWhenTabOrderChanges() {
		int db = open(true, "Contacts");
		int f = lib.createNewForm(db);
		int a = lib.createFormItem(db, f, app.BUTTON_RSC), b = lib.cloneFormItem(db, f, a);
		int[] ra = lib.getFormResource(db, f, a), rb = lib.getFormResource(db, f, b);
		// A clone gets its own resource ID and sits 5 units to the right.
		assertNotEquals(ra[1], rb[1]);
		assertEquals(ra[2] + 5, rb[2]);
		// Moving b up makes it index 0 and its resource ID follows it, so index 1, deleted next,
		// is a, whose ID then maps to -1.
		assertEquals(0, lib.MoveControlUp(db, f, b));
		assertEquals(0, lib.getIndexFromResourceID(db, f, rb[1]));
		assertEquals(1, lib.deleteFormItem(db, f, 1));
		assertEquals(-1, lib.getIndexFromResourceID(db, f, ra[1]));
		// A check box control cannot show a text field, while a field control can show a note.
		assertEquals(0, lib.IsFormObjectCompatibleWithFieldType(app.CHECKBOX_RSC, app.TEXT_FIELD));
		assertEquals(1, lib.IsFormObjectCompatibleWithFieldType(app.FIELD_RSC, app.NOTE_FIELD));
	}
}
