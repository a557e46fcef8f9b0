/*
 * Stand-in for the PayPal Android SDK's com.paypal.android.sdk.payments.PaymentConfirmation (the
 * SDK is served by no registry): the result of a paid PaymentActivity run, with the payment id
 * and state under "response"; Parcelable, since it travels back in the result Intent.
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentConfirmation implements Parcelable {
	private final String paymentId;
	private final String state;

	PaymentConfirmation(String paymentId, String state) {
		this.paymentId = paymentId;
		this.state = state;
	}

	public JSONObject toJSONObject() {
		try {
			JSONObject response = new JSONObject();
			response.put("id", paymentId);
			response.put("state", state);
			JSONObject json = new JSONObject();
			json.put("response", response);
			json.put("response_type", "payment");
			return json;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(paymentId);
		dest.writeString(state);
	}

	public static final Parcelable.Creator<PaymentConfirmation> CREATOR = new Parcelable.Creator<PaymentConfirmation>() {
		public PaymentConfirmation createFromParcel(Parcel in) {
			return new PaymentConfirmation(in.readString(), in.readString());
		}

		public PaymentConfirmation[] newArray(int size) {
			return new PaymentConfirmation[size];
		}
	};
}
