/*
 * Lists the shipping methods the server offers for the delivery address passed in, lets the user
 * pick one, and goes back to OrderActivity with that choice. onCreate reads the order state from
 * the incoming intent and from preferences, then starts the request in initdata. When the response
 * arrives, parseData builds the adapter and preselects the earlier choice. The back image
 * (onClick) and the hardware back key (onKeyDown) both read the adapter's selection map and send
 * the chosen method, together with the unchanged order state, in a new intent to OrderActivity.
 */
package com.ralritia.books.activity;

import android.content.Context;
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
import com.ralritia.books.bean.GetShoppingMothod;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;

/**
 * 配送方式的类
 */
public class Delivery_MethodActivity extends BaseActivity implements View.OnClickListener{

	private ListView method_lv;
	private ImageView delivery_method_back;
	private DeliveryMethodAdapter adapter;
	private String deliveryInfo;
	/**
	 * These payment fields, like json, tempprice, deliveryCount and address, are read from the
	 * incoming intent only to be copied back unchanged into the intent for OrderActivity, so the
	 * order page keeps its state.
	 */
	private String paymentMethodId;
	private int paymentMethodIdCount;
	/**
	 * Row position of the shipping method chosen on an earlier visit; it is 0 when the extra is
	 * absent, so the first row is then preselected.
	 */
	private int shippingMethodCount;
	private String json;
	private String tempprice;
	private int deliveryCount;
	private String address;
	private String paymentName;
Context context;
/**
 * Shipping methods from the last parsed response. Row positions are the keys of the adapter's
 * selection map and index into this list.
 */
private List<GetShoppingMothod.ShoppingMothod> list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		MainApplication.getInstance().addActivity(this);
		String _site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		setConView(R.layout.delivery_method, R.layout.delivery_method_ar);
		method_lv = (ListView) findViewById(R.id.method_lv);
		delivery_method_back = (ImageView) findViewById(R.id.delivery_method_back);
		delivery_method_back.setOnClickListener(this);
		String userId = SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
		json = getIntent().getStringExtra("json");
		tempprice = getIntent().getStringExtra("tempPrice");
		deliveryCount = getIntent().getIntExtra("deliveryCount", 0);
		deliveryInfo = getIntent().getStringExtra("deliveryInfo");
		address = getIntent().getStringExtra("deliveryInfo_value");
		shippingMethodCount = getIntent().getIntExtra("shippingMethodCount",0);
		paymentMethodId = getIntent().getStringExtra("paymentMethodId");
		paymentName = getIntent().getStringExtra("paymentMethodId_value");
		paymentMethodIdCount = getIntent().getIntExtra("paymentMethodIdCount", 0);
		String curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		// The request carries the stored user id, language and site key, plus the delivery address
		// id from the caller.
		initdata(userId,curLanguage,_site_key,deliveryInfo);
		
	}

	private void initdata(String userId, String curLanguage, String _site_key,String deliveryInfo) {
		RequestParams params = new RequestParams();
		String URL = "https://api.store.example/interface/getShippingMothed.jspx";
		params.put("curLanguage", curLanguage);
		params.put("userId",userId);
		params.put("_site_key", _site_key);
		params.put("deliveryInfo", deliveryInfo);
		// The handler runs after onCreate has returned. Until it does, adapter stays null and the
		// back actions simply close the screen.
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// A success callback with a status other than 200 is reported the same way as a
				// failure.
				if (statusCode == 200) {
					String result = new String(response);
					parseData(result);
				} else {
					Toast.makeText(Delivery_MethodActivity.this.getApplicationContext(),R.string.access_error, 
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response,
					Throwable error) {
				Toast.makeText(Delivery_MethodActivity.this.getApplicationContext(), R.string.access_error,
						Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		});
	}

	private void parseData(String result) {
		// A body shorter than three characters counts as no data. For example an empty body, or
		// "{}" with its two characters, shows the network anomaly message.
		if (result == null || result.length() < 3) {
			Toast.makeText(MainApplication.getContext(),
					getString(R.string.network_anomaly),
					Toast.LENGTH_SHORT).show();
		} else {
			Gson gson = new Gson();
			GetShoppingMothod shop;
			try {
				shop = gson.fromJson(result,
						GetShoppingMothod.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
				return;
			}
			list = new ArrayList<GetShoppingMothod.ShoppingMothod>();
			// Gson leaves shippingList null when the JSON lacks that field, so list can be null
			// here; the check below handles that.
			list = shop.shippingList;
			if (list != null && list.size() > 0) {
				adapter = new DeliveryMethodAdapter(this.getApplication(),
						list);
				if (shippingMethodCount < list.size()) { // a choice made for another address may not exist here
					// With 2 methods and a saved index of 3, no row is preselected, so leaving
					// needs a new choice.
					adapter.getIsSelected().put(shippingMethodCount, true);
				}
				method_lv.setAdapter(adapter);
			} else {
				// No methods means adapter stays null, so back then just finishes without
				// returning a choice.
				Toast.makeText(
						MainApplication.getContext(),
						MainApplication
								.getContext()
								.getString(
										R.string.shipping_is_not_available_at_your_address),
						Toast.LENGTH_LONG).show();
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delivery_method_back:
			// With no list loaded the screen just closes. Otherwise leaving requires a selected
			// row.
			if(adapter!=null&&adapter.getCount()>0){
				Map<Integer, Boolean> isSelected = adapter.getIsSelected();
				boolean result = isSelected.containsValue(true);	
				// 如果集合中包含true，带着选中的配送方式返回订单页
				if(result){
					// The map key is the row position. It looks up the chosen method's id and name
					// in list, and it is sent back as shippingMethodCount so the next visit
					// preselects the same row.
					Iterator<Entry<Integer, Boolean>> iterator = isSelected.entrySet().iterator();
					while(iterator.hasNext()){
						Entry<Integer, Boolean> entry = iterator.next();
						Boolean value = entry.getValue();
						if(value){
							Intent it = new Intent(getApplicationContext(), OrderActivity.class);
							it.putExtra("json", json);
							it.putExtra("tempPrice",tempprice);
							it.putExtra("deliveryCount", deliveryCount);
							it.putExtra("deliveryInfo", deliveryInfo);
							it.putExtra("deliveryInfo_value", address);
							it.putExtra("paymentMethodId", paymentMethodId);
							it.putExtra("paymentMethodId_value", paymentName);
							it.putExtra("paymentMethodIdCount", paymentMethodIdCount);
							it.putExtra("shippingMethodId", list.get(entry.getKey()).getShippingId());
							it.putExtra("shippingMethodId_value", list.get(entry.getKey()).getName());
							it.putExtra("shippingMethodCount", entry.getKey());
							startActivity(it);
							// OrderActivity is started with the full order state rather than
							// returning a result, and this screen is finished so it leaves the
							// back stack.
							finish();
						}
					}
				}else{
					Toast.makeText(MainApplication.getContext(),"请选择配送方式！", Toast.LENGTH_LONG).show();
				}
			}else{
				finish();
			}
			break;
		default:
			break;
		}
	}
/**
 * 手机返回键
 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeats the back image's logic for the hardware back key.
		if (keyCode == KeyEvent.KEYCODE_BACK && adapter!=null&&adapter.getCount()>0) {
			Map<Integer, Boolean> isSelected = adapter.getIsSelected();
			boolean result = isSelected.containsValue(true);	
			// 如果集合中包含true，带着选中的配送方式返回订单页
			if(result){
				Iterator<Entry<Integer, Boolean>> iterator = isSelected.entrySet().iterator();
				while(iterator.hasNext()){
					Entry<Integer, Boolean> entry = iterator.next();
					Boolean value = entry.getValue();
					if(value){
						Intent it = new Intent(getApplicationContext(), OrderActivity.class);
						it.putExtra("json", json);
						it.putExtra("tempPrice",tempprice);
						it.putExtra("deliveryCount", deliveryCount);
						it.putExtra("deliveryInfo", deliveryInfo);
						it.putExtra("deliveryInfo_value", address);
						it.putExtra("paymentMethodId", paymentMethodId);
						it.putExtra("paymentMethodId_value", paymentName);
						it.putExtra("paymentMethodIdCount", paymentMethodIdCount);
						it.putExtra("shippingMethodId", list.get(entry.getKey()).getShippingId());
						it.putExtra("shippingMethodId_value", list.get(entry.getKey()).getName());
						it.putExtra("shippingMethodCount", entry.getKey());
						startActivity(it);
						finish();
					}
				}
			}else{
				Toast.makeText(MainApplication.getContext(), R.string.Please_select_shipping_method, Toast.LENGTH_LONG).show();
				// Not calling super here keeps the back key from closing the screen while nothing
				// is selected.
				return false;
			}
			}
		// Other keys, and the back key when no list is loaded, get the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
