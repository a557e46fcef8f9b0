/*
 * Shows the books of one category in a pull-to-refresh grid, nine per request, and fetches the
 * next page when the user pulls up from the end. pdata picks the source: when offline it parses
 * the cached first-page JSON kept under "category_detail" plus the category id, and when online it
 * requests page 1. initData posts a page request. parseData either builds the list and adapter
 * from the first answer, recording totalCount, or appends a later page to that same list. The
 * pageNo field is shared by these steps: the pull handler raises it before each request, and it is
 * lowered again when the request or its parsing fails.
 */
package com.ralritia.books.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.adapter.CateGoryDetailDataAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseFragmentActivity;
import com.ralritia.books.bean.AllCmsSitesData;
import com.ralritia.books.bean.BookCateGoryDetailData;
import com.ralritia.books.bean.BookCateGoryDetailData.CateGoryDetailData;
import com.ralritia.books.utils.CommonUtil;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;

/***
 * 分类页面
 */
public class CategoryDetailActivity extends BaseFragmentActivity {
	/**
	 * Site key read from preferences in onCreate; an empty string if none was saved.
	 */
	private String _site_key;
	private TextView tv_bookshelf_title;
	private ImageView iv_category_return;
	private BookCateGoryDetailData categorydetaildata;
	private List<CateGoryDetailData> categoryBooklist;
	private CateGoryDetailDataAdapter mCateGoryDetailDataAdapter;
	private PullToRefreshGridView gv_category;
	private String URL;
	private Handler mHandler;
	/**
	 * Total number of books in the category as the server reports it, taken only from the first
	 * page's answer; null until a first page has been parsed.
	 */
	private String totalCount;
	AllCmsSitesData.CmsSitesData mCmsSitesData;
	private String curLanguage;
	private String bookCategoryId;
	/**
	 * A cached answer of this many characters or fewer is ignored when offline, so nothing is
	 * parsed.
	 */
	private int TEMP_RESULT_SIZE = 100;
	/**
	 * One-based number of the last page requested.
	 */
	int pageNo = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		_site_key = SharePrefUtil.getString(MainApplication.getContext(),
				"_site_key", "");
		setConView(R.layout.activity_category_detail,
				R.layout.activity_category_detail_ar);
		tv_bookshelf_title = (TextView) findViewById(R.id.tv_bookshelf_title);
		String title = getIntent().getStringExtra("title");
		tv_bookshelf_title.setText(title);
		iv_category_return = (ImageView) findViewById(R.id.iv_category_return);
		iv_category_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		gv_category = (PullToRefreshGridView) findViewById(R.id.gv_category);
		mHandler = new Handler();
		gv_category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						BooksDetailsActivity.class);
				// The position indexes categoryBooklist, which is the list the adapter shows,
				// because later pages are appended into it.
				intent.putExtra("bookId", categoryBooklist.get(position).contentId);
				startActivity(intent);
			}
		});
		pdata();
		setPullListViewOnRefresh();
	}
	
	private void setPullListViewOnRefresh() {
		// Only the pull from the end is enabled, so the end loading layout
		// (getLoadingLayoutProxy(false, true)) carries the labels and onPullDownToRefresh below
		// never runs.
		gv_category.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		ILoadingLayout startLabels = gv_category.getLoadingLayoutProxy(false, true);
		startLabels.setPullLabel(getString(R.string.xlistview_header_hint_normal));
		startLabels.setRefreshingLabel(getString(R.string.xlistview_header_hint_loading));
		startLabels.setReleaseLabel(getString(R.string.xlistview_footer_hint_normal));
		gv_category.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				// With no first page (it failed, or offline with no cache) it ends as the last page does.
				if (categoryBooklist == null || totalCount == null
						|| categoryBooklist.size() >= (Integer.parseInt(totalCount))) 
				{
					Toast.makeText(getApplicationContext(),
							R.string.Has_been_to_the_last_page,
							Toast.LENGTH_SHORT).show();
					// Posted to the handler, so the footer is closed only after this callback has
					// returned.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							gv_category.onRefreshComplete();
						}
					});
				}else{
					// A failed page moves pageNo back, and the footer closes when the answer comes,
					// so no second pull overlaps it.
					pageNo++;
					// Example: totalCount "20" with 18 books loaded asks for page 3; once that
					// page arrives, 20 >= 20 and the next pull shows the last-page toast.
					initData(curLanguage, _site_key, bookCategoryId,pageNo);
				}
			}

		});

	}
	
	private void pdata() {
		curLanguage = SharePrefUtil.getString(MainApplication.getContext(),
				"curLanguage", "");
		bookCategoryId = getIntent().getStringExtra("categoryId");
		/***
		 * 判断网络是否可用 如果可用的话就走接口 否则就从缓存中拿数据
		 */
		if (CommonUtil.isNetworkAvailable(MainApplication.getContext()) == 0) {
			String result = SharePrefUtil.getString(
					MainApplication.getContext(), "category_detail" + bookCategoryId, "");
			if (result != null && result.length() > TEMP_RESULT_SIZE) {
				parseData(result);
			}
		} else {
			initData(curLanguage, _site_key, bookCategoryId,pageNo);
		}
	}

	/**
	 * 请求接口得到数据 POST方法
	 */
	public void initData(String curLanguage, String _site_key,String bookCategoryId, int pageNo) {
		RequestParams params = new RequestParams();
		URL = "https://store-api.example/interface/category.jspx";
		// The category id is read from the intent again instead of the bookCategoryId argument;
		// both come from the same "categoryId" extra.
		String CategoryId = getIntent().getStringExtra("categoryId");
		// 存数据
		params.put("curLanguage", curLanguage);
		params.put("_site_key", _site_key);
		params.put("bookCategoryId", CategoryId);
		// Inside the callbacks below, pageNo is this request's parameter, not the field, so each
		// answer knows which page it asked for even if the field has changed since.
		params.put("categorypageNo", pageNo);
		params.put("categorypageSize", 9);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				if (statusCode == 200) {
					String result = new String(responseBody);
					parseData(result);
					// Only the first page is cached, so an offline start shows page 1 alone.
					if (pageNo == 1) {
						SharePrefUtil.saveString(MainApplication.getContext(),
								"category_detail" + bookCategoryId, result);
					}
				} else {
					Toast.makeText(getApplicationContext(),R.string.access_error, Toast.LENGTH_SHORT).show();
				}
				gv_category.onRefreshComplete();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				Toast.makeText(getApplicationContext(),R.string.access_error, Toast.LENGTH_SHORT).show();
				error.printStackTrace();
				// Moves the field back to one before the failed page, e.g. a failed page 3 leaves
				// it at 2, so the next pull asks for page 3 again; a failed page 1 leaves it at 1.
				if (pageNo > 1) {
					CategoryDetailActivity.this.pageNo = pageNo - 1;
				}
				gv_category.onRefreshComplete();
			}
		});
	}

	private void parseData(String result) {
		if (result != null && result.length() >= 3) {
			Gson gson = new Gson();
			try {
				categorydetaildata = gson.fromJson(result,BookCateGoryDetailData.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
				if (pageNo > 1) pageNo--; // asked again on the next pull, as a failed page is
				return;
			}
			// A non-empty list means a first page was already shown, so this answer is a later
			// page and is added to it; otherwise this answer becomes the first page and its
			// totalCount is kept.
			if (categoryBooklist != null && categoryBooklist.size() > 0) {
				List<CateGoryDetailData> categorys = categorydetaildata.categoryBook;
				if (categorys != null) {
					categoryBooklist.addAll(categorys);
				}
				if (mCateGoryDetailDataAdapter != null) {
					mCateGoryDetailDataAdapter.notifyDataSetChanged();
				}
			} else {
				totalCount = categorydetaildata.totalCount;
				categoryBooklist = categorydetaildata.categoryBook;
				// The adapter holds this same list object, so addAll followed by
				// notifyDataSetChanged shows appended books without a new adapter.
				mCateGoryDetailDataAdapter = new CateGoryDetailDataAdapter(getApplication(),categoryBooklist);
				gv_category.setAdapter(mCateGoryDetailDataAdapter);
			}
		} else {
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		}
	}

}
