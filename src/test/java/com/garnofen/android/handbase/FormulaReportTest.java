/*
 * Exercises the calculated, conditional, report and set-value features of a nine-field "Shop"
 * database through the NativeLib engine and the app's screens under Robolectric. setUp builds the
 * database fresh before each test, saves it and marks it current through app.currentdb and
 * app.openFileName, so every screen a test opens acts on it. The helpers record, formula and value
 * write records, build and save a formula for the calculated field, and read back shown values.
 * The helpers click, pick, next, headerPopup and report drive the activities and dialogs. Expected
 * strings are traced by hand from the three records: Qty 2, 5, -1 and Price 1.5, 2.25, 10.
 */
package com.garnofen.android.handbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Calculated and conditional fields, reports and set value to, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FormulaReportTest {
	/**
	 * Field numbers in the order setUp creates them; each constant is also the index of that field
	 * in the names and types arrays there.
	 */
	static final int QTY = 0, PRICE = 1, DAY = 2, START = 3, PAID = 4, COLOR = 5, CALC = 6, COND = 7, NOTE = 8;
	HanDBaseApp app;
	NativeLib n;
	int db;

	/** A database with numbers, dates, times, a check box, a popup, a calculated and a conditional field, and 3 records. */
	@Before
	public void setUp() {
		app = (HanDBaseApp) RuntimeEnvironment.getApplication();
		n = app.nativeLib;
		// The database file goes in a HanDBase folder on external storage, and mkdirs makes sure
		// the folder exists before the path is handed to the engine.
		File dir = new File(Environment.getExternalStorageDirectory(), "HanDBase");
		dir.mkdirs();
		db = n.createNewDatabase("Shop");
		n.setNewDatabaseFileName(db, dir + "/Shop.pdb");
		String[] names = { "Qty", "Price", "Day", "Start", "Paid", "Color", "Total", "Size", "Note" };
		// Each type code goes with the name at the same position, so Total gets the code of the
		// field the formula helper edits and Size the one the conditional tests configure.
		int[] types = { 2, 3, 8, 9, 5, 4, 15, 17, 1 };
		for (int f = 0; f < names.length; f++) {
			n.setFieldName(db, f, names[f]);
			n.setFieldType(db, f, types[f]);
		}
		// Two decimals on Price make its values and its report figures show as 1.50, 13.75 and so
		// on.
		n.setNumberOfDecimalPlaces(db, PRICE, 2);
		n.AddPopup(db, COLOR, -1, "Red");
		n.AddPopup(db, COLOR, 0, "Blue");
		record("2", "1.5", "1/10/2020", "8:00:00 AM", "1", "Red");
		record("5", "2.25", "1/20/2020", "9:30:00 AM", "0", "Blue");
		// The third record leaves Day empty, which the date comparison and the date report both
		// meet.
		record("-1", "10", "", "10:00:00 AM", "1", "Red");
		n.saveDatabaseFile(db);
		// The database is saved and then marked current, so the activities built in each test find
		// it through the app.
		app.currentdb = db;
		app.openFileName = dir + "/Shop.pdb";
	}

	/**
	 * Appends one record: row -1 asks for a new record, and values are set by field number from 0,
	 * so passing fewer values than fields leaves the rest unset.
	 */
	void record(String... v) {
		n.LoadRecordForEditing(db, -1);
		for (int f = 0; f < v.length; f++)
			n.setStringValueOfFieldBeingEdited(db, f, v[f]);
		n.SaveRecord(db);
	}

	/**
	 * Reads a field as the engine formats it for display, by row of the filtered list, which holds
	 * all three records unless a quick search narrows it.
	 */
	String value(int row, int f) {
		return n.getStringValueOfFieldInFilteredRecord(db, row, f);
	}

	/** Types a formula into the engine: numbers ("-" suffix = sign change), + - * / ( ), Fn function, fn field, pn previous. */
	String formula(int resultFormat, String... items) {
		// The formula is always built for CALC, and clearing it first keeps tokens from an earlier
		// call in the same test from piling up.
		n.prepareFormula(db, CALC);
		n.DeleteCurrentFormula();
		for (String s : items) {
			char c = s.charAt(0);
			// Tokens such as F7, f0 and p6 carry the function, field or previous-field number
			// after their letter.
			if (s.length() > 1 && (c == 'F' || c == 'f' || c == 'p')) {
				int k = Integer.parseInt(s.substring(1));
				if (c == 'F') n.FormulaAddFunction(k); else if (c == 'f') n.FormulaAddField(k); else n.FormulaAddPrevField(k);
			} else if ("+-*/()".indexOf(c) >= 0 && s.length() == 1) {
				// A lone "-" is the subtract operator; a minus inside a number token, as in "1-",
				// flips that number's sign instead.
				if (c == '+') n.FormulaAddAdd(); else if (c == '-') n.FormulaAddSubtract(); else if (c == '*') n.FormulaAddMultiply();
				else if (c == '/') n.FormulaAddDivide(); else if (c == '(') n.InsertOpenParenthesisToFormula(); else n.InsertCloseParenthesisToFormula();
			} else
				for (char d : s.toCharArray())
					if (d == '.') n.FormulaAddDecimalPoint(); else if (d == '-') n.ChangeSignInCurrentNumber(); else n.FormulaAddDigit(d - '0');
		}
		// A non-empty string here is the error text; it is returned in place of a value and the
		// formula is not saved, which lets the error tests compare messages directly.
		String err = n.prepareToSaveFormula(db, CALC);
		if (err.length() > 0) return err;
		n.saveFormula(db, CALC);
		// The result format is applied after saving and record 0 is read with it, so one call both
		// sets and checks a format.
		n.setResultFormat(db, CALC, resultFormat);
		return value(0, CALC);
	}

	void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	void pick(Dialog d, int listId, int position) {
		ListView l = (ListView) d.findViewById(listId);
		// The item view comes from the list's own adapter, so the click reaches the dialog's item
		// listener as a real tap would.
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
	}

	<T extends Activity> T next(Activity from, Class<T> c) {
		// Fails unless the last started activity is of class c, then builds that activity from the
		// same intent so it sees the extras the screen passed.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void formulaKeypadBuildsShowsAndSaves() {
		// EditFieldView edits the field number held in app.whichfieldbeingedited.
		app.whichfieldbeingedited = CALC;
		EditFieldView field = Robolectric.buildActivity(EditFieldView.class).setup().get();
		click(field, R.id.editformula);
		EditFormulaView fv = next(field, EditFormulaView.class);
		TextView text = (TextView) fv.findViewById(R.id.formula);
		click(fv, R.id.addfield);
		pick(ShadowDialog.getLatestDialog(), R.id.itemlist, QTY);
		click(fv, R.id.multiply);
		click(fv, R.id.addfield);
		pick(ShadowDialog.getLatestDialog(), R.id.itemlist, PRICE);
		click(fv, R.id.add);
		click(fv, R.id.one);
		click(fv, R.id.decimal);
		click(fv, R.id.five);
		// Plus/minus after 1.5 flips the number just typed, giving -1.5 in the shown text.
		click(fv, R.id.plusminus);
		assertEquals("[Qty] * [Price] + -1.5", text.getText().toString());
		// Clear takes off the -1.5, and move-left puts the cursor, drawn as "|", before the
		// trailing "+".
		click(fv, R.id.clear);
		click(fv, R.id.moveleft);
		assertEquals("[Qty] * [Price]| +", text.getText().toString());
		// OK on a formula that ends in an operator shows an alert and leaves the screen open.
		click(fv, R.id.btnOK);
		assertEquals("The formula ends where a number or field is expected.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(fv.isFinishing());
		click(fv, R.id.clearall);
		assertEquals("", text.getText().toString());
		click(fv, R.id.leftparens);
		click(fv, R.id.addfield);
		pick(ShadowDialog.getLatestDialog(), R.id.itemlist, QTY);
		click(fv, R.id.add);
		click(fv, R.id.two);
		click(fv, R.id.rightparens);
		click(fv, R.id.multiply);
		click(fv, R.id.prevfield);
		pick(ShadowDialog.getLatestDialog(), R.id.itemlist, PRICE);
		assertEquals("( [Qty] + 2 ) * Prev[Price]", text.getText().toString());
		// Saving computes record 0 as (2 + 2) * 0 and record 1 as (5 + 2) * 1.5, both shown with
		// four decimals.
		click(fv, R.id.btnOK);
		assertTrue(fv.isFinishing());
		assertEquals("0.0000", value(0, CALC));   /* no record before the first: Prev is 0 */
		assertEquals("10.5000", value(1, CALC));  /* (5 + 2) * 1.5 */
	}

	@Test
	public void calculatedValuesFollowTheRecordScreenBeforeSaving() {
		// Qty times 3 with result format 1; record 1 has Qty 5, so its label starts at 15.
		formula(1, "f0", "*", "3");
		n.LoadRecordForEditing(db, 1);
		Intent i = new Intent(app, EditRecordView.class);
		i.putExtra("com.garnofen.android.handbase.currentrecord", "1");
		i.putExtra("com.garnofen.android.handbase.readonly", "0");
		EditRecordView rv = Robolectric.buildActivity(EditRecordView.class, i).setup().get();
		int qty = -1, calc = -1;
		// Screen rows need not follow field numbers, so the row index of each field is looked up
		// in fieldnumsarr.
		for (int k = 0; k < rv.fieldnumsarr.length; k++) {
			if (rv.fieldnumsarr[k] == QTY) qty = k;
			if (rv.fieldnumsarr[k] == CALC) calc = k;
		}
		assertEquals("15", rv.fieldvaluelabels[calc].getText().toString());
		EditText e = rv.fieldvalueedits[qty];
		e.setText("7");
		// Calling the focus listener with false is how the test leaves the edit, after which the
		// label is expected to show 7 * 3 = 21.
		e.getOnFocusChangeListener().onFocusChange(e, false);
		assertEquals("21", rv.fieldvaluelabels[calc].getText().toString());
		assertEquals("15", value(1, CALC));   /* the list keeps the saved record until it is saved */
	}

	@Test
	public void conditionalFieldThroughEditFieldView() {
		app.whichfieldbeingedited = COND;
		// Comparison at position 4, right side at 0 with text 3, first output at 0 with text
		// "many", second at PRICE + 1; the results show position 0 takes the typed text and later
		// positions are fields shifted by one. With Qty 2, 5, -1 against 3, only record 1 gives
		// "many" and the others show their Price.
		EditFieldView fv = Robolectric.buildActivity(EditFieldView.class).setup().get();
		((Spinner) fv.findViewById(R.id.conditionalfield1)).setSelection(QTY);
		((Spinner) fv.findViewById(R.id.conditionalcomparison)).setSelection(4);
		((Spinner) fv.findViewById(R.id.conditionalfield2)).setSelection(0);
		((EditText) fv.findViewById(R.id.conditionalfield2text)).setText("3");
		((Spinner) fv.findViewById(R.id.conditionaloutputfield1)).setSelection(0);
		((EditText) fv.findViewById(R.id.conditionaloutputfield1text)).setText("many");
		((Spinner) fv.findViewById(R.id.conditionaloutputfield2)).setSelection(PRICE + 1);
		// Idling the main looper runs the pending spinner selection callbacks before OK reads the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		click(fv, R.id.btnOK);
		assertTrue(fv.isFinishing());
		assertEquals("1.50", value(0, COND));
		assertEquals("many", value(1, COND));
		assertEquals("10.00", value(2, COND));
	}

	@Test
	public void conditionalComparisons() {
		// Field -1 makes the typed value count instead of a field, for both outputs and for the
		// right-hand side.
		n.setConditionalOutputField1(db, COND, -1);
		n.setConditionalOutputValue1(db, COND, "yes");
		n.setConditionalOutputField2(db, COND, -1);
		n.setConditionalOutputValue2(db, COND, "no");
		n.setConditionalField1(db, COND, QTY);
		n.setConditionalField2(db, COND, -1);
		n.setConditionalValue2(db, COND, "5");
		// Expected yes/no for the records with Qty 2, 5, -1 against 5, under comparison codes 0 to
		// 5 in order.
		String[] expect = { "no yes no", "yes no yes", "yes no yes", "yes yes yes", "no no no", "no yes no" };
		for (int c = 0; c < 6; c++) {
			n.setConditionalComparison(db, COND, c);
			assertEquals("comparison " + c, expect[c], value(0, COND) + " " + value(1, COND) + " " + value(2, COND));
		}
		n.setConditionalField1(db, COND, DAY);       /* dates by value, literal read as a date */
		n.setConditionalValue2(db, COND, "1/15/20");
		// Code 4 with 1/10 and 1/20 against 1/15 gives yes only for 1/20, and the empty date gives
		// no.
		n.setConditionalComparison(db, COND, 4);
		assertEquals("no yes no", value(0, COND) + " " + value(1, COND) + " " + value(2, COND));
		n.setConditionalField1(db, COND, COLOR);     /* text without case */
		n.setConditionalValue2(db, COND, "RED");
		n.setConditionalComparison(db, COND, 0);
		assertEquals("yes no yes", value(0, COND) + " " + value(1, COND) + " " + value(2, COND));
		n.setConditionalField2(db, COND, NOTE);      /* against another field */
		// Record 0's Color Red is compared with its empty Note, so the condition fails.
		assertEquals("no", value(0, COND));
	}

	@Test
	public void precedenceParenthesesAndErrors() {
		// 3 * 4 is taken before adding 2, giving 14; format 6 shows one decimal.
		assertEquals("14.0", formula(6, "2", "+", "3", "*", "4"));
		assertEquals("20.0", formula(6, "(", "2", "+", "3", ")", "*", "4"));
		assertEquals("-5.0", formula(6, "-", "(", "2", "+", "3", ")"));
		assertEquals("512.0", formula(6, "2", "F7", "3", "F7", "2"));      /* Power, right to left */
		// 3 F7 2 binds tighter than *, so this is 2 * 9 = 18.
		assertEquals("18.0", formula(6, "2", "*", "3", "F7", "2"));
		assertEquals("19.0", formula(6, "F2", "9", "+", "16"));           /* a function takes the next operand */
		// With parentheses F2 takes 25 and gives 5, against 3 + 16 = 19 without them.
		assertEquals("5.0", formula(6, "F2", "(", "9", "+", "16", ")"));
		assertEquals("1.0", formula(6, "1", "+", "2", "F12", "4", "F18", "3", "F13", "1"));
		assertEquals("A '(' has no matching ')'.", formula(6, "(", "2"));
		assertEquals("A ')' has no matching '('.", formula(6, "2", ")"));
		// A field followed straight by a number is reported with that number in the message.
		assertEquals("An operator is missing before '3'.", formula(6, "f0", "3"));
		assertEquals("The formula is empty.", formula(6));
		// Field 6 is CALC itself, so a formula on it may not refer to it.
		assertEquals("A formula can't use the value of its own field. Use the previous record's value (Prev Field) instead.", formula(6, "f6", "+", "1"));
	}

	@Test
	public void eachFunction() {
		// Each row is a function token, its single operand and the expected result in format 6.
		String[][] cases = { { "F0", "2.7", "2.0" }, { "F1", "2.1", "3.0" }, { "F2", "16", "4.0" }, { "F3", "0", "0.0" }, { "F4", "0", "1.0" },
			{ "F5", "1", "0.0" }, { "F6", "1000", "3.0" }, { "F21", "0", "1.0" }, { "F21", "2", "0.0" } };
		for (String[] c : cases)
			assertEquals(c[0] + " " + c[1], c[2], formula(6, c[0], c[1]));
		// Two-operand functions sit between their operands, as in "2 F7 10".
		String[][] binary = { { "2", "F7", "10", "1024.0" }, { "3", "F8", "2", "2.0" }, { "3", "F9", "2", "3.0" }, { "3", "F10", "4", "3.5" },
			{ "7", "F11", "3", "1.0" }, { "1", "F12", "2", "1.0" }, { "1", "F13", "2", "0.0" }, { "2", "F14", "2", "1.0" }, { "1", "F15", "2", "0.0" },
			{ "1", "F16", "2", "1.0" }, { "2", "F17", "2", "1.0" }, { "1", "F18", "0", "0.0" }, { "1", "F19", "0", "1.0" }, { "1", "F20", "1", "0.0" } };
		for (String[] c : binary)
			assertEquals(c[1], c[3], formula(6, c[0], c[1], c[2]));
	}

	@Test
	public void divisionByZeroPreviousRecordAndResultFormats() {
		// Division by zero gives an empty value instead of a number; so do F11 with 0 and F2 of
		// -1, entered as "1-".
		assertEquals("", formula(0, "f0", "/", "0"));
		assertEquals("", formula(0, "5", "F11", "0"));
		assertEquals("", formula(0, "F2", "1-"));
		formula(1, "p6", "+", "f0");                                         /* running total */
		// Record 0 is 0 + 2 = 2, record 1 is 2 + 5 = 7, record 2 is 7 + (-1) = 6.
		assertEquals("2 7 6", value(0, CALC) + " " + value(1, CALC) + " " + value(2, CALC));
		n.LoadRecordForEditing(db, -1);                                     /* a new record follows the last one */
		n.setStringValueOfFieldBeingEdited(db, QTY, "4");
		// The unsaved new record takes record 2 as its previous one: 6 + 4 = 10.
		assertEquals("10", n.getStringValueOfFieldBeingEdited(db, CALC));
		// Expected text of 2/3 under formats 0 to 6; formats 2 and 3 are skipped here and checked
		// below with a time and a date.
		String[] formats = { "0.6667", "1", "", "", "0.667", "0.67", "0.7" };
		for (int rf = 0; rf < 7; rf++)
			if (rf != 2 && rf != 3) assertEquals("format " + rf, formats[rf], formula(rf, "2", "/", "3"));
		assertEquals("1/13/2020", formula(3, "f2", "+", "3"));              /* dates in days */
		assertEquals("8:01:30 AM", formula(2, "f3", "+", "90"));            /* times in seconds */
	}

	/** Taps the list's column header of field f and a button of its field popup. */
	ListViewScreen headerPopup(int f, int button) {
		// Each call builds a fresh list screen, so the header tap sees the database as it is now.
		ListViewScreen list = Robolectric.buildActivity(ListViewScreen.class).setup().get();
		// The header for field 0 has its own id; for any other field the field number serves as
		// the view id.
		list.findViewById(f == 0 ? R.id.leftcolumn : f).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return list;
	}

	/** Runs the report of field f from the list's field popup and waits for its results. */
	ReportResultsView report(int f) throws InterruptedException {
		ReportResultsView r = next(headerPopup(f, R.id.runreport), ReportResultsView.class);
		View results = r.findViewById(R.id.linlayoutResults);
		// Waits up to 250 rounds of 20 ms, idling the main looper each round so work posted back
		// to it can run; the assertion below fails if the results never show.
		for (int i = 0; i < 250 && results.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, results.getVisibility());
		return r;
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void reportsWithCharts() throws Exception {
		ReportResultsView r = report(QTY);
		// For Qty 2, 5, -1: 3 entries, min -1, max 5, sum 6; the running totals 2, 7, 6 give
		// minimum total 2 and maximum total 7, and 6 / 3 gives average 2.
		assertEquals("3 -1 5 6 2 7 2", text(r, R.id.numentries) + " " + text(r, R.id.minimumvalue) + " " + text(r, R.id.maximumvalue) + " "
			+ text(r, R.id.sumvalue) + " " + text(r, R.id.minimumtotal) + " " + text(r, R.id.maximumtotal) + " " + text(r, R.id.averagevalue));
		assertEquals(1, ((LinearLayout) r.findViewById(R.id.chart)).getChildCount());   /* line chart */
		r = report(PAID);
		assertEquals("3 2 1", text(r, R.id.numentries) + " " + text(r, R.id.minimumvalue) + " " + text(r, R.id.maximumvalue));
		assertEquals(1, ((LinearLayout) r.findViewById(R.id.chart)).getChildCount());   /* pie chart */
		r = report(COLOR);
		assertEquals("3", text(r, R.id.numentries));
		assertEquals(1, ((LinearLayout) r.findViewById(R.id.chart)).getChildCount());
	}

	@Test
	public void reportFiguresOfFloatDateTimeAndCalculated() throws Exception {
		ReportResultsView r = report(PRICE);
		// Float fields show even the count with two decimals; 1.5 + 2.25 + 10 is 13.75, and 13.75
		// / 3 rounds to 4.58.
		assertEquals("3.00 1.50 10.00 13.75 4.58", text(r, R.id.numentries) + " " + text(r, R.id.minimumvalue) + " " + text(r, R.id.maximumvalue)
			+ " " + text(r, R.id.sumvalue) + " " + text(r, R.id.averagevalue));
		r = report(DAY);
		// 1/10/2020 to 1/20/2020 is 10 days.
		assertEquals("3 10", text(r, R.id.numentries) + " " + text(r, R.id.sumvalue));     /* days spanned */
		r = report(START);
		// 8:00 + 9:30 + 10:00 sums to 27:30:00.
		assertEquals("3 27:30:00", text(r, R.id.numentries) + " " + text(r, R.id.sumvalue)); /* whole hours beyond one day */
		// Format 5 gives the two-decimal figures below; 3 + 11.25 - 10 sums to 4.25.
		formula(5, "f0", "*", "f1");
		r = report(CALC);                                                                   /* as float: 3, 11.25, -10 */
		assertEquals("3.00 -10.00 11.25 4.25", text(r, R.id.numentries) + " " + text(r, R.id.minimumvalue) + " " + text(r, R.id.maximumvalue)
			+ " " + text(r, R.id.sumvalue));
	}

	@Test
	public void setValueToRecordsInRange() {
		// A quick search on Color "Red" leaves records 0 and 2 in the list.
		n.setQuickSearchField(db, COLOR);
		n.setQuickSearchText(db, "Red");
		SetValueToView sv = next(headerPopup(NOTE, R.id.setvalueto), SetValueToView.class);
		((EditText) sv.findViewById(R.id.settext)).setText("checked");
		// The range buttons are reached through the group holding the all-records button; child 1
		// is the other option, so only the listed records are expected to change.
		RadioGroup g = (RadioGroup) sv.findViewById(R.id.allrecords).getParent();
		((RadioButton) g.getChildAt(1)).performClick();
		click(sv, R.id.btnOK);
		assertTrue(sv.isFinishing());
		// Clearing the search brings back all three rows, so record 1 can be seen unchanged.
		n.setQuickSearchText(db, "");
		assertEquals("checked||checked", value(0, NOTE) + "|" + value(1, NOTE) + "|" + value(2, NOTE));
	}

	@Test
	public void setValueToEachType() {
		n.getFieldType(db, QTY);   /* names the database the set-value calls act on */
		// Each call returns 1 when the value was set and 0 when it was refused, as for "abc" in
		// Qty.
		assertEquals(1, n.setValueToText(1, QTY, "12"));
		assertEquals(0, n.setValueToText(1, QTY, "abc"));
		// "3,5" is accepted and stored as 3.50.
		assertEquals(1, n.setValueToText(1, PRICE, "3,5"));
		assertEquals(1, n.setValueToCheckbox(1, PAID, 0));
		assertEquals(1, n.setValueToDate(1, DAY, 2, 29, 2024));
		assertEquals(1, n.setValueToTime(1, START, 13, 5, 0));
		assertEquals(1, n.setValueToPopup(1, COLOR, 1));
		// Every row gets the same values, so each call reaches all three records.
		for (int row = 0; row < 3; row++)
			assertEquals("12 3.50 0 2/29/2024 1:05:00 PM Blue", value(row, QTY) + " " + value(row, PRICE) + " " + value(row, PAID) + " "
				+ value(row, DAY) + " " + value(row, START) + " " + value(row, COLOR));
		n.setValueToDate(1, DAY, 0, 0, 0);   /* a date never picked clears it */
		n.setValueToTime(1, START, -1, 0, 0);
		n.setValueToPopup(1, COLOR, -1);
		assertEquals("||", value(0, DAY) + "|" + value(0, START) + "|" + value(0, COLOR));
	}
}
