/*
 * Robolectric tests that build a Fruit database through NativeLib and then drive the list, view,
 * sort, filter and find screens, or the native calls behind them. Each test compares the Name
 * column of the list's range, read by rows(), with names() computed in Java from DATA using the
 * same predicate and comparator. createDatabase writes the eight fields and twelve records, saves,
 * closes and reopens the file with open(), so every test starts from the stored file. The fields
 * app, n, db and started are shared: child() records the intent it finds, and done() hands the
 * finished screen's result back against that intent.
 */
package com.garnofen.android.handbase;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

/** Views, sorting, filters and searching and the rules of the list's range. */
@RunWith(RobolectricTestRunner.class)
public class ViewsFiltersTest {
	/**
	 * Field numbers, in the order createDatabase defines the fields; they are also DATA's column
	 * indexes up to DONE. Sig is never given a value.
	 */
	static final int NAME = 0, QTY = 1, PRICE = 2, DUE = 3, AT = 4, COLOR = 5, DONE = 6, SIG = 7;
	/**
	 * Added to the Color popup in this order, so a popup value is an index into this array: value
	 * 1 gives "Green" in the filter test.
	 */
	static final String[] COLORS = { "Red", "Green", "Blue" };
	/** In the order added: name, qty, price, due (days from today, null none), at (minutes, -1 none), color (-1 none), done. */
	static final Object[][] DATA = {
		{ "honeydew", 20, "4.00", 1, 18 * 60, 0, 0 },
		{ "Cherry", 30, "3.10", -20, -1, 0, 1 },
		{ "Mango", 9, "3.30", 45, 7 * 60 + 30, 0, 1 },
		{ "banana", 12, "0.50", -45, 14 * 60 + 30, 1, 0 },
		{ "Apple", 5, "1.25", -400, 9 * 60, 0, 1 },
		{ "fig", 7, "5.50", -1, 12 * 60, 1, 0 },
		{ "nectarine", 1, "2.80", null, 20 * 60, 1, 0 },
		{ "Elder", 12, "0.99", -3, 23 * 60, -1, 1 },
		{ "Grape", 0, "2.25", 0, 6 * 60 + 45, 2, 1 },
		{ "Kiwi", 3, "0.75", 3, 10 * 60 + 10, 1, 1 },
		{ "date", 2, "2.00", -8, 8 * 60 + 15, 2, 0 },
		{ "lemon", 15, "1.10", 8, -1, 2, 0 },
	};
	/**
	 * The application Robolectric runs; it holds the native library and the open-database fields
	 * that open() sets.
	 */
	HanDBaseApp app;
	NativeLib n;
	/**
	 * Absolute path of Fruit.pdb in the HanDBase folder of the shadowed external storage; open()
	 * reopens it after a save.
	 */
	String path;
	/**
	 * Handle of the open Fruit database; reassigned when a test saves, closes and reopens the
	 * file.
	 */
	int db;
	/**
	 * Intent of the screen child() found last; done() delivers a child's result against it, so it
	 * must still be that child's intent when done() runs.
	 */
	Intent started;
	/**
	 * Read once per test object. Both the stored due dates and the expected date spans derive from
	 * it, so they agree.
	 */
	final LocalDate today = LocalDate.now();

	/**
	 * Runs before each test, so every test gets a fresh file with 12 records and a single default
	 * view.
	 */
	@Before
	public void createDatabase() {
		app = (HanDBaseApp) RuntimeEnvironment.getApplication();
		n = app.nativeLib;
		File dir = new File(Environment.getExternalStorageDirectory(), "HanDBase");
		dir.mkdirs();
		path = new File(dir, "Fruit.pdb").getAbsolutePath();
		// Handle used only while the new database is built; it is closed once the file is saved.
		int s = n.createNewDatabase("Fruit");
		n.setNewDatabaseFileName(s, path);
		String[] names = { "Name", "Qty", "Price", "Due", "At", "Color", "Done", "Sig" };
		// Type codes paired by position with the names above.
		int[] types = { 1, 2, 3, 8, 9, 4, 5, 7 };
		for (int f = 0; f < names.length; f++) {
			n.setFieldType(s, f, types[f]);
			n.setFieldName(s, f, names[f]);
		}
		// Builds the popup list in COLORS order; a record's popup value is then its color(r)
		// index, with -1 for none (Elder).
		for (String c : COLORS) n.AddPopup(s, COLOR, -1, c);
		for (Object[] r : DATA) {
			// Index -1 loads a blank record; each SaveRecord appends it. Records therefore keep
			// DATA's order, which names() relies on for ties and findAndRepeat relies on for
			// record numbers.
			n.LoadRecordForEditing(s, -1);
			n.setStringValueOfFieldBeingEdited(s, NAME, name(r));
			n.setStringValueOfFieldBeingEdited(s, QTY, r[1].toString());
			n.setStringValueOfFieldBeingEdited(s, PRICE, (String) r[2]);
			// A null offset (nectarine) leaves Due empty; this is what the "No Date" filter later
			// matches.
			if (r[3] != null) {
				LocalDate d = due(r);
				n.setDateValueOfFieldBeingEdited(s, DUE, d.getMonthValue(), d.getDayOfMonth(), d.getYear());
			}
			// Minutes split into hour and minute with zero seconds, e.g. 7 * 60 + 30 = 450 becomes
			// 7:30:00. An At of -1 (Cherry, lemon) leaves the time empty.
			if (at(r) >= 0) n.setTimeValueOfFieldBeingEdited(s, AT, at(r) / 60, at(r) % 60, 0);
			n.setPopupValueOfFieldBeingEdited(s, COLOR, color(r));
			// The checkbox is written as the text "1" or "0".
			n.setStringValueOfFieldBeingEdited(s, DONE, r[6].toString());
			n.SaveRecord(s);
		}
		// 1 means the file was written; the reopen below depends on it.
		assertEquals(1, n.saveDatabaseFile(s));
		n.CloseDatabase(s);
		db = open();
	}

	/** Opens Fruit as the home screen does. */
	int open() {
		// Also stores the handle, name and path on the app, so screens built afterwards find Fruit
		// as the open database.
		int s = n.openHanDBaseDatabase(path);
		app.currentdb = s;
		app.openDatabaseName = "Fruit";
		app.openFileName = path;
		app.autopassword[s] = "ERROR";
		app.startup = 1;
		return s;
	}

	/**
	 * Typed readers of one DATA row; the column meanings are given in DATA's comment.
	 */
	static String name(Object[] r) { return (String) r[0]; }
	static int qty(Object[] r) { return (Integer) r[1]; }
	static double price(Object[] r) { return Double.parseDouble((String) r[2]); }
	/**
	 * Turns the day offset into a date, e.g. -20 gives twenty days before today. A null offset
	 * stays null.
	 */
	LocalDate due(Object[] r) { return r[3] == null ? null : today.plusDays((Integer) r[3]); }
	static int at(Object[] r) { return (Integer) r[4]; }
	static int color(Object[] r) { return (Integer) r[5]; }
	static boolean done(Object[] r) { return (Integer) r[6] == 1; }

	/** Names of the records kept, in the order given (ties in the order added). */
	static List<String> names(Predicate<Object[]> keep, Comparator<Object[]> order) {
		// Keeps matching rows in DATA order. List.sort is stable, so records the comparator ties
		// stay in the order added, e.g. banana before Elder at Qty 12. A null order leaves the
		// added order.
		List<Object[]> l = new ArrayList<>();
		for (Object[] r : DATA) if (keep.test(r)) l.add(r);
		if (order != null) l.sort(order);
		List<String> out = new ArrayList<>();
		for (Object[] r : l) out.add(name(r));
		return out;
	}

	/** The Name column of the list's rows. */
	List<String> rows() {
		List<String> r = new ArrayList<>();
		// Reads row i of the current range, which is already filtered and sorted; the count is
		// read again on each pass.
		for (int i = 0; i < n.numberOfRecordsInRange(db); i++) r.add(n.getStringValueOfFieldInFilteredRecord(db, i, NAME));
		return r;
	}

	/**
	 * Runs the work posted to the main looper, so listeners and posted UI updates finish before
	 * the next step or assert.
	 */
	static void idle() { ShadowLooper.idleMainLooper(); }

	ListViewScreen list() {
		// Names the database through this extra, as the list screen expects.
		Intent i = new Intent(app, ListViewScreen.class).putExtra("com.garnofen.android.handbase.currentdatabasename", "Fruit");
		ListViewScreen l = Robolectric.buildActivity(ListViewScreen.class, i).setup().get();
		idle();
		return l;
	}

	/**
	 * Builds an activity with no intent and lets its posted work run.
	 */
	static <T extends Activity> T start(Class<T> c) {
		T a = Robolectric.buildActivity(c).setup().get();
		idle();
		return a;
	}

	/** The screen the parent started last, running. */
	<T extends Activity> T child(Activity parent, Class<T> c) {
		// Takes the parent's next started intent, checks it targets class c, and builds the child
		// from that intent so the child gets its extras.
		started = shadowOf(parent).getNextStartedActivity();
		assertEquals(c.getName(), started.getComponent().getClassName());
		T a = Robolectric.buildActivity(c, started).setup().get();
		idle();
		return a;
	}

	/** Hands the finished child's result to its parent. */
	void done(Activity parent, Activity child) {
		// The child must already be finishing, which means it has set its result, before the code
		// and intent go back to the parent.
		ShadowActivity c = shadowOf(child);
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(started, c.getResultCode(), c.getResultIntent());
		idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * The spinner's selection listener runs during the following idle.
	 */
	static void select(Activity a, int id, int pos) {
		((Spinner) a.findViewById(id)).setSelection(pos);
		idle();
	}

	static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	/** Opens the editor of a filter row of FiltersView, edits it and closes it with OK or Cancel. */
	void editFilter(FiltersView fv, int row, Consumer<EditFilterView> edit, boolean ok) {
		// child() below overwrites started with the editor's intent. Restoring it afterwards lets
		// a later done(…, fv) deliver FiltersView's own result.
		Intent outer = started;
		click(fv, row);
		EditFilterView ef = child(fv, EditFilterView.class);
		edit.accept(ef);
		click(ef, ok ? R.id.btnOK : R.id.btnCancel);
		done(fv, ef);
		started = outer;
	}

	/** In EditFilterView: enables the filter on a field (columns are in field order here). */
	static void enableOn(EditFilterView ef, int field) {
		// A click toggles the check, so this assumes the filter is off when the editor opens. The
		// field number is used directly as the spinner position.
		click(ef, R.id.enabledCheck);
		select(ef, R.id.whichfield, field);
	}

	/** Sets working filter i on a field, with its values cleared. */
	void filter(int i, int field, int not) {
		n.setFilterEnabled(i, 1);
		n.setFilterField(i, -1);
		n.setFilterField(i, field);
		// 1 negates the filter's test, 0 keeps it as it is.
		n.setFilterNot(i, not);
	}

	List<String> applyFilters() {
		// Applies the working filters and sort to the range; rows() then reads the new range.
		n.saveValuesToMasterRecord(db);
		return rows();
	}

	// ---- Views ----

	@Test
	public void switchingViewAppliesItsSortAndFilters() {
		// View 1 sorts by Qty with direction 0, which the per-type sort test shows is descending.
		// Its one filter value "10" keeps Qty of 10 or more.
		int v = n.createNewView(db);
		n.setViewName(db, v, "Big ones");
		n.setViewSorting(db, v, QTY, 0, -1, 1, -1, 1);
		// Loads view v into the working values; the filter edits below go back into v through
		// saveValuesToView.
		n.setValuesFromView(db, v);
		filter(0, QTY, 0);
		n.setFilterValue(db, 0, 0, "10");
		n.saveValuesToView(db, v);
		ListViewScreen l = list();
		// Three entries: Default View, Big ones, and a last entry that opens the views manager.
		assertEquals(3, ((Spinner) l.findViewById(R.id.selectview)).getCount());
		select(l, R.id.selectview, 1);
		assertEquals(1, n.currentActiveView(db));
		// Qty of 10 or more is 5 of the 12 records. Sorted descending: 30, 20, 15, then banana and
		// Elder tied at 12 in the order added, giving "(5/12)" in the title.
		assertEquals(asList("Cherry", "honeydew", "lemon", "banana", "Elder"), rows());
		assertEquals("Fruit   (5/12)", l.getTitle().toString());
		select(l, R.id.selectview, 0);
		assertEquals(12, rows().size());
	}

	@Test
	public void aViewToADatabaseThatWontOpenSaysSoAndClosesTheList() throws Exception {
		// Builds a second database with one blank record so a view can name it as a jump target.
		String other = new File(new File(path).getParent(), "Other.pdb").getPath();
		int s = n.createNewDatabase("Other");
		n.setNewDatabaseFileName(s, other);
		n.LoadRecordForEditing(s, -1);
		n.SaveRecord(s);
		assertEquals(1, n.saveDatabaseFile(s));
		n.CloseDatabase(s);
		try (RandomAccessFile f = new RandomAccessFile(other, "rw")) {
			f.setLength(78);                               // its header only: found by name, not opened
		}
		int v = n.createNewView(db);
		// Action 1 makes the view jump to the named database instead of filtering Fruit; this is
		// the choice that shows the jump-to field in the view editor.
		n.setViewAction(db, v, 1);
		n.setViewJumpToDatabase(db, v, "Other");
		ListViewScreen l = list();
		// The spinner position is the view index; selecting the view tries to open Other, shows
		// the alert, and its neutral button closes the list.
		select(l, R.id.selectview, v);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to open this database.", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(l.isFinishing());
	}

	@Test
	public void lastSpinnerEntryOpensTheViewsManager() {
		ListViewScreen l = list();
		// With only the default view, position 1 is the last entry, the views manager, whose list
		// holds that single view.
		select(l, R.id.selectview, 1);
		EditViewsView ev = child(l, EditViewsView.class);
		assertEquals(1, ((ListView) ev.findViewById(R.id.popuplist)).getCount());
	}

	@Test
	public void newViewIsNamedInItsEditor() {
		EditViewsView ev = start(EditViewsView.class);
		click(ev, R.id.newview);
		EditViewView e = child(ev, EditViewView.class);
		// The new view's index, 1, is handed to the editor through the app field.
		assertEquals(1, app.whichviewbeingedited);
		((EditText) e.findViewById(R.id.viewnametext)).setText("Cheap");
		click(e, R.id.btnOK);
		done(ev, e);
		assertEquals(asList("Default View", "Cheap"), asList(n.getViewNames(db, 0)));
		assertEquals(2, ((ListView) ev.findViewById(R.id.popuplist)).getCount());
	}

	@Test
	public void cloneCopiesTheViewAndCancelRemovesIt() {
		// Direction 1 is ascending; the clone must carry this Price sort into view 1.
		n.setViewSorting(db, 0, PRICE, 1, -1, 1, -1, 1);
		EditViewsView ev = start(EditViewsView.class);
		ListView lv = (ListView) ev.findViewById(R.id.popuplist);
		// Selects the default view as the one to clone.
		lv.performItemClick(null, 0, 0);
		click(ev, R.id.cloneview);
		EditViewView e = child(ev, EditViewView.class);
		assertEquals("Copy of Default View", text(e, R.id.viewnametext));
		click(e, R.id.btnOK);
		done(ev, e);
		assertEquals(PRICE, n.getViewSortField(db, 1, 0));
		click(ev, R.id.cloneview);
		e = child(ev, EditViewView.class);
		// Cancel on the second clone removes it again, so only the default view and the first
		// clone remain.
		click(e, R.id.btnCancel);
		done(ev, e);
		assertEquals(2, n.numViews(db));
	}

	@Test
	public void renameSetActionAndLiveUpdate() {
		app.whichviewbeingedited = 0;
		EditViewView e = start(EditViewView.class);
		((EditText) e.findViewById(R.id.viewnametext)).setText("Elsewhere");
		// Action position 1 reveals the jump-to database field.
		select(e, R.id.viewaction, 1);
		assertEquals(View.VISIBLE, e.findViewById(R.id.jumptodatabase).getVisibility());
		// A click turns live update off; LiveUpdate then reads 0.
		click(e, R.id.updateview);
		click(e, R.id.btnOK);
		assertEquals("Elsewhere", n.getViewName(db, 0));
		assertEquals(0, n.LiveUpdate(db, 0));
		assertEquals("Fruit", n.getViewJumpToDatabase(db, 0));
		// setActiveView returns 1 for this view, whose action was changed, where it returns 0 for
		// the plain views in the last test.
		assertEquals(1, n.setActiveView(db, 0));
		assertEquals(path, n.getViewJumpToDatabaseFileName(db, 0));
	}

	/** Live update off: a tick in the list and a saved record leave the rows and the count; a new record joins. */
	@Test
	public void liveUpdateOffKeepsTheRowsUntilTheViewIsApplied() {
		// The default view gets the filter Done Is Checked with live update off. Done is made the
		// list's leftmost column so each row has a checkbox.
		app.whichviewbeingedited = 0;
		EditViewView e = start(EditViewView.class);
		click(e, R.id.updateview);
		click(e, R.id.filters);
		FiltersView fv = child(e, FiltersView.class);
		editFilter(fv, R.id.filter1, ef -> {
			enableOn(ef, DONE);
			click(ef, R.id.checkboxequalto);
		}, true);
		click(fv, R.id.btnOK);
		click(e, R.id.btnOK);
		n.setLeftMostColumn(db, DONE);
		ListViewScreen l = list();
		ListView lv = l.getListView();
		// The row's checkbox has the tag field,row, here "6,0". Row 0 is Cherry, the first done
		// record in added order, and the click unticks it.
		lv.getAdapter().getView(0, null, lv).findViewWithTag(DONE + ",0").performClick();
		// Opens row 1, Mango, in the editor; its Done is unticked there and the record is saved.
		lv.performItemClick(null, 1, 1);
		EditRecordView r = child(l, EditRecordView.class);
		r.checks[DONE].performClick();
		r.onOptionsItemSelected(new ActionMenuItem(r, 0, R.id.saverecord, 0, 0, ""));
		done(l, r);
		click(l, R.id.newrecordbutton);
		r = child(l, EditRecordView.class);
		r.fieldvalueedits[NAME].setText("Zucchini");
		r.onOptionsItemSelected(new ActionMenuItem(r, 0, R.id.saverecord, 0, 0, ""));
		done(l, r);
		// Both unticked records stay as long as the view isn't applied again, and the new Zucchini
		// row is added at the end: 7 rows of 13 records. Rows 0 and 1 now read Done "0".
		List<String> kept = names(x -> done(x), null);
		kept.add("Zucchini");
		assertEquals(kept, rows());
		assertEquals("Fruit   (7/13)", l.getTitle().toString());
		assertEquals(asList("0", "0"), asList(n.getStringValueOfFieldInFilteredRecord(db, 0, DONE), n.getStringValueOfFieldInFilteredRecord(db, 1, DONE)));
	}

	@Test
	public void viewFieldsOrderWidthVisibleExport() {
		app.whichviewbeingedited = 0;
		EditViewFields f = start(EditViewFields.class);
		((ListView) f.findViewById(R.id.fieldlist)).performItemClick(null, QTY, QTY);
		click(f, R.id.movedown);
		assertEquals(asList(NAME, PRICE, QTY, DUE), asList(Arrays.stream(n.getViewFieldNums(db, 0)).boxed().toArray()).subList(0, 4));
		click(f, R.id.editfield);
		Dialog d = ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) d.findViewById(R.id.fieldwidthbar);
		// The seek bar is set to 0 and both checks are toggled off, so Qty gets 0 pixels, is
		// hidden from the record editor and is left out of exports.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
		d.findViewById(R.id.visibleeditrecord).performClick();
		d.findViewById(R.id.exportfield).performClick();
		assertEquals(asList(0, 0, 0), asList(n.viewFieldPixelsShown(db, 0, QTY), n.viewFieldVisible(db, 0, QTY), n.viewFieldExport(db, 0, QTY)));
		// The header starts after Name (its first child is Qty in the header test); with Qty
		// hidden, Price comes first and Due second.
		LinearLayout header = (LinearLayout) list().findViewById(R.id.headerscrollbarlinlayout);
		assertEquals("Price", ((TextView) header.getChildAt(0)).getText().toString());
		assertEquals("Due", ((TextView) header.getChildAt(1)).getText().toString());
	}

	@Test
	public void viewSortFromItsEditorAppliesToTheActiveView() {
		app.whichviewbeingedited = 0;
		EditViewView e = start(EditViewView.class);
		click(e, R.id.sorting);
		SortingView s = child(e, SortingView.class);
		// Spinner positions are field number plus one, so PRICE + 1 picks Price.
		select(s, R.id.primarysortfield, PRICE + 1);
		// Reverse turns the direction to 0, descending; the active view is sorted at once without
		// reopening the list.
		click(s, R.id.primaryreverse);
		click(s, R.id.btnOK);
		assertEquals(asList(PRICE, 0), asList(n.getViewSortField(db, 0, 0), n.getViewSortDirection(db, 0, 0)));
		assertEquals(names(r -> true, Comparator.comparingDouble(ViewsFiltersTest::price).reversed()), rows());
	}

	@Test
	public void viewFiltersFromItsEditor() {
		app.whichviewbeingedited = 0;
		EditViewView e = start(EditViewView.class);
		click(e, R.id.filters);
		FiltersView fv = child(e, FiltersView.class);
		editFilter(fv, R.id.filter1, ef -> {
			enableOn(ef, DONE);
			click(ef, R.id.checkboxequalto);
		}, true);
		// FiltersView describes the edited row in words once the editor closes with OK.
		assertEquals("Done Is Checked", text(fv, R.id.filter1));
		click(fv, R.id.btnOK);
		assertEquals(1, n.isFilterEnabled(0));
		// Six records are done, and they stay in the order added because the view has no sort.
		assertEquals(names(r -> done(r), null), rows());
	}

	@Test
	public void deleteSelectedView() {
		n.setViewName(db, n.createNewView(db), "Second");
		EditViewsView ev = start(EditViewsView.class);
		((ListView) ev.findViewById(R.id.popuplist)).performItemClick(null, 0, 0);
		// Deleting the selected Default View leaves "Second". The delete button hides, which the
		// assert checks with only one view left.
		click(ev, R.id.deleteview);
		assertEquals(asList("Second"), asList(n.getViewNames(db, 0)));
		assertEquals(View.GONE, ev.findViewById(R.id.deleteview).getVisibility());
	}

	@Test
	public void reorderViewsFollowsTheActiveView() {
		n.setViewName(db, n.createNewView(db), "Second");
		EditViewsView ev = start(EditViewsView.class);
		((ListView) ev.findViewById(R.id.popuplist)).performItemClick(null, 0, 0);
		// Moving the selected active view down keeps it active at its new index 1. Move down hides
		// because it is now last; move up restores the first order.
		click(ev, R.id.movedown);
		assertEquals(asList("Second", "Default View"), asList(n.getViewNames(db, 0)));
		assertEquals(1, n.currentActiveView(db));
		assertEquals(View.GONE, ev.findViewById(R.id.movedown).getVisibility());
		click(ev, R.id.moveup);
		assertEquals(asList("Default View", "Second"), asList(n.getViewNames(db, 0)));
	}

	// ---- Sorting, filters, searching ----

	@Test
	public void headerSortsByTheTappedColumn() {
		ListViewScreen l = list();
		LinearLayout header = (LinearLayout) l.findViewById(R.id.headerscrollbarlinlayout);
		// Tapping a column header opens a dialog; its reverse option sorts that column descending,
		// with ties (banana and Elder at 12) in the order added.
		header.getChildAt(0).performClick();        // Qty
		ShadowDialog.getLatestDialog().findViewById(R.id.sortreverse).performClick();
		idle();
		assertEquals(names(r -> true, Comparator.comparingInt(ViewsFiltersTest::qty).reversed()), rows());
	}

	@Test
	public void threeLevelSortAndUnsortableField() {
		ListViewScreen l = list();
		shadowOf(l).clickMenuItem(R.id.sort);
		SortingView s = child(l, SortingView.class);
		// Color comes first, with Elder's -1 before Red. Reversed Done then puts done records
		// before open ones, and Name breaks ties without regard to case.
		select(s, R.id.primarysortfield, COLOR + 1);
		select(s, R.id.secondarysortfield, DONE + 1);
		click(s, R.id.secondaryreverse);
		select(s, R.id.tertiarysortfield, NAME + 1);
		click(s, R.id.btnOK);
		done(l, s);
		Comparator<Object[]> c = Comparator.comparingInt(ViewsFiltersTest::color);
		c = c.thenComparing(r -> !done(r)).thenComparing(r -> name(r), String.CASE_INSENSITIVE_ORDER);
		assertEquals(names(r -> true, c), rows());
		shadowOf(l).clickMenuItem(R.id.sort);
		s = child(l, SortingView.class);
		// Sig can't be sorted. The alert keeps the earlier sort, so the primary field is still
		// Color.
		select(s, R.id.primarysortfield, SIG + 1);
		click(s, R.id.btnOK);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The Field Type set for your Primary Sort Field cannot be sorted."));
		assertEquals(COLOR, n.getSortField(db, 0));
	}

	@Test
	public void textFilterFromTheMenuAndCancelRestores() {
		ListViewScreen l = list();
		shadowOf(l).clickMenuItem(R.id.filter);
		FiltersView fv = child(l, FiltersView.class);
		editFilter(fv, R.id.filter1, ef -> {
			// The text filter tests whether Name contains the value, ignoring case. "AN" matches
			// Mango and banana, 2 of 12.
			enableOn(ef, NAME);
			((EditText) ef.findViewById(R.id.textvalue)).setText("AN");
		}, true);
		assertEquals("Name Contains \"AN\"", text(fv, R.id.filter1));
		// Cancel in the editor must leave the stored value "AN" unchanged.
		editFilter(fv, R.id.filter1, ef -> ((EditText) ef.findViewById(R.id.textvalue)).setText("zzz"), false);
		assertEquals("AN", n.getStringValueOfFilter(db, 0, 0));
		click(fv, R.id.btnOK);
		done(l, fv);
		assertEquals(names(r -> name(r).toLowerCase().contains("an"), null), rows());
		assertEquals("Fruit   (2/12)", l.getTitle().toString());
	}

	@Test
	public void popupAndDateRangeFiltersFromTheEditor() {
		ListViewScreen l = list();
		shadowOf(l).clickMenuItem(R.id.filter);
		FiltersView fv = child(l, FiltersView.class);
		editFilter(fv, R.id.filter2, ef -> {
			enableOn(ef, COLOR);
			click(ef, R.id.popupequalto);
			((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.popuplist)).performItemClick(null, 1, 1);
			assertEquals("Green", text(ef, R.id.popupequalto));
		}, true);
		editFilter(fv, R.id.filter3, ef -> {
			enableOn(ef, DUE);
			// Mode 16 is "Last X Days"; span(16, 10) is today minus 10 days through today. Of the
			// Green records only fig, due yesterday, falls in it. banana is 45 days back,
			// nectarine has no date and Kiwi is due in 3 days.
			select(ef, R.id.datefiltermode, 16);
			((EditText) ef.findViewById(R.id.xdatevalue)).setText("10");
		}, true);
		assertEquals("Due Is Last 10 Days", text(fv, R.id.filter3));
		click(fv, R.id.btnOK);
		done(l, fv);
		assertEquals(names(r -> color(r) == 1 && r[3] != null && (Integer) r[3] >= -10 && (Integer) r[3] <= 0, null), rows());
	}

	@Test
	public void timeBoundKeepsItsSeconds() {
		ListViewScreen l = list();
		shadowOf(l).clickMenuItem(R.id.filter);
		FiltersView fv = child(l, FiltersView.class);
		editFilter(fv, R.id.filter1, ef -> {
			enableOn(ef, AT);
			// Sets the low bound from a time picker that has seconds; the filter has to store all
			// three parts.
			click(ef, R.id.daterangelow);
			Dialog d = ShadowDialog.getLatestDialog();
			SecondsTimePicker tp = (SecondsTimePicker) d.findViewById(R.id.mytimepicker);
			tp.setCurrentHour(9);
			tp.setCurrentMinute(30);
			tp.setCurrentSecond(15);
			d.findViewById(R.id.btnOK).performClick();
		}, true);
		assertEquals("[9, 30, 15]", Arrays.toString(n.getTimeValueOfFilter(0, 0)));
	}

	@Test
	public void dateRangeChoiceBackAfterATimeField() {
		ListViewScreen l = list();
		shadowOf(l).clickMenuItem(R.id.filter);
		FiltersView fv = child(l, FiltersView.class);
		editFilter(fv, R.id.filter1, ef -> {
			enableOn(ef, AT);
			// Switching from the time field back to a date field must show the date range spinner
			// again.
			select(ef, R.id.whichfield, DUE);
			assertEquals(View.VISIBLE, ef.findViewById(R.id.datefiltermode).getVisibility());
		}, true);
	}

	@Test
	public void andOrWithParenthesesFromFiltersView() {
		n.setValuesFromMasterRecord(db);
		// Three ANDed filters: Name contains "e", Done checked, Qty of 10 or more. That leaves
		// Cherry and Elder.
		filter(0, NAME, 0);
		n.setFilterValue(db, 0, 0, "e");
		filter(1, DONE, 0);
		n.setFilterCheckBoxValue(1, 1);
		filter(2, QTY, 0);
		n.setFilterValue(db, 2, 0, "10");
		n.saveValuesToMasterRecord(db);
		assertEquals(names(r -> name(r).toLowerCase().contains("e") && done(r) && qty(r) >= 10, null), rows());
		ListViewScreen l = list();
		shadowOf(l).clickMenuItem(R.id.filter);
		FiltersView fv = child(l, FiltersView.class);
		// The buttons are numbered from 1: filter2or sets the connector before filter index 1 to
		// OR, and the parentheses wrap indexes 0 and 1. The result, (e or done) and Qty of at
		// least 10, is honeydew, Cherry, Elder and lemon.
		click(fv, R.id.filter2or);
		click(fv, R.id.leftparens1);
		click(fv, R.id.rightparens2);
		click(fv, R.id.btnOK);
		done(l, fv);
		assertEquals(asList(1, 1, 1), asList(n.getAndOrValue(1), n.getLeftParensValue(0), n.getRightParensValue(1)));
		assertEquals(names(r -> (name(r).toLowerCase().contains("e") || done(r)) && qty(r) >= 10, null), rows());
	}

	@Test
	public void disableTurnsAllFiltersOff() {
		n.setValuesFromMasterRecord(db);
		// A Done filter splits the records six to six, whichever checkbox value it holds.
		filter(0, DONE, 0);
		n.saveValuesToMasterRecord(db);
		assertEquals(6, rows().size());
		ListViewScreen l = list();
		shadowOf(l).clickMenuItem(R.id.filter);
		FiltersView fv = child(l, FiltersView.class);
		// Disable turns every filter off, so the title counts all 12.
		click(fv, R.id.btnDisable);
		done(l, fv);
		assertEquals("Fruit   (12/12)", l.getTitle().toString());
	}

	@Test
	public void findAndRepeat() {
		ListViewScreen l = list();
		shadowOf(l).clickMenuItem(R.id.advancedsearch);
		FindView f = child(l, FindView.class);
		// Position NAME + 1 picks Name, with the positions shifted one from field numbers. The
		// defaults search for text contained anywhere in the field, ignoring case.
		select(f, R.id.searchwhichfield, NAME + 1);
		((EditText) f.findViewById(R.id.searchtext)).setText("AN");
		click(f, R.id.btnOK);
		done(l, f);
		assertEquals(asList(NAME, 0, 0), asList(n.getSearchField(db), n.getSearchIsCaseSensitive(db), n.getSearchFieldStartsWith(db)));
		// With no sort, rows follow the records' added order: Mango, with "an", is row 2. Repeat
		// moves on to banana at row 3, and a third try finds nothing more.
		assertEquals(2, n.getTopMostRecord(db));                 // Mango
		shadowOf(l).clickMenuItem(R.id.repeatsearch);
		assertEquals(3, n.getTopMostRecord(db));                 // banana
		shadowOf(l).clickMenuItem(R.id.repeatsearch);
		assertEquals("No Matches Found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void quickSearchAsYouType() {
		ListViewScreen l = list();
		click(l, R.id.quicksearchbutton);
		// With no quick search field set, the button only shows the alert.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("There is no quick search field defined"));
		n.setQuickSearchField(db, NAME);
		click(l, R.id.quicksearchbutton);
		EditText box = (EditText) l.findViewById(R.id.quicksearchtext);
		assertEquals(View.VISIBLE, box.getVisibility());
		// Each change of the text filters the list at once; "an" leaves Mango and banana. A second
		// click of the button closes the box and brings back all 12 rows.
		box.setText("a");
		box.setText("an");
		assertEquals("Fruit   (2/12)", l.getTitle().toString());
		assertEquals(asList("Mango", "banana"), rows());
		click(l, R.id.quicksearchbutton);
		assertEquals("Fruit   (12/12)", l.getTitle().toString());
	}

	/** Back from the database properties rebuilds the view spinner; its own selection call must not reset the list's sort. */
	@Test
	public void returningFromPropertiesKeepsTheListSort() {
		ListViewScreen l = list();
		n.setSorting(db, QTY, 1, -1, 1, -1, 1);
		shadowOf(l).clickMenuItem(R.id.dbproperties);
		DBPropertiesView p = child(l, DBPropertiesView.class);
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		done(l, p);
		assertEquals(names(r -> true, Comparator.comparingInt(ViewsFiltersTest::qty)), rows());
	}

	// ---- rules ----

	@Test
	public void sortEachFieldTypeForwardAndReverse() {
		// Expected key per field, indexed by field number. A missing Due sorts as the lowest
		// value, false sorts before true for Done, and names are compared in lower case.
		List<Function<Object[], Comparable>> keys = asList(r -> name(r).toLowerCase(), r -> qty(r), r -> price(r),
				r -> r[3] == null ? Integer.MIN_VALUE : (Integer) r[3], r -> at(r), r -> color(r), r -> done(r));
		for (int f = NAME; f <= DONE; f++) {
			Function<Object[], Comparable> k = keys.get(f);
			@SuppressWarnings("unchecked")
			Comparator<Object[]> c = (a, b) -> k.apply(a).compareTo(k.apply(b));
			// Direction 1 is ascending and 0 descending. Expected ties keep the added order in
			// both directions, because reversed() still returns 0 for equal keys.
			n.setSorting(db, f, 1, -1, 1, -1, 1);
			assertEquals("field " + f, names(r -> true, c), rows());
			n.setSorting(db, f, 0, -1, 1, -1, 1);
			assertEquals("field " + f + " reverse", names(r -> true, c.reversed()), rows());
		}
		// Sig is the one field reported as not sortable; field -1 is reported as sortable.
		assertEquals(0, n.isSortable(db, SIG));
		assertEquals(1, n.isSortable(db, -1));
	}

	@Test
	public void eachFilterKindAndItsNot() {
		n.setValuesFromMasterRecord(db);
		filter(0, NAME, 1);
		n.setFilterValue(db, 0, 0, "an");
		assertEquals(names(r -> !name(r).toLowerCase().contains("an"), null), applyFilters());
		filter(0, QTY, 0);
		n.setFilterValue(db, 0, 0, "5");
		n.setFilterValue(db, 0, 1, "12");
		// Two values make an inclusive range: 5 through 12 keeps Qty 5, 7, 9 and 12. NOT keeps the
		// rest.
		assertEquals("Qty Is Between 5 and 12", n.GetFilterDescription(0));
		assertEquals(names(r -> qty(r) >= 5 && qty(r) <= 12, null), applyFilters());
		n.setFilterNot(0, 1);
		assertEquals(names(r -> qty(r) < 5 || qty(r) > 12, null), applyFilters());
		filter(0, PRICE, 0);
		n.setFilterValue(db, 0, 0, "1");
		n.setFilterValue(db, 0, 1, "2.5");
		assertEquals(names(r -> price(r) >= 1 && price(r) <= 2.5, null), applyFilters());
		filter(0, COLOR, 0);
		n.setPopupValueOfFilter(db, 0, 0, COLOR, 1);
		assertEquals("Green", n.getStringValueOfFilter(db, 0, 0));
		assertEquals(names(r -> color(r) == 1, null), applyFilters());
		// Popup value -1 means no color. With NOT it keeps every record except Elder.
		n.setPopupValueOfFilter(db, 0, 0, COLOR, -1);
		n.setFilterNot(0, 1);
		assertEquals(names(r -> color(r) != -1, null), applyFilters());
		filter(0, DONE, 1);
		n.setFilterCheckBoxValue(0, 1);
		assertEquals("Done Is Not Checked", n.GetFilterDescription(0));
		assertEquals(names(r -> !done(r), null), applyFilters());
		// A time filter with no bounds matches records that have no time, Cherry and lemon. Bounds
		// 8:00 to 12:00 keep date, Apple, Kiwi and fig, with 12:00 included.
		filter(0, AT, 0);
		assertEquals("No Time", n.getStringValueOfFilter(db, 0, 0));
		assertEquals(names(r -> at(r) < 0, null), applyFilters());
		n.setTimeFilterValue(0, 0, 8, 0, 0);
		n.setTimeFilterValue(0, 1, 12, 0, 0);
		assertEquals(asList(12, 0, 0), asList(Arrays.stream(n.getTimeValueOfFilter(0, 1)).boxed().toArray()));
		assertEquals(names(r -> at(r) >= 8 * 60 && at(r) <= 12 * 60, null), applyFilters());
		// A date filter with no bounds matches only nectarine, which has no date. A low bound with
		// an empty high bound keeps every date from ten days back onward.
		filter(0, DUE, 0);
		assertEquals(names(r -> r[3] == null, null), applyFilters());
		LocalDate lo = today.minusDays(10);
		n.setDateFilterValue(0, 0, lo.getMonthValue(), lo.getDayOfMonth(), lo.getYear());
		assertEquals(asList(lo.getMonthValue(), lo.getDayOfMonth(), lo.getYear()), asList(Arrays.stream(n.getDateValueOfFilter(0, 0)).boxed().toArray()));
		assertEquals("No Date", n.getStringValueOfFilter(db, 0, 1));
		assertEquals(names(r -> r[3] != null && (Integer) r[3] >= -10, null), applyFilters());
	}

	/** The span of a date range code, as the filter editor's labels describe it (weeks start on Sunday). */
	LocalDate[] span(int code, int x) {
		// Index 0 is null because the codes start at 1; x is used only by codes 16 to 21. Example:
		// on a Wednesday, sun is three days back. Code 3 spans sun through today, and code 6 spans
		// the Sunday and Saturday of the week before.
		LocalDate t = today, sun = t.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)), m1 = t.withDayOfMonth(1);
		LocalDate[][] s = { null, { t.withDayOfYear(1), t }, { m1, t }, { sun, t },
			{ t.minusYears(1).withDayOfYear(1), t.withDayOfYear(1).minusDays(1) }, { m1.minusMonths(1), m1.minusDays(1) },
			{ sun.minusDays(7), sun.minusDays(1) }, { t.minusDays(7), t }, { t.minusMonths(1), t }, { t.minusYears(1), t },
			{ t.minusDays(1), t.minusDays(1) }, { t, t }, { t.plusDays(1), t.plusDays(1) }, { t, t.plusDays(7) },
			{ t, t.plusMonths(1) }, { t, t.plusYears(1) }, { t.minusDays(x), t }, { t.minusMonths(x), t },
			{ t.minusYears(x), t }, { t, t.plusDays(x) }, { t, t.plusMonths(x) }, { t, t.plusYears(x) } };
		return s[code];
	}

	@Test
	public void eachDateRangeCode() {
		// 22 labels: one for each code from 1 to 21, plus the one at index 0. The X value "2" is
		// used by the last six codes.
		assertEquals(22, n.getDateRangeOptions().length);
		n.setValuesFromMasterRecord(db);
		filter(0, DUE, 0);
		n.setFilterDateXValue(0, "2");
		for (int code = 1; code <= 21; code++) {
			n.setFilterDateRange(0, code);
			LocalDate[] s = span(code, 2);
			// Each code's rows must be exactly the records whose Due lies in span, both ends
			// included; the label names any code that fails.
			assertEquals(n.getDateRangeOptions()[code], names(r -> due(r) != null && !due(r).isBefore(s[0]) && !due(r).isAfter(s[1]), null), applyFilters());
		}
		assertEquals("Due Is Next 2 Years", n.GetFilterDescription(0));
		n.setFilterNot(0, 1);
		n.setFilterDateRange(0, 11);
		// NOT with code 11, Today, also keeps nectarine, which has no date, because a missing date
		// isn't today.
		assertEquals(names(r -> !today.equals(due(r)), null), applyFilters());
	}

	@Test
	public void andBindsBeforeOrAndParenthesesRegroup() {
		n.setValuesFromMasterRecord(db);
		filter(0, DONE, 0);
		n.setFilterCheckBoxValue(0, 1);
		filter(1, COLOR, 0);
		n.setPopupValueOfFilter(db, 1, 0, COLOR, 0);
		// Filter 1 is joined by OR and filter 2 (NOT, value 10) means Qty below 10. AND binds
		// first, so the rows are done, or Red with Qty below 10.
		n.setAndOrValue(1, 1);
		filter(2, QTY, 1);
		n.setFilterValue(db, 2, 0, "10");
		assertEquals(names(r -> done(r) || color(r) == 0 && qty(r) < 10, null), applyFilters());
		n.leftParensToggle(0);
		n.rightParensToggle(1);
		assertEquals(names(r -> (done(r) || color(r) == 0) && qty(r) < 10, null), applyFilters());
		n.rightParensToggle(2);               // an unmatched ")" changes nothing
		assertEquals(names(r -> (done(r) || color(r) == 0) && qty(r) < 10, null), applyFilters());
		n.setFilterEnabled(1, 0);             // a disabled filter drops out with its parenthesis
		assertEquals(names(r -> done(r) && qty(r) < 10, null), applyFilters());
	}

	@Test
	public void findOptions() {
		n.setSorting(db, NAME, 1, -1, 1, -1, 1);   // rows: Apple banana Cherry date Elder fig Grape ...
		// The arguments are text, field, case sensitive and starts with. The second argument of
		// performSearch is the row to start from, and that row is included; the result is the row
		// found, or -1.
		n.setSearchParams(db, "apple", NAME, 1, 0);
		assertEquals(-1, n.performSearch(db, 0));
		n.setSearchParams(db, "apple", NAME, 0, 0);
		assertEquals(0, n.performSearch(db, 0));
		n.setSearchParams(db, "e", NAME, 0, 1);
		assertEquals(4, n.performSearch(db, 0));    // Elder starts with e
		n.setSearchParams(db, "e", NAME, 0, 0);
		assertEquals(2, n.performSearch(db, 1));    // Cherry contains e
		// Field -1 searches every field, so date's Color "Blue" is found at row 3. Starting at 12,
		// past the last row, finds nothing.
		n.setSearchParams(db, "Blue", -1, 1, 1);
		assertEquals(3, n.performSearch(db, 0));    // date's Color
		assertEquals(-1, n.performSearch(db, 12));
		assertEquals("Blue", n.getSearchFieldText(db));
	}

	@Test
	public void twoViewsWithOwnFieldsSortAndFiltersSurviveReopening() {
		// The second view gets its own field order, sorts by Due ascending and then Name
		// descending, and keeps only records that aren't done.
		int v = n.createNewView(db);
		n.setViewName(db, v, "Open jobs");
		n.MoveViewField(db, v, DONE, 0);
		n.setViewSorting(db, v, DUE, 1, NAME, 0, -1, 1);
		n.setValuesFromView(db, v);
		filter(0, DONE, 1);
		n.setFilterCheckBoxValue(0, 1);
		n.saveValuesToView(db, v);
		// The Name sort is set on the working values while the default view is active; the default
		// view's rows after reopening still follow the order added.
		n.setSorting(db, NAME, 1, -1, 1, -1, 1);
		// The open records' due offsets are all different, nectarine with none sorting first, so
		// the secondary Name sort never decides their order.
		List<String> open = names(r -> !done(r), Comparator.comparing(r -> r[3] == null ? Integer.MIN_VALUE : (Integer) r[3]));
		assertEquals(0, n.setActiveView(db, v));
		assertEquals(open, rows());
		// Saving, closing and reopening must keep both views, their field orders and view v's sort
		// and filter.
		assertEquals(1, n.saveDatabaseFile(db));
		n.CloseDatabase(db);
		db = open();
		assertEquals(asList("Default View", "Open jobs"), asList(n.getViewNames(db, 0)));
		assertEquals(DONE, n.getFieldNums(db)[DONE - 1]);
		assertEquals(open, rows());
		assertEquals(0, n.setActiveView(db, 0));
		assertEquals(names(r -> true, null), rows());
	}
}
