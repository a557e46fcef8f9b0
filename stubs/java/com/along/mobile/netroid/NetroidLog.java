/*
 * Stand-in for Netroid's com.along.mobile.netroid.NetroidLog (the library is served by no
 * registry): logs through android.util.Log under the tag "Netroid".
 */
package com.along.mobile.netroid;

import android.util.Log;

public class NetroidLog {

	public static void e(String msg) {
		Log.e("Netroid", String.valueOf(msg));
	}
}
