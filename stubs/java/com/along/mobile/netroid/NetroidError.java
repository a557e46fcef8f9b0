/*
 * Stand-in for Netroid's com.along.mobile.netroid.NetroidError (the library is served by no
 * registry): the error handed to Listener.onError.
 */
package com.along.mobile.netroid;

public class NetroidError extends Exception {

	public NetroidError(String exceptionMessage) {
		super(exceptionMessage);
	}

	public NetroidError(Throwable cause) {
		super(cause);
	}
}
