/*
 * Extracts every entry of an unencrypted zip under destDir, rebuilding its folders, by copying
 * each entry's stream in 4 KB chunks. Errors are printed rather than thrown, so the caller cannot
 * tell a failed or partial extraction from a finished one. The zip is closed whenever it was
 * opened.
 */
package com.ralritia.books.download.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压没有密码的zip文件（试读文件）
 */
public class ZipUtils {

	/**
	 * 把zip文件解压到目录destDir，保留zip中的目录结构
	 */
	public static void fileUnZip(String zipPath, String destDir) {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File outFile = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					outFile.mkdirs();
					continue;
				}
				// Entries need not list their folders first, so the parent directory is created
				// before each file is written.
				File parent = outFile.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.close();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
