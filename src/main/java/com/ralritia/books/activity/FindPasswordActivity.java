/*
 * Takes an email address, checks that it is filled in and matches a pattern, and posts it to the
 * mail-check endpoint. When the server answers with status "0", it opens
 * FindPasswordResultActivity with that email and finishes; otherwise a toast explains the problem.
 * The submit handler stores the address in getemail, and parsemailData reads it when the
 * asynchronous response arrives.
 */
package com.ralritia.books.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.BookMailData;
import com.ralritia.books.utils.HttpClientUtils;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/***
 * 查找密码
 */
public class FindPasswordActivity extends BaseActivity {

	private EditText et_input_email;
	private Button btn_findpassword_submit;
	/**
	 * Set on each submit and read later in parsemailData to forward the address to the result
	 * screen.
	 */
	private String getemail;
	private ImageView findpassword_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		MainApplication.getInstance().addActivity(this);
		setConView(R.layout.activity_findpassword, R.layout.activity_findpassword_ar);
		initData();		
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		et_input_email = (EditText) findViewById(R.id.et_input_email);
		findpassword_back=(ImageView) findViewById(R.id.findpassword_back);
		btn_findpassword_submit = (Button) findViewById(R.id.btn_findpassword_submit);
		//返回键
		findpassword_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				FindPasswordActivity.this.finish();
			}
		});

		btn_findpassword_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed so leading or trailing spaces neither fail the pattern nor reach the
				// server.
				getemail = et_input_email.getText().toString().trim();
				String emailRegex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
				if(getemail.equals("")){
					Toast.makeText(FindPasswordActivity.this.getApplicationContext(),
							MainApplication.getContext().getString(R.string.Email_cannot_be_empty),Toast.LENGTH_SHORT).show();
				}else if ((!getemail.matches(emailRegex))) {
					Toast.makeText(FindPasswordActivity.this.getApplicationContext(),
							MainApplication.getContext().getString(R.string.email_illegal),Toast.LENGTH_SHORT).show();
				}else{
					RequestParams params = new RequestParams();
					String URL = "http://api.store.example/interface/mailcheck.jspx";
					params.put("mail", getemail);
					HttpClientUtils.post(URL, params,new AsyncHttpResponseHandler() {
						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							error.printStackTrace();
							Toast.makeText(FindPasswordActivity.this.getApplicationContext(),
									R.string.access_error, Toast.LENGTH_SHORT).show();
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							if(statusCode==200){
								String result_mail=new String(responseBody);
								parsemailData(result_mail);
							}else{
								Toast.makeText(FindPasswordActivity.this.getApplicationContext(),
										R.string.access_error, Toast.LENGTH_SHORT).show();
							}

						}
					});					
				}
			}
		});
		
	}

	/**
	 *解析邮箱的返回的json
	 * @param result_mail
	 */
	private void parsemailData(String result_mail) {
		if (result_mail == null) {
			Toast.makeText(MainApplication.getContext(),
					getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		} else {
			Gson gson = new Gson();
			BookMailData email = gson.fromJson(result_mail, BookMailData.class);
			// Only status "0" moves on; any other value shows the email_is_not_exist message.
			if (email.getStatus().equals("0")) {
				Intent intent = new Intent();
				intent.setClass(this, FindPasswordResultActivity.class);
				intent.putExtra("email", getemail);
				startActivity(intent);
				// Finishing removes this form, so leaving the result screen goes back to the
				// screen before it.
				finish();
			}else{
				Toast.makeText(getApplicationContext(), getString(R.string.email_is_not_exist), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
