/*
 * Fetches the payment methods for the user, site key and language, lists them with a single-choice
 * adapter pre-checked at the index the order page passed, and sends the choice back. The order
 * page's extras sit in fields only to be passed through unchanged to a new OrderActivity, together
 * with the chosen method's id, name and index. Both the back image and the hardware Back key go
 * through backToOrder once the list has rows, and neither leaves while nothing is checked.
 */
package com.ralritia.books.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.adapter.DeliveryMethodAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.GetPaymentMethod;
import com.ralritia.books.bean.GetShoppingMothod;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;

/**
 * 付款方式的类: lists the payment methods the server offers and, on back, restarts OrderActivity
 * with the chosen one and every other order extra, as Delivery_MethodActivity does for shipping.
 */
public class Payment_MethodActivity extends BaseActivity implements View.OnClickListener{

	private ListView paymethod_lv;
	private ImageView choose_method_back;
	private DeliveryMethodAdapter adapter;
	private String deliveryInfo;
	private String address;
	private int deliveryCount;
	private String shippingMethodId;
	private String shippingName;
	private int shippingMethodCount;
	/**
	 * Index of the method chosen earlier; 0 when no extra was passed, so the first row starts
	 * checked.
	 */
	private int paymentMethodIdCount;
	private String json;
	private String tempprice;
	/**
	 * Kept in server order; adapter positions and the isSelected keys index into it.
	 */
	private List<GetPaymentMethod.PaymentData> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		MainApplication.getInstance().addActivity(this);
		String _site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		setConView(R.layout.activity_paymethod, R.layout.activity_paymethod_ar);
		paymethod_lv = (ListView) findViewById(R.id.paymethod_lv);
		choose_method_back = (ImageView) findViewById(R.id.choose_method_back);
		choose_method_back.setOnClickListener(this);
		String userId = SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
		json = getIntent().getStringExtra("json");
		tempprice = getIntent().getStringExtra("tempPrice");
		deliveryCount = getIntent().getIntExtra("deliveryCount", 0);
		deliveryInfo = getIntent().getStringExtra("deliveryInfo");
		address = getIntent().getStringExtra("deliveryInfo_value");
		shippingMethodId = getIntent().getStringExtra("shippingMethodId");
		shippingName = getIntent().getStringExtra("shippingMethodId_value");
		shippingMethodCount = getIntent().getIntExtra("shippingMethodCount", 0);
		paymentMethodIdCount = getIntent().getIntExtra("paymentMethodIdCount", 0);
		String curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		initdata(userId, curLanguage, _site_key);
	}

	private void initdata(String userId, String curLanguage, String _site_key) {
		RequestParams params = new RequestParams();
		String URL = "http://api.store.example/interface/getPaymentMethod.jspx";
		params.put("curLanguage", curLanguage);
		params.put("_site_key", _site_key);
		params.put("userId", userId);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// onSuccess can still carry a non-200 code, which gets the same toast as a
				// failure.
				if (statusCode == 200) {
					String result = new String(response);
					parseData(result);
				} else {
					Toast.makeText(Payment_MethodActivity.this.getApplicationContext(), R.string.access_error,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response,
					Throwable error) {
				Toast.makeText(Payment_MethodActivity.this.getApplicationContext(), R.string.access_error,
						Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		});
	}

	private void parseData(String result) {
		// A body under three characters, e.g. "" or "{}", is taken as no answer.
		if (result == null || result.length() < 3) {
			Toast.makeText(MainApplication.getContext(),
					getString(R.string.network_anomaly),
					Toast.LENGTH_SHORT).show();
		} else {
			Gson gson = new Gson();
			GetPaymentMethod payment = gson.fromJson(result, GetPaymentMethod.class);
			list = new ArrayList<GetPaymentMethod.PaymentData>();
			list = payment.paymentList;
			// A null or empty paymentList leaves adapter null, so a later Back simply finishes the
			// page.
			if (list != null && list.size() > 0) {
				adapter = new DeliveryMethodAdapter(this.getApplication(), new ArrayList<GetShoppingMothod.ShoppingMothod>(list));
				// Marks the earlier choice, e.g. index 2 when the third method had been picked.
				adapter.getIsSelected().put(paymentMethodIdCount, true);
				paymethod_lv.setAdapter(adapter);
			} else {
				Toast.makeText(MainApplication.getContext(),
						getString(R.string.not_data), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 带着选中的付款方式回到订单页; false when nothing is selected.
	 */
	private boolean backToOrder() {
		Map<Integer, Boolean> isSelected = adapter.getIsSelected();
		// True after a tap or from the pre-check made in parseData.
		if (!isSelected.containsValue(true)) {
			return false;
		}
		Iterator<Entry<Integer, Boolean>> iterator = isSelected.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Integer, Boolean> entry = iterator.next();
			if (entry.getValue()) {
				Intent it = new Intent(getApplicationContext(), OrderActivity.class);
				it.putExtra("json", json);
				it.putExtra("tempPrice", tempprice);
				it.putExtra("deliveryCount", deliveryCount);
				it.putExtra("deliveryInfo", deliveryInfo);
				it.putExtra("deliveryInfo_value", address);
				it.putExtra("shippingMethodId", shippingMethodId);
				it.putExtra("shippingMethodId_value", shippingName);
				it.putExtra("shippingMethodCount", shippingMethodCount);
				// Id, name and index go back, so reopening this page from the order page checks
				// the same row.
				it.putExtra("paymentMethodId", list.get(entry.getKey()).getPaymentId());
				it.putExtra("paymentMethodId_value", list.get(entry.getKey()).getName());
				it.putExtra("paymentMethodIdCount", entry.getKey());
				startActivity(it);
				// Finishing after the start keeps this page from staying under the new order page.
				finish();
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.choose_method_back) {
			// With no rows, after a failed request or an empty list, there is nothing to choose,
			// so the page just closes.
			if (adapter != null && adapter.getCount() > 0) {
				if (!backToOrder()) {
					Toast.makeText(MainApplication.getContext(), R.string.Please_select_payment_method, Toast.LENGTH_LONG).show();
				}
			} else {
				finish();
			}
		}
	}

	/**
	 * 手机返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && adapter != null && adapter.getCount() > 0) {
			if (!backToOrder()) {
				Toast.makeText(MainApplication.getContext(), R.string.Please_select_payment_method, Toast.LENGTH_LONG).show();
				// Returning without calling super skips the default Back handling, so the page
				// stays open until a method is checked.
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
