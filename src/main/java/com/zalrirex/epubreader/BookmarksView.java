/*
 * List screen for one book's bookmarks. It loads the list from BookmarkHelper in onCreate, and
 * each long press removes the entry and reloads the list from storage. A tap hands the bookmark
 * back to the host activity and finishes it. The adapter reads the bookmarks field on every call,
 * so reassigning the field and calling notifyDataSetChanged is enough to redraw.
 */
package com.zalrirex.epubreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralritia.books.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 书签: lists the bookmarks that BookmarkHelper keeps for the book (argument "book_id", the
 * book's resource key). A tap returns the bookmark as "to_bookmark"; a long press removes it.
 */
public class BookmarksView extends ListFragment {
	private ArrayList<EpubBook.Bookmark> bookmarks = new ArrayList<EpubBook.Bookmark>();
	private BookmarkHelper helper;
	private String bookKey;
	private BookmarkAdapter adapter;
	/**
	 * Formats the read percentage with exactly two decimals.
	 */
	private DecimalFormat myformat = new DecimalFormat("0.00");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment needs arguments carrying "book_id"; the same key is used for reading and
		// removing.
		bookKey = getArguments().getString("book_id");
		helper = new BookmarkHelper(getActivity());
		bookmarks = helper.getBookmarks(bookKey);
		adapter = new BookmarkAdapter();
		setListAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set here rather than in onCreate because getListView needs the fragment's view.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// 长按删除书签
				helper.removeBookmark(bookKey, bookmarks.get(position));
				// The list is reloaded from storage so that it matches exactly what was saved.
				bookmarks = helper.getBookmarks(bookKey);
				adapter.notifyDataSetChanged();
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Activity activity = getActivity();
		Intent intent = new Intent();
		// The bookmark goes back in its string form under "to_bookmark".
		intent.putExtra("to_bookmark", bookmarks.get(position).toString());
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	private class BookmarkAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return bookmarks.size();
		}

		@Override
		public Object getItem(int position) {
			return bookmarks.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The stored bookmark id serves as the row id.
			return bookmarks.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.marks_list_row, parent, false);
			}
			EpubBook.Bookmark bm = bookmarks.get(position);
			// json is {"title":..,"percent":..}; without it the href and desc ("列_页数") are shown
			String title = bm.href;
			String percent = bm.desc;
			try {
				// A null or unparsable json throws here and leaves the href and desc fallback in
				// place.
				JSONObject json = new JSONObject(bm.json);
				// A missing title, or one that is the text "null", keeps the href.
				if (!json.isNull("title") && !"null".equals(json.getString("title"))) {
					title = json.getString("title");
				}
				// Example: percent "12.3456" shows as "12.35%". A missing percent falls back to
				// desc while a title already read is kept.
				percent = myformat.format(Double.parseDouble(json.getString("percent"))) + "%";
			} catch (Exception e) {
				e.printStackTrace();
			}
			((TextView) convertView.findViewById(R.id.textTitle)).setText(title);
			((TextView) convertView.findViewById(R.id.textTime)).setText(bm.time);
			((TextView) convertView.findViewById(R.id.textPercent)).setText(percent);
			return convertView;
		}
	}
}
