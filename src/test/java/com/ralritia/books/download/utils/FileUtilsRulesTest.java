/*
 * Checks three steps of the download path directly, with no activity around them.
 * FileEncryptAndDecrypt encrypts a book in place and decrypts it to a separate file,
 * CommonUtil.newUnzip opens a zip built with a zip4j password, and DownloadTask hands progress to
 * its listener. Files live in a JUnit TemporaryFolder that is removed after each test.
 */
package com.ralritia.books.download.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralritia.books.utils.CommonUtil;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The file rules of the download path: the stored book's encryption as the shelf reads it, the
 * password unzip of a downloaded book, and a task's progress reaching its listener.
 */
public class FileUtilsRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void encryptedBookCarriesShelfMarkerAndDecryptsToOriginal() throws Exception {
		byte[] original = "<html><body>Chapter 1: a book's text.</body></html>".getBytes("UTF-8");
		File book = tmp.newFile("book.epub");
		Files.write(book.toPath(), original);

		// LoadFileUtils' call
		FileEncryptAndDecrypt.encrypt(book.getPath(), "FILE_KEY_PLACEHOLDER");
		byte[] stored = Files.readAllBytes(book.toPath());
		assertFalse(new String(stored, "UTF-8").contains("Chapter 1"));

		// BookShelfActivity's check and call
		assertEquals("docldm", FileEncryptAndDecrypt.readFileLastByte(book.getPath(), 6));
		String dest = new File(tmp.getRoot(), "files/books/book.act").getPath();
		// decrypt is given the same length of six, writes the plain text to dest, and returns that
		// path.
		String opened = FileEncryptAndDecrypt.decrypt(book.getPath(), dest, 6);
		assertEquals(dest, opened);
		assertArrayEquals(original, Files.readAllBytes(new File(opened).toPath()));
		// the stored copy stays encrypted
		assertArrayEquals(stored, Files.readAllBytes(book.toPath()));
	}

	@Test
	public void newUnzipOpensPasswordZip() throws Exception {
		File epub = tmp.newFile("x.epub");
		Files.write(epub.toPath(), "epub content".getBytes("UTF-8"));
		File zip = new File(tmp.getRoot(), "download.zip");
		ZipParameters params = new ZipParameters();
		params.setEncryptFiles(true);
		params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		params.setFileNameInZip("book/x.epub");
		// The same password is used for creating the zip and for unzipping it; the entry keeps its
		// "book/" folder under destDir.
		ZipFile zipFile = new ZipFile(zip, "ZIP_PASSWORD_PREFIX_[42]".toCharArray());
		zipFile.addFile(epub, params);
		zipFile.close();

		String destDir = new File(tmp.getRoot(), "424Title").getPath();
		CommonUtil.newUnzip(zip, destDir, "ZIP_PASSWORD_PREFIX_[42]");
		assertEquals("epub content",
				new String(Files.readAllBytes(new File(destDir, "book/x.epub").toPath()), "UTF-8"));
	}

	@Test
	public void downloadProgressReachesListener() {
		DownloadTask task = new DownloadTask(null, "Title", "http://example/book.zip", "http://example/c.jpg",
				"Author", "42", "4", "2048");
		final List<long[]> seen = new ArrayList<long[]>();
		task.setOnDownLoadStats(new DownloadTask.OnDownloadStats() {
			@Override
			public void onDownloadStatsProgressChange(long fileSize, long downloadedSize) {
				seen.add(new long[] { fileSize, downloadedSize });
			}
		});
		// The listener sees one report from the progress change and a second, equal one from
		// invalidate(), which repeats the last sizes.
		task.onProgressChange(2048, 512);
		task.invalidate();
		assertEquals(2, seen.size());
		assertArrayEquals(new long[] { 2048, 512 }, seen.get(0));
		assertArrayEquals(new long[] { 2048, 512 }, seen.get(1));
	}
}
