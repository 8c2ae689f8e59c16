/*
 * Lets the user edit the search settings of the database at application.currentdb. onCreate reads
 * the stored search field, text, case-sensitivity flag and starts-with flag from
 * application.nativeLib into a spinner, a text box and two check boxes. The OK handler passes the
 * edited values back through saveSearchParams and then finishes with RESULT_OK. Cancel finishes
 * with RESULT_CANCELED and writes nothing. If no database is open, the activity finishes at once
 * without building its views.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

public class FindView extends Activity
{
    ArrayList<String> fieldlist;
    /**
     * Field names shown in the search-field spinner, as returned by getFieldNames; a spinner
     * position indexes into this array.
     */
    String[] fieldnamesarr;
    ArrayAdapter<String> listadaptor;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        HanDBaseApp application = (HanDBaseApp)getApplication();
        // An empty open-database name means the native side has nothing open at currentdb, such as
        // when the activity is restored after its database was closed; finishing keeps every later
        // native call from running.
        if (application.nativeLib.getOpenDatabaseName(application.currentdb).equals(""))
        {
            Log.v("FindView","Trying to restore activity when databases are no longer open");
            finish();
        }
        else
        {
            fieldlist = new ArrayList<String>();

            setContentView(R.layout.find);
            Button button = (Button)findViewById(R.id.btnOK);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Finishes only when saveSearchParams reports 1, which it returns on every
                    // path, so OK always saves and closes.
                    if (saveSearchParams() == 1)
                    {
                        setResult(RESULT_OK);
                        finish();
                    }
                }});
            Button cancelbutton = (Button)findViewById(R.id.btnCancel);
            cancelbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }});
            Spinner primaryfield = (Spinner) findViewById(R.id.searchwhichfield);
            fieldnamesarr = application.nativeLib.getFieldNames(application.currentdb,0,2);
            listadaptor = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,fieldnamesarr);
            listadaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            primaryfield.setAdapter(listadaptor);
            primaryfield.setPrompt("Search Field: ");
            // The spinner position is one more than the stored field number, so a stored -1
            // selects position 0 and a stored 0 selects position 1.
            primaryfield.setSelection(application.nativeLib.getSearchField(application.currentdb)+1);
            EditText searchtextbox = (EditText)findViewById(R.id.searchtext);
            String searchtext = application.nativeLib.getSearchFieldText(application.currentdb);
            searchtextbox.setText(searchtext);
            InputFilter[] searchtextfilter = new InputFilter[1];
            // Caps the search text at 34 characters as it is typed.
            searchtextfilter[0] = new InputFilter.LengthFilter(34);
            searchtextbox.setFilters(searchtextfilter);
            int iscasesensitive = application.nativeLib.getSearchIsCaseSensitive(application.currentdb);
            CheckBox casesensitive = (CheckBox)findViewById(R.id.casesensitive);
            // Only a stored value of exactly 1 checks the box; any other value leaves it
            // unchecked, and the same holds for the starts-with flag below.
            if (iscasesensitive == 1)
                casesensitive.setChecked(true);
            else
                casesensitive.setChecked(false);
            int fieldstartswith = application.nativeLib.getSearchFieldStartsWith(application.currentdb);
            CheckBox fieldstartswithcheck = (CheckBox)findViewById(R.id.fieldmuststartwith);
            if (fieldstartswith == 1)
                fieldstartswithcheck.setChecked(true);
            else
                fieldstartswithcheck.setChecked(false);
        }
    }

    @Override  
    protected void onPause()
    {
        HanDBaseApp application = (HanDBaseApp)getApplication();
        // Pause and resume are reported to the application object on every transition, as
        // FormPropertiesView also does.
        application.logPause();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        HanDBaseApp application = (HanDBaseApp)getApplication();
        application.logResume();
        super.onResume();
    }
    public int saveSearchParams()
    {
        HanDBaseApp application = (HanDBaseApp)getApplication();
        Spinner primaryfield = (Spinner) findViewById(R.id.searchwhichfield);
        // Undoes the +1 applied in onCreate: spinner position 0 is saved as field -1, and position
        // 3 as field 2.
        int fieldnum = primaryfield.getSelectedItemPosition()-1;
        int casesensitive;
        CheckBox iscasesensitive = (CheckBox)findViewById(R.id.casesensitive);
        if (iscasesensitive.isChecked())
            casesensitive = 1;
        else
            casesensitive = 0;
        int muststartwith;
        CheckBox fieldmuststartwith = (CheckBox)findViewById(R.id.fieldmuststartwith);
        if (fieldmuststartwith.isChecked())
            muststartwith = 1;
        else
            muststartwith = 0;
        EditText searchtextbox = (EditText)findViewById(R.id.searchtext);
        String searchtext = searchtextbox.getText().toString();
        // All four settings go to the native layer in one call, with each check box turned into 1
        // or 0.
        application.nativeLib.setSearchParams(application.currentdb, searchtext, fieldnum, casesensitive, muststartwith);
        return 1;
    }
}
