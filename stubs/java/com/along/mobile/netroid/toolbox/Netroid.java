/*
 * Stand-in for Netroid's com.along.mobile.netroid.toolbox.Netroid (the library is served by no
 * registry): makes the RequestQueue, with Netroid's default of 4 network threads.
 */
package com.along.mobile.netroid.toolbox;

import android.content.Context;

import com.along.mobile.netroid.RequestQueue;

public class Netroid {

	/** diskCache stands for Netroid's DiskCache; the only caller passes null, and nothing is cached. */
	public static RequestQueue newRequestQueue(Context context, Object diskCache) {
		return new RequestQueue(4);
	}
}
