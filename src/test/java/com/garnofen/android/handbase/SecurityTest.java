/*
 * Drives the app's security screens and native library under Robolectric, covering access
 * passwords, the permission gates that read them, and field and record encryption. Each test
 * builds a database file with create and makes it the app's open database in slot 0 through open
 * or reopen. It then clicks through activities and dialogs. The helpers type, prompt and alert
 * read the newest dialog, so they must follow the order in which the screens show their prompts.
 * Encryption is checked both through the library's getters and by searching the saved file's bytes
 * for the plain text.
 */
package com.garnofen.android.handbase;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Security: access password, access permissions and their gates, encryption. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
	HanDBaseApp app;
	/**
	 * Every database call goes through this library instance, which addresses open databases by
	 * slot number.
	 */
	NativeLib n;
	/**
	 * Vault.pdb, the database most tests open in slot 0; create puts other files in its folder.
	 */
	String path;

	@Before
	public void setUp() {
		app = (HanDBaseApp) RuntimeEnvironment.getApplication();
		n = app.nativeLib;
		File dir = new File(Environment.getExternalStorageDirectory(), "HanDBase");
		dir.mkdirs();
		path = new File(dir, "Vault.pdb").getPath();
	}

	/** Creates the database file "name".pdb with these Name values; returns its path. */
	String create(String name, String... names) {
		// E.g. create("Other") gives .../HanDBase/Other.pdb beside Vault.pdb.
		String file = new File(new File(path).getParent(), name + ".pdb").getPath();
		// The slot s addresses the new database until CloseDatabase frees it.
		int s = n.createNewDatabase(name);
		n.setNewDatabaseFileName(s, file);
		for (String v : names) {
			// Record index -1 starts a new record; SaveRecord appends it with field 0 set.
			n.LoadRecordForEditing(s, -1);
			n.setStringValueOfFieldBeingEdited(s, 0, v);
			n.SaveRecord(s);
		}
		// saveDatabaseFile returns 1 on success, so a failed write stops the test here.
		assertEquals(1, n.saveDatabaseFile(s));
		n.CloseDatabase(s);
		return file;
	}

	/** Creates "Vault" with these Name values and opens it in slot 0 as the home screen does. */
	void open(String... names) {
		create("Vault", names);
		reopen();
	}

	void reopen() {
		// The screens read the current slot, file and name from the application, so all three are
		// set.
		app.currentdb = n.openHanDBaseDatabase(path);
		app.openFileName = path;
		app.openDatabaseName = "Vault";
		// All ten remembered passwords get a value no test types, so a later autopassword[0] equal
		// to a typed password shows the screen stored it.
		for (int i = 0; i < 10; i++) app.autopassword[i] = "ERROR";
	}

	/** Encrypts record 0's marked fields with pw as the record editor does, in manual mode. */
	void encryptRecord0(String pw) {
		// Mode 2 lets EncryptCurrentRecord act at once; the record is loaded for editing before it
		// and saved after it.
		n.setEncryptionMode(0, 2);
		n.LoadRecordForEditing(0, 0);
		n.EncryptCurrentRecord(0, pw);
		n.SaveRecord(0);
	}

	Dialog type(Dialog d, String pw) {
		((EditText) d.findViewById(R.id.editPassword)).setText(pw);
		// OK's handler may post work to the main looper, run here so alerts and started activities
		// are visible.
		d.findViewById(R.id.btnOK).performClick();
		ShadowLooper.idleMainLooper();
		return d;
	}

	Dialog prompt() {
		return ShadowDialog.getLatestDialog();
	}

	String alert() {
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	String fileText(String file) throws Exception {
		// ISO-8859-1 maps each byte to one char, so contains() finds any plain ASCII text in the
		// file.
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.ISO_8859_1);
	}

	String label(Dialog d) {
		return ((TextView) d.findViewById(R.id.labelEnterPassword)).getText().toString();
	}

	@Test
	public void setPasswordThenOpeningAsksForIt() {
		open("Alice");
		SecurityView sv = Robolectric.buildActivity(SecurityView.class).setup().get();
		sv.findViewById(R.id.setaccesspassword).performClick();
		type(prompt(), "s3cret");
		// The password set through the screen is readable by file path.
		assertEquals("s3cret", n.getDatabasePassword(path));
		// Permission 0 is the one openRequiresPassword reads; value 1 makes opening ask, and the
		// file is saved and closed so home reopens it from disk.
		n.setAccessPermission(0, 0, 1);
		n.saveDatabaseFile(0);
		n.CloseDatabase(0);

		HanDBase home = Robolectric.buildActivity(HanDBase.class).setup().get();
		Shadows.shadowOf(home.getListView()).performItemClick(0);
		Dialog pw = type(prompt(), "wrong");
		assertEquals("The Password you entered was incorrect.", alert());
		assertEquals("", n.getOpenDatabaseName(0));
		// The same prompt stays usable; the right password opens the database and starts the list.
		type(pw, "s3cret");
		assertEquals(ListViewScreen.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Vault", n.getOpenDatabaseName(0));
	}

	@Test
	public void permissionsScreenDrivesTheGates() {
		open("Alice");
		AccessPermissionsView ap = Robolectric.buildActivity(AccessPermissionsView.class).setup().get();
		((Spinner) ap.findViewById(R.id.addrecords)).setSelection(2);
		((Spinner) ap.findViewById(R.id.editrecords)).setSelection(3);
		((Spinner) ap.findViewById(R.id.deleterecords)).setSelection(1);
		((Spinner) ap.findViewById(R.id.dbproperties)).setSelection(2);
		ap.findViewById(R.id.btnOK).performClick();
		// The edit-records spinner at position 3 is stored as value 3 of permission 2.
		assertEquals(3, n.getAccessPermission(0, 2));

		ListViewScreen lv = Robolectric.buildActivity(ListViewScreen.class).setup().get();
		lv.findViewById(R.id.newrecordbutton).performClick();
		assertEquals("This operation is not permitted for this database.", alert());
		Shadows.shadowOf(lv).clickMenuItem(R.id.dbproperties);
		assertEquals("This operation is not permitted for this database.", alert());
		// With that value a tapped record opens read-only, sent as the readonly extra "1".
		Shadows.shadowOf((ListView) lv.findViewById(android.R.id.list)).performItemClick(0);
		Intent edit = Shadows.shadowOf(lv).getNextStartedActivity();
		assertEquals("1", edit.getStringExtra("com.garnofen.android.handbase.readonly"));
		Shadows.shadowOf(lv).clickMenuItem(R.id.deleterecords);
		// Delete asks for a password first; with no access password set, the empty entry leads on
		// to the delete choice.
		type(prompt(), "");
		assertEquals("Delete Which Records?", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void eachPermissionAnswersItsGate() {
		open();
		for (int p = 0; p < 8; p++)
			for (int v = 0; v <= (p == 2 ? 3 : 2); v++) {
				n.setAccessPermission(0, p, v);
				// Value 0 gives 0, 1 gives 1, 3 gives 2 and 2 gives -1; e.g. permission 2 set to 3
				// makes EditRecordRequiresPassword return 2.
				int want = v == 0 ? 0 : v == 1 ? 1 : v == 3 ? 2 : -1;
				int[] got;
				switch (p) {
					case 0: got = new int[] { n.openRequiresPassword(path) }; break;
					case 1: got = new int[] { n.AddRecordRequiresPassword(0), n.AddRecordRequiresPasswordInFile(path) }; break;
					case 2: got = new int[] { n.EditRecordRequiresPassword(0) }; break;
					case 3: got = new int[] { n.DeleteRecordRequiresPassword(0) }; break;
					case 4: got = new int[] { n.DatabasePropertiesRequiresPassword(path) }; break;
					case 5: got = new int[] { n.DeleteDatabaseRequiresPassword(path) }; break;
					case 6: got = new int[] { n.EditPopupsRequiresPassword(0) }; break;
					default: got = new int[] { n.ShareDatabaseRequiresPassword(0), n.ShareDatabaseFileRequiresPassword(path) };
				}
				for (int g : got) assertEquals("permission " + p + " = " + v, want, g);
				assertEquals(v, n.getAccessPermission(0, p));
			}
		n.saveDatabaseFile(0);
		n.CloseDatabase(0);
		// The last value set, 2 on permission 7, gives -1 when reread with no database open.
		assertEquals(-1, n.ShareDatabaseFileRequiresPassword(path)); // read from the file
	}

	@Test
	public void encryptionModeCannotBeDisabledWhileRecordsAreEncrypted() {
		open("Alice");
		SecurityView sv = Robolectric.buildActivity(SecurityView.class).setup().get();
		// A new database starts with Disabled checked.
		assertTrue(((RadioButton) sv.findViewById(R.id.disabled)).isChecked());
		sv.findViewById(R.id.recordclose).performClick();
		assertEquals(1, n.getEncryptionMode(0));
		n.setFieldEncrypted(0, 0, 1);
		encryptRecord0("k");
		// encryptRecord0 leaves mode 2, so record close is restored before the screen's check.
		n.setEncryptionMode(0, 1);
		sv.findViewById(R.id.disabled).performClick();
		assertEquals("Cannot Disable Encryption until all records are encrypted.  Please first select Decrypt All Records below.", alert());
		// The refused change keeps mode 1 and turns the radio button back to record close.
		assertEquals(1, n.getEncryptionMode(0));
		assertTrue(((RadioButton) sv.findViewById(R.id.recordclose)).isChecked());
	}

	@Test
	public void decryptAllRecords() {
		open("Alice", "Bob");
		n.setFieldEncrypted(0, 0, 1);
		n.setEncryptionMode(0, 0);
		n.EncryptDatabase(0, "k");
		// Mode 0 lets EncryptDatabase encrypt each record's marked field, so Alice no longer reads
		// back.
		assertNotEquals("Alice", n.getStringValueOfFieldInFilteredRecord(0, 0, 0));
		SecurityView sv = Robolectric.buildActivity(SecurityView.class).setup().get();
		sv.findViewById(R.id.decryptallbutton).performClick();
		Dialog pw = prompt();
		assertEquals("Enter Encryption Password", label(pw));
		// A wrong password only alerts, so the button is pressed again to reprompt.
		type(pw, "bad");
		assertEquals("Password does not properly decrypt this data.  Please Try again.", alert());
		sv.findViewById(R.id.decryptallbutton).performClick();
		type(prompt(), "k");
		assertEquals("All Records are now decrypted!", alert());
		assertEquals(0, n.IsDatabaseEncrypted(0));
		assertEquals("k", app.autopassword[0]);
		assertEquals("Alice", n.getStringValueOfFieldInFilteredRecord(0, 0, 0));
	}

	@Test
	public void cancelOnTheDecryptPromptDecryptsNothing() {
		open("Alice");
		SecurityView sv = Robolectric.buildActivity(SecurityView.class).setup().get();
		sv.findViewById(R.id.decryptallbutton).performClick();
		prompt().findViewById(R.id.btnCancel).performClick();
		ShadowLooper.idleMainLooper();
		// No alert at all after cancel shows that no decryption was tried.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void fieldEncryptionLockedWhileRecordsAreEncrypted() {
		open("Alice");
		app.whichfieldbeingedited = 0;
		EditFieldView ef = Robolectric.buildActivity(EditFieldView.class).setup().get();
		ef.findViewById(R.id.encryptCheck).performClick();
		ef.findViewById(R.id.btnOK).performClick();
		assertEquals(1, n.isFieldEncrypted(0, 0));
		encryptRecord0("k");
		// A new editor is built so it reads the state of the now encrypted record.
		ef = Robolectric.buildActivity(EditFieldView.class).setup().get();
		CheckBox check = (CheckBox) ef.findViewById(R.id.encryptCheck);
		check.performClick();
		assertEquals("Cannot Change Encryption settings until all records are decrypted.  Please visit the security settings to decrypt all records", alert());
		assertTrue(check.isChecked());
	}

	@Test
	public void encryptCurrentRecordThenOpenItWithThePassword() throws Exception {
		open("Alice");
		n.setFieldEncrypted(0, 0, 1);
		n.setEncryptionMode(0, 2);
		ListViewScreen lv = Robolectric.buildActivity(ListViewScreen.class).setup().get();
		ListView list = (ListView) lv.findViewById(android.R.id.list);
		Shadows.shadowOf(list).performItemClick(0);
		EditRecordView er = Robolectric.buildActivity(EditRecordView.class, Shadows.shadowOf(lv).getNextStartedActivity()).setup().get();
		// The menu item goes straight to the handler, whose prompt takes the encryption password.
		er.onOptionsItemSelected(new ActionMenuItem(er, 0, R.id.encryptrecord, 0, 0, ""));
		type(prompt(), "k");
		assertEquals(1, n.IsRecordEncrypted(0, 0));
		n.saveDatabaseFile(0);
		assertFalse(fileText(path).contains("Alice"));

		Shadows.shadowOf(list).performItemClick(0);
		// A wrong password on an encrypted row alerts and starts nothing, so the row is tapped
		// again.
		Dialog pw = type(prompt(), "bad");
		assertEquals("Password does not decrypt record.", alert());
		Shadows.shadowOf(list).performItemClick(0);
		type(prompt(), "k");
		assertEquals(EditRecordView.class.getName(), Shadows.shadowOf(lv).getNextStartedActivity().getComponent().getClassName());
		// The right password opens the editor with field 0 decrypted for editing.
		assertEquals("Alice", n.getStringValueOfFieldBeingEdited(0, 0));
	}

	@Test
	public void cancellingThePasswordOfTheNextRecordStaysOnThisOne() {
		open("Alice", "Bob");
		n.setFieldEncrypted(0, 0, 1);
		encryptRecord0("k");
		n.setEncryptionMode(0, 1);                      // record close: the jump's save encrypts Bob
		// The remembered password lets leaving record 1 save without a prompt, while moving to
		// encrypted record 0 still asks for its password.
		app.autopassword[0] = "k";
		// The record is loaded before the editor starts; the extras name it as record 1, writable.
		n.LoadRecordForEditing(0, 1);
		Intent i = new Intent(app, EditRecordView.class).putExtra("com.garnofen.android.handbase.currentrecord", "1")
				.putExtra("com.garnofen.android.handbase.readonly", "0");
		EditRecordView er = Robolectric.buildActivity(EditRecordView.class, i).setup().get();
		er.onOptionsItemSelected(new ActionMenuItem(er, 0, R.id.prevrecord, 0, 0, ""));
		prompt().findViewById(R.id.btnCancel).performClick();
		// Cancel keeps the editor on record 1 with Bob still readable.
		assertEquals(1, er.currentrecord);
		assertEquals("Bob", n.getStringValueOfFieldBeingEdited(0, 0));
	}

	@Test
	public void encryptedOnDatabaseCloseAndDecryptedOnOpen() throws Exception {
		open("Alice");
		n.setFieldEncrypted(0, 0, 1);
		n.setEncryptionMode(0, 0);
		ListViewScreen lv = Robolectric.buildActivity(ListViewScreen.class).setup().get();
		// Back on the list asks for the password, then closes the database.
		lv.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		type(prompt(), "k");
		assertEquals("", n.getOpenDatabaseName(0));
		assertFalse(fileText(path).contains("Alice"));

		HanDBase home = Robolectric.buildActivity(HanDBase.class).setup().get();
		Shadows.shadowOf(home.getListView()).performItemClick(0);
		type(prompt(), "k");
		// Opening from home asks for the password, decrypts and remembers it.
		assertEquals("k", app.autopassword[0]);
		assertEquals("Alice", n.getStringValueOfFieldInFilteredRecord(0, 0, 0));
		n.saveAllDatabases(2); // the background saver writes it encrypted too
		assertFalse(fileText(path).contains("Alice"));
		assertEquals("Alice", n.getStringValueOfFieldInFilteredRecord(0, 0, 0));
	}

	@Test
	public void aViewJumpDoesNotEncryptTheOtherDatabaseWithThisOnesPassword() throws Exception {
		// Other gets an encrypted field and mode 0 but no encrypted records, so it is encrypted
		// when next closed, with a password of its own.
		String other = create("Other", "Zed");
		int s = n.openHanDBaseDatabase(other);
		n.setFieldEncrypted(s, 0, 1);
		n.setEncryptionMode(s, 0);
		n.saveDatabaseFile(s);
		n.CloseDatabase(s);
		open("Alice");
		app.autopassword[0] = "k";                      // as after this database was decrypted with k
		// A view with action 1 that jumps to Other; selecting it and idling the looper lets the
		// list act on it.
		int v = n.createNewView(0);
		n.setViewAction(0, v, 1);
		n.setViewJumpToDatabase(0, v, "Other");
		ListViewScreen lv = Robolectric.buildActivity(ListViewScreen.class).setup().get();
		((Spinner) lv.findViewById(R.id.selectview)).setSelection(v);
		ShadowLooper.idleMainLooper();
		lv.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(lv.isFinishing());                  // Other's own password is asked for
		type(prompt(), "o");
		assertTrue(lv.isFinishing());
	}

	@Test
	public void recordCloseModeEncryptsOnSave() throws Exception {
		open("Alice");
		n.setFieldEncrypted(0, 0, 1);
		// Mode 1 plus a remembered password: saving the record encrypts it with no prompt.
		n.setEncryptionMode(0, 1);
		app.autopassword[0] = "k";
		ListViewScreen lv = Robolectric.buildActivity(ListViewScreen.class).setup().get();
		Shadows.shadowOf((ListView) lv.findViewById(android.R.id.list)).performItemClick(0);
		EditRecordView er = Robolectric.buildActivity(EditRecordView.class, Shadows.shadowOf(lv).getNextStartedActivity()).setup().get();
		er.onOptionsItemSelected(new ActionMenuItem(er, 0, R.id.saverecord, 0, 0, ""));
		assertEquals(1, n.IsRecordEncrypted(0, 0));
		n.saveDatabaseFile(0);
		assertFalse(fileText(path).contains("Alice"));
	}

	@Test
	public void copyIntoAnEncryptedDatabaseAsksForItsPasswords() throws Exception {
		String safe = create("Safe", "Bob");
		int s = n.openHanDBaseDatabase(safe);
		n.setFieldEncrypted(s, 0, 1);
		// Safe gets access password t, permission 1 at 1, mode 0 and its records encrypted with e.
		n.setPassword(s, "t");
		n.setAccessPermission(s, 1, 1);
		n.setEncryptionMode(s, 0);
		n.EncryptDatabase(s, "e");
		n.saveDatabaseFile(s);
		n.CloseDatabase(s);
		open("Alice");
		n.setFieldEncrypted(0, 0, 1);
		CopyMoveToView cm = Robolectric.buildActivity(CopyMoveToView.class).setup().get();
		((Spinner) cm.findViewById(R.id.whichdatabase)).setSelection(0); // Safe.pdb sorts first
		// Copying asks for Safe's access password t, then its encryption password e, in that
		// order.
		cm.findViewById(R.id.btnOK).performClick();
		type(prompt(), "t");
		Dialog enc = prompt();
		assertEquals("Enter Encryption Password", label(enc));
		type(enc, "e");
		assertEquals("Record Copy/Move Operation Completed.", alert());
		assertFalse(fileText(safe).contains("Alice"));
		s = n.openHanDBaseDatabase(safe);
		// Reopened, decrypting with e returns 2, and the copied Alice follows Bob at index 1.
		assertEquals(2, n.DecryptDatabase(s, "e"));
		assertEquals("Alice", n.getStringValueOfFieldInFilteredRecord(s, 1, 0));
	}

	@Test
	public void cipherDetectsWrongAndMixedPasswords() {
		// A non-ASCII value and an empty one must both survive encryption unchanged.
		open("Zoë ✓", "");
		n.setFieldEncrypted(0, 0, 1);
		assertEquals(0, n.DecryptDatabase(0, "a"));
		encryptRecord0("a");
		n.LoadRecordForEditing(0, 1);
		n.EncryptCurrentRecord(0, "b");
		n.SaveRecord(0);
		n.saveDatabaseFile(0);
		n.CloseDatabase(0);
		reopen();
		// After reopening from disk an unknown password returns -1; a returns 1 leaving one record
		// encrypted; b then returns 2 with none left.
		assertEquals(-1, n.DecryptDatabase(0, "c"));
		assertEquals(1, n.DecryptDatabase(0, "a"));
		assertEquals(1, n.IsDatabaseEncrypted(0));
		assertEquals(2, n.DecryptDatabase(0, "b"));
		assertEquals("Zoë ✓", n.getStringValueOfFieldInFilteredRecord(0, 0, 0));
		assertEquals("", n.getStringValueOfFieldInFilteredRecord(0, 1, 0));
	}

	@Test
	public void modesDecideWhatIsEncryptedOnClose() {
		open("Alice", "Bob");
		n.setFieldEncrypted(0, 0, 1);
		n.LoadRecordForEditing(0, -1);
		assertEquals(0, n.ShouldEncryptRecord(0)); // disabled (new database)
		assertEquals(0, n.EncryptCurrentRecord(0, "k"));
		n.setEncryptionMode(0, 1);
		assertEquals(1, n.ShouldEncryptRecord(0));
		assertEquals(0, n.ShouldEncryptDatabase(0));
		n.setEncryptionMode(0, 0);
		assertEquals(1, n.ShouldEncryptDatabase(0));
		n.EncryptDatabase(0, "k");
		// After EncryptDatabase nothing is left to encrypt, and the file reports encrypted when
		// looked up by database name.
		assertEquals(0, n.ShouldEncryptDatabase(0));
		assertEquals(1, n.IsDatabaseFileEncrypted("Vault"));
		n.setEncryptionMode(0, 2);
		n.DecryptDatabase(0, "k");
		assertEquals(1, n.ShouldEncryptDatabase(0)); // decrypted on opening: encrypted again on close
		n.EncryptDatabase(0, "k");
		assertEquals(2, n.DecryptDatabase(0, "k"));
		n.setEncryptionMode(0, 3);
		// With mode 3 the decrypted database is not reported as needing encryption.
		assertEquals(0, n.ShouldEncryptDatabase(0));
	}
}
