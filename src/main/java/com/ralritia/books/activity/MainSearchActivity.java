/*
 * Lists the saved search words from FindCacheDB and, on a tap, opens MainSearchDetailActivity with
 * the tapped word as the "search_content" extra. The list is read once in onCreate, so words saved
 * while this screen is open appear only when it is created again. The same list object backs the
 * adapter and the click lookup, so a row's position indexes the word it shows.
 */
package com.ralritia.books.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.utils.FindCacheDB;
import com.ralritia.books.utils.SharePrefUtil;

import java.util.List;

/**
 * 搜索历史: the words saved by the store's search box (FindCacheDB), newest first. A tap searches
 * the word again in MainSearchDetailActivity.
 */
public class MainSearchActivity extends BaseActivity {
	private ListView main_search_lv;
	private List<String> historyList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		// Empty when no site key is saved, which keeps the plain row layout below.
		String _site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		setConView(R.layout.search_listview, R.layout.search_listview_ar);
		main_search_lv = (ListView) findViewById(R.id.main_search_lv);

		historyList = FindCacheDB.queryFindCacheDB();
		// The rows follow the same layout choice as setConView.
		int itemLayout = R.layout.history_search_item_layout;
		if (_site_key.equals("5")) {
			itemLayout = R.layout.history_search_item_layout_ar;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, itemLayout,
				R.id.tv_main_history, historyList);
		main_search_lv.setAdapter(adapter);
		main_search_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent it = new Intent(MainSearchActivity.this, MainSearchDetailActivity.class);
				// historyList is the adapter's own list, so the tapped position always names the
				// word on that row.
				it.putExtra("search_content", historyList.get(position));
				startActivity(it);
			}
		});
	}
}
