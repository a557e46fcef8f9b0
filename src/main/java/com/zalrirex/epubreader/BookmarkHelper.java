/*
 * Keeps each book's bookmarks in shared preferences. Every operation reads the whole stored list,
 * changes it in memory and writes all of it back. A new bookmark gets an id one above the largest
 * stored id, so the first is 1, and the top id becomes free again after it is removed.
 */
package com.zalrirex.epubreader;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 书签存取. The bookmarks of a book are kept in the "epub_reader" preferences under
 * "BOOKMARKS_" plus the book's resource key, as a JSON array in the order they were added.
 */
public class BookmarkHelper {
	private static String BOOKMARKS_PRIX = "BOOKMARKS";
	private SharedPreferences settings;

	public BookmarkHelper(Context context) {
		settings = context.getSharedPreferences("epub_reader", Context.MODE_PRIVATE);
	}

	public void addBookmark(String bookKey, EpubBook.Bookmark bookmark) {
		ArrayList<EpubBook.Bookmark> bookmarks = getBookmarks(bookKey);
		// Example: stored ids 1, 4, 2 give the new bookmark id 5; an empty list gives 1.
		int id = 0;
		for (EpubBook.Bookmark bm : bookmarks) {
			if (bm.id > id) {
				id = bm.id;
			}
		}
		// The caller's bookmark object is given its id before it is saved.
		bookmark.id = id + 1;
		bookmarks.add(bookmark);
		saveBookmarks(bookKey, bookmarks);
	}

	public ArrayList<EpubBook.Bookmark> getBookmarks(String bookKey) {
		ArrayList<EpubBook.Bookmark> bookmarks = new ArrayList<EpubBook.Bookmark>();
		String data = settings.getString(BOOKMARKS_PRIX + "_" + bookKey, null);
		// A book with no stored key gets an empty list.
		if (data == null) {
			return bookmarks;
		}
		// If an entry is malformed, the entries read before it are returned and the rest are
		// dropped.
		try {
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				// href, pos and id are required; desc defaults to "", and time, json and name
				// default to null.
				EpubBook.Bookmark bm = new EpubBook.Bookmark(json.getString("href"),
						(float) json.getDouble("pos"), json.optString("desc", ""));
				bm.id = json.getInt("id");
				bm.time = json.optString("time", null);
				bm.json = json.optString("json", null);
				bm.name = json.optString("name", null);
				bookmarks.add(bm);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bookmarks;
	}

	public void removeBookmark(String bookKey, EpubBook.Bookmark bookmark) {
		ArrayList<EpubBook.Bookmark> bookmarks = getBookmarks(bookKey);
		// Walking backwards keeps indexes valid while removing; every entry with that id goes.
		for (int i = bookmarks.size() - 1; i >= 0; i--) {
			if (bookmarks.get(i).id == bookmark.id) {
				bookmarks.remove(i);
			}
		}
		// The list is written back even when nothing matched.
		saveBookmarks(bookKey, bookmarks);
	}

	private void saveBookmarks(String bookKey, ArrayList<EpubBook.Bookmark> bookmarks) {
		JSONArray array = new JSONArray();
		try {
			for (EpubBook.Bookmark bm : bookmarks) {
				JSONObject json = new JSONObject();
				json.put("id", bm.id);
				json.put("href", bm.href);
				json.put("pos", (double) bm.pos);
				json.put("desc", bm.desc);
				// Android's JSONObject.put with a null value leaves the key out, which
				// getBookmarks reads back as null.
				json.put("time", bm.time);
				json.put("json", bm.json);
				json.put("name", bm.name);
				array.put(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(BOOKMARKS_PRIX + "_" + bookKey, array.toString());
		// commit writes to storage before returning, so a following getBookmarks sees the change.
		editor.commit();
	}
}
