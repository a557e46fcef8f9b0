/*
 * Stateless helpers: a network type check, recursive file deletion, null guards, posting to the
 * main thread, dp to px conversion and password unzipping with zip4j.
 */
package com.ralritia.books.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.util.List;

/**
 * 常用的工具方法
 */
public class CommonUtil {

	/**
	 * 判断网络状态
	 * @return 0 没有网络，1 WiFi，2 其他网络（手机网络）
	 */
	public static int isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return 0;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Every connected network that is not Wi-Fi, such as mobile data, returns 2.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		return 2;
	}

	/**
	 * 删除文件，是文件夹时连同里面的内容一起删除
	 */
	public static void delete(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// Children go first because a folder can only be deleted once it is empty. Failures along
		// the way are ignored.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					delete(f);
				}
			}
		}
		file.delete();
	}

	/**
	 * 删除文件或文件夹（递归）
	 */
	public static void deleteFile(File file) {
		delete(file);
	}

	/**
	 * 删除文件夹及其中的内容
	 * @return 是否删除成功
	 */
	public static boolean deleteDir(File dir) {
		if (dir == null) {
			return false;
		}
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					// Stops at the first child that fails, so later siblings and the folder itself
					// remain. A missing path returns false because File.delete fails.
					boolean success = deleteDir(child);
					if (!success) {
						return false;
					}
				}
			}
		}
		return dir.delete();
	}

	/**
	 * 字符串为null时返回""，否则原样返回，供界面显示
	 */
	public static String nullToEmpty(String str) {
		if (str == null) {
			return "";
		}
		return str;
	}

	/**
	 * 列表不为null时返回true
	 */
	public static boolean isRequestList(List<?> list) {
		return list != null;
	}

	/**
	 * 在主线程执行
	 */
	public static void runOnUIThread(Runnable runnable) {
		// Each call makes a new Handler on the main looper. The runnable runs later on the UI
		// thread, even when this is called from that thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * dp转px
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5,
		// where plain truncation would give 4.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 解压带密码的zip文件到指定目录
	 */
	public static void newUnzip(File zip, String destDir, String password) throws ZipException {
		ZipFile zipFile = new ZipFile(zip);
		if (zipFile.isEncrypted()) {
			zipFile.setPassword(password.toCharArray());
		}
		zipFile.extractAll(destDir);
	}
}
