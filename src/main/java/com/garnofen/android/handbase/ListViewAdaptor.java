package com.garnofen.android.handbase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

//////////////////////////////////////////////////////////////////////////////
//
// Class - ListViewAdaptor
//
// This is the Adaptor for the List View, which loads and manages the fields
// for each row in the list.
//
//////////////////////////////////////////////////////////////////////////////
public class ListViewAdaptor extends BaseAdapter {

    // Members
    private Context mContext;
    HanDBaseApp app;
    ListViewScreen myscreen;
    ListViewItem myitem;
    int whichdb;

    //////////////////////////////////////////////////////////////////////////////
    //
    // ListViewAdaptor Constructor - This Adaptor will handle all of the details
    // the ListView
    //
    //////////////////////////////////////////////////////////////////////////////
    public ListViewAdaptor(Context c, HanDBaseApp appin, ListViewScreen myscreenin) {
        mContext = c;
        app = appin;
        myscreen = myscreenin;
        myitem = new ListViewItem(app);
        whichdb = 0;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // getCount - how many records to be shown
    //
    //////////////////////////////////////////////////////////////////////////////
    public int getCount() {
        // The count is taken for whichdb (0 until setWhichDB is called), while row data below is
        // always read from app.currentdb.
        int temprecs = app.nativeLib.numberOfRecordsInRange(whichdb);
        return temprecs;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // getItem - Get the item (Field) Object for the position in the list
    //
    //////////////////////////////////////////////////////////////////////////////
    public Object getItem(int position) {
        // Every call overwrites and returns the same shared myitem, so a reference kept from an
        // earlier call changes on the next call.
        setFieldValues(myitem, position);
        return myitem;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // getItemId - Get the ID for the item (position)
    //
    //////////////////////////////////////////////////////////////////////////////
    public long getItemId(int position) {
        // The id is the filtered position, not a record number, so it changes when filtering or
        // sorting changes.
        return position;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // setFieldValues - This function will intialize an item with all of the
    // Field information for the row in list (requested by position)
    //
    //////////////////////////////////////////////////////////////////////////////
    public void setFieldValues(ListViewItem item, int position) {
        int fieldwidtharr[] = app.nativeLib.getFieldWidths(app.currentdb);
        int fieldtypesarr[] = app.nativeLib.getFieldTypes(app.currentdb);
        int fieldnumsarr[] = app.nativeLib.getFieldNums(app.currentdb);
        // Copies exactly MAX_FIELDS entries, so each native array must hold at least that many.
        for (int i = 0; i < app.MAX_FIELDS; i++) {
            item.setFieldWidth(i, fieldwidtharr[i]);
            item.setFieldType(i, fieldtypesarr[i]);
            item.setFieldNum(i, fieldnumsarr[i]);
        }
        item.setPosition(position);
        // Limits the row to the columns that fit on screen. setupViews walks this many slots.
        item.setNumFields(app.columnsthatfit[app.currentdb]);
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // setWhichDB - Set which database we are currently using to display in the
    // list
    //
    //////////////////////////////////////////////////////////////////////////////
    public void setWhichDB(int whichdbin) {
        whichdb = whichdbin;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // checkBoxClicked - A checkbox was selected - make sure the data is
    // saved in the record and cause a refresh of the screen if needed
    //
    //////////////////////////////////////////////////////////////////////////////
    public void checkBoxClicked(int whichrecord, int whichfield) {
        // whichrecord is a position in the filtered list. It is mapped to the real record number
        // before toggling.
        int pos = app.nativeLib.getRecordNumberForFilteredRecord(app.currentdb, whichrecord);
        // Only a return of 1 refreshes the list and title. Any other result leaves the screen as
        // it is.
        if (app.nativeLib.toggleCheckBox(app.currentdb, pos, whichfield) == 1) {
            notifyDataSetChanged();
            myscreen.setupTitle();
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // getView - Required Adaptor function to load a given item and to populate
    // it with data.  Creates the view that will be placed into the row of the
    // list
    //
    //////////////////////////////////////////////////////////////////////////////
    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewItemView itemview;

        if (convertView == null) {  // if it's not recycled, initialize some attributes
            itemview = new ListViewItemView(mContext, (ListViewItem) getItem(position),
                    app.leftmostcolumn[app.currentdb], app.currentview[app.currentdb],
                    app.changecount[app.currentdb], this);
        } else {
            itemview = (ListViewItemView) convertView;
            // A recycled row is reused only when it was built with the same leftmost column, view
            // and change count. Any difference can change which child views exist, so a new row is
            // built instead.
            if ((itemview.getLeftMostColumn() != app.leftmostcolumn[app.currentdb])
                    || (itemview.getChangeCount() != app.changecount[app.currentdb])
                    || (itemview.getCurrentView() != app.currentview[app.currentdb])) {
                itemview = new ListViewItemView(mContext, (ListViewItem) getItem(position),
                        app.leftmostcolumn[app.currentdb], app.currentview[app.currentdb],
                        app.changecount[app.currentdb], this);
            } else {
                // The reuse path only refreshes values in the child views the row already has. It
                // uses its own item rather than the shared myitem.
                ListViewItem tempitem = new ListViewItem(app);
                setFieldValues(tempitem,position);
                itemview.setFieldValues(tempitem);
            }
        }
        return itemview;
    }

}
