/*
 * Stand-in for xUtils 2's com.lidroid.xutils.exception.HttpException (the library is served by no
 * registry): the error handed to RequestCallBack.onFailure when a request fails.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
}
