/*
 * Checks the e-mail, password and confirmation on the device, posts the e-mail and password with
 * the site key and language, and maps the JSON status to a message. onClick fills the three string
 * fields that register then reads, so register runs only after a passing check in onClick. Errors
 * from the local checks and the server go into register_reminder, while network problems and
 * success are shown as toasts.
 */
package com.ralritia.books.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

/***
 * 注册: e-mail and password twice. The server answers status "1" when the account was made and
 * "0" when the e-mail is already registered; on success the page closes back to the login page.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_email, et_password, et_confirm;
	private Button register_btn;
	private ImageView register_back;
	private TextView register_reminder;
	/**
	 * Trimmed input from the last register tap; register sends these fields, not the current view
	 * text.
	 */
	private String email, password, confirm;
	private String _site_key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		MainApplication.getInstance().addActivity(this);
		// Read once at creation and sent with every register request.
		_site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		setConView(R.layout.register, R.layout.register_ar);
		initView();
	}

	/**
	 * 控件ID和监听
	 */
	private void initView() {
		et_email = (EditText) findViewById(R.id.et_email);
		et_password = (EditText) findViewById(R.id.et_password);
		et_confirm = (EditText) findViewById(R.id.et_confirm);
		register_btn = (Button) findViewById(R.id.register_btn);
		register_back = (ImageView) findViewById(R.id.register_back);
		register_reminder = (TextView) findViewById(R.id.register_reminder);
		register_btn.setOnClickListener(this);
		register_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.register_back) {
			finish();
		} else if (id == R.id.register_btn) {
			// All three are trimmed, so surrounding spaces neither count toward the six-character
			// minimum nor break the match: " abc123 " passes as "abc123".
			email = et_email.getText().toString().trim();
			password = et_password.getText().toString().trim();
			confirm = et_confirm.getText().toString().trim();
			// The same e-mail pattern as FindPasswordActivity, the same password rules as
			// AccountPwdActivity.
			String emailRegex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
			// The checks run in order and stop at the first failure, so only one message shows at
			// a time.
			if (email.equals("")) {
				register_reminder.setText(R.string.Email_cannot_be_empty);
			} else if (!email.matches(emailRegex)) {
				register_reminder.setText(R.string.email_illegal);
			} else if (password.equals("")) {
				register_reminder.setText(R.string.password_cannot_be_empty);
			} else if (password.length() < 6) {
				register_reminder.setText(R.string.password_cannot_be_less_than_six);
			} else if (!password.equals(confirm)) {
				register_reminder.setText(R.string.the_two_passwords_don_t_match);
			} else {
				// Clears an earlier message before the request; the server's answer may set a new
				// one.
				register_reminder.setText("");
				register();
			}
		}
	}

	/**
	 * 注册请求
	 */
	private void register() {
		String URL = "http://shop.example/interface/register.jspx";
		String curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("password", password);
		params.put("_site_key", _site_key);
		params.put("curLanguage", curLanguage);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// A non-200 code reaching onSuccess gets the same toast as a network failure.
				if (statusCode == 200) {
					String result = new String(response);
					parseData(result);
				} else {
					Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		});
	}

	private void parseData(String result) {
		// Under three characters, e.g. "" or "{}", counts as no answer.
		if (result == null || result.length() < 3) {
			Toast.makeText(MainApplication.getContext(),
					getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
			return;
		}
		Gson gson = new Gson();
		BookMailData data = gson.fromJson(result, BookMailData.class);
		// Comparing from the literal side lets a missing status fall through to the
		// registration-failed message instead of throwing.
		if ("1".equals(data.getStatus())) {
			Toast.makeText(getApplicationContext(), R.string.registered_successfully_, Toast.LENGTH_SHORT).show();
			// Nothing about the new account is stored here; finish only closes the page.
			finish();
		} else if ("0".equals(data.getStatus())) {
			register_reminder.setText(R.string.email_has_been_registered);
		} else {
			register_reminder.setText(R.string.registration_failed);
		}
	}
}
