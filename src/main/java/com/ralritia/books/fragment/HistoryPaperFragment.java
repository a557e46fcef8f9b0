/*
 * Shows the orders that the orderHistory endpoint returns for userId with Type "1", ten per
 * request, in a list with pull-to-refresh and load-more. onCreateView loads the stored site key
 * and language and requests page one. initdata posts it, and parseData turns a 200 answer into a
 * new adapter or extra rows. onRefresh and onLoadMore run one second later on the main-thread
 * Handler, change pageNo and request again. The fields pageNo, data and totalCount carry the
 * paging state between these calls.
 */
package com.ralritia.books.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.adapter.HistoryOrderAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseFragment;
import com.ralritia.books.bean.BookHistoryOrderData;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.ralritia.books.view.XListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

public class HistoryPaperFragment extends BaseFragment implements XListView.IXListViewListener {
	Context context;
	private XListView paperbook_lv;
	Activity activity;
	private String userId;
	private String _site_key;
	private String curLanguage;
	String Type = "1";
	/**
	 * Page of the next request; onLoadMore raises it, onRefresh sets it back to 1, and the failure
	 * paths lower it again.
	 */
	int pageNo = 1;
	private String totalCount;
	private HistoryOrderAdapter morderadapter;
	List<BookHistoryOrderData.HistoryOrderData> data;
	private Handler mHandler;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	public HistoryPaperFragment newInstance(String userId) {
		HistoryPaperFragment paper = new HistoryPaperFragment();
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		paper.setArguments(bundle);
		return paper;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			userId = args.getString("userId");
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_paperbook, null);
		context = getActivity();
		paperbook_lv = (XListView) v.findViewById(R.id.paperbook_lv);
		paperbook_lv.setPullLoadEnable(true);
		paperbook_lv.setXListViewListener(this);
		// Bound to the main thread because it is created in onCreateView, so the posted Runnables
		// may update paperbook_lv.
		mHandler = new Handler();
		_site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		initdata(userId, _site_key, curLanguage, Type, pageNo);
		return v;
	}

	/**
	 * The parameters hide the fields, so the callbacks use the page requested by this call even if
	 * the field has moved since.
	 */
	private void initdata(String userId, String _site_key, String curLanguage, String Type, int pageNo) {
		RequestParams params = new RequestParams();
		String URL = "https://books.example/interface/orderHistory.jspx";
		params.put("userId", userId);
		params.put("_site_key", _site_key);
		params.put("curLanguage", curLanguage);
		params.put("Type", Type);
		params.put("pageNo", pageNo);
		params.put("pageSize", 10);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				if (statusCode == 200) {
					String result = new String(response);
					parseData(result);
				} else {
					Toast.makeText(context, R.string.access_error,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable error) {
				if (pageNo > 1) { // a failed load-more asks for the same page next time
					// Goes back from the requested page. For example, if the request for page 2
					// fails, the field becomes 1 and the next load-more retries page 2.
					HistoryPaperFragment.this.pageNo = pageNo - 1;
				}
				Toast.makeText(context, R.string.access_error,
						Toast.LENGTH_SHORT).show();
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
			BookHistoryOrderData mBookOrderData;
			try {
				mBookOrderData = gson.fromJson(result,
						BookHistoryOrderData.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				if (pageNo > 1) { // a failed load-more asks for the same page next time
					pageNo = pageNo - 1;
				}
				Toast.makeText(context, R.string.network_anomaly, Toast.LENGTH_SHORT).show();
				return;
			}
			// Rows already shown mean this answer is a later page and is appended. A null or empty
			// list means a first page, which sets totalCount and a new adapter.
			if (data != null && data.size() > 0) {
				List<BookHistoryOrderData.HistoryOrderData> cachedata = mBookOrderData.orderList;
				if (cachedata != null && cachedata.size() > 0) {
					// data and the adapter share one list object, so adding to data and notifying
					// shows the rows.
					data.addAll(cachedata);
					if (morderadapter != null) {
						morderadapter.notifyDataSetChanged();
					}
				}
			} else {
				totalCount = mBookOrderData.totalCount;
				data= mBookOrderData.orderList;
				if (data!= null && data.size() > 0) {
					morderadapter = new HistoryOrderAdapter(activity, mBookOrderData.orderList);
					paperbook_lv.setAdapter(morderadapter);
				}
			}

		}
	}
	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// With the page at 1 and data emptied, the coming answer is taken as a first page
				// and replaces totalCount.
				pageNo = 1;
				if (data != null) {
					data.clear();
					if (morderadapter != null) {
						morderadapter.notifyDataSetChanged();
					}
				}
				initdata(userId, _site_key, curLanguage, Type, pageNo);
				// Stops the header and footer as soon as the request is out, not when its answer
				// arrives.
				onLoad();
			}
		}, 1000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// data is non-null only after the page-one branch of parseData, which also sets
				// totalCount; before that, load-more only stops the footer.
				if (data != null) {
					// Example: with totalCount "12", the first page gives 10 rows, 10 < 12, so
					// page 2 is requested; after it 12 rows are held and the last-page toast
					// shows.
					if (data.size() >= Integer.parseInt(totalCount)) {
						Toast.makeText(context, R.string.Has_been_to_the_last_page, Toast.LENGTH_SHORT).show();
						paperbook_lv.stopLoadMore();
					}else{
						pageNo = pageNo + 1;
						initdata(userId, _site_key, curLanguage, Type, pageNo);
						onLoad();
					}
				} else {
					paperbook_lv.stopLoadMore();
				}
			}
		}, 1000);
	}

	private void onLoad() {
		paperbook_lv.stopRefresh();
		paperbook_lv.stopLoadMore();
		// The time shown is when the request was sent.
		paperbook_lv.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
		.format(new Date()));
	}
}
