/*
 * Lists every field of the current database in physical order, with its number and type, and opens
 * EditFieldView for the one tapped. The tapped position reaches the editor through the app's
 * whichfieldbeingedited, not through the intent. A RESULT_OK return reloads the names from the
 * native library.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class EditFieldsView extends Activity {
    ArrayList<String> fieldlist;
    FieldListAdapter fieldlistadaptor;
    /**
     * Request code that onActivityResult checks to know the result came from EditFieldView.
     */
    static int EDIT_FIELD = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HanDBaseApp hbapp = (HanDBaseApp) getApplication();
        // An empty name means the database is no longer open, so the activity closes instead of
        // listing fields.
        if (hbapp.nativeLib.getOpenDatabaseName(hbapp.currentdb).equals("")) {
            Log.v("EditFieldsView.java", "Trying to restore activity when databases are no longer open");
            finish();
        }
        else {
            fieldlist = new ArrayList<String>();
            setContentView(R.layout.editfields);
            BuildFieldList();
            ListView thelist = (ListView) findViewById(R.id.fieldlist);
            fieldlistadaptor = new FieldListAdapter();
            thelist.setAdapter(fieldlistadaptor);
            thelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    HanDBaseApp hbapp = (HanDBaseApp) getApplication();
                    // Set before the editor starts, because the editor is told which field to edit
                    // only through the app.
                    hbapp.whichfieldbeingedited = position;
                    Intent myintent = new Intent(v.getContext(), EditFieldView.class);
                    startActivityForResult(myintent, EDIT_FIELD);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled edit leaves the list as it was; only an OK result reloads the names.
        if (requestCode == EDIT_FIELD && resultCode == RESULT_OK) {
            BuildFieldList();
            fieldlistadaptor.notifyDataSetChanged();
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

    /**
     * Backed by fieldlist itself, so BuildFieldList must refill that list in place for
     * notifyDataSetChanged to show new names.
     */
    class FieldListAdapter extends ArrayAdapter {
        FieldListAdapter() {
            super(EditFieldsView.this, R.layout.editfieldsrow, fieldlist);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Reuses a recycled row when one is given and inflates only when none is available.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.editfieldsrow, parent, false);
            }
            TextView fieldname = row.findViewById(R.id.fieldname);
            fieldname.setText(fieldlist.get(position));
            TextView fieldnumber = row.findViewById(R.id.fieldnumber);
            // Numbers start at 1: position 0 reads "Field 1".
            String fieldnumstr = "Field " + String.valueOf(position + 1);
            fieldnumber.setText(fieldnumstr);
            HanDBaseApp hbapp = (HanDBaseApp) getApplication();
            TextView fieldtype = row.findViewById(R.id.fieldtype);
            // The type is fetched from the native library each time a row is drawn, so it is
            // current after an edit.
            String fieldtypestr = hbapp.nativeLib.getFieldTypeString(hbapp.currentdb, position);
            fieldtype.setText(fieldtypestr);

            return row;
        }
    }

    public void BuildFieldList() {
        HanDBaseApp hbapp = (HanDBaseApp) getApplication();
        String[] fieldnamesarr = hbapp.nativeLib.getFieldNamesPhysicalOrder(hbapp.currentdb, 0, 0);
        fieldlist.clear();
        // Copies exactly MAX_FIELDS names, giving one row for each field slot.
        for (int i = 0; i < hbapp.MAX_FIELDS; i++) {
            fieldlist.add(fieldnamesarr[i]);
        }
    }
}
