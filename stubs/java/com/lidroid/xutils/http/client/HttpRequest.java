/*
 * Stand-in for xUtils 2's com.lidroid.xutils.http.client.HttpRequest (the library is served by no
 * registry): only its HttpMethod enum is used, to pick the method of HttpUtils.send.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
