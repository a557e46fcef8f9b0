package com.ralritia.books.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 网络请求工具，所有接口都用表单POST
 */
public class HttpClientUtils {
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * POST请求，请求地址先经过toServer
	 */
	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(toServer(url), params, responseHandler);
	}

	/**
	 * The server setting. With the Java system property "bookstore.server" set (for example
	 * http://127.0.0.1:8123), the scheme and host[:port] of url are replaced by it and the path,
	 * query and fragment are kept. Unset, url is returned as it is.
	 */
	public static String toServer(String url) {
		String server = System.getProperty("bookstore.server");
		if (server == null || server.length() == 0 || url == null) {
			return url;
		}
		return url.replaceFirst("^[a-zA-Z]+://[^/?#]*", server);
	}
}
