/*
 * Lets a signed-in user change their password. onCreate binds the three password fields and the
 * back and save buttons, and reads the stored userId and password through SharePrefUtil. Pressing
 * save runs a fixed chain of checks and shows the first one that fails as a toast. Only when every
 * check passes does it post the old, new and repeated passwords with the userId to the password
 * service. A 200 answer is handed to parseData, which reads a JSON status and closes the screen,
 * first updating the remembered password when the change succeeded.
 */
package com.ralritia.books.activity;

import android.content.SharedPreferences;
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
import com.ralritia.books.bean.UpdatePassword;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * 密码修改
 */
public class AccountPwdActivity extends BaseActivity {
	private EditText configuration_oldpwd,configuration_newpwd,configuration_reenter_newpwd;
	private ImageView configuration_back;
	private Button configuration_save;
	/**
	 * Read once in onCreate; when nothing is stored it is an empty string, and that empty value is
	 * still sent with the request.
	 */
	private String userId;
	/**
	 * Filled from the fields on each save tap. npassword is read again by parseData after the
	 * request returns, so it still holds the value that was sent.
	 */
	private String opassword,npassword,rnpassword;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//把activity放到application组件中
		MainApplication.getInstance().addActivity(this);
		setConView(R.layout.mine_configuration, R.layout.mine_configuration_ar);
		userId = SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
		configuration_oldpwd = (EditText) findViewById(R.id.configuration_oldpwd);
		configuration_newpwd = (EditText) findViewById(R.id.configuration_newpwd);
		configuration_reenter_newpwd = (EditText) findViewById(R.id.configuration_reenter_newpwd);
		configuration_back = (ImageView) findViewById(R.id.configuration_back);
		configuration_save = (Button) findViewById(R.id.configuration_save);
		configuration_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Read once when the screen opens, so the old-password check compares against the value
		// stored at that moment. An empty stored value turns the local comparison off and leaves
		// that check to the server.
		final String password = SharePrefUtil.getString(MainApplication.getContext(), "password", "");
		configuration_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every value is trimmed before checking, so "  abc12  " counts as 5 characters
				// and fails the six-character minimum.
				opassword = configuration_oldpwd.getText().toString().trim();
				npassword = configuration_newpwd.getText().toString().trim();
				rnpassword = configuration_reenter_newpwd.getText().toString().trim();
				// The checks run in order and stop at the first failure, so each tap shows one
				// toast. For example, a 4-character old password reports the length error before
				// it is ever compared with the stored one.
				if(opassword.equals("")){
					Toast.makeText(getApplicationContext(), R.string.password_cannot_be_empty, Toast.LENGTH_SHORT).show();
				}else if(opassword.length()<6){
					Toast.makeText(getApplicationContext(), R.string.password_cannot_be_less_than_six, Toast.LENGTH_SHORT).show();
				}else if(!password.isEmpty() && !opassword.equals(password)){
					Toast.makeText(getApplicationContext(), R.string.the_original_password_mistake, Toast.LENGTH_SHORT).show();
				}else if(npassword.equals("")){
					Toast.makeText(getApplicationContext(), R.string.the_new_password_cannot_be_empty, Toast.LENGTH_SHORT).show();
				}else if(npassword.length()<6){
					Toast.makeText(getApplicationContext(), R.string.password_cannot_be_less_than_six, Toast.LENGTH_SHORT).show(); 
				}else if(rnpassword.equals("")){
					Toast.makeText(getApplicationContext(), R.string.confirm_new_password_cannot_be_empty, Toast.LENGTH_SHORT).show();
				}else if(rnpassword.length()<6){
					Toast.makeText(getApplicationContext(), R.string.password_cannot_be_less_than_six, Toast.LENGTH_SHORT).show();	
				}else if(!npassword.equals(rnpassword)){
					Toast.makeText(getApplicationContext(), R.string.the_new_password_and_confirm_password_don_t_match, Toast.LENGTH_SHORT).show();
				}else{
					RequestParams params = new RequestParams();
					String URL = "https://service.example/interface/password.jspx";
					// The repeated password is sent along with the new one, so the server receives
					// all three values.
					params.put("opassword", opassword);
					params.put("npassword", npassword);
					params.put("rnpassword", rnpassword);
					params.put("userId", userId);
					HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							// Any status other than 200 that still reaches onSuccess is reported
							// the same way as a transport failure.
							if(statusCode==200){
								String result = new String(responseBody);
								AccountPwdActivity.this.parseData(result);
							}else{
								Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
							}
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							// The fields keep their text after a failure, so the user can tap save
							// again without retyping.
							Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
							error.printStackTrace();
						}
					});
				}
			}
		});
	}
	/**
	 * An answer that is null or shorter than 3 characters counts as a network anomaly. Otherwise
	 * the answer is parsed as JSON, and only a status of "1" counts as success.
	 */
	private void parseData(String result) {
		if(result != null && result.length() >= 3){
			Gson gson = new Gson();
			UpdatePassword update;
			try {
				update = gson.fromJson(result, UpdatePassword.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
				return;
			}
			// Both outcomes close the screen; the failure branch shows a literal message instead
			// of a string resource.
			if(update.status.equals("1")){
				Toast.makeText(getApplicationContext(), R.string.password_is_changed, Toast.LENGTH_SHORT).show();
				// The new password is written only when the LoginActivity preference file has
				// isMemory equal to LoginActivity.YES. It then goes to both the SharePrefUtil
				// store and that file, keeping the remembered login in step with the server;
				// otherwise both stored copies stay as they were.
				SharedPreferences remembered = getSharedPreferences(LoginActivity.FILE, MODE_PRIVATE);
				if (LoginActivity.YES.equals(remembered.getString("isMemory", ""))) {
					SharePrefUtil.saveString(MainApplication.getContext(), "password", npassword);
					// commit writes synchronously, so the value is saved before finish runs.
					remembered.edit().putString("password", npassword).commit();
				}
				finish();
			}else{
				Toast.makeText(getApplicationContext(), "password is changed failed", Toast.LENGTH_SHORT).show();
				finish();
			}
		}else{
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		}
	}

}
