/*
 * Stand-in for Umeng push's com.umeng.message.PushAgent (the SDK is served by no registry): the
 * app's push set-up calls, which do nothing here.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
	private static final PushAgent INSTANCE = new PushAgent();

	public static PushAgent getInstance(Context context) {
		return INSTANCE;
	}

	public void enable() {
	}

	public void setNotificationPlaySound(int mode) {
	}

	public void onAppStart() {
	}
}
