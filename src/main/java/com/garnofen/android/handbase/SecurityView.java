/*
 * Screen for the security settings of the database the application has open: a new access
 * password, access permissions, bulk decryption and the encryption mode. The set-password and
 * decrypt-all buttons store in passwordwhy what the next PasswordDialog is for, and both use the
 * passwordClose listener, which reads passwordwhy to choose between saving a password and
 * decrypting with it. The four radio buttons mirror the stored encryption mode and share
 * encryptionModeClicked, which writes a changed mode back through the native library. All database
 * state is reached through the HanDBaseApp application object, indexed by its currentdb.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileFilter;

public class SecurityView extends Activity {

    static final int SET_PASSWORD = 1;
    static final int SET_PERMISSIONS = 2;
    String dbpw;
    /**
     * Set by a button before its PasswordDialog is shown and read in passwordClose: 0 means save a
     * new password and 1 means decrypt all records; any other value makes the done handler do
     * nothing.
     */
    int passwordwhy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HanDBaseApp app = (HanDBaseApp)getApplication();

        // An empty open-database name means the activity is being recreated after the databases
        // were closed, so it finishes without inflating the layout or wiring any listener.
        if(app.nativeLib.getOpenDatabaseName(app.currentdb).equals("")) {
            Log.v("SecurityView", "Trying to restore activity when databases are no longer open");
            finish();
        } else {
            setContentView(R.layout.security);
        /* Set Password for current database */
            Button setpasswordbutton=(Button)findViewById(R.id.setaccesspassword);

            setpasswordbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    passwordwhy = 0;
                    PasswordDialog getPW = new PasswordDialog(v.getContext());
                    HanDBaseApp app = (HanDBaseApp) getApplication();
                    app.nativeLib.UpdateMasterHeader(app.currentdb);
                    getPW.setTitle(app.openDatabaseName);
                    getPW.setDoneListener(passwordClose);
                    getPW.show();
                }
            });

        /* Set Access Permissions Button */
            Button setaccesspermissionsbutton=(Button)findViewById(R.id.setaccesspermissions);
            setaccesspermissionsbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Goto access permissions screen
                    Intent myintent = new Intent(v.getContext(), AccessPermissionsView.class);
                    startActivity(myintent);
                }
            });

            Button decryptallbutton=(Button)findViewById(R.id.decryptallbutton);

            decryptallbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    passwordwhy = 1;
                    // The argument 1 makes showPasswordPrompt ask for an encryption password
                    // instead of passing the dialog a stored password.
                    showPasswordPrompt(1);
                }
            });

            RadioButton recordsbutton=(RadioButton)findViewById(R.id.recordclose);
            RadioButton databasebutton=(RadioButton)findViewById(R.id.dbclose);
            RadioButton manualbutton=(RadioButton)findViewById(R.id.manual);
            RadioButton disablebutton=(RadioButton)findViewById(R.id.disabled);

            // Mode numbers map to radio buttons as 0 dbclose, 1 recordclose, 2 manual and 3
            // disabled, the same mapping encryptionModeClicked uses; a value outside 0..3 leaves
            // the buttons as the layout set them.
            int oldencryptionmode = app.nativeLib.getEncryptionMode(app.currentdb);

            switch(oldencryptionmode) {
                case 0 : databasebutton.setChecked(true); break;
                case 1 : recordsbutton.setChecked(true); break;
                case 2 : manualbutton.setChecked(true); break;
                case 3 : disablebutton.setChecked(true);  break;
            }
            recordsbutton.setOnClickListener(encryptionModeClicked);
            databasebutton.setOnClickListener(encryptionModeClicked);
            manualbutton.setOnClickListener(encryptionModeClicked);
            disablebutton.setOnClickListener(encryptionModeClicked);
        }
    }

    /**
     * The chosen mode is taken from whichever radio button is checked, and nothing happens when it
     * equals the stored mode.
     */
    public View.OnClickListener encryptionModeClicked = new View.OnClickListener() {
        public void onClick(View v) {
            HanDBaseApp app = (HanDBaseApp) getApplication();

            int encryptionmode=0;
            int oldencryptionmode = app.nativeLib.getEncryptionMode(app.currentdb);
            RadioButton recordsbutton=(RadioButton)findViewById(R.id.recordclose);
            RadioButton databasebutton=(RadioButton)findViewById(R.id.dbclose);
            RadioButton manualbutton=(RadioButton)findViewById(R.id.manual);
            RadioButton disablebutton=(RadioButton)findViewById(R.id.disabled);
            if(databasebutton.isChecked()) encryptionmode = 0;
            else if(recordsbutton.isChecked()) encryptionmode = 1;
            else if(manualbutton.isChecked()) encryptionmode = 2;
            else if(disablebutton.isChecked()) encryptionmode = 3;
            if(oldencryptionmode != encryptionmode) {
                // Disabling is refused while IsDatabaseEncrypted reports 1: the alert asks for all
                // records to be decrypted first and the stored mode's button is checked again, so
                // with stored mode 1 a tap on disabled leaves recordclose checked and mode 1
                // stored.
                if(encryptionmode == 3 && app.nativeLib.IsDatabaseEncrypted(app.currentdb) == 1) {
                    // do not allow user to disable encryption yet
                    new AlertDialog.Builder(v.getContext())
                            .setTitle("Error")
                            .setMessage("Cannot Disable Encryption until all records are encrypted.  Please first select Decrypt All Records below.")
                            .setNeutralButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dlg, int sumthin) {
                                            // whatever, just get out of the dialog
                                        }
                                    }).show();
                    // reset the radiobutton
                    switch(oldencryptionmode) {
                        case 0: databasebutton.setChecked(true); break;
                    case 1 : recordsbutton.setChecked(true); break;
                        case 2 : manualbutton.setChecked(true); break;
                        case 3 : disablebutton.setChecked(true); break;
                    }
                } else {
                    // Any other change is saved and the master header rewritten at once, without
                    // asking for a password.
                    app.nativeLib.setEncryptionMode(app.currentdb, encryptionmode);
                    app.nativeLib.UpdateMasterHeader(app.currentdb);
                }
            }
        }
    };

    public PasswordDialog.OnDoneButtonListener passwordClose =
            new PasswordDialog.OnDoneButtonListener() {
                // A cancelled dialog (cancelled equal to 1) changes nothing in either case.
                public void donepress(String password, int cancelled) {

                    HanDBaseApp app = (HanDBaseApp) getApplication();
                    switch (passwordwhy) {
                        case 0: // setting a new database password
                            if (cancelled != 1) {
                                app.nativeLib.setPassword(app.currentdb, password);
                            }
                            break;
                        case 1: // decrypt the database
                            if (cancelled == 1)
                                break;
                            // The result picks the outcome: 2 means every record was decrypted and
                            // 1 means only some were, and both keep the password in
                            // app.autopassword for this database; -1 shows the wrong-password
                            // error and any other value shows the no-records warning.
                            int dec = app.nativeLib.DecryptDatabase(app.currentdb, password);
                            if(dec == 2) {
                                // was encrypted, now decrypted, record the password
                                app.autopassword[app.currentdb] = password;
                                decryptSuccess();
                                } else if(dec == -1) {
                                decryptError();
                            } else if(dec == 1) {
                                // was encrypted, yet only some records are decrypted with this
                                app.autopassword[app.currentdb] = password;
                                decryptWarning();
                                } else
                                decryptUnknown();
                            break;
                    }
                }

            };

    /**
     * The stored password is fetched in every case, but only a forencrypt value other than 1 hands
     * it to the dialog through setGoodPassword; 1 instead sets an encryption-password prompt.
     */
    public void showPasswordPrompt(int forencrypt) {

// Once PW known for database, just put up the dialog, set doneListener to check the result
        HanDBaseApp app = (HanDBaseApp) getApplication();
        dbpw = app.nativeLib.getDatabasePassword(app.openFileName);
        PasswordDialog getPW = new PasswordDialog(SecurityView.this);
        getPW.setTitle(app.openDatabaseName);
        if(forencrypt == 1)  // we set the password for encrypting
            getPW.setPasswordPrompt("Enter Encryption Password");
        else
            getPW.setGoodPassword(dbpw);
        getPW.setDoneListener(passwordClose);
        getPW.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
    }

    private FileFilter mFileFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.isFile();
        }
    };

    /**
     * Each decrypt result helper shows a one-button alert whose OK handler is empty, so dismissing
     * it is the only effect and the screen stays open.
     */
    public void decryptError() {
        new AlertDialog.Builder(SecurityView.this)
            .setTitle("Error")
            .setMessage("Password does not properly decrypt this data.  Please Try again.")
            .setNeutralButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int sumthin) {
                            // whatever, just get out of the dialog
                        }
                    }).show();
    }

    /**
     * Shown when DecryptDatabase returns 1, after the password has been saved to app.autopassword.
     */
    public void decryptWarning() {
        new AlertDialog.Builder(SecurityView.this)
                .setTitle("Warning")
                .setMessage("Some, but not all records were decrypted properly with this Password.")
                .setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int sumthin) {
                                // whatever, just get out of the dialog
                            }
                        }).show();
    }

    /**
     * Shown for any DecryptDatabase result other than 2, 1 or -1.
     */
    public void decryptUnknown() {
        new AlertDialog.Builder(SecurityView.this)
                .setTitle("Warning")
                .setMessage("No Records were Decrypted.  Perhaps there were no encrypted records?")
                .setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int sumthin) {
                                // whatever, just get out of the dialog
                            }
                        }).show();
    }

    /**
     * Shown when DecryptDatabase returns 2, after the password has been saved.
     */
    public void decryptSuccess() {
        new AlertDialog.Builder(SecurityView.this)
                .setTitle("Update")
                .setMessage("All Records are now decrypted!")
                .setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int sumthin) {
                                // whatever, just get out of the dialog
                            }
                        }).show();
    }

    @Override
    protected void onPause() {
        HanDBaseApp app = (HanDBaseApp)getApplication();
        // The application object logs each pause before the framework handling runs; onResume does
        // the same with logResume.
        app.logPause();
        super.onPause();
    }
    @Override
    public void onResume() {
        HanDBaseApp app = (HanDBaseApp)getApplication();
        app.logResume();
        super.onResume();
    }

}
