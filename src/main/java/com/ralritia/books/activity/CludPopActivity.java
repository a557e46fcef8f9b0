/*
 * Shows a popup list of book categories fetched from the server and lets the user either pick a
 * category or type a search word. onCreate reads the language, site key and user id from shared
 * preferences, binds the views, wires the listeners, then posts those values with initdata. The
 * asynchronous response goes to parseData, which fills the field list and the list view's adapter
 * from the same list. Tapping a row forwards its shown name and the catId at that position to
 * CludSearchActivity. The keyboard search action instead hands the trimmed text to CloudActivity
 * and closes this screen.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.adapter.BookShelfCategoryAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.BookShelfCategory;
import com.ralritia.books.download.CloudActivity;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class CludPopActivity extends BaseActivity implements View.OnClickListener {

	private EditText mEtSearch = null;
	private LinearLayout mLayoutClearSearchText = null;
	private Button mBtnClearSearchText = null;
	private ListView bookeshlf_category_lv;
	private List<BookShelfCategory.Category> list;
	private ImageView bookshelf_download;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		String _site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		setConView(R.layout.activity_cludpop, R.layout.activity_cludpop);
		// initView must run before initClick, because initClick attaches listeners to the fields
		// initView fills; in the other order each of them would still be null.
		initView();
		initClick();

		String curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		String userId = SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
		// The request is asynchronous, so the list view stays empty until parseData runs on the
		// reply.
		initdata(curLanguage, _site_key, userId);

	}

	private void initView() {
		mEtSearch = (EditText) findViewById(R.id.bookshelf_et_search);
		bookeshlf_category_lv = (ListView) findViewById(R.id.bookeshlf_category_lv);
		bookshelf_download = (ImageView) findViewById(R.id.bookshelf_download);
		mLayoutClearSearchText = (LinearLayout) findViewById(R.id.bookeshelf_layout_clear_search_text);
		mBtnClearSearchText = (Button) findViewById(R.id.bookshelf_btn_clear_search_text);
	}

	private void initClick() {
		bookshelf_download.setOnClickListener(this);
		bookeshlf_category_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows become clickable only after parseData sets an adapter built from list, so
				// position indexes the same list used for catId; the name itself is read from the
				// row's own TextView.
				TextView name = (TextView) view.findViewById(R.id.bookshelf_category_name);
				String nameStr = name.getText().toString();
				mEtSearch.setText(nameStr);
				Intent it = new Intent(CludPopActivity.this, CludSearchActivity.class);
				it.putExtra("search_content", nameStr);
				it.putExtra("catId", list.get(position).getCatId());
				startActivity(it);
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
				// Shows the clear control only while the box holds at least one character, e.g.
				// typing one letter shows it and deleting that letter hides it again.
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
				// Only the keyboard search key is consumed; returning false for any other action
				// leaves it to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					Intent intent = new Intent(getApplicationContext(), CloudActivity.class);
					intent.putExtra("search_Word", mEtSearch.getText().toString().trim());
					startActivity(intent);
					// Finishing removes this popup, so backing out of CloudActivity does not land
					// here again.
					finish();
					return true;
				}
				return false;
			}
		});
	}

	private void initdata(String curLanguage, String _site_key, String userId) {
		RequestParams params = new RequestParams();
		String URL = "http://library.example/interface/searchWordForCat.jspx";
		params.put("curLanguage", curLanguage);
		params.put("_site_key", _site_key);
		params.put("userId", userId);

		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// A success callback with any status other than 200 is still reported as an access
				// error; the body is decoded with the platform default charset.
				if (statusCode == 200) {
					String result = new String(response);
					parseData(result);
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

	private void parseData(String result) {
		// Bodies shorter than three characters count as a network failure, e.g. "{}" (length 2)
		// shows the toast, while "{ }" (length 3) is parsed.
		if (result != null && result.length() >= 3) {
			Gson gson = new Gson();
			BookShelfCategory category = gson.fromJson(result, BookShelfCategory.class);
			list = new ArrayList<>();
			list = category.items;
			// With a null or empty items list no adapter is set and no message appears, so the
			// list view keeps whatever it showed before.
			if (list != null && list.size() > 0) {
				BookShelfCategoryAdapter adapter = new BookShelfCategoryAdapter(getApplicationContext(), list);
				bookeshlf_category_lv.setAdapter(adapter);
			}
		} else {
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The download icon acts as a close button on this screen.
		case R.id.bookshelf_download:
			finish();
			break;
		}
	}
}
