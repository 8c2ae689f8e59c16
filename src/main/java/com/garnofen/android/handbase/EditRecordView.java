/*
 * Shows one record of the open database as a table with a row per visible field, and edits it in a
 * record buffer that nativeLib holds for app.currentdb. setupScreenElements builds widgets by
 * field type, loadScreenWithValues fills them from the buffer, and the listeners write each change
 * back and refresh derived values. Back, save, encrypt, new, copy, copy-or-move, email and
 * next/prev all go through saveRecordAndThen, which flushes the focused field, encrypts if needed,
 * saves, and then runs the step stored in aftersave. Permission checks return 0 (go on), 1 (ask
 * for a password) or another value (refuse); a prompt stores its purpose in passwordwhy so the
 * shared passwordClose listener can resume that step. Following links, relationships and DB popups
 * nests another database by moving app.currentdb and opening a list screen, and that screen's
 * result closes the nested database and reloads this record.
 */
package com.garnofen.android.handbase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class EditRecordView extends SherlockActivity {

    public static final String PREFS_NAME = "HanDBasePrefsFile";

    /**
     * Per-field widget arrays, indexed by screen position 0..MAX_FIELDS-1 like the field arrays
     * read from nativeLib. A slot holds a widget only when its field is visible and its type uses
     * that kind of widget; setupScreenElements never clears the arrays, so other slots keep
     * whatever an earlier build left. Listeners find their field by comparing the event's view
     * with these slots.
     */
    TextView[] fieldnames;
    TextView[] fieldvaluelabels;
    EditText[] fieldvalueedits;
    ImageButton[] popupbuttons;
    Button[] fieldbuttons;
    Button[] valuebuttons;
    CheckBox[] checks;
    
    /**
     * Code for the step saveRecord runs after saving: 0 finishes with an OK result, 1 copies to a
     * new record, 2 emails, 3 opens a new record, 4 jumps to a neighbour, 5 opens the copy/move
     * screen. It is stored before any prompt appears, because saveRecord may run later from
     * passwordClose case 5.
     */
    int aftersave;
    /**
     * Number of the record being edited; -1 means a new record not yet saved. saveRecord replaces
     * it with the number SaveRecord returns, and setResultOK hands it back to the caller as a
     * decimal string.
     */
    int currentrecord;
    /**
     * Field the open dialog works on. The popup, date and time handlers store the screen index i,
     * while the DB popup, link, linked and relationship handlers store fieldnumsarr[i]; the value
     * read back depends on which handler set it last.
     */
    int whichfield;
    /**
     * Screen index of the EditText that has focus, or -1. Text reaches the record buffer only when
     * a field loses focus, so saveActiveField and onConfigurationChanged use this index to push a
     * pending edit before a save or a rebuild.
     */
    int lasteditfocusfield;
    /**
     * Database password fetched just before a prompt. passwordClose compares the typed text with
     * it in every case that checks equality; the encryption cases ignore it.
     */
    String dbpw;
    int passwordwhy;  // Why the password prompt is being showed
    // 0 = new record
    // 1 = delete record
    // 2 = copy record
    // 3 = email record
    // 4 = edit popups
    // 5 = save record
    // 6 = decrypt database
    // 7 = nest database
    // 8 = jump to record
    // 9 = edit record
    
    int nextisreadonly;
    /**
     * Drawing views for image fields; loadScreenWithValues fills each one from the record buffer
     * through getPixels.
     */
    DrawView[] signatures;
    
	/**
	 * Request code for CopyMoveToView. Only an OK result finishes this screen.
	 */
	static final int COPY_MOVE_RECORDS_SCREEN = 2; 
	/**
	 * 0 means copy and 1 means move, as passed to copyOrMoveRecordTo. It is kept while the record
	 * is saved and the copy/move screen runs, because onActivityResult needs it to report -1 after
	 * a move.
	 */
	int copyormove;
    
    /**
     * Field arrays fetched from nativeLib on every build and indexed by screen position.
     * fieldnumsarr maps a position to the field number that the native getters and setters take,
     * so every read or write of a value uses fieldnumsarr[i] rather than i.
     */
    int[] fieldmaxtextarr;
    String[] fieldnamesarr;
    int[] fieldtypesarr;
    int[] fieldvisiblearr;
    int[] fieldnumsarr;

    /**
     * Action bar menu kept from onCreateOptionsMenu. It is null until the menu exists, and
     * setupView can run before that, so showHideNextPrevButtons checks it.
     */
    Menu actionmenu;
    
    /**
     * 1 shows values in plain TextViews, builds no edit controls and makes saveRecord skip the
     * native save; 0 builds editable widgets. It is set from the intent, from nextisreadonly after
     * a jump, and cleared by newRecord.
     */
    int readonly;

    // Parms for Layout calculations
    double fieldpopupwidth = 0.15;
    /**
     * Fractions of the screen width for the three columns of a row: arrow, name and value add up
     * to 1.0 (0.15 + 0.25 + 0.60). When names sit on their own line, the name takes 0.85 and the
     * value takes the full width. Example on a 480-pixel screen, with the int cast truncating: 72,
     * 120 and 288 pixels side by side, or 408 for the name and 480 for the value.
     */
    double fieldnamewidth = 0.25;
    double fieldvaluewidth = 0.60;
    double fieldnameonlywidth = 0.85;

    /**
     * Request codes for startActivityForResult. LIST_VIEW marks the list screen of a nested
     * database, whose return closes that database again. The dialog ids at the end of the class
     * are a separate set of numbers.
     */
    static final int EDIT_POPUPS_SCREEN = 0;
    static final int LIST_VIEW = 1;

    // Popup list state
    ArrayList<String> popuplist;
    /**
     * The adapter wraps popuplist itself, so BuildPopupListForCurrentLevel clears and refills that
     * same list in place. notifyDataSetChanged then shows the new level.
     */
    ArrayAdapter<String> popuplistadaptor;
    /**
     * Flat popup values for the field and each item's nesting level. The list code reads them as a
     * tree in order: an item's children follow it one level deeper, and the first item at a
     * shallower level ends them.
     */
    String[] popupvaluesarr;
    int[] popuplevelsarr;
    /**
     * For each level, the flat index of the parent whose children are listed. It is -1 on level 0
     * so the scan starts at the first item.
     */
    int[] startindex;
    /**
     * For each level, the position within that level of the item on the path to the stored
     * selection; BuildPopupList fills it.
     */
    int[] cursel;
    /**
     * Maps each list row to its flat popup index; -1 marks the No Value row.
     */
    int[] popupindex;
    /**
     * 1 when the row's item has children, so tapping it goes down a level instead of choosing it.
     */
    int[] hassubitems;
    /**
     * numpopupitems is the count of flat items, itemcount the number of rows shown (No Value
     * included), popupcount the scan position, and levelx the depth shown in the dialog.
     */
    int numpopupitems;
    int popupfieldtype;
    int popupcount;
    int itemcount;
    int levelx;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		HanDBaseApp app = (HanDBaseApp) getApplication();
		
		// An empty name from getOpenDatabaseName for app.currentdb means no database is open, as
		// after the process was killed and the activity restored. The screen then finishes without
		// building anything.
		String dbname = app.nativeLib.getOpenDatabaseName(app.currentdb);
		if (dbname.equals("")) {
			// Just in case for some reason the app was killed in background and restored but databases are no longer open.
			Log.v("EditRecordView.java", "Trying to restore activity when databases are no longer open");
			finish();
		} else {

			// The arrays are sized to MAX_FIELDS so that every screen position in the field arrays
			// is also a valid index here.
			fieldnames = new TextView[app.MAX_FIELDS];  
			fieldvaluelabels = new TextView[app.MAX_FIELDS];
			fieldvalueedits = new EditText[app.MAX_FIELDS];
			fieldbuttons = new Button[app.MAX_FIELDS];
			valuebuttons = new Button[app.MAX_FIELDS];
			checks = new CheckBox[app.MAX_FIELDS];
			popupbuttons = new ImageButton[app.MAX_FIELDS];
			signatures = new DrawView[app.MAX_FIELDS];

			popuplist = new ArrayList<String>();    // Popup List
			// popupindex and hassubitems have one slot beyond DEFINE_MAX_POPUPS. The scan lists at
			// most DEFINE_MAX_POPUPS items and may then append the No Value row.
			startindex = new int[app.MAX_POPUP_LEVELS];     // index of parent popup
			cursel = new int[app.MAX_POPUP_LEVELS];
			popupindex = new int[app.DEFINE_MAX_POPUPS+1];   // index into the popup values for each list item
			hassubitems = new int[app.DEFINE_MAX_POPUPS+1];  // a boolean whether there are sub popups

			// firsttime 1 makes setupView read the record number and read-only flag from the
			// intent.
			setupView(1);
		}
	}

	/**
	 * Builds the screen from scratch, both on create and after a configuration change.
	 * setContentView replaces the whole view tree, so every widget and focus state is created
	 * again.
	 */
	public void setupView(int firsttime) {

		HanDBaseApp app = (HanDBaseApp) getApplication();

		// Any EditText index from before is stale once the old views are dropped.
		lasteditfocusfield = -1;
		
		setContentView(R.layout.editrecordview);

		if (firsttime == 1) {
			readonly = 0; // by default
		}
		// Both extras are decimal strings and must be present for parseInt. A currentrecord of -1
		// means a new record. They are read on the first setup only: a rebuild (firsttime 0) keeps
		// the record and read-only mode the screen has moved to since.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (firsttime == 1) {
				String currentrecordstr = extras.getString("com.garnofen.android.handbase.currentrecord");
				currentrecord = Integer.parseInt(currentrecordstr);

				String readonlystr = extras.getString("com.garnofen.android.handbase.readonly");
				readonly = Integer.parseInt(readonlystr);
			}

			app.nativeLib.getOpenDatabaseName(app.currentdb);
			setTitle("Edit Record");

			// Widgets must exist before loadScreenWithValues writes into them, and both use the
			// same freshly fetched field arrays.
			setupScreenElements();  

			loadScreenWithValues();
		}		
		
		// Runs even when there are no extras; it does nothing until the menu exists.
		showHideNextPrevButtons();
		
	}

	/**
	 * Permission 0 saves this record and then opens a blank one (aftersave 3). Permission 1 asks
	 * for the database password, and passwordClose case 0 does the same save if it matches. Any
	 * other value shows an error.
	 */
	public void newRecordClick() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		int permit = app.nativeLib.AddRecordRequiresPassword(app.currentdb);
		switch (permit) {
		case 0:
			saveRecordAndThen(3, 0);
			break;
		case 1:
			passwordwhy = 0;
			showPasswordPrompt(0);
			break;
		default:
			new AlertDialog.Builder(this).setTitle("Error").setMessage("This operation is not permitted for this database.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
				}
			}).show();
		}
	}
	
	/**
	 * The next/prev items are shown only when nativeLib reports a neighbour of currentrecord.
	 * loadScreenWithValues calls this after every load because the neighbours change with the
	 * record.
	 */
	public void showHideNextPrevButtons() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		if (actionmenu != null) {
			MenuItem nextbutton = actionmenu.findItem(R.id.nextrecord);
			MenuItem prevbutton = actionmenu.findItem(R.id.prevrecord);
			if (app.nativeLib.isNextRecord(app.currentdb,currentrecord) == 1) {
				nextbutton.setVisible(true);
			} else {
				nextbutton.setVisible(false);
			}
			if (app.nativeLib.isPrevRecord(app.currentdb,currentrecord) == 1) {
				prevbutton.setVisible(true);
			} else {
				prevbutton.setVisible(false);
			}
		}
	}
	
	/**
	 * 1 for next, 0 for previous. It is kept across the password prompt and the save that run
	 * before jumpToRecord3 reads it.
	 */
	int prevornext;
	// The record shown before a jump; a jump to an encrypted record that is not decrypted goes back
	// to it.
	int jumpfromrecord;
	/**
	 * The edit permission picks the mode of the target record: 0 means editable, 2 means read-only
	 * without a password, and 1 asks for the password and continues as editable from passwordClose
	 * case 8.
	 */
	public void jumpToRecord(int prevornextin) {
		prevornext = prevornextin;
		HanDBaseApp app = (HanDBaseApp) getApplication();
		int permit = app.nativeLib.EditRecordRequiresPassword(app.currentdb);
		switch (permit) {
		case 0:
			nextisreadonly = 0;
			jumpToRecord2();
			break;
		case 1:
			passwordwhy = 8;
			showPasswordPrompt(0);
			break;
		case 2:
			nextisreadonly = 1;
			jumpToRecord2();
			break;
		default:
			new AlertDialog.Builder(this).setTitle("Error").setMessage("This operation is not permitted for this database.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
				}
			}).show();
		}		
	}

	/**
	 * Saves the current record before moving. saveRecord then calls jumpToRecord3 through
	 * aftersave 4, possibly after an encryption password prompt.
	 */
	public void jumpToRecord2() {
			saveRecordAndThen(4, 0);
	}

	/**
	 * The neighbour is looked up after the save, so a new record that was just saved is moved from
	 * by its new number.
	 */
	public void jumpToRecord3() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		int whichrecord;
		if (prevornext == 1) {
			whichrecord = app.nativeLib.getNextRecord(app.currentdb, currentrecord);
		} else {
			whichrecord = app.nativeLib.getPrevRecord(app.currentdb,currentrecord);
		}
		// Remembered so that a cancelled or wrong decryption password can return to this record.
		jumpfromrecord = currentrecord;
		// -1 means no neighbour; currentrecord stays and the same record is reloaded.
		if (whichrecord != -1) {
			currentrecord = whichrecord;
		}

		// Loads into the edit buffer first, because the decryption in passwordClose case 9 works
		// on the loaded record.
		app.nativeLib.LoadRecordForEditing(app.currentdb,currentrecord);
		// fetch record and check for encryption
		int isencrypted = app.nativeLib.IsRecordEncrypted(app.currentdb,currentrecord);
		if (isencrypted == 1) {
			// Get Password and decrypt record
			passwordwhy = 9;
			// forencrypt 1 asks for a key instead of checking against the database password.
			showPasswordPrompt(1);
		} else 
		{
			startEditingRecord();
		}
	}
	/**
	 * Rebuilds rather than only reloading values, because read-only and editable modes use
	 * different widgets for the same field.
	 */
	public void startEditingRecord() {
		readonly = nextisreadonly;
		setupScreenElements();  
		loadScreenWithValues();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (lasteditfocusfield != -1) {
			HanDBaseApp app = (HanDBaseApp) getApplication();
			String newvalue = fieldvalueedits[lasteditfocusfield].getText().toString();
			app.nativeLib.setStringValueOfFieldBeingEdited(app.currentdb, fieldnumsarr[lasteditfocusfield],newvalue);
		}
		
		setupView(0);
	}
	
	// **************************
	// Menu handlers
	// **************************
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Stored before showHideNextPrevButtons runs, since that method needs the menu.
	    getSupportMenuInflater().inflate(R.menu.formactionmenu, menu);
	    actionmenu = menu;
	    boolean rc = super.onCreateOptionsMenu(menu);
	    showHideNextPrevButtons();
	    return rc;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // applyMenuChoice returns false for every item, so the superclass handler is also called.
	    return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}
	
	/**
	 * @param item
	 * @return rc does nothing at this time
	 */
	private boolean applyMenuChoice(MenuItem item) {

		// Each case starts one action; the ones that leave the record mostly go through
		// saveRecordAndThen with their aftersave code.
		HanDBaseApp app = (HanDBaseApp) getApplication();
		
		switch (item.getItemId()) {
			case android.R.id.home:
				// the focused field's text joins the record in edit, which the save keeps
				saveActiveField();
				app.saveAndGoHome();
				break;
			case R.id.deleterecord:
				// Only Yes goes on to deleteRecord; the listener ignores No.
				new AlertDialog.Builder(this).setMessage("Are you sure you want to delete this record?")
				.setPositiveButton("Yes", deleteRecordPromptClickListener)
				.setNegativeButton("No", deleteRecordPromptClickListener).show();
				break;
			case R.id.saverecordaspdf:
				makePDFOfScreen();
				break;
			case R.id.emailrecord:
				emailRecord();
				break;
			case R.id.copyrecordtonew:
				copyRecordToNew();
				break;
			case R.id.copyrecordto:
				copyOrMoveRecordTo(0);
				break;
			case R.id.moverecordto:
				copyOrMoveRecordTo(1);
				break;
			case R.id.encryptrecord:
				// forceencrypt 1 encrypts even when the database would not, using the stored key
				// or asking for one.
				saveRecordAndThen(0,1);
				break;
			case R.id.saverecord:
				saveRecordAndThen(0,0);
				break;
			case R.id.cancelrecord:
				// Finishes without calling SaveRecord and reports a cancelled result.
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.addrecord:
				newRecordClick();
				break;
			case R.id.prevrecord:
				// The jump starts only when nativeLib confirms a neighbour in that direction.
				if (app.nativeLib.isPrevRecord(app.currentdb,currentrecord) == 1) {
				    jumpToRecord(0);
				}
				break;
			case R.id.nextrecord:
				if (app.nativeLib.isNextRecord(app.currentdb,currentrecord) == 1) {
				    jumpToRecord(1);
				}
				break;
		}

		return false;
	}

	// Make PDF of the current screen
	void makePDFOfScreen() {
		// The bitmap and the PDF page both take the ScrollView's width and height in pixels, so
		// the page matches the size of that view on screen.
		ScrollView layout = (ScrollView) findViewById(R.id.scrollViewLayout);
		View window = layout;
		Canvas bitmapCanvas = new Canvas();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Rectangle sizerect = new Rectangle(window.getWidth(), window.getHeight());
		bitmapCanvas.setBitmap(bitmap);
		bitmapCanvas.scale(1, 1);
		window.draw(bitmapCanvas);
		try {
			// ......... saving the image as png
			File mRootSDCard = Environment.getExternalStorageDirectory();

			// Folder is the File subclass at the end of this class; mkdirs creates the temp folder
			// under external storage if needed.
			Folder mPath = new Folder(mRootSDCard.getAbsolutePath() +"/HanDBase/temp");
			mPath.mkdirs();
			String imagepath = mPath.getAbsolutePath() + "/" + "temp_1.png";
			FileOutputStream fos = new FileOutputStream(imagepath);
			if (fos != null) {
				// PNG is lossless, so the quality argument 0 does not lower the image quality.
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
				fos.close();
				// The PNG path and the view-sized rectangle go to the PDF step, which builds a
				// one-page document.
				saveImageAsPDF(imagepath,sizerect);
			}
		} catch (Exception e) {
			Log.e("takeimg", e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Create a PDF from the current screen bitmap and share it
	 */
	void saveImageAsPDF(String imagefilepath, Rectangle sizeofpage) {
		
        HanDBaseApp app = (HanDBaseApp) getApplication();
		String dbname = app.nativeLib.getOpenDatabaseName(app.currentdb);

		Document mydoc = new Document(sizeofpage); 
		try {
			File mRootSDCard = Environment.getExternalStorageDirectory();

			Folder mPath = new Folder(mRootSDCard.getAbsolutePath() +"/HanDBase/temp");
			mPath.mkdirs();
			// The PDF is named after the database, so each export from the same database
			// overwrites the previous file.
			String pdfpath = mPath.getAbsolutePath() + "/" + dbname + ".pdf";
			// With zero margins and a page the size of the bitmap, the image fills the page at its
			// pixel size.
			mydoc.setMargins(0, 0, 0, 0);
			PdfWriter.getInstance(mydoc, new FileOutputStream(pdfpath));
			
			mydoc.open();
			Image image = Image.getInstance(imagefilepath); 
			// 9 is the strongest deflate level the PDF library accepts.
			image.setCompressionLevel(9);
			
			mydoc.add(image); 
			// The document is closed before sharing so the file is complete when another app reads
			// it.
			mydoc.close();
			
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("application/pdf");

			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, dbname);
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+pdfpath));
			
			startActivity(Intent.createChooser(emailIntent, "Share PDF Export..."));
			
		} catch (Exception e) {
			Log.e("pdi name", e.toString());
		}
	
	}
	
	/**
	 * Saves first (aftersave 5) so the copy/move screen gets the saved record number, which
	 * matters for a new record.
	 */
	public void copyOrMoveRecordTo(int copyormovein) {
		copyormove = copyormovein;
		saveRecordAndThen(5, 0);
	}
	
	public void copyOrMoveDo2() {
		// Both extras are decimal strings, the same form this screen reads from its own intent.
		Intent myintent = new Intent(this, CopyMoveToView.class);
	    myintent.putExtra("com.garnofen.android.handbase.copyormoverecord",
		  Integer.valueOf(copyormove).toString());
		HanDBaseApp application = (HanDBaseApp)this.getApplication();
		myintent.putExtra("com.garnofen.android.handbase.copyrecord",
			Integer.valueOf(currentrecord).toString());
		startActivityForResult(myintent,COPY_MOVE_RECORDS_SCREEN);		
	}

	

	@Override
	public void onBackPressed() {
		// Back saves and then finishes with an OK result (aftersave 0) instead of the default
		// finish. In read-only mode nothing is written, but the result is still set.
		saveRecordAndThen(0, 0);
	}

	public void emailRecord() {
        HanDBaseApp app = (HanDBaseApp) getApplication();
		// 0 goes on, 1 asks for the password (passwordClose case 3 resumes), and any other value
		// is refused.
		int permit = app.nativeLib.ShareDatabaseRequiresPassword(app.currentdb);
		switch (permit) {
		case 0:
				emailRecord2();
			break;
		case 1:
			passwordwhy = 3;
			showPasswordPrompt(0);
			break;
		default:
			new AlertDialog.Builder(this).setTitle("Error").setMessage("This operation is not permitted for this database.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
				}
			}).show();
		}
	}
	
	public void emailRecord2() {
		// The email always follows a save (aftersave 2), so the export reads the stored record.
		saveRecordAndThen(2, 0);
	}
	
	public void emailRecord3() {
        HanDBaseApp app = (HanDBaseApp) getApplication();
		File mRootSDCard = Environment.getExternalStorageDirectory();
		String mPath = mRootSDCard.getAbsolutePath() +"/HanDBase";
		File file = new File(mPath, "temp.txt");
		// ExportRecord writes the record as text to temp.txt in the app folder on external
		// storage. The email starts only when it returns non-zero.
		int rc = app.nativeLib.ExportRecord(app.currentdb, currentrecord, file.getAbsolutePath());
        
		if (rc != 0) {
	
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
	
			String dbname = app.nativeLib.getOpenDatabaseName(app.currentdb);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, dbname);
	
			try {
				FileInputStream is = new FileInputStream(file.getAbsolutePath());
				// available() is taken as the file size and a single read fills the buffer; the
				// bytes are decoded with the platform default charset.
				int size = is.available();  
				byte[] buffer = new byte[size];  
				is.read(buffer);  
				is.close();
				String text = new String(buffer);   
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				} catch (IOException e) {
			  // A read failure is rethrown unchecked, so neither the chooser nor the finish below
			  // is reached.
			  throw new RuntimeException(e); 
			}      
			
			startActivity(Intent.createChooser(emailIntent, "Email Record..."));
		}
		// The screen finishes after the chooser opens, and also when ExportRecord returned 0.
		setResultOK();
		finish();
	}
	
	DialogInterface.OnClickListener deleteRecordPromptClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				deleteRecord();
				break;
			default:
				break;
			}
		}
	};
	
	public void setResultOK() {
		// The result extra is the record number as a decimal string. It is -1 after a delete,
		// after a move, or when an unsaved new record was discarded.
		Integer pos = Integer.valueOf(currentrecord);
		Intent myintent = new Intent();
		myintent.putExtra("com.garnofen.android.handbase.currentrecord", pos.toString());
		setResult(RESULT_OK, myintent);
		
	}

	public void deleteRecord() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		// A record that was never saved (-1) has nothing to delete, so the screen just finishes.
		if (currentrecord == -1) {
			// Adding a new record
		    setResultOK();
		    finish();
		} else {
			// 0 goes on, 1 asks for the password (passwordClose case 1 resumes), and any other
			// value is refused.
			int permit = app.nativeLib.DeleteRecordRequiresPassword(app.currentdb);
			switch (permit) {
			case 0:
				deleteRecord2();
				break;
			case 1:
				passwordwhy = 1;
				showPasswordPrompt(0);
				break;
			default:
				new AlertDialog.Builder(this).setTitle("Error").setMessage("This operation is not permitted for this database.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
					}
				}).show();
			}
		}			
	}
	
	public void deleteRecord2() {
        HanDBaseApp app = (HanDBaseApp) getApplication();
		// When the database has links, the user chooses whether linked records are deleted too;
		// otherwise only this record is deleted.
		int rc = app.nativeLib.AnyLinks(app.currentdb);
		if ( rc == 1) {
			new AlertDialog.Builder(this).setMessage("Would you like to delete the linked records also?")
			.setPositiveButton("Yes", deleteLinksClickListener)
			.setNegativeButton("No", deleteLinksClickListener).show();
		} else {
			finishDeleteRecord(0);
		}
	}
	
	DialogInterface.OnClickListener deleteLinksClickListener = new DialogInterface.OnClickListener() {
		// Dismissing without either button deletes nothing and leaves the screen open.
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				finishDeleteRecord(1);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				finishDeleteRecord(0);
				break;
			default:
				break;
			}
		}
	};

	public void finishDeleteRecord(int deletelinked) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		app.nativeLib.DeleteRecord(app.currentdb, currentrecord,deletelinked);
		// -1 tells the caller there is no record left to show.
		currentrecord = -1;
		setResultOK();
		finish();
	}
	
	// Humm this goes to the Password Handler in the Password Dialog
	public PasswordDialog.OnDoneButtonListener passwordClose =
	new PasswordDialog.OnDoneButtonListener() {
		// One listener for every password prompt here; passwordwhy picks the step to resume. In
		// the cases that compare with dbpw, a mismatch does nothing, so the action is dropped
		// silently. Cases 5, 6 and 9 use the typed text as an encryption key instead.
		public void donepress(String password, int cancelled) {
	        HanDBaseApp app = (HanDBaseApp) getApplication();
			if (passwordwhy == 0) {
				if (password.equals(dbpw)) {
					saveRecordAndThen(3, 0);
				}
			} else if (passwordwhy == 1) {
				if (password.equals(dbpw)) {
					deleteRecord2();
				}
			} else if (passwordwhy == 2) {
				if (password.equals(dbpw)) {
					copyRecordToNew2();
				}
			} else if (passwordwhy == 3) {
				if (password.equals(dbpw)) {
					emailRecord2();
				}
			} else if (passwordwhy == 4) {
				if (password.equals(dbpw)) {
					editPopups2();
				}
			} else if (passwordwhy == 5) {
				// encrypt the record before saving
				if (cancelled == 0) {
			        // The key is kept for this database, so later saves encrypt without asking
			        // again.
			        app.autopassword[app.currentdb] = password;
					app.nativeLib.EncryptCurrentRecord(app.currentdb,app.autopassword[app.currentdb]);
				}
				// The save runs in both branches, so a cancelled prompt saves the record
				// unencrypted and still runs aftersave.
				saveRecord();
			} else if (passwordwhy == 6) {
				// This is the password to decrypt a database. 
				int rc = app.nativeLib.DecryptDatabase(app.currentdb, password);
				// DecryptDatabase result 2 means full success and 1 means only some records
				// decrypted; in both cases the password is kept. -1 means failure: the list is
				// not opened and the nested database is closed again. Any other value opens the
				// list without keeping the password.
				if (rc == 2) {
					app.autopassword[app.currentdb] = password;
					continueNest();
				} else if (rc == -1) {
					// The post-decrement closes the nested database at the current index and then
					// steps currentdb back to the outer database.
					app.nativeLib.CloseDatabase(app.currentdb--);
					decryptError();
				} else if (rc == 1) {
					app.autopassword[app.currentdb] = password;
					decryptWarning();
					continueNest();
				} else {
					continueNest();
				}
			}  else if (passwordwhy == 7) {
				if (password.equals(dbpw)) {
					// openFileName was set by the follow handler that raised this prompt.
					nestDatabase(app.openFileName);
				}
			} else if (passwordwhy == 8) {
				if (password.equals(dbpw)) {
					nextisreadonly = 0;
					jumpToRecord2();
				}
			} else if (passwordwhy == 9) {
				// rc stays 0 when the prompt was cancelled, which leads to the restore below.
				int rc = 0;
				if (cancelled == 0) {
					// we've got the password, go ahead and decrypt it for viewing / editing
					rc = app.nativeLib.DecryptCurrentRecord(app.currentdb, password);
					if (rc == 1) {
						app.autopassword[app.currentdb] = password;
						startEditingRecord();
					} else {
						decryptRecordError();
					}
				}
				if (rc != 1) {
					// cancelled or not decrypted: the screen stays on the record it shows, decrypted again
					// when the jump's save encrypted it
					currentrecord = jumpfromrecord;
					// The record shown before the jump is reloaded and decrypted again with the
					// key stored for this database.
					app.nativeLib.LoadRecordForEditing(app.currentdb, currentrecord);
					app.nativeLib.DecryptCurrentRecord(app.currentdb, app.autopassword[app.currentdb]);
				}
			}
		}
	};

	public void showPasswordPrompt(int forencrypt) {
        HanDBaseApp app = (HanDBaseApp) getApplication();
		// Reads the password of app.openFileName, which is the file being followed or the one
		// opened last. With forencrypt 1 the prompt asks for an encryption key and gets no
		// expected password; with 0 it gets dbpw.
		dbpw = app.nativeLib.getDatabasePassword(app.openFileName);
		
		PasswordDialog getPW = new PasswordDialog(EditRecordView.this);
		getPW.setTitle(app.openDatabaseName);
		if (forencrypt == 1) {
			getPW.setPasswordPrompt("Enter Encryption Password");
		} else {
			getPW.setGoodPassword(dbpw);	
		}
		getPW.setDoneListener(passwordClose);
		getPW.show();
	}

	public void decryptRecordError() {
		new AlertDialog.Builder(this).setTitle("Error").setMessage("Password does not decrypt record.")
		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {
			}
		}).show();
	}

	public void decryptError() {
		new AlertDialog.Builder(this).setTitle("Error").setMessage("Password does not properly decrypt this data.  Please Try again.")
		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {
			}
		}).show();
	}

	public void decryptWarning() {
		new AlertDialog.Builder(this).setTitle("Warning").setMessage("Some, but not all records were decrypted properly with this Password.")
		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {
			}
		}).show();
	}

	public void newRecord() {
		// A new record is always editable. LoadRecordForEditing with -1 starts an empty buffer,
		// and the rebuild creates edit widgets for it.
		readonly = 0;
        HanDBaseApp app = (HanDBaseApp) getApplication();
	  	currentrecord = -1;
		app.nativeLib.LoadRecordForEditing(app.currentdb,currentrecord);
		setupScreenElements();  
		loadScreenWithValues();
	} 
	
	public void saveRecordAndThen(int thenwhat, int forceencrypt) {
		// aftersave is stored before anything that may open a prompt, because saveRecord can run
		// later from passwordClose case 5.
		aftersave = thenwhat;
		 HanDBaseApp app = (HanDBaseApp) getApplication();
		// The focused field's text is not in the buffer until the field loses focus, so it is
		// flushed before encrypting or saving.
		saveActiveField();
		if (forceencrypt == 1 || app.nativeLib.ShouldEncryptRecord(app.currentdb) == 1) {
			// The marker "ERROR", set by nestDatabase, means no key is known yet, so the key is
			// asked for. Otherwise the stored key encrypts the buffer and the save goes ahead at
			// once.
			if (app.autopassword[app.currentdb] != "ERROR") {
				app.nativeLib.EncryptCurrentRecord(app.currentdb,app.autopassword[app.currentdb]);
				saveRecord();
			} else {
				passwordwhy = 5;
				showPasswordPrompt(1);
			}
		} else {
			saveRecord();	
		}
	}

	public void saveActiveField() {
		Log.v("HanDBase.EditRecordView", "saveActiveField");
        HanDBaseApp app = (HanDBaseApp) getApplication();

		// This is called coming from the Save Record call - we must save the currently editing field first
		if (lasteditfocusfield != -1) {
			Log.v("HanDBase.EditRecordView lasteditfocusfield = "+lasteditfocusfield, "saveActiveField has edited field, saving");
			String newvalue = fieldvalueedits[lasteditfocusfield].getText().toString();
			app.nativeLib.setStringValueOfFieldBeingEdited(app.currentdb,fieldnumsarr[lasteditfocusfield],newvalue);
			// Clearing focus fires textFieldFocusChangeListener, which writes the text again,
			// resets lasteditfocusfield to -1 and refreshes the calculated fields.
			fieldvalueedits[lasteditfocusfield].clearFocus();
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

	public void saveRecord() {
        HanDBaseApp app = (HanDBaseApp) getApplication();
		// Read-only records are not written, but the aftersave step below still runs.
		if (readonly == 0) {
			int rc = app.nativeLib.SaveRecord(app.currentdb);
			// -1 from SaveRecord leaves currentrecord unchanged. Otherwise it becomes the saved
			// record's number, which gives a new record its real number.
			if (rc != -1) {
				currentrecord = rc;
			}
		}
		
		// Dispatches on the code set by saveRecordAndThen; unknown codes do nothing after the
		// save.
		switch (aftersave) {
		case 0:
			 Integer pos = Integer.valueOf(currentrecord);
			    Intent myintent = new Intent(this,ListViewScreen.class);
				myintent.putExtra("com.garnofen.android.handbase.currentrecord", pos.toString());
				setResultOK();
				finish();
				break;
		case 1:
			// The copy is made in the editing buffer after the save, and the screen is reloaded to
			// show it as a new record.
			app.nativeLib.copyRecordToNew(app.currentdb);
			currentrecord = -1;
			loadScreenWithValues();
			break;
		case 2:
			emailRecord3();
			break;
		case 3:
			newRecord();
			break;
		case 4:
			jumpToRecord3();
			break;
		case 5:
			copyOrMoveDo2();
			break;
		}
	}

	public void copyRecordToNew() {

        HanDBaseApp app = (HanDBaseApp) getApplication();

		// A copy adds a record, so the record count is checked against the limit of 65000 before
		// asking permission.
		if (app.nativeLib.numberOfRecords(app.currentdb)>= 65000) {
			new AlertDialog.Builder(this).setTitle("Error")
			.setMessage("Sorry, You have reached the maximum allowed records for a database!")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
				}
			}).show();
		} else {
			// 0 goes on, 1 asks for the password (passwordClose case 2 resumes), and any other
			// value is refused.
			int permit = app.nativeLib.AddRecordRequiresPassword(app.currentdb);
			switch (permit) {
			case 0:
				copyRecordToNew2();
				break;
			case 1:
				passwordwhy = 2;
				showPasswordPrompt(0);
				break;
			default:
				new AlertDialog.Builder(this).setTitle("Error").setMessage("This operation is not permitted for this database.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
					}
				}).show();
			}
		}
	}
	
	public void copyRecordToNew2() {
		saveRecordAndThen(1, 0);
	}

	// **************************
	// Field listeners
	// **************************

	// Stores the text of an edit field in the record when it loses focus
	View.OnFocusChangeListener textFieldFocusChangeListener = new View.OnFocusChangeListener() {
		// Finds the field by comparing the view with each EditText. On focus loss the text goes to
		// the buffer and the calculated fields are refreshed; on focus gain the index is kept for
		// saveActiveField.
		public void onFocusChange(View v, boolean hasFocus) {
			HanDBaseApp app = (HanDBaseApp) getApplication();
			for (int i = 0; i < app.MAX_FIELDS; i++) {
				if (v == fieldvalueedits[i]) {
					if (!hasFocus) {
						String newvalue = fieldvalueedits[i].getText().toString();
						app.nativeLib.setStringValueOfFieldBeingEdited(app.currentdb, fieldnumsarr[i], newvalue);
						lasteditfocusfield = -1;
						updateCalculatedFieldValues();
					} else {
						lasteditfocusfield = i;
					}
				}
			}
		}
	};

	CompoundButton.OnCheckedChangeListener checkboxChangeListener = new CompoundButton.OnCheckedChangeListener() {
		// Stores "1" or "0" as the field's string value, the same form loadScreenWithValues tests
		// for. setChecked during loading also fires this and writes back the same value.
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			HanDBaseApp app = (HanDBaseApp) getApplication();
			for (int i = 0; i < app.MAX_FIELDS; i++) {
				if (buttonView == checks[i]) {
					if (!isChecked) {
						app.nativeLib.setStringValueOfFieldBeingEdited(app.currentdb, fieldnumsarr[i], "0");
					} else {
						app.nativeLib.setStringValueOfFieldBeingEdited(app.currentdb, fieldnumsarr[i], "1");
					}
					updateCalculatedFieldValues();
				}
			}
		}
	};

	View.OnClickListener PopupButtonPress = new View.OnClickListener() {
		// Flushes any focused text first, then stores the screen index in whichfield and opens the
		// popup list. Setting i to MAX_FIELDS ends the loop at the first match. Text, number and
		// popup fields all use this handler.
		public void onClick(View v) {
			int found = 0;
			HanDBaseApp app = (HanDBaseApp) getApplication();
			saveActiveField();
			for (int i = 0; i < app.MAX_FIELDS; i++) {
				if (v == popupbuttons[i] || v == fieldbuttons[i]) {
					whichfield = i;
					found = 1;
					i = app.MAX_FIELDS;
				}
			}
			if (found == 1) {
				showDialog(POPUP_SELECT);
			}
		}
	};

	// Follows a DB popup into the related database
	View.OnClickListener DBPopupButtonPress = new View.OnClickListener() {
		// Flushes the focused text, then stores the field number, not the screen index, in
		// whichfield for the native follow calls.
		public void onClick(View v) {
			int found = 0;
			HanDBaseApp app = (HanDBaseApp) getApplication();
			saveActiveField();
			for (int i = 0; i < app.MAX_FIELDS; i++) {
				if (v == popupbuttons[i] || v == fieldbuttons[i]) {
					whichfield = fieldnumsarr[i];
					found = 1;
					i = app.MAX_FIELDS;
				}
			}
			if (found == 1) {
				// These follow-handlers share one sequence. prepare returns the target file name
				// ("" when the field has none), Follow saves this record if needed and returns its
				// number, which is reloaded on return, or -1 to stop, and openFileName is set
				// before the prompt so showPasswordPrompt reads the target's password.
				String dbfilename = app.nativeLib.prepareToFollowDBPopup(app.currentdb, whichfield);
				if (!dbfilename.equals("")) {
					currentrecord = app.nativeLib.FollowDBPopup(app.currentdb);
					if (currentrecord != -1) {
						// openRequiresPassword uses the same 0/1/other codes as the permission
						// checks.
						int permit = app.nativeLib.openRequiresPassword(dbfilename);
						app.openDatabaseName = app.nativeLib.getDatabaseName(dbfilename);
						app.openFileName = dbfilename;
						switch (permit) {
						case 0:
							nestDatabase(app.openFileName);
							break;
						case 1:
							dbpw = app.nativeLib.getDatabasePassword(app.openFileName);
							passwordwhy = 7;
							// Built here instead of through showPasswordPrompt, with the same dbpw
							// and passwordClose. Case 7 then nests the database once the password
							// matches.
							PasswordDialog getPW = new PasswordDialog(v.getContext());
							getPW.setTitle(app.openDatabaseName);
							getPW.setGoodPassword(dbpw);
							getPW.setDoneListener(passwordClose);
							getPW.show();
							break;
						default:
							new AlertDialog.Builder(v.getContext()).setTitle("Error").setMessage("This database is not permitted to be directly opened.")
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int sumthin) {
								}
							}).show();
						}
					}
				}
			}
		}
	};

	// Follows a link into the linked database
	View.OnClickListener LinkButtonPress = new View.OnClickListener() {
		// Follows the same sequence as the DB popup handler, using the link calls to get the
		// target file and record.
		public void onClick(View v) {
			int found = 0;
			HanDBaseApp app = (HanDBaseApp) getApplication();
			saveActiveField();
			for (int i = 0; i < app.MAX_FIELDS; i++) {
				if (v == popupbuttons[i] || v == fieldbuttons[i]) {
					whichfield = fieldnumsarr[i];
					found = 1;
					i = app.MAX_FIELDS;
				}
			}
			if (found == 1) {
				String dbfilename = app.nativeLib.prepareToFollowLink(app.currentdb, whichfield);
				if (!dbfilename.equals("")) {
					currentrecord = app.nativeLib.FollowLink(app.currentdb);
					if (currentrecord != -1) {
						int permit = app.nativeLib.openRequiresPassword(dbfilename);
						app.openDatabaseName = app.nativeLib.getDatabaseName(dbfilename);
						app.openFileName = dbfilename;
						switch (permit) {
						case 0:
							nestDatabase(app.openFileName);
							break;
						case 1:
							dbpw = app.nativeLib.getDatabasePassword(app.openFileName);
							passwordwhy = 7;
							PasswordDialog getPW = new PasswordDialog(v.getContext());
							getPW.setTitle(app.openDatabaseName);
							getPW.setGoodPassword(dbpw);
							getPW.setDoneListener(passwordClose);
							getPW.show();
							break;
						default:
							new AlertDialog.Builder(v.getContext()).setTitle("Error").setMessage("This database is not permitted to be directly opened.")
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int sumthin) {
								}
							}).show();
						}
					}
				}
			}
		}
	};

	// Follows a linked field back into its database
	View.OnClickListener LinkedButtonPress = new View.OnClickListener() {
		// Follows the same sequence as the DB popup handler, using the linked-field calls.
		public void onClick(View v) {
			int found = 0;
			HanDBaseApp app = (HanDBaseApp) getApplication();
			saveActiveField();
			for (int i = 0; i < app.MAX_FIELDS; i++) {
				if (v == popupbuttons[i] || v == fieldbuttons[i]) {
					whichfield = fieldnumsarr[i];
					found = 1;
					i = app.MAX_FIELDS;
				}
			}
			if (found == 1) {
				String dbfilename = app.nativeLib.prepareToFollowLinked(app.currentdb, whichfield);
				if (!dbfilename.equals("")) {
					currentrecord = app.nativeLib.FollowLinked(app.currentdb);
					if (currentrecord != -1) {
						int permit = app.nativeLib.openRequiresPassword(dbfilename);
						app.openDatabaseName = app.nativeLib.getDatabaseName(dbfilename);
						app.openFileName = dbfilename;
						switch (permit) {
						case 0:
							nestDatabase(app.openFileName);
							break;
						case 1:
							dbpw = app.nativeLib.getDatabasePassword(app.openFileName);
							passwordwhy = 7;
							PasswordDialog getPW = new PasswordDialog(v.getContext());
							getPW.setTitle(app.openDatabaseName);
							getPW.setGoodPassword(dbpw);
							getPW.setDoneListener(passwordClose);
							getPW.show();
							break;
						default:
							new AlertDialog.Builder(v.getContext()).setTitle("Error").setMessage("This database is not permitted to be directly opened.")
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int sumthin) {
								}
							}).show();
						}
					}
				}
			}
		}
	};

	// Follows a relationship into the related database
	View.OnClickListener RelationshipButtonPress = new View.OnClickListener() {
		// Follows the same sequence as the DB popup handler, using the relationship calls.
		public void onClick(View v) {
			int found = 0;
			HanDBaseApp app = (HanDBaseApp) getApplication();
			saveActiveField();
			for (int i = 0; i < app.MAX_FIELDS; i++) {
				if (v == popupbuttons[i] || v == fieldbuttons[i]) {
					whichfield = fieldnumsarr[i];
					found = 1;
					i = app.MAX_FIELDS;
				}
			}
			if (found == 1) {
				String dbfilename = app.nativeLib.prepareToFollowRelationship(app.currentdb, whichfield);
				if (!dbfilename.equals("")) {
					currentrecord = app.nativeLib.FollowRelationship(app.currentdb);
					if (currentrecord != -1) {
						int permit = app.nativeLib.openRequiresPassword(dbfilename);
						app.openDatabaseName = app.nativeLib.getDatabaseName(dbfilename);
						app.openFileName = dbfilename;
						switch (permit) {
						case 0:
							nestDatabase(app.openFileName);
							break;
						case 1:
							dbpw = app.nativeLib.getDatabasePassword(app.openFileName);
							passwordwhy = 7;
							PasswordDialog getPW = new PasswordDialog(v.getContext());
							getPW.setTitle(app.openDatabaseName);
							getPW.setGoodPassword(dbpw);
							getPW.setDoneListener(passwordClose);
							getPW.show();
							break;
						default:
							new AlertDialog.Builder(v.getContext()).setTitle("Error").setMessage("This database is not permitted to be directly opened.")
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int sumthin) {
								}
							}).show();
						}
					}
				}
			}
		}
	};

	View.OnClickListener TimeButtonPress = new View.OnClickListener() {
		// Matches only fieldbuttons and stores the screen index; the time dialog maps it through
		// fieldnumsarr when it reads or writes the value.
		public void onClick(View v) {
			int found = 0;
			HanDBaseApp app = (HanDBaseApp) getApplication();
			for (int i = 0; i < app.MAX_FIELDS; i++) {
				if (v == fieldbuttons[i]) {
					whichfield = i;
					found = 1;
					i = app.MAX_FIELDS;
				}
			}
			if (found == 1) {
				showDialog(DIALOG_TIME_SELECT);
			}
		}
	};

	View.OnClickListener DateButtonPress = new View.OnClickListener() {
		// Same matching as the time handler, opening the date dialog instead.
		public void onClick(View v) {
			int found = 0;
			HanDBaseApp app = (HanDBaseApp) getApplication();
			for (int i = 0; i < app.MAX_FIELDS; i++) {
				if (v == fieldbuttons[i]) {
					whichfield = i;
					found = 1;
					i = app.MAX_FIELDS;
				}
			}
			if (found == 1) {
				showDialog(DIALOG_DATE_SELECT);
			}
		}
	};

	DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
		// Keeps dateAndTime and the dialog's text in step with the picker; monthOfYear is
		// zero-based, so 1/1/1904 arrives as 1904, 0, 1.
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
			// 1/1/1904 means no date
			if (year != 1904 || monthOfYear != 0 || dayOfMonth != 1) {
				// Once cleared, the flag stays 0 for later changes, even back to 1/1/1904; only
				// the No Date button sets it again.
				dateisnovalue = 0;
			}
			if (dateisnovalue == 0) {
				dateDialogValue.setText(dateFormat.format(dateAndTime.getTime()));
			} else {
				dateDialogValue.setText("No Date");
			}
		}
	};

	SecondsTimePicker.OnTimeChangedListener secondstimeChangedListener = new SecondsTimePicker.OnTimeChangedListener() {
		// While dateisnovalue is 1, 00:00:00 stands for no time. Any other time clears the flag,
		// and it stays cleared after that.
		public void onTimeChanged(SecondsTimePicker view, int hourOfDay, int minute, int seconds) {
			dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			dateAndTime.set(Calendar.MINUTE, minute);
			dateAndTime.set(Calendar.SECOND, seconds);
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
			if (hourOfDay != 0 || minute != 0 || seconds != 0) {
				dateisnovalue = 0;
			}
			if (dateisnovalue == 0) {
				timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
			} else {
				timeDialogValue.setText("No Time");
			}
		}
	};

	TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
		// For the older picker, which has no seconds; seconds are fixed at 0 so the same no-time
		// test applies.
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			int seconds = 0;
			dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			dateAndTime.set(Calendar.MINUTE, minute);
			dateAndTime.set(Calendar.SECOND, seconds);
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
			if (hourOfDay != 0 || minute != 0 || seconds != 0) {
				dateisnovalue = 0;
			}
			if (dateisnovalue == 0) {
				timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
			} else {
				timeDialogValue.setText("No Time");
			}
		}
	};

	NumberKeyListener intKeyListener = new NumberKeyListener() {
		// Accepts digits and minus for whole-number fields and reports the number input type.
		public int getInputType() {
			return InputType.TYPE_CLASS_NUMBER;
		}

		@Override
		protected char[] getAcceptedChars() {
			return new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-' };
		}
	};

	NumberKeyListener floatKeyListener = new NumberKeyListener() {
		// Accepts digits, minus, point and comma for decimal fields, and reports the phone input
		// type instead of the number type.
		public int getInputType() {
			return InputType.TYPE_CLASS_PHONE;
		}

		@Override
		protected char[] getAcceptedChars() {
			return new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '.', ',' };
		}
	};

	
	// OK this is where the fun begins
	public void setupScreenElements() { 

		TableLayout myLayout = (TableLayout) findViewById(R.id.tableLayout);
		// Rows from an earlier build are removed so that jumps and new records can rebuild in
		// place.
		myLayout.removeAllViews();
		
        HanDBaseApp app = (HanDBaseApp) getApplication();

		// Fetched from app.currentdb on every build; all five arrays are indexed by screen
		// position and read together in the loop below.
		fieldnamesarr = app.nativeLib.getFieldNames(app.currentdb, 0, 0);
		fieldtypesarr = app.nativeLib.getFieldTypes(app.currentdb);  // Field types
		fieldvisiblearr = app.nativeLib.getFieldsVisible(app.currentdb);
		fieldmaxtextarr = app.nativeLib.getFieldsTextMaxSize(app.currentdb, 1);
		fieldnumsarr = app.nativeLib.getFieldNums(app.currentdb);		
		
		// Settings: names on their own line (1) or beside the value (0), and the text size in sp,
		// 18 by default.
		SharedPreferences settings = getSharedPreferences("HanDBasePrefsFile", 0);
		int fieldnamesseparateline = settings.getInt("editrecordseparateline", 0);
		int textsize = settings.getInt("editrecordviewfontsize", 18); // default to 18 point
		
		// Get the screen width to set layout sizes properly
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

	    // The column widths below are fractions of this display width in pixels.
	    int screenwidth = display.getWidth();
	    display.getHeight();

	    // Each visible field gets one or two TableRows chosen by type. With names on their own
	    // line, the name row is added and a new row is started for the value. Hidden fields and
	    // types not listed add nothing.
	    for (int i = 0; i < app.MAX_FIELDS; i++) {
	    	if (fieldvisiblearr[i] == 1) {
	    		if (fieldtypesarr[i] == app.INT_FIELD) {  // whole number
	    			TableRow newintrow = new TableRow(this);
	    			// In editable mode a dropdown arrow fills the first column and opens the
	    			// field's popup list, whose choice becomes the value.
	    			if (readonly == 0) {
	    				popupbuttons[i] = new ImageButton(this); 
	    				popupbuttons[i].setImageDrawable(getResources().getDrawable(R.drawable.dropdownarrow));
	    				popupbuttons[i].setBackgroundColor(Color.TRANSPARENT);
	    				popupbuttons[i].setOnClickListener(PopupButtonPress);
	    				// Example: a 720-pixel screen gives a 108-pixel arrow column.
	    				int tempwidth = (int) (screenwidth * fieldpopupwidth);
	    				TableRow.LayoutParams intparamspop = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    				if (fieldnamesseparateline == 1) {
	    					// The weight applies only when names have their own line.
	    					intparamspop.weight = (float) 0.25;
	    				}
	    				newintrow.addView(popupbuttons[i], intparamspop);
	    			}
	    			fieldnames[i] = new TextView(this);
	    			fieldnames[i].setText(fieldnamesarr[i]);
	    			fieldnames[i].setSingleLine(true);
	    			fieldnames[i].setGravity(Gravity.CENTER_VERTICAL);
	    			fieldnames[i].setTextSize(textsize);
	    			int tempwidth;
	    			if (fieldnamesseparateline == 1) {
	    				tempwidth = (int) (screenwidth * fieldnameonlywidth);
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldnamewidth);
	    			}
	    			TableRow.LayoutParams intparams = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			newintrow.addView(fieldnames[i], intparams);
	    			if (fieldnamesseparateline == 1) {
	    				myLayout.addView(newintrow);
	    				newintrow = new TableRow(this);
	    				// On its own row, the value takes the whole screen width.
	    				tempwidth = screenwidth;
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldvaluewidth);
	    			}
	    			TableRow.LayoutParams intparams2 = new TableRow.LayoutParams(tempwidth, LayoutParams.WRAP_CONTENT);
	    			if (readonly == 0) {
	    				fieldvalueedits[i] = new EditText(this);
	    				fieldvalueedits[i].setKeyListener(intKeyListener);
	    				// LengthFilter limits input to the field's maximum text size from
	    				// nativeLib.
	    				InputFilter[] FilterArray = new InputFilter[1];  
	    				FilterArray[0] = new InputFilter.LengthFilter(fieldmaxtextarr[i]);  
	    				fieldvalueedits[i].setFilters(FilterArray);  
		    			fieldvalueedits[i].setOnFocusChangeListener(textFieldFocusChangeListener);
		    			fieldvalueedits[i].setTextSize(textsize);
		    			if (readonly == 1) {
		    				fieldvalueedits[i].setInputType(InputType.TYPE_NULL);
		    			}
	    				newintrow.addView(fieldvalueedits[i],intparams2);				
	    			} else {
	    				// In read-only mode the value is shown as a plain label.
	    				fieldvaluelabels[i] = new TextView(this);
	    				fieldvaluelabels[i].setGravity(Gravity.CENTER_VERTICAL);	    				
		    			fieldvaluelabels[i].setTextSize(textsize);
	    				newintrow.addView(fieldvaluelabels[i],intparams2);
	    			}
	    			myLayout.addView(newintrow);
	    		} else if (fieldtypesarr[i] == app.FLOAT_FIELD) {
	    			// Same layout as whole numbers, using the decimal key listener.
	    			TableRow newfloatrow = new TableRow(this);
	    			if (readonly == 0) {
	    				popupbuttons[i] = new ImageButton(this); 
	    				popupbuttons[i].setImageDrawable(getResources().getDrawable(R.drawable.dropdownarrow));
	    				popupbuttons[i].setBackgroundColor(Color.TRANSPARENT);
	    				popupbuttons[i].setOnClickListener(PopupButtonPress);
	    				int tempwidth = (int) (screenwidth * fieldpopupwidth);
	    				TableRow.LayoutParams floatparamspop = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    				if (fieldnamesseparateline == 1) {
	    					floatparamspop.weight = (float) 0.25;

	    				}
	    				newfloatrow.addView(popupbuttons[i], floatparamspop);
	    			}
	    			fieldnames[i] = new TextView(this);
	    			fieldnames[i].setText(fieldnamesarr[i]);
	    			fieldnames[i].setSingleLine(true);
	    			fieldnames[i].setGravity(Gravity.CENTER_VERTICAL);
	    			fieldnames[i].setTextSize(textsize);
	    			int tempwidth;
	    			if (fieldnamesseparateline == 1) {
	    				tempwidth = (int) (screenwidth * fieldnameonlywidth);
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldnamewidth);
	    			}
	    			TableRow.LayoutParams floatparams = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			newfloatrow.addView(fieldnames[i], floatparams);
	    			if (fieldnamesseparateline == 1) {
	    				myLayout.addView(newfloatrow);
	    				newfloatrow = new TableRow(this);
	    				tempwidth = screenwidth;
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldvaluewidth);
	    			}
	    			TableRow.LayoutParams floatparams2 = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			if (readonly == 0) {
	    				fieldvalueedits[i] = new EditText(this);
	    				fieldvalueedits[i].setKeyListener(floatKeyListener);
		    			fieldvalueedits[i].setTextSize(textsize);
	    				InputFilter[] FloatFilterArray = new InputFilter[1];  
	    				FloatFilterArray[0] = new InputFilter.LengthFilter(fieldmaxtextarr[i]);  
	    				fieldvalueedits[i].setFilters(FloatFilterArray);  
		    			fieldvalueedits[i].setOnFocusChangeListener(textFieldFocusChangeListener);
		    			if (readonly == 1) {
		    				fieldvalueedits[i].setInputType(InputType.TYPE_NULL);
		    			}
	    				newfloatrow.addView(fieldvalueedits[i],floatparams2);				
	    			} else {
	    				fieldvaluelabels[i] = new TextView(this);
	    				fieldvaluelabels[i].setGravity(Gravity.CENTER_VERTICAL);	    				
		    			fieldvaluelabels[i].setTextSize(textsize);
	    				newfloatrow.addView(fieldvaluelabels[i],floatparams2);
	    			}
	    			myLayout.addView(newfloatrow);
	    		} else if (fieldtypesarr[i] == app.POPUP_FIELD) {
	    			// The value is a button whose text is the chosen item. In read-only mode the
	    			// button stays but gets no click listener, so the list cannot be opened.
	    			TableRow newpopuprow = new TableRow(this);
	    			if (readonly == 0) {
	    				popupbuttons[i] = new ImageButton(this); 
	    				popupbuttons[i].setImageDrawable(getResources().getDrawable(R.drawable.dropdownarrow));
	    				popupbuttons[i].setBackgroundColor(Color.TRANSPARENT);
	    				popupbuttons[i].setOnClickListener(PopupButtonPress);
	    				int tempwidth = (int) (screenwidth * fieldpopupwidth);
	    				TableRow.LayoutParams popupparamspop = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    				if (fieldnamesseparateline == 1) {
	    					popupparamspop.weight = (float) 0.25;
	    				}
	    				newpopuprow.addView(popupbuttons[i], popupparamspop);
	    			}
	    			fieldnames[i] = new TextView(this);
	    			fieldnames[i].setText(fieldnamesarr[i]);
	    			fieldnames[i].setSingleLine(true);
	    			fieldnames[i].setGravity(Gravity.CENTER_VERTICAL);
	    			fieldnames[i].setTextSize(textsize);
	    			int tempwidth;
	    			if (fieldnamesseparateline == 1) {
	    				tempwidth = (int) (screenwidth * fieldnameonlywidth);		
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldnamewidth);		
	    			}
	    			TableRow.LayoutParams popupparams = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			newpopuprow.addView(fieldnames[i], popupparams);
	    			if (fieldnamesseparateline == 1) {
	    				myLayout.addView(newpopuprow);
	    				newpopuprow = new TableRow(this);
	    				tempwidth = screenwidth;
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldvaluewidth);
	    			}
	    			TableRow.LayoutParams popupparams2 = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			fieldbuttons[i] = new Button(this);
	    			fieldbuttons[i].setText("Select Popup");
	    			fieldbuttons[i].setSingleLine(true);
	    			fieldbuttons[i].setGravity(Gravity.CENTER);
		    		fieldbuttons[i].setTextSize(textsize);
	    			if (readonly == 0) {
	    				fieldbuttons[i].setOnClickListener(PopupButtonPress);
	    			}
	    			newpopuprow.addView(fieldbuttons[i], popupparams2);
	    			myLayout.addView(newpopuprow);
	    		} else if (fieldtypesarr[i] == app.CHECKBOX_FIELD) {
	    			// No arrow here: an empty TextView keeps the first column aligned with rows
	    			// that have one. With names on their own line the placeholder is not added.
	    			TableRow newcheckrow = new TableRow(this);
	    			if (readonly == 0) {
	    				TextView placeholder = new TextView(this);
	    				placeholder.setText("");
	    				int tempwidth = (int) (screenwidth * fieldpopupwidth);
	    				TableRow.LayoutParams checkparamspop = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    				if (fieldnamesseparateline == 1) {
	    					checkparamspop.weight = (float) 0.25;
	    				} else {
	    					newcheckrow.addView(placeholder,checkparamspop);
	    				}
	    			}
	    			fieldnames[i] = new TextView(this);
	    			fieldnames[i].setText(fieldnamesarr[i]);
	    			fieldnames[i].setSingleLine(true);
	    			fieldnames[i].setGravity(Gravity.CENTER_VERTICAL);
	    			fieldnames[i].setTextSize(textsize);
	    			int tempwidth;
	    			if (fieldnamesseparateline == 1) {
	    				tempwidth = (int) (screenwidth * fieldnameonlywidth);		
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldnamewidth);		
	    			}
	    			TableRow.LayoutParams checkparams = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			newcheckrow.addView(fieldnames[i], checkparams);
	    			if (fieldnamesseparateline == 1) {
	    				myLayout.addView(newcheckrow);
	    				newcheckrow = new TableRow(this);
	    				tempwidth = screenwidth;
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldvaluewidth);
	    			}
	    			TableRow.LayoutParams checkparams2 = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			checks[i] = new CheckBox(this);
	    			checks[i].setText("");
	    			if (readonly == 0) {
	    				checks[i].setOnCheckedChangeListener(checkboxChangeListener);
	    				checks[i].setEnabled(true);
	    			} else {
	    				// Disabled rather than replaced, so a read-only record still shows the
	    				// state.
	    				checks[i].setEnabled(false);
	    			}
	    			newcheckrow.addView(checks[i], checkparams2);
	    			myLayout.addView(newcheckrow);
	    		} else if (fieldtypesarr[i] == app.IMAGE_FIELD) {
	    			TableRow newimagerow = new TableRow(this);
	    			if (readonly == 0) {
	    				TextView placeholder = new TextView(this);
	    				placeholder.setText("");
	    				int tempwidth = (int) (screenwidth * fieldpopupwidth);
	    				TableRow.LayoutParams checkparamspop = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    				if (fieldnamesseparateline == 1) {
	    					checkparamspop.weight = (float) 0.25;
	    				} else {
	    					newimagerow.addView(placeholder,checkparamspop);
	    				}
	    			}
	    			fieldnames[i] = new TextView(this);
	    			fieldnames[i].setText(fieldnamesarr[i]);
	    			fieldnames[i].setSingleLine(true);
	    			fieldnames[i].setGravity(Gravity.CENTER_VERTICAL);
	    			fieldnames[i].setTextSize(textsize);
	    			int tempwidth;
	    			if (fieldnamesseparateline == 1) {
	    				tempwidth = (int) (screenwidth * fieldnameonlywidth);		
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldnamewidth);		
	    			}
	    			TableRow.LayoutParams imageparams = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			newimagerow.addView(fieldnames[i], imageparams);
	    			if (fieldnamesseparateline == 1) {
	    				myLayout.addView(newimagerow);
	    				newimagerow = new TableRow(this);
	    				tempwidth = screenwidth;
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldvaluewidth);
	    			}
	    			TableRow.LayoutParams imageparams2;
	    			// The drawing has a fixed size: 320x200 when the value column is wider than
	    			// 320 pixels, else 160x100. Example on a 480-pixel screen: side by side the
	    			// column is 288 and gives 160x100; on its own line it is 480 and gives
	    			// 320x200.
	    			if (tempwidth > 320) { 
	    				imageparams2 = new TableRow.LayoutParams(320, 200);
	    			} else {
	    				imageparams2 = new TableRow.LayoutParams(160, 100);
	    			}
	    			imageparams2.weight = 0;
	    			signatures[i] = new DrawView(this);
	    			newimagerow.addView(signatures[i], imageparams2);
	    			myLayout.addView(newimagerow);
	    		} else if (fieldtypesarr[i] == app.DATE_FIELD) {
	    			TableRow newdaterow = new TableRow(this);
	    			if (readonly == 0) {
	    				TextView placeholder = new TextView(this);
	    				placeholder.setText("");
	    				int tempwidth = (int) (screenwidth * fieldpopupwidth);
	    				TableRow.LayoutParams checkparamspop = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    				if (fieldnamesseparateline == 1) {
	    					checkparamspop.weight = (float) 0.25;
	    				} else {
	    					newdaterow.addView(placeholder,checkparamspop);
	    				}
	    			}
	    			fieldnames[i] = new TextView(this);
	    			fieldnames[i].setText(fieldnamesarr[i]);
	    			fieldnames[i].setSingleLine(true);
	    			fieldnames[i].setGravity(Gravity.CENTER_VERTICAL);
	    			fieldnames[i].setTextSize(textsize);
	    			int tempwidth;
	    			if (fieldnamesseparateline == 1) {
	    				tempwidth = (int) (screenwidth * fieldnameonlywidth);		
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldnamewidth);		
	    			}
	    			TableRow.LayoutParams dateparams = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			newdaterow.addView(fieldnames[i], dateparams);
	    			if (fieldnamesseparateline == 1) {
	    				myLayout.addView(newdaterow);
	    				newdaterow = new TableRow(this);
	    				tempwidth = screenwidth;
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldvaluewidth);
	    			}
	    			TableRow.LayoutParams dateparams2 = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			// The button text is replaced by the stored date in loadScreenWithValues; in
	    			// read-only mode it has no listener.
	    			fieldbuttons[i] = new Button(this);
	    			fieldbuttons[i].setText("Set Date");
	    			fieldbuttons[i].setSingleLine(true);
	    			fieldbuttons[i].setGravity(Gravity.CENTER);
		    		fieldbuttons[i].setTextSize(textsize);
	    			if (readonly == 0) {
	    				fieldbuttons[i].setOnClickListener(DateButtonPress);
	    			}
	    			newdaterow.addView(fieldbuttons[i], dateparams2);
	    			myLayout.addView(newdaterow);
	    		} else if (fieldtypesarr[i] == app.TIME_FIELD) {
	    			TableRow newtimerow = new TableRow(this);
	    			if (readonly == 0) {
	    				TextView placeholder = new TextView(this);
	    				placeholder.setText("");
	    				int tempwidth = (int) (screenwidth * fieldpopupwidth);
	    				TableRow.LayoutParams checkparamspop = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    				if (fieldnamesseparateline == 1) {
	    					checkparamspop.weight = (float) 0.25;
	    				} else {
	    					newtimerow.addView(placeholder,checkparamspop);
	    				}
	    			}
	    			fieldnames[i] = new TextView(this);
	    			fieldnames[i].setText(fieldnamesarr[i]);
	    			fieldnames[i].setSingleLine(true);
	    			fieldnames[i].setGravity(Gravity.CENTER_VERTICAL);
	    			fieldnames[i].setTextSize(textsize);
	    			int tempwidth;
	    			if (fieldnamesseparateline == 1) {
	    				tempwidth = (int) (screenwidth * fieldnameonlywidth);		
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldnamewidth);		
	    			}
	    			TableRow.LayoutParams timeparams = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			newtimerow.addView(fieldnames[i], timeparams);
	    			if (fieldnamesseparateline == 1) {
	    				myLayout.addView(newtimerow);
	    				newtimerow = new TableRow(this);
	    				tempwidth = screenwidth;
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldvaluewidth);
	    			}
	    			TableRow.LayoutParams timeparams2 = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			// Same as the date button, opening the time dialog.
	    			fieldbuttons[i] = new Button(this);
	    			fieldbuttons[i].setText("Set Time");
	    			fieldbuttons[i].setSingleLine(true);
	    			fieldbuttons[i].setGravity(Gravity.CENTER);
		    		fieldbuttons[i].setTextSize(textsize);
	    			if (readonly == 0) {
	    				fieldbuttons[i].setOnClickListener(TimeButtonPress);
	    			}
	    			newtimerow.addView(fieldbuttons[i], timeparams2);
	    			myLayout.addView(newtimerow);
	    		} else if (fieldtypesarr[i] == app.LINK_FIELD) {
	    			TableRow newlinkrow = new TableRow(this);
	    			// A link is a single button spanning the three columns and labelled with the
	    			// field name. It follows the link in both modes.
	    			fieldbuttons[i] = new Button(this);
	    			fieldbuttons[i].setText(fieldnamesarr[i]);
	    			fieldbuttons[i].setSingleLine(true);
	    			fieldbuttons[i].setGravity(Gravity.CENTER_VERTICAL);
		    		fieldbuttons[i].setTextSize(textsize);
	    			fieldbuttons[i].setOnClickListener(LinkButtonPress);
	    			TableRow.LayoutParams linkparams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    			linkparams.span = 3;
	    			newlinkrow.addView(fieldbuttons[i],linkparams);
	    			myLayout.addView(newlinkrow);
	    		} else if (fieldtypesarr[i] == app.HEADING_FIELD) {
	    			TableRow newrow = new TableRow(this);
	    			TableRow.LayoutParams pSpan = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    			pSpan.span = 3;
	    			pSpan.weight = 1.0f;
	    			fieldnames[i] = new TextView(this);
	    			fieldnames[i].setText(fieldnamesarr[i]);
	    			fieldnames[i].setSingleLine(true);
	    			fieldnames[i].setTypeface(Typeface.DEFAULT, Typeface.BOLD);  // make bold the heading
	    			fieldnames[i].setGravity(Gravity.CENTER_VERTICAL);
	    			fieldnames[i].setPadding(0, 10, 0, 10);
	    			fieldnames[i].setTextSize(16);
	    			// Headings are bold, padded, and 5 sp larger than the chosen text size.
	    			fieldnames[i].setTextSize(textsize+5);
	    			newrow.addView(fieldnames[i],pSpan);
	    			myLayout.addView(newrow);					
	    		} else if (fieldtypesarr[i] == app.DBPOPUP_FIELD) {
	    			TableRow newdbpopuprow = new TableRow(this);
	    			if (readonly == 0) {
	    				// Here the arrow follows the DB popup into its database instead of opening
	    				// a list; the value itself is edited as text.
	    				popupbuttons[i] = new ImageButton(this); 
	    				popupbuttons[i].setImageDrawable(getResources().getDrawable(R.drawable.dropdownarrow));
	    				popupbuttons[i].setBackgroundColor(Color.TRANSPARENT);
	    				popupbuttons[i].setOnClickListener(DBPopupButtonPress);
	    				int tempwidth = (int) (screenwidth * fieldpopupwidth);
	    				TableRow.LayoutParams dbpopupparamspop = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    				if (fieldnamesseparateline == 1) {
	    					dbpopupparamspop.weight = (float) 0.25;
	    				}
	    				newdbpopuprow.addView(popupbuttons[i], dbpopupparamspop);
	    			}
	    			fieldnames[i] = new TextView(this);
	    			fieldnames[i].setText(fieldnamesarr[i]);
	    			fieldnames[i].setSingleLine(true);
	    			fieldnames[i].setGravity(Gravity.CENTER_VERTICAL);
	    			fieldnames[i].setTextSize(textsize);
	    			int tempwidth;
	    			if (fieldnamesseparateline == 1) {
	    				tempwidth = (int) (screenwidth * fieldnameonlywidth);		
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldnamewidth);		
	    			}
	    			TableRow.LayoutParams dbpopupparams = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			newdbpopuprow.addView(fieldnames[i], dbpopupparams);
	    			if (fieldnamesseparateline == 1) {
	    				myLayout.addView(newdbpopuprow);
	    				newdbpopuprow = new TableRow(this);
	    				tempwidth = screenwidth;
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldvaluewidth);
	    			}
	    			TableRow.LayoutParams dbpopupparams2 = new TableRow.LayoutParams(tempwidth, LayoutParams.WRAP_CONTENT);
	    			if (readonly == 0) {
	    				fieldvalueedits[i] = new EditText(this);
	    				InputFilter[] DBPopupFilterArray = new InputFilter[1];
	    				DBPopupFilterArray[0] = new InputFilter.LengthFilter(fieldmaxtextarr[i]);
	    				fieldvalueedits[i].setFilters(DBPopupFilterArray);
	    				fieldvalueedits[i].setOnFocusChangeListener(textFieldFocusChangeListener);
		    			fieldvalueedits[i].setTextSize(textsize);
	    				newdbpopuprow.addView(fieldvalueedits[i],dbpopupparams2);				
	    			} else {
	    				fieldvaluelabels[i] = new TextView(this);
	    				fieldvaluelabels[i].setGravity(Gravity.CENTER_VERTICAL);
		    			fieldvaluelabels[i].setTextSize(textsize);
	    				newdbpopuprow.addView(fieldvaluelabels[i],dbpopupparams2);
	    			}
	    			myLayout.addView(newdbpopuprow);
	    		} else if (fieldtypesarr[i] == app.CALCULATED_FIELD || 
	    				fieldtypesarr[i] == app.CONDITIONAL_FIELD ||
	    				fieldtypesarr[i] == app.UNIQUE_FIELD) {
	    			// Calculated, conditional and unique values are labels in both modes,
	    			// refreshed by updateCalculatedFieldValues after each edit.
	    			TableRow newcalcrow = new TableRow(this);
	    			TextView placeholder = new TextView(this);
	    			placeholder.setText("");
	    			int tempwidth = (int) (screenwidth * fieldpopupwidth);
	    			TableRow.LayoutParams checkparamspop = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			if (fieldnamesseparateline == 1) {
	    				checkparamspop.weight = (float) 0.25;
	    			} else {
	    				newcalcrow.addView(placeholder,checkparamspop);
	    			}
	    			fieldnames[i] = new TextView(this);
	    			fieldnames[i].setText(fieldnamesarr[i]);
	    			fieldnames[i].setSingleLine(true);
	    			fieldnames[i].setGravity(Gravity.CENTER_VERTICAL);
	    			fieldnames[i].setTextSize(textsize);
	    			if (fieldnamesseparateline == 1) {
	    				tempwidth = (int) (screenwidth * fieldnameonlywidth);		
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldnamewidth);		
	    			}
	    			TableRow.LayoutParams calcparams = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			newcalcrow.addView(fieldnames[i], calcparams);
	    			if (fieldnamesseparateline == 1) {
	    				myLayout.addView(newcalcrow);
	    				newcalcrow = new TableRow(this);
	    				tempwidth = screenwidth;
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldvaluewidth);
	    			}
	    			TableRow.LayoutParams calcparams2 = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			fieldvaluelabels[i] = new TextView(this);
	    			fieldvaluelabels[i].setSingleLine(true);
		    		fieldvaluelabels[i].setTextSize(textsize);
	    			newcalcrow.addView(fieldvaluelabels[i],calcparams2);				
	    			myLayout.addView(newcalcrow);
	    		} else if (fieldtypesarr[i] == app.RELATIONSHIP_FIELD) {
	    			TableRow newrelrow = new TableRow(this);
	    			TextView placeholder = new TextView(this);
	    			placeholder.setText("");
	    			int tempwidth = (int) (screenwidth * fieldpopupwidth);
	    			TableRow.LayoutParams checkparamspop = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			if (fieldnamesseparateline == 1) {
	    				checkparamspop.weight = (float) 0.25;
	    			} else {
	    				newrelrow.addView(placeholder,checkparamspop);
	    			}
	    			// The name is a button that follows the relationship and stays active in
	    			// read-only mode; the value beside it is a label.
	    			fieldbuttons[i] = new Button(this);
	    			fieldbuttons[i].setText(fieldnamesarr[i]);
	    			fieldbuttons[i].setSingleLine(true);
	    			fieldbuttons[i].setGravity(Gravity.CENTER_VERTICAL);
	    			fieldbuttons[i].setOnClickListener(RelationshipButtonPress);
		    		fieldbuttons[i].setTextSize(textsize);
	    			if (fieldnamesseparateline == 1) {
	    				tempwidth = (int) (screenwidth * fieldnameonlywidth);		
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldnamewidth);		
	    			}
	    			TableRow.LayoutParams relparams = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			newrelrow.addView(fieldbuttons[i], relparams);
	    			if (fieldnamesseparateline == 1) {
	    				myLayout.addView(newrelrow);
	    				newrelrow = new TableRow(this);
	    				tempwidth = screenwidth;
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldvaluewidth);
	    			}
	    			TableRow.LayoutParams relparams2 = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			fieldvaluelabels[i] = new TextView(this);
	    			fieldvaluelabels[i].setSingleLine(true);
	    			fieldvaluelabels[i].setGravity(Gravity.CENTER_VERTICAL);
		    		fieldvaluelabels[i].setTextSize(textsize);
	    			newrelrow.addView(fieldvaluelabels[i],relparams2);
	    			myLayout.addView(newrelrow);
	    		} else if (fieldtypesarr[i] == app.LINKED_FIELD) {
	    			TableRow newrelrow = new TableRow(this);
	    			TextView placeholder = new TextView(this);
	    			placeholder.setText("");
	    			int tempwidth = (int) (screenwidth * fieldpopupwidth);
	    			TableRow.LayoutParams checkparamspop = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			if (fieldnamesseparateline == 1) {
	    				checkparamspop.weight = (float) 0.25;
	    			} else {
	    				newrelrow.addView(placeholder,checkparamspop);
	    			}
	    			// Like a relationship row, but the button follows only in editable mode.
	    			fieldbuttons[i] = new Button(this);
	    			fieldbuttons[i].setText(fieldnamesarr[i]);
	    			fieldbuttons[i].setTextSize(textsize);
	    			fieldbuttons[i].setSingleLine(true);
	    			fieldbuttons[i].setGravity(Gravity.CENTER_VERTICAL);
	    			if (readonly == 0) {
	    				fieldbuttons[i].setOnClickListener(LinkedButtonPress);
	    			}
	    			if (fieldnamesseparateline == 1) {
	    				tempwidth = (int) (screenwidth * fieldnameonlywidth);		
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldnamewidth);		
	    			}
	    			TableRow.LayoutParams relparams = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			newrelrow.addView(fieldbuttons[i], relparams);
	    			if (fieldnamesseparateline == 1) {
	    				myLayout.addView(newrelrow);
	    				newrelrow = new TableRow(this);
	    				tempwidth = screenwidth;
	    			} else {
	    				tempwidth = (int) (screenwidth * fieldvaluewidth);
	    			}
	    			TableRow.LayoutParams relparams2 = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    			fieldvaluelabels[i] = new TextView(this);
	    			fieldvaluelabels[i].setSingleLine(true);
	    			fieldvaluelabels[i].setGravity(Gravity.CENTER_VERTICAL);
		    		fieldvaluelabels[i].setTextSize(textsize);
	    			newrelrow.addView(fieldvaluelabels[i],relparams2);
	    			myLayout.addView(newrelrow);
	    		} else if (fieldtypesarr[i] == app.FIELD_NOT_USED || fieldtypesarr[i] == app.TEXT_FIELD || fieldtypesarr[i] == app.NOTE_FIELD) {  // text style fields
	    			// Unused, text and note fields. With names on their own line, arrow and name
	    			// share one row and the value gets a full-width row of its own; otherwise
	    			// arrow, name and value sit side by side.
	    			if (fieldnamesseparateline == 1) {
	    				TableRow newtextrow = new TableRow(this);
    	    			if (readonly == 0) {
    	    				popupbuttons[i] = new ImageButton(this); 
    	    				popupbuttons[i].setImageDrawable(getResources().getDrawable(R.drawable.dropdownarrow));
    	    				popupbuttons[i].setBackgroundColor(Color.TRANSPARENT);
    	    				popupbuttons[i].setOnClickListener(PopupButtonPress);
    	    				int tempwidth = (int) (screenwidth * fieldpopupwidth);
    	    				TableRow.LayoutParams textparamspop = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
	    	    			textparamspop.weight = (float) 0.25;
    	    				newtextrow.addView(popupbuttons[i], textparamspop);
    	    			}	    				
    	    			fieldnames[i] = new TextView(this);
    	    			fieldnames[i].setText(fieldnamesarr[i]);
    	    			fieldnames[i].setSingleLine(true);
    	    			fieldnames[i].setGravity(Gravity.CENTER_VERTICAL);
    	    			fieldnames[i].setTextSize(textsize);
    	    			int tempwidth = (int) (screenwidth * fieldnameonlywidth);		
    	    			TableRow.LayoutParams textparams = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
    	    			newtextrow.addView(fieldnames[i],textparams);
    					myLayout.addView(newtextrow);

    					TableRow fieldvaluetextrow = new TableRow(this);
    					tempwidth = screenwidth;
    	    			TableRow.LayoutParams textparams2 = new TableRow.LayoutParams(tempwidth, LayoutParams.WRAP_CONTENT);
    	    			if (readonly == 0) {
    	    				fieldvalueedits[i] = new EditText(this);
    	    				InputFilter[] TextFilterArray = new InputFilter[1];  
    	    				TextFilterArray[0] = new InputFilter.LengthFilter(fieldmaxtextarr[i]);  
    	    				fieldvalueedits[i].setFilters(TextFilterArray);  
    		    			fieldvalueedits[i].setOnFocusChangeListener(textFieldFocusChangeListener);
    		    			fieldvalueedits[i].setTextSize(textsize);
    	    				fieldvaluetextrow.addView(fieldvalueedits[i],textparams2);				
    	    			} else {
    	    				fieldvaluelabels[i] = new TextView(this);
    	    				fieldvaluelabels[i].setGravity(Gravity.CENTER_VERTICAL);	
    		    			fieldvaluelabels[i].setTextSize(textsize);
    	    				fieldvaluetextrow.addView(fieldvaluelabels[i],textparams2);
    	    			}
    	    			myLayout.addView(fieldvaluetextrow);
	    			} else {
	    				TableRow newtextrow = new TableRow(this);
    	    			if (readonly == 0) {
    	    				popupbuttons[i] = new ImageButton(this); 
    	    				popupbuttons[i].setImageDrawable(getResources().getDrawable(R.drawable.dropdownarrow));
    	    				popupbuttons[i].setBackgroundColor(Color.TRANSPARENT);
    	    				popupbuttons[i].setOnClickListener(PopupButtonPress);
    	    				int tempwidth = (int) (screenwidth * fieldpopupwidth);
    	    				TableRow.LayoutParams textparamspop = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
    	    				newtextrow.addView(popupbuttons[i], textparamspop);
    	    			}	    				
    	    			fieldnames[i] = new TextView(this);
    	    			fieldnames[i].setText(fieldnamesarr[i]);
    	    			fieldnames[i].setSingleLine(true);
    	    			fieldnames[i].setGravity(Gravity.CENTER_VERTICAL);
    	    			fieldnames[i].setTextSize(textsize);
    	    			int tempwidth;
    	    			if (fieldnamesseparateline == 1) {
    	    				tempwidth = (int) (screenwidth * fieldnamewidth);		
    	    			} else {
    	    				tempwidth = (int) (screenwidth * fieldnamewidth);		
    	    			}
    	    			TableRow.LayoutParams textparams = new TableRow.LayoutParams(tempwidth, LayoutParams.FILL_PARENT);
    	    			newtextrow.addView(fieldnames[i],textparams);
    	    			if (fieldnamesseparateline == 1) {
    	    				tempwidth = screenwidth;
    	    			} else {
    	    				tempwidth = (int) (screenwidth * fieldvaluewidth);
    	    			}
    	    			TableRow.LayoutParams textparams2 = new TableRow.LayoutParams(tempwidth, LayoutParams.WRAP_CONTENT);
    	    			if (readonly == 0) {
    	    				fieldvalueedits[i] = new EditText(this);
    	    				InputFilter[] TextFilterArray = new InputFilter[1];  
    	    				TextFilterArray[0] = new InputFilter.LengthFilter(fieldmaxtextarr[i]);  
    	    				fieldvalueedits[i].setFilters(TextFilterArray);  
    		    			fieldvalueedits[i].setOnFocusChangeListener(textFieldFocusChangeListener);
    		    			fieldvalueedits[i].setTextSize(textsize);
    	    				newtextrow.addView(fieldvalueedits[i],textparams2);				
    	    			} else {
    	    				fieldvaluelabels[i] = new TextView(this);
    	    				fieldvaluelabels[i].setGravity(Gravity.CENTER_VERTICAL);
    		    			fieldvaluelabels[i].setTextSize(textsize);
    	    				newtextrow.addView(fieldvaluelabels[i],textparams2);
    	    			}
    	    			myLayout.addView(newtextrow);
	    			}
	    		}  // text
	    	} // field visible 		 		
	    } // loop thru the fields to create layout

	} // end of setupScreenElements

	// This is where values will be loaded into the screen elements.
	public void loadScreenWithValues() { 

        // Must follow setupScreenElements with the same field arrays and readonly value, since it
        // writes into the widgets that build created: EditTexts when editable, labels when
        // read-only.
        HanDBaseApp app = (HanDBaseApp) getApplication();

        showHideNextPrevButtons();
        
        for (int i = 0; i < app.MAX_FIELDS; i++) {
	    	if (fieldvisiblearr[i] == 1) {
	    		if (fieldtypesarr[i] == app.FIELD_NOT_USED ||
	    			fieldtypesarr[i] == app.TEXT_FIELD ||
	    			fieldtypesarr[i] == app.NOTE_FIELD ||
	    			fieldtypesarr[i] == app.INT_FIELD ||
	    			fieldtypesarr[i] == app.FLOAT_FIELD ||  // float
	    			fieldtypesarr[i] == app.DBPOPUP_FIELD) { // dbpopup   	    			
	    			// Every value comes from the edit buffer as a string formatted by nativeLib;
	    			// popup, date and time buttons show that string as it is.
	    			String textstr = app.nativeLib.getStringValueOfFieldBeingEdited(app.currentdb,fieldnumsarr[i]);
	    			if (readonly == 0) {
	    				fieldvalueedits[i].setText(textstr);
	    			} else {
	    				fieldvaluelabels[i].setText(textstr);
	    			}
	    		} else if (fieldtypesarr[i] == app.POPUP_FIELD) {   // popup
	    			String textstr = app.nativeLib.getStringValueOfFieldBeingEdited(app.currentdb,fieldnumsarr[i]);
	    			fieldbuttons[i].setText(textstr);
	    		} else if (fieldtypesarr[i] == app.CHECKBOX_FIELD) {  // Checkbox
	    			String checkstr = app.nativeLib.getStringValueOfFieldBeingEdited(app.currentdb,fieldnumsarr[i]);
	    			// Any value other than "1" unchecks the box.
	    			if (checkstr.equals("1")) {
		    			checks[i].setChecked(true);
	    			} else {
		    			checks[i].setChecked(false);
	    			}
	    		} else if (fieldtypesarr[i] == app.IMAGE_FIELD) {  // Image
	    			// Image fields draw from the buffer through the DrawView.
	    			signatures[i].getPixels(app,app.currentdb,fieldnumsarr[i]);
	    		} else if (fieldtypesarr[i] == app.DATE_FIELD) {  // Date
	    			String datestr = app.nativeLib.getStringValueOfFieldBeingEdited(app.currentdb,fieldnumsarr[i]);
	    			fieldbuttons[i].setText(datestr);
	    		} else if (fieldtypesarr[i] == app.TIME_FIELD) {  // Time
	    			String timestr = app.nativeLib.getStringValueOfFieldBeingEdited(app.currentdb,fieldnumsarr[i]);
	    			fieldbuttons[i].setText(timestr);
	    		} else if (fieldtypesarr[i] == app.LINK_FIELD) {  // Link
	    		} else if (fieldtypesarr[i] == app.HEADING_FIELD) {  // Heading
	    		} else if (fieldtypesarr[i] == app.CALCULATED_FIELD || // Calculated
	    				fieldtypesarr[i] == app.CONDITIONAL_FIELD ||
	    				fieldtypesarr[i] == app.UNIQUE_FIELD ||
	    				fieldtypesarr[i] == app.RELATIONSHIP_FIELD ||
	    				fieldtypesarr[i] == app.LINKED_FIELD) {
	    			String calcstr = app.nativeLib.getStringValueOfFieldBeingEdited(app.currentdb,fieldnumsarr[i]);
	    			fieldvaluelabels[i].setText(calcstr);
	    		}
	    	}
        }
	}

	// Called when editing record to show calculated field values.
	public void updateCalculatedFieldValues() {
        // Re-reads derived values from the buffer after any change. It covers the same types as
        // the label branch of loadScreenWithValues, all of which have labels in both modes.
        HanDBaseApp app = (HanDBaseApp) getApplication();
	    for (int i = 0; i < app.MAX_FIELDS; i++) {
	    	if (fieldvisiblearr[i] == 1) {
	    		if (fieldtypesarr[i] == app.CALCULATED_FIELD || // Calculated
	    			fieldtypesarr[i] == app.CONDITIONAL_FIELD ||
        			fieldtypesarr[i] == app.UNIQUE_FIELD ||
	    			fieldtypesarr[i] == app.RELATIONSHIP_FIELD ||
	    			fieldtypesarr[i] == app.LINKED_FIELD) {
	    			String calcstr = app.nativeLib.getStringValueOfFieldBeingEdited(app.currentdb,fieldnumsarr[i]);
	    			fieldvaluelabels[i].setText(calcstr);
	    		} 
	    	}
	    }
	}

	/**
	 * Nests the given database and shows its list view,
	 * asking for the decryption password first if the database is encrypted.
	 * @param dbfilename
	 * @return 1 if the database was nested, 0 otherwise
	 */
	public int nestDatabase(String dbfilename) {
		int rc = 0;
        HanDBaseApp app = (HanDBaseApp) getApplication();
		// -1 means the database could not be nested; nothing changes and 0 is returned.
		int dbref = app.nativeLib.NestDatabase(dbfilename);
		if (dbref != -1) {
			rc = 1;
			// From here on app.currentdb names the nested database. onActivityResult for LIST_VIEW
			// closes it and steps back.
			app.currentdb = dbref;
			// no encryption password is known yet for the nested database
			app.autopassword[app.currentdb] = "ERROR";
			int isencrypted = app.nativeLib.IsDatabaseEncrypted(app.currentdb);
			if (isencrypted == 1) {
				// Get Password
				passwordwhy = 6;
				showPasswordPrompt(1);
			} else {
				continueNest();
			}
		}
		return rc;
	}
	
	public void continueNest() {
        HanDBaseApp app = (HanDBaseApp) getApplication();

		Intent myintent = new Intent(this,ListViewScreen.class);
	    myintent.putExtra("com.garnofen.android.handbase.currentdatabasename",
		  app.openDatabaseName);
		// A record found by the relational search goes to the list screen as searchrec; -1 leaves
		// the extra out.
		int searchrec = app.nativeLib.PerformRelationalSearch(app.currentdb);
		if (searchrec != -1) {
			myintent.putExtra("com.garnofen.android.handbase.searchrec",
				Integer.valueOf(searchrec).toString());
		}
		startActivityForResult(myintent,LIST_VIEW);
	}
	
	
 public int getScreenWidth() {
		
		final int Measuredwidth;
		Point size = new Point();
		WindowManager w = getWindowManager();             

		// getSize needs API 13; older versions fall back to Display.getWidth.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			w.getDefaultDisplay().getSize(size);

			Measuredwidth = size.x;
		}
		else
		{
			Display d = w.getDefaultDisplay(); 
			Measuredwidth = d.getWidth();
		} 
		return Measuredwidth;
		
	}
 
			/**
			 * The dialog being built or shown. Its button listeners and
			 * BuildPopupListForCurrentLevel look up views in it, so it must be the dialog
			 * currently open.
			 */
			Dialog dialog;
        	
			@Override
			protected Dialog onCreateDialog(int id) {

		        HanDBaseApp app = (HanDBaseApp) getApplication();
		        
				// Builds the date, time or popup dialog for whichfield when showDialog is called.
				// The OK and Cancel buttons call removeDialog, so the next showDialog builds a
				// fresh dialog for the field chosen then.
				switch(id)
				{
				
					case DIALOG_DATE_SELECT: {
							dialog = new Dialog(this);
							dialog.setContentView(R.layout.datepicker);
							dialog.setTitle(fieldnamesarr[whichfield]);

							DatePicker dp = (DatePicker) dialog.findViewById(R.id.mydatepicker);
							Button button = (Button) dialog.findViewById(R.id.btnShowCalendar);		
							
						    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
						    
    						if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) { // can't use calendar view in early Android 
    							// app.showcalendar keeps the user's choice between dialogs.
    							if (app.showcalendar == 1) {
    								dp.setCalendarViewShown(true);
    								button.setText("Hide Calendar");
    							} else {
    								dp.setCalendarViewShown(false);
    								button.setText("Show Calendar");
    							}
    						} else {
    							button.setVisibility(View.GONE);
    						}
							
							Button okbutton = (Button) dialog.findViewById(R.id.btnOK);
							okbutton.setOnClickListener(new View.OnClickListener() {
				                public void onClick(View v) {
									DatePicker dp = (DatePicker) dialog.findViewById(R.id.mydatepicker);
									dp.clearChildFocus(getCurrentFocus());
									// getMonth is zero-based; adding 1 gives the 1-12 month that
									// setDateValueOfFieldBeingEdited takes, and dateAndTime gets
									// the zero-based form back.
									int whatday = dp.getDayOfMonth();
									int whatmonth = dp.getMonth()+1;
									int whatyear = dp.getYear();					
									dateAndTime.set(Calendar.YEAR, whatyear);
									dateAndTime.set(Calendar.MONTH, (whatmonth-1));
									dateAndTime.set(Calendar.DAY_OF_MONTH, whatday);
		
									// 1/1/1904 is the value getDateValueOfFieldBeingEdited reports
									// for no date, so it is saved as it is and the button shows No
									// Date.
									if (whatyear == 1904 && whatmonth == 1 && whatday == 1) {
										fieldbuttons[whichfield].setText("No Date");
										dateisnovalue = 1;
									} else {
			        		            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
			        		            fieldbuttons[whichfield].setText(dateFormat.format(dateAndTime.getTime()));
									}
									
		        		            HanDBaseApp app = (HanDBaseApp) getApplication();
									app.nativeLib.setDateValueOfFieldBeingEdited(app.currentdb,fieldnumsarr[whichfield],whatmonth,whatday,whatyear);

									// The dialog is removed before refreshing the calculated
									// fields, which may depend on the new date.
									removeDialog(DIALOG_DATE_SELECT);
									updateCalculatedFieldValues();
								}
							});
							Button cancelbutton = (Button) dialog.findViewById(R.id.btnCancel);
							cancelbutton.setOnClickListener(new View.OnClickListener() {
				                public void onClick(View v) {
									removeDialog(DIALOG_DATE_SELECT);
								}
							});
		
							button = (Button) dialog.findViewById(R.id.btnShowCalendar);
							button.setOnClickListener(new View.OnClickListener() {
				                public void onClick(View v) {
									DatePicker dp = (DatePicker) dialog.findViewById(R.id.mydatepicker);
				        		    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		        		    		HanDBaseApp app = (HanDBaseApp) getApplication();
									// Switches the calendar view and the button label, and saves
									// the choice through app.setShowCalendar.
									if (app.showcalendar == 1) {
										if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) { // can't use calendar view in early Android 
										    dp.setCalendarViewShown(false);
										}
										app.setShowCalendar(0);
										Button button = (Button) dialog.findViewById(R.id.btnShowCalendar);
										button.setText("Show Calendar");
									} else {	  		    		
										if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) { // can't use calendar view in early Android
										    dp.setCalendarViewShown(true);
										}
										app.setShowCalendar(1);
										Button button = (Button) dialog.findViewById(R.id.btnShowCalendar);
										button.setText("Hide Calendar");
									}
								}
							});
						
						    dateDialogValue = (TextView) dialog.findViewById(R.id.datevalue);
						    datepickerctl = (DatePicker) dialog.findViewById(R.id.mydatepicker);
						    
			    		    // Set up all the fields with the current date/time value
							int[] datearray = app.nativeLib.getDateValueOfFieldBeingEdited(app.currentdb, fieldnumsarr[whichfield]);
							// The native date array holds month (1-12), day and year.
							int tempmonth = datearray[0];
							int tempday = datearray[1];
							int tempyear = datearray[2];
	
						    // init registers dateChangedListener with a start value that the
						    // updateDate calls below replace.
						    datepickerctl.init(1904,  // year
						    		1,    // month, 
						    		1,    // day of month
						    		dateChangedListener);
						    
						    if (tempmonth ==1 && tempday == 1 && tempyear == 1904) {
				    		    dateDialogValue.setText("No Date");
				    		    dateisnovalue = 1;
				    	        Calendar c = Calendar.getInstance();
				    	        c.get(Calendar.YEAR);
				    	        c.get(Calendar.MONTH);
				    	        c.get(Calendar.DAY_OF_MONTH);
				    		    // updateDate(1904, 0, 1) is the zero-based form of 1/1/1904, so
				    		    // the listener keeps showing No Date.
				    		    datepickerctl.updateDate(1904, 0, 1);
				    		} else {
				    			tempmonth--;  // has to be zero based. duh.
								dateisnovalue = 0;
								dateAndTime.set(Calendar.YEAR, tempyear);
								dateAndTime.set(Calendar.MONTH, tempmonth);
								dateAndTime.set(Calendar.DAY_OF_MONTH, tempday);							
								DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
								dateDialogValue.setText(dateFormat.format(dateAndTime.getTime()));
								datepickerctl.updateDate(tempyear, tempmonth, tempday);
				    		}
							
							
							// Today, tomorrow and next week set the picker and the text but write
							// nothing until OK. Calendar.add rolls over month and year ends: from
							// 28 December, next week gives 4 January of the next year.
							button = (Button) dialog.findViewById(R.id.btnToday);
							button.setOnClickListener(new View.OnClickListener() {
				                public void onClick(View v) {
								    Calendar c = Calendar.getInstance();
								    int mYear = c.get(Calendar.YEAR);
								    int mMonth = c.get(Calendar.MONTH);
								    int mDay = c.get(Calendar.DAY_OF_MONTH);
									dateisnovalue = 0;
									dateAndTime.set(Calendar.YEAR, mYear);
									dateAndTime.set(Calendar.MONTH, mMonth);
									dateAndTime.set(Calendar.DAY_OF_MONTH, mDay);
									DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
									dateDialogValue.setText(dateFormat.format(dateAndTime.getTime()));
									datepickerctl.updateDate(mYear, mMonth, mDay);
								}
							});
							button = (Button) dialog.findViewById(R.id.btnTomorrow);
							button.setOnClickListener(new Button.OnClickListener() {
				                public void onClick(View v) {
								    Calendar c = Calendar.getInstance();
								    c.add(Calendar.DATE, 1);    
								    int mYear = c.get(Calendar.YEAR);
								    int mMonth = c.get(Calendar.MONTH);
								    int mDay = c.get(Calendar.DAY_OF_MONTH);
									dateisnovalue = 0;
									dateAndTime.set(Calendar.YEAR, mYear);
									dateAndTime.set(Calendar.MONTH, mMonth);
									dateAndTime.set(Calendar.DAY_OF_MONTH, mDay);
									DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
									dateDialogValue.setText(dateFormat.format(dateAndTime.getTime()));
									datepickerctl.updateDate(mYear, mMonth, mDay);
								}
							});
							button = (Button) dialog.findViewById(R.id.btnNextWeek);
							button.setOnClickListener(new Button.OnClickListener() {
				                public void onClick(View v) {
								    Calendar c = Calendar.getInstance();
								    c.add(Calendar.DATE, 7);    
								    int mYear = c.get(Calendar.YEAR);
								    int mMonth = c.get(Calendar.MONTH);
								    int mDay = c.get(Calendar.DAY_OF_MONTH);
									dateisnovalue = 0;
									dateAndTime.set(Calendar.YEAR, mYear);
									dateAndTime.set(Calendar.MONTH, mMonth);
									dateAndTime.set(Calendar.DAY_OF_MONTH, mDay);
									DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
									dateDialogValue.setText(dateFormat.format(dateAndTime.getTime()));
									datepickerctl.updateDate(mYear, mMonth, mDay);
								}
							});

							button = (Button) dialog.findViewById(R.id.btnNoDate);
							button.setOnClickListener(new Button.OnClickListener() {
				                public void onClick(View v) {
						    	    Calendar c = Calendar.getInstance();
						    	    c.get(Calendar.YEAR);
						    	    c.get(Calendar.MONTH);
						    	    c.get(Calendar.DAY_OF_MONTH);
						    		// Only the picker, flag and text change; the field is written
						    		// when OK is pressed.
						    		dateisnovalue = 1;
						    		dateDialogValue.setText("No Date");
						    		datepickerctl.updateDate(1904, 0, 1);
								}
							});
							
							break;
						}
					case DIALOG_TIME_SELECT: {
							dialog = new Dialog(this);
    					    // API 11 and later use the layout with SecondsTimePicker, which has
    					    // seconds; older versions use the platform TimePicker, where seconds
    					    // are always 0.
    					    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
    						if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							
							dialog.setContentView(R.layout.timepicker);
							dialog.setTitle(fieldnamesarr[whichfield]);
							Button button = (Button) dialog.findViewById(R.id.btnOK);
							button.setOnClickListener(new View.OnClickListener() {
				                public void onClick(View v) {
									SecondsTimePicker stp = (SecondsTimePicker) dialog.findViewById(R.id.mytimepicker);
									stp.clearChildFocus(getCurrentFocus());
									int hours = stp.getCurrentHour();
									int minutes = stp.getCurrentMinute();
									int seconds = stp.getCurrentSeconds();
									// Midnight with the no-value flag set is stored as hour -1,
									// the value getTimeValueOfFieldBeingEdited reports for no
									// time.
									if (hours == 0 && minutes == 0 && seconds == 0 && dateisnovalue == 1) {
										hours = -1;
										minutes = 0;
										seconds = 0;
										fieldbuttons[whichfield].setText("No Time");
									} else {
										dateisnovalue = 0;
										dateAndTime.set(Calendar.HOUR_OF_DAY, hours);
										dateAndTime.set(Calendar.MINUTE, minutes);
										dateAndTime.set(Calendar.SECOND, seconds);
			        		            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext()); 
			        		            fieldbuttons[whichfield].setText(timeFormat.format(dateAndTime.getTime()));
									}
			        		        HanDBaseApp app = (HanDBaseApp) getApplication();
									app.nativeLib.setTimeValueOfFieldBeingEdited(app.currentdb,fieldnumsarr[whichfield],hours,minutes,seconds);
									removeDialog(DIALOG_TIME_SELECT);
									updateCalculatedFieldValues();
								}
							});
							Button cancelbutton = (Button) dialog.findViewById(R.id.btnCancel);
							cancelbutton.setOnClickListener(new View.OnClickListener() {
				                public void onClick(View v) {
									removeDialog(DIALOG_TIME_SELECT);
								}
							});
							
						    timeDialogValue = (TextView) dialog.findViewById(R.id.timevalue);
	
						    secondstimepickerctl = (SecondsTimePicker) dialog.findViewById(R.id.mytimepicker);
								
						    int[] timearray = app.nativeLib.getTimeValueOfFieldBeingEdited(app.currentdb, fieldnumsarr[whichfield]);
						    int hours =  timearray[0];
							int minutes =  timearray[1];
							int seconds =  timearray[2];
						    
						    // Follows the system 12/24-hour setting.
						    if (android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
						        secondstimepickerctl.setIs24HourView(true);
						    } else {
						        secondstimepickerctl.setIs24HourView(false);
						    }
						    // Hour -1 means no time: the pickers go to 00:00:00 and the flag is
						    // set, so pressing OK without a change keeps no time.
						    if (hours == -1) {
				    		    timeDialogValue.setText("No Time");
				    		    dateisnovalue = 1;
				    	        Calendar c = Calendar.getInstance();
				    	        c.get(Calendar.HOUR_OF_DAY);
				    	        c.get(Calendar.MINUTE);
				    	        c.get(Calendar.SECOND);
						    	secondstimepickerctl.setCurrentHour(0);
						    	secondstimepickerctl.setCurrentMinute(0);
						    	secondstimepickerctl.setCurrentSecond(0);
				    		} else {
								dateisnovalue = 0;
								dateAndTime.set(Calendar.HOUR_OF_DAY, hours);
								dateAndTime.set(Calendar.MINUTE, minutes);
								dateAndTime.set(Calendar.SECOND, seconds);							
								DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
								timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
								secondstimepickerctl.setCurrentHour(hours);
								secondstimepickerctl.setCurrentMinute(minutes);
								secondstimepickerctl.setCurrentSecond(seconds);
				    		}
						    secondstimepickerctl.setOnTimeChangedListener(secondstimeChangedListener);
											
							button = (Button) dialog.findViewById(R.id.btnCurrentTime);
							button.setOnClickListener(new View.OnClickListener() {
				                public void onClick(View v) {
							        Calendar c = Calendar.getInstance();
							        int mHours = c.get(Calendar.HOUR_OF_DAY);
							        int mMinutes = c.get(Calendar.MINUTE);
							        int mSeconds = c.get(Calendar.SECOND);
							    	secondstimepickerctl.setCurrentHour(mHours);
							    	secondstimepickerctl.setCurrentMinute(mMinutes);
							    	secondstimepickerctl.setCurrentSecond(mSeconds);
									dateisnovalue = 0;
									dateAndTime.set(Calendar.HOUR_OF_DAY, mHours);
									dateAndTime.set(Calendar.MINUTE, mMinutes);
									dateAndTime.set(Calendar.SECOND, mSeconds);
									DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
									timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
								}
							});
							// Zeroes the picker and sets the flag; the field is written only when
							// OK is pressed.
							button = (Button) dialog.findViewById(R.id.btnNoTime);
							button.setOnClickListener(new Button.OnClickListener() {
				                public void onClick(View v) {
						    	    Calendar c = Calendar.getInstance();
						    	    c.get(Calendar.HOUR_OF_DAY);
						    	    c.get(Calendar.MINUTE);
						    	    c.get(Calendar.SECOND);
							    	secondstimepickerctl.setCurrentHour(0);
							    	secondstimepickerctl.setCurrentMinute(0);
							    	secondstimepickerctl.setCurrentSecond(0);
						    		dateisnovalue = 1;
						    		timeDialogValue.setText("No Time");
								}
							});
							break;
    						} else {
    							dialog.setContentView(R.layout.timepickerold);
    							dialog.setTitle(fieldnamesarr[whichfield]);
    							Button button = (Button) dialog.findViewById(R.id.btnOK);
    							button.setOnClickListener(new View.OnClickListener() {
    				                public void onClick(View v) {
    									TimePicker tp = (TimePicker) dialog.findViewById(R.id.mytimepicker);
    									tp.clearChildFocus(getCurrentFocus());
    									int hours = tp.getCurrentHour();
    									int minutes = tp.getCurrentMinute();
    									int seconds = 0;
    									// Same no-time rule as the newer picker, with seconds
    									// fixed at 0.
    									if (hours == 0 && minutes == 0 && seconds == 0 && dateisnovalue == 1) {
    										hours = -1;
    										minutes = 0;
    										seconds = 0;
    										fieldbuttons[whichfield].setText("No Time");
    									} else {
    										dateisnovalue = 0;
    										dateAndTime.set(Calendar.HOUR_OF_DAY, hours);
    										dateAndTime.set(Calendar.MINUTE, minutes);
    										dateAndTime.set(Calendar.SECOND, seconds);
    			        		            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext()); 
    			        		            fieldbuttons[whichfield].setText(timeFormat.format(dateAndTime.getTime()));
    									}
    			        		        HanDBaseApp app = (HanDBaseApp) getApplication();
    									app.nativeLib.setTimeValueOfFieldBeingEdited(app.currentdb,fieldnumsarr[whichfield],hours,minutes,seconds);
    									removeDialog(DIALOG_TIME_SELECT);
    									updateCalculatedFieldValues();
    								}
    							});
    							Button cancelbutton = (Button) dialog.findViewById(R.id.btnCancel);
    							cancelbutton.setOnClickListener(new View.OnClickListener() {
    				                public void onClick(View v) {
    									removeDialog(DIALOG_TIME_SELECT);
    								}
    							});
    							
    						    timeDialogValue = (TextView) dialog.findViewById(R.id.timevalue);
    	
    						    timepickerctl = (TimePicker) dialog.findViewById(R.id.mytimepicker);
    								
    						    int[] timearray = app.nativeLib.getTimeValueOfFieldBeingEdited(app.currentdb, fieldnumsarr[whichfield]);
    						    int hours =  timearray[0];
    							int minutes =  timearray[1];
    							int seconds =  timearray[2];
    						    
    						    if (android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
    						        timepickerctl.setIs24HourView(true);
    						    } else {
    						        timepickerctl.setIs24HourView(false);
    						    }
    						    if (hours == -1) {
    				    		    timeDialogValue.setText("No Time");
    				    		    dateisnovalue = 1;
    				    	        Calendar c = Calendar.getInstance();
    				    	        c.get(Calendar.HOUR_OF_DAY);
    				    	        c.get(Calendar.MINUTE);
    				    	        c.get(Calendar.SECOND);
    						    	timepickerctl.setCurrentHour(0);
    						    	timepickerctl.setCurrentMinute(0);
    				    		} else {
    								dateisnovalue = 0;
    								dateAndTime.set(Calendar.HOUR_OF_DAY, hours);
    								dateAndTime.set(Calendar.MINUTE, minutes);
    								dateAndTime.set(Calendar.SECOND, seconds);							
    								DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
    								timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
    								timepickerctl.setCurrentHour(hours);
    								timepickerctl.setCurrentMinute(minutes);
    				    		}
    						    timepickerctl.setOnTimeChangedListener(timeChangedListener);
    											
    							button = (Button) dialog.findViewById(R.id.btnCurrentTime);
    							button.setOnClickListener(new View.OnClickListener() {
    				                public void onClick(View v) {
    							        Calendar c = Calendar.getInstance();
    							        int mHours = c.get(Calendar.HOUR_OF_DAY);
    							        int mMinutes = c.get(Calendar.MINUTE);
    							        int mSeconds = c.get(Calendar.SECOND);
    							    	timepickerctl.setCurrentHour(mHours);
    							    	timepickerctl.setCurrentMinute(mMinutes);
    									dateisnovalue = 0;
    									dateAndTime.set(Calendar.HOUR_OF_DAY, mHours);
    									dateAndTime.set(Calendar.MINUTE, mMinutes);
    									dateAndTime.set(Calendar.SECOND, mSeconds);
    									DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
    									timeDialogValue.setText(timeFormat.format(dateAndTime.getTime()));
    								}
    							});
    							button = (Button) dialog.findViewById(R.id.btnNoTime);
    							button.setOnClickListener(new Button.OnClickListener() {
    				                public void onClick(View v) {
    						    	    Calendar c = Calendar.getInstance();
    						    	    c.get(Calendar.HOUR_OF_DAY);
    						    	    c.get(Calendar.MINUTE);
    						    	    c.get(Calendar.SECOND);
    							    	timepickerctl.setCurrentHour(0);
    							    	timepickerctl.setCurrentMinute(0);
    						    		dateisnovalue = 1;
    						    		timeDialogValue.setText("No Time");
    								}
    							});
    							break;
    						}
						}
					case POPUP_SELECT: {
							dialog = new Dialog(this);
							dialog.setContentView(R.layout.selectpopup);
							dialog.setTitle(fieldnamesarr[whichfield]);
							// Touching outside cancels and removes the dialog, so it is built
							// again for the next field.
							dialog.setCanceledOnTouchOutside(true);
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			                    public void onCancel(DialogInterface dialog) {
									removeDialog(POPUP_SELECT);
			                    }
			                });
							
							ListView thelist = (ListView) dialog.findViewById(R.id.popuplist);
							
							// Must run after dialog is assigned and its content set, because the
							// list build looks up the Back button in dialog.
							BuildPopupList();
	
							// The adapter wraps popuplist itself, so later refills appear after
							// notifyDataSetChanged.
							popuplistadaptor = new ArrayAdapter<String>(getApplicationContext(),R.layout.listitemsmall,popuplist);
							
							thelist.setAdapter(popuplistadaptor);
							thelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	
				                	int done = 0;
									// Taps at or beyond itemcount are ignored.
									if (position < itemcount) {
					                	
										int temppopupposition = popupindex[position];
					                	
										if (temppopupposition == -1) {
											// "No Value" selected
											done = 1;
										} else {
											// An item with children opens its level: startindex
											// for the new level is the parent's flat index, so the
											// scan lists the items after it.
											if (hassubitems[position] == 1) {
						                        levelx++;
			        		                    startindex[levelx] = temppopupposition;
			        		                    BuildPopupListForCurrentLevel();
			        		                    popuplistadaptor.notifyDataSetChanged();
											} else {
												done = 1;
											}
										}
					                    if (done == 1) {
					        		        HanDBaseApp app = (HanDBaseApp) getApplication();
		        		                    // The flat index, or -1 for No Value, is stored; the
		        		                    // text shown is read back from the buffer after the
		        		                    // write.
		        		                    app.nativeLib.setPopupValueOfFieldBeingEdited(app.currentdb,fieldnumsarr[whichfield],temppopupposition);
		        		                    removeDialog(POPUP_SELECT);
		        		                    String textstr;
		        		                    // Popup fields show the value on their button; text
		        		                    // and number fields put it into their EditText.
		        		                    if (popupfieldtype == app.POPUP_FIELD) {
		        		                    	textstr = app.nativeLib.getStringValueOfFieldBeingEdited(app.currentdb,fieldnumsarr[whichfield]);
		        		                    	fieldbuttons[whichfield].setText(textstr);
		        		                    } else if (popupfieldtype == app.FIELD_NOT_USED || popupfieldtype == app.TEXT_FIELD || popupfieldtype == app.INT_FIELD || popupfieldtype == app.FLOAT_FIELD || popupfieldtype == app.NOTE_FIELD) {
		        		                    	textstr = app.nativeLib.getStringValueOfFieldBeingEdited(app.currentdb,fieldnumsarr[whichfield]);
		        		                    	fieldvalueedits[whichfield].setText(textstr);
		        		                    }
		        		                    updateCalculatedFieldValues();
					                    }
									}
								}
							});
							Button back = (Button) dialog.findViewById(R.id.btnBack);
							back.setOnClickListener(new View.OnClickListener() {
			                    public void onClick(View v) {
			                        // Back moves up one level; at the top level the button is
			                        // hidden.
			                        if (levelx > 0) {
			                            levelx--;
						                BuildPopupListForCurrentLevel();
						                popuplistadaptor.notifyDataSetChanged();
			                        }
			                    }
			                });
			                Button editbutton = (Button) dialog.findViewById(R.id.btnEdit);
			                editbutton.setOnClickListener(new View.OnClickListener() {
			                    public void onClick(View v) {
			                        // This will allow the user to change the value
			                    	editPopups();
			                    }
			                });

							break;
						}
					default:
						dialog = null;
						break;
				}
			
		    return dialog;
		}

	    void editPopups() {
	        HanDBaseApp app = (HanDBaseApp) getApplication();
			// 0 goes on, 1 asks for the password (passwordClose case 4 resumes), and any other
			// value is refused.
			int permit = app.nativeLib.EditPopupsRequiresPassword(app.currentdb);
			switch (permit) {
			case 0:
				editPopups2();
				break;
			case 1:
				passwordwhy = 4;
				showPasswordPrompt(0);
				break;
			default:
				new AlertDialog.Builder(this).setTitle("Error").setMessage("This operation is not permitted for this database.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
					}
				}).show();
			}
	    }

	    void editPopups2() {
			// The popup dialog is removed before leaving, so the next open builds the list again.
			removeDialog(POPUP_SELECT);
			Intent myintent = new Intent(this, EditPopupsView.class);
			myintent.putExtra("com.garnofen.android.handbase.currentfield",
				Integer.valueOf(fieldnumsarr[whichfield]).toString());
			startActivityForResult(myintent,EDIT_POPUPS_SCREEN);
	    }

	    
	    @Override
	    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
	    	// EDIT_POPUPS_SCREEN needs no action here; the popup list is rebuilt when it next
	    	// opens.
	    	switch (requestCode) {
	    	case EDIT_POPUPS_SCREEN:
	    		break;
	    	case LIST_VIEW: { 
		        HanDBaseApp app = (HanDBaseApp) getApplication();
    			// this was called as a direct view of a related database
    	  	  	if (app.currentdb > 0) {
    		  		// Closes the nested database whatever the result code, steps back to this one,
    		  		// and reloads currentrecord into the buffer, which the follow call set, before
    		  		// refreshing the widgets.
    		  		app.nativeLib.CloseDatabase(app.currentdb);
    		  		app.currentdb--;
        	  	  	app.nativeLib.LoadRecordForEditing(app.currentdb,currentrecord);
        	  	  	loadScreenWithValues();
    	  	  	}
	    		} break;
	    	case COPY_MOVE_RECORDS_SCREEN:
	    		// A cancelled copy/move leaves the screen open on the record.
	    		if (resultCode == RESULT_OK) {
		   	  	  	HanDBaseApp application = (HanDBaseApp)this.getApplication();	    		
		   	  	  	// After a move the record is gone from this database, so -1 is reported.
		   	  	  	if (copyormove == 1) {
		   	  	  		currentrecord = -1;
		   	  	  	}
			    	setResultOK();
		   	  	  	finish();
	    		}
	    		
			}
		  
	  } //  end sub onActivityResult

	    // Collects the popup values for the current field and finds the level of the current selection
	    void BuildPopupList() {
	        // Resets the per-level and per-row state, then, for popup fields, finds the level and
	        // parents of the stored choice so the dialog opens on the level that holds it.
	        HanDBaseApp app = (HanDBaseApp) getApplication();
	        popupvaluesarr = app.nativeLib.getPopupValuesForField(app.currentdb, fieldnumsarr[whichfield]);
	        popuplevelsarr = app.nativeLib.getPopupLevelsForField(app.currentdb, fieldnumsarr[whichfield]);
	        numpopupitems = app.nativeLib.getNumPopupsForField(app.currentdb, fieldnumsarr[whichfield]);
	        int i;
	        for (i = 0; i < app.MAX_POPUP_LEVELS; i++) {
	        	startindex[i] = -1;
	        	cursel[i] = -1;
	        }
	        for (i = 0; i < app.DEFINE_MAX_POPUPS; i++) {
	        	hassubitems[i] = 0;
	        	popupindex[i] = -1;
	        }
	        popupfieldtype = app.nativeLib.getFieldType(app.currentdb, fieldnumsarr[whichfield]);
	        levelx = 0;
	        if (popupfieldtype == app.POPUP_FIELD) {
	        	// Flat index of the stored choice.
	        	int currentindex = app.nativeLib.getPopupIndexOfFieldBeingEdited(app.currentdb, fieldnumsarr[whichfield]);
	        	for (i = 0; i < numpopupitems; i++) {
	        		if (i == currentindex) {
	        			levelx = popuplevelsarr[i];
	        			if (levelx == 0) {
	        				cursel[0] = i;
	        			} else {
	        				// walk back to find the parent on each level above the selection
	        				int startingpoint = i - 1;
	        				// Example: levels 0,1,1,1,2 with the choice at item 4. Level 2's
	        				// parent is item 3 (startindex[2]=3); level 1's parent is item 0
	        				// (startindex[1]=0), and two level-1 items lie between them, so
	        				// cursel[1]=2. The dialog opens on level 2.
	        				int count = 0;
	        				for (int l = levelx; l > 0; l--) {
	        					for (int j = startingpoint; j >= 0; j--) {
	        						if (popuplevelsarr[j] == l - 1) {
	        							startindex[l] = j;
	        							startingpoint = j - 1;
	        							cursel[l] = count;
	        							// Setting j to 0 ends the inner scan after this step,
	        							// because the loop then decrements it below zero.
	        							j = 0;
	        						} else if (popuplevelsarr[j] == l) {
	        							count++;
	        						}
	        					}
	        				}
	        			}
	        			// Ends the outer loop once the choice is found.
	        			i = numpopupitems;
	        		}
	        	}
	        }
	        BuildPopupListForCurrentLevel();
	    }

	    // Fills the popup list with the items of the current level
	    void BuildPopupListForCurrentLevel() {
	        // Scans the flat list from just after startindex[levelx]: items at levelx become rows,
	        // deeper items are skipped as descendants, and the first shallower item ends the
	        // parent's children. Example: levels 0,1,1,0 with startindex[1]=0 lists items 1 and 2
	        // and stops at item 3.
	        HanDBaseApp app = (HanDBaseApp) getApplication();
	        // Back is shown only below the top level.
	        Button backbutton = (Button) dialog.findViewById(R.id.btnBack);
	        if (levelx > 0) {
	        	backbutton.setVisibility(View.VISIBLE);
	        } else {
	        	backbutton.setVisibility(View.GONE);
	        }
	        popuplist.clear();
	        itemcount = 0;
	        popupcount = 0;
	        int done = 0;
	        while (done == 0 && popupcount < numpopupitems && popupcount < app.DEFINE_MAX_POPUPS) {
	        	if (popupcount > startindex[levelx]) {
	        		if (popuplevelsarr[popupcount] == levelx) {
	        			popupindex[itemcount] = popupcount;
	        			// An item has children when the next flat item is deeper; the bound check
	        			// keeps the look-ahead inside the array.
	        			if (popupcount < numpopupitems - 1 && popuplevelsarr[popupcount + 1] > levelx) {
	        				hassubitems[itemcount] = 1;
	        			} else {
	        				hassubitems[itemcount] = 0;
	        			}
	        			itemcount++;
	        		} else if (popuplevelsarr[popupcount] < levelx) {
	        			done = 1;
	        		}
	        	}
	        	popupcount++;
	        }
	        // Popup fields get a No Value row with index -1; text and number fields that use the
	        // arrow get only values.
	        if (popupfieldtype == app.POPUP_FIELD) {
	        	// popup fields get a "No Value" entry
	        	popupindex[itemcount] = -1;
	        	itemcount++;
	        }
	        for (int i = 0; i < itemcount; i++) {
	        	if (popupindex[i] != -1) {
	        		if (hassubitems[i] == 1) {
	        			// " >" marks items that open a sub-level.
	        			popuplist.add(popupvaluesarr[popupindex[i]] + " >");
	        		} else {
	        			popuplist.add(popupvaluesarr[popupindex[i]]);
	        		}
	        	} else {
	        		popuplist.add("No Value");
	        	}
	        }
	    }

	    
	   /**
	    * File subclass; the PDF export builds its folder paths with the String constructor.
	    */
	   class Folder extends File {
 
	        private boolean       isParent;

	        public Folder(String path) {
	                super(path);
	        }

	        public Folder(File file, boolean isParent) {
	                super(file.getParent());

	                this.isParent = true;
	        }

	        public Folder(File file) {
	                super(file.getAbsolutePath());
	        }

	}	   
	
		/**
		 * 1 while the open date or time dialog shows no value. The time OK handlers use it to tell
		 * no time from a real midnight, and the date dialog uses it for its display text.
		 */
		int dateisnovalue;

	    DatePicker datepickerctl;
	    TextView dateDialogValue;
	    SecondsTimePicker secondstimepickerctl;
	    TimePicker timepickerctl;
	    TextView timeDialogValue;
	    /**
	     * Shared scratch calendar for formatting dialog values; the date and time dialogs each set
	     * only their own fields on it.
	     */
	    Calendar dateAndTime=Calendar.getInstance();

		DateFormat fmtDate=DateFormat.getDateInstance(DateFormat.SHORT);
		DateFormat fmtTime=DateFormat.getTimeInstance(DateFormat.SHORT);
		
		/**
		 * Dialog ids for showDialog and onCreateDialog, separate from the request codes above even
		 * where the numbers are equal.
		 */
		static final int DIALOG_DATE_SELECT = 0;
		static final int DIALOG_TIME_SELECT = 1;
		static final int POPUP_SELECT = 2;
	    
}
