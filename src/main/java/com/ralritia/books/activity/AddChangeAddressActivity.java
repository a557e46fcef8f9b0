/*
 * Shows the address-adding web page in a WebView and hands over to a native screen once the page
 * navigates to the save address. onCreate builds the page address from userId, curLanguage and
 * _site_key with operate=1, then installs WebClient, which keeps every link inside the view. On
 * each page start, WebClient copies the order extras from the launching intent. When the new page
 * is addShopMemberAddress.jspx, the "add" extra chooses between the address list and the address
 * selection screen, which receives those extras. onKeyDown walks back through the web history
 * before closing.
 */
package com.ralritia.books.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.utils.SharePrefUtil;

/**
 * 新添地址
 */
@SuppressLint("SetJavaScriptEnabled")
public class AddChangeAddressActivity extends BaseActivity {

	private WebView add_wb;
	/**
	 * Order details copied from the launching intent on each page start; the ones passed on are
	 * forwarded unchanged to GetAddressActivity.
	 */
	private String json;
	private String tempprice;
	private int deliveryCount;
	private String shippingMethodId;
	private String name;
	private int shippingMethodCount;

	private String paymentMethodId;
	private String paymentName;
	private int paymentMethodIdCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_addchangeaddress);
		String userId = SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
		String _site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		String curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		add_wb = (WebView) findViewById(R.id.add_wb);
		WebSettings webSettings = add_wb.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setSupportZoom(true); // 设置可以支持缩放
		webSettings
		.setBuiltInZoomControls(true); // 设置出现缩放工具
		String URL = "http://service.example/interface/goAddPage.jspx";
		// Stored values are appended as they are. A preference that was never set gives an empty
		// string, so for example "userId=" is sent with no value.
		add_wb.loadUrl(URL + "?" + "userId=" + userId + "&" + "curLanguage="
				+ curLanguage + "&" + "_site_key=" + _site_key + "&operate=1");
		add_wb.setWebViewClient(new WebClient());

	}
	private class WebClient extends WebViewClient{
		private String add;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading every link in this same view and returning true keeps navigation out of an
			// external browser, so onPageStarted sees each new address.
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if(url!=null){
				// Takes the text after the last slash, so an address ending in
				// /interface/addShopMemberAddress.jspx yields addShopMemberAddress.jspx. A query
				// string stays attached to that text, and the comparison below then fails.
				int index = url.lastIndexOf("/");
				String urlStr = url.substring(index+1, url.length());
				add = getIntent().getStringExtra("add");
				json = getIntent().getStringExtra("json");
				tempprice = getIntent().getStringExtra("tempPrice");
				deliveryCount = getIntent().getIntExtra("deliveryCount", 0);
				shippingMethodId = getIntent().getStringExtra("shippingMethodId");
				name = getIntent().getStringExtra("shippingMethodId_value");
				shippingMethodCount = getIntent().getIntExtra("shippingMethodCount", 0);
				paymentMethodId = getIntent().getStringExtra("paymentMethodId");
				paymentName = getIntent().getStringExtra("paymentMethodId_value");
				paymentMethodIdCount = getIntent().getIntExtra("paymentMethodIdCount", 0);
				// Without an "add" extra, or with any value other than "0" or "1", the web page
				// simply stays open after saving.
				if(add!=null){
					//add为"0"时保存后打开地址列表
					if(urlStr.equals("addShopMemberAddress.jspx")&&add.equals("0")){
						startActivity(new Intent(AddChangeAddressActivity.this, ChangeAddressActivity.class));
						// Finishing removes the web form from the back stack, so back from the
						// next screen does not return to it.
						finish();
					} else if(urlStr.equals("addShopMemberAddress.jspx")&&add.equals("1")){//add为"1"时带着订单数据打开选择地址页面
						Intent intent = new Intent(AddChangeAddressActivity.this, GetAddressActivity.class);
						intent.putExtra("json", json);
						intent.putExtra("tempPrice", tempprice);
						intent.putExtra("shippingMethodId", shippingMethodId);
						intent.putExtra("shippingMethodId_value", name);
						intent.putExtra("shippingMethodCount", shippingMethodCount);
						intent.putExtra("paymentMethodId", paymentMethodId);
						intent.putExtra("paymentMethodId_value",paymentName);
						intent.putExtra("paymentMethodIdCount", paymentMethodIdCount);
						startActivity(intent);
						finish();
					}
				}
			}
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}
	//返回键事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the web history, and only when no history is left does it close
		// the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && add_wb.canGoBack()) {
			add_wb.goBack();
			return true;

		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) { // only back leaves the page; a volume key keeps the entry
				finish();
			}
			// Returning false lets the system handle the key as well.
			return false;
		}
	}
}
