/*
 * Sends one file as a multipart/form-data POST and returns the body of a 200 answer as a string,
 * or null for any other status or an I/O error. The body is written by hand: a boundary line, the
 * part headers naming the file, the raw bytes, then the closing boundary. The connection is
 * disconnected whatever the outcome.
 */
package com.ralritia.books.tool;

import com.ralritia.books.utils.HttpClientUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * 上传文件：以multipart/form-data方式POST，文件放在表单字段"file"里
 */
public class UploadUtil {
	private static final int TIME_OUT = 10 * 1000; // 超时时间
	private static final String CHARSET = "utf-8";
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	/**
	 * 上传文件到服务器
	 * @param file 要上传的文件
	 * @param requestURL 请求地址
	 * @return 服务器返回的内容，失败时返回null
	 */
	public static String uploadFile(File file, String requestURL) {
		// A random UUID serves as the boundary, so it is unlikely to occur inside the file's
		// bytes.
		String BOUNDARY = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try {
			// toServer may swap the scheme and host for the configured server before connecting.
			URL url = new URL(HttpClientUtils.toServer(requestURL));
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			StringBuffer sb = new StringBuffer();
			sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
					.append(file.getName()).append("\"").append(LINE_END);
			sb.append("Content-Type: application/octet-stream").append(LINE_END);
			// The empty line ends the part headers; the file bytes start right after it.
			sb.append(LINE_END);
			dos.write(sb.toString().getBytes(CHARSET));
			InputStream is = new FileInputStream(file);
			byte[] bytes = new byte[1024];
			int len;
			while ((len = is.read(bytes)) != -1) {
				dos.write(bytes, 0, len);
			}
			is.close();
			dos.write(LINE_END.getBytes(CHARSET));
			// The closing boundary carries a trailing "--", which tells the server no more parts
			// follow.
			dos.write((PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes(CHARSET));
			dos.flush();
			dos.close();

			int res = conn.getResponseCode();
			if (res == HttpURLConnection.HTTP_OK) {
				return StreamUtils.readFromStream(conn.getInputStream());
			}
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
