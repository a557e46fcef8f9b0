/*
 * Keeps two tables in one SQLite file: buy_book, with one row per saved purchase copied from a
 * Data1ItemsBean, and book_info, with a read percent per book and user. The constructor opens a
 * single writable connection that every method uses, so closeDb must come after the last call;
 * SuoduBaseActivity does that in onDestroy. Rows are found by the text columns book_id and
 * user_id; the autoincrement _id is never read by these methods.
 */
package org.icxx.readerapp.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.icxx.readerapp.bean.Data1ItemsBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读器数据库: the books a user bought (buy_book) and the reading record of each book
 * (book_info: read percent, with the user it belongs to, "" when none).
 */
public class AppDbHelper {
	private static final String DB_NAME = "readerapp.db";
	/**
	 * At version 1, OpenHelper.onCreate builds both tables the first time the file is opened;
	 * onUpgrade runs only when this number is raised.
	 */
	private static final int DB_VERSION = 1;

	private OpenHelper helper;
	private SQLiteDatabase db;

	public AppDbHelper(Context context) {
		helper = new OpenHelper(context);
		// The connection is opened once, here. On first use getWritableDatabase creates the file
		// and calls OpenHelper.onCreate, and it throws if the database cannot be opened.
		db = helper.getWritableDatabase();
	}

	/** 保存已购书籍, returns the new row id (-1 on failure). */
	public long saveBuyBookInfo(Data1ItemsBean bean, String userId) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("book_id", bean.getId());
		values.put("title", bean.getTitle());
		values.put("try_read_link", bean.getTryReadLink());
		values.put("buy_read_link", bean.getBuyReadLink());
		values.put("sale_price", bean.getSalePrice());
		values.put("price", bean.getPrice());
		values.put("author", bean.getAuthor());
		values.put("cover", bean.getCover());
		values.put("summary", bean.getSummary());
		values.put("description", bean.getDescription());
		values.put("image", bean.getImage());
		values.put("link", bean.getLink());
		// There is no unique key on book_id and user_id, so saving the same purchase twice gives
		// two rows, and getBuyBookInfo then returns both.
		return db.insert("buy_book", null, values);
	}

	/** 用户已购的这本书 (empty when not bought). */
	public List<Data1ItemsBean> getBuyBookInfo(String bookId, String userId) {
		List<Data1ItemsBean> list = new ArrayList<Data1ItemsBean>();
		// A null column list reads every column; the placeholder arguments follow the where
		// clause's order, bookId first and then userId.
		Cursor c = db.query("buy_book", null, "book_id=? and user_id=?",
				new String[] { bookId, userId }, null, null, null);
		try {
			while (c.moveToNext()) {
				Data1ItemsBean bean = new Data1ItemsBean();
				// The book_id column fills id, and the table's _id is not copied into the bean.
				bean.setId(c.getString(c.getColumnIndex("book_id")));
				bean.setTitle(c.getString(c.getColumnIndex("title")));
				bean.setTryReadLink(c.getString(c.getColumnIndex("try_read_link")));
				bean.setBuyReadLink(c.getString(c.getColumnIndex("buy_read_link")));
				bean.setSalePrice(c.getString(c.getColumnIndex("sale_price")));
				bean.setPrice(c.getString(c.getColumnIndex("price")));
				bean.setAuthor(c.getString(c.getColumnIndex("author")));
				bean.setCover(c.getString(c.getColumnIndex("cover")));
				bean.setSummary(c.getString(c.getColumnIndex("summary")));
				bean.setDescription(c.getString(c.getColumnIndex("description")));
				bean.setImage(c.getString(c.getColumnIndex("image")));
				bean.setLink(c.getString(c.getColumnIndex("link")));
				list.add(bean);
			}
		} finally {
			// Closed in finally, so the cursor is released even when reading a column throws.
			c.close();
		}
		return list;
	}

	/** 删除用户的这本书的阅读记录, returns the number of rows deleted. */
	public int deleteBookInfo(String userId, String bookId) {
		// The arguments go in as userId then bookId, matching the where clause; rows of other
		// users for the same book are left alone.
		return db.delete("book_info", "user_id=? and book_id=?", new String[] { userId, bookId });
	}

	/** 删除不属于任何用户的这本书的阅读记录. */
	public int deleteBookInfoNoUser(String bookId) {
		// Matches rows stored with no user, whether the column is NULL or holds the empty string
		// that updateBookReadPercent writes; a plain user_id='' test would miss the NULL ones.
		return db.delete("book_info", "(user_id is null or user_id='') and book_id=?", new String[] { bookId });
	}

	/** 记录阅读百分比; a book without a record gets one (with no user). */
	public void updateBookReadPercent(String bookId, String percent) {
		ContentValues values = new ContentValues();
		values.put("read_percent", percent);
		// The update matches on book_id alone, whatever the user. With rows for user 11 and for no
		// user, both get the new percent and nothing is inserted.
		int rows = db.update("book_info", values, "book_id=?", new String[] { bookId });
		// A new row is inserted only when the update matched none; it reuses values, which already
		// holds read_percent, and adds the book id with an empty user.
		if (rows == 0) {
			values.put("book_id", bookId);
			values.put("user_id", "");
			db.insert("book_info", null, values);
		}
	}

	public void closeDb() {
		// Closing the helper also closes the connection opened in the constructor, so no method of
		// this object works afterwards.
		helper.close();
	}

	private static class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every column, prices included, is text, so amounts are stored as the strings the
			// bean carries.
			db.execSQL("create table buy_book (_id integer primary key autoincrement, user_id text, book_id text,"
					+ " title text, try_read_link text, buy_read_link text, sale_price text, price text, author text,"
					+ " cover text, summary text, description text, image text, link text)");
			// One row per book and user, by usage rather than by any constraint; read_percent is
			// kept as text.
			db.execSQL("create table book_info (_id integer primary key autoincrement, user_id text, book_id text,"
					+ " read_percent text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
