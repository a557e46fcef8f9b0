/*
 * Shows an order summary taken from intent extras and runs a PayPal sale for it. onCreate fills
 * the views, builds item_number and starts PayPalService. The pay button launches PaymentActivity
 * for orderTotal in USD. onActivityResult takes the PayPal payment id from the confirmation's
 * response.id and posts it with item_number to the verification endpoint, and ParseData reports
 * the server's code as a toast. The service is stopped in onDestroy.
 */
package com.ralritia.books.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.PayaplState;
import com.ralritia.books.bean.PaypalNotify;
import com.ralritia.books.utils.HttpClientUtils;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_product_name, tv_product_price, tv_orderNum, tv_orderPayment;
	private Button btn_okpayment, btn_cancel;
	/**
	 * Passed straight to BigDecimal, so the extra must be a plain decimal string such as "12.50".
	 */
	private String orderTotal;
	private String orderNum, orderId;
	private PaypalNotify paypalnotify;
	/**
	 * item_number is "<orderId>_<orderNum>"; id_2 is the payment id returned by PayPal.
	 */
	private String item_number, id_2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setConView(R.layout.ebooks_activity_payment, R.layout.ebooks_activity_payment_ar);

		tv_product_name = (TextView) findViewById(R.id.tv_product_name);
		tv_product_price = (TextView) findViewById(R.id.tv_product_price);
		tv_orderNum = (TextView) findViewById(R.id.tv_orderNum);
		tv_orderPayment = (TextView) findViewById(R.id.tv_orderPayment);
		btn_okpayment = (Button) findViewById(R.id.btn_okpayment);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_okpayment.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		// Must run before any payment, since it sets orderTotal and item_number.
		initdata();
		Intent intent = new Intent(this, PayPalService.class);
		intent.setPackage(MainApplication.getContext().getPackageName());
		intent.putExtra("com.paypal.android.sdk.paypalConfiguration", MainApplication.config);
		startService(intent);
	}

	private void initdata() {
		String orderItemName = getIntent().getStringExtra("orderItemName");
		orderTotal = getIntent().getStringExtra("orderTotal");
		orderNum = getIntent().getStringExtra("orderNum");
		orderId = getIntent().getStringExtra("orderId");
		// E.g. orderId "15" and orderNum "A100" give "15_A100"; an absent extra becomes the text
		// "null".
		item_number = orderId + "_" + orderNum;
		String orderPayment = getIntent().getStringExtra("orderPayment");
		tv_product_name.setText(orderItemName);
		tv_product_price.setText("$" + orderTotal);
		tv_orderNum.setText(orderNum);
		tv_orderPayment.setText(orderPayment);
	}

	// 请求支付完成通知
	private void initOrderData(String item_number, String id) {
		RequestParams params = new RequestParams();
		String URL = "https://shop.example/interface/androidAppPayPalVerifyPayment.jspx";
		params.put("item_number", item_number);
		params.put("id", id);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Only status 200 is parsed; any other status counts as a failed order.
				if (statusCode == 200) {
					String result = new String(response);
					
					ParseData(result);
				} else {
					Toast.makeText(getApplicationContext(), R.string.caeate_order_faild, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(getApplicationContext(), R.string.caeate_order_faild, Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		});
	}

	private void ParseData(String result) {
		if (result != null && result.length() >= 3) {
			Gson gson = new Gson();
			PayaplState state = gson.fromJson(result, PayaplState.class);
			// Only the code "failed" is reported as failure; every other code shows "success".
			if (state.getCode().equals("failed")) {
				Toast.makeText(MainApplication.getContext(), "item_number is not null,id is not null", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(MainApplication.getContext(), "success", Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.btn_okpayment) {
			// PayPal支付
			paypalNotify();
		} else if (viewId == R.id.btn_cancel) {
			
			finish();
		}
	}

	// Paypal支付
	private void paypalNotify() {
		// The amount is fixed to USD with the app name as the item description; the sale intent
		// asks PayPal for immediate payment. Request code 0 is not checked in onActivityResult.
		PayPalPayment payment = new PayPalPayment(new BigDecimal(orderTotal), "USD", getString(R.string.app_name),
				PayPalPayment.PAYMENT_INTENT_SALE);
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
			if (confirm != null) {
				try {
					// The confirmation is round-tripped through its JSON text so the id can be
					// read from the nested "response" object.
					JSONObject object = new JSONObject(confirm.toJSONObject().toString());
					id_2 = object.getJSONObject("response").getString("id");// 得到paypal返回的支付id
					
					
					// Verification is sent only when the id was read; a JSONException skips it,
					// but the logging below still runs.
					initOrderData(item_number, id_2);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					// toString(4) pretty-prints the confirmation with four-space indentation.
					Log.i("paymentExample", confirm.toJSONObject().toString(4));
					Toast.makeText(getApplicationContext(), "PaymentConfirmation info received from PayPal",
							Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
				}
			}

		} else if (resultCode == Activity.RESULT_CANCELED)

		{
			Log.i("paymentExample", "The user canceled.");
		} else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
			Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
		}
	}

	@Override
	public void onDestroy() {
		// The service started in onCreate is stopped before the activity is torn down.
		stopService(new Intent(this, PayPalService.class));
		super.onDestroy();
	}

}
