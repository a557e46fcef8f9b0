/*
 * Lists the books of one category and lets the user run a title search from the same screen.
 * onCreate caches site key, user id and language in fields, fills the search box with the
 * search_content extra and posts the catId extra through initCategoryData, whose reply
 * parseCategoryData turns into a category adapter. The keyboard search key posts the trimmed text
 * through initSearchContentData, and parseSearchContentData replaces the adapter with search
 * results, so whichever reply arrives last decides what the list shows. Each parser also keeps a
 * copy of the first item in a field.
 */
package com.ralritia.books.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.adapter.BookSearchCategoryAdapter;
import com.ralritia.books.adapter.BookShelfSearchContentAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.BookSearchCategoryData;
import com.ralritia.books.bean.BookShelfSearchContent;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class CludSearchActivity extends BaseActivity {
	String pageNo = "1";
	String pageSize = "3";
	private ListView listView;
	private EditText mEtSearch = null;
	private Button mBtnClearSearchText = null;
	private LinearLayout mLayoutClearSearchText = null;
	private ImageView iv_bookshelf_download;
	private String userId;
	/**
	 * These hold a copy of the first item from the latest title search and category load; each
	 * stays null until a reply with at least one item arrives.
	 */
	BookShelfSearchContent.SearchContent searchContent;
	BookSearchCategoryData.SearchCategoryData searchCategoryData;
	/**
	 * Cached once in onCreate so the later keyboard search reuses the same preference values
	 * without reading them again.
	 */
	private String _site_key;
	private String curLanguage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		_site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		setConView(R.layout.activity_cludsearch, R.layout.activity_cludsearch_ar);
		userId = SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
		curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		initView();
		// Both extras are set by the row click in CludPopActivity.
		String catId = getIntent().getStringExtra("catId");
		String search_content = getIntent().getStringExtra("search_content");
		// The text watcher is attached later in initClick, so this initial text does not show the
		// clear control.
		mEtSearch.setText(search_content);
		initClick();
		initCategoryData(_site_key, curLanguage, pageNo, pageSize, userId,catId);
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.clude_listView);
		mEtSearch = (EditText) findViewById(R.id.bookshelf_et_search);
		iv_bookshelf_download = (ImageView) findViewById(R.id.iv_bookshelf_download);
		mLayoutClearSearchText = (LinearLayout) findViewById(R.id.bookeshelf_layout_clear_search_text);
		mBtnClearSearchText = (Button) findViewById(R.id.bookshelf_btn_clear_search_text);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens BookShelfActivity and finishes this screen; the event still goes on
		// to super, so the default back handling runs as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, BookShelfActivity.class));
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	
	private void initClick() {
		iv_bookshelf_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The download icon only closes the screen, without the BookShelfActivity redirect
				// used for the back key.
				finish();
			}
		});

		mEtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear control is visible only while the box is non-empty.
				int textLength = mEtSearch.getText().length();
				if (textLength > 0) {
					mLayoutClearSearchText.setVisibility(View.VISIBLE);
				} else {
					mLayoutClearSearchText.setVisibility(View.GONE);
				}
			}
		});

		mBtnClearSearchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEtSearch.setText("");
				mLayoutClearSearchText.setVisibility(View.GONE);
			}
		});

		mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Unlike the popup screen, the search runs in place here: the keyboard is
					// hidden and the list is refilled without leaving the activity; an empty box
					// still sends a request.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					final String searchWord = mEtSearch.getText().toString().trim();
					initSearchContentData(userId, _site_key, curLanguage, pageNo, pageSize, searchWord);
					return true;
				}
				return false;
			}
		});
	}

	private void initSearchContentData(String userId, String _site_key, String curLanguage, String pageNo, String pageSize, String searchWord) {
		RequestParams params = new RequestParams();
		String URL = "http://library.example/interface/searchWordForName.jspx";
		params.put("curLanguage", curLanguage);
		params.put("_site_key", _site_key);
		params.put("userId", userId);
		params.put("pageNo", "1");
		params.put("pageSize", "3");
		params.put("searchWord", searchWord);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Only status 200 is parsed; any other status is shown as an access error.
				if (statusCode == 200) {
					String result = new String(response);
					parseSearchContentData(result);
				} else {
					Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
				Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		});
	}

	private void parseSearchContentData(String result) {
		// The same three-character threshold as the popup applies, e.g. "{}" shows the network
		// toast.
		if (result != null && result.length() >= 3) {
			Gson gson = new Gson();
			BookShelfSearchContent searchcontent = gson.fromJson(result, BookShelfSearchContent.class);
			List<BookShelfSearchContent.SearchContent> list = new ArrayList<>();
			list =searchcontent.items;

			// A missing or empty items list leaves the previous adapter in place, so earlier
			// category results stay visible.
			if (list != null && list.size() > 0) {

				// SearchContent is an inner class, so an enclosing BookShelfSearchContent instance
				// is needed to create it; the fields of the first item are then copied across one
				// by one.
				BookShelfSearchContent	template =new BookShelfSearchContent();
				BookShelfSearchContent.SearchContent
						datas =template.new SearchContent();
				datas.bookSize=searchcontent.items.get(0).getBookSize();
				datas.bookType=searchcontent.items.get(0).getBookType();
				datas.contentAuthor=searchcontent.items.get(0).getContentAuthor();
				datas.contentId=searchcontent.items.get(0).getContentId();
				datas.contentPrice=searchcontent.items.get(0).getContentPrice();
				datas.contentPubDate=searchcontent.items.get(0).getContentPubDate();
				datas.contentTitle=searchcontent.items.get(0).getContentTitle();
				datas.contentTitleImg=searchcontent.items.get(0).getContentTitleImg();
				datas.path=searchcontent.items.get(0).getPath();
				// searchContent now refers to a separate object holding the first hit, e.g. the
				// top book of the returned page.
				searchContent=datas;
				// This replaces any category adapter on the shared list view.
				BookShelfSearchContentAdapter adapter = new BookShelfSearchContentAdapter(getApplicationContext(), list);
				listView.setAdapter(adapter);
			}
		} else {
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 根据类别ID查询数据
	 *
	 * @param _site_key
	 * @param curLanguage
	 * @param pageNo
	 * @param pageSize
	 * @param userId
	 * @param catId
	 */
	private void initCategoryData(String _site_key, String curLanguage, String pageNo, String pageSize, String userId, String catId) {
		// Posts catId together with the cached preferences; the asynchronous reply is passed to
		// parseCategoryData.
		RequestParams params = new RequestParams();
		String URL = "http://library.example/interface/searchWordForCatDetails.jspx";
		params.put("curLanguage", curLanguage);
		params.put("_site_key", _site_key);
		params.put("userId", userId);
		params.put("pageNo", "1");
		params.put("pageSize", "3");
		params.put("catId", catId);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Only status 200 is parsed; other statuses and transport failures both show the
				// access error toast.
				if (statusCode == 200) {
					String result = new String(response);
					parseCategoryData(result);
				} else {
					Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
				Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		});
	}

	private void parseCategoryData(String result) {
		// Replies shorter than three characters are treated as a network anomaly rather than
		// parsed.
		if (result != null && result.length() >= 3) {
			Gson gson = new Gson();
			BookSearchCategoryData searchcategory = gson.fromJson(result, BookSearchCategoryData.class);
			List<BookSearchCategoryData.SearchCategoryData> list = new ArrayList<>();
			list = searchcategory.items;
			// Without items the list view keeps its current adapter, which at first load means it
			// stays empty.
			if (list != null && list.size() > 0) {

				// SearchCategoryData is an inner class, so it needs an enclosing
				// BookSearchCategoryData instance; the first item's fields are copied into it.
				BookSearchCategoryData	template =new BookSearchCategoryData();
				BookSearchCategoryData.SearchCategoryData
						data =template.new SearchCategoryData();
				data.bookSize=searchcategory.items.get(0).getBookSize();
				data.bookType=searchcategory.items.get(0).getBookType();
				data.contentAuthor=searchcategory.items.get(0).getContentAuthor();
				data.contentId=searchcategory.items.get(0).getContentId();
				data.contentPrice=searchcategory.items.get(0).getContentPrice();
				data.contentPubDate=searchcategory.items.get(0).getContentPubDate();
				data.contentTitle=searchcategory.items.get(0).getContentTitle();
				data.contentTitleImg=searchcategory.items.get(0).getContentTitleImg();
				data.path=searchcategory.items.get(0).getPath();
				searchCategoryData=data;
				// Setting this adapter replaces any title search results already shown, since both
				// replies share one list view.
				BookSearchCategoryAdapter adapter = new BookSearchCategoryAdapter(getApplicationContext(), list);
				listView.setAdapter(adapter);
			}
		} else {
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		}
	}
}
