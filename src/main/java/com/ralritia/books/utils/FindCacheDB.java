/*
 * Keeps search history in a SQLite table. Each call opens the database, creates the table if
 * needed, does its work and closes it again. Adding a word deletes its old row first and inserts a
 * new one, so each word appears once and its latest search holds the highest _id.
 */
package com.ralritia.books.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralritia.books.application.MainApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史记录，保存在数据库find_cache.db的findcache表中。同一个词只保存一次，最近搜索的排在前面
 */
public class FindCacheDB {
	private static final String DB_NAME = "find_cache.db";
	private static final String TABLE = "findcache";
	private static final String COLUMN_WORD = "word";

	private static SQLiteDatabase openDB() {
		SQLiteDatabase db = MainApplication.getContext().openOrCreateDatabase(DB_NAME,
				Context.MODE_PRIVATE, null);
		db.execSQL("create table if not exists " + TABLE
				+ "(_id integer primary key autoincrement, " + COLUMN_WORD + " TEXT)");
		return db;
	}

	/**
	 * 保存一条搜索词
	 */
	public static void addFindCacheDB(String word) {
		SQLiteDatabase db = openDB();
		db.delete(TABLE, COLUMN_WORD + "=?", new String[] { word });
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_WORD, word);
		db.insert(TABLE, null, cv);
		db.close();
	}

	/**
	 * 读取全部搜索词，最近的在前
	 */
	public static List<String> queryFindCacheDB() {
		List<String> list = new ArrayList<String>();
		SQLiteDatabase db = openDB();
		// Sorting by _id descending puts the most recently added word first, because autoincrement
		// ids only grow.
		Cursor cursor = db.query(TABLE, new String[] { COLUMN_WORD }, null, null, null, null, "_id desc");
		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		return list;
	}
}
