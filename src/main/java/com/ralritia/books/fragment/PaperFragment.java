/*
 * Shows one user's orders of type "1" in a list that can be pulled to refresh and scrolled to load
 * more, fetched from the server ten rows at a time. onCreateView reads the site key and language
 * from shared preferences, sets up the list and asks for page 1. The async response goes to
 * parseData, which treats an answer as page 1 while no rows are held and as a later page once they
 * are. onRefresh and onLoadMore run one second later on the main thread: refresh resets pageNo to
 * 1 and load-more advances it, and the failure paths step it back. data, pageNo and totalCount are
 * shared state that every callback reads or changes.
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
import com.ralritia.books.adapter.OrderAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseFragment;
import com.ralritia.books.bean.BookOrderData;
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

public class PaperFragment extends BaseFragment implements XListView.IXListViewListener{
	
	/**
	 * Sent as the "Type" request parameter on every call; nothing here changes it.
	 */
	String Type = "1";
	/**
	 * 1-based page the next request asks for.
	 */
	int pageNo = 1;
	private String userId;
	private OrderAdapter morderadapter;
	/**
	 * Set only by an answer parsed while no rows are held; onLoadMore parses it as an int.
	 */
	private String totalCount;
	private Handler mHandler;
	private View v;
	private XListView paperbook_lv;
	private String _site_key;
    private String curLanguage;
    Context context;
    Activity activity;
    /**
     * Null until the first answer is parsed, and null again if that answer has no order list.
     */
    List<BookOrderData.OrderData> data;
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
    
    /**
     * The userId travels in the arguments bundle, so onCreate reads it back, also when the system
     * recreates the fragment.
     */
    public PaperFragment newInstance(String userId) {
        PaperFragment paper = new PaperFragment();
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both preferences default to an empty string and are sent unchanged.
		_site_key = SharePrefUtil.getString(MainApplication.getContext(),"_site_key", "");
		v = setConView(R.layout.fragment_paperbook, R.layout.fragment_paperbook);
	    curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
	    context = getActivity();
		paperbook_lv = (XListView) v.findViewById(R.id.paperbook_lv);
		paperbook_lv.setPullLoadEnable(true);
		paperbook_lv.setXListViewListener(this);
		mHandler = new Handler();
		initdata(userId,_site_key, curLanguage, Type, pageNo);
		return v;
	}
	
	/**
	 * The parameters shadow the fields of the same names. pageSize is fixed at 10, so page 3 asks
	 * for rows 21 to 30.
	 */
	private void initdata(String userId,String site_key,String curLanguage,String Type,int pageNo) {
		RequestParams params = new RequestParams();
		params.put("userId",userId);
        params.put("_site_key",site_key);
        params.put("curLanguage", curLanguage);
        params.put("Type", Type);
        params.put("pageNo",pageNo);
        params.put("pageSize", 10);
		String URL = "https://api.shop.example/interface/myorder.jspx";
		HttpClientUtils.post(URL,params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				if(statusCode == 200){
					String result = new String(response);
					parseData(result);
		        }else {
		        	Toast.makeText(context, R.string.access_error, Toast.LENGTH_SHORT).show();
		        }
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable error) {
				if (pageNo > 1) { // a failed load-more asks for the same page next time
					// pageNo here is the captured parameter, not the field. A failed page 3 sets
					// the field to 2, so the next load-more asks for page 3 again.
					PaperFragment.this.pageNo = pageNo - 1;
				}
				Toast.makeText(context, R.string.access_error, Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		});

	}
	
	/**
	 * 解析json数据
	 * @param result json数据
	 */
	private void parseData(String result) {
		if(result==null){
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		}else{
			Gson gson = new Gson();  
			BookOrderData mBookOrderData;
			try {
				mBookOrderData = gson.fromJson(result,BookOrderData.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				if (pageNo > 1) { // a failed load-more asks for the same page next time
					// This reads the field, which load-more has already advanced to the page that
					// failed.
					pageNo = pageNo - 1;
				}
				Toast.makeText(context, R.string.network_anomaly, Toast.LENGTH_SHORT).show();
				return;
			}
			// After a refresh has cleared data, size is 0, so the answer takes the else branch and
			// replaces data and totalCount.
			if(data != null && data.size()>0){
	        	List<BookOrderData.OrderData> cachedata = mBookOrderData.orderList;
	        	if(cachedata != null && cachedata.size()>0){
	        		data.addAll(cachedata);
	        		if(morderadapter != null){
		        		morderadapter.notifyDataSetChanged();
		        	}
	        	}
	        }else{
				totalCount = mBookOrderData.totalCount;
				data = mBookOrderData.orderList;
				// When the order list is empty or missing, no adapter is set.
				if(data != null && data.size()>0){
				    morderadapter = new OrderAdapter(activity, mBookOrderData.orderList);
					paperbook_lv.setAdapter(morderadapter);
				}
	        }
		}
	}

	@Override
	public void onRefresh() {
		// Runs 1000 ms later on the main thread, through the handler made in onCreateView.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				pageNo = 1;
				if(data != null){
					// Clears the list in place so the adapter shows nothing and the next answer is
					// parsed as page 1.
					data.clear();
					if(morderadapter != null){
						morderadapter.notifyDataSetChanged();
					}
				}
				initdata(userId, _site_key, curLanguage,Type,pageNo);
				// Hides the header as soon as the request is sent, not when it returns.
				onLoad();
			}
		}, 1000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(data != null){
					// totalCount is the server's total as a string. With 23 orders, 20 loaded rows
					// still fetch page 3, and 23 loaded rows end paging. If no rows were ever
					// loaded, data is null and the footer only stops.
					if(data.size() >= Integer.parseInt(totalCount)){
						Toast.makeText(context, R.string.Has_been_to_the_last_page, Toast.LENGTH_SHORT).show();
						paperbook_lv.stopLoadMore();
					}else{
						// Advanced before the request; onFailure and a JSON error step it back.
						pageNo++;
						initdata(userId, _site_key, curLanguage,Type,pageNo);
						onLoad();
					}
				}else{
					paperbook_lv.stopLoadMore();
				}
			}
		}, 1000);
	}
	
	private void onLoad(){
		paperbook_lv.stopRefresh();
		paperbook_lv.stopLoadMore();
		// Stamps the list header with the time the reload was sent.
		paperbook_lv.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()));
	}
}
