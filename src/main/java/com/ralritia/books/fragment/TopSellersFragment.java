/*
 * Shows the best-selling books in a pull-up list. onCreateView reads the site key and language
 * from the saved config and requests page one. Each pull-up past the end asks for the next page
 * while fewer rows are held than the server's totalCount. Every answer goes through parseData,
 * which on the first page sets toplist, totalCount and the adapter, and on later pages appends to
 * that same list. The item click handler reads toplist to open the details screen for the tapped
 * book's contentId.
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
import android.widget.ListView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.activity.BooksDetailsActivity;
import com.ralritia.books.adapter.TopSellerAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseFragment;
import com.ralritia.books.bean.TopSellerData;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;

/**
 * 畅销书: the store's books ordered by sales (search.jspx with an empty key and orderby "1", as
 * MainSearchDetailActivity sorts by sales), ten per page, more pages by pulling up from the end.
 */
public class TopSellersFragment extends BaseFragment {
	Context context;
	Activity activity;
	private PullToRefreshListView top_lv;
	/**
	 * Rows shown by the adapter. It stays null until page one brings rows, and once it has rows it
	 * is only appended to.
	 */
	private List<TopSellerData.TopData> toplist;
	private TopSellerAdapter mTopSellerAdapter;
	private Handler mHandler;
	/**
	 * Total row count from page one, kept as the server's string and parsed on each pull-up.
	 */
	private String totalCount;
	private String curLanguage;
	private String _site_key;
	/** 售量down, the same code MainSearchDetailActivity sends for its sales sort */
	private String TOPDOWN = "1";
	/**
	 * Page last requested; raised by one before each further request.
	 */
	int pageNo = 1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = setConView(R.layout.fragment_top, R.layout.fragment_top);
		context = getActivity();
		top_lv = (PullToRefreshListView) view.findViewById(R.id.top_lv);
		mHandler = new Handler();
		// Both values are read once here and reused for every later page.
		_site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		initdata(curLanguage, _site_key, pageNo);
		setPullListViewOnRefresh();
		top_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The pull-to-refresh list puts its loading header in front of the rows.
				int index = position - ((ListView) parent).getHeaderViewsCount();
				Intent intent = new Intent(MainApplication.getContext(),
						BooksDetailsActivity.class);
				intent.putExtra("bookId", toplist.get(index).contentId);
				getActivity().startActivity(intent);
			}
		});
		return view;
	}

	private void setPullListViewOnRefresh() {
		// Only pulling from the end is enabled, so the list has no pull-down reload.
		top_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// The arguments (false, true) select the end layout, the footer shown while pulling up.
		ILoadingLayout startLabels = top_lv.getLoadingLayoutProxy(false, true);
		startLabels.setPullLabel(getString(R.string.xlistview_header_hint_normal));
		startLabels.setRefreshingLabel(getString(R.string.xlistview_header_hint_loading));
		startLabels.setReleaseLabel(getString(R.string.xlistview_footer_hint_normal));
		top_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: with totalCount "25" and 20 rows held, pageNo goes from 2 to 3 and page
				// 3 is requested. At 25 rows the toast says the last page is reached. A null
				// totalCount, as when page one failed, also ends paging.
				if (toplist != null && totalCount != null
						&& toplist.size() < Integer.parseInt(totalCount)) {
					pageNo = pageNo + 1;
					initdata(curLanguage, _site_key, pageNo);
				} else {
					Toast.makeText(context, R.string.Has_been_to_the_last_page, Toast.LENGTH_SHORT).show();
				}
				// Posted so completion runs after this listener has returned.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						top_lv.onRefreshComplete();
					}
				});
			}
		});
	}

	private void initdata(String curLanguage, String _site_key, int pageNo) {
		RequestParams params = new RequestParams();
		String URL = "http://search.example/interface/search.jspx";
		params.put("curLanguage", curLanguage);
		params.put("_site_key", _site_key);
		params.put("q", "");
		params.put("orderby", TOPDOWN);
		params.put("pageNo", String.valueOf(pageNo));
		params.put("pageSize", 10);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Any status other than 200 that arrives here is reported with the same toast as a
				// failure.
				if (statusCode == 200) {
					// Decoded with the platform default charset.
					String result = new String(response);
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
		// Answers shorter than 3 characters are treated as no data and only produce a toast.
		if (result == null || result.length() < 3) {
			Toast.makeText(MainApplication.getContext(),
					MainApplication.getContext().getString(R.string.network_anomaly), Toast.LENGTH_SHORT)
					.show();
		} else {
			Gson gson = new Gson();
			TopSellerData topsellerdata;
			try {
				topsellerdata = gson.fromJson(result, TopSellerData.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				Toast.makeText(MainApplication.getContext(),
						MainApplication.getContext().getString(R.string.network_anomaly), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// The branch depends on whether rows are already held, not on pageNo. A page one with
			// no rows leaves toplist empty, so the next answer is handled as a first page again.
			if (toplist != null && toplist.size() > 0) {
				// A following page: appended to the list the adapter already shows.
				List<TopSellerData.TopData> cachedata = topsellerdata.contentList;
				if (cachedata != null && cachedata.size() > 0) {
					toplist.addAll(cachedata);
					if (mTopSellerAdapter != null) {
						mTopSellerAdapter.notifyDataSetChanged();
					}
				}
			} else {
				// Page one: totalCount is read only here.
				totalCount = topsellerdata.totalCount;
				toplist = topsellerdata.contentList;
				if (toplist != null && toplist.size() > 0) {
					// Later pages append to this same toplist object and then call
					// notifyDataSetChanged on this adapter.
					mTopSellerAdapter = new TopSellerAdapter(activity, toplist);
					top_lv.setAdapter(mTopSellerAdapter);
				}
			}
		}
	}
}
