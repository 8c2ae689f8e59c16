/*
 * Exercises the app's sharing paths under Robolectric: record text and PDF handed to a chooser,
 * the Wi-Fi web server started from the home screen, files received from other apps and links, and
 * the library's CSV export and import. The db helper writes small two-field databases into the
 * database folder, or into a Desktop folder for files that arrive from elsewhere, and rows reads
 * them back. Server tests call startServer first, which sets base, then send real HTTP requests
 * over loopback with get, page and post. log runs the main looper so the server's posted status
 * lines appear, and stopServer pauses the screen after each test.
 */
package com.garnofen.android.handbase;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

/** Sharing: text and PDF export, the Wi-Fi web server, receiving files, and the CSV and merge rules. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	HanDBaseApp app;
	NativeLib nl;
	/**
	 * dir is the app's database folder; desk holds files that stand for ones arriving from outside
	 * it.
	 */
	File dir, desk;
	/**
	 * Set only once startServer has run, so stopServer knows whether there is a screen to pause.
	 */
	ActivityController<AndroidWebServerActivity> web;
	String base;

	@Before
	public void setUp() {
		app = (HanDBaseApp) RuntimeEnvironment.getApplication();
		nl = app.nativeLib;
		dir = new File(Environment.getExternalStorageDirectory(), "HanDBase");
		desk = new File(Environment.getExternalStorageDirectory(), "Desktop");
		dir.mkdirs();
		desk.mkdirs();
	}

	@After
	public void stopServer() {
		// Tests that never started the server, or already paused it and set web to null, skip the
		// pause.
		if (web != null)
			web.pause();
	}

	/** Database file `file` in `in` named `name`: Name (text) and Qty (type qty), a record per "name|qty". */
	String db(File in, String file, String name, int qty, String... rows) {
		int s = nl.createNewDatabase(name);
		nl.setFieldName(s, 1, "Qty");
		// Field 1 becomes Qty with the given type; field 0 keeps its default name, Name.
		nl.setFieldType(s, 1, qty);
		for (String row : rows) {
			// Each row must hold a pipe; "Pears, ripe|5" gives Name "Pears, ripe" and Qty "5".
			String[] v = row.split("\\|");
			nl.LoadRecordForEditing(s, -1);
			nl.setStringValueOfFieldBeingEdited(s, 0, v[0]);
			nl.setStringValueOfFieldBeingEdited(s, 1, v[1]);
			nl.SaveRecord(s);
		}
		String p = new File(in, file).getPath();
		nl.setNewDatabaseFileName(s, p);
		assertEquals(1, nl.saveDatabaseFile(s));
		nl.CloseDatabase(s);
		return p;
	}

	String rows(String path) {
		int s = nl.openHanDBaseDatabase(path);
		StringBuilder b = new StringBuilder();
		// Records come back as name|qty joined by semicolons, e.g. "Apples|3;Pears|5", and the
		// database is closed again afterwards.
		for (int r = 0; r < nl.numberOfRecordsInRange(s); r++)
			b.append(r > 0 ? ";" : "").append(nl.getStringValueOfFieldInFilteredRecord(s, r, 0)).append("|")
					.append(nl.getStringValueOfFieldInFilteredRecord(s, r, 1));
		nl.CloseDatabase(s);
		return b.toString();
	}

	static byte[] bytes(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	/** The send intent inside the chooser the screen started. */
	static Intent sent(Activity a) {
		// The screen starts a chooser, and the send intent itself is the chooser's EXTRA_INTENT.
		return shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	EditRecordView editRecord(int rec) {
		// The record is loaded for editing in the current database before the editor starts; the
		// extras name it and mark it writable.
		nl.LoadRecordForEditing(app.currentdb, rec);
		Intent i = new Intent(app, EditRecordView.class);
		i.putExtra("com.garnofen.android.handbase.currentrecord", String.valueOf(rec));
		i.putExtra("com.garnofen.android.handbase.readonly", "0");
		return Robolectric.buildActivity(EditRecordView.class, i).setup().get();
	}

	/** Wi-Fi sharing started from the home screen, with the Wi-Fi connection on this machine (loopback). */
	AndroidWebServerActivity startServer() {
		HanDBase home = Robolectric.buildActivity(HanDBase.class).setup().get();
		home.findViewById(R.id.btnWifiSharing).performClick();
		web = Robolectric.buildActivity(AndroidWebServerActivity.class, shadowOf(home).getNextStartedActivity()).create();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf((WifiManager) web.get().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		web.start().resume().visible();
		String shown = ((TextView) web.get().findViewById(R.id.ipaddr)).getText().toString();
		base = shown.substring(shown.indexOf("http://"));
		return web.get();
	}

	String log() {
		// Advancing the main looper by a second runs the server's posted log updates before the
		// text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return ((TextView) web.get().findViewById(R.id.hello)).getText().toString();
	}

	static byte[] read(HttpURLConnection c) throws IOException {
		// Replies with status 400 or above carry their body on the error stream, so a 404 page's
		// text still comes back.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in.readAllBytes();
		}
	}

	byte[] get(String path) throws IOException {
		return read((HttpURLConnection) new URL(base + path).openConnection());
	}

	String page(String path) throws IOException {
		return new String(get(path), UTF_8);
	}

	/** A browser's multipart form post: the file in field "localfile", and "appletname" when not null. */
	String post(String path, String appletname, String filename, byte[] content) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each part opens with the boundary line, its headers and a blank line; the closing
		// boundary ends with two extra dashes.
		if (appletname != null)
			body.write(("--BND\r\nContent-Disposition: form-data; name=\"appletname\"\r\n\r\n" + appletname + "\r\n").getBytes(UTF_8));
		body.write(("--BND\r\nContent-Disposition: form-data; name=\"localfile\"; filename=\"" + filename
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
		body.write(content);
		body.write("\r\n--BND--\r\n".getBytes(UTF_8));
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=BND");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toByteArray());
		}
		return new String(read(c), UTF_8);
	}

	void open(String path) {
		app.currentdb = nl.openHanDBaseDatabase(path);
		app.openFileName = path;
		app.openDatabaseName = nl.getDatabaseName(path);
	}

	@Test
	public void shareRecordsAsTextAndPdf() throws Exception {
		open(db(dir, "Sales.pdb", "Sales", 2, "Apples|3", "Pears, ripe|5"));
		Intent i = new Intent(app, ListViewScreen.class).putExtra("com.garnofen.android.handbase.currentdatabasename", "Sales");
		ListViewScreen list = Robolectric.buildActivity(ListViewScreen.class, i).setup().get();
		shadowOf(list).clickMenuItem(R.id.emailrecords);
		Intent send = sent(list);
		// Text export lists each field as "Name: value" with a blank line after each record, and
		// the database name becomes the subject.
		assertEquals("Name: Apples\nQty: 3\n\nName: Pears, ripe\nQty: 5\n\n", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Sales", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertFalse(list.isFinishing());                       // the list stays on its database

		EditRecordView edit = editRecord(1);
		edit.onOptionsItemSelected(new ActionMenuItem(edit, 0, R.id.emailrecord, 0, 0, ""));
		assertEquals("Name: Pears, ripe\nQty: 5\n\n", sent(edit).getStringExtra(Intent.EXTRA_TEXT));

		edit = editRecord(0);
		edit.onOptionsItemSelected(new ActionMenuItem(edit, 0, R.id.saverecordaspdf, 0, 0, ""));
		send = sent(edit);
		// The PDF is written to a temp folder under the database folder, named after the database,
		// and sent as a file URI.
		File pdf = new File(dir, "temp/Sales.pdf");
		assertEquals("application/pdf", send.getType());
		assertEquals(Uri.parse("file://" + pdf.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("%PDF", new String(bytes(pdf.getPath()), 0, 4, UTF_8));
	}

	@Test
	public void serverListsAndServesDatabasesCsvAndForms() throws Exception {
		String sales = db(dir, "Sales.pdb", "Sales", 2, "Apples|3", "Pears, ripe|5");
		int s = nl.openHanDBaseDatabase(sales);
		// A saved forms file makes the index also link Sales_HDF.pdb.
		nl.createNewForm(s);
		nl.saveForms(s);
		nl.CloseDatabase(s);
		s = nl.createNewDatabase("Locked");
		// Permission 7 at 1 makes the share gate ask for a password, so Locked is listed with a
		// lock image and no file link.
		nl.setAccessPermission(s, 7, 1);
		nl.setNewDatabaseFileName(s, new File(dir, "Locked.pdb").getPath());
		nl.saveDatabaseFile(s);
		nl.CloseDatabase(s);

		AndroidWebServerActivity w = startServer();
		assertEquals("From your desktop, visit:\r\nhttp://127.0.0.1:8080", ((TextView) w.findViewById(R.id.ipaddr)).getText().toString());
		String index = page("/");
		assertTrue(index.contains("<td class=\"tdbody\">Sales</td>"));
		assertTrue(index.contains("<td class=\"tdbody\">2</td>"));
		assertTrue(index.contains("<a href=\"Sales.pdb\""));
		assertTrue(index.contains("<a href=\"export.csv?db=Sales.pdb\""));
		assertTrue(index.contains("<a href=\"Sales_HDF.pdb\""));
		assertTrue(index.contains("<td class=\"tdbody\">Locked</td>"));
		assertFalse(index.contains("Locked.pdb"));
		assertTrue(index.contains("<img src=\"lock.png\""));
		assertTrue(index.contains("name=\"localfile\""));

		assertArrayEquals(bytes(sales), get("/Sales.pdb"));
		assertArrayEquals(bytes(dir + "/Forms/Sales_HDF.pdb"), get("/Sales_HDF.pdb"));
		// CSV export starts with the field names, ends lines with CRLF and quotes the value
		// holding a comma.
		assertEquals("Name,Qty\r\nApples,3\r\n\"Pears, ripe\",5\r\n", page("/export.csv?db=Sales.pdb"));
		assertArrayEquals(app.getAssets().open("dlcsv.gif").readAllBytes(), get("/dlcsv.gif"));
		assertTrue(log().contains("Exported Database: Sales.pdb to CSV"));
		// Back on the server screen stores a last-login value in preferences; the next index page
		// shows it in its login line.
		w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		String last = app.getSharedPreferences("HanDBasePrefsFile", 0).getString("desktopconnectlastlogin", "");
		assertTrue(page("/").contains("<div class=\"login\">Last Login: " + last + "</div>") && last.length() > 0);
	}

	@Test
	public void aDatabaseThatNeedsAPasswordToShareIsNotServed() throws Exception {
		int s = nl.openHanDBaseDatabase(db(dir, "Locked.pdb", "Locked", 2, "Apples|3"));
		nl.setAccessPermission(s, 7, 1);
		nl.saveDatabaseFile(s);
		nl.CloseDatabase(s);
		startServer();
		// Both the file and its CSV export answer 404 while sharing needs a password.
		assertEquals("Error 404, file not found.", page("/Locked.pdb"));
		assertEquals("Error 404, file not found.", page("/export.csv?db=Locked.pdb"));
	}

	@Test
	public void uploadAddsMergesOrRenames() throws Exception {
		String sales = db(dir, "Sales.pdb", "Sales", 2, "Apples|3", "Pears|5");
		// The Desktop copy shares Sales' format, repeats Apples|3 and adds Pears|6 and Plums|1.
		String copy = db(desk, "Sales.pdb", "Sales", 2, "Apples|3", "Pears|6", "Plums|1");
		String parts = db(desk, "Parts.pdb", "Parts", 2, "Bolt|9");
		// Also named Sales, but its Qty field has type 3, so its format does not match.
		String other = db(desk, "Other.pdb", "Sales", 3, "Nuts|1.5");
		startServer();
		post("/", null, "Sales.pdb", bytes(copy));
		post("/", null, "Parts.pdb", bytes(parts));
		// The mismatched upload is stored as Sales 2; posting it again gives Sales 3, which the
		// reply page lists.
		post("/", null, "Sales.pdb", bytes(other));
		assertTrue(post("/", null, "Sales.pdb", bytes(other)).contains("<td class=\"tdbody\">Sales 3</td>"));
		String log = log();
		assertTrue(log.contains("Received Database: Sales\r\nMerged with Existing Database.. OK"));
		assertTrue(log.contains("Received Database: Parts\r\nSaved File.. OK"));
		assertTrue(log.contains("Format did not match existing database\r\nRenamed new Database to: Sales 2"));
		assertTrue(log.contains("Renamed new Database to: Sales 3"));
		// The merge keeps Sales' rows and appends the copy's new ones, without a second Apples|3.
		assertEquals("Apples|3;Pears|5;Pears|6;Plums|1", rows(sales));
		assertEquals("Nuts|1.50", rows(dir + "/Sales 2.pdb"));

		// The server is paused and web cleared before the home screen is built, so stopServer
		// skips it.
		web.pause();
		web = null;
		HanDBase home = Robolectric.buildActivity(HanDBase.class).setup().get();
		ListView list = home.getListView();
		// Home lists the four databases, Sales, Parts, Sales 2 and Sales 3, with Parts first as
		// "Parts (Unfiled)".
		assertEquals(4, list.getCount());
		assertEquals("Parts (Unfiled)", list.getItemAtPosition(0));
		assertEquals("Bolt|9", rows(dir + "/Parts.pdb"));
	}

	@Test
	public void csvImportIntoExistingAndNewDatabase() throws Exception {
		String sales = db(dir, "Sales.pdb", "Sales", 2, "Apples|3");
		startServer();
		// The CSV header is matched to Sales' field names, so the columns "Qty,Name" land as Name
		// Kiwis and Qty 7.
		post("/csv_import.html", "Sales", "more.csv", "Qty,Name\r\n7,Kiwis\r\n".getBytes(UTF_8));
		// An appletname no database has yet creates a new database whose field names come from the
		// header row.
		post("/csv_import.html", "Stock", "stock.csv", "Item,Count\r\nBolts,10\r\n\"Nuts, small\",4\r\n".getBytes(UTF_8));
		String log = log();
		assertTrue(log.contains("CSV Imported into existing database: Sales.  Records Appended OK"));
		assertTrue(log.contains("CSV Imported into new database: Stock OK"));
		assertEquals("Apples|3;Kiwis|7", rows(sales));
		// The new database's file is located by its name.
		String stock = nl.FindDatabase("Stock", dir + "/database.pdb");
		assertEquals("Bolts|10;Nuts, small|4", rows(stock));
		int s = nl.openHanDBaseDatabase(stock);
		assertEquals("Count", nl.getFieldName(s, 1));
	}

	@Test
	public void imagesFormsAndDesktopQueries() throws Exception {
		int s = nl.openHanDBaseDatabase(db(dir, "Sales.pdb", "Sales", 2));
		nl.createNewForm(s);
		nl.saveForms(s);
		nl.CloseDatabase(s);
		File forms = new File(dir, "Forms/Sales_HDF.pdb");
		byte[] formsfile = bytes(forms.getPath());
		// The forms file is read, then deleted, so only the upload below can recreate it.
		forms.delete();
		byte[] png = app.getAssets().open("lock.png").readAllBytes();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		startServer();
		post("/", null, "pic.png", png);
		// A text file is refused with the "No File Saved" message.
		post("/", null, "notes.txt", "hello".getBytes(UTF_8));
		post("/", null, "Sales_HDF.pdb", formsfile);
		assertArrayEquals(png, bytes(dir + "/Images/pic.png"));
		assertTrue(forms.isFile());
		String log = log();
		assertTrue(log.contains("Only HanDBase databases, forms, PNG, and JPG files are accepted.\r\nNo File Saved"));
		assertTrue(log.contains("File Received is a forms file.\r\nForms File Saved."));

		// Desktop queries answer in quoted CSV: name and file per database or forms file, and one
		// name per image.
		assertEquals("\"Sales\",\"Sales.pdb\"\r\n", page("/GET_DBLIST"));
		assertEquals("\"Sales\",\"Sales_HDF.pdb\"\r\n", page("/GET_FORMSLIST"));
		assertEquals("\"pic.png\"\r\n", page("/allimageslist.txt"));
		assertEquals("1.0", page("/GET_VERSION"));
		assertEquals("a1b2c3d4", page("/GET_DEVICEID"));
		page("/ENABLE_LOGGING");
		// ENABLE_LOGGING stores debuglogging 1 in preferences; DISABLE_LOGGING returns the index
		// page and sets loggingoutput to 0.
		assertEquals(1, app.getSharedPreferences("HanDBasePrefsFile", 0).getInt("debuglogging", 0));
		assertTrue(page("/DISABLE_LOGGING").contains("<td class=\"tdbody\">Sales</td>"));
		assertEquals(0, app.loggingoutput);
	}

	PDBReceiveView receive(String uri) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(app, PDBReceiveView.class);
		return Robolectric.buildActivity(PDBReceiveView.class, i).setup().get();
	}

	/** The status lines, once the screen's download thread has shown them. */
	static String status(PDBReceiveView v) throws InterruptedException {
		// Polls up to 200 times 50 ms apart, about 10 seconds, until OK shows, running the main
		// looper each time so the download thread's posted updates apply.
		for (int t = 0; t < 200 && v.findViewById(R.id.btnOK).getVisibility() != View.VISIBLE; t++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The three status lines joined with "/", e.g. "Received Database: Parts/Saved File.. OK/"
		// when the third is empty.
		return ((TextView) v.findViewById(R.id.status1)).getText() + "/" + ((TextView) v.findViewById(R.id.status2)).getText() + "/"
				+ ((TextView) v.findViewById(R.id.status3)).getText();
	}

	String received(String uri) throws InterruptedException {
		return status(receive(uri));
	}

	@Test
	public void receiveFilesFromOtherAppsAndLinks() throws Exception {
		String sales = db(dir, "Sales.pdb", "Sales", 2, "Apples|3");
		int s = nl.openHanDBaseDatabase(sales);
		nl.createNewForm(s);
		nl.saveForms(s);
		nl.CloseDatabase(s);
		String parts = db(desk, "Parts.pdb", "Parts", 2, "Bolt|9");
		Uri content = Uri.parse("content://mail.attachments/1");
		shadowOf(app.getContentResolver()).registerInputStream(content,
				new ByteArrayInputStream(bytes(db(desk, "Sales.pdb", "Sales", 2, "Figs|2"))));
		Files.write(new File(desk, "note.txt").toPath(), "hello".getBytes(UTF_8));

		assertEquals("Received Database: Parts/Saved File.. OK/", received("file://" + parts));
		assertEquals("Bolt|9", rows(dir + "/Parts.pdb"));
		assertEquals("Received Database: Sales/Merged with Existing Database.. OK/", received(content.toString()));
		assertEquals("Apples|3;Figs|2", rows(sales));
		assertEquals("File Received is not a HanDBase Database/No File Saved/", received("file://" + desk + "/note.txt"));
		// A path in the app's data folder, where no x.pdb was written, reports the download error.
		assertEquals("Error:Unable to download file from server//", received("file://" + app.getApplicationInfo().dataDir + "/x.pdb"));
		startServer();
		// Swapping http: for handbase: makes a link that fetches the forms file from the running
		// server.
		assertEquals("Received Forms: Sales/Saved File.. OK/", received(base.replace("http:", "handbase:") + "/Sales_HDF.pdb"));
		assertEquals("Sales", nl.getFormDatabaseName(dir + "/Forms/Sales_HDF.pdb", 0));
	}

	@Test
	public void theScreenIsUpWhileALinkStillDownloads() throws Exception {
		// A loopback server socket on a free port with a backlog of 1; it accepts one connection
		// and sends nothing.
		ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		CountDownLatch shown = new CountDownLatch(1);
		AtomicBoolean answered = new AtomicBoolean();
		new Thread(() -> {
			try (Socket s = slow.accept()) {
				// The connection is held until the test counts down or 10 seconds pass, then the
				// socket is closed.
				shown.await(10, TimeUnit.SECONDS);
				answered.set(true);
				slow.close();
			} catch (Exception e) {
			}
		}).start();
		PDBReceiveView v = receive("handbase://127.0.0.1:" + slow.getLocalPort() + "/Parts.pdb");
		// The activity is already set up while the connection is still held, so building the
		// screen did not wait for the download.
		assertFalse(answered.get());
		shown.countDown();
		assertEquals("Error:Unable to download file from server//", status(v));
	}

	@Test
	public void csvQuotingSeparatorsAndWhiteSpaceOptions() throws Exception {
		String p = db(dir, "Notes.pdb", "Notes", 1, "say \"hi\", ok|x", " edge |line1\nline2");
		String csv = dir + "/t.csv";
		assertEquals(1, nl.exportDataToCSV(p, 1, 0, csv, 1, 0));
		// Values with quotes, commas, outer spaces or newlines are quoted with inner quotes
		// doubled, while x stays bare.
		assertEquals("Name,Qty\r\n\"say \"\"hi\"\", ok\",x\r\n\" edge \",\"line1\nline2\"\r\n", new String(bytes(csv), UTF_8));
		// Importing the export back appends both records unchanged, without the header as a row.
		assertEquals(1, nl.importDataFromCSV(p, 1, 0, csv, 1, 0));
		Files.write(new File(csv).toPath(), "  p  ,,q\r\n".getBytes(UTF_8));
		// The line "  p  ,,q" imports as p|q with arguments 1,1, and as "  p  |" with 0,0, spaces
		// kept and the empty column used.
		assertEquals(1, nl.importDataFromCSV(p, 1, 0, csv, 1, 1));
		assertEquals(1, nl.importDataFromCSV(p, 1, 0, csv, 0, 0));
		assertEquals("say \"hi\", ok|x; edge |line1\nline2;say \"hi\", ok|x; edge |line1\nline2;p|q;  p  |", rows(p));
		assertEquals(0, nl.importDataFromCSV(p, 1, 0, dir + "/missing.csv", 1, 0));
	}
}
