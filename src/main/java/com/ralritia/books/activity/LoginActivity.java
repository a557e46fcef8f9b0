/*
 * Logs a user in by email and password. It optionally remembers the credentials in a private
 * preferences file and restores them in onCreate. On a successful response it stores the username
 * and user id through SharePrefUtil and hands the user id back to the caller with result code 2.
 * Response code "3" first shows a dialog that cannot be cancelled, with the server's message. Its
 * OK button also posts an email-validation request, and both of its buttons then finish with the
 * same result. Both the back arrow and the back key open MainTabActivity instead of returning a
 * result.
 */
package com.ralritia.books.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.BookLoginData;
import com.ralritia.books.bean.MailMessageData;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

@SuppressLint("NewApi")
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Extra key under which the logged-in user id is returned to the caller.
	 */
	public static final String KEY_USER_ID = "KEY_USER_ID";
	/**
	 * YES and NO are the values stored under "isMemory" in FILE.
	 */
	static String YES = "yes";
	static String NO = "no";
	private Button login_btn;
	private EditText et_login_email, et_login_password;
	private CheckBox remember_password;
	private TextView forgot, login_register, reminder;
	private ImageView login_back, login_mark;
	Context context;
	private String username, password;
	private BookLoginData booklogindata;
	private MailMessageData mailmessagedata;
	private String isMemory = "";
	/**
	 * Name of the preferences file used only for the remembered username and password.
	 */
	static String FILE = "saveUserNamePwd";
	private SharedPreferences sp = null;
	private Button btn_ok, btn_cancel;
	private AlertDialog dialog;
	private TextView tv_msg;
	private View view;
	private String _site_key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 添加Activity到堆栈
		MainApplication.getInstance().addActivity(this);
		// Kept for the login and email-validation requests and for picking the dialog layout in
		// showMsgDialog.
		_site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		setConView(R.layout.activity_login, R.layout.activity_login_ar);
		initView();
		initClick();

		sp = this.getSharedPreferences(FILE, Context.MODE_PRIVATE);
		// The fields are refilled only when the last login was made with the box ticked.
		isMemory = sp.getString("isMemory", NO);
		if (isMemory.equals(YES)) {
			username = sp.getString("username", "");
			password = sp.getString("password", "");
			et_login_email.setText(username);
			et_login_password.setText(password);
			remember_password.setChecked(true);
		}
	}

	/**
	 * 点击登录记住用户名和密码
	 */
	public void remember() {
		// When ticked, it saves both fields as typed, untrimmed, and sets YES. When unticked, it
		// sets NO and drops the password but keeps the username; onCreate then prefills nothing,
		// because it restores only on YES.
		if (remember_password.isChecked()) {
			// 记住用户名、密码、
			if (sp == null) {
				sp = this.getSharedPreferences(FILE, Context.MODE_PRIVATE);
			}
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("username", et_login_email.getText().toString());
			editor.putString("password", et_login_password.getText().toString());
			editor.putString("isMemory", YES);
			// commit writes synchronously, so the values are on disk before the login request
			// starts.
			editor.commit();
		} else if (remember_password.isChecked() == false) {
			if (sp == null) {
				sp = this.getSharedPreferences(FILE, Context.MODE_PRIVATE);
			}
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("isMemory", NO);
			editor.remove("password");
			editor.commit();
		}
	}

	/**
	 * 控件监听
	 */
	private void initClick() {
		login_btn.setOnClickListener(this);
		login_register.setOnClickListener(this);
		login_back.setOnClickListener(this);
		forgot.setOnClickListener(this);

	}

	/**
	 * 控件ID
	 */
	private void initView() {
		et_login_email = (EditText) findViewById(R.id.et_login_email);
		et_login_password = (EditText) findViewById(R.id.et_login_password);
		et_login_password.setTypeface(Typeface.SANS_SERIF);
		remember_password = (CheckBox) findViewById(R.id.remember_password);
		forgot = (TextView) findViewById(R.id.forgot);
		forgot.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		login_register = (TextView) findViewById(R.id.login_register);
		reminder = (TextView) findViewById(R.id.reminder);
		login_mark = (ImageView) findViewById(R.id.login_mark);
		login_btn = (Button) findViewById(R.id.login_btn);
		// The asset font is loaded once and applied to the button and both fields. On the password
		// field it replaces the SANS_SERIF set above.
		Typeface typeFace =  Typeface.createFromAsset(getAssets(),"fonts/times.ttf");  
		login_btn.setTypeface(typeFace);
		et_login_password.setTypeface(typeFace);
		et_login_email.setTypeface(typeFace);
		login_back = (ImageView) findViewById(R.id.login_back);

	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.login_btn) {
			
			username = et_login_email.getText().toString().trim();
			password = et_login_password.getText().toString().trim();
			// Runs before the empty-field checks, so even empty input is remembered when the box
			// is ticked.
			remember();
			
			// Input is trimmed first, so fields of spaces only count as empty. Every case with an
			// empty field shows the same inline error, and only two non-empty fields reach login.
			if (username.equals("") && password.equals("")) {
				login_mark.setImageResource(R.drawable.login_icon_error_reminder);
				reminder.setText(R.string.your_entries_are_incorrect_please_again);
			} else if (username.equals("")) {
				login_mark.setImageResource(R.drawable.login_icon_error_reminder);
				reminder.setText(R.string.your_entries_are_incorrect_please_again);
			} else if (password.equals("")) {
				login_mark.setImageResource(R.drawable.login_icon_error_reminder);
				reminder.setText(R.string.your_entries_are_incorrect_please_again);
			} else if (!username.isEmpty() && !password.isEmpty()) {
				login();
			}
		} else if (id == R.id.login_register) {

			Intent registration_it = new Intent(this, RegisterActivity.class);
			startActivity(registration_it);
		} else if (id == R.id.login_back) {
			Intent login_it = new Intent(this, MainTabActivity.class);
			startActivity(login_it);
			finish();
		} else if (id == R.id.forgot) {
			Intent forgot_it = new Intent(this, FindPasswordActivity.class);
			startActivity(forgot_it);
		} else if (id == R.id.btn_ok) {

			// The request runs asynchronously while the activity finishes; the callbacks show
			// their toasts through the application context.
			emailValidate();
			dialog.dismiss();
			Intent intent = new Intent();
			intent.putExtra(KEY_USER_ID, booklogindata.getUserId());
			// This uses the same result code and user-id extra as the direct success path in
			// parseData.
			setResult(2, intent);
			finish();

		} else if (id == R.id.btn_cancel) {

			dialog.dismiss();
			Intent intent1 = new Intent();
			intent1.putExtra(KEY_USER_ID, booklogindata.getUserId());
			setResult(2, intent1);
			finish();
		}
	}

	/**
	 * 登录
	 */
	private void login() {
		String URL = "https://shop.example/interface/login.jspx"; 
		RequestParams params = new RequestParams();
		params.put("username", username);
		params.put("password", password);
		// Username and password go as POST form parameters, with the site key stored at startup.
		params.put("_site_key", _site_key);
		
		HttpClientUtils.post(URL, params,new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							String result = new String(response);
							parseData(result);	
						} else {
							Toast.makeText(getApplicationContext(),
									R.string.access_error,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Toast.makeText(getApplicationContext(),
								R.string.access_error, Toast.LENGTH_SHORT)
								.show();
						error.printStackTrace();
					}
				});
	}

	private void parseData(String result) {
		// The same short-body guard as in other screens: a body shorter than 3 characters is not
		// parsed.
		if (result == null || result.length() < 3) {
			Toast.makeText(MainApplication.getContext(),
					getString(R.string.network_anomaly), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		Gson gson = new Gson();
		try {
			booklogindata = gson.fromJson(result, BookLoginData.class);
		} catch (JsonSyntaxException e) {
			Toast.makeText(MainApplication.getContext(),
					getString(R.string.network_anomaly), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Code "0" is a plain success. Code "3" also logs the user in, but first shows the server
		// message in a dialog. Any other code is reported as a wrong username or password.
		String code = booklogindata.getCode();
		if ("0".equals(code)) {
			Toast.makeText(getApplicationContext(),
					R.string.login_success_, Toast.LENGTH_SHORT).show();
			
			// 统计登录的用户Id
			MobclickAgent.onProfileSignIn(booklogindata.userId);
			
			SharePrefUtil.saveString(MainApplication.getContext(), "username", booklogindata.username);
			SharePrefUtil.saveString(MainApplication.getContext(), "userId", booklogindata.userId);
			// The shared store gets the trimmed password only when the box is ticked; otherwise it
			// gets an empty string.
			SharePrefUtil.saveString(MainApplication.getContext(), "password", remember_password.isChecked() ? password : "");
			Intent intent = new Intent();
			intent.putExtra(KEY_USER_ID, booklogindata.getUserId());
			setResult(2, intent);
			finish();
		} else if ("3".equals(code)) {
			Toast.makeText(getApplicationContext(),
					R.string.login_success_, Toast.LENGTH_SHORT).show();
			// 统计登录的用户Id
			MobclickAgent.onProfileSignIn(booklogindata.userId);
			SharePrefUtil.saveString(MainApplication.getContext(), "username", booklogindata.username);
			SharePrefUtil.saveString(MainApplication.getContext(), "userId", booklogindata.userId);
			SharePrefUtil.saveString(MainApplication.getContext(), "password", remember_password.isChecked() ? password : "");
			// In this branch the activity stays open until one of the dialog buttons finishes it.
			showMsgDialog();
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.the_user_name_or_password_error, Toast.LENGTH_SHORT)
					.show();
		}

	}

	private void showMsgDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Neither the back key nor a touch outside can close the dialog, so only OK or Cancel can
		// leave this state.
		builder.setCancelable(false);
		dialog = builder.create();
		dialog.setOwnerActivity(this);
		dialog.setCanceledOnTouchOutside(false);
		// Site key "5" selects the "_ar" variant of the dialog layout.
		if ("5".equals(_site_key)) {
			view = View.inflate(MainApplication.getContext(),
					R.layout.dialog_login_activity_ar, null);			
		}else {
			view = View.inflate(MainApplication.getContext(),
					R.layout.dialog_login_activity, null);
		}
			dialog.setView(view);
			tv_msg = (TextView) view.findViewById(R.id.tv_msg);
			btn_ok = (Button) view.findViewById(R.id.btn_ok);
			btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			btn_ok.setOnClickListener(this);
			btn_cancel.setOnClickListener(this);
			// Shows the message from the login response kept in booklogindata.
			tv_msg.setText(booklogindata.message);
			tv_msg.setTextColor(Color.BLACK);
		 dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key always opens MainTabActivity and returns true, so the default back handling
		// never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent it = new Intent(this,MainTabActivity.class);
			startActivity(it);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void emailValidate() {
		String URL = "http://shop.example/interface/emailValidate.jspx";
		RequestParams params = new RequestParams();
		// The user id comes from the login response saved in parseData, so this is only called
		// after a code "3" login.
		params.put("userId", booklogindata.getUserId());
		params.put("_site_key", _site_key);
		HttpClientUtils.post(URL, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							String result = new String(response);
							parse(result);
						} else {
							Toast.makeText(getApplicationContext(),
									R.string.access_error,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Toast.makeText(getApplicationContext(),
								R.string.access_error, Toast.LENGTH_SHORT)
								.show();
						error.printStackTrace();
					}
				});
	}

	protected void parse(String result) {
		if (result == null || result.length() < 3) {
			Toast.makeText(MainApplication.getContext(),
					getString(R.string.network_anomaly), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		Gson gson = new Gson();
		try {
			mailmessagedata = gson.fromJson(result, MailMessageData.class);
		} catch (JsonSyntaxException e) {
			Toast.makeText(MainApplication.getContext(),
					getString(R.string.network_anomaly), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Whether status is true or false, the server's message is shown as a long toast.
		if (mailmessagedata != null) {
			if (mailmessagedata.isStatus()) {
				Toast.makeText(MainApplication.getContext(), mailmessagedata.getMessage(), Toast.LENGTH_LONG).show();    
			} else {
				Toast.makeText(MainApplication.getContext(),mailmessagedata.getMessage(), Toast.LENGTH_LONG).show();
			}
		}

	}

}
