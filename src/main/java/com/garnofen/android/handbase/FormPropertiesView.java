/*
 * Edits the layout and behaviour settings of one form: the form at
 * application.whichformbeingedited in the database at application.currentdb. onCreate builds the
 * views and calls setupVariables, which reads each setting from application.nativeLib into a text
 * box, spinner, radio button or check box. The OK handler calls saveVariables, which reads the
 * same views back and writes each setting through its matching setter, then finishes with
 * RESULT_OK. Cancel finishes without writing anything. The form colour is held in three int fields
 * rather than in a view, so the colour picker callbacks and saveVariables share it.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;

public class FormPropertiesView extends Activity
{
    private File mRootSDCard;
    private Folder mPath;
    /**
     * Accepts only regular files, so any listing that uses this filter leaves out directories.
     */
    private FileFilter mFileFilter = new FileFilter()
    {
        public boolean accept(File mFile)
        { return mFile.isFile(); }
    };
    /**
     * Red, green and blue parts of the form colour, each 0 to 255 as Color.argb takes them; they
     * start at 0 and stay 0 if getFormColors returns null, in which case the picker opens on
     * opaque black.
     */
    int formredcolor;
    int formgreencolor;
    int formbluecolor;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        HanDBaseApp application = (HanDBaseApp)getApplication();
        // An empty open-database name means nothing is open at currentdb, so the activity finishes
        // before setupVariables can make its native calls.
        if (application.nativeLib.getOpenDatabaseName(application.currentdb).equals(""))
        {
            Log.v("GeneralView","Trying to restore activity when databases are no longer open");
            finish();
        }
        else
        {
            setContentView(R.layout.formproperties);
            Button button = (Button)findViewById(R.id.btnOK);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Saving comes before setResult and finish, and saveVariables has no failure
                    // path, so OK always writes every setting.
                    saveVariables();
                    setResult(RESULT_OK);
                    finish();
                }});
            Button cancelbutton = (Button)findViewById(R.id.btnCancel);
            cancelbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }});
            // Must follow setContentView, because every findViewById inside looks up views of
            // R.layout.formproperties.
            setupVariables();
        }
    }
    /**
     * Copies each stored property of the edited form into its view, attaches the input length
     * limits, and wires up the listeners for the colour button and the title spinner.
     */
    public void setupVariables()
    {
        HanDBaseApp application = (HanDBaseApp)getApplication();
        EditText formname = (EditText)findViewById(R.id.formname);
        // Every getter and setter in this class is keyed by both currentdb and
        // whichformbeingedited, so both must name the intended form before this activity starts.
        String formnamestr = application.nativeLib.getFormName(application.currentdb,application.whichformbeingedited);
        formname.setText(formnamestr);
        InputFilter[] namefilter = new InputFilter[1];
        // Limits the form name to 29 characters as it is typed.
        namefilter[0] = new InputFilter.LengthFilter(29);
        formname.setFilters(namefilter);
        Spinner formtitle = (Spinner) findViewById(R.id.formtitle);
        int formtitleval = application.nativeLib.getFormTitleMode(application.currentdb, application.whichformbeingedited);
        // The stored title mode is used directly as the spinner position, and saveVariables writes
        // the position back unchanged, so the modes and the list order must match.
        formtitle.setSelection(formtitleval);
        // The listener repeats the visibility check below whenever the selection changes, so the
        // custom title box is shown only for OTHER_TITLE_MODE.
        formtitle.setOnItemSelectedListener(formTitleSelected);
        EditText othertitle = (EditText)findViewById(R.id.otherformtitle);
        String titlestr = application.nativeLib.getOtherFormTitle(application.currentdb, application.whichformbeingedited);
        othertitle.setText(titlestr);
        InputFilter[] othertextfilter = new InputFilter[1];
        othertextfilter[0] = new InputFilter.LengthFilter(127);
        othertitle.setFilters(othertextfilter);
        TextView othertitlelabel = (TextView)findViewById(R.id.otherformtitlelabel);
        // GONE hides the label and the box and also removes them from the layout space, unlike
        // INVISIBLE.
        if (formtitleval == application.OTHER_TITLE_MODE)
        {
            othertitlelabel.setVisibility(View.VISIBLE);
            othertitle.setVisibility(View.VISIBLE);
        }
        else
        {
            othertitlelabel.setVisibility(View.GONE);
            othertitle.setVisibility(View.GONE);
        }
        // The display's pixel width and height are read only to be passed to getFormDimensions
        // along with the form.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenheight = displayMetrics.heightPixels;
        int screenwidth = displayMetrics.widthPixels;
        int[] formdimensions = application.nativeLib.getFormDimensions(application.currentdb, application.whichformbeingedited, screenwidth, screenheight);
        // A null result leaves both size boxes with whatever the layout holds and without the
        // 4-character limit; saveVariables still reads and saves them, and atoi turns empty or
        // non-numeric text into 0.
        if (formdimensions != null)
        {
            EditText formwidth = (EditText)findViewById(R.id.formwidth);
            // Element 0 is the width and element 1 the height, the same order in which
            // saveVariables passes them to setFormDimensions.
            Integer widthval = formdimensions[0];
            String dimensionstr = widthval.toString();
            formwidth.setText(dimensionstr);
            InputFilter[] dimensionfilter = new InputFilter[1];
            // One filter array is shared by both size boxes and caps each at 4 characters, so at
            // most 9999 can be typed.
            dimensionfilter[0] = new InputFilter.LengthFilter(4);
            formwidth.setFilters(dimensionfilter);
            EditText formheight = (EditText)findViewById(R.id.formheight);
            dimensionstr = Integer.valueOf(formdimensions[1]).toString();
            formheight.setText(dimensionstr);
            formheight.setFilters(dimensionfilter);
        }
        Button formcolor = (Button)findViewById(R.id.setformcolor);
        // Elements 0, 1 and 2 are red, green and blue; the button background shows the colour
        // fully opaque.
        int[] formcolors = application.nativeLib.getFormColors(application.currentdb, application.whichformbeingedited);
        if (formcolors != null) {
            formredcolor = formcolors[0];
            formgreencolor = formcolors[1];
            formbluecolor = formcolors[2];
            formcolor.setBackgroundColor(Color.argb(255, formredcolor, formgreencolor, formbluecolor));
        }
        // The listener is attached even when no colours came back, so the picker then starts from
        // the zero fields.
        formcolor.setOnClickListener(ColorPress);
        int style = application.nativeLib.getButtonStyle(application.currentdb, application.whichformbeingedited);
        // Only 0 selects text buttons, and any other stored style checks the graphical option;
        // saveVariables writes 1 for graphical, so a stored 2, for example, is saved back as 1.
        if (style == 0)
        {
            RadioButton textbuttons = (RadioButton)findViewById(R.id.textbuttons);
            textbuttons.setChecked(true);
        }
        else
        {
            RadioButton graphicalbuttons = (RadioButton)findViewById(R.id.graphicalbuttons);
            graphicalbuttons.setChecked(true);
        }
        int value;
        CheckBox showOK = (CheckBox)findViewById(R.id.showOKCheck);
        value = application.nativeLib.formShowOKButton(application.currentdb, application.whichformbeingedited);
        // Each of these flags checks its box only when the stored value is exactly 1;
        // saveVariables writes 1 or 0 back.
        if (value == 1)
            showOK.setChecked(true);
        else
            showOK.setChecked(false);
        CheckBox showNew = (CheckBox)findViewById(R.id.showNewCheck);
        value = application.nativeLib.formShowNewButton(application.currentdb, application.whichformbeingedited);
        if (value == 1)
            showNew.setChecked(true);
        else
            showNew.setChecked(false);
        CheckBox showDelete = (CheckBox)findViewById(R.id.showDeleteCheck);
        value = application.nativeLib.formShowDeleteButton(application.currentdb, application.whichformbeingedited);
        if (value == 1)
            showDelete.setChecked(true);
        else
            showDelete.setChecked(false);
        CheckBox showCancel = (CheckBox)findViewById(R.id.showCancelCheck);
        value = application.nativeLib.formShowCancelButton(application.currentdb, application.whichformbeingedited);
        if (value == 1)
            showCancel.setChecked(true);
        else
            showCancel.setChecked(false);
        CheckBox iPhoneStartFormNew = (CheckBox)findViewById(R.id.iphoneNewRecord);
        // The start-form flags come in New and Edit pairs for each of the iPhone, desktop, Palm
        // and Windows Mobile targets, and each pair is followed by that target's scale factor
        // text.
        value = application.nativeLib.startFormiPhoneNewRecord(application.currentdb, application.whichformbeingedited);
        if (value == 1)
            iPhoneStartFormNew.setChecked(true);
        else
            iPhoneStartFormNew.setChecked(false);
        CheckBox iPhoneStartFormEdit = (CheckBox)findViewById(R.id.iphoneEditRecord);
        value = application.nativeLib.startFormiPhoneEditRecord(application.currentdb, application.whichformbeingedited);
        if (value == 1)
            iPhoneStartFormEdit.setChecked(true);
        else
            iPhoneStartFormEdit.setChecked(false);
        EditText scaleFactor = (EditText)findViewById(R.id.iphonescalefactor);
        String scalefactor = application.nativeLib.getiPhoneScaleFactor(application.currentdb, application.whichformbeingedited);
        scaleFactor.setText(scalefactor);
        // One 4-character filter is reused for all four scale factor boxes; scale factors travel
        // as strings in both directions and are never parsed in this class.
        InputFilter[] scalefilter = new InputFilter[1];
        scalefilter[0] = new InputFilter.LengthFilter(4);
        scaleFactor.setFilters(scalefilter);
        CheckBox desktopStartFormNew = (CheckBox)findViewById(R.id.desktopNewRecord);
        value = application.nativeLib.startFormDesktopNewRecord(application.currentdb, application.whichformbeingedited);
        if (value == 1)
            desktopStartFormNew.setChecked(true);
        else
            desktopStartFormNew.setChecked(false);
        CheckBox desktopStartFormEdit = (CheckBox)findViewById(R.id.desktopEditRecord);
        value = application.nativeLib.startFormDesktopEditRecord(application.currentdb, application.whichformbeingedited);
        if (value == 1)
            desktopStartFormEdit.setChecked(true);
        else
            desktopStartFormEdit.setChecked(false);
        EditText scaleFactor1 = (EditText)findViewById(R.id.desktopscalefactor);
        scalefactor = application.nativeLib.getDesktopScaleFactor(application.currentdb, application.whichformbeingedited);
        scaleFactor1.setText(scalefactor);
        scaleFactor1.setFilters(scalefilter);

        CheckBox palmStartFormNew = (CheckBox)findViewById(R.id.palmNewRecord);
        value = application.nativeLib.startFormPalmNewRecord(application.currentdb, application.whichformbeingedited);
        if (value == 1)
            palmStartFormNew.setChecked(true);
        else
            palmStartFormNew.setChecked(false);
        CheckBox palmStartFormEdit = (CheckBox)findViewById(R.id.palmEditRecord);
        value = application.nativeLib.startFormPalmEditRecord(application.currentdb, application.whichformbeingedited);
        if (value == 1)
            palmStartFormEdit.setChecked(true);
        else
            palmStartFormEdit.setChecked(false);
        EditText scaleFactor2 = (EditText)findViewById(R.id.palmscalefactor);
        scalefactor = application.nativeLib.getPalmScaleFactor(application.currentdb, application.whichformbeingedited);
        scaleFactor2.setText(scalefactor);
        scaleFactor2.setFilters(scalefilter);

        CheckBox windowsStartFormNew = (CheckBox)findViewById(R.id.windowsmobileNewRecord);
        value = application.nativeLib.startFormWindowsMobileNewRecord(application.currentdb, application.whichformbeingedited);
        if (value == 1)
            windowsStartFormNew.setChecked(true);
        else
            windowsStartFormNew.setChecked(false);
        CheckBox windowsStartFormEdit = (CheckBox)findViewById(R.id.windowsmobileEditRecord);
        value = application.nativeLib.startFormWindowsMobileEditRecord(application.currentdb, application.whichformbeingedited);
        if (value == 1)
            windowsStartFormEdit.setChecked(true);
        else
            windowsStartFormEdit.setChecked(false);
        EditText scaleFactor3 = (EditText)findViewById(R.id.windowsmobilescalefactor);
        scalefactor = application.nativeLib.getWindowsMobileScaleFactor(application.currentdb, application.whichformbeingedited);
        scaleFactor3.setText(scalefactor);
        scaleFactor3.setFilters(scalefilter);
    }
    /**
     * Writes each view's value back to the native layer in the order setupVariables read them,
     * with one setter call per property.
     */
    public void saveVariables()
    {
        HanDBaseApp application = (HanDBaseApp)getApplication();
        EditText formname = (EditText)findViewById(R.id.formname);
        String formnamestr = formname.getText().toString();
        application.nativeLib.setFormName(application.currentdb,application.whichformbeingedited, formnamestr);
        Spinner formtitle = (Spinner) findViewById(R.id.formtitle);
        // The spinner position is saved as the title mode as it stands.
        int formtitleval = formtitle.getSelectedItemPosition();
        application.nativeLib.setFormTitleMode(application.currentdb, application.whichformbeingedited, formtitleval);
        EditText othertitle = (EditText)findViewById(R.id.otherformtitle);
        String titlestr = othertitle.getText().toString();
        // The custom title is saved even while its box is hidden, so choosing another title mode
        // keeps the stored text.
        application.nativeLib.setOtherFormTitle(application.currentdb, application.whichformbeingedited, titlestr);
        EditText formwidth = (EditText)findViewById(R.id.formwidth);
        String widthstr = formwidth.getText().toString();
        // A cleared or non-numeric box gives 0 through atoi, so an empty width with a height of
        // 480 is sent as 0 by 480.
        int width = atoi(widthstr);
        EditText formheight = (EditText)findViewById(R.id.formheight);
        String heightstr = formheight.getText().toString();
        int height = atoi(heightstr);
        application.nativeLib.setFormDimensions(application.currentdb, application.whichformbeingedited, width, height);
        // The colour comes from the three fields, last changed by colorClose, not from any view.
        application.nativeLib.setFormColor(application.currentdb, application.whichformbeingedited, formredcolor, formgreencolor, formbluecolor);
        RadioButton textbuttons = (RadioButton)findViewById(R.id.textbuttons);
        int style;
        // Text buttons map to 0 and graphical buttons to 1, the inverse of the test in
        // setupVariables.
        if (textbuttons.isChecked())
            style = 0;
        else
            style = 1;
        application.nativeLib.setButtonStyle(application.currentdb, application.whichformbeingedited, style);
        int value;
        CheckBox showOK = (CheckBox)findViewById(R.id.showOKCheck);
        if (showOK.isChecked())
            value = 1;
        else
            value = 0;
        // Each flag box becomes 1 when checked and 0 otherwise before its setter call.
        application.nativeLib.setFormShowOKButton(application.currentdb, application.whichformbeingedited, value);
        CheckBox showNew = (CheckBox)findViewById(R.id.showNewCheck);
        if (showNew.isChecked())
            value = 1;
        else
            value = 0;
        application.nativeLib.setFormShowNewButton(application.currentdb, application.whichformbeingedited, value);
        CheckBox showDelete = (CheckBox)findViewById(R.id.showDeleteCheck);
        if (showDelete.isChecked())
            value = 1;
        else
            value = 0;
        application.nativeLib.setFormShowDeleteButton(application.currentdb, application.whichformbeingedited, value);
        CheckBox showCancel = (CheckBox)findViewById(R.id.showCancelCheck);
        if (showCancel.isChecked())
            value = 1;
        else
            value = 0;
        application.nativeLib.setFormShowCancelButton(application.currentdb, application.whichformbeingedited, value);
        CheckBox iPhoneStartFormNew = (CheckBox)findViewById(R.id.iphoneNewRecord);
        if (iPhoneStartFormNew.isChecked())
            value = 1;
        else
            value = 0;
        application.nativeLib.setStartFormiPhoneNewRecord(application.currentdb, application.whichformbeingedited, value);
        CheckBox iPhoneStartFormEdit = (CheckBox)findViewById(R.id.iphoneEditRecord);
        if (iPhoneStartFormEdit.isChecked())
            value = 1;
        else
            value = 0;
        application.nativeLib.setStartFormiPhoneEditRecord(application.currentdb, application.whichformbeingedited, value);
        EditText scaleFactor = (EditText)findViewById(R.id.iphonescalefactor);
        String scalestr = scaleFactor.getText().toString();
        application.nativeLib.setiPhoneScaleFactor(application.currentdb, application.whichformbeingedited, scalestr);
        CheckBox desktopStartFormNew = (CheckBox)findViewById(R.id.desktopNewRecord);
        if (desktopStartFormNew.isChecked())
            value = 1;
        else
            value = 0;
        application.nativeLib.setStartFormDesktopNewRecord(application.currentdb, application.whichformbeingedited, value);
        CheckBox desktopStartFormEdit = (CheckBox)findViewById(R.id.desktopEditRecord);
        if (desktopStartFormEdit.isChecked())
            value = 1;
        else
            value = 0;
        application.nativeLib.setStartFormDesktopEditRecord(application.currentdb, application.whichformbeingedited, value);
        EditText scaleFactor1 = (EditText)findViewById(R.id.desktopscalefactor);
        scalestr = scaleFactor1.getText().toString();
        application.nativeLib.setDesktopScaleFactor(application.currentdb, application.whichformbeingedited, scalestr);
        CheckBox palmStartFormNew = (CheckBox)findViewById(R.id.palmNewRecord);
        if (palmStartFormNew.isChecked())
            value = 1;
        else
            value = 0;
        application.nativeLib.setStartFormPalmNewRecord(application.currentdb, application.whichformbeingedited, value);
        CheckBox palmStartFormEdit = (CheckBox)findViewById(R.id.palmEditRecord);
        if (palmStartFormEdit.isChecked())
            value = 1;
        else
            value = 0;
        application.nativeLib.setStartFormPalmEditRecord(application.currentdb, application.whichformbeingedited, value);
        EditText scaleFactor2 = (EditText)findViewById(R.id.palmscalefactor);
        scalestr = scaleFactor2.getText().toString();
        application.nativeLib.setPalmScaleFactor(application.currentdb, application.whichformbeingedited, scalestr);
        CheckBox windowsStartFormNew = (CheckBox)findViewById(R.id.windowsmobileNewRecord);
        if (windowsStartFormNew.isChecked())
            value = 1;
        else
            value = 0;
        application.nativeLib.setStartFormWindowsMobileNewRecord(application.currentdb, application.whichformbeingedited, value);
        CheckBox windowsStartFormEdit = (CheckBox)findViewById(R.id.windowsmobileEditRecord);
        if (windowsStartFormEdit.isChecked())
            value = 1;
        else
            value = 0;
        application.nativeLib.setStartFormWindowsMobileEditRecord(application.currentdb, application.whichformbeingedited, value);
        EditText scaleFactor3 = (EditText)findViewById(R.id.windowsmobilescalefactor);
        scalestr = scaleFactor3.getText().toString();
        application.nativeLib.setWindowsMobileScaleFactor(application.currentdb, application.whichformbeingedited, scalestr);
    }
    /**
     * Parses a whole decimal number and returns 0 for an empty string or for text that
     * Integer.parseInt rejects; for example "320" gives 320, "-5" gives -5 and "3.5" gives 0.
     */
    public int atoi(String stringval)
    {
        int rc = 0;
        if (stringval.length() > 0)
        {
            try
            {
                rc = Integer.parseInt(stringval);
            }
            catch (NumberFormatException e) {}
        }
        return rc;
    }
    /**
     * Opens the colour picker primed with the current fields as an opaque colour and hands it
     * colorClose to report the result.
     */
    View.OnClickListener ColorPress = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            HanDBaseApp application = (HanDBaseApp)getApplication();
            // A new dialog is built on each press, with this activity as its context.
            ColorPickerDialog getColor = new ColorPickerDialog(FormPropertiesView.this);
            getColor.setCurrentValue(Color.argb(255,formredcolor,formgreencolor,formbluecolor));
            getColor.setDoneListener(colorClose);
            getColor.show();
        }
    };
    /**
     * Receives the picker's result; any cancelled value other than 0 leaves the fields and the
     * button untouched.
     */
    public ColorPickerDialog.OnDoneButtonListener colorClose = new ColorPickerDialog.OnDoneButtonListener()
    {
        public void donepress(int newval, int cancelled)
        {
            if (cancelled == 0) {
                // Splits the picked ARGB int into its red, green and blue bytes; alpha is dropped
                // and restored as 255 when the button is repainted.
                formredcolor = Color.red(newval);
                formbluecolor = Color.blue(newval);
                formgreencolor = Color.green(newval);
                Button formcolor = (Button) findViewById(R.id.setformcolor);
                formcolor.setBackgroundColor(Color.argb(255, formredcolor, formgreencolor, formbluecolor));
            }
        }
    };
    /**
     * Keeps the custom title label and box visible only while the selected position equals
     * OTHER_TITLE_MODE, the same check setupVariables makes when it fills the views.
     */
    public AdapterView.OnItemSelectedListener formTitleSelected =
            new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                HanDBaseApp application = (HanDBaseApp)getApplication();
                EditText othertitle = (EditText) findViewById(R.id.otherformtitle);
                TextView othertitlelabel = (TextView) findViewById(R.id.otherformtitlelabel);
                if (position == application.OTHER_TITLE_MODE) {
                    othertitlelabel.setVisibility(View.VISIBLE);
                    othertitle.setVisibility(View.VISIBLE);
                } else {
                    othertitlelabel.setVisibility(View.GONE);
                    othertitle.setVisibility(View.GONE);
                }
            }
            // Nothing changes when the selection is cleared; the views keep their last visibility.
            public void onNothingSelected(AdapterView<?> parentView)
            {

            }
        };
    @Override  
    protected void onPause()
    {
        HanDBaseApp application = (HanDBaseApp)getApplication();
        // Reports the pause to the application object before the framework's own handling, as
        // FindView does.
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
    /**
     * A File for a folder path, built from a File, from a File's parent, or from a path string.
     */
    class Folder extends File {

        private boolean isParent;

        /**
         * Takes the absolute path, so a relative File is resolved against the current directory.
         */
        public Folder(File mFile) { super(mFile.getAbsolutePath()); }

        // Folder standing for the parent directory of the given file
        public Folder(File mFile, boolean isParent)
        {
            super(mFile.getParent());
            this.isParent = true;
        }

        public Folder(String mString)
        { super(mString); }
    }
}
