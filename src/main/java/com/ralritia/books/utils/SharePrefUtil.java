/*
 * Saves and reads strings and booleans in one preferences file named "config". Each save commits
 * synchronously, and each read returns the given default when the key is missing.
 */
package com.ralritia.books.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存和读取配置，全部存放在同一个SharedPreferences文件"config"里
 */
public class SharePrefUtil {
	private static final String SP_NAME = "config";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static void saveString(Context context, String key, String value) {
		// commit returns only after the write to disk finishes.
		getSp(context).edit().putString(key, value).commit();
	}

	public static String getString(Context context, String key, String defValue) {
		return getSp(context).getString(key, defValue);
	}

	public static void saveBoolean(Context context, String key, boolean value) {
		getSp(context).edit().putBoolean(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getSp(context).getBoolean(key, defValue);
	}
}
