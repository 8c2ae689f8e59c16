/*
 * Receives a file passed to this activity as an intent data URI, stores it on external storage and
 * files it as a HanDBase database or forms file. onCreate starts saveHanDBaseFile on a new thread.
 * That method reads the source from a content resolver, a local file or an HTTP connection, chosen
 * by the intent's scheme, and copies it to HanDBase/Incoming/temppdb.in. Native library calls then
 * classify the copy. A database is merged with an existing one of the same name or saved under a
 * unique name, and a forms file is copied into HanDBase/Forms. The worker thread writes outcome
 * messages into the three finalstatus fields, then posts them to the status views on the UI thread
 * and sets the application's rescandbs flag.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PDBReceiveView extends Activity {

	Folder incomingPath;

	String infilepath;
	String outfilepath;

	String finaldbname;
	String otherdbpath;

	Folder mPath;

	/**
	 * These start empty, so any status line a branch does not set is shown as blank text.
	 */
	String finalstatus1 = "";
	String finalstatus2 = "";
	String finalstatus3 = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdbreceive);

		Button okbutton = (Button) findViewById(R.id.btnOK);
		okbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Intent myintent = getIntent();

		// When the data string is null or empty no worker thread starts, and the status views keep
		// whatever the layout gives them.
		final String uri = myintent.getDataString();
		if (uri != null && uri.length() > 0) {
			new Thread(new Runnable() {
				public void run() {
					saveHanDBaseFile(uri);
				}
			}).start();
		}

		if (myintent.getAction().equals("android.intent.action.VIEW")) {

		}

		if (myintent.getAction().equals("android.intent.action.SEARCH")) {

		}

	}

	// save a handbase database
	public void saveHanDBaseFile(String uri) {

		int exception = 0;

		String tempval[];

		HanDBaseApp app = (HanDBaseApp) PDBReceiveView.this.getApplication();

		// If external storage can't be read the whole receive is skipped, and the empty status
		// strings are still posted below.
		if (Environment.getExternalStorageDirectory().canRead()) {
			File mRootSDCard = Environment.getExternalStorageDirectory();
			mPath = new Folder(mRootSDCard.getAbsolutePath() + "/HanDBase");
			mPath.mkdirs();

			// This path is the template passed to the native naming calls. The forms branch
			// replaces it with a path under Forms.
			String defaultfilename = mPath.getAbsoluteFile() + "/tmp.pdb";

			// create incoming dir if not yet created
			incomingPath = new Folder(mRootSDCard.getAbsolutePath()
					+ "/HanDBase/Incoming");
			incomingPath.mkdirs();

			try {


				InputStream in;
				HttpURLConnection urlConnection;

				// replace handbase: with http:

				uri = uri.replace("handbase:", "http:");
				Log.v("URI:", uri);
	
				if (getIntent().getScheme().equals("content")) {
					Log.v("Content:", uri);
					in = getContentResolver().openInputStream(getIntent().getData());
				} else if (getIntent().getScheme().equals("file")) {
					Log.v("File:", uri);
					File sourceFile = new File(getIntent().getData().getPath());
					// Rejecting here throws into the catch below, so the user sees the download
					// error message and the file is not read.
					if (isInsideAppData(sourceFile)) {
						throw new IOException("File not accessible: " + uri);
					}
					in = new FileInputStream(sourceFile);
				} else {
					Log.v("URL:", uri);
					// Permits network access on this thread. This branch runs only on the worker
					// thread started in onCreate.
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
		
					URL url = new URL(uri);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoOutput(false);
					urlConnection.connect();
					in = urlConnection.getInputStream();
				}

				// open a local file to write to
				OutputStream out = new FileOutputStream(new File(
						incomingPath.getAbsoluteFile(), "temppdb.in"));

				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.close();
				in.close();

			} catch (Exception e) {
				e.printStackTrace();
				// A nonzero flag skips classification entirely, so only finalstatus1 is shown.
				exception = 1;
				finalstatus1 = "Error:Unable to download file from server";

			}

			if (exception == 0) {
				infilepath = incomingPath.getAbsoluteFile() + "/temppdb.in";

				// what type of file did we receive?
				int isHanDBaseDB = app.nativeLib.isHanDBaseDatabase(infilepath);

				// A result of 1 means a HanDBase database. Otherwise the forms check runs, and
				// anything else is reported with nothing saved.
				if (isHanDBaseDB == 1) {

					finaldbname = app.nativeLib.getDatabaseName(infilepath);

					String otherdbpath = app.nativeLib
							.anyOtherFileWithSameDatabaseName(infilepath,
									defaultfilename);
					// A non-empty path names an existing file with the same database name. The
					// native sync merges the received file into it, and any reply other than 1
					// falls back to saving under a unique name.
					if (otherdbpath.length() > 0) {
						int reply = app.nativeLib.SyncDatabaseFiles(otherdbpath,
								infilepath) ; 
											
						if (reply == 1) {
							finalstatus1 = "Received Database: " + finaldbname;
							finalstatus2 = "Merged with Existing Database.. OK";

						} else {
							// Element 1 of the returned array is the database name shown to the
							// user. The forms branch uses element 0 as the destination file path.
							tempval = app.nativeLib.getUniqueFileAndDBName(
									infilepath, defaultfilename);
							finalstatus1 = "Received Database: " + finaldbname;
							finalstatus2 = "Format did not match existing database";
							finalstatus3 = "Renamed new Database to: "
									+ tempval[1];

						}

					} else {

						tempval = app.nativeLib.getUniqueFileAndDBName(infilepath,
								defaultfilename);

						finalstatus1 = "Received Database: " + tempval[1];
						finalstatus2 = "Saved File.. OK";
					}

				}

				else if (app.nativeLib.isFormsFile(infilepath) == 1) {

					// Forms file

					Folder formspath = new Folder(mPath.getAbsolutePath()
							+ "/Forms");
					formspath.mkdirs();
					defaultfilename = formspath.getAbsoluteFile() + "/tmp.pdb";

					String tempval2[] = app.nativeLib.getUniqueFileAndDBName(infilepath,
							defaultfilename);

					File destfile = new File(tempval2[0]);

					File sourcefile = new File(infilepath);

					// copy returns 1 on success and 0 if opening or copying throws, which picks
					// the second status line.
					int copied = copy(sourcefile, destfile);

					finalstatus1 = "Received Forms: " + tempval2[1];
					finalstatus2 = copied == 1 ? "Saved File.. OK" : "No File Saved";

				}

				else {
					// handle other types here
					finalstatus1 = "File Received is not a HanDBase Database";
					finalstatus2 = "No File Saved";
				}
			}

		}

		// This is set on every path, including a failed download or unreadable storage.
		app.rescandbs = 1;

		// The status is shown on the UI thread; onCreate runs this method on its own thread
		runOnUiThread(new Runnable() {
			public void run() {
				TextView statusview1Text = (TextView) findViewById(R.id.status1);
				statusview1Text.setText(finalstatus1);

				TextView statusview2Text = (TextView) findViewById(R.id.status2);
				statusview2Text.setText(finalstatus2);

				TextView statusview3Text = (TextView) findViewById(R.id.status3);
				statusview3Text.setText(finalstatus3);

				Button okbutton = (Button) findViewById(R.id.btnOK);
				okbutton.setVisibility(View.VISIBLE);
			}
		});

	}

	@Override
	protected void onPause() {
		HanDBaseApp app = (HanDBaseApp) PDBReceiveView.this.getApplication();
		app.logPause();
		super.onPause();
	}

	private boolean isInsideAppData(File f) throws IOException {
		String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
		String path = f.getCanonicalPath();
		// Both paths are canonical, so ".." segments and symbolic links are resolved first.
		// Requiring the separator after base keeps a sibling directory such as base + "x" from
		// matching. If canonicalisation throws, the caller treats it as a download failure.
		return path.equals(base) || path.startsWith(base + File.separator);
	}

	/**
	 * Both streams are closed by try-with-resources. Any exception is swallowed and leaves the
	 * result at 0.
	 */
	public int copy(File src, File dst) {

		int rc = 0;
		try (InputStream in = new FileInputStream(src);
			 OutputStream out = new FileOutputStream(dst)) {

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			return (1);

		} catch (Exception e) {

		}

		return rc;

	}

	@Override
	public void onResume() {
		HanDBaseApp app = (HanDBaseApp) PDBReceiveView.this.getApplication();
		app.logResume();
		super.onResume();
	}

	/**
	 * This File subclass adds only the isParent flag, which only the two-argument constructor
	 * sets. That constructor uses the parent of dir and ignores the boolean argument.
	 */
	class Folder extends File {

		public Folder(File dir) {
			super(dir.getAbsolutePath());
		}

		public Folder(File dir, boolean parent) {
			super(dir.getParent());
			this.isParent = true;
		}

		public Folder(String path) {
			super(path);
		}

		private boolean isParent;

	}

}
