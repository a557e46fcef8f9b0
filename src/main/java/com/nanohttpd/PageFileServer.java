/*
 * Runs a loopback-only HTTP server and an in-process reader API over the same open EPUB zips, each
 * registered under a key that is the first path segment. addZipFile and setAESEncryptedItems fill
 * three maps sharing that key, and removeFile clears all three and closes the zip. Every read goes
 * through openPath, which splits key from entry name, looks the book up under the object's lock
 * and wraps listed entries in a decrypting stream. serve, getResource, getInputStream and getFile
 * differ only in how they hand that stream on.
 */
package com.nanohttpd;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import fi.iki.elonen.NanoHTTPD;

/**
 * 本地书籍文件服务: serves the entries of registered EPUB zips at
 * http://127.0.0.1:port/&lt;key&gt;/&lt;entry path&gt;, and hands the same entries to the reader in-process
 * (getInputStream, getResource, getFile). Entries listed through setAESEncryptedItems are
 * AES-decrypted (AES/ECB/PKCS5Padding with the raw key) as they are read.
 */
public class PageFileServer extends NanoHTTPD {
	/** The end page of a trial book; it is not in the zip (EpubBook adds it to the spine). */
	private static final String BUY_PAGE = "buy.html";
	/**
	 * Served when an entry named buy.html, at the root or in any folder, is absent from the zip;
	 * the relative link then resolves against that page's own URL.
	 */
	private static final String BUY_PAGE_HTML = "<html><head><meta charset=\"utf-8\"/></head><body>"
			+ "<p style=\"text-align:center\"><a href=\"EPUB-ACTION/buy\">Buy</a></p></body></html>";

	private Context context;
	/**
	 * encryptedItems and rawKeys are filled only by setAESEncryptedItems, so a book registered
	 * without it is read as plain zip entries.
	 */
	private HashMap<String, ZipFile> zipFiles = new HashMap<String, ZipFile>();
	private HashMap<String, HashSet<String>> encryptedItems = new HashMap<String, HashSet<String>>();
	private HashMap<String, byte[]> rawKeys = new HashMap<String, byte[]>();

	public PageFileServer(int port, Context context) throws IOException {
		super("127.0.0.1", port);
		this.context = context;
		// Starting in the constructor means an IOException here leaves no server; the true flag
		// makes the server threads daemons.
		start(SOCKET_READ_TIMEOUT, true);
	}

	/**
	 * A second zip under the same key replaces the earlier map entry; only removeFile closes a
	 * zip.
	 */
	public synchronized void addZipFile(ZipFile zipFile, String key) {
		zipFiles.put(key, zipFile);
	}

	public synchronized void removeFile(String key) {
		ZipFile zipFile = zipFiles.remove(key);
		// Cipher data is dropped with the zip so a later book reusing the key does not inherit it;
		// an unknown key changes nothing.
		encryptedItems.remove(key);
		rawKeys.remove(key);
		if (zipFile != null) {
			try {
				zipFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * uris are the CipherReference URIs of META-INF/encryption.xml, relative to the zip root.
	 */
	public synchronized void setAESEncryptedItems(ArrayList<String> uris, byte[] rawKey, String key) {
		HashSet<String> items = new HashSet<String>();
		for (String uri : uris) {
			// Decoding and stripping leading slashes gives the same form openPath looks up, e.g.
			// "%2FOEBPS/ch%201.xhtml" becomes "OEBPS/ch 1.xhtml".
			items.add(entryName(Uri.decode(uri)));
		}
		encryptedItems.put(key, items);
		rawKeys.put(key, rawKey);
	}

	@Override
	public Response serve(IHTTPSession session) {
		String path = session.getUri(); // already decoded
		try {
			InputStream is = openPath(path);
			if (is != null) {
				// Chunked because a decrypted stream's length is not known in advance; any
				// exception from openPath ends in the same 404 as an unknown path.
				return newChunkedResponse(Response.Status.OK, getMimeType(path), is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
	}

	public WebResourceResponse getResource(String url) throws Exception {
		InputStream is = getInputStream(url);
		String mime = getMimeType(new URL(url).getPath());
		String encoding = (mime.startsWith("text/") || mime.indexOf("xml") >= 0) ? "UTF-8" : null;
		return new WebResourceResponse(mime, encoding, is);
	}

	/**
	 * Copies the (decrypted) entry into the cache folder and returns that file.
	 */
	public File getFile(String url) throws Exception {
		String path = Uri.decode(new URL(url).getPath());
		InputStream is = openPath(path);
		if (is == null) {
			throw new FileNotFoundException(url);
		}
		// The key stays as the first folder, e.g. "/book1/OEBPS/a.xhtml" becomes
		// cacheDir/book1/OEBPS/a.xhtml, so equal entry paths of two books do not collide.
		File file = new File(context.getCacheDir(), entryName(path));
		file.getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) > 0) {
				os.write(buffer, 0, n);
			}
		} finally {
			os.close();
			is.close();
		}
		return file;
	}

	public InputStream getInputStream(String url) throws Exception {
		InputStream is = openPath(Uri.decode(new URL(url).getPath()));
		if (is == null) {
			throw new FileNotFoundException(url);
		}
		return is;
	}

	/**
	 * path is "/&lt;key&gt;/&lt;entry path&gt;", decoded. Returns null when there is no such book or entry.
	 */
	private InputStream openPath(String path) throws Exception {
		String name = entryName(path);
		int slash = name.indexOf('/');
		// A path holding only a key, e.g. "/book1", has no slash after stripping and yields null.
		if (slash <= 0) {
			return null;
		}
		String key = name.substring(0, slash);
		String entryName = name.substring(slash + 1);

		ZipFile zipFile;
		HashSet<String> encrypted;
		byte[] rawKey;
		// The three lookups are made together under the lock the mutators hold, so they see one
		// registration; zip reading happens outside the lock.
		synchronized (this) {
			zipFile = zipFiles.get(key);
			encrypted = encryptedItems.get(key);
			rawKey = rawKeys.get(key);
		}
		if (zipFile == null) {
			return null;
		}
		ZipEntry entry = zipFile.getEntry(entryName);
		if (entry == null) {
			if (entryName.equals(BUY_PAGE) || entryName.endsWith("/" + BUY_PAGE)) {
				return new ByteArrayInputStream(BUY_PAGE_HTML.getBytes("UTF-8"));
			}
			return null;
		}
		InputStream is = zipFile.getInputStream(entry);
		if (encrypted != null && encrypted.contains(entryName)) {
			// A new Cipher for each stream, since a Cipher carries state while it decrypts.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rawKey, "AES"));
			is = new CipherInputStream(is, cipher);
		}
		return is;
	}

	private static String entryName(String path) {
		// Strips every leading slash, not only one: "//a/b" gives "a/b".
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	private static String getMimeType(String path) {
		// Lowercased so ".XHTML" matches too; the EPUB and font types are checked before
		// NanoHTTPD's own table.
		String name = path.toLowerCase();
		if (name.endsWith(".xhtml") || name.endsWith(".xht")) {
			return "application/xhtml+xml";
		} else if (name.endsWith(".ncx")) {
			return "application/x-dtbncx+xml";
		} else if (name.endsWith(".opf")) {
			return "application/oebps-package+xml";
		} else if (name.endsWith(".ttf")) {
			return "font/ttf";
		} else if (name.endsWith(".otf")) {
			return "font/otf";
		}
		return getMimeTypeForFile(name);
	}
}
