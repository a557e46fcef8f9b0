/*
 * Splash screen that writes the fixed language and site key into preferences, empties the
 * "cssConfig" store, and then, each time the activity starts, waits three seconds before deciding
 * where to go. On first launch it also deletes a folder on external storage before that decision.
 * With no network it opens the main tabs. Otherwise it fetches a JSON version record and compares
 * its number with the installed version name, and shows an update dialog only when the remote
 * number is higher. Network callbacks report back through mHandler, and the fields filled from the
 * version response are later read by the dialog and by download.
 */
package com.fenberex.es;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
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

import com.ralritia.books.activity.GuideActivity;
import com.ralritia.books.activity.MainTabActivity;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.bean.AllCmsSitesData;
import com.ralritia.books.utils.CommonUtil;
import com.ralritia.books.utils.SharePrefUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 开屏页
 */
public class MainActivity extends Activity {


	/**
	 * Values 0 to 3 are the msg.what codes that checkVersion's callback sets to report its
	 * outcome.
	 */
	protected static final int CODE_UPDATE_DIALOG = 0;// 跳出升级对话框
	protected static final int CODE_URL_ERROR = 1;// URL错误
	protected static final int CODE_NET_ERROR = 2;// 网络错误
	protected static final int CODE_ENTER_HOME = 3;// 进入主界面
	private ImageView iv_splash_logo;
	/**
	 * Holds the last total reported by onLoading, so the finished file's length can be checked
	 * against it to detect a truncated download.
	 */
	private long apksize;

	private static final int GO_HOME = 1000;
	private static final int DELETE = 1001;
	/**
	 * Both GO_HOME and DELETE are posted with this delay, so the splash stays up for at least 3000
	 * ms before any network work starts.
	 */
	private static final long SPLASH_DELAY_MILLIS = 3000;
	
	// 升级对话框
	private AlertDialog dialog;
	private TextView tvProgress;
	private TextView tv_version;
	/**
	 * Read in init with a default of true, so a fresh install takes the DELETE path.
	 */
	boolean isFirstIn = false;
	Button btn_update, btn_update_update;

	/**
	 * Parsed from "versionNumber" and compared as a double against the installed versionName,
	 * which is also parsed as a double.
	 */
	private double mversionCode;// 新版本的版本号

	private String mversionName;

	private String mDownloadUrl; // 新版本下载连接

	private String mDesc; // 版本描述信息

	/**
	 * Holds "1" for the forced-update dialog; any other string selects the optional dialog.
	 */
	private String mforceUpdate;

	private String checkupdatepath;

	private AllCmsSitesData allcmssitesdata ;
	private List<AllCmsSitesData.CmsSitesData> siteList;
	/**
	 * CODE_URL_ERROR, CODE_NET_ERROR and CODE_ENTER_HOME all open the main tabs. GO_HOME and DELETE come from
	 * init's delayed messages and sit at 1000 and up so they never share a value with the 0 to 3
	 * codes in this one switch.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CODE_UPDATE_DIALOG:
				showUpdateDialog();
				break;

			case CODE_ENTER_HOME:
				transActivity();
				break;

			case CODE_URL_ERROR:
				transActivity();
				break;
			case GO_HOME:
				goHome();
				break;
			case DELETE:
				delete();
				break;
			case CODE_NET_ERROR:
				transActivity();
				break;
			}
			super.handleMessage(msg);
		};
	};
	/**
	 * Picks the splash logo in onCreate and is sent as a query parameter in checkVersion.
	 */
	private String _site_key = "3";
	private String curLanguage = "es";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		setContentView(R.layout.splash);
		MobclickAgent.openActivityDurationTrack(false);
		PushAgent mPushAgent = PushAgent.getInstance(MainApplication.getContext());
		mPushAgent.enable();
		// 将app 的Notification置为有声音效果
		mPushAgent.setNotificationPlaySound(1);
		mPushAgent.onAppStart();
		tvProgress = (TextView) findViewById(R.id.tv_progress);
		tvProgress.setTextColor(Color.RED);
		iv_splash_logo = (ImageView)findViewById(R.id.iv_splash_logo);
		// Only "5", "2" and "3" replace the logo; any other key keeps whatever the splash layout
		// sets.
		if(_site_key.equals("5")){
			iv_splash_logo.setImageResource(R.drawable.logo_thatbooks_ar);
		}else if(_site_key.equals("2")){
			iv_splash_logo.setImageResource(R.drawable.logo_en);
		}else if(_site_key.equals("3")){
			iv_splash_logo.setImageResource(R.drawable.logo_thatbooks_es);
		}
		
	
		// Literal values are stored here, not the fields, so changing _site_key or curLanguage
		// alone does not change what is saved.
		SharePrefUtil.saveString(MainApplication.getContext(), "curLanguage", "es");
		SharePrefUtil.saveString(MainApplication.getContext(), "_site_key", "3");
		// Runs on every creation, so cached CSS settings never survive a restart of the splash.
		clearCss();
	}

	private void clearCss() {
		SharedPreferences sp = MainApplication.getContext()
		.getSharedPreferences("cssConfig",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.clear();
		// commit writes synchronously, so the store is already empty when onCreate returns.
		edit.commit();
	}
	
	@Override
	protected void onStart() {
	
		super.onStart();
		// Because init runs in onStart rather than onCreate, each return to the foreground
		// schedules another delayed message.
		init();
	}
	
	private void init() {
		isFirstIn = SharePrefUtil.getBoolean(getApplicationContext(), "isFirstIn", true);
		if (!isFirstIn) {
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
		} else {
			mHandler.sendEmptyMessageDelayed(DELETE, SPLASH_DELAY_MILLIS);
			// The flag is cleared as soon as DELETE is scheduled, so a later launch takes the
			// GO_HOME path even if this one never reaches delete().
			SharePrefUtil.saveBoolean(getApplicationContext(), "isFirstIn", false);
		}
	}

	private void delete() {
		String ifpath = Environment.getExternalStorageDirectory().getPath()+"/00book";
		System.out.println("ifpath===="+ifpath);
		File file = new File(ifpath);
		if(file !=null){
			CommonUtil.delete(file);
		}
		// A result of 0 means no network, and in that case the version check is skipped.
		int flag = CommonUtil.isNetworkAvailable(MainApplication.getContext());
		if (flag == 0) {
			transActivity();
		} else {
			// 检查版本更新
			checkVersion();
		}
		
	}

	/**
	 * Follows the same branch as delete() but leaves the storage folder alone.
	 */
	private void goHome() {
		int flag = CommonUtil.isNetworkAvailable(MainApplication.getContext());
		if (flag == 0) {// 无网络
			transActivity();
		} else {
			// 检查版本更新
			checkVersion();
		}

	}
	/**
	 * 实现Activity之间的跳转;
	 */
	private void transActivity() {

		Intent intent = new Intent(MainActivity.this,MainTabActivity.class);
		startActivity(intent);
		// Finishing the splash keeps back from the main tabs from returning here.
		finish();
	}
	private void goGuide() {
		Intent intent = new Intent(MainActivity.this, GuideActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 获取版本号
	 * 
	 * @return 当前应用的版本号
	 */
	private String getVersionName() {
		// Stays null if the package lookup fails; checkVersion then throws while parsing it, which
		// is caught and reported as CODE_URL_ERROR.
		String versionName = null;
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	@SuppressLint("NewApi")
	private void checkVersion() {
		// Captured before the request so the update dialog can be held back until at least two
		// seconds after the request began.
		final long startTime = System.currentTimeMillis();
		checkupdatepath = "https://updates.example/interface/checkUpdate.jspx?curLanguage=" + curLanguage + "&_site_key="+_site_key+"&type=1";
		// 创建xutils请求的一个工具类
		HttpUtils http = new HttpUtils(5000);// 连接超时5秒
		http.configCurrentHttpCacheExpiry(5000);// 5秒缓存

		// 指定请求方法和URL，同时请求回调
		http.send(HttpRequest.HttpMethod.GET, checkupdatepath, new RequestCallBack<String>() {
			// Obtained once in onStart and shared by onSuccess and onFailure, which set its what
			// code.
			private Message msg;

			// 请求开始前调用
			@Override
			public void onStart() {

				super.onStart();
				if(msg == null){
					msg = Message.obtain();
				}
			}


			// 请求成功后调用
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				String result = responseInfo.result;

				try {
					JSONObject jo = new JSONObject(result);
					// All four keys must be present; a missing key or a body that is not JSON
					// throws JSONException and is reported as CODE_URL_ERROR.
					mversionCode = jo.getDouble("versionNumber");
					mforceUpdate = jo.getString("forceUpdate");
					mDesc = jo.getString("message");
					mDownloadUrl = jo.getString("url");
					double localVersion = Double.valueOf(getVersionName());// 获取版本号
					// Example: remote 1.3 against a local "1.2" gives 1.3 > 1.2 and shows the
					// dialog, while an equal or lower remote opens the tabs.
					if (mversionCode > localVersion) {// 对比版本号，大于则返回true
						msg.what = CODE_UPDATE_DIALOG;
					} else {
						// 如果相同则直接进入新版本，即主界面
						msg.what = CODE_ENTER_HOME;
					}
				} catch (Exception e) {
					msg.what = CODE_URL_ERROR;
					e.printStackTrace();
				} finally {
					// The two go-home outcomes call transActivity directly, and only the
					// update-dialog outcome goes through mHandler.
					if (msg.what == CODE_ENTER_HOME || msg.what == CODE_URL_ERROR) { // 进入主界面
						transActivity();
					} else {
						// 消息延时发送发送
						long endTime = System.currentTimeMillis();
						long timeUsed = endTime - startTime;
						// Example: a response that arrives after 800 ms sleeps 1200 ms, so the
						// dialog appears 2000 ms after the request began.
						if (timeUsed < 2000) {
							try {
								Thread.sleep(2000 - timeUsed);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						mHandler.sendMessage(msg);
					}

				}
			}

			// 请求失败时调用
			@Override
			public void onFailure(HttpException error, String msgs) {
				// A failed request opens the main tabs by way of the handler's CODE_NET_ERROR
				// case.
				msg.what = CODE_NET_ERROR;
				mHandler.sendMessage(msg);
			}

		});

	}

	protected void showUpdateDialog() {
		// With forceUpdate "1", quitting closes the app's activities through finishAllActivities. Any
		// other value lets the user quit into the main tabs.
		if(mforceUpdate.equals("1")){
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setCancelable(false);
			dialog = builder.create();

			final View view = View.inflate(this,
					R.layout.activity_mustupdate_splash_es, null);
			dialog.setView(view);
			btn_update = (Button) view.findViewById(R.id.btn_update);
			Button btn_quit = (Button) view.findViewById(R.id.btn_quit);
			TextView tv_message = (TextView) view.findViewById(R.id.tv_message);
			tv_message.setText(mDesc);
			btn_update.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					download();
					// Disabling the button stops repeated taps from starting several downloads to
					// the same file.
					btn_update.setClickable(false);

				}
			});
			btn_quit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The forced dialog offers no path into the app without updating.
					MainApplication.getInstance().finishAllActivities();
				}
			});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					if (keyCode == KeyEvent.KEYCODE_BACK) {

						return true;
					} else {
						return false;
					}
				}
			});
			dialog.show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setCancelable(false);
			dialog = builder.create();

			final View view = View.inflate(this,
					R.layout.activity_update_splash, null);
			dialog.setView(view);
			btn_update_update = (Button) view.findViewById(R.id.btn_update_update);
			Button btn_quit_quit = (Button) view.findViewById(R.id.btn_quit_quit);
			TextView tv_message_message = (TextView) view.findViewById(R.id.tv_message_message);
			tv_message_message.setText(mDesc);
			btn_update_update.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					download();
					btn_update_update.setClickable(false);

				}
			});
			btn_quit_quit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The optional dialog lets the user skip the update and go on to the main
					// tabs.
					transActivity();
				}
			});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					} else {
						return false;
					}
				}
			});
			dialog.show();
		}
	}

	protected void download() {
		// The download needs mounted external storage; otherwise a toast is shown and nothing is
		// fetched.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			tvProgress.setVisibility(View.VISIBLE);
			// The file name is fixed, so each download targets the same path under the app's
			// external files directory.
			String target = getExternalFilesDir(null)
					+ "/esupdate.apk";
			HttpUtils utils = new HttpUtils();
			utils.download(mDownloadUrl, target, true, false,
					new RequestCallBack<File>() {
						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
							super.onLoading(total, current, isUploading);
							// The percentage is current times 100 divided by total, e.g. 512 of
							// 2048 bytes shows 25%.
							tvProgress.setText(getResources().getString(R.string.Download_progress)+ current * 100 / total + "%");
							apksize = total;
						}

						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							// A length equal to the last reported total counts as complete; any
							// other length goes to the delete-and-retry branch.
							if(responseInfo.result.length() == apksize){
								// A package that fails the name or signature match is deleted, and
								// init schedules the delayed version check again.
								if (!isSignedLikeThisApp(MainActivity.this, responseInfo.result)) {
									CommonUtil.delete(responseInfo.result);
									Toast.makeText(MainActivity.this, R.string.Download_failed, Toast.LENGTH_SHORT).show();
									init();
									return;
								}
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.setDataAndType(Uri.fromFile(responseInfo.result),"application/vnd.android.package-archive");
								// Launches the system installer; onActivityResult then closes
								// every activity whatever the result.
								MainActivity.this.startActivityForResult(intent, 0);
							}else{
								// 文件不完整则删除后重新下载
								CommonUtil.delete(responseInfo.result);
								int isNet = CommonUtil.isNetworkAvailable(MainApplication.getContext());
								// The retry runs only while a network is available; otherwise the
								// dialog stays open with its update button already disabled.
								if(isNet != 0){
									download();
								}
							}
						}

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							Toast.makeText(MainActivity.this, R.string.Download_failed, Toast.LENGTH_SHORT).show();
							// After a failure init runs again, and since isFirstIn is already
							// false it posts GO_HOME and repeats the check after the delay.
							init();
						}
					});
		} else {
			Toast.makeText(this, R.string.sd, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 校验下载的安装包与当前应用的包名和签名一致
	 */
	public static boolean isSignedLikeThisApp(Context context, File apk) {
		// Returns false when the archive cannot be parsed, has no signatures, or declares a
		// different package name than this app.
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two signature arrays element by element in order, so
			// counts and order must match, and an installed app with no signatures never matches.
			return installed.signatures != null && installed.signatures.length > 0
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the installer, whatever its result code, closes every registered
		// activity.
		MainApplication.getInstance().finishAllActivities();
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// This call and the one in onPause mark the start and end of the analytics session for
		// each visible period.
		MobclickAgent.onResume(MainApplication.getContext());
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(MainApplication.getContext());
	}

	@Override
	protected void onDestroy() {
		// A splash left before its delay ends opens neither the update check nor the main tabs.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
