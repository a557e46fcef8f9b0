// Part of the stand-in bookstore server (stubs/server): HTTP, routing by NAME.jspx, forms, JSON and files.
package bookserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in for the app's bookstore server. Every request whose last path segment is NAME.jspx goes to the
 * endpoint registered under NAME.jspx, whatever the host or the folders before it; paths under /files/ are the
 * files it hands out (covers, banners, avatars, book and sample zips, the update APK).
 * Tests start it in-process with {@link #start(int)} and reach its state through {@link #data()}.
 */
public class BookServer {
	public static final Path DATA_FILE = Paths.get("stubs/server/data.json");

	/** One endpoint: returns an object that is sent as JSON, or a {@link Reply}. */
	public interface Endpoint {
		Object handle(Req r) throws Exception;
	}

	/** An uploaded file of a multipart body. */
	public static class Upload {
		public String filename;
		public String contentType;
		public byte[] bytes;
	}

	/** A request: its parameters (query string and form body together), its uploads and its host. */
	public static class Req {
		public String method;
		public String path;
		public String host;
		public Map<String, String> params = new HashMap<>();
		public Map<String, Upload> files = new HashMap<>();
		public Map<String, String> headers = new HashMap<>();

		/** The parameter, trimmed; "" when absent. */
		public String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v.trim();
		}

		public int num(String name, int def) {
			try {
				return Integer.parseInt(p(name));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** The URL base of this server as the client reached it, e.g. http://127.0.0.1:8123 */
		public String base() {
			return "http://" + host;
		}
	}

	/** A non-JSON answer (HTML page or raw bytes). */
	public static class Reply {
		int status = 200;
		String contentType;
		byte[] body;

		public static Reply html(String html) {
			Reply r = new Reply();
			r.contentType = "text/html; charset=UTF-8";
			r.body = html.getBytes(StandardCharsets.UTF_8);
			return r;
		}
	}

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final Data data;
	private final BookFiles files;
	private final Map<String, Endpoint> endpoints = new HashMap<>();
	private final Map<String, Map<String, String>> lastParams = new java.util.concurrent.ConcurrentHashMap<>();
	private HttpServer http;
	private ExecutorService pool;

	BookServer(Data data) {
		this.data = data;
		this.files = new BookFiles(data);
		StoreApi.register(this);
		ShopApi.register(this);
		AccountApi.register(this);
		ShelfApi.register(this);
	}

	/** Loads stubs/server/data.json (from the working directory) and starts on 127.0.0.1:port (0 = any free port). */
	public static BookServer start(int port) throws IOException {
		BookServer s = new BookServer(Data.load(DATA_FILE));
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "bookserver");
			t.setDaemon(true);
			return t;
		});
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::serve);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The server's state; lock it (synchronized (data)) while reading or changing it from a test. */
	public Data data() {
		return data;
	}

	public BookFiles files() {
		return files;
	}

	/** The parameters of the last request to the endpoint NAME.jspx, for tests; null when none came. */
	public Map<String, String> lastParams(String name) {
		return lastParams.get(name);
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Registers (or, from a test, replaces) the endpoint NAME.jspx. */
	public void add(String name, Endpoint e) {
		endpoints.put(name, e);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
		BookServer s = start(port);
		System.out.println("http://127.0.0.1:" + s.port());
	}

	/** A JSON object from key/value pairs, keys in order. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			Req r = read(ex);
			String name = r.path.substring(r.path.lastIndexOf('/') + 1);
			if (name.endsWith(".jspx")) {
				Endpoint e = endpoints.get(name);
				if (e == null) {
					send(ex, 404, "application/json; charset=UTF-8", bytes(GSON.toJson(obj("error", "unknown endpoint " + name))));
					return;
				}
				lastParams.put(name, r.params);
				Object out;
				synchronized (data) {
					out = e.handle(r);
				}
				if (out instanceof Reply) {
					Reply reply = (Reply) out;
					send(ex, reply.status, reply.contentType, reply.body);
				} else {
					send(ex, 200, "application/json; charset=UTF-8", bytes(GSON.toJson(out)));
				}
			} else if (r.path.startsWith("/files/")) {
				BookFiles.FileData f = files.get(r.path.substring("/files/".length()));
				if (f == null) {
					send(ex, 404, "text/plain; charset=UTF-8", bytes("not found"));
				} else {
					sendFile(ex, f);
				}
			} else {
				send(ex, 404, "text/plain; charset=UTF-8", bytes("not found"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", bytes(String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		if (head) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
		}
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}

	/** A file, whole (200) or from the offset a "Range: bytes=N-" header asks (206). */
	private static void sendFile(HttpExchange ex, BookFiles.FileData f) throws IOException {
		byte[] b = f.bytes;
		int len = b.length;
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		int to = len - 1;
		int status = 200;
		if (range != null && range.startsWith("bytes=")) {
			String[] se = range.substring(6).split("-", -1);
			try {
				from = Integer.parseInt(se[0].trim());
				if (se.length > 1 && !se[1].trim().isEmpty()) {
					to = Math.min(len - 1, Integer.parseInt(se[1].trim()));
				}
			} catch (NumberFormatException e) {
				from = 0;
			}
			if (from >= len || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				send(ex, 416, "text/plain; charset=UTF-8", new byte[0]);
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		byte[] part = new byte[to - from + 1];
		System.arraycopy(b, from, part, 0, part.length);
		send(ex, status, f.contentType, part);
	}

	private static Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getRawPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		r.host = host != null && !host.isEmpty() ? host : "127.0.0.1:" + ex.getLocalAddress().getPort();
		for (Map.Entry<String, java.util.List<String>> h : ex.getRequestHeaders().entrySet()) {
			r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
		}
		parseForm(ex.getRequestURI().getRawQuery(), r.params);
		byte[] body = readAll(ex.getRequestBody());
		if (body.length > 0) {
			String type = r.headers.getOrDefault("content-type", "");
			if (type.toLowerCase().startsWith("multipart/form-data")) {
				parseMultipart(body, type, r);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8), r.params);
			}
		}
		return r;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
				into.put(k, v);
			}
		}
	}

	/** multipart/form-data: text fields go to params, file fields to files. */
	private static void parseMultipart(byte[] body, String type, Req r) {
		int bi = type.indexOf("boundary=");
		if (bi < 0) {
			return;
		}
		String boundary = type.substring(bi + 9).split(";")[0].trim();
		if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the boundary
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int contentStart = headEnd + 4;
			int contentEnd = next - 2; // CRLF before the next boundary
			byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
			System.arraycopy(body, contentStart, content, 0, content.length);
			String name = headerAttr(head, "name");
			String filename = headerAttr(head, "filename");
			if (name != null) {
				if (filename != null) {
					Upload u = new Upload();
					u.filename = filename;
					u.bytes = content;
					for (String line : head.split("\r\n")) {
						if (line.toLowerCase().startsWith("content-type:")) {
							u.contentType = line.substring(13).trim();
						}
					}
					r.files.put(name, u);
				} else {
					r.params.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String headerAttr(String head, String attr) {
		String key = " " + attr + "=\"";
		int i = head.indexOf(key);
		if (i < 0) {
			key = ";" + attr + "=\"";
			i = head.indexOf(key);
		}
		if (i < 0) {
			return null;
		}
		int s = i + key.length();
		int e = head.indexOf('"', s);
		return e < 0 ? null : head.substring(s, e);
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
