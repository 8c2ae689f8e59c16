/*
 * Edits the author and comments text of the current database. onCreate fills two text boxes from
 * the native layer and caps their lengths. OK runs saveParams, which writes both strings back and
 * updates the master header, while Cancel closes without saving. If no database is open, the
 * activity just finishes.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class AuthorView extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HanDBaseApp app = (HanDBaseApp) getApplication();

        // If databases are no longer open, close this view
        if (app.nativeLib.getOpenDatabaseName(app.currentdb).equals("")) {
            Log.v("AuthorView", "Trying to restore activity when databases are no longer open");
            finish();
        }
        else {
            setContentView(R.layout.author);

            Button button = (Button) findViewById(R.id.btnOK);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (saveParams() == 1) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });


            Button cancelbutton = (Button) findViewById(R.id.btnCancel);
            cancelbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

            EditText authorbox = (EditText) findViewById(R.id.authortext);

            String authortext = app.nativeLib.getAuthor(app.currentdb);
            authorbox.setText(authortext);

            InputFilter[] authortextfilter = new InputFilter[1];
            // Limits the author box to 39 characters. The filter is added after setText, so it
            // governs later edits, not the text just loaded.
            authortextfilter[0] = new InputFilter.LengthFilter(39);
            authorbox.setFilters(authortextfilter);

            EditText commentsbox = (EditText) findViewById(R.id.commentstext);

            String commentstext = app.nativeLib.getComments(app.currentdb);
            commentsbox.setText(commentstext);

            InputFilter[] commentstextfilter = new InputFilter[1];
            // Comments are capped at 299 characters the same way, again after the stored text is
            // set.
            commentstextfilter[0] = new InputFilter.LengthFilter(299);
            commentsbox.setFilters(commentstextfilter);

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
     * Saves both fields, then calls UpdateMasterHeader once after both setters. Returns 1 on every
     * path, which the OK handler takes as success.
     */
    public int saveParams() {

        HanDBaseApp app = (HanDBaseApp) getApplication();

        EditText authorbox = (EditText) findViewById(R.id.authortext);

        String text = authorbox.getText().toString();

        app.nativeLib.setAuthor(app.currentdb, text);

        EditText commentsbox = (EditText) findViewById(R.id.commentstext);

        text = commentsbox.getText().toString();
        app.nativeLib.setComments(app.currentdb, text);

        app.nativeLib.UpdateMasterHeader(app.currentdb);

        return 1;
    }

}
