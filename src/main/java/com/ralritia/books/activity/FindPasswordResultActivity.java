/*
 * Sends the email received from FindPasswordActivity, along with the stored site key and language,
 * to the forgot-password endpoint. It shows the outcome in tv_result: status "1" shows the
 * mail-sent text, anything else shows the failed text. The request starts from onCreate, so each
 * creation of the screen sends one request. The back button only finishes.
 */
package com.ralritia.books.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.BookMailData;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * 找回密码的结果界面
 */
public class FindPasswordResultActivity extends BaseActivity {

	private TextView tv_result;
	private Button btn_back;
	private String _site_key;
	private String curLanguage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		_site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		setConView(R.layout.activity_findpasswordresult, R.layout.activity_findpasswordresult_ar);
		tv_result = (TextView) findViewById(R.id.tv_result);
		btn_back = (Button) findViewById(R.id.btn_back);
		// 返回按钮
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FindPasswordResultActivity.this.finish();
			}
		});
		// Called after tv_result is looked up, because parse writes its result into that view.
		initData();
	}

	/**
	 * 获取数据
	 */
	private void initData() {
		String getemail;
		// The address that FindPasswordActivity checked before starting this screen.
		getemail = getIntent().getStringExtra("email");
		_site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
			RequestParams params = new RequestParams();
			String URL = "http://api.store.example/interface/ForgotPasswordMail.jspx";
			params.put("email", getemail);
			params.put("_site_key",_site_key);
			params.put("curLanguage",curLanguage);
			HttpClientUtils.post(URL, params,new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					if(statusCode==200){
						String status=new String(responseBody);
						parse(status);
					}else{
						Toast.makeText(FindPasswordResultActivity.this.getApplicationContext(),
								R.string.access_error, Toast.LENGTH_SHORT).show();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					error.printStackTrace();
					Toast.makeText(FindPasswordResultActivity.this.getApplicationContext(),
							R.string.access_error, Toast.LENGTH_SHORT).show();
					
				}
			});
		}

	/**
	 * 解析返回的状态并显示结果
	 * @param status
	 */
	private void parse(String status) {
		// A null body shows the network anomaly toast and leaves tv_result unchanged.
		if(status==null){
			Toast.makeText(MainApplication.getContext(),
					getString(R.string.network_anomaly),
					Toast.LENGTH_SHORT).show();
		}else{
			Gson gson=new Gson();
			BookMailData email = gson.fromJson(status, BookMailData.class);
			// On this endpoint status "1" means the mail was sent; any other value shows the
			// failed text.
			if(email.getStatus().equals("1")){
				tv_result.setText(MainApplication.getContext().getString(R.string.we_have_sent_a_mail_to_your_email_address_for_you_to_modify_your_password));
			}else{
				tv_result.setText(MainApplication.getContext().getString(R.string.failed));
			}
		}
	}
}
