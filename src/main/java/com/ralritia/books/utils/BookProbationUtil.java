/*
 * Stores trial-read records as Gson JSON strings in their own preferences file, one entry per book
 * id, and reads them back into BookProbationData.
 */
package com.ralritia.books.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.bean.BookProbationData;

/**
 * 试读记录：每本试读书保存为一条JSON，键是书的id加类型（如"421"），存放在SharedPreferences文件"probation"里
 */
public class BookProbationUtil {
	private static final String SP_NAME = "probation";

	private static SharedPreferences getSp() {
		return MainApplication.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 保存一条试读记录，同一本书的旧记录被替换
	 */
	public static void addBook(BookProbationData data) {
		String json = new Gson().toJson(data);
		// The book id is the key, so saving a book again overwrites its earlier record. commit
		// writes synchronously.
		getSp().edit().putString(data.getBookId(), json).commit();
	}

	/**
	 * 取出一条试读记录，没有时返回null
	 */
	public static BookProbationData obtionBookProbation(String key) {
		String json = getSp().getString(key, null);
		if (json == null) {
			return null;
		}
		return new Gson().fromJson(json, BookProbationData.class);
	}

	/**
	 * 删除所有试读记录
	 */
	public static void deleteBookProbation() {
		// clear empties only this preferences file and leaves the "config" file used by
		// SharePrefUtil untouched.
		getSp().edit().clear().commit();
	}
}
