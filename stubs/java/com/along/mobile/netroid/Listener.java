/*
 * Stand-in for Netroid's com.along.mobile.netroid.Listener (the library is served by no registry):
 * the callbacks of a request, all called on the main thread in the order onPreExecute,
 * onProgressChange (repeatedly), onSuccess or onError, onFinish.
 */
package com.along.mobile.netroid;

public abstract class Listener<T> {

	public void onPreExecute() {
	}

	public abstract void onSuccess(T response);

	public void onError(NetroidError error) {
	}

	public void onFinish() {
	}

	public void onProgressChange(long fileSize, long downloadedSize) {
	}
}
