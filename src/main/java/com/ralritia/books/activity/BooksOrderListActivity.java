/*
 * Shows one order's number, payment method, item name, item price, freight and their sum, all
 * taken from intent extras, and then sends that sum in US dollars to the PayPal SDK's
 * PaymentActivity as a sale. When PayPal comes back with RESULT_OK and a confirmation, the payment
 * id from its "response" object is posted to the verify endpoint together with item_number. The
 * server's code in that answer decides which toast is shown. The PayPalService is stopped when
 * this activity is destroyed.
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

/***
 * PayPal 订单付款页面
 */
public class BooksOrderListActivity extends  BaseActivity implements View.OnClickListener{
	private TextView tv_orderNum;
	private TextView tv_product_name;
	private TextView tv_product_price;
	private TextView tv_orderPayment;
	private TextView product_price;
	private TextView tv_product_yufei;
	private Button btn_cancel;
	private Button btn_okpayment;
	private String orderNumber;
	private String orderId;
	private String freightStr;
	private String priceStr;
	private String payment;
	/**
	 * Price plus freight, computed once in initView; both the shown total and the PayPal amount
	 * come from it.
	 */
	private BigDecimal total;
	private String item_number;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		setConView(R.layout.books_activity_payment,R.layout.books_activity_payment_ar);
		initView();
		initClick();
	}
	private void initView() {
		/**
		 * 订单号，商品名称，价格，运费
		 */
		tv_orderNum =(TextView) findViewById(R.id.tv_orderNum);
		tv_product_name =(TextView) findViewById(R.id.tv_product_name);
		tv_product_price =(TextView) findViewById(R.id.tv_product_price);
		tv_orderPayment =(TextView) findViewById(R.id.tv_orderPayment);
		product_price =(TextView) findViewById(R.id.product_price);
		tv_product_yufei =(TextView) findViewById(R.id.tv_product_yufei);
		btn_cancel=(Button) findViewById(R.id.btn_cancel);
		btn_okpayment=(Button) findViewById(R.id.btn_okpayment);
		orderId = getIntent().getStringExtra("orderId");
		orderNumber = getIntent().getStringExtra("orderNumber");
		// Identifies the order to the verify endpoint, e.g. orderId "12" and orderNumber "A7" give
		// "12_A7"; a missing extra becomes the text "null" in that string.
		item_number = orderId+"_"+orderNumber;
		tv_orderNum.setText(orderNumber);
		payment = getIntent().getStringExtra("payment");
		tv_orderPayment.setText(payment);
		priceStr = getIntent().getStringExtra("total");
		freightStr = getIntent().getStringExtra("freightStr");
		// BigDecimal adds exactly and keeps scale, so "9.90" plus "2.10" gives 12.00 and the label
		// reads "$12.00"; a null or non-numeric extra throws here and onCreate does not finish.
		BigDecimal price = new BigDecimal(priceStr);
		BigDecimal freight = new BigDecimal(freightStr);
		total = price.add(freight);
		tv_product_price.setText("$"+total);
		/***
		 * 商品名称
		 */
		String name = getIntent().getStringExtra("trade_name");
		tv_product_name.setText(name);
		product_price.setText("$"+priceStr);
		tv_product_yufei.setText("$"+freightStr);
	}
	private void initClick() {
		btn_cancel.setOnClickListener(this);
		btn_okpayment.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_cancel) {
			finish();
		} else if (id == R.id.btn_okpayment) {
			paypalNotify();
		}
	}
	private void paypalNotify(){
		// The total goes through its string form into a new BigDecimal, so PayPal is asked for
		// exactly the amount shown; the app name is the item description and PAYMENT_INTENT_SALE
		// asks for an immediate sale.
		PayPalPayment payment = new PayPalPayment(new BigDecimal("" + total), "USD", getString(R.string.app_name),
				PayPalPayment.PAYMENT_INTENT_SALE);
		Intent intent = new Intent(this,
				PaymentActivity.class);
		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
		// Request code 0; onActivityResult does not check it and branches on resultCode alone.
		startActivityForResult(intent, 0);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			PaymentConfirmation confirm = data
					.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
			if (confirm != null) {
				/**
				 * 得到id
				 */
				try {
					// The confirmation is serialised and parsed again so that the "id" inside
					// "response" can be read; if either key is missing, JSONException skips the
					// verify request and only the stack trace is printed.
					JSONObject jssend = new JSONObject(
							confirm.toJSONObject().toString());  
					JSONObject params=jssend.getJSONObject("response");
					String id = params.getString("id");
					initOrderData(item_number,id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This runs whether or not the verify request was sent: it logs the confirmation
				// with four-space indentation and shows the received message.
				try {
					Log.i("paymentExample", confirm.toJSONObject().toString(4));
					Toast.makeText(
							getApplicationContext(),
							MainApplication.getContext().getString(R.string.paymentconfirmation_info_received_from_paypal), 
							Toast.LENGTH_LONG)
							.show();
				} catch (JSONException e) {
					Log.e("paymentExample",
							"an extremely unlikely failure occurred: ", e);
				}
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancel or invalid extras is only logged; the page stays open, so the pay button
			// can be pressed again.
			Log.i("paymentExample", "The user canceled.");
		} else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
			Log.i("paymentExample",
					"An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
		}
	}

	@Override
	public void onDestroy() {
		// Stops the PayPal service before the activity goes; stopService has no effect if the
		// service is not running.
		stopService(new Intent(this, PayPalService.class));
		super.onDestroy();
	}
	/**
	 * 访问paypal付款验证接口
	 */
	private void initOrderData(String item_number,String id) {
		RequestParams params = new RequestParams();
		String URL  = "https://store-api.example/interface/androidAppPayPalVerifyPayment.jspx";
		params.put("item_number", item_number);
		params.put("id", id);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				// Any status other than 200 that reaches onSuccess shows the same failure text as
				// a network failure.
				if (statusCode == 200) {
					String result = new String(responseBody);
					ParseData(result);
				}else{
					Toast.makeText(getApplicationContext(), R.string.caeate_order_faild,
							0).show();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				Toast.makeText(getApplicationContext(), R.string.caeate_order_faild,
						0).show();
				error.printStackTrace();
			}
		});
	}
	private void ParseData(String result) {
		// An answer shorter than three characters counts as no answer; otherwise a code of
		// "failed" gives the error toast and any other code gives "success".
		if(result!=null&&result.length()>=3){
			Gson gson = new Gson();
			//解析数据
			PayaplState payaplstate = gson.fromJson(result, PayaplState.class);
			if(payaplstate.getCode().equals("failed")){
				Toast.makeText(MainApplication.getContext(), "item_number is not null,id is not null", 0).show();
			}else{
				Toast.makeText(MainApplication.getContext(), "success", 0).show();
			}
		}else{
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), 0).show();
		}
	}
}
