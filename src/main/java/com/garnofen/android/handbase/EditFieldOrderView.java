/*
 * Lets the user reorder a database's fields and pick its quick search field, with all data kept in
 * the native library. curselection holds the selected row, or -1 for none. It is shared by the
 * click handlers and showHideButtons, which records it and shows only the move buttons that can
 * act. After every move the ordered list is rebuilt from the native order. The spinner lists names
 * in physical order and writes each choice straight back as the quick search field.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

public class EditFieldOrderView extends Activity {
    ArrayList<String> fieldlist;
    ArrayList<String> orderedfieldlist;
    ArrayAdapter<String> fieldlistadaptor;
    SelectableArrayAdapter orderedfieldlistadaptor;
    int curselection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HanDBaseApp hbapp = (HanDBaseApp) getApplication();
        // An empty name means the current database is no longer open, as when the process is
        // restored; the activity closes without building its views.
        if (hbapp.nativeLib.getOpenDatabaseName(hbapp.currentdb).equals("")) {
            Log.v("EditFieldOrderView.java", "Trying to restore activity when databases are no longer open");
            finish();
        }
        else {
            fieldlist = new ArrayList<String>();
            orderedfieldlist = new ArrayList<String>();
            setContentView(R.layout.editfieldorder);
            curselection = -1;
            BuildFieldList();
            BuildFieldOrderList();
            // Must follow setContentView because it looks the buttons up in the layout.
            showHideButtons(curselection);
            ListView thelist = findViewById(R.id.fieldorder);
            orderedfieldlistadaptor = new SelectableArrayAdapter(getApplicationContext(), R.layout.listitemsmall, orderedfieldlist);
            thelist.setAdapter(orderedfieldlistadaptor);
            thelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {                    
                    showHideButtons(position);
                    // Highlights the tapped row; showHideButtons has already made it the current
                    // selection.
                    orderedfieldlistadaptor.setSelectedPosition(position);
                }
            });
            Spinner quicksearchfield = findViewById(R.id.quicksearchfield);
            fieldlistadaptor = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fieldlist);
            fieldlistadaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            quicksearchfield.setAdapter(fieldlistadaptor);
            quicksearchfield.setPrompt("Quick Search Field: ");
            int fieldsel = hbapp.nativeLib.getQuickSearchField(hbapp.currentdb);
            // Spinner positions are field numbers plus one, so a stored -1 selects the first entry
            // and field 0 the second; onItemSelected subtracts the one again.
            quicksearchfield.setSelection(fieldsel+1);
            quicksearchfield.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    HanDBaseApp hbapp = (HanDBaseApp) getApplication();
                    hbapp.nativeLib.setQuickSearchField(hbapp.currentdb, position-1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
            ImageButton up = findViewById(R.id.moveup);
            up.setOnClickListener(upClick);
            ImageButton down = findViewById(R.id.movedown);
            down.setOnClickListener(downClick);
        }
    }

    @Override
    protected void onPause() {
        HanDBaseApp hbapp = (HanDBaseApp) getApplication();
        hbapp.logPause();
        super.onPause();
    }
    @Override
    public void onResume() {
        HanDBaseApp hbapp = (HanDBaseApp) getApplication();
        hbapp.logResume();
        super.onResume();
    }

    View.OnClickListener upClick = new View.OnClickListener() {
        public void onClick(View v) {
            HanDBaseApp hbapp = (HanDBaseApp) getApplication();
            // Moving up needs a row above, so row 0 and no selection (-1) do nothing.
            if (curselection > 0 && curselection < hbapp.MAX_FIELDS) {
                hbapp.nativeLib.MoveFieldUp(hbapp.currentdb, curselection);
                curselection--;
                showHideButtons(curselection);
                // The rebuild refills the same list object the adapter holds, so
                // notifyDataSetChanged is enough. Re-selecting afterwards keeps the highlight on
                // the moved field, now one row higher.
                BuildFieldOrderList();
                orderedfieldlistadaptor.notifyDataSetChanged();
                orderedfieldlistadaptor.setSelectedPosition(curselection);
            }
        }
    };

    View.OnClickListener downClick = new View.OnClickListener() {
        public void onClick(View v) {
            HanDBaseApp hbapp = (HanDBaseApp) getApplication();
            // Moving down needs a selection above the last row: if MAX_FIELDS is 10, rows 0 to 8
            // can move down and row 9 cannot.
            if (curselection != -1 && curselection < hbapp.MAX_FIELDS - 1) {
                hbapp.nativeLib.MoveFieldDown(hbapp.currentdb, curselection);
                curselection++;
                showHideButtons(curselection);
                BuildFieldOrderList();
                orderedfieldlistadaptor.notifyDataSetChanged();
                orderedfieldlistadaptor.setSelectedPosition(curselection);
            }
        }
    };

    public void showHideButtons(int position) {
        curselection = position;
        HanDBaseApp hbapp = (HanDBaseApp) getApplication();
        ImageButton up = findViewById(R.id.moveup);
        ImageButton down = findViewById(R.id.movedown);
        if (curselection == -1) {
            up.setVisibility(View.GONE);
            down.setVisibility(View.GONE);
        } else {
            // Up shows for every row but the first, and down for every row but index MAX_FIELDS -
            // 1, matching the checks in the click handlers.
            if (position > 0)
                up.setVisibility(View.VISIBLE);
            else
                up.setVisibility(View.GONE);
            if (position < hbapp.MAX_FIELDS - 1)
                down.setVisibility(View.VISIBLE);
            else
                down.setVisibility(View.GONE);
        }
    }

    public void BuildFieldList() {
        HanDBaseApp hbapp = (HanDBaseApp) getApplication();
        // Copies exactly MAX_FIELDS names, so the native array must hold at least that many.
        String[] fieldnamesarr = hbapp.nativeLib.getFieldNamesPhysicalOrder(hbapp.currentdb, 1, 1);
        fieldlist.clear();
        for (int i = 0; i < hbapp.MAX_FIELDS; i++) {
            fieldlist.add(fieldnamesarr[i]);
        }
    }

    void BuildFieldOrderList() {
        HanDBaseApp hbapp = (HanDBaseApp) getApplication();
        // Names come back in the current display order, unlike the physical order used for the
        // spinner.
        String[] fieldnamesarr = hbapp.nativeLib.getFieldNames(hbapp.currentdb, 0, 0);
        int[] fieldnums = hbapp.nativeLib.getFieldNums(hbapp.currentdb);
        // Clearing and refilling in place, rather than making a new list, keeps the adapter
        // pointing at the data it shows.
        orderedfieldlist.clear();
        for (int i = 0; i < hbapp.MAX_FIELDS; i++) {
            orderedfieldlist.add(fieldnamesarr[i]);            
        }
    }   

}
