/*
 * Runs the settings screen. onCreate binds the views and restores the reading toggle from the
 * "ischeck" preference, and onClick sends each tap to one of four actions: logout, cache clearing,
 * the update check or the about page. The update check runs on a worker thread and stores the
 * server's answer in the m-prefixed fields. It then posts a code to mHandler, whose main-thread
 * switch shows the update dialog, shows a toast or closes the screen. The update dialog's button
 * downloads the package to external storage and opens the system installer only when the file's
 * package name and signatures match the installed app.
 */
package com.ralritia.books.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.UpdateVersion;
import com.ralritia.books.tool.StreamUtils;
import com.ralritia.books.utils.BookProbationUtil;
import com.ralritia.books.utils.CommonUtil;
import com.ralritia.books.utils.SharePrefUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description 档案设置界面
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Set only by showUpdateDialog so that its click listener can disable it; the cache dialog
	 * uses a local variable of the same name instead.
	 */
	private Button btn_update_update;
	private ImageView imageView1;
	private Button settings_make;
	private RelativeLayout clear_cache; 
	private RelativeLayout update_version; //版本更新
	private RelativeLayout about_us; 
	/**
	 * Read once in onCreate and appended to the update-check address.
	 */
	private  String _site_key;
	/**
	 * These codes are the msg.what values that checkVersion's worker thread sends and that
	 * mHandler switches on.
	 */
	protected static final int CODE_UPDATE_DIALOG = 0;//更新版本
	protected static final int CODE_URL_ERROR = 1;// url路径有误
	protected static final int CODE_NET_ERROR = 2;//网络异常
	protected static final int CODE_JSON_ERROR = 3;//解析json错误
	protected static final int CODE_ENTER_HOME = 4;//进入主页面
	private ToggleButton account_setup_tb;
	private TextView tv_progress,tv_version_name;
	/**
	 * Mirrors the toggle and the saved "ischeck" preference; the toggle listener flips it on each
	 * change.
	 */
	private boolean downloadWithoutAsking;
	/**
	 * The Handler is built with no Looper argument while the activity is constructed on the main
	 * thread, so messages from the worker thread run here, where dialogs and toasts may be shown.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case CODE_UPDATE_DIALOG:
					//弹出对话框
					showUpdateDialog();
					break;
				// The URL, network and JSON failure codes all close the settings screen without
				// showing a message.
				case CODE_URL_ERROR:
					// 关闭当前页面
					finish();
					break;
				case CODE_NET_ERROR:
					finish();
					break;
				case CODE_JSON_ERROR:
					finish();
					break;
				case CODE_ENTER_HOME:
					// Reached when the server's version number is not higher than the local
					// version name.
					Toast.makeText(MainApplication.getContext(), R.string.is_already_the_latest_version, Toast.LENGTH_SHORT).show();
					break;
			}
	
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Written by the worker thread before it sends its message, then read on the main thread by
	 * showUpdateDialog and download.
	 */
	private double mversionCode;
	private String mforceUpdate ;
	private String mDesc ;
	private String mDownloadUrl ;
	UpdateVersion updateVersion;
	private AlertDialog dialog;
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imageView1) {
			finish();
		} else if (id == R.id.settings_make) {//注销
			// Logout overwrites the four preference keys with empty strings rather than removing
			// them, then opens the login screen.
			Intent logoutIntent = new Intent(getApplicationContext(),LoginActivity.class);
			SharePrefUtil.saveString(MainApplication.getContext(), "userId", "");
			SharePrefUtil.saveString(MainApplication.getContext(), "receiptaddress", "");
			SharePrefUtil.saveString(MainApplication.getContext(), "Payment method", "");
			SharePrefUtil.saveString(MainApplication.getContext(), "Express way", "");
			MobclickAgent.onProfileSignOff();//注销
			startActivity(logoutIntent);
		} else if (id == R.id.clear_cache) {//清除缓存
			AlertDialog .Builder builder = new AlertDialog.Builder(this);
			// Stored in the shared field because the two button listeners dismiss the dialog
			// through that field when they are clicked.
			dialog = builder.create();
			View view = View.inflate(this, R.layout.activity_clear_cache, null);
			dialog.setView(view);
			Button btn_update_update = (Button) view.findViewById(R.id.btn_update_update);
			Button btn_quit_quit = (Button) view.findViewById(R.id.btn_quit_quit);
			TextView tv_message_message = (TextView) view.findViewById(R.id.tv_message_message);
			tv_message_message.setText(R.string.Confirm_clear_the_cache);
			
			btn_update_update.setOnClickListener(new View.OnClickListener() {//确定清除按钮
				@Override
				public void onClick(View v) {
					clearCache();//清除缓存
					dialog.dismiss();
				}
			});
			
			btn_quit_quit.setOnClickListener(new View.OnClickListener() {//取消，退出
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} else if (id == R.id.update_version) {//版本更新
			// Returns at once; the result arrives later through mHandler, at least two seconds
			// after the tap.
			checkVersion();
		} else if (id == R.id.about_us) {//关于我们
			Intent usintent = new Intent();
			usintent.setClass(MainApplication.getContext(), AboutUsActivity.class);
			startActivity(usintent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		_site_key = SharePrefUtil.getString(MainApplication.getContext(),"_site_key", "");
		setConView(R.layout.mine_accountsetup, R.layout.mine_accountsetup_ar);
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		settings_make = (Button) findViewById(R.id.settings_make);
		clear_cache = (RelativeLayout) findViewById(R.id.clear_cache);
		update_version = (RelativeLayout) findViewById(R.id.update_version);
		about_us = (RelativeLayout) findViewById(R.id.about_us);
		account_setup_tb = (ToggleButton)findViewById(R.id.account_setup_tb);
		tv_progress = (TextView)findViewById(R.id.tv_progress);
		tv_version_name = (TextView)findViewById(R.id.tv_version_name);
		// If getVersionName returns null, the label reads "vnull".
		tv_version_name.setText("v" + getVersionName());//显示版本名称
		//设置默认是否省流量阅读
		boolean flag = SharePrefUtil.getBoolean(MainApplication.getContext(), "ischeck", false);
		if(flag){
			account_setup_tb.setChecked(true);
			downloadWithoutAsking = true;
		}else {
			account_setup_tb.setChecked(false);
			downloadWithoutAsking = false;
		}
		
		//是否省流量阅读监听事件
		account_setup_tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// downloadWithoutAsking is flipped instead of reading isChecked, so it must equal the toggle
				// state before the listener is attached, which the branch above ensures. The
				// setChecked calls pass the state the button already has, so they do not fire this
				// listener again.
				downloadWithoutAsking = !downloadWithoutAsking;
				if (!downloadWithoutAsking) {
					account_setup_tb.setChecked(false);
					SharePrefUtil.saveBoolean(MainApplication.getContext(), "ischeck", false);
				}else {
					account_setup_tb.setChecked(true);
					SharePrefUtil.saveBoolean(MainApplication.getContext(), "ischeck", true);
				}
			}
		});

		imageView1.setOnClickListener(this);
		settings_make.setOnClickListener(this);
		clear_cache.setOnClickListener(this);
		update_version.setOnClickListener(this);
		about_us.setOnClickListener(this);
	}
	
	/**
	 * 清除缓存
	 */
	private void clearCache() {
		// Clearing runs in this order: the book folder under freeread on external storage,
		// freeread.zip, the data removed by BookProbationUtil, and then the app's external cache
		// directory.
		String tempath = Environment.getExternalStorageDirectory()+"/"+"freeread"+"/"+"book";
		File tempFile = new File(tempath);
		
		CommonUtil.deleteFile(tempFile);//删除缓存下的book文件夹
		String zipPath = Environment.getExternalStorageDirectory() + "/"+"freeread.zip" ;
		File temp = new File(zipPath);
		CommonUtil.deleteFile(temp);//删除缓存下freeread.zip文件
		BookProbationUtil.deleteBookProbation();//删除用户信息
		File externalCacheDir = getExternalCacheDir();
		// Only this last deletion decides between the toast and the system page; the earlier
		// results are ignored.
		boolean delete = CommonUtil.deleteDir(externalCacheDir);//删除外部缓存目录下数据
		// On failure, the system details page for this package opens so the user can clear the
		// data there.
		if(!delete){//删除失败时打开应用详情设置页
			Intent in = new Intent();  
			in.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);  
			in.setData(Uri.parse("package:" + this.getPackageName()));  
			in.putExtra("cmp", "com.android.settings/.applications.InstalledAppDetails");  
			in.addCategory(Intent.CATEGORY_DEFAULT);  
			startActivity(in);
		}else {//当清除缓存成功时显示Toast
			Toast.makeText(this, getString(R.string.clean_application_cache), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * @return 应用版本名称
	 */
	private String getVersionName() {
		// 包管理者对象
		PackageManager packagemanager = getPackageManager();
		// 上下文对象的包名,0代表是获取版本信息
		PackageInfo packageinfo = null;
		String versionName = null;
		try {
			// Flags 0 request no extra data; versionName comes from the installed package's
			// manifest.
			packageinfo = packagemanager.getPackageInfo(getPackageName(), 0);
			versionName = packageinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Returns null when the package lookup throws.
		return versionName;
	}

	
	/**
	 * 检查版本更新逻辑
	 */
	private void checkVersion() {
		// Taken on the main thread before the thread starts, so the two-second minimum counts from
		// the tap.
		final long startTime = System.currentTimeMillis();
		new Thread() {
			String curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");//中英文标识
			// These field initializers run when the thread object is constructed on the calling
			// thread, so the language and site key are read before run starts.
			String checkupdatepath = "http://api.reader.example/interface/checkUpdate.jspx?curLanguage="+curLanguage+"&_site_key="+_site_key;//检查更新地址
			public void run() {
				// obtain() gives what = 0, which equals CODE_UPDATE_DIALOG, so every path below
				// sets what; a non-200 response counts as a network error.
				Message msg = Message.obtain();
				HttpURLConnection conn = null;
				try {
					// The URL is built outside the inner try, so a malformed URL reaches the outer
					// catch and gives CODE_NET_ERROR. The inner catch takes IOExceptions from
					// connecting and reading and gives CODE_URL_ERROR.
					final URL url = new URL(com.ralritia.books.utils.HttpClientUtils.toServer(checkupdatepath));
					try {
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET"); // 设置请求方式 
						// Both the read and connect limits are 5000 ms.
						conn.setReadTimeout(5000); // 设置超时时间
						conn.setConnectTimeout(5000); // 设置连接超时
						conn.connect(); // 连接
						int responseCode = conn.getResponseCode();
						// Only an exact 200 response is parsed; any other status gives
						// CODE_NET_ERROR.
						if (responseCode == 200) {
							InputStream inputstream = conn.getInputStream();
							String result = StreamUtils.readFromStream(inputstream);//返回的json值
							JSONObject jo = new JSONObject(result);
							
							// getDouble and getString throw JSONException when a key is missing,
							// so an answer without all four keys gives CODE_JSON_ERROR.
							mversionCode = jo.getDouble("versionNumber");//最后版本号
							mforceUpdate = jo.getString("forceUpdate");//是否强制更新
							mDesc = jo.getString("message");//版本说明
							mDownloadUrl = jo.getString("url");//下载地址
							// The local version name is parsed as a number and compared as a
							// double. For example, a server value of 1.3 against local "1.2" gives
							// CODE_UPDATE_DIALOG, while 1.2 against "1.2" gives CODE_ENTER_HOME.
							double versionName = Double.valueOf(getVersionName());//当前的版本名称
							if (mversionCode > versionName) {//如果通过网络获得的版本号大于本地版本
								msg.what = CODE_UPDATE_DIALOG;
							} else {//否则不更新
								msg.what = CODE_ENTER_HOME;
							}
						} else {
							msg.what = CODE_NET_ERROR;
						}
					} catch (IOException e) {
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
					long endTime = System.currentTimeMillis();
					long timeUsed = endTime - startTime;
					// 如果访问网络的时间小于2秒钟, 让他休眠够。
					if (timeUsed < 2000) {
						try {
							Thread.sleep(2000 - timeUsed);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The message goes out in finally, so a result is posted on the success path
					// and on every caught failure, before the connection is closed.
					mHandler.sendMessage(msg);
	
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}
	
	/**
	 * 更新版本对话框
	 */
	protected void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		dialog = builder.create();
		View view = View.inflate(this, R.layout.activity_update_splash, null);
		dialog.setView(view);
		// Kept in a field so that the anonymous listener below can disable this button.
		btn_update_update = (Button) view.findViewById(R.id.btn_update_update);
		Button btn_quit_quit = (Button) view.findViewById(R.id.btn_quit_quit);
		TextView tv_message_message = (TextView) view.findViewById(R.id.tv_message_message);
		// Shows the server's "message" text taken from the last check.
		tv_message_message.setText(mDesc);
		btn_update_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled after the first tap so repeated taps cannot start parallel downloads;
				// it stays disabled while this dialog exists, even if the download fails.
				btn_update_update.setClickable(false);//设置不可点击
				download();//下载最新版本
			}
		});
		
		btn_quit_quit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * 下载apk
	 */
	protected void download() {
		// The download starts only when external storage reports MEDIA_MOUNTED; otherwise a toast
		// is shown.
		String status=Environment.getExternalStorageState();
        if(status.equals(Environment.MEDIA_MOUNTED))//判断sd卡能否使用
        {
        	tv_progress.setVisibility(View.VISIBLE);
    		// The download uses a fixed target path, update.apk in the external storage root.
    		String target = Environment.getExternalStorageDirectory() + "/update.apk";
    		HttpUtils utils = new HttpUtils();
    		utils.download(mDownloadUrl, target, new RequestCallBack<File>() {
    
    			@Override//下载进度
    			public void onLoading(long total, long current, boolean isUploading) {
    				super.onLoading(total, current, isUploading);
    				// The multiplication comes before the division in long arithmetic, so
    				// 3,000,000 of 12,000,000 bytes shows 25%.
    				tv_progress.setText(MainApplication.getContext().getString(R.string.Download_progress) + 100 * current / total + "%");
    			}
    
    			@Override//下载成功
    			public void onSuccess(ResponseInfo<File> responseInfo) {
    				// The installer opens only after the signature check below passes; a mismatch
    				// shows the same toast as a failed download.
    				if (!hasMatchingSignature(responseInfo.result)) {
    					Toast.makeText(SettingsActivity.this, R.string.Download_failed, Toast.LENGTH_SHORT).show();
    					return;
    				}
    				// 跳转到系统安装页面
    				Intent intent = new Intent(Intent.ACTION_VIEW);
    				intent.addCategory(Intent.CATEGORY_DEFAULT);
    				intent.setDataAndType(Uri.fromFile(responseInfo.result), "application/vnd.android.package-archive");
    				startActivityForResult(intent, 0);// 开启安装页面并返回结果
    			}
    
    			@Override//下载失败
    			public void onFailure(HttpException arg0, String arg1) {
    				Toast.makeText(SettingsActivity.this, R.string.Download_failed, Toast.LENGTH_SHORT).show();
    			}
    		});
        }else{
        	Toast.makeText(this, R.string.sd, Toast.LENGTH_SHORT).show();
        }
	}

	/**
	 * 校验下载的apk与当前应用包名及签名一致
	 */
	private boolean hasMatchingSignature(File apk) {
		// A null file counts as a mismatch.
		if (apk == null) {
			return false;
		}
		PackageManager pm = getPackageManager();
		// Reads the package name and signatures from the downloaded archive without installing it.
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// Rejects an archive that cannot be read, has no signatures, or declares a different
		// package name.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two signature arrays element by element in order, so they
			// must have the same length and order to match.
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

}
