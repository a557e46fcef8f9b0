package com.ralritia.books.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens my_book.db and creates the "book" table from DatabaseValue's SQL. An upgrade drops the
 * table and creates it again.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		super(context, DatabaseValue.db_name, null, DatabaseValue.db_version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DatabaseValue.db_option_table_create_book);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(DatabaseValue.db_option_table_drop_book);
		onCreate(db);
	}
}
