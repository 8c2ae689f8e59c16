/*
 * Robolectric tests of the form designer. setUp builds database Shop directly through NativeLib,
 * then reaches EditFormView by clicks from the properties and forms screens as a user would. Each
 * test adds controls from the New list and changes them on ControlPropertiesView tabs or with
 * touch drags on designer.lines. It then checks both the stored resource arrays and the drawn
 * views. Results between screens are passed by hand with receiveResult, and request always holds
 * the intent of the last screen started.
 */
package com.garnofen.android.handbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

/** The form designer, a control's properties, images and tab order, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EditFormTest {
	HanDBaseApp app;
	NativeLib nl;
	File dir;
	int db;
	EditFormsView forms;
	EditFormView designer;
	/**
	 * edit keeps the intent that started the designer, so the forms list can be given its result
	 * at the end.
	 */
	Intent request, edit;

	/** Database Shop (Name text, Paid check box) with the blank 160x160 start form Card, opened in the designer as a user does. */
	@Before
	public void setUp() {
		HanDBase home = Robolectric.buildActivity(HanDBase.class).setup().get();
		PaidBilling.install(home);
		app = (HanDBaseApp) home.getApplication();
		nl = app.nativeLib;
		dir = new File(Environment.getExternalStorageDirectory(), "HanDBase");
		String path = new File(dir, "Shop.pdb").getPath();
		int s = nl.createNewDatabase("Shop");
		nl.setNewDatabaseFileName(s, path);
		nl.saveDatabaseFile(s);
		nl.CloseDatabase(s);
		// db and app.currentdb are the same slot. The app fields are set by hand because no list
		// screen opened the database.
		db = app.currentdb = nl.openHanDBaseDatabase(path);
		app.openFileName = path;
		app.openDatabaseName = "Shop";
		nl.setFieldName(db, 0, "Name");
		nl.setFieldName(db, 1, "Paid");
		nl.setFieldType(db, 1, app.CHECKBOX_FIELD);
		nl.UpdateMasterHeader(db);
		int f = nl.createNewForm(db);
		nl.setFormName(db, f, "Card");
		nl.setFormDimensions(db, f, 160, 160);
		// Card is marked as the start form for new records, so New on the list later opens
		// FormView.
		nl.setStartFormDesktopNewRecord(db, f, 1);
		nl.saveForms(db);
		DBPropertiesView props = Robolectric.buildActivity(DBPropertiesView.class).setup().get();
		props.findViewById(R.id.formtext2).performClick();
		forms = next(props, EditFormsView.class);
		((ListView) forms.findViewById(R.id.formslist)).performItemClick(null, 0, 0);
		forms.findViewById(R.id.editform).performClick();
		designer = next(forms, EditFormView.class);
		edit = request;
	}

	<T extends Activity> T next(Activity from, Class<T> c) {
		request = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(c, request).setup().get();
	}

	/** New, a control type of the list; returns its properties screen. */
	ControlPropertiesView add(int item) {
		designer.findViewById(R.id.newcontrol).performClick();
		// The item is the list position of the type: 0 Button, 4 Label, 6 Shape, 9 Picture.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return next(designer, ControlPropertiesView.class);
	}

	/** OK on a properties screen, and the designer gets its result. */
	void ok(Activity a) {
		a.findViewById(R.id.btnOK).performClick();
		// The properties screen's own result code goes back with the intent that started it.
		shadowOf(designer).receiveResult(request, shadowOf(a).getResultCode(), null);
	}

	void tab(ControlPropertiesView p, int t) {
		ActionBar bar = p.getSupportActionBar();
		bar.selectTab(bar.getTabAt(t));
	}

	/**
	 * As the asserts read it, index 0 is the type, 2 to 5 are left, top, width and height in form
	 * units, 9 is the font and 10 the bound field.
	 */
	int[] res(int c) {
		return nl.getFormResource(db, 0, c);
	}

	/** A finger put down at x,y on the form, moved by dx,dy and lifted. */
	void drag(int x, int y, int dx, int dy) {
		// Touches go to designer.lines in screen pixels, and one form unit is designer.scale
		// pixels.
		View v = designer.lines;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	FrameLayout.LayoutParams at(int c) {
		return (FrameLayout.LayoutParams) designer.views[c].getLayoutParams();
	}

	/** Picture file `name` in `folder`. */
	File png(File folder, String name) throws Exception {
		folder.mkdirs();
		File f = new File(folder, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	@Test
	public void designedFormIsSavedAndOpensInFormView() {
		ok(add(4));                                               // Label
		float s = designer.scale;
		FrameLayout.LayoutParams lp = at(0);
		// A Label starts at 10,10 with size 50x12. A grab near its top-left corner moves it by
		// 20,30, to 30,40.
		drag(lp.leftMargin + 4, lp.topMargin + 4, Math.round(20 * s), Math.round(30 * s));
		assertArrayEquals(new int[] { 30, 40, 50, 12 }, java.util.Arrays.copyOfRange(res(0), 2, 6));
		lp = at(0);
		// A grab near the bottom-right corner resizes instead, by 10,4, to 60x16.
		drag(lp.leftMargin + lp.width - 2, lp.topMargin + lp.height - 2, Math.round(10 * s), Math.round(4 * s));
		assertArrayEquals(new int[] { 30, 40, 60, 16 }, java.util.Arrays.copyOfRange(res(0), 2, 6));
		assertEquals(Math.round(60 * s), at(0).width);
		designer.findViewById(R.id.clonecontrol).performClick();
		assertEquals(2, designer.views.length);
		// The copy sits 5 units right of the original, at 35.
		assertEquals(35, res(1)[2]);
		designer.findViewById(R.id.deletecontrol).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, designer.views.length);
		designer.findViewById(R.id.formproperties).performClick();
		FormPropertiesView fp = next(designer, FormPropertiesView.class);
		((EditText) fp.findViewById(R.id.formwidth)).setText("120");
		ok(fp);
		// Setting the width to 120 changes designer.scale, and the control keeps its 60 units.
		assertEquals(Math.round(60 * designer.scale), at(0).width);
		designer.finish();
		shadowOf(forms).receiveResult(edit, Activity.RESULT_CANCELED, null);
		forms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		nl.CloseDatabase(db);                                     // the saved file, as the list opens it
		db = app.currentdb = nl.openHanDBaseDatabase(app.openFileName);
		Intent i = new Intent(app, ListViewScreen.class);
		i.putExtra("com.garnofen.android.handbase.currentdatabasename", "Shop");
		ListViewScreen list = Robolectric.buildActivity(ListViewScreen.class, i).setup().get();
		list.findViewById(R.id.newrecordbutton).performClick();
		FormView form = next(list, FormView.class);
		// FormView stretches the 120-unit form to the screen width, so the left edge 30 becomes 30
		// × width/120 pixels.
		float fs = form.getResources().getDisplayMetrics().widthPixels / 120f;
		assertEquals(Math.round(30 * fs), ((FrameLayout.LayoutParams) form.views[0].getLayoutParams()).leftMargin);
		assertEquals("Label", ((TextView) form.views[0]).getText().toString());
	}

	@Test
	public void dataSourceAndCaption() {
		ControlPropertiesView p = add(4);                         // Label
		assertEquals(0, app.whichcontrolbeingedited);
		assertEquals(0, ((Spinner) p.findViewById(R.id.datasource)).getSelectedItemPosition());
		((RadioButton) p.findViewById(R.id.captionfieldname)).setChecked(true);
		ok(p);
		// The Label is bound to field 0, Name, and with its caption taken from the field name it
		// shows "Name".
		assertEquals(0, res(0)[10]);
		assertEquals(0, res(0)[11]);
		assertEquals("Name", ((TextView) designer.views[0]).getText().toString());
	}

	@Test
	public void positionAndSize() {
		ControlPropertiesView p = add(0);                         // Button
		tab(p, 1);
		((EditText) p.findViewById(R.id.leftorigin)).setText("20");
		((EditText) p.findViewById(R.id.toporigin)).setText("30");
		((EditText) p.findViewById(R.id.width)).setText("40");
		((EditText) p.findViewById(R.id.height)).setText("x");
		ok(p);
		// Height "x" is not a number, so it is saved as 0.
		assertArrayEquals(new int[] { 20, 30, 40, 0 }, java.util.Arrays.copyOfRange(res(0), 2, 6));
		// On screen the left edge is the 20 form units multiplied by scale.
		assertEquals(Math.round(20 * designer.scale), at(0).leftMargin);
	}

	@Test
	public void styleAndVisibility() {
		ControlPropertiesView p = add(4);                         // Label
		tab(p, 2);
		((Spinner) p.findViewById(R.id.font)).setSelection(3);
		((RadioButton) p.findViewById(R.id.visibleno)).setChecked(true);
		ok(p);
		// Font position 3 is Large Bold. Choosing "no" for visible stores 1 at index 13.
		assertEquals(app.largeBoldFont, res(0)[9]);
		assertEquals(1, res(0)[13]);
		assertTrue(((TextView) designer.views[0]).getTypeface().isBold());
	}

	@Test
	public void buttonKeepsLargeBoldWhenReopened() {
		ControlPropertiesView p = add(0);                         // Button
		tab(p, 2);
		((Spinner) p.findViewById(R.id.font)).setSelection(3);
		ok(p);
		designer.findViewById(R.id.controlproperties).performClick();
		p = next(designer, ControlPropertiesView.class);
		tab(p, 2);
		// Opening the properties again shows the saved font.
		assertEquals("Large Bold", ((Spinner) p.findViewById(R.id.font)).getSelectedItem());
		ok(p);
		assertEquals(app.largeBoldFont, res(0)[9]);
	}

	@Test
	public void buttonJumpsToAForm() {
		ControlPropertiesView p = add(0);                         // Button
		tab(p, 3);
		((Spinner) p.findViewById(R.id.action1)).setSelection(app.CREATE_RECORD);
		// Idling lets the spinner's selection callback run, which shows the second action row.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, p.findViewById(R.id.layoutAction2).getVisibility());
		((Spinner) p.findViewById(R.id.action2)).setSelection(app.JUMP_TO_FORM);
		((Spinner) p.findViewById(R.id.form2)).setSelection(0);
		ok(p);
		int[] a = nl.getFormResourceActions(db, 0, 0);
		// As read here, action 1 is at index 0, action 2 at index 3, and its form ID at index 4.
		assertEquals(app.CREATE_RECORD, a[0]);
		assertEquals(app.JUMP_TO_FORM, a[3]);
		assertEquals(nl.getFormIDs(db)[0], a[4]);
	}

	@Test
	public void jumpToAFormOfTheLinkedDatabase() {
		int stock = nl.createNewDatabase("Stock");
		// Stock is saved with one form, Item, in its forms file.
		nl.setNewDatabaseFileName(stock, new File(dir, "Stock.pdb").getPath());
		nl.saveDatabaseFile(stock);
		nl.setFormName(stock, nl.createNewForm(stock), "Item");
		nl.saveForms(stock);
		nl.CloseDatabase(stock);
		// Field 2, Part, is a link to Stock, and a Button is then bound to it through data source
		// position 1.
		nl.setFieldName(db, 2, "Part");
		nl.setFieldType(db, 2, app.LINK_FIELD);
		nl.setOtherDatabaseName(db, 2, "Stock");
		ControlPropertiesView p = add(0);                         // Button on Part
		((Spinner) p.findViewById(R.id.datasource)).setSelection(1);
		tab(p, 3);
		((Spinner) p.findViewById(R.id.action1)).setSelection(app.JUMP_TO_FORM_IN_OTHER_DB);
		// otherform1 is filled from the forms of the linked database.
		assertEquals("Item", ((Spinner) p.findViewById(R.id.otherform1)).getSelectedItem());
		((Spinner) p.findViewById(R.id.whichrecord1)).setSelection(app.LAST_MATCHING_RECORD_OR_CREATE);
		ok(p);
		int[] a = nl.getFormResourceActions(db, 0, 0);
		// The forms file is found by database name with a wildcard path. The stored array is then
		// the action, the form ID from that file and the record choice.
		String file = nl.FindFormsForDatabase("Stock", new File(dir, "*.*").getPath());
		assertArrayEquals(new int[] { app.JUMP_TO_FORM_IN_OTHER_DB, nl.getFormIDsForFormsFile(file)[0], app.LAST_MATCHING_RECORD_OR_CREATE },
				java.util.Arrays.copyOf(a, 3));
	}

	@Test
	public void pictureImportedAndChosen() throws Exception {
		// a.png is already in Images, while b.png lies outside it in DCIM.
		png(new File(dir, "Images"), "a.png");
		File camera = png(new File(dir.getParentFile(), "DCIM"), "b.png");
		ControlPropertiesView p = add(9);                         // Picture
		// props keeps the properties intent, because opening the picker overwrites request.
		Intent props = request;
		p.findViewById(R.id.selectphoto).performClick();
		SelectImageView images = next(p, SelectImageView.class);
		Intent pick = request;
		images.findViewById(R.id.btnImport).performClick();
		Intent chooser = shadowOf(images).getNextStartedActivity();
		// The content resolver returns this cursor for the picked URI, with the DATA column
		// holding b.png's path.
		RoboCursor c = new RoboCursor();
		c.setColumnNames(java.util.Collections.singletonList(MediaStore.Images.Media.DATA));
		c.setResults(new Object[][] { { camera.getPath() } });
		shadowOf(images.getContentResolver()).setCursor(c);
		shadowOf(images).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		// The import copies b.png into Images, so the grid now has two images.
		assertTrue(new File(dir, "Images/b.png").isFile());
		GridView grid = (GridView) images.findViewById(R.id.gridView);
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);                        // a.png
		images.findViewById(R.id.btnOK).performClick();
		shadowOf(p).receiveResult(pick, shadowOf(images).getResultCode(), null);
		assertEquals("a.png", ((EditText) p.findViewById(R.id.othercaption)).getText().toString());
		// request is set back to the properties intent so ok() returns the result under it.
		request = props;
		ok(p);
		assertEquals("a.png", nl.getFormResourceCaption(db, 0, 0));
		assertTrue(((ImageView) designer.views[0]).getDrawable() != null);
	}

	@Test
	public void aPickWithNoFilePathImportsNothing() {
		SelectImageView images = Robolectric.buildActivity(SelectImageView.class).setup().get();
		images.findViewById(R.id.btnImport).performClick();
		RoboCursor c = new RoboCursor();
		c.setColumnNames(java.util.Collections.singletonList(MediaStore.Images.Media.DATA));
		// A null path imports nothing, so the grid stays empty.
		c.setResults(new Object[][] { { null } });
		shadowOf(images.getContentResolver()).setCursor(c);
		shadowOf(images).receiveResult(shadowOf(images).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/2")));
		assertEquals(0, ((GridView) images.findViewById(R.id.gridView)).getAdapter().getCount());
	}

	@Test
	public void tabOrderKeepsTheSelection() {
		add(4).finish();                                          // Label, then Button
		add(0).finish();
		// Both properties screens close without OK. A single cancelled result then leaves the last
		// added control, 1, selected.
		shadowOf(designer).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(1, designer.selected);
		designer.findViewById(R.id.taborder).performClick();
		EditTabOrderView order = next(designer, EditTabOrderView.class);
		ListView rows = (ListView) order.findViewById(R.id.controllist);
		// A row reads "type: field".
		assertEquals("Button: Name", rows.getAdapter().getItem(1));
		rows.performItemClick(null, 1, 1);
		// Moving the Button up makes it control 0, and the selection follows it to 0.
		order.findViewById(R.id.moveup).performClick();
		order.onBackPressed();
		shadowOf(designer).receiveResult(request, shadowOf(order).getResultCode(), null);
		assertEquals(app.BUTTON_RSC, res(0)[0]);
		assertEquals(0, designer.selected);
	}

	@Test
	public void everyTypeIsAddedDrawnAndItsPropertiesSaved() {
		Class<?>[] drawn = { CustomButton.class, Button.class, CheckBox.class, EditText.class, TextView.class, ListBox.class,
				CustomShape.class, CustomTab.class, DrawView.class, ImageView.class };
		for (int item = 0; item < drawn.length; item++) {
			ControlPropertiesView p = add(item);
			ActionBar bar = p.getSupportActionBar();
			// Every tab is shown once before OK.
			for (int t = 1; t < bar.getTabCount(); t++) {
				bar.selectTab(bar.getTabAt(t));
			}
			ok(p);
			// Items 0 to 5 give types 1 to 6, and later items skip one: 6 gives 8 and 9 gives 11.
			assertEquals(item < 6 ? item + 1 : item + 2, res(item)[0]);
			assertTrue(drawn[item].isInstance(designer.views[item]));
		}
	}

	@Test
	public void controlsStayOnTheFormAndKeepASize() {
		add(4).finish();                                          // Label 50x12 at 10,10
		FrameLayout.LayoutParams lp = at(0);
		// A drag of +1000 is clamped to the 160x160 form: left becomes 160 − 50 = 110 and top 160
		// − 12 = 148.
		drag(lp.leftMargin + 2, lp.topMargin + 2, 1000, 1000);
		assertArrayEquals(new int[] { 110, 148, 50, 12 }, java.util.Arrays.copyOfRange(res(0), 2, 6));
		lp = at(0);
		// Shrinking by 1000 stops at 1x1.
		drag(lp.leftMargin + lp.width - 2, lp.topMargin + lp.height - 2, -1000, -1000);
		assertArrayEquals(new int[] { 110, 148, 1, 1 }, java.util.Arrays.copyOfRange(res(0), 2, 6));
		add(6).finish();                                          // Shape: a line from 10,10
		int[] r = res(1);
		lp = at(1);
		drag(lp.leftMargin + 2, lp.topMargin + 2, -1000, 0);
		// Moving the line left stops at 0. Index 4 shifts by the same −r[2] as the left edge,
		// while the top and index 5 stay.
		assertArrayEquals(new int[] { 0, r[3], r[4] - r[2], r[5] }, java.util.Arrays.copyOfRange(res(1), 2, 6));
	}

	@Test
	public void draggedEdgesSnapToOtherControlsWithGuideLines() {
		add(4).finish();                                          // Label at 10,10
		designer.findViewById(R.id.clonecontrol).performClick();  // its copy at 15,15
		FrameLayout.LayoutParams lp = at(1);
		View v = designer.lines;
		// The copy is at 15. Dragging it by −5 units plus 2 pixels lands its left edge near the
		// Label's 10, and on release it snaps to exactly 10.
		int x = lp.leftMargin + 2, y = lp.topMargin + 2, dx = Math.round(-5 * designer.scale) + 2;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + 100, 0));
		assertEquals(4 + 2, designer.lines.linecount);            // outline, and the left and right edges
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + 100, 0));
		assertEquals(10, res(1)[2]);
	}

	@Test
	public void newControlIsBoundToTheFirstFieldItSuits() {
		ControlPropertiesView p = add(2);                         // Checkbox: only Paid suits it
		// Only Paid is a check box field, so the Checkbox is bound to field 1 and its source list
		// has one entry. A Shape gets −1, meaning no field.
		assertEquals(1, res(0)[10]);
		assertEquals(1, ((Spinner) p.findViewById(R.id.datasource)).getCount());
		add(6);                                                   // Shape: no field
		assertEquals(-1, res(1)[10]);
	}

	@Test
	public void aFullFormTakesNoMoreControls() {
		// The form is filled to MAX_RESOURCES directly. New then shows the limit message, and no
		// properties screen starts.
		for (int i = 0; i < app.MAX_RESOURCES; i++) {
			nl.createFormItem(db, 0, app.LABEL_RSC);
		}
		designer.findViewById(R.id.newcontrol).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("You have reached the maximum number of controls supported on a form.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(null, shadowOf(designer).getNextStartedActivity());
	}
}
