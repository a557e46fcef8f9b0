/*
 * Opens the server's address edit page in a WebView for one address, with userId,
 * shopMemberAddressId, curLanguage, _site_key and operate=2 in the query string. Every link opens
 * inside the same WebView. When a page whose last path segment is exactly
 * editShopMemberAddress.jspx starts loading, ChangeAddressActivity is started so the address list
 * is shown again. The back key steps through the WebView's history before it leaves the screen.
 */
package com.ralritia.books.activity;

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

/***
 * 编辑收获地址界面
 */
public class ChangeChangeAddressActivity extends BaseActivity {
	private WebView wb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		setContentView(R.layout.changechangeaddress);
		String userId = SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
		String shopMemberAddressId = getIntent().getStringExtra("shopMemberAddressId");
		String  _site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		String curLanguage = SharePrefUtil.getString(MainApplication.getContext(),"curLanguage", "");
		wb = (WebView) findViewById(R.id.wb);
		WebSettings settings = wb.getSettings();
		// JavaScript is enabled for the pages loaded here, and file access is allowed.
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		// 启用WebView内置缩放功能
		settings.setBuiltInZoomControls(true);
		wb.setWebViewClient(new WebClient());
		String URL = "https://store-api.example/interface/goEditPage.jspx";
		// The values are joined into the query as they are; a missing shopMemberAddressId extra
		// becomes the text "null".
		wb.loadUrl(URL + "?"+ "userId=" + userId +"&"
				+"shopMemberAddressId="+shopMemberAddressId +"&"
				+"curLanguage="+curLanguage +"&"
				+"_site_key="+_site_key+"&"+"operate=2");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the WebView has history, back goes one page back and the key is consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wb.canGoBack()) {
			wb.goBack();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) { // only back leaves the page; a volume key keeps the edit
			finish();
		}
		return false;
	}
	/***
	 * 拦截页面加载，保存地址后回到地址列表
	 */
	private class WebClient extends WebViewClient {


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading each link in this view and returning true keeps navigation in the app rather
			// than in an outside browser.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if(url!=null){
				//取出最后一个/之后的子串
				int end = url.lastIndexOf("/");
				String substring = url.substring(end+1, url.length());
				if(substring.equals("editShopMemberAddress.jspx")){
					startActivity(new Intent(ChangeChangeAddressActivity.this, ChangeAddressActivity.class));
				}
			}

		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

		}
	}
	
	
	
}
