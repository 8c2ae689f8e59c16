/*
 * Builds and refreshes the view for one list row: a horizontal layout holding ll, which gets one
 * TextView or CheckBox per visible column. The constructor calls setupViews once to create those
 * child views from a ListViewItem; when the adaptor reuses the row, setFieldValues walks the same
 * columns in the same order and only updates text, check state, width and tags. The left-most
 * column, current view and change count are captured at construction so the adaptor can decide
 * whether the row can be reused. Checkbox clicks carry their field number and row position in the
 * view tag and are passed back to ListViewAdaptor.checkBoxClicked.
 */
package com.garnofen.android.handbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

//////////////////////////////////////////////////////////////////////////////
//
// ListViewItemView Class - This class will handle the view for each item (row)
// in the ListView
//
//////////////////////////////////////////////////////////////////////////////
public class ListViewItemView extends LinearLayout {

    // Members
    private Context mycontext;
    /**
     * Taken from the item and used here only to size the slot arrays in the constructor.
     */
    HanDBaseApp tempapp;
    ListViewAdaptor adaptor;
    private int leftmostcolumn;
    private int[] fieldnums;
    private int currentview;
    /**
     * Copy of the app's change count for the current database at creation; getView builds a new
     * row when the app's value no longer matches.
     */
    private int changecount;
    private LinearLayout ll;
    /**
     * Indexed by column slot, not by display order, so slots for columns that were skipped or are
     * of the other kind stay null; setFieldValues only touches slots that setupViews filled for
     * the same column layout.
     */
    private TextView labels[];
    private CheckBox checks[];

    //////////////////////////////////////////////////////////////////////////////
    //
    // ListViewItemView Constructor
    //
    //////////////////////////////////////////////////////////////////////////////
    public ListViewItemView(Context context, ListViewItem item, int leftmostcol,
                            int curview, int changecnt, ListViewAdaptor adaptorin) {
        super(context);
        mycontext = context;
        leftmostcolumn = leftmostcol;
        tempapp = item.getApp();
        adaptor = adaptorin;
        fieldnums = new int[tempapp.MAX_FIELDS];
        currentview = curview;
        changecount = changecnt;
        labels = new TextView[tempapp.MAX_FIELDS];
        checks = new CheckBox[tempapp.MAX_FIELDS];
        // Must exist before setupViews runs, since every column view is added to it.
        ll = new LinearLayout(mycontext);
        setOrientation(HORIZONTAL);
        setupViews(item);
    }

    /**
     * Preferences file read in setupViews for the list font size.
     */
    public static final String PREFS_NAME = "HanDBasePrefsFile";

    //////////////////////////////////////////////////////////////////////////////
    //
    // setupViews - Given an item, add views for each Field (Column TextBox or
    // a CheckBox) for the row
    //
    //////////////////////////////////////////////////////////////////////////////
    public void setupViews(ListViewItem item) {
        int numfields = item.getNumFields();
        int fieldcount = 0;
        int fieldindex = 0;
        boolean done = false;
        HanDBaseApp app = item.getApp();

        SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, 0);
        int textsize = settings.getInt("listviewfontsize",18);
        // Row height follows the font size, e.g. the default 18 gives 68; the floor of 50 only
        // applies when a stored size is negative.
        int rowheight = textsize+50;
        if(rowheight < 50) { rowheight = 50; }

        ll.setOrientation(HORIZONTAL);
        addView(ll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                rowheight));
        // Stops after numfields columns have been visited; a column of width 0 still counts toward
        // numfields but adds no view.
        while (!done) {
            if (fieldcount == numfields) {
                done = true;
                continue;
            }
            int fieldwidth = item.getFieldWidth(fieldindex);
            if (fieldwidth > 0) {
                int fieldtype = item.getFieldType(fieldindex);

                if (fieldtype == app.CHECKBOX_FIELD) {
                    checks[fieldindex] = new CheckBox(mycontext);
                    // Checkbox columns are at least 48 wide, so a width of 20 becomes 48.
                    if (fieldwidth < 48) {
                        fieldwidth = 48;
                    }
                    checks[fieldindex].setWidth(fieldwidth);
                    checks[fieldindex].setHeight(50);
                    checks[fieldindex].setFocusable(false);
                    int fieldnum = item.getFieldNum(fieldindex);
                    // The tag reads field number, then row position, e.g. field 3 in row 7 gives
                    // "3,7".
                    String checktag = new String(String.valueOf(fieldnum) + "," + String.valueOf(item.getPosition()));
                    checks[fieldindex].setTag(checktag);
                    String tempstr = app.nativeLib.getStringValueOfFieldInFilteredRecord(app.currentdb, item.getPosition(), fieldnum);
                    checks[fieldindex].setText("");
                    // Only the exact string "1" counts as checked; any other value leaves the box
                    // unchecked.
                    if (tempstr.equals("1")) {
                        checks[fieldindex].setChecked(true);
                    } else {
                        checks[fieldindex].setChecked(false);
                    }
                    // A nonzero result disables the checkbox so it can't be toggled from the list.
                    int permit = app.nativeLib.EditRecordRequiresPassword(app.currentdb);
                    if (permit != 0) {
                        checks[fieldindex].setEnabled(false);
                    } else {
                        checks[fieldindex].setEnabled(true);
                    }
                    checks[fieldindex].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The tag is read at click time, so the record toggled follows
                            // whatever row setFieldValues last assigned to this recycled view.
                            String tag = (String) v.getTag();
                            String[] array = tag.split(",");
                            int whichfield = atoi(array[0]);
                            int whichrecord = atoi(array[1]);
                            adaptor.checkBoxClicked(whichrecord, whichfield);
                        }
                    });
                    ll.addView(checks[fieldindex], new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
                } else {
                    labels[fieldindex] = new TextView(mycontext);
                    labels[fieldindex].setWidth(fieldwidth);
                    labels[fieldindex].setGravity(Gravity.CENTER_VERTICAL);
                    labels[fieldindex].setPadding(0, 0, 2, 0);
                    labels[fieldindex].setSingleLine(true);
                    labels[fieldindex].setTextSize(textsize);
                    int fieldnum = item.getFieldNum(fieldindex);
                    String tempstr = app.nativeLib.getStringValueOfFieldInFilteredRecord(app.currentdb, item.getPosition(), fieldnum);
                    labels[fieldindex].setText(tempstr);
                    // Shades the row gray when its filtered position maps to the top-most record;
                    // the check runs once per text column, so a row with only checkbox columns
                    // keeps its default background.
                    if (app.nativeLib.getTopMostRecord(app.currentdb) == app.nativeLib.getRecordNumberForFilteredRecord(app.currentdb, item.getPosition())) {
                        ll.setBackgroundColor(Color.GRAY);
                    } else {
                        ll.setBackgroundColor(Color.TRANSPARENT);
                    }
                    ll.addView(labels[fieldindex], new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT));
                }
            }
            fieldcount++;
            // Field 0 is always shown first, then the walk jumps to the left-most column and
            // counts up; with numfields 3 and left-most 4 the slots visited are 0, 4, 5, and with
            // left-most 0 they are 0, 1, 2.
            if (fieldindex == 0) {
                fieldindex = app.leftmostcolumn[app.currentdb];
                if (fieldindex == 0) {
                    fieldindex = 1; // field 0 was already shown first
                }
            } else {
                fieldindex++;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // atoi - convert A to Int
    //
    //////////////////////////////////////////////////////////////////////////////
    public int atoi(String stringval) {
        // Returns 0 for an empty string or any text Integer.parseInt rejects.
        int rc = 0;
        if (stringval.length() > 0) {
            try {
                rc = Integer.parseInt(stringval);
            } catch (NumberFormatException ex) {
            }
        }
        return rc;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // setFieldValues - Cause the field values in a given views to be updated
    //
    //////////////////////////////////////////////////////////////////////////////
    public void setFieldValues(ListViewItem item) {
        // Must visit exactly the slots setupViews visited, in the same order, because it reuses
        // the views stored in labels and checks for those slots.
        int numfields = item.getNumFields();
        int fieldcount = 0;
        int fieldindex = 0;
        boolean done = false;
        HanDBaseApp app = item.getApp();

        while (!done) {
            if (fieldcount == numfields) {
                done = true;
                continue;
            }
            int fieldwidth = item.getFieldWidth(fieldindex);
            if (fieldwidth > 0) {
                int fieldtype = item.getFieldType(fieldindex);
                if (fieldtype == app.CHECKBOX_FIELD) {
                    // Applies the same 48 minimum as setupViews.
                    checks[fieldindex].setWidth(Math.max(fieldwidth, 48));   // setupViews' minimum
                    int fieldnum = item.getFieldNum(fieldindex);
                    String checktag = new String(String.valueOf(fieldnum) + "," + String.valueOf(item.getPosition()));
                    // Re-tags the checkbox so a later click toggles the record now shown in this
                    // row.
                    checks[fieldindex].setTag(checktag);
                    String recordval = app.nativeLib.getStringValueOfFieldInFilteredRecord(app.currentdb, item.getPosition(), fieldnum);
                    if (recordval.equals("1")) {
                        checks[fieldindex].setChecked(true);
                    } else {
                        checks[fieldindex].setChecked(false);
                    }
                    int permit = app.nativeLib.EditRecordRequiresPassword(app.currentdb);
                    if (permit != 0) {
                        checks[fieldindex].setEnabled(false);
                    } else {
                        checks[fieldindex].setEnabled(true);
                    }
                } else {
                    labels[fieldindex].setWidth(fieldwidth);
                    int fieldnum = item.getFieldNum(fieldindex);
                    String tempstr = app.nativeLib.getStringValueOfFieldInFilteredRecord(app.currentdb, item.getPosition(), fieldnum);
                    // When the lookup returns null, the label keeps the text it already had.
                    if (tempstr != null) {
                        labels[fieldindex].setText(tempstr);
                    }
                    int topmostrec = app.nativeLib.getTopMostRecord(app.currentdb);
                    int currentrec = app.nativeLib.getRecordNumberForFilteredRecord(app.currentdb, item.getPosition());
                    if (topmostrec == currentrec) {
                        ll.setBackgroundColor(Color.GRAY);
                    } else {
                        ll.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
            fieldcount++;
            if (fieldindex == 0) {
                fieldindex = app.leftmostcolumn[app.currentdb];
                if (fieldindex == 0) {
                    fieldindex = 1; // field 0 was already shown first
                }
            } else {
                fieldindex++;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // setLeftMostColumn - Set the Left most field number for the view
    //
    //////////////////////////////////////////////////////////////////////////////
    public void setLeftMostColumn(int whichcol) {
        // Only updates the stored value; the existing column views are not rebuilt.
        leftmostcolumn = whichcol;
    }

    // Used to check to see if the view needs to be updated
    public int getLeftMostColumn() {
        // Compared by ListViewAdaptor.getView, together with the current view and change count,
        // against the app's current values to decide whether to reuse this row.
        return leftmostcolumn;
    }

    public int getCurrentView() {
        return currentview;
    }

    public int getChangeCount() {
        return changecount;
    }
}
