/*
 * Shows the splash screen and decides where the app goes next. onCreate picks a logo from the
 * saved site key, then starts two network jobs in parallel: getAllCmsSites fetches the site list
 * and saves a language and site key chosen from the device language, and checkVersion asks the
 * server for the newest version on a background thread. The result reaches the UI thread as a
 * message code through mHandler, which opens MainTabActivity, shows an error toast first, or opens
 * an update dialog. download saves and installs a new package, and onActivityResult continues to
 * the main screen afterwards.
 */
package com.ralritia.books.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.bean.AllCmsSitesData;
import com.ralritia.books.tool.StreamUtils;
import com.ralritia.books.utils.CommonUtil;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.fenberex.es.MainActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动画面
 * 
 */
public class SplashActivity extends Activity {
	/**
	 * The codes 0 to 4 come from checkVersion and are handled by mHandler; they do not overlap
	 * GO_HOME and GO_GUIDE, which share the same handler.
	 */
	protected static final int CODE_UPDATE_DIALOG = 0;
	protected static final int CODE_URL_ERROR = 1;
	protected static final int CODE_NET_ERROR = 2;
	protected static final int CODE_JSON_ERROR = 3;
	protected static final int CODE_ENTER_HOME = 4;

	// 停留3秒
	private static final long SPLASH_DELAY_MILLIS = 3000;
	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;

	private TextView tv_version;
	/**
	 * Built from the saved language and site key on each checkVersion call.
	 */
	private String checkupdatepath;
	private String mDownloadUrl;
	private String mDesc;
	/**
	 * Parsed from "versionNumber" and compared as a double with the app's versionName, so "1.10"
	 * is read as 1.1 and counts as older than 1.2.
	 */
	private double mversionCode;
	private TextView tvProgress;

	private AlertDialog dialog;

	private List<AllCmsSitesData.CmsSitesData> siteList; 
	private AllCmsSitesData allcmssitesdata;
	private ImageView iv_splash_logo;

	/**
	 * A value of "1" makes showUpdateDialog use the layout whose quit button closes every
	 * activity; any other value uses the layout whose quit button continues to the main screen.
	 */
	private String mforceUpdate;

	/**
	 * SharedPreferences存入配置
	 */
	boolean isFirstIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		// 获取 _site_key的值
		String _site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		setContentView(R.layout.splash);

		tvProgress = (TextView) findViewById(R.id.tv_progress);
		iv_splash_logo = (ImageView) findViewById(R.id.iv_splash_logo);

		// Keys "5", "2" and "3" each choose their own logo; any other value, including the empty
		// default, keeps the logo set by the layout.
		if (_site_key.equals("5")) {
			iv_splash_logo.setImageResource(R.drawable.logo_thatbooks_ar);
		} else if (_site_key.equals("2")) {
			iv_splash_logo.setImageResource(R.drawable.logo_en);
		} else if (_site_key.equals("3")) {
			iv_splash_logo.setImageResource(R.drawable.logo_thatbooks_es);
		}
		// This request is asynchronous, so checkVersion below reads the language and site key
		// saved on an earlier launch, not the ones this request is about to save.
		getAllCmsSites();

		// On a first launch nothing is saved yet, so the check uses the en/2 defaults.
		checkVersion();
	}

	/**
	 * 获取所有站点信息
	 */
	private void getAllCmsSites() {
		String URL = "http://api.bookportal.example/interface/getAllCmsSites.jspx";

		HttpUtils utils = new HttpUtils();

		utils.send(HttpRequest.HttpMethod.GET, URL, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						pdata(result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// 请求失败，执行此方法
						Toast.makeText(getApplicationContext(), R.string.didn_t_get_to_the_site_information,
								Toast.LENGTH_SHORT).show();
						error.printStackTrace();

					}
				});
	}

	/**
	 * 解析站点json数据，对比当前的系统语言，保存默认的语言和站点
	 * 
	 * @param result
	 */
	private void pdata(String result) {
		// Both stay null when no site language matches, and the save step below then falls back to
		// en/2.
		String newcurLanguage = null;
		String new_site_key = null;
		// When there is no response body, a toast is shown and nothing is saved.
		if (result == null) {
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		} else {
			Gson gson = new Gson();
			try {
				allcmssitesdata = gson.fromJson(result, AllCmsSitesData.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
				return;
			}
			// Runs only after parsing succeeded.
			siteList = allcmssitesdata.siteList;

			// An empty or missing list saves nothing, so earlier preferences remain.
			if (siteList != null && siteList.size() > 0) {
				// 获取系统语言
				Locale locale = getApplicationContext().getResources().getConfiguration().locale;
				// Only the two-letter language code is compared, so "es" matches whether the
				// region is Spain or Mexico.
				String language = locale.getLanguage();

				// 西班牙 ，英文，阿拉伯
				if (language.equals(siteList.get(1).curLanguage)) {
					// Entries 1, 2 and 3 are checked in that order and the first match wins; entry
					// 0 is never compared.
					newcurLanguage = siteList.get(1).curLanguage;
					new_site_key = siteList.get(1)._site_key;
				} else if (language.equals(siteList.get(2).curLanguage)) {
					newcurLanguage = siteList.get(2).curLanguage;
					new_site_key = siteList.get(2)._site_key;
				} else if (language.equals(siteList.get(3).curLanguage)) {
					newcurLanguage = siteList.get(3).curLanguage;
					new_site_key = siteList.get(3)._site_key;
				}

				// 保存数据: the matched site, or en/2 when none has the device's language
				SharePrefUtil.saveString(MainApplication.getContext(), "curLanguage", newcurLanguage != null ? newcurLanguage : "en");
				SharePrefUtil.saveString(MainApplication.getContext(), "_site_key", new_site_key != null ? new_site_key : "2");
			}
		}
	}

	private void init() {
		// The flag defaults to true, so a device that has never stored it follows the GO_GUIDE
		// branch.
		isFirstIn = SharePrefUtil.getBoolean(getApplicationContext(), "isFirstIn", true);

		// 判断程序是否第一次运行
		if (!isFirstIn) {
			// Called only after a failed or refused download, and it waits the full 3000 ms before
			// leaving.
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
		} else {
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
		}
	}

	/**
	 * 消息处理
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// GO_GUIDE, CODE_URL_ERROR and CODE_ENTER_HOME all end in goHome, as does GO_HOME;
			// only the two error codes show a toast first.
			switch (msg.what) {
			case GO_HOME:
				goHome();
				break;
			case GO_GUIDE:
				goHome();
				break;
			// 显示对话框
			case CODE_UPDATE_DIALOG:
				showUpdateDialog();
				break;
			case CODE_URL_ERROR:
				goHome();
				break;
			case CODE_NET_ERROR:
				Toast.makeText(SplashActivity.this, R.string.Network_error, Toast.LENGTH_SHORT).show();
				goHome();
				break;
			case CODE_JSON_ERROR:
				Toast.makeText(SplashActivity.this, R.string.Json_parse_error, Toast.LENGTH_SHORT).show();
				goHome();
				break;
			case CODE_ENTER_HOME:
				goHome();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Finishing the splash keeps it off the back stack, so Back on the main screen does not return
	 * here.
	 */
	private void goHome() {
		Intent intent = new Intent(SplashActivity.this, MainTabActivity.class);
		startActivity(intent);
		// 关闭启动界面
		finish();
	}

	/**
	 * Opens GuideActivity and finishes the splash in the same way as goHome.
	 */
	private void goGuide() {
		// 进入用户向导 界面
		Intent intent = new Intent(SplashActivity.this, GuideActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 获取版本名称
	 */
	private String getVersionName() {
		// Returns null when the package lookup fails, and that null is passed on to checkVersion's
		// parse.
		PackageManager packagemanager = getPackageManager();

		String versionName = null;
		try {
			PackageInfo packageinfo = packagemanager.getPackageInfo(getPackageName(), 0);
			versionName = packageinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 获取版本代码
	 */
	private int getVersionCode() {
		PackageManager packagemanager = getPackageManager();

		// Stays -1 when the package lookup fails.
		int versionCode = -1;
		try {
			PackageInfo packageinfo = packagemanager.getPackageInfo(getPackageName(), 0);
			versionCode = packageinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	

	/**
	 * 服务器端版本更新检测
	 */
	@SuppressLint("NewApi")
	private void checkVersion() {
		// Taken before the request starts so that the finally block can enforce a minimum splash
		// time.
		final long startTime = System.currentTimeMillis();

		// 获取 curLanguage 和 _site_key
		String curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		String _site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");

		// Both values are replaced together when either one is missing, so the request never pairs
		// a saved language with a default key.
		if (curLanguage.isEmpty() || _site_key.isEmpty()) {
			curLanguage = "en";
			_site_key = "2";
		}

		// 检测版本更新接口
		checkupdatepath = "https://api.bookportal.example/interface/checkUpdate.jspx?curLanguage=" + curLanguage+ "&_site_key=" + _site_key;
		// 启动子线程加载网络数据
		new Thread() {

			@Override
			public void run() {
				// A single message is filled in on every path and sent from the finally block.
				Message msg = Message.obtain(); // 生成消息实例
				HttpURLConnection conn = null;

				// 统一异常处理
				try {
					// A MalformedURLException from this constructor is outside the inner try and
					// reaches the outer catch, which sends CODE_NET_ERROR.
					URL url = new URL(HttpClientUtils.toServer(checkupdatepath));
					try {
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						// A 5000 ms limit for the connection and another for reading bound how
						// long the splash can wait on the server.
						conn.setReadTimeout(5000);
						conn.setConnectTimeout(5000);
						conn.connect();
						int responseCode = conn.getResponseCode();

						// Any status other than 200 continues straight to the main screen without
						// an error toast.
						if (responseCode == 200) {
							InputStream inputstream = conn.getInputStream();
							String result = StreamUtils.readFromStream(inputstream);
							JSONObject jo = new JSONObject(result);
							// All four keys are required; if one is missing, getDouble or
							// getString throws a JSONException and the message becomes
							// CODE_JSON_ERROR.
							mversionCode = jo.getDouble("versionNumber");
							mforceUpdate = jo.getString("forceUpdate");
							mDesc = jo.getString("message");
							mDownloadUrl = jo.getString("url");
							double localVersion = Double.valueOf(getVersionName());
							if (mversionCode > localVersion) {
								// 弹出对话框
								msg.what = CODE_UPDATE_DIALOG;
							} else {
								// 进入主页
								msg.what = CODE_ENTER_HOME;
							}
						} else {
							// 服务器未返回更新信息，直接进入主页
							msg.what = CODE_ENTER_HOME;
						}
					} catch (IOException e) {
						// Connection and read failures, timeouts included, map to CODE_URL_ERROR,
						// which continues home without a toast.
						msg.what = CODE_URL_ERROR;
						e.printStackTrace();
					}
				} catch (MalformedURLException e) {
					msg.what = CODE_NET_ERROR;
					e.printStackTrace();
				} catch (JSONException e) {
					msg.what = CODE_JSON_ERROR;
					e.printStackTrace();
				} finally {
					// Pads the wait to at least 2000 ms: a check that takes 500 ms sleeps another
					// 1500 ms, and one that takes 2500 ms sends at once.
					long endTime = System.currentTimeMillis();
					long timeUsed = endTime - startTime;
					if (timeUsed < 2000) {
						try {
							Thread.sleep(2000 - timeUsed);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The handler was created on the main thread, so this hands the result back to
					// the UI thread.
					mHandler.sendMessage(msg);

					if (conn != null) {
						conn.disconnect();
					}
				}
			};
		}.start();
	}

	/**
	 * 升级对话框制作
	 */
	protected void showUpdateDialog() {

		// Reads the field set by the background thread before it sent CODE_UPDATE_DIALOG.
		if (mforceUpdate.equals("1")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			dialog = builder.create();
			View view = View.inflate(this, R.layout.activity_mustupdate_splash_ar, null);
			dialog.setView(view);
			// 找到view上所有控件
			Button btn_update = (Button) view.findViewById(R.id.btn_update);
			Button btn_quit = (Button) view.findViewById(R.id.btn_quit);
			TextView tv_message = (TextView) view.findViewById(R.id.tv_message);
			tv_message.setText(mDesc);
			btn_update.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					download();
				}
			});
			btn_quit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Quits the whole app through MainApplication instead of continuing without
					// the update.
					MainApplication.getInstance().finishAllActivities();
				}
			});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
			dialog.show();
		} else {
			// The optional update dialog; setCancelable(false) is set before create, so tapping
			// outside does not dismiss it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			dialog = builder.create();
			View view = View.inflate(this, R.layout.activity_update_splash, null);
			dialog.setView(view);
			// 找到view上所有控件
			Button btn_update_update = (Button) view.findViewById(R.id.btn_update_update);
			Button btn_quit_quit = (Button) view.findViewById(R.id.btn_quit_quit);
			TextView tv_message_message = (TextView) view.findViewById(R.id.tv_message_message);
			tv_message_message.setText(mDesc);
			btn_update_update.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					download();
				}
			});
			btn_quit_quit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Declining the optional update leads to the main screen.
					goHome();
				}
			});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
			dialog.show();
		}
	}

	protected void download() {
		// Without mounted external storage only a toast is shown, and the dialog stays open.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			tvProgress.setVisibility(View.VISIBLE);
			// The package goes into the app's own external files folder, replacing any earlier
			// update.apk there.
			String target = getExternalFilesDir(null) + "/update.apk";
			HttpUtils utils = new HttpUtils();
			utils.download(mDownloadUrl, target, new RequestCallBack<File>() {
				// 下载中
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					super.onLoading(total, current, isUploading);
					// Integer percentage: 2,500,000 of 10,000,000 bytes gives 2,500,000 × 100 /
					// 10,000,000 = 25, shown as 25%.
					tvProgress.setText(getString(R.string.Download_progress) + current * 100 / total + "%");
				}

				// 下载结束
				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					// A package that is not this app, signed as this app, is deleted and not installed.
					if (!MainActivity.isSignedLikeThisApp(SplashActivity.this, responseInfo.result)) {
						// The downloaded file is removed and the splash falls back to init, which
						// leads to the main screen after the delay.
						CommonUtil.delete(responseInfo.result);
						Toast.makeText(SplashActivity.this, R.string.Download_failed, Toast.LENGTH_SHORT).show();
						init();
						return;
					}
					// 跳转到系统安装页面
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// A file Uri with the package archive MIME type lets the system installer open
					// the package.
					intent.setDataAndType(Uri.fromFile(responseInfo.result), "application/vnd.android.package-archive");
					startActivityForResult(intent, 0);// 结束后在onActivityResult中进入主页
				}

				// 下载失败
				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(SplashActivity.this, R.string.Download_failed, Toast.LENGTH_SHORT).show();
					// After a failed download the splash waits 3000 ms through init and then goes
					// home.
					init();
				}
			});

		} else {
			Toast.makeText(this, R.string.sd, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs whatever the installer returns, so cancelling the install also continues to the
		// main screen.
		goHome();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 统计 onResume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with the onPause call below so that the analytics library can time this screen.
		MobclickAgent.onResume(MainApplication.getContext());
	}

	/**
	 * 统计onPause
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(MainApplication.getContext());
	}

}
