/*
 * Stand-in for the PayPal Android SDK's com.paypal.android.sdk.payments.PaymentActivity (the SDK
 * is served by no registry). This is a billing service, so the stand-in answers unpaid: it ends at
 * once with RESULT_CANCELED. Only a test's own call to answerPaidForTest(true) makes the next run
 * answer paid: RESULT_OK with a PaymentConfirmation whose response id is a fresh "PAY-" id.
 * Nothing in the app or the stubs calls answerPaidForTest.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public final class PaymentActivity extends Activity {
	public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
	public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
	public static final int RESULT_EXTRAS_INVALID = 2;

	private static boolean answerPaid;

	/** For tests only: with true, the next run of this activity answers paid (once). */
	public static void answerPaidForTest(boolean paid) {
		answerPaid = paid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (answerPaid) {
			answerPaid = false;
			PaymentConfirmation confirmation = new PaymentConfirmation("PAY-" + UUID.randomUUID(), "approved");
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, confirmation));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
