/*
 * Holds the column layout of one list row in three parallel arrays of MAX_FIELDS slots (width,
 * field type and field number, all indexed by column slot), plus the row's position and how many
 * columns to show. ListViewAdaptor.setFieldValues fills an instance from the current database, and
 * ListViewItemView reads it to build or refresh a row.
 */
package com.garnofen.android.handbase;

//////////////////////////////////////////////////////////////////////////////
//
// ListViewItem Class - an item is a row in the list - contains 1 or more fields
//
//////////////////////////////////////////////////////////////////////////////
public class ListViewItem {

    private HanDBaseApp app;
    private int numfields;
    private int[] fieldwidths;
    private int[] fieldtypes;
    private int[] fieldnums;
    /**
     * Index of the row within the filtered record list; the row view passes it to the
     * filtered-record lookups, not as a raw record number.
     */
    private int position;

    public ListViewItem(HanDBaseApp appin) {
        app = appin;
        numfields = 0;
        fieldwidths = new int[app.MAX_FIELDS];
        fieldtypes = new int[app.MAX_FIELDS];
        fieldnums = new int[app.MAX_FIELDS];
        position = 0;
    }

    public void setFieldType(int which, int fieldtype) {
        fieldtypes[which] = fieldtype;
    }

    public int getFieldType(int which) {
        return fieldtypes[which];
    }

    public void setFieldNum(int which, int fieldnum) {
        fieldnums[which] = fieldnum;
    }

    public int getFieldNum(int which) {
        return fieldnums[which];
    }

    public void setPosition(int pos) {
        position = pos;
    }

    public int getPosition() {
        return position;
    }

    public void setFieldWidth(int which, int fieldwidth) {
        fieldwidths[which] = fieldwidth;
    }

    public int getFieldWidth(int which) {
        return fieldwidths[which];
    }

    public void setNumFields(int howmany) {
        numfields = howmany;
    }

    public int getNumFields() {
        return numfields;
    }

    public HanDBaseApp getApp() {
        return app;
    }

}
