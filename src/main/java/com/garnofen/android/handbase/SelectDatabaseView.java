/*
 * Lets the user pick a HanDBase database from the HanDBase folder on external storage as the
 * target for copying a form. buildDatabaseList fills two index-aligned lists, display names for
 * the spinner and absolute paths, and selectDBDo uses the spinner position to read both, putting
 * the path in app.copytofilename before returning RESULT_OK. Cancel returns RESULT_CANCELED
 * without touching it.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectDatabaseView extends Activity {

    /**
     * databaselist and filelist must keep the same length and order, since one spinner position
     * indexes both.
     */
    List<String> databaselist = new ArrayList<String>();
    ArrayAdapter<String> databaseadapter;
    String todbname;
    int recnum;
    List<String> filelist = new ArrayList<String>();
    String todbfilename;
    int copyormove;
    String dbpw;
    int passwordwhy;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        HanDBaseApp app = (HanDBaseApp)getApplication();

        // An empty open-database name means the activity is being restored after the databases
        // were closed, so it finishes without building the list.
        if(app.nativeLib.getOpenDatabaseName(app.currentdb).equals("")) {
            Log.v("CopyMoveTo", "Trying to restore activity when databases are no longer open");
            finish();
        } else {

            getIntent().getExtras();
            setContentView(R.layout.selectdatabase);
            setTitle("Copy Form To");
        /* Where To Drop Down List */
            // Init Spinner, etc.
            Button button = (Button) findViewById(R.id.btnOK);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectDBDo();
                }
            });
            // Cancel
            Button cancelbutton = (Button) findViewById(R.id.btnCancel);
            cancelbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            Spinner databaseselect = (Spinner) findViewById(R.id.whichdatabase);
            buildDatabaseList();
            // The adapter wraps databaselist as built just above; if storage cannot be read the
            // list stays empty and the spinner shows nothing.
            databaseadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, databaselist);
            databaseadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            databaseselect.setAdapter(databaseadapter);
        }
    }

    public void buildDatabaseList() {
        if (Environment.getExternalStorageDirectory().canRead()) {
            File mRootSDCard = Environment.getExternalStorageDirectory();
            Folder mPath = new Folder(mRootSDCard.getAbsolutePath()+"/HanDBase");
            HanDBaseApp app = (HanDBaseApp)getApplication();
            // Both lists are cleared together so a rebuild neither duplicates entries nor pairs
            // names with the wrong paths.
            filelist.clear(); databaselist.clear();
            // add all valid HanDBase databases in this folder to the spinner for Move/Copy To
            // Get files (no subdirs); none when the folder is missing or cannot be listed
            File[] files = mPath.listFiles(mFileFilter);
            if (files != null) {
                // Sort by name
                Arrays.sort(files);
                // Arrays.sort on File orders by path, and since all files share one folder that is
                // file-name order; the display names follow it rather than their own alphabetical
                // order.
                for(int i=0;i<files.length;i++) {
                    // Only files the native library reports as HanDBase databases (result 1) are
                    // listed, and the spinner shows the name getDatabaseName returns for the file,
                    // not the file name.
                    if (app.nativeLib.isHanDBaseDatabase(files[i].getAbsolutePath()) == 1) {
                        String dbname = app.nativeLib.getDatabaseName(files[i].getAbsolutePath());
                        databaselist.add(dbname);
                        filelist.add(files[i].getAbsolutePath());
                    }
                }
            }
        }
    }

    public void selectDBDo() {
        // Remember the selected database as the copy target
        Spinner dbnamespinner = (Spinner)findViewById(R.id.whichdatabase);
        int dbnamepos = dbnamespinner.getSelectedItemPosition();
        // With an empty list the spinner has no selection and returns -1, so OK does nothing and
        // the screen stays open.
        if(dbnamepos != -1) {
            todbname = databaselist.get(dbnamepos);
            HanDBaseApp app = (HanDBaseApp)getApplication();
            todbfilename = filelist.get(dbnamepos);
            if(todbfilename != "") {
                app.copytofilename = todbfilename;
                setResult(RESULT_OK);
                finish();
            }

        }
    }

    @Override
    protected void onPause() {
        HanDBaseApp app = (HanDBaseApp)getApplication();
        app.logPause();
        super.onPause();
    }
    @Override
    public void onResume() {
        HanDBaseApp app = (HanDBaseApp)getApplication();
        app.logResume();
        super.onResume();
    }

    private FileFilter mFileFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.isFile();
        }
    };

    /**
     * File subclass used to build folder paths; the two-argument constructor takes the parent path
     * of the given file.
     */
    class Folder extends File {

        private boolean isParent;
        public Folder(File file) {
            super(file.getAbsolutePath());
        }
        public Folder(String path) {
            super(path);
        }
        public Folder(File file, boolean isParent) {
            super(file.getParent());
            this.isParent = true;
        }

    }
}
