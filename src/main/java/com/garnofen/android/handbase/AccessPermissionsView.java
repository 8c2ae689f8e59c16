/*
 * Lets the user view and change eight access-permission settings of the current database through
 * spinners. onCreate reads each setting from the native layer by slot number and uses it directly
 * as that spinner's selected position. saveParams, run by the OK button, writes each spinner's
 * position back to the same slot and then calls UpdateMasterHeader. Cancel finishes without
 * writing anything. The spinners share two adapters: edit records uses the four-item list and the
 * other seven use the three-item one.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

public class AccessPermissionsView extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HanDBaseApp app = (HanDBaseApp) getApplication();

        // If databases are no longer open, close this view
        if (app.nativeLib.getOpenDatabaseName(app.currentdb).equals("")) {
            Log.v("AccessPermissionsView", "Trying to restore activity when databases are no longer open");
            finish();
        }
        else {
            setContentView(R.layout.accesspermissions);

            Button button = (Button)findViewById(R.id.btnOK);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // saveParams returns 1 on every path, so OK writes the settings, reports
                    // RESULT_OK and closes.
                    if (saveParams() == 1) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });


            Button cancelbutton = (Button)findViewById(R.id.btnCancel);
            cancelbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });


            Spinner opendb = (Spinner)findViewById(R.id.opendatabase);
            // permissionsarr is a field initializer, so it is already filled when onCreate runs
            // even though it is declared below. This one adapter is reused by every three-choice
            // spinner.
            permissionsadaptor = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, permissionsarr);
            permissionsadaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            opendb.setAdapter(permissionsadaptor);
            opendb.setPrompt("Open Database: ");
            // The stored value is used as the list position, so slot values map onto
            // permissionsarr by index: a value of 1 selects "Password Required".
            int permissionvalue = app.nativeLib.getAccessPermission(app.currentdb, 0);
            opendb.setSelection(permissionvalue);

            Spinner addrecords = (Spinner)findViewById(R.id.addrecords);
            addrecords.setAdapter(permissionsadaptor);
            addrecords.setPrompt("Add Records: ");
            permissionvalue = app.nativeLib.getAccessPermission(app.currentdb, 1);
            addrecords.setSelection(permissionvalue);

            Spinner editrecords = (Spinner)findViewById(R.id.editrecords);
            // Edit records gets its own four-item list, which adds "View Records Only" at position
            // 3, so its slot may hold 0 to 3 while the other slots hold 0 to 2.
            permissionsextendedadaptor = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, extendedpermissionsarr);
            permissionsextendedadaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            editrecords.setAdapter(permissionsextendedadaptor);
            editrecords.setPrompt("Edit Records: ");
            permissionvalue = app.nativeLib.getAccessPermission(app.currentdb, 2);
            editrecords.setSelection(permissionvalue);

            Spinner deleterecords = (Spinner)findViewById(R.id.deleterecords);
            deleterecords.setAdapter(permissionsadaptor);
            deleterecords.setPrompt("Delete Records: ");
            permissionvalue = app.nativeLib.getAccessPermission(app.currentdb, 3);
            deleterecords.setSelection(permissionvalue);

            Spinner editpopups = (Spinner)findViewById(R.id.editpopups);
            editpopups.setAdapter(permissionsadaptor);
            editpopups.setPrompt("Edit Popup Values: ");
            // Popup editing is slot 6, read before slots 4 and 5, so slot numbers do not follow
            // the order of the spinners here.
            permissionvalue = app.nativeLib.getAccessPermission(app.currentdb, 6);
            editpopups.setSelection(permissionvalue);

            Spinner dbproperties = (Spinner)findViewById(R.id.dbproperties);
            dbproperties.setAdapter(permissionsadaptor);
            dbproperties.setPrompt("Add Records: ");
            permissionvalue = app.nativeLib.getAccessPermission(app.currentdb, 4);
            dbproperties.setSelection(permissionvalue);

            Spinner deletedatabase = (Spinner)findViewById(R.id.deletedatabase);
            deletedatabase.setAdapter(permissionsadaptor);
            deletedatabase.setPrompt("Delete Database: ");
            permissionvalue = app.nativeLib.getAccessPermission(app.currentdb, 5);
            deletedatabase.setSelection(permissionvalue);

            Spinner sharedatabase = (Spinner)findViewById(R.id.sharedatabase);
            sharedatabase.setAdapter(permissionsadaptor);
            sharedatabase.setPrompt("Share Database: ");
            permissionvalue = app.nativeLib.getAccessPermission(app.currentdb, 7);
            sharedatabase.setSelection(permissionvalue);

        }
    }

    @Override
    protected void onPause() {
        HanDBaseApp app = (HanDBaseApp) getApplication();

        app.logPause();

        super.onPause();
    }

    @Override
    public void onResume() {
        HanDBaseApp app = (HanDBaseApp) getApplication();

        app.logResume();
        super.onResume();
    }

    /**
     * Writes each spinner's current position to the same slot number onCreate read it from, so the
     * two slot lists must stay in step. A mismatch would save one setting into another setting's
     * slot.
     */
    public int saveParams() {

        HanDBaseApp app = (HanDBaseApp) getApplication();

        Spinner opendb = (Spinner)findViewById(R.id.opendatabase);
        int permissionchoice = opendb.getSelectedItemPosition();
        app.nativeLib.setAccessPermission(app.currentdb, 0, permissionchoice);

        Spinner addrecords = (Spinner)findViewById(R.id.addrecords);
        permissionchoice = addrecords.getSelectedItemPosition();
        app.nativeLib.setAccessPermission(app.currentdb, 1, permissionchoice);

        Spinner editrecords = (Spinner)findViewById(R.id.editrecords);
        permissionchoice = editrecords.getSelectedItemPosition();
        app.nativeLib.setAccessPermission(app.currentdb, 2, permissionchoice);

        Spinner deleterecords = (Spinner)findViewById(R.id.deleterecords);
        permissionchoice = deleterecords.getSelectedItemPosition();
        app.nativeLib.setAccessPermission(app.currentdb, 3, permissionchoice);

        Spinner editpopups = (Spinner)findViewById(R.id.editpopups);
        permissionchoice = editpopups.getSelectedItemPosition();
        app.nativeLib.setAccessPermission(app.currentdb, 6, permissionchoice);

        Spinner dbproperties = (Spinner)findViewById(R.id.dbproperties);
        permissionchoice = dbproperties.getSelectedItemPosition();
        app.nativeLib.setAccessPermission(app.currentdb, 4, permissionchoice);

        Spinner deletedatabase = (Spinner)findViewById(R.id.deletedatabase);
        permissionchoice = deletedatabase.getSelectedItemPosition();
        app.nativeLib.setAccessPermission(app.currentdb, 5, permissionchoice);

        Spinner sharedatabase = (Spinner)findViewById(R.id.sharedatabase);
        permissionchoice = sharedatabase.getSelectedItemPosition();
        app.nativeLib.setAccessPermission(app.currentdb, 7, permissionchoice);

        // Runs once, after all eight setAccessPermission calls rather than after each one.
        app.nativeLib.UpdateMasterHeader(app.currentdb);

        return 1;
    }

    ArrayAdapter<String> permissionsadaptor;
    String[] permissionsarr = {"Full Access", "Password Required", "Not Permitted"};
    ArrayAdapter<String> permissionsextendedadaptor;
    String[] extendedpermissionsarr = {"Full Access", "Password Required", "Not Permitted", "View Records Only"};

}
