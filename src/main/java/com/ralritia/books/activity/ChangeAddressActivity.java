/*
 * Lists the member's saved shipping addresses and lets the user add one, edit the selected one, or
 * go back to the main tab screen. initdata posts language, user id and site key. parseData either
 * attaches a new ChangeAddressAdapter over the returned list or clears the list view when the list
 * is empty. onCreate and onResume both call initdata, so the list is fetched twice on first start
 * and once more each time the user returns from the add or edit screens. The edit button reads the
 * adapter's selection map to find the row to open.
 */
package com.ralritia.books.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.adapter.ChangeAddressAdapter;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/***
 * 收获地址列表页面 (设置收获地址)
 */
public class ChangeAddressActivity extends BaseActivity implements View.OnClickListener {
	private Button mine_changeaddress_change;
	private ListView mine_chageaddress_lv;
	private ChangeAddressAdapter adapter;
	private ImageView change_address_settings,change_address_back;
	private List<BookGetAddressData.GetAddressData> list;
	private String curLanguage;
	private String userId;
	private String _site_key;
	/**
	 * The last parsed answer; the edit button looks up the chosen address id in its
	 * shopMemberAddressList.
	 */
	private BookGetAddressData bookGetAddress;
	Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		_site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key","");
		setConView(R.layout.mine_changeaddress, R.layout.mine_changeaddress_ar);
		initView();
		initClick();
		userId = SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
		curLanguage = SharePrefUtil.getString(MainApplication.getContext(),"curLanguage", "");
		initdata(curLanguage, userId,_site_key);
	}
	/**
	 * 查找id
	 */
	private void initView() {
		mine_changeaddress_change = (Button) findViewById(R.id.mine_changeaddress_change);
		mine_chageaddress_lv = (ListView) findViewById(R.id.mine_chageaddress_lv);
		change_address_settings = (ImageView) findViewById(R.id.change_address_settings);
		change_address_back = (ImageView) findViewById(R.id.change_address_back);
	}
	/**
	 * 点击事件
	 */
	private void initClick() {
		change_address_settings.setOnClickListener(this);
		change_address_back.setOnClickListener(this);
		mine_changeaddress_change.setOnClickListener(this);
	}
	/***
	 * 初始化数据
	 * 
	 * @param curLanguage
	 * @param userId
	 * @param _site_key
	 */
	private void initdata(String curLanguage,String userId, String _site_key) {
		RequestParams params = new RequestParams();
		String URL  = "https://store-api.example/interface/getShopMemberAddress.jspx";
		params.put("curLanguage", curLanguage);
		params.put("userId", userId);
		params.put("_site_key",_site_key);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				if (statusCode == 200) {
					String result = new String(responseBody);
					parseData(result);
				}else{
					Toast.makeText(getApplicationContext(),R.string.access_error, Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		});
	}
	/***
	 * 解析数据
	 * @param result
	 */
	private void parseData(String result) {
		if(result!=null&&result.length()>=3){
			Gson gson = new Gson();
			//解析数据
			try {
				bookGetAddress = gson.fromJson(result, BookGetAddressData.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
				return;
			}
			// The new empty list is replaced at once by the answer's list, which may be null; null
			// and empty both reach the else branch.
			list =new ArrayList<BookGetAddressData.GetAddressData>();
			list =bookGetAddress.shopMemberAddressList;
			if (list != null && list.size() > 0) {
				// A new adapter is built on each reload, so any previous selection is dropped.
				adapter = new ChangeAddressAdapter(ChangeAddressActivity.this,list);
				mine_chageaddress_lv.setAdapter(adapter);
			} else { // no address left: the old rows go too
				adapter = null;
				mine_chageaddress_lv.setAdapter(null);
			}
		}else{
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.change_address_settings) {
			Intent it = new Intent(ChangeAddressActivity.this,AddChangeAddressActivity.class);
			it.putExtra("userId", userId);
			it.putExtra("add", "0");
			startActivity(it);
		} else if (id == R.id.change_address_back) {
			// The back arrow starts MainTabActivity with the "address" extra and finishes this
			// screen, the same as the hardware back key in onKeyDown.
			Intent intent = new Intent(this, MainTabActivity.class);
			intent.putExtra("address", "address");
			startActivity(intent);
			finish();
		/*******
		 * 跳到编辑收获地址页面
		 */
		} else if (id == R.id.mine_changeaddress_change) {
			// The adapter is null after an empty or failed first load, which leads to the
			// add-address message.
			if(adapter!=null&&adapter.getCount()>0){
				Map<Integer, Boolean> isSelected = adapter.getIsSelected();
				boolean containsValue = isSelected.containsValue(true);
				if(containsValue){
					//遍历map，判断boolean为true的点击item
					Iterator<Map.Entry<Integer, Boolean>> iterator=isSelected.entrySet().iterator();
					while(iterator.hasNext()){  
						Map.Entry<Integer,Boolean> entry = iterator.next();
						boolean value = entry.getValue();
						if(value){
							Intent intetc = new Intent(ChangeAddressActivity.this,ChangeChangeAddressActivity.class);
							intetc.putExtra("userId", userId);
							// The position indexes bookGetAddress.shopMemberAddressList, which is
							// the same list the current adapter was built on.
							intetc.putExtra("shopMemberAddressId", bookGetAddress.shopMemberAddressList.get(entry.getKey()).getShopMemberAddressId());
							startActivity(intetc);
							break;
						}	

					}
				}else{
					Toast.makeText(MainApplication.getContext(), getString(R.string.please_select_address), Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(MainApplication.getContext(), getString(R.string.please_add_address), Toast.LENGTH_LONG).show();
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the main tab screen and finishes; every key, back included, is then still
		// passed to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, MainTabActivity.class);
			intent.putExtra("address", "address");
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//返回页面时刷新收获地址列表
		initdata(curLanguage, userId,_site_key);
	}
	
}
