// A stand-in for the app's update server (CheckUpdate.RemoteBaseUrl), which can't be had here.
// It answers ?p=<app key>&t=<3|4|5>&v=<version code>[&d=<date>] from stubs/update-data.txt, as
// gzip-compressed windows-1256 text. The app reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=<port>). Start: java stubs/UpdateServer.java [port] (from the project folder).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class UpdateServer {
	public static final int DEFAULT_PORT = 8765;
	static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	final HttpServer server;

	public UpdateServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// A proxied request line is absolute (GET http://host/android/update/?..): HttpServer routes by its path.
		server.createContext("/android/update/", this::Handle);
	}

	public void start() { server.start(); }

	public void stop() { server.stop(0); }

	public int getPort() { return server.getAddress().getPort(); }

	public static void main(String[] args) throws IOException {
		UpdateServer s = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		s.start();
		System.out.println("Update server stand-in on 127.0.0.1:" + s.getPort());
	}

	void Handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		byte[] body = Gzip(Answer(q.getOrDefault("p", ""), q.getOrDefault("t", ""), ParseDate(q.get("d"))));
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(body); }
	}

	// The answer's lines; an unknown app key, type or no newer data gives none.
	static List<String> Answer(String appKey, String type, Date since) throws IOException {
		List<String> out = new ArrayList<>();
		String app = "";
		boolean send = false, inPage = false;
		for (String line : Files.readAllLines(DataFile(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			Map<String, String> a = Attrs(line);
			if (line.startsWith("<pb:App ") && !inPage) {
				app = a.get("key");
				if (type.equals("5") && app.equalsIgnoreCase(appKey))
					out.add(a.get("versioncode"));
				continue;
			}
			boolean isBook = line.startsWith("<pb:Book "), isPage = line.startsWith("<pb:Page ");
			if (isBook || isPage) {
				inPage = isPage;
				send = app.equalsIgnoreCase(appKey) && (since == null || ParseDate(a.get("Date")).after(since));
			}
			if (!send)
				continue;
			if (type.equals("3") && isBook)
				out.add(line);
			else if (type.equals("4") && inPage)
				// With no date the client has none of these pages, so each is new to it.
				out.add(isPage && since == null ? line.replace(" New=\"0\"", " New=\"1\"") : line);
		}
		if (type.equals("4"))
			AddTotalLen(out);
		return out;
	}

	// Each page header gets TotalLen: the whole answer's length as MyDBHelper counts it
	// (line.length() + 2 per line), the TotalLen values included.
	static void AddTotalLen(List<String> lines) {
		int base = 0, headers = 0;
		for (String l : lines) {
			base += l.length() + 2;
			if (l.startsWith("<pb:Page "))
				headers++;
		}
		base += headers * " TotalLen=\"\"".length();
		int total = base, prev;
		do {
			prev = total;
			total = base + headers * String.valueOf(prev).length();
		} while (total != prev);
		for (int i = 0; i < lines.size(); i++) {
			String l = lines.get(i);
			if (l.startsWith("<pb:Page "))
				lines.set(i, l.substring(0, l.lastIndexOf('>')) + " TotalLen=\"" + total + "\">");
		}
	}

	static Path DataFile() {
		Path p = Path.of("stubs", "update-data.txt");
		return Files.exists(p) ? p : Path.of("update-data.txt");
	}

	static Map<String, String> Attrs(String tag) {
		Map<String, String> m = new HashMap<>();
		Matcher mt = ATTR.matcher(tag);
		while (mt.find())
			m.put(mt.group(1), mt.group(2));
		return m;
	}

	// The dates the app sends and stores (AppInfo.Date, as MyDBHelper.GetAppPersianDate reads it); null when none.
	static Date ParseDate(String s) {
		if (s == null || s.isBlank())
			return null;
		for (String f : new String[] { "M/d/y h:m:s a", "M/d/y", "yyyy-MM-dd HH:mm:ss" })
			try {
				return new SimpleDateFormat(f, Locale.US).parse(s);
			} catch (ParseException e) {
			}
		return null;
	}

	static byte[] Gzip(List<String> lines) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
			for (String l : lines)
				gz.write((l + "\r\n").getBytes(Charset.forName("windows-1256")));
		}
		return bo.toByteArray();
	}
}
