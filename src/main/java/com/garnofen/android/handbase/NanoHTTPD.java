/*
 * Runs a small HTTP/1.0 server. A single daemon thread accepts connections and starts one thread
 * per connection, and that thread parses the request line, the headers, the query string and any
 * POST body, calls serve, then writes the status, headers and body and closes the socket.
 * Subclasses override serve; the default one serves files below the working directory through
 * serveFile. Request data lives only in locals of nanoSession, so the only shared state is the
 * socket, the accept thread and the temp folder for uploaded parts. stop() closes the socket,
 * which ends the accept loop with an exception, and then waits for that thread.
 */
package com.garnofen.android.handbase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * Small HTTP server behind the Wi-Fi sharing screen (AndroidWebServerActivity.MyHTTPD). The
 * constructor binds the port and serves on a background thread until stop(). Each request goes to
 * serve(uri, method, header, parms, files): the uri is percent-decoded, header names are lower
 * case, parms holds the query string and form fields, and for a multipart upload files holds the
 * path of a temp file per field while parms holds the client's file name for that field.
 * Private members are prefixed "nano" so they cannot hide the activity's own members from MyHTTPD.
 */
public class NanoHTTPD {
	/**
	 * stop() closes this socket; the blocked accept() then throws, which is the only way the
	 * accept loop ends.
	 */
	private final ServerSocket nanoSocket;
	private final Thread nanoThread;
	/**
	 * This is wwwroot/temp, and nanoMultipart creates it on the first file part.
	 */
	private final File nanoTempDir;

	/**
	 * status is the text after "HTTP/1.0 ", such as "200 OK". nanoSession writes each header entry
	 * as a "name: value" line, and it closes data after copying it.
	 */
	public class Response {
		public String status, mimeType;
		public InputStream data;
		public Properties header = new Properties();

		public Response(String status, String mimeType, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
		}

		public Response(String status, String mimeType, String txt) {
			this(status, mimeType, new ByteArrayInputStream(txt.getBytes()));
		}

		public void addHeader(String name, String value) {
			header.put(name, value);
		}
	}

	public NanoHTTPD(int port, File wwwroot, HanDBaseApp app) throws IOException {
		nanoTempDir = new File(wwwroot, "temp");
		// Address reuse is set before bind, because the option takes effect only on an unbound
		// socket. This lets a new server bind the port while an earlier connection on it is still
		// closing.
		nanoSocket = new ServerSocket();
		nanoSocket.setReuseAddress(true);
		nanoSocket.bind(new InetSocketAddress(port));
		nanoThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = nanoSocket.accept();
						new Thread(new Runnable() {
							public void run() { nanoSession(s); }
						}).start();
					}
				} catch (IOException e) {
					// socket closed by stop()
				}
			}
		});
		// As a daemon thread, the accept loop does not by itself keep the process alive.
		nanoThread.setDaemon(true);
		nanoThread.start();
	}

	public void stop() {
		try {
			nanoSocket.close();
			// join waits for the accept thread only; connection threads already started keep
			// running.
			nanoThread.join();
		} catch (Exception e) {
		}
	}

	public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
		return serveFile(uri, header, new File("."), true);
	}

	/**
	 * Serves homeDir/uri (index.html for a folder, or a listing if allowed); 404 if missing.
	 */
	public Response serveFile(String uri, Properties header, File homeDir, boolean allowDirectoryListing) {
		// Anything from the first '?' is dropped, so "/a.txt?x=1" becomes "/a.txt".
		if (uri.indexOf('?') >= 0)
			uri = uri.substring(0, uri.indexOf('?'));
		// Any "..", even inside a name like "a..b", gives 403.
		if (uri.contains(".."))
			return new Response("403 Forbidden", "text/plain", "FORBIDDEN: Won't serve ../ for security reasons.");
		File f = new File(homeDir, uri);
		// If a folder has no index.html and listing is off, f stays a folder, fails isFile below
		// and gets 404.
		if (f.isDirectory()) {
			if (new File(f, "index.html").exists())
				f = new File(f, "index.html");
			else if (allowDirectoryListing) {
				StringBuilder sb = new StringBuilder("<html><body><h1>Directory " + uri + "</h1>");
				String[] names = f.list();
				// list() returns null for an unreadable folder, and the listing is then empty.
				for (int i = 0; names != null && i < names.length; i++)
					sb.append("<a href=\"").append(names[i]).append("\">").append(names[i]).append("</a><br/>");
				return new Response("200 OK", "text/html", sb.append("</body></html>").toString());
			}
		}
		if (!f.isFile())
			return new Response("404 Not Found", "text/plain", "Error 404, file not found.");
		try {
			Response r = new Response("200 OK", nanoMime(f.getName()), new FileInputStream(f));
			r.addHeader("Content-Length", "" + f.length());
			return r;
		} catch (IOException e) {
			return new Response("403 Forbidden", "text/plain", "FORBIDDEN: Reading file failed.");
		}
	}

	private static String nanoMime(String name) {
		// The extension is the text after the last dot, lower-cased, so "Notes.HTML" gives "html".
		// With no dot, lastIndexOf gives -1 and the whole name is used.
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String[] map = { "html", "text/html", "htm", "text/html", "txt", "text/plain", "csv", "text/csv",
				"png", "image/png", "jpg", "image/jpeg", "gif", "image/gif", "ico", "image/x-icon", "css", "text/css" };
		// The map is read as pairs: an even index holds an extension and the next index holds its
		// type.
		for (int i = 0; i < map.length; i += 2)
			if (map[i].equals(ext))
				return map[i + 1];
		return "application/octet-stream";
	}

	private void nanoSession(Socket s) {
		try {
			InputStream in = s.getInputStream();
			// "GET /x HTTP/1.1" splits into method, uri and version. With fewer than two tokens,
			// nothing is sent and finally closes the socket.
			String[] req = nanoLine(in).split(" ");
			if (req.length < 2)
				return;
			String method = req[0], uri = req[1];
			Properties header = new Properties(), parms = new Properties(), files = new Properties();
			// Headers run to the first empty line, or to the end of the stream. Lines with no
			// colon, or with one at the start, are skipped, and a repeated name keeps its last
			// value.
			for (String line = nanoLine(in); line.length() > 0; line = nanoLine(in)) {
				int c = line.indexOf(':');
				if (c > 0)
					header.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
			}
			int q = uri.indexOf('?');
			if (q >= 0) {
				nanoDecodeParms(uri.substring(q + 1), parms);
				uri = uri.substring(0, q);
			}
			// Each '+' becomes %2B first so the decoder keeps it instead of turning it into a
			// space. "/a+b%20c" becomes "/a+b c".
			uri = URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");
			if (method.equalsIgnoreCase("POST")) {
				// The body is exactly content-length bytes, or empty when the header is missing. A
				// value that does not parse throws, the catch below swallows it, and the socket
				// closes with no reply.
				byte[] body = new byte[Integer.parseInt(header.getProperty("content-length", "0").trim())];
				// read may return fewer bytes than asked, so the loop reads until the buffer is
				// full or the stream ends.
				for (int n = 0, r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; n += r);
				String type = header.getProperty("content-type", "");
				if (type.startsWith("multipart/form-data"))
					nanoMultipart(body, "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), parms, files);
				else
					nanoDecodeParms(new String(body, "UTF-8"), parms);
			}
			Response r = serve(uri, method, header, parms, files);
			OutputStream out = s.getOutputStream();
			// Only the status and Content-Type are always sent. The body ends when the socket
			// closes unless the handler added a Content-Length.
			StringBuilder sb = new StringBuilder("HTTP/1.0 " + r.status + "\r\nContent-Type: " + r.mimeType + "\r\n");
			for (String k : r.header.stringPropertyNames())
				sb.append(k).append(": ").append(r.header.getProperty(k)).append("\r\n");
			out.write(sb.append("\r\n").toString().getBytes());
			if (r.data != null) {
				byte[] buf = new byte[8192];
				for (int n; (n = r.data.read(buf)) > 0;)
					out.write(buf, 0, n);
				r.data.close();
			}
			out.flush();
		} catch (Exception e) {
		} finally {
			try { s.close(); } catch (IOException e) { }
		}
	}

	private static String nanoLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The line is read byte by byte up to '\n' with every '\r' dropped, so CRLF and LF endings
		// both work. At end of stream it returns what was read, possibly "".
		for (int c; (c = in.read()) != -1 && c != '\n';)
			if (c != '\r')
				b.write(c);
		return b.toString("UTF-8");
	}

	private static void nanoDecodeParms(String query, Properties parms) throws IOException {
		// Pairs with no '=' or an empty name are skipped. "a=1&b=x+y" gives a=1 and b="x y".
		for (String pair : query.split("&")) {
			int e = pair.indexOf('=');
			if (e > 0)
				parms.put(URLDecoder.decode(pair.substring(0, e), "UTF-8"), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
		}
	}

	/**
	 * Splits a multipart body at the boundary. A part with a filename goes to a temp file
	 * (files: field -> path, parms: field -> client file name); other parts go to parms.
	 */
	private void nanoMultipart(byte[] body, String boundary, Properties parms, Properties files) throws IOException {
		// bnd, which is CRLF plus the boundary, ends each part's data. The first boundary is
		// searched without the CRLF because it may open the body.
		byte[] bnd = ("\r\n" + boundary).getBytes("UTF-8");
		int pos = nanoFind(body, boundary.getBytes("UTF-8"), 0);
		while (pos >= 0) {
			int hstart = pos + bnd.length;        // skips "boundary\r\n" (bnd is two bytes longer)
			int hend = nanoFind(body, "\r\n\r\n".getBytes("UTF-8"), hstart);
			// A part's data runs from its blank line to the next CRLF-boundary after its headers.
			int next = nanoFind(body, bnd, hend < 0 ? hstart : hend);
			// After the closing "--XyZ--" no blank line follows, so hend or next is -1 and the
			// loop ends. A cut-off body ends it the same way.
			if (hend < 0 || next < 0)
				break;
			String headers = new String(body, hstart, hend - hstart, "UTF-8");
			String name = nanoAttr(headers, "name"), filename = nanoAttr(headers, "filename");
			// The data starts after the four bytes of "\r\n\r\n".
			int dstart = hend + 4;
			if (filename != null) {
				nanoTempDir.mkdirs();
				File tmp = File.createTempFile("NanoHTTPD", ".tmp", nanoTempDir);
				FileOutputStream fo = new FileOutputStream(tmp);
				fo.write(body, dstart, next - dstart);
				fo.close();
				files.put(name, tmp.getAbsolutePath());
				parms.put(name, filename);
			} else if (name != null) {
				parms.put(name, new String(body, dstart, next - dstart, "UTF-8"));
			}
			// next points at the CRLF before the boundary, so adding 2 lands on the boundary
			// itself, just as the first search did.
			pos = next + 2;
		}
	}

	private static String nanoAttr(String headers, String attr) {
		// Requiring a space or ';' before the name keeps "name" from matching inside "filename".
		// For `form-data; name="f"; filename="a.png"` the two calls give "f" and "a.png".
		int i = headers.indexOf(" " + attr + "=\"");
		if (i < 0)
			i = headers.indexOf(";" + attr + "=\"");
		if (i < 0)
			return null;
		// The skip covers the separator, the name, '=' and the opening quote.
		int start = i + attr.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}

	/**
	 * This is a naive byte search starting at from, with a negative from treated as 0. It returns
	 * the first match or -1.
	 */
	private static int nanoFind(byte[] data, byte[] pat, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++)
				if (data[i + j] != pat[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
