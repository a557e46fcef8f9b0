/*
 * Stand-in for xUtils 2's com.lidroid.xutils.http.RequestParams (the library is served by no
 * registry): the body parameters of a POST, sent form-urlencoded in UTF-8 by HttpUtils.
 */
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
	private final List<String[]> bodyParams = new ArrayList<String[]>();

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}

	/** The body as name=value pairs joined by '&', both URL-encoded in UTF-8. */
	public String toFormBody() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (String[] p : bodyParams) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=');
			if (p[1] != null) sb.append(URLEncoder.encode(p[1], "UTF-8"));
		}
		return sb.toString();
	}
}
