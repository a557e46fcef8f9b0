/*
 * Fills the pull-to-refresh grid from the freebook endpoint, or from the cached text when there is
 * no network. onCreateView picks the source and calls setPullListViewOnRefresh, which makes
 * pulling up request the next page while fewer rows than totalCount are held. Each parsed answer
 * goes to parseData, which sets up the list and adapter on the first non-empty page and appends
 * later pages. Tapping a cell opens BooksDetailsActivity with that book's content id.
 */
package com.ralritia.books.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.activity.BooksDetailsActivity;
import com.ralritia.books.adapter.FreeBookDataAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseFragment;
import com.ralritia.books.bean.BookFreebookData;
import com.ralritia.books.bean.FreebookData;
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

/**
 * Grid of free books, nine per page, with more pages loaded by pulling up from the end. The first
 * page's response is also saved under "free_books" for offline start.
 */
public class Main_FreeBookFragment extends BaseFragment {
	Context context;
	private PullToRefreshGridView gv_freebook;
	Activity activity;
	private List<FreebookData> freebooklist;
	private FreeBookDataAdapter mFreeBookDataAdapter;
	private Handler mHandler;
	private String totalCount;
	private BookFreebookData bookfreebookdata;
	private String curLanguage;
	private String _site_key;
	private int TEMP_RESULT_SIZE = 80;
	int pageNo = 1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.main_fragment_freebook, null);
		context = getActivity();
		gv_freebook = (PullToRefreshGridView) view.findViewById(R.id.gv_freebook);
		mHandler = new Handler();
		_site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		if (CommonUtil.isNetworkAvailable(context) == 0) {
			// offline: fall back to the last cached response
			String result  = SharePrefUtil.getString(context, "free_books", "");
			// Cached text is parsed only when it is longer than TEMP_RESULT_SIZE (80) characters;
			// shorter text, including the empty default, leaves the grid empty.
			if (result != null && result.length()> TEMP_RESULT_SIZE) {
				parseData(result);
			}
		} else {
			initdata(curLanguage, _site_key, pageNo);
		}
		setPullListViewOnRefresh();
		gv_freebook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MainApplication.getContext(),
						BooksDetailsActivity.class);
				// position indexes freebooklist directly, because the grid's adapter was built
				// from that same list.
				intent.putExtra("bookId", freebooklist.get(position)
						.getContentId());
				getActivity().startActivity(intent);
			}
		});
		return view;
	}

	private void setPullListViewOnRefresh() {
		// Only the end can be pulled, so onPullDownToRefresh below is never the path for loading.
		gv_freebook.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// With includeStart false and includeEnd true, the proxy covers only the end loading
		// layout, matching PULL_FROM_END.
		ILoadingLayout startLabels = gv_freebook.getLoadingLayoutProxy(
				false, true);
		startLabels.setPullLabel(getString(R.string.xlistview_header_hint_normal)); // 刚下拉时，显示的提示
		startLabels.setRefreshingLabel(getString(R.string.xlistview_header_hint_loading)); // 刷新时
		startLabels.setReleaseLabel(getString(R.string.xlistview_footer_hint_normal));// 下来达到一定距离时，显示的提示
		gv_freebook.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// Both are set only once a first page has been parsed, from the network or the
				// cache. Until then, a pull sends no request.
				if (freebooklist != null && totalCount != null) {
					// Example: with totalCount "20", nine rows lead to a request for page 2; after
					// page 3 there are 20 rows, so the last-page toast shows.
					if (freebooklist.size() >= Integer.parseInt(totalCount)) {
						Toast.makeText(context,R.string.Has_been_to_the_last_page, Toast.LENGTH_SHORT)
						.show();
						// Posted so that onRefreshComplete runs on the next main-loop turn, after
						// this callback has returned.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								gv_freebook.onRefreshComplete();
							}
						});
					} else {
						pageNo = pageNo + 1;
						initdata(curLanguage, _site_key, pageNo);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								gv_freebook.onRefreshComplete();
							}
						});
					}
				}
			}
		});
	}

	/**
	 * pageNo is final so the callback below sees the page this request asked for, which decides
	 * whether the answer is cached.
	 */
	private void initdata(String curLanguage, String _site_key, final int pageNo) {
		RequestParams params = new RequestParams();
		String URL = "https://books.example/interface/freebook.jspx";
		params.put("curLanguage", curLanguage);
		params.put("_site_key", _site_key);
		params.put("pageNo", pageNo);
		params.put("pageSize", 9);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				if (statusCode == 200) {
					String result = new String(response);
					// Only page 1 is cached, so an offline start shows the first page.
					if (pageNo == 1) {
						SharePrefUtil.saveString(context, "free_books", result);
					}
					parseData(result);
				} else {
					Toast.makeText(context, R.string.access_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] errorResponse, Throwable error) {
				Toast.makeText(context, R.string.access_error, Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		});
	}

	private void parseData(String result) {
		if (result == null) {
			Toast.makeText(MainApplication.getContext(),
					getString(R.string.network_anomaly), Toast.LENGTH_SHORT)
					.show();
		} else {
			Gson gson = new Gson();
			try {
				bookfreebookdata = gson.fromJson(result, BookFreebookData.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
				return;
			}
			// A non-empty list means this is a later page and is appended. Otherwise the answer is
			// taken as the first page and sets totalCount.
			if (freebooklist != null && freebooklist.size() > 0) {
				List<FreebookData> cachedata = bookfreebookdata.freeBook;
				// The count is checked before adding, and the whole page is added. Example: with
				// totalCount "20" and 18 shown, a page of two makes 20; with 20 shown, any further
				// page is dropped.
				if (cachedata != null && cachedata.size() > 0 && Integer.valueOf(totalCount) > freebooklist.size()) {
					freebooklist.addAll(cachedata);
					if (mFreeBookDataAdapter != null) {
						mFreeBookDataAdapter.notifyDataSetChanged();
					}
				}
			} else {
				// totalCount is taken from the first page only and is then used for every later
				// pull.
				totalCount = bookfreebookdata.totalCount;
				freebooklist = bookfreebookdata.freeBook;
				if (freebooklist != null && freebooklist.size() > 0) {
					mFreeBookDataAdapter = new FreeBookDataAdapter(activity,freebooklist);
					gv_freebook.setAdapter(mFreeBookDataAdapter);
				}
			}
		}
	}
}
