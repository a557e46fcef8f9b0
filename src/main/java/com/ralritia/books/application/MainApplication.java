package com.ralritia.books.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.along.mobile.netroid.toolbox.FileDownloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.ralritia.books.download.utils.DownloadTask;

import java.util.LinkedList;
import java.util.List;

/**
 * The application object. It keeps the open activities (so that quitting can close them all),
 * the shared download task list and file downloader, the tab to reopen, and the PayPal setup.
 */
public class MainApplication extends Application {
	private static MainApplication instance;
	private static Context context;

	/**
	 * PayPal configuration handed to PayPalService by the order and payment screens.
	 */
	private static final String CONFIG_ENVIRONMENT = PayPalConfiguration.ENVIRONMENT_NO_NETWORK;
	private static final String CONFIG_CLIENT_ID = "PAYPAL_CLIENT_ID_PLACEHOLDER";
	public static PayPalConfiguration config = new PayPalConfiguration()
			.environment(CONFIG_ENVIRONMENT).clientId(CONFIG_CLIENT_ID);

	/**
	 * 主页要打开的tab: 1 书架，其他 书城
	 */
	public int mtabIndex;

	private List<Activity> activityList = new LinkedList<Activity>();
	// 下载任务列表，所有下载页面共用
	private LinkedList<DownloadTask> mDownloadList = new LinkedList<DownloadTask>();
	private FileDownloader fileDownloader;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = getApplicationContext();
		// 初始化图片加载
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static MainApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * 添加Activity到容器中
	 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 关闭容器中所有的Activity
	 */
	public void finishAllActivities() {
		for (Activity activity : activityList) {
			if (activity != null) {
				activity.finish();
			}
		}
		activityList.clear();
	}

	public LinkedList<DownloadTask> getmDownloadList() {
		return mDownloadList;
	}

	public void setmDownloadList(LinkedList<DownloadTask> mDownloadList) {
		this.mDownloadList = mDownloadList;
	}

	public FileDownloader getFileDownloader() {
		return fileDownloader;
	}

	public void setFileDownloader(FileDownloader fileDownloader) {
		this.fileDownloader = fileDownloader;
	}
}
