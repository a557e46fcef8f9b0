/*
 * Reads a stream to its end into memory, 1 KB at a time, then decodes all the bytes at once as
 * UTF-8, so a character split across two reads still decodes whole.
 */
package com.ralritia.books.tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流的工具类
 */
public class StreamUtils {

	/**
	 * 把输入流读成字符串（UTF-8），读完后关闭流
	 */
	public static String readFromStream(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		is.close();
		String result = baos.toString("UTF-8");
		baos.close();
		return result;
	}
}
