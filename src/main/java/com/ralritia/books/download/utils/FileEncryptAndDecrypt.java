/*
 * Hides a downloaded book by XOR-ing every byte with a repeating key and appending a trailer, then
 * restores it from that trailer. encrypt rewrites the file in place through a .tmp copy.
 * readFileLastByte reads the tail so a caller can test for the marker. decrypt reads the key back
 * from the trailer and writes the plain content to a separate file, leaving the encrypted one as
 * it is.
 */
package com.ralritia.books.download.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 下载的书的加密和解密。
 * 加密后的文件：[原内容逐字节与密钥异或][密钥][密钥长度，4字节][标记"docldm"]。
 * 书架读到文件最后6个字节是"docldm"时才解密；解密去掉末尾标记，取出密钥，把内容还原到另一个文件，原文件保持加密。
 */
public class FileEncryptAndDecrypt {
	/** 加密文件末尾的标记 */
	private static final String MARKER = "docldm";

	/**
	 * 加密文件（在原位置替换）
	 * @param filePath 文件路径
	 * @param key 密钥
	 */
	public static void encrypt(String filePath, String key) throws IOException {
		byte[] keyBytes = key.getBytes("UTF-8");
		File src = new File(filePath);
		File temp = new File(filePath + ".tmp");
		InputStream in = new BufferedInputStream(new FileInputStream(src));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		long index = 0;
		int b;
		while ((b = in.read()) != -1) {
			// Cycles the key: with a 2-byte key, content byte 3 is XOR-ed with keyBytes[3 % 2] =
			// keyBytes[1]. XOR-ing again with the same key byte restores the original.
			out.write(b ^ keyBytes[(int) (index % keyBytes.length)]);
			index++;
		}
		in.close();
		out.write(keyBytes);
		// writeInt stores the length as 4 big-endian bytes, the form RandomAccessFile.readInt in
		// decrypt reads back.
		out.writeInt(keyBytes.length);
		out.write(MARKER.getBytes("UTF-8"));
		out.close();
		src.delete();
		temp.renameTo(src);
	}

	/**
	 * 解密文件
	 * @param filePath 加密的文件
	 * @param destPath 解密后的文件
	 * @param n 末尾标记的字节数
	 * @return 解密后的文件路径
	 */
	public static String decrypt(String filePath, String destPath, int n) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(filePath, "r");
		long length = raf.length();
		// 标记前面4个字节是密钥长度，再前面是密钥
		raf.seek(length - n - 4);
		int keyLength = raf.readInt();
		// Example: a 100-byte file with n = 6 and a 2-byte key has the length field at 90, the key
		// at 88 and 89, and 88 content bytes.
		long contentLength = length - n - 4 - keyLength;
		byte[] keyBytes = new byte[keyLength];
		raf.seek(contentLength);
		raf.readFully(keyBytes);
		raf.close();

		File dest = new File(destPath);
		File parent = dest.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		InputStream in = new BufferedInputStream(new FileInputStream(filePath));
		OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
		for (long index = 0; index < contentLength; index++) {
			int b = in.read();
			out.write(b ^ keyBytes[(int) (index % keyLength)]);
		}
		in.close();
		out.close();
		return destPath;
	}

	/**
	 * 读取文件最后n个字节
	 * @return 最后n个字节组成的字符串
	 */
	public static String readFileLastByte(String filePath, int n) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(filePath, "r");
		long length = raf.length();
		// A file shorter than n is read whole: length 4 and n 6 give start 0 and a 4-byte string.
		long start = length > n ? length - n : 0;
		byte[] bytes = new byte[(int) (length - start)];
		raf.seek(start);
		raf.readFully(bytes);
		raf.close();
		return new String(bytes, "UTF-8");
	}
}
