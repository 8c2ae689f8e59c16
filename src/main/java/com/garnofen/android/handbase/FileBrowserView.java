package com.garnofen.android.handbase;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple file picker. The chosen path is stored in HanDBaseApp.fileselection.
 */
public class FileBrowserView extends ListActivity {
	// Entries shown for the current directory
	private List<String> directoryEntries = new ArrayList<String>();

	/**
	 * This stays "/" if external storage is unreadable. In that case nothing is listed and no
	 * adapter is set.
	 */
	private File currentDirectory = new File("/");
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		browseToRoot();
	}

	/** Browses to the external storage directory if it is readable. */
	private void browseToRoot() {
		if (Environment.getExternalStorageDirectory().canRead()) {
			File mRootSDCard = Environment.getExternalStorageDirectory();
			browseTo(mRootSDCard);
		}
	}

	/** 
	 * Returns 1 if currentDirectory is at the top level (no parent, or parent is "/"), 0 otherwise.
	 */
	public int isTopLevel() {
		// For example, a directory such as "/sdcard" has parent "/" and counts as top level, so no
		// ".." entry is offered.
		if (currentDirectory.getParent() == null) {
			return 1;
		} else {
			if (currentDirectory.getParent().equals("/"))
				return 1;
			return 0;
		}
	}

	private void upOneLevel() {
		if (currentDirectory.getParent() != null ) {
			// Never go up to the file system root.
			if (currentDirectory.getParent().equals("/"))
				return;
			// getParent was non-null, so getParentFile is too.
			browseTo(this.currentDirectory.getParentFile());
		}
	}

	/**
	 * A directory is listed in place. Anything else ends the activity with RESULT_OK and its
	 * absolute path in fileselection.
	 */
	private void browseTo(final File aDirectory) {
		if (aDirectory.isDirectory()) {
			this.currentDirectory = aDirectory;
			fill(aDirectory.listFiles());
		} else {
			HanDBaseApp app = (HanDBaseApp)getApplication();
			app.fileselection = aDirectory.getAbsolutePath();
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private enum DISPLAYMODE{ ABSOLUTE, RELATIVE; }
	
	private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;

	private void fill(File[] files) {
		// An unreadable directory yields no listing.
		if (files == null)
			files = new File[0];
		this.directoryEntries.clear();
		// Short pause before building the listing.
		try {
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// Always add the current directory just so the user can select it if he wants to.
		this.directoryEntries.add(".");
		
		if(isTopLevel() == 0)
			this.directoryEntries.add("..");

		switch (this.displayMode) {
		case ABSOLUTE:
			for (File file : files) {
				this.directoryEntries.add(file.getPath());
			}
			break;
		case RELATIVE: // On relative Mode, the current path is stripped from each entry
			// For example, with "/sdcard" as the current directory, "/sdcard/a.db" is shown as
			// "/a.db". The leading separator is kept so onListItemClick can rebuild the full path
			// by plain concatenation.
			int currentPathStringLenght = this.currentDirectory.getAbsolutePath().length();
			setTitle("Select File: " + this.currentDirectory.getAbsolutePath());
			for (File file : files) {
				this.directoryEntries.add(file.getAbsolutePath().substring(currentPathStringLenght));
			}
			break;
		}

		ArrayAdapter<String> directoryList = new ArrayAdapter<String>(
				this, R.layout.file_row, this.directoryEntries);

		this.setListAdapter(directoryList);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Correctly assign the selected file, which might be relative or might be absolute, depending on the setting.
		int selectionRowID = position;
		String selectedFileString = this.directoryEntries.get(selectionRowID);
		if (selectedFileString.equals(".")) {
			// Re-browse the current directory.
			browseTo(this.currentDirectory);
		} else if(selectedFileString.equals("..")){
			this.upOneLevel();
		} else {
			File clickedFile = null;
			switch (this.displayMode) {
			case RELATIVE:
				// The shown entry starts with a separator, so plain concatenation gives the
				// absolute path back.
				clickedFile = new File(this.currentDirectory.getAbsolutePath() + this.directoryEntries.get(selectionRowID));
				break;
			case ABSOLUTE:
				clickedFile = new File(this.directoryEntries.get(selectionRowID));
				break;
			}
			if (clickedFile != null)
				this.browseTo(clickedFile);
		}
	}
}
