// Part of the stand-in bookstore server (stubs/server): the files it serves, made from the data (covers, EPUBs in zips, the APK).
package bookserver;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

/**
 * Files under /files/: cover/ID.png, banner/N.png, avatar/NAME, book/ID.zip (the e-book: book/NAME.epub, or book/NAME.pdf
 * for a PDF edition, inside a zip encrypted with the password "ZIP_PASSWORD_PREFIX_[ID]"), sample/ID.zip (book/NAME.epub
 * with the first chapter, no password) and update.apk. Made on first use and kept, so that a resumed download gets the same
 * bytes.
 */
public class BookFiles {
	public static class FileData {
		public final String contentType;
		public final byte[] bytes;

		FileData(String contentType, byte[] bytes) {
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	static {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true"); // covers are drawn with no display
		}
	}

	private final Data data;
	private final Map<String, FileData> made = new HashMap<>();

	BookFiles(Data data) {
		this.data = data;
	}

	static String coverUrl(String base, String bookId) {
		return base + "/files/cover/" + bookId + ".png";
	}

	static String zipUrl(String base, String bookId) {
		return base + "/files/book/" + bookId + ".zip";
	}

	static String sampleUrl(String base, String bookId) {
		return base + "/files/sample/" + bookId + ".zip";
	}

	/** The password the app unzips a bought book with. */
	public static String zipPassword(String bookId) {
		return "ZIP_PASSWORD_PREFIX_[" + bookId + "]";
	}

	/** The file's name inside the zips: the title with anything but letters and digits made "_". */
	public static String epubName(Data.Book b) {
		return b.title.replaceAll("[^A-Za-z0-9]+", "_") + ".epub";
	}

	/** The file at a path below /files/, or null. */
	public FileData get(String path) throws IOException {
		synchronized (data) { // one lock for all state, the files made included
			FileData f = made.get(path);
			if (f != null) {
				return f;
			}
			String[] parts = path.split("/");
			String kind = parts[0];
			String id = parts.length > 1 ? parts[1].replaceFirst("\\.[A-Za-z]+$", "") : "";
			if (kind.equals("cover") && data.book(id) != null) {
				f = new FileData("image/png", png(150, 200, colour(data.book(id).color, id)));
			} else if (kind.equals("banner") && id.matches("\\d+") && Integer.parseInt(id) < data.banners.size()) {
				f = new FileData("image/png", png(480, 160, colour(data.banners.get(Integer.parseInt(id)).color, id)));
			} else if (kind.equals("avatar") && parts.length > 1 && data.avatars.containsKey(parts[1])) {
				BookServer.Upload u = data.avatars.get(parts[1]);
				return new FileData(u.contentType, u.bytes);
			} else if (kind.equals("book") && data.book(id) != null && data.book(id).epub != null && data.book(id).epub.file) {
				f = new FileData("application/zip", bookZip(data.book(id)));
			} else if (kind.equals("sample") && data.book(id) != null && data.book(id).epub != null && data.book(id).epub.sample) {
				f = new FileData("application/zip", sampleZip(data.book(id)));
			} else if (path.equals("update.apk")) {
				f = new FileData("application/vnd.android.package-archive", apk());
			}
			if (f != null) {
				made.put(path, f);
			}
			return f;
		}
	}

	/** The size of a book's zip in bytes. */
	public long bookZipSize(String bookId) throws IOException {
		FileData f = get("book/" + bookId + ".zip");
		return f == null ? 0 : f.bytes.length;
	}

	public long sampleZipSize(String bookId) throws IOException {
		FileData f = get("sample/" + bookId + ".zip");
		return f == null ? 0 : f.bytes.length;
	}

	private static Color colour(String hex, String seed) {
		if (hex != null && hex.matches("#[0-9a-fA-F]{6}")) {
			return new Color(Integer.parseInt(hex.substring(1), 16));
		}
		return new Color(Color.HSBtoRGB((seed.hashCode() & 0xff) / 255f, 0.5f, 0.7f));
	}

	private static byte[] png(int w, int h, Color c) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	private byte[] bookZip(Data.Book b) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos, zipPassword(b.id).toCharArray())) {
			ZipParameters dir = new ZipParameters();
			dir.setFileNameInZip("book/");
			zos.putNextEntry(dir);
			zos.closeEntry();
			ZipParameters p = new ZipParameters();
			p.setCompressionMethod(CompressionMethod.DEFLATE);
			p.setEncryptFiles(true);
			p.setEncryptionMethod(EncryptionMethod.AES);
			p.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
			p.setFileNameInZip("book/" + (b.epub.pdf ? epubName(b).replaceFirst("epub$", "pdf") : epubName(b)));
			zos.putNextEntry(p);
			zos.write(b.epub.pdf ? pdf(b) : epub(b, b.chapters));
			zos.closeEntry();
		}
		return bos.toByteArray();
	}

	private byte[] sampleZip(Data.Book b) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(bos)) {
			zos.putNextEntry(new ZipEntry("book/"));
			zos.closeEntry();
			zos.putNextEntry(new ZipEntry("book/" + epubName(b)));
			zos.write(epub(b, b.chapters.subList(0, Math.min(1, b.chapters.size()))));
			zos.closeEntry();
		}
		return bos.toByteArray();
	}

	/** An EPUB 2 of the given chapters: mimetype, container.xml, OPF (title, language, manifest, spine, guide), NCX, XHTML. */
	static byte[] epub(Data.Book b, List<Data.Chapter> chapters) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(bos)) {
			byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry m = new ZipEntry("mimetype");
			m.setMethod(ZipEntry.STORED);
			m.setSize(mime.length);
			CRC32 crc = new CRC32();
			crc.update(mime);
			m.setCrc(crc.getValue());
			zos.putNextEntry(m);
			zos.write(mime);
			zos.closeEntry();
			put(zos, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
					+ "</container>\n");
			String uid = "urn:bookstore:" + b.id;
			StringBuilder manifest = new StringBuilder("<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n");
			StringBuilder spine = new StringBuilder();
			StringBuilder guide = new StringBuilder();
			StringBuilder nav = new StringBuilder();
			for (int i = 0; i < chapters.size(); i++) {
				Data.Chapter c = chapters.get(i);
				String id = "chapter" + (i + 1);
				String href = id + ".xhtml";
				manifest.append("<item id=\"").append(id).append("\" href=\"").append(href).append("\" media-type=\"application/xhtml+xml\"/>\n");
				spine.append("<itemref idref=\"").append(id).append("\"/>\n");
				guide.append("<reference type=\"").append(i == 0 ? "text" : "other.chapter").append("\" title=\"").append(esc(c.title))
						.append("\" href=\"").append(href).append("\"/>\n");
				nav.append("<navPoint id=\"navPoint-").append(i + 1).append("\" playOrder=\"").append(i + 1).append("\">")
						.append("<navLabel><text>").append(esc(c.title)).append("</text></navLabel>")
						.append("<content src=\"").append(href).append("\"/></navPoint>\n");
				StringBuilder body = new StringBuilder();
				for (String para : c.text.split("\n")) {
					if (!para.trim().isEmpty()) {
						body.append("<p>").append(esc(para.trim())).append("</p>\n");
					}
				}
				put(zos, "OEBPS/" + href, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
						+ "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"" + esc(b.language) + "\">\n"
						+ "<head><title>" + esc(c.title) + "</title></head>\n"
						+ "<body>\n<h2>" + esc(c.title) + "</h2>\n" + body + "</body>\n</html>\n");
			}
			put(zos, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"BookId\">\n"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">\n"
					+ "<dc:title>" + esc(b.title) + "</dc:title>\n"
					+ "<dc:creator>" + esc(b.author) + "</dc:creator>\n"
					+ "<dc:language>" + esc(b.language) + "</dc:language>\n"
					+ "<dc:identifier id=\"BookId\">" + uid + "</dc:identifier>\n"
					+ "</metadata>\n"
					+ "<manifest>\n" + manifest + "</manifest>\n"
					+ "<spine toc=\"ncx\">\n" + spine + "</spine>\n"
					+ "<guide>\n" + guide + "</guide>\n"
					+ "</package>\n");
			put(zos, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n"
					+ "<head><meta name=\"dtb:uid\" content=\"" + uid + "\"/><meta name=\"dtb:depth\" content=\"1\"/></head>\n"
					+ "<docTitle><text>" + esc(b.title) + "</text></docTitle>\n"
					+ "<navMap>\n" + nav + "</navMap>\n"
					+ "</ncx>\n");
		}
		return bos.toByteArray();
	}

	/** A PDF 1.4 of the book: a page per chapter with its title and paragraphs in Helvetica, and the xref table. */
	static byte[] pdf(Data.Book b) {
		List<String> objects = new ArrayList<>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add(""); // the page tree, once the pages are known
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		StringBuilder kids = new StringBuilder();
		for (Data.Chapter c : b.chapters) {
			StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 50 790 Td (").append(pdfText(c.title)).append(") Tj");
			for (String para : c.text.split("\n")) {
				text.append(" T* (").append(pdfText(para.trim())).append(") Tj");
			}
			text.append(" ET");
			objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ objects.size() + " 0 R >>");
			kids.append(objects.size()).append(" 0 R ");
		}
		objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + b.chapters.size() + " >>");
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.size(); i++) {
			xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** Text for a PDF string: printable ASCII, with backslash and parentheses escaped. */
	private static String pdfText(String s) {
		return s.replaceAll("[^\\x20-\\x7e]", "?").replaceAll("([\\\\()])", "\\\\$1");
	}

	private static void put(java.util.zip.ZipOutputStream zos, String name, String text) throws IOException {
		zos.putNextEntry(new ZipEntry(name));
		zos.write(text.getBytes(StandardCharsets.UTF_8));
		zos.closeEntry();
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The "update": a small zip that is no APK of the app, so the app's package check turns it down. */
	private byte[] apk() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(bos)) {
			put(zos, "README.txt", "Stand-in update package for version " + data.update.versionNumber + ".\n"
					+ "It is not an APK of the app, so the app's package check rejects it.\n");
		}
		return bos.toByteArray();
	}
}
