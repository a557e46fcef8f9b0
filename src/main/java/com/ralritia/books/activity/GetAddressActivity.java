/*
 * Shows the member's saved delivery addresses so one can be picked for an order, and then returns
 * to the order screen. onCreate reads the user id and site key from shared preferences and copies
 * the order state from the launching intent: the order JSON, price, and shipping and payment
 * choices. initdata posts the request asynchronously, and parseData fills the list from the
 * response. The back arrow and the back key both read the adapter's selection map. They send the
 * chosen address, together with the unchanged order state, back to OrderActivity.
 */
package com.ralritia.books.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.adapter.GetAddressAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.BookGetAddressData;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class GetAddressActivity extends BaseActivity implements
		View.OnClickListener {
	 Activity context;
	private ListView mine_chageaddress_lv;
	private GetAddressAdapter adapter;
	private ImageView change_address_back;
	private String userId;
	private BookGetAddressData bookGetAddress;
	private ImageView iv_add;
	private String json;
	private String tempprice;
	/**
	 * Position in the address list of the address chosen on an earlier visit. It defaults to 0
	 * when the extra is absent, so on a first visit the first address is preselected.
	 */
	private int deliveryCount;
	private String shippingMethodId;
	/**
	 * This and the other order fields below are only carried through, so they can be passed back
	 * unchanged to OrderActivity or to the add-address screen.
	 */
	private int shippingMethodCount;
	private String paymentMethodId;
	private int paymentMethodIdCount;
	private String paymentName;
	/**
	 * Display value of the shipping method, read from the "shippingMethodId_value" extra.
	 */
	private String name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//添加Activity到堆栈
		MainApplication.getInstance().addActivity(this);
		String _site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		setConView(R.layout.get_changeaddress, R.layout.get_changeaddress_ar);

		// Must run after setConView so findViewById can find the inflated views.
		initView();
		initClick();
		userId = SharePrefUtil.getString(MainApplication.getContext(), "userId", ""); 
	    json = this.getIntent().getStringExtra("json");
		tempprice  = this.getIntent().getStringExtra("tempPrice");
		deliveryCount = this.getIntent().getIntExtra("deliveryCount", 0);
		
		shippingMethodId= this.getIntent().getStringExtra("shippingMethodId");
		name = this.getIntent().getStringExtra("shippingMethodId_value");
		shippingMethodCount = this.getIntent().getIntExtra("shippingMethodCount", 0);
		paymentMethodId=this.getIntent().getStringExtra("paymentMethodId");
		paymentName = this.getIntent().getStringExtra("paymentMethodId_value");
		paymentMethodIdCount = this.getIntent().getIntExtra("paymentMethodIdCount", 0);
		String curLanguage=SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		// Returns at once; the list is filled later, when the response arrives in parseData.
		initdata(curLanguage, userId, _site_key);
		
	}
	
	
	/**
	 * 控件ID
	 */
	private void initView() {
		mine_chageaddress_lv = (ListView) findViewById(R.id.mine_chageaddress_lv);
		change_address_back = (ImageView) findViewById(R.id.change_address_back);
		iv_add = (ImageView) findViewById(R.id.iv_add);
		
	}
	
	/**
	 * 控件监听
	 */
	private void initClick() {
		change_address_back.setOnClickListener(this);
		iv_add.setOnClickListener(this);
	}
	
	
	/**
	 * 初始化数据
	 */
	private void initdata(String curLanguage, String userId, String _site_key) {
		RequestParams params = new RequestParams();
		String URL = "http://shop.example/interface/getShopMemberAddress.jspx";
		params.put("curLanguage", curLanguage);
		params.put("userId", userId);
		params.put("_site_key", _site_key);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				// Only a 200 reply is parsed; any other success code shows the same error as a
				// failed request.
				if (statusCode==200) {
					String result = new String(response);
					parseData(result);
				}else {
					Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
				error.printStackTrace();
				
			}
		});
	}
	/**
	 * 解析数据-listview展示
	 */
	private void parseData(String result) {
		// A body shorter than 3 characters is treated as unusable; for example "{}" (length 2) is
		// rejected before Gson sees it.
		if (result == null || result.length() < 3) {
			Toast.makeText(MainApplication.getContext(),
					getString(R.string.network_anomaly),
					Toast.LENGTH_SHORT).show();
			return;
		} 
		Gson gson = new Gson();
 
		try {
			bookGetAddress = gson.fromJson(result, BookGetAddressData.class);
		} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
			return;
		}
		
		List<BookGetAddressData.GetAddressData> list = new ArrayList<BookGetAddressData.GetAddressData>();
		// The empty list above is replaced straight away by the list parsed from the server, which
		// may be null.
		list = bookGetAddress.shopMemberAddressList;

		// With no addresses, the add button is shown and no adapter is made, so adapter stays null
		// for onClick and onKeyDown.
		if (list!=null && list.size()>0) {
			adapter = new GetAddressAdapter(this, list);
			// For example, deliveryCount 3 with only 2 addresses sets no preselection, and the
			// user must pick one.
			if (deliveryCount < list.size()) { // an address chosen before may be gone from the list
				// The selection map is keyed by row position, the same index later used on
				// shopMemberAddressList.
				adapter.getIsSelected().put(deliveryCount, true);
			}
			mine_chageaddress_lv.setAdapter(adapter);
			iv_add.setVisibility(View.GONE);
		}else {
			iv_add.setVisibility(View.VISIBLE);
		}	
	}
	
	
	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		if (id == R.id.change_address_back) {
			// adapter is null when the request failed or the list was empty.
			if (adapter != null && adapter.getCount() > 0) {
				 Map<Integer,Boolean> isSelected = adapter.getIsSelected();
				 boolean containsValue = isSelected.containsValue(true);
				 if (containsValue) {
					 // The entry key is the row position, so it indexes straight into
					 // bookGetAddress.shopMemberAddressList.
					 for (Map.Entry<Integer, Boolean> entry1 : adapter.getIsSelected().entrySet()) {
						 Boolean value1 = entry1.getValue();
						 if (value1) {
							Intent it = new Intent(getApplicationContext(),OrderActivity.class);
							
							it.putExtra("json", json);
							it.putExtra("tempPrice", tempprice);
							
							it.putExtra("shippingMethodId", shippingMethodId);
							it.putExtra("shippingMethodId_value", name);
							
							it.putExtra("shippingMethodCount", shippingMethodCount);
							
							it.putExtra("paymentMethodId", paymentMethodId);
							it.putExtra("paymentMethodId_value", paymentName);
							it.putExtra("paymentMethodIdCount", paymentMethodIdCount);
							
							// The address id and text go back as the delivery choice. The position
							// goes back as deliveryCount, so a return visit preselects the same
							// row.
							it.putExtra("deliveryInfo", bookGetAddress.shopMemberAddressList.get(entry1.getKey()).getShopMemberAddressId());
							it.putExtra("deliveryInfo_value", bookGetAddress.shopMemberAddressList.get(entry1.getKey()).getDetailAddress());
							it.putExtra("deliveryCount", entry1.getKey());
							
							startActivity(it);
							// Closing this screen keeps it from staying on the back stack under
							// the order screen.
							finish();
						}
					 }
				}else {
					Toast.makeText(MainApplication.getContext(), getString(R.string.please_select_address), Toast.LENGTH_LONG).show();
				}
		    } else {
				finish(); // no address to choose: the arrow leaves, as the back key does
			}
		} else if (id == R.id.iv_add) {
			Intent add_it = new Intent(this,AddChangeAddressActivity.class);
			add_it.putExtra("userId", userId);
			// "add" set to "1" is passed along with the user id and all order state, so the add
			// screen can carry the order forward.
			add_it.putExtra("add", "1");
			add_it.putExtra("json", json);
			add_it.putExtra("tempPrice", tempprice);
			
			add_it.putExtra("shippingMethodId", shippingMethodId);
			add_it.putExtra("shippingMethodId_value", name);
			
			add_it.putExtra("shippingMethodCount", shippingMethodCount);
			
			add_it.putExtra("paymentMethodId", paymentMethodId);
			add_it.putExtra("paymentMethodId_value", paymentName);
			add_it.putExtra("paymentMethodIdCount", paymentMethodIdCount);
			startActivity(add_it);
			finish();
		}
	}
	
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Works like the back arrow, except that with nothing selected it shows the prompt and
	    // keeps the screen open. With no adapter it falls through to the default back handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			
	    	 if (adapter != null && adapter.getCount() > 0) {
					 Map<Integer,Boolean> isSelected = adapter.getIsSelected();
					 boolean containsValue = isSelected.containsValue(true);
					 
					 if (containsValue) {
						 for (Map.Entry<Integer, Boolean> entry1 : adapter.getIsSelected().entrySet()) {
							 Boolean value1 = entry1.getValue();
							 if (value1) {
								Intent it = new Intent(getApplicationContext(),OrderActivity.class);
								
								it.putExtra("json", json);
								it.putExtra("tempPrice", tempprice);
								
								it.putExtra("shippingMethodId", shippingMethodId);
								it.putExtra("shippingMethodId_value", name);
								
								it.putExtra("shippingMethodCount", shippingMethodCount);
								
								it.putExtra("paymentMethodId", paymentMethodId);
								it.putExtra("paymentMethodId_value", paymentName);
								it.putExtra("paymentMethodIdCount", paymentMethodIdCount);
								
								it.putExtra("deliveryInfo", bookGetAddress.shopMemberAddressList.get(entry1.getKey()).getShopMemberAddressId());
								it.putExtra("deliveryInfo_value", bookGetAddress.shopMemberAddressList.get(entry1.getKey()).getDetailAddress());
								it.putExtra("deliveryCount", entry1.getKey());
								
								startActivity(it);
								finish();
							}
						 }
					}else {
						Toast.makeText(MainApplication.getContext(), getString(R.string.please_select_address), Toast.LENGTH_LONG).show();
						// Returning without calling super consumes nothing but also skips the
						// default back handling, so the activity stays open.
						return false;
					}
			    }
		}
		// Also reached after a selected address has started OrderActivity and finish has been
		// called.
		return super.onKeyDown(keyCode, event);
	}
	
}
