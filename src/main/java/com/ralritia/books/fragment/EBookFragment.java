/*
 * Lists the user's orders of type "2" in an XListView that refreshes from the top and loads more
 * at the bottom, 10 per page. newInstance puts the user id in the arguments, onCreate reads it
 * back, and onCreateView fetches page 1. Refresh and load-more act after a one-second delay:
 * refresh resets pageNo to 1 and empties the list, and load-more raises pageNo unless the list
 * already holds totalCount items. parseData replaces the list when it is empty and otherwise
 * appends the new page.
 */
package com.ralritia.books.fragment;

import android.annotation.SuppressLint;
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

@SuppressLint("SimpleDateFormat")
public class EBookFragment extends BaseFragment  implements
XListView.IXListViewListener {
	 /**
	  * Order type sent with each request; it stays "2" here.
	  */
	 String Type="2";
	 Activity activity;
	 int	pageNo=1;
	 Context context;
	 private View v;
	 private String userId;
	 private String _site_key;
	 private String curLanguage;
	 private Handler mHandler;
	 /**
	  * Set only when parseData takes an answer as a first page; onLoadMore parses it.
	  */
	 private String totalCount;
	 List<BookOrderData.OrderData> data;
	private XListView ebook_lv;
    private OrderAdapter morderadapter;
	/**
	 * Although it is an instance method, it returns a new fragment; the userId travels in the
	 * arguments so onCreate can read it.
	 */
	public EBookFragment newInstance(String userId) {
		EBookFragment ebook=new EBookFragment();
	   Bundle bundle = new Bundle();
	   bundle.putString("userId", userId);
	   ebook.setArguments(bundle);
	   return ebook;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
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
    public View  onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_site_key= SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
    	   v= setConView(R.layout.fragment_ebook,R.layout.fragment_ebook);
    	   context=getActivity();
   		ebook_lv=(XListView) v.findViewById(R.id.ebook_lv);
   		// Enables the footer, so onLoadMore is called when the user pulls up at the end.
   		ebook_lv.setPullLoadEnable(true);
   		ebook_lv.setXListViewListener(this);
   		mHandler = new Handler();
   		curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		initdata(userId,_site_key,curLanguage,Type,pageNo);
   		return v;
	}
	/**
	 * The callbacks read this request's page from the parameter, not the field, which onRefresh
	 * and onLoadMore may have changed since.
	 */
	private void initdata(String userId,String _site_key,String curLanguage,String Type,int pageNo) {
		 RequestParams params=new RequestParams();
		   params.put("userId",userId);
		   params.put("_site_key", _site_key);
		   params.put("curLanguage", curLanguage);
		   params.put("Type", Type);
		   params.put("pageNo", pageNo);
		   params.put("pageSize", 10);
		String URL="http://api.example/interface/myorder.jspx";
		HttpClientUtils.post(URL,params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					String result = new String(responseBody);
					parseData(result);	
				} else {
					Toast.makeText(context, R.string.access_error,
							Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (pageNo > 1) { // a failed load-more asks for the same page next time
					EBookFragment.this.pageNo = pageNo - 1;
				}
				Toast.makeText(context, R.string.access_error,
						Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		});
	}
	private void parseData(String result) {
		if(result==null){
			Toast.makeText(MainApplication.getContext(),getString(R.string.network_anomaly),
					Toast.LENGTH_SHORT).show();
		}else{
			Gson gson=new Gson();
			BookOrderData mBookOrderData;
			try {
				mBookOrderData=gson.fromJson(result, BookOrderData.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				if (pageNo > 1) { // a failed load-more asks for the same page next time
					pageNo = pageNo - 1;
				}
				Toast.makeText(context, R.string.network_anomaly, Toast.LENGTH_SHORT).show();
				return;
			}
		// Any non-empty list takes the answer as the next page, and totalCount is not read again
		// on this path.
		if(data!=null&&data.size()>0){
			List<BookOrderData.OrderData> cachedata=mBookOrderData.orderList;
			if(cachedata!=null&&cachedata.size()>0){
				data.addAll(cachedata);
				if(morderadapter!=null){
					morderadapter.notifyDataSetChanged();
				}
			}
		}else{
			totalCount=mBookOrderData.totalCount;
			data = mBookOrderData.orderList;
			// An empty first page keeps data as that empty list and sets no adapter.
			if(data!=null&&data.size()>0){
				morderadapter = new OrderAdapter(activity, mBookOrderData.orderList);
				ebook_lv.setAdapter(morderadapter);
			}
		}
		}	
	}
	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Clearing in place empties the shown rows at once and makes parseData treat the
				// coming answer as a first page, which resets totalCount and the adapter.
				pageNo=1;
				if(data!=null){
					data.clear();
					if(morderadapter!=null){
						morderadapter.notifyDataSetChanged();
					}
				}
				initdata(userId,_site_key,curLanguage,Type,pageNo);
				// onLoad closes the header and footer right after the request is sent, not when
				// its answer comes.
				onLoad();
			}
		}, 1000);
	}
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(data!=null){
					// Example with 10 per page and a total of "23": once pages 1 to 3 hold 23
					// orders, 23 >= 23 ends loading with the toast.
					if(data.size()>=Integer.parseInt(totalCount)){
						Toast.makeText(context,R.string.Has_been_to_the_last_page , Toast.LENGTH_SHORT).show();
						ebook_lv.stopLoadMore();
						return;
					}else{
						pageNo++;
						initdata(userId,_site_key,curLanguage,Type,pageNo);
						onLoad();
				}
				}else{
					// With no list yet, the footer just closes.
					ebook_lv.stopLoadMore();
				}
			}
		}, 1000);
	}
	private void onLoad() {
		ebook_lv.stopRefresh();
		ebook_lv.stopLoadMore();
		// The pattern "hh" writes the hour on a 12-hour clock.
		ebook_lv.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
				.format(new Date()));
	}
}
