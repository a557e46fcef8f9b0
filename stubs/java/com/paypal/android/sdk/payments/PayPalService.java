/*
 * Stand-in for the PayPal Android SDK's com.paypal.android.sdk.payments.PayPalService (the SDK is
 * served by no registry): the app starts and stops it with its configuration; it does nothing.
 */
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class PayPalService extends Service {
	public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
