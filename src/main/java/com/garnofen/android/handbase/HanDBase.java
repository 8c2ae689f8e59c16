/*
 * Drives the start of every session: onCreate loads preferences and starts billing, then
 * scanDatabases reads each recognised file's name and category into three parallel lists and
 * rebuilds the category spinner, and fillList copies the matching entries into the displayed list.
 * A tap moves from the permission and password checks through openDatabase2 to openDatabase3,
 * which launches ListViewScreen; its result closes the databases and sets app.rescandbs so
 * onResume rescans. Dialog callbacks run after the methods that show them return, so selectedfile,
 * selecteddbname, passwordwhy, dbpw and templatefile carry the pending choice from the prompt to
 * its callback.
 */
package com.garnofen.android.handbase;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Home screen: lists the databases in <external storage>/HanDBase, filtered by category, and opens,
 * creates and deletes them. An open database always uses slot 0.
 */
public class HanDBase extends ListActivity {
	/**
	 * Request codes that onActivityResult uses to tell which launched screen returned.
	 */
	static final int LIST_VIEW_SCREEN = 1;
	static final int FILE_BROWSER_SCREEN = 2;

	/**
	 * Root that scanDatabases lists and createDatabase saves new files into.
	 */
	private Folder mPath;
	// All databases found, by index; the list shows those of the chosen category.
	ArrayList<String> allfiles = new ArrayList<String>();
	ArrayList<String> allnames = new ArrayList<String>();
	ArrayList<String> allcategories = new ArrayList<String>();
	/**
	 * Spinner contents: "All", then the distinct categories sorted, then "Unfiled".
	 */
	ArrayList<String> categorynamesarr = new ArrayList<String>();
	/**
	 * Kept in step with dblist, so a list position is also an index here that gives the file path.
	 */
	ArrayList<String> dbfiles = new ArrayList<String>();
	ArrayList<String> dblist = new ArrayList<String>();
	ArrayAdapter<String> categoryadapter;
	ArrayAdapter<String> dbadapter;
	/**
	 * Set by a tap or long press before a dialog opens, and read later by the password and delete
	 * callbacks.
	 */
	String selectedfile;
	String selecteddbname;
	String templatefile;
	String dbpw;
	/**
	 * Selects the branch taken in passwordClose: 0 open, 1 decrypt, 2 delete.
	 */
	int passwordwhy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HanDBaseApp app = (HanDBaseApp) getApplication();
		setContentView(R.layout.handbase);
		mPath = new Folder(Environment.getExternalStorageDirectory().getAbsolutePath() + "/HanDBase");
		// "ERROR" marks a slot whose encryption password is not known (ListViewScreen compares it).
		for (int i = 0; i < app.autopassword.length; i++)
			if (app.autopassword[i] == null)
				app.autopassword[i] = "ERROR";
		// Recalculation defaults to 1 when unset, while logging keeps the app's current value when
		// no preference is stored.
		SharedPreferences settings = getSharedPreferences(HanDBaseApp.PREFS_NAME, 0);
		app.nativeLib.setRecalcOnRelationships(settings.getInt("recalconrelationships", 1));
		app.loggingoutput = settings.getInt("debuglogging", app.loggingoutput);
		app.nativeLib.setDebugLogging(app.loggingoutput);
		app.getShowCalendar();
		startService(new Intent(this, BackgroundSaver.class));
		setupBilling();

		categoryadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categorynamesarr);
		categoryadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner categoryselector = (Spinner) findViewById(R.id.categoryfilter);
		categoryselector.setAdapter(categoryadapter);
		categoryselector.setPrompt("Select Category");
		// The chosen category is stored on the app so it survives rescans and screen re-creation;
		// changing it only refilters the lists already in memory.
		categoryselector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				HanDBaseApp app = (HanDBaseApp) getApplication();
				app.currentcategorystr = categorynamesarr.get(position);
				fillList();
			}
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		dbadapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, dblist);
		setListAdapter(dbadapter);
		// Records the file before asking, because the confirmation listener reads selectedfile
		// once the user answers.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				selectedfile = dbfiles.get(position);
				new AlertDialog.Builder(HanDBase.this).setMessage("Are you sure you want to delete this database?")
					.setPositiveButton("Yes", deleteDatabasePromptClickListener)
					.setNegativeButton("No", deleteDatabasePromptClickListener)
					.show();
				return true;
			}
		});
		((Button) findViewById(R.id.btnNewDatabase)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				newDatabasePrompt(null);
			}
		});
		((Button) findViewById(R.id.btnFromTemplate)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(HanDBase.this, FileBrowserView.class), FILE_BROWSER_SCREEN);
			}
		});
		((Button) findViewById(R.id.btnPreferences)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(HanDBase.this, PreferencesView.class));
			}
		});
		((Button) findViewById(R.id.btnWifiSharing)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(HanDBase.this, AndroidWebServerActivity.class));
			}
		});
		// Runs last, since it needs both adapters and the spinner set up above.
		scanDatabases();
	}

	/**
	 * Creates the billing helper that DBPropertiesView uses and reads whether the forms add-on is
	 * owned.
	 */
	void setupBilling() {
		final HanDBaseApp app = (HanDBaseApp) getApplication();
		app.mHelper = new IabHelper(this, "");
		// Setup runs asynchronously, and the inventory is queried only once it succeeds; hasForms
		// is written only when that query succeeds, so otherwise it keeps its previous value.
		app.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess())
					app.mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							if (result.isSuccess())
								app.hasForms = inventory.hasPurchase(app.SKU_FORMS);
						}
					});
			}
		});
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
		// Rescans only when something has flagged the disk contents as changed; scanDatabases
		// clears the flag.
		if (app.rescandbs == 1)
			scanDatabases();
	}

	/**
	 * goHome: the screens above were finished without their close logic, so save and close what
	 * is still open.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		HanDBaseApp app = (HanDBaseApp) getApplication();
		// Everything is closed and slot 0 made current again, and the flag makes the following
		// onResume rebuild the list.
		app.nativeLib.saveAndCloseDatabases();
		app.currentdb = 0;
		app.rescandbs = 1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		if (requestCode == LIST_VIEW_SCREEN) {
			// RESULT_OK (pick modes) leaves the database open.
			if (resultCode == RESULT_OK)
				app.nativeLib.saveAndCloseDatabases();
			// On any result the slot is reset and a rescan is requested, so renamed or
			// recategorised databases show up when this screen resumes.
			app.currentdb = 0;
			app.rescandbs = 1;
		} else if (requestCode == FILE_BROWSER_SCREEN && resultCode == RESULT_OK) {
			// The template path chosen in the browser is read from app.fileselection.
			newDatabasePrompt(app.fileselection);
		}
	}

	/**
	 * Files only, sorted by path; categories sorted, between "All" and "Unfiled".
	 */
	public void scanDatabases() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		// Clearing first keeps a rescan from duplicating entries; if storage is unreadable, the
		// spinner ends up holding only "All" and "Unfiled".
		allfiles.clear(); allnames.clear(); allcategories.clear(); categorynamesarr.clear();
		if (Environment.getExternalStorageDirectory().canRead()) {
			mPath.mkdirs();
			File[] files = mPath.listFiles(mFileFilter);
			if (files != null) {
				// File sorts by path name, so databases appear in file-name order.
				Arrays.sort(files);
				for (int i = 0; i < files.length; i++) {
					String path = files[i].getAbsolutePath();
					// Files the engine does not recognise are skipped, and the three lists always
					// grow together, so their indexes stay aligned.
					if (app.nativeLib.isHanDBaseDatabase(path) == 1) {
						String category = app.nativeLib.getDatabaseCategory(path);
						allfiles.add(path);
						allnames.add(app.nativeLib.getDatabaseName(path));
						allcategories.add(category);
						// "Unfiled" is held back so it appears once, at the end; categories Work,
						// Home, Unfiled, Work give All, Home, Work, Unfiled.
						if (!category.equals("Unfiled") && !categorynamesarr.contains(category))
							categorynamesarr.add(category);
					}
				}
			}
		}
		Collections.sort(categorynamesarr);
		categorynamesarr.add(0, "All");
		categorynamesarr.add("Unfiled");
		app.rescandbs = 0;
		categoryadapter.notifyDataSetChanged();
		// The previous category is kept if it still exists; if its last database is gone, the
		// filter falls back to "All".
		int pos = categorynamesarr.indexOf(app.currentcategorystr);
		if (pos == -1) {
			pos = 0;
			app.currentcategorystr = "All";
		}
		((Spinner) findViewById(R.id.categoryfilter)).setSelection(pos);
		// Called directly because the lists changed even if the spinner position did not.
		fillList();
	}

	/** Shows "name (category)" for each database in app.currentcategorystr ("All" = every one). */
	public void fillList() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		dbfiles.clear(); dblist.clear();
		for (int i = 0; i < allfiles.size(); i++) {
			// "All" matches every database; any other choice, "Unfiled" included, needs an exact
			// category match.
			if (app.currentcategorystr.equals("All") || app.currentcategorystr.equals(allcategories.get(i))) {
				dbfiles.add(allfiles.get(i));
				dblist.add(allnames.get(i) + " (" + allcategories.get(i) + ")");
			}
		}
		dbadapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		selectedfile = dbfiles.get(position);
		selecteddbname = app.nativeLib.getDatabaseName(selectedfile);
		// 0 opens at once, 1 asks for the stored open password, and any other value refuses.
		int permit = app.nativeLib.openRequiresPassword(selectedfile);
		switch (permit) {
		case 0:
			openDatabase2();
			break;
		case 1:
			showPasswordPrompt(0, app.nativeLib.getDatabasePassword(selectedfile));
			break;
		default:
			showError("This database is not permitted to be directly opened.");
		}
	}

	/** Saves and closes slot 0 if open, then opens the selected database there. */
	public void openDatabase2() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		// Slot 0 is closed only after its save reports 1.
		if (!app.nativeLib.getOpenDatabaseName(0).equals("") && app.nativeLib.saveDatabaseFile(0) == 1)
			app.nativeLib.CloseDatabase(0);
		int dbref = app.nativeLib.openHanDBaseDatabase(selectedfile);
		// On -1 the app's current database fields stay untouched.
		if (dbref == -1) {
			showError("Unable to open this database.");
			return;
		}
		app.currentdb = dbref;
		app.openDatabaseName = selecteddbname;
		app.openFileName = selectedfile;
		// Clears any password left from an earlier database in this slot; it is replaced only
		// after a successful decrypt.
		app.autopassword[dbref] = "ERROR";
		if (app.nativeLib.IsDatabaseEncrypted(dbref) == 1)
			showPasswordPrompt(1, null);
		else
			openDatabase3();
	}

	/** Starts the list with the extra that makes it show "name (in range/total)". */
	public void openDatabase3() {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		app.startup = 1;
		Intent myintent = new Intent(this, ListViewScreen.class);
		myintent.putExtra("com.garnofen.android.handbase.currentdatabasename", app.openDatabaseName);
		// The result comes back to onActivityResult under LIST_VIEW_SCREEN.
		startActivityForResult(myintent, LIST_VIEW_SCREEN);
	}

	/**
	 * why 0: open password, 1: encryption password (not checked here), 2: delete password.
	 */
	public void showPasswordPrompt(int why, String goodpassword) {
		passwordwhy = why;
		dbpw = goodpassword;
		PasswordDialog getPW = new PasswordDialog(this);
		getPW.setTitle(selecteddbname);
		// Only the encryption prompt gets no expected password; the other two modes hand dbpw to
		// the dialog.
		if (why == 1)
			getPW.setPasswordPrompt("Enter Encryption Password");
		else
			getPW.setGoodPassword(dbpw);
		getPW.setDoneListener(passwordClose);
		getPW.show();
	}

	public PasswordDialog.OnDoneButtonListener passwordClose = new PasswordDialog.OnDoneButtonListener() {
		public void donepress(String password, int cancelled) {
			HanDBaseApp app = (HanDBaseApp) getApplication();
			// For open and delete, the cancelled flag is not read: the action runs only if the
			// text equals dbpw, and otherwise nothing happens.
			if (passwordwhy == 0) {
				if (password.equals(dbpw))
					openDatabase2();
			} else if (passwordwhy == 1) {
				// The list opens in every case; only a full or partial decrypt keeps the password.
				if (cancelled == 0) {
					// 2 means a full decrypt and passes silently, 1 means partial and -1 a
					// failure, and any other code shows no message.
					int rc = app.nativeLib.DecryptDatabase(app.currentdb, password);
					if (rc == 2 || rc == 1)
						app.autopassword[app.currentdb] = password;
					if (rc == 1)
						showError("Some, but not all records were decrypted properly with this Password.");
					else if (rc == -1)
						showError("Password does not properly decrypt this database.");
				}
				openDatabase3();
			} else if (passwordwhy == 2) {
				if (password.equals(dbpw))
					deleteDatabase2();
			}
		}
	};

	DialogInterface.OnClickListener deleteDatabasePromptClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				HanDBaseApp app = (HanDBaseApp) getApplication();
				selecteddbname = app.nativeLib.getDatabaseName(selectedfile);
				// Uses the same permission codes as opening: 0 free, 1 password, anything else
				// refused.
				int permit = app.nativeLib.DeleteDatabaseRequiresPassword(selectedfile);
				if (permit == 0)
					deleteDatabase2();
				else if (permit == 1)
					showPasswordPrompt(2, app.nativeLib.getDatabasePassword(selectedfile));
				else
					showError("This operation is not permitted for this database.");
			}
		}
	};

	public void deleteDatabase2() {
		// The rescan rebuilds from disk, so the entry disappears only if the file was really
		// removed.
		new File(selectedfile).delete();
		scanDatabases();
	}

	/**
	 * Asks for the name of a new database; from a template when templatepath is not null.
	 */
	public void newDatabasePrompt(String templatepath) {
		// Kept in a field because createDatabase runs later, from the dialog's OK callback.
		templatefile = templatepath;
		final EditText dbname = new EditText(this);
		InputFilter[] namefilter = new InputFilter[1];
		// Database names are limited to 19 characters, as in GeneralView.
		namefilter[0] = new InputFilter.LengthFilter(19);
		dbname.setFilters(namefilter);
		new AlertDialog.Builder(this)
			.setTitle(templatepath == null ? "New Database" : "New Database From Template")
			.setMessage("Database Name:")
			.setView(dbname)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					createDatabase(dbname.getText().toString());
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
	}

	/**
	 * The name must be new among the listed databases, as GeneralView requires. The engine opens
	 * the new database (or a copy of templatefile without records) in a free slot; it is saved to
	 * a new file in the HanDBase folder and closed again.
	 */
	public void createDatabase(String databasestr) {
		HanDBaseApp app = (HanDBaseApp) getApplication();
		// Compared with the names from the last scan, exactly and case-sensitively.
		if (otherDBNamed(databasestr) == 1) {
			showError("Another database already exists with this name.  Please choose a different name.");
			return;
		}
		// Both engine calls return the slot used, or -1 on failure.
		int slot = (templatefile == null) ? app.nativeLib.createNewDatabase(databasestr) : app.nativeLib.copyTemplate(templatefile);
		// A name the engine rejects frees the slot again, so no half-made database is left open.
		if (slot != -1 && app.nativeLib.setDatabaseName(slot, databasestr) != 1) {
			app.nativeLib.CloseDatabase(slot);
			slot = -1;
		}
		if (slot == -1) {
			showError("Unable to create a database with this name.  Please choose a different name.");
			return;
		}
		// Characters other than letters, digits, underscore, hyphen and space become "_"; "Bills &
		// Tax" gives "Bills _ Tax.pdb", then "Bills _ Tax_1.pdb", "_2" and so on while those names
		// are taken.
		String filebase = mPath.getAbsolutePath() + "/" + databasestr.replaceAll("[^A-Za-z0-9_\\- ]", "_");
		File newfile = new File(filebase + ".pdb");
		for (int i = 1; newfile.exists(); i++)
			newfile = new File(filebase + "_" + i + ".pdb");
		app.nativeLib.setNewDatabaseFileName(slot, newfile.getAbsolutePath());
		if (app.nativeLib.saveDatabaseFile(slot) != 1)
			showError("Could not save Database file.");
		// The slot is closed even when saving failed, and the rescan lists whatever file now
		// exists.
		app.nativeLib.CloseDatabase(slot);
		scanDatabases();
	}

	/** Returns 1 if a listed database already has exactly this name, otherwise 0. */
	public int otherDBNamed(String databasestr) {
		// ArrayList.contains compares with equals, so "Notes" and "notes" count as different
		// names.
		return allnames.contains(databasestr) ? 1 : 0;
	}

	public void showError(String message) {
		new AlertDialog.Builder(this)
			.setTitle("Error")
			.setMessage(message)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				// The button does nothing itself; pressing it just dismisses the dialog.
				public void onClick(DialogInterface dlg, int which) {}
			})
			.show();
	}

	private FileFilter mFileFilter = new FileFilter() {
		public boolean accept(File file) {
			// Only plain files pass; subdirectories are skipped, and the engine then checks each
			// file's content.
			return file.isFile();
		}
	};
}
