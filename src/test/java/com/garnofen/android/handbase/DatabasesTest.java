/*
 * Robolectric tests that drive the home screen and the screens it opens through clicks, dialogs
 * and hand-delivered activity results. They check the outcome both on screen and through NativeLib
 * calls on the files in the HanDBase folder of external storage. The helper next asserts which
 * activity was started and builds it, create fills the New dialog, open taps a home row, and close
 * sends Back and returns the result to home. Robolectric does not pass results between the
 * activities it builds, so tests give them to the waiting screen with receiveResult and, where the
 * screen rescans, with onResume.
 */
package com.garnofen.android.handbase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Databases: home screen, open/close, properties, save all, preferences. */
@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {
	HanDBase home;
	HanDBaseApp app;
	NativeLib n;
	File dir;
	/**
	 * request is the intent last read by next. opened keeps the intent that opened the current
	 * list, so close can return a result for it after other screens have overwritten request.
	 */
	Intent request, opened;

	@Before
	public void setUp() {
		// setup() runs the activity through create, start and resume.
		home = Robolectric.buildActivity(HanDBase.class).setup().get();
		app = (HanDBaseApp) home.getApplication();
		n = app.nativeLib;
		dir = new File(Environment.getExternalStorageDirectory(), "HanDBase");
	}

	/** Home screen New: types the name and presses OK. */
	void create(String name) {
		home.findViewById(R.id.btnNewDatabase).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This runs the work the click posted to the main looper before the test reads the list.
		ShadowLooper.idleMainLooper();
	}

	ListView list() {
		return (ListView) home.findViewById(android.R.id.list);
	}

	String row(int i) {
		return (String) list().getAdapter().getItem(i);
	}

	String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	<T extends Activity> T next(Activity from, Class<T> c) {
		// Reading the next started intent removes it, so each started screen can be read only
		// once.
		request = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(c, request).setup().get();
	}

	/** Taps row i of the home list: the database opens in its list screen. */
	ListViewScreen open(int i) {
		list().performItemClick(null, i, i);
		ListViewScreen l = next(home, ListViewScreen.class);
		opened = request;
		return l;
	}

	void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Back on the list: saved and closed; the home screen gets the result and rescans. */
	void close(ListViewScreen l) {
		back(l);
		assertTrue(l.isFinishing());
		// The result goes back with the intent that opened the list, and onResume then makes home
		// rescan.
		shadowOf(home).receiveResult(opened, Activity.RESULT_CANCELED, null);
		home.onResume();
	}

	DBPropertiesView props(ListViewScreen l) {
		l.onOptionsItemSelected(new RoboMenuItem(R.id.dbproperties));
		return next(l, DBPropertiesView.class);
	}

	void addRecord(int slot, String name) {
		// Loading record -1, setting field 0 and saving adds one record, as the record counts in
		// the tests confirm.
		n.LoadRecordForEditing(slot, -1);
		n.setStringValueOfFieldBeingEdited(slot, 0, name);
		n.SaveRecord(slot);
	}

	@Test
	public void createListFilterByCategoryAndDelete() {
		create("Books");
		create("Music");
		assertEquals(2, list().getCount());
		// A row reads "name (category)", and a new database is Unfiled.
		assertEquals("Books (Unfiled)", row(0));
		// Music's category is changed on the file through the native calls, and scanDatabases
		// reloads the list from disk.
		int s = n.openHanDBaseDatabase(new File(dir, "Music.pdb").getPath());
		n.setDatabaseCategory(s, "Hobby");
		n.saveDatabaseFile(s);
		n.CloseDatabase(s);
		home.scanDatabases();
		Spinner cat = (Spinner) home.findViewById(R.id.categoryfilter);
		assertEquals("[All, Hobby, Unfiled]", home.categorynamesarr.toString());
		// Position 1 of the filter is Hobby, so only Music remains.
		cat.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(1, list().getCount());
		assertEquals("Music (Hobby)", row(0));
		cat.setSelection(0);
		ShadowLooper.idleMainLooper();
		// After going back to All, row 0 is Books, and the long-click listener is called directly
		// to delete it.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
		assertEquals("Are you sure you want to delete this database?", alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(dir, "Books.pdb").exists());
		assertEquals(1, list().getCount());
	}

	@Test
	public void namesAreCutTo19AndMustBeNew() {
		create("A very long database name");
		// The 25-character name is cut to its first 19 characters, "A very long databas".
		assertEquals("A very long databas (Unfiled)", row(0));
		// The same 19-character name is refused, and the folder still holds one file.
		create("A very long databas");
		assertEquals("Another database already exists with this name.  Please choose a different name.", alert());
		assertEquals(1, dir.list().length);
	}

	@Test
	public void deleteAsksTheDatabasePassword() {
		create("Safe");
		String path = new File(dir, "Safe.pdb").getPath();
		int s = n.openHanDBaseDatabase(path);
		n.setPassword(s, "pw");
		n.setAccessPermission(s, 5, 1);
		n.saveDatabaseFile(s);
		n.CloseDatabase(s);
		list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Dialog pw = ShadowDialog.getLatestDialog();
		((EditText) pw.findViewById(R.id.editPassword)).setText("no");
		pw.findViewById(R.id.btnOK).performClick();
		assertTrue(new File(path).exists());
		((EditText) pw.findViewById(R.id.editPassword)).setText("pw");
		pw.findViewById(R.id.btnOK).performClick();
		assertFalse(new File(path).exists());
	}

	/**
	 * Clicks each row whose text equals entry: "/HanDBase" enters the folder and "/Books.pdb"
	 * chooses the file, which finishes the browser.
	 */
	void pick(FileBrowserView fb, String entry) {
		ListView l = fb.getListView();
		for (int i = 0; i < l.getCount(); i++)
			if (entry.equals(l.getAdapter().getItem(i)))
				l.performItemClick(null, i, i);
	}

	@Test
	public void newFromTemplateKeepsSettingsNotRecords() {
		create("Books");
		int s = n.openHanDBaseDatabase(new File(dir, "Books.pdb").getPath());
		addRecord(s, "Dune");
		n.setAuthor(s, "Ann");
		n.saveDatabaseFile(s);
		n.CloseDatabase(s);
		home.findViewById(R.id.btnFromTemplate).performClick();
		FileBrowserView fb = next(home, FileBrowserView.class);
		pick(fb, "/HanDBase");
		pick(fb, "/Books.pdb");
		assertTrue(fb.isFinishing());
		// An OK result makes home ask for the new name.
		shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("Novels");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Novels (Unfiled)", row(1));
		String path = new File(dir, "Novels.pdb").getPath();
		// The copy made from the template has no records but keeps the author.
		assertEquals(0, n.getNumberOfRecords(path));
		assertEquals("Ann", n.getAuthor(n.openHanDBaseDatabase(path)));
	}

	@Test
	public void openShowsNameRangeTotalAndViews() {
		create("Books");
		int s = n.openHanDBaseDatabase(new File(dir, "Books.pdb").getPath());
		addRecord(s, "Dune");
		addRecord(s, "Emma");
		n.saveDatabaseFile(s);
		n.CloseDatabase(s);
		ListViewScreen l = open(0);
		// The title is the name, three spaces, then shown/total records.
		assertEquals("Books   (2/2)", l.getTitle().toString());
		assertEquals("Name", ((TextView) l.findViewById(R.id.leftcolumn)).getText().toString());
		assertEquals("Default View", ((Spinner) l.findViewById(R.id.selectview)).getSelectedItem());
		assertEquals(2, l.getListAdapter().getCount());
	}

	@Test
	public void backSavesClosesAndReopenShowsIt() {
		create("Books");
		ListViewScreen l = open(0);
		addRecord(0, "Dune");
		close(l);
		// An empty name in slot 0 shows the database was closed.
		assertEquals("", n.getOpenDatabaseName(0));
		assertEquals(1, n.getNumberOfRecords(new File(dir, "Books.pdb").getPath()));
		assertEquals("Books   (1/1)", open(0).getTitle().toString());
	}

	@Test
	public void renameAndCategoryThroughTheHub() {
		create("Books");
		create("Music");
		ListViewScreen l = open(0);
		DBPropertiesView p = props(l);
		// hub keeps the intent that started the properties screen, because the next call to next
		// overwrites request.
		Intent hub = request;
		p.findViewById(R.id.generaltext1).performClick();
		GeneralView g = next(p, GeneralView.class);
		((EditText) g.findViewById(R.id.databasename)).setText("Music");
		g.findViewById(R.id.btnOK).performClick();
		assertEquals("Another database already exists with this name.  Please choose a different name.", alert());
		((EditText) g.findViewById(R.id.databasename)).setText("");
		g.findViewById(R.id.btnOK).performClick();
		assertEquals("Unable to rename database to this name.  Please choose a different name.", alert());
		assertFalse(g.isFinishing());
		Spinner cat = (Spinner) g.findViewById(R.id.category);
		assertEquals(2, cat.getCount());
		cat.setSelection(1);
		ShadowLooper.idleMainLooper();
		((EditText) g.findViewById(R.id.newcategoryname)).setText("Reading");
		((EditText) g.findViewById(R.id.databasename)).setText("Novels");
		g.findViewById(R.id.btnOK).performClick();
		assertTrue(g.isFinishing());
		back(p);
		assertTrue(p.isFinishing());
		// Handing the OK result from the properties screen back to the list updates its title to
		// the new name.
		shadowOf(l).receiveResult(hub, Activity.RESULT_OK, null);
		assertTrue(l.getTitle().toString().startsWith("Novels"));
		close(l);
		assertEquals("Novels (Reading)", row(0)); // listed by file: Books.pdb
		assertEquals("Music (Unfiled)", row(1));
	}

	@Test
	public void authorAndCommentsAreKept() {
		create("Books");
		ListViewScreen l = open(0);
		DBPropertiesView p = props(l);
		p.findViewById(R.id.authortext1).performClick();
		AuthorView a = next(p, AuthorView.class);
		((EditText) a.findViewById(R.id.authortext)).setText("Ann");
		((EditText) a.findViewById(R.id.commentstext)).setText("My books");
		a.findViewById(R.id.btnOK).performClick();
		back(p);
		close(l);
		open(0);
		// A new AuthorView shows the values saved and read again after the database was closed and
		// reopened.
		AuthorView again = Robolectric.buildActivity(AuthorView.class).setup().get();
		assertEquals("Ann", ((EditText) again.findViewById(R.id.authortext)).getText().toString());
		assertEquals("My books", ((EditText) again.findViewById(R.id.commentstext)).getText().toString());
	}

	@Test
	public void startupOptionAppliedOnNextOpen() {
		create("Books");
		ListViewScreen l = open(0);
		DBPropertiesView p = props(l);
		p.findViewById(R.id.startuptext1).performClick();
		StartupView st = next(p, StartupView.class);
		((RadioButton) st.findViewById(R.id.specificview)).setChecked(true);
		((Spinner) st.findViewById(R.id.startupoption)).setSelection(4); // Create New Record
		st.findViewById(R.id.btnOK).performClick();
		back(p);
		close(l);
		l = open(0);
		// On reopen, the startup option starts the record editor at once.
		assertEquals(EditRecordView.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, n.getStartupView(0));
		assertEquals(4, n.getStartupOption(0));
	}

	@Test
	public void homeOnTheEditorSavesAllAndGoesHome() {
		create("Books");
		ListViewScreen l = open(0);
		l.findViewById(R.id.newrecordbutton).performClick();
		EditRecordView e = next(l, EditRecordView.class);
		addRecord(0, "Dune");
		// Clearing earlier intents makes the next started activity the one Home sends.
		shadowOf(app).clearNextStartedActivities();
		// The menu item carries the id android.R.id.home, which is what the up button sends.
		e.onOptionsItemSelected(new ActionMenuItem(e, 0, android.R.id.home, 0, 0, ""));
		assertEquals(1, n.getNumberOfRecords(new File(dir, "Books.pdb").getPath()));
		assertEquals(HanDBase.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** A record being typed when Home is pressed is kept, and the database opens on it again ("return to last position"). */
	@Test
	public void homeKeepsTheRecordBeingTypedAndReopensOnIt() {
		create("Books");
		ListViewScreen l = open(0);
		l.findViewById(R.id.newrecordbutton).performClick();
		EditRecordView e = next(l, EditRecordView.class);
		// Focus is put on the field before typing, as a tap would do.
		e.fieldvalueedits[0].requestFocusFromTouch();
		e.fieldvalueedits[0].setText("Soup");
		shadowOf(app).clearNextStartedActivities();
		e.onOptionsItemSelected(new ActionMenuItem(e, 0, android.R.id.home, 0, 0, ""));
		// The Home intent is handed to the existing home screen as a new intent, followed by a
		// resume.
		home.onNewIntent(shadowOf(app).getNextStartedActivity());
		home.onResume();
		// Opening row 0 starts the editor again, holding the unsaved text.
		e = next(open(0), EditRecordView.class);
		assertEquals("Soup", e.fieldvalueedits[0].getText().toString());
	}

	/** After a pause over 5 s it saves all; a database holding records decrypted with its password (2) sends the app home. */
	@Test
	public void backgroundSaverSavesAfterAPauseAndLocksEncrypted() throws Exception {
		create("Books");
		String path = new File(dir, "Books.pdb").getPath();
		open(0);
		addRecord(0, "Dune");
		n.setEncryptionMode(0, 0);
		n.EncryptDatabase(0, "key");
		shadowOf(app).clearNextStartedActivities();
		// A pause 6000 ms ago is over the 5 s limit. The loop then waits up to 50 × 100 ms for the
		// service to reset lastpause to 0.
		app.lastpause = System.currentTimeMillis() - 6000;
		BackgroundSaver saver = Robolectric.buildService(BackgroundSaver.class).create().get();
		for (int i = 0; i < 50 && app.lastpause != 0; i++)
			Thread.sleep(100);
		// The service is destroyed before the asserts so it stops running.
		saver.onDestroy();
		assertEquals(1, n.getNumberOfRecords(path));
		assertEquals(HanDBase.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** 1 = all saved (or none open), 0 = a save failed. */
	@Test
	public void pickingATargetDatabaseWithNoHanDBaseFolderListsNone() {
		app.currentdb = n.createNewDatabase("Solo");
		// assertTrue fails unless the folder existed and was empty.
		assertTrue(dir.delete());
		SelectDatabaseView s = Robolectric.buildActivity(SelectDatabaseView.class).setup().get();
		assertEquals(0, s.databaselist.size());
	}

	@Test
	public void saveAllDatabasesCodes() {
		// With nothing open, saveAllDatabases(2) gives 1. Once slot 0 points at a file in a folder
		// that does not exist, it gives 0.
		assertEquals(1, n.saveAllDatabases(2));
		create("Books");
		open(0);
		assertEquals(1, n.saveAllDatabases(2));
		n.setNewDatabaseFileName(0, dir.getPath() + "/no/such/dir.pdb");
		assertEquals(0, n.saveAllDatabases(2));
	}

	@Test
	public void preferencesFromHome() {
		home.findViewById(R.id.btnPreferences).performClick();
		PreferencesView pv = next(home, PreferencesView.class);
		((SeekBar) pv.findViewById(R.id.listviewfontsizebar)).setProgress(20);
		((SeekBar) pv.findViewById(R.id.editrecordviewfontsizebar)).setProgress(10);
		((CheckBox) pv.findViewById(R.id.editrecordfieldnamesseparateline)).setChecked(true);
		((CheckBox) pv.findViewById(R.id.recalcrelationships)).setChecked(false);
		pv.findViewById(R.id.btnOK).performClick();
		SharedPreferences prefs = app.getSharedPreferences(HanDBaseApp.PREFS_NAME, Context.MODE_PRIVATE);
		// Font sizes are saved as 5 above the bar position, so 20 gives 25 and 10 gives 15. Check
		// boxes are saved as 1 or 0.
		assertEquals(25, prefs.getInt("listviewfontsize", 0));
		assertEquals(15, prefs.getInt("editrecordviewfontsize", 0));
		assertEquals(1, prefs.getInt("editrecordseparateline", 0));
		assertEquals(0, prefs.getInt("recalconrelationships", 1));
		home.findViewById(R.id.btnWifiSharing).performClick();
		assertEquals(AndroidWebServerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		PreferencesView again = Robolectric.buildActivity(PreferencesView.class).setup().get();
		// A new screen turns the saved 25 back into bar position 20.
		assertEquals(20, ((SeekBar) again.findViewById(R.id.listviewfontsizebar)).getProgress());
		assertFalse(((CheckBox) again.findViewById(R.id.recalcrelationships)).isChecked());
		create("Books");
		// The saved list font size, 25, becomes the text size of the list's left column.
		assertEquals(25f, ((TextView) open(0).findViewById(R.id.leftcolumn)).getTextSize(), 0.1f);
	}

	/** Header settings live in the file: they survive an app restart (initGlobals); other files are not listed. */
	@Test
	public void headerSettingsSurviveRestartAndOtherFilesAreNotDatabases() throws Exception {
		create("Books");
		String path = new File(dir, "Books.pdb").getPath();
		// notes.txt is long enough to be read as a header, yet it is not taken as a database.
		try (FileOutputStream f = new FileOutputStream(new File(dir, "notes.txt"))) {
			f.write("not a database at all, but long enough for a header.........................................".getBytes());
		}
		int s = n.openHanDBaseDatabase(path);
		n.setDatabaseCategory(s, "Work");
		n.setAuthor(s, "Ann");
		n.setStartupParams(s, -1, 2);
		assertEquals(1, n.saveDatabaseFile(s));
		// initGlobals empties every slot, the way an app restart does, so the values checked next
		// come from the file.
		n.initGlobals();
		assertEquals("", n.getOpenDatabaseName(s));
		assertEquals("Work", n.getDatabaseCategory(path));
		s = n.openHanDBaseDatabase(path);
		assertEquals("Ann", n.getAuthor(s));
		assertEquals(2, n.getStartupOption(s));
		String other = new File(dir, "notes.txt").getPath();
		assertEquals(0, n.isHanDBaseDatabase(other));
		// Opening a file that is not a database gives -1, and the home list skips it.
		assertEquals(-1, n.openHanDBaseDatabase(other));
		home.scanDatabases();
		assertEquals(1, list().getCount());
	}
}
