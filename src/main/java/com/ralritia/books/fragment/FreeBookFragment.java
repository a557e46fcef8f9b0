/*
 * Shows free books in a grid that pulls up at its end to load further pages of 6, and opens the
 * details of a tapped book. A list passed to the constructor is shown at once; with no list, or an
 * empty one, page 1 is fetched with the stored language and site key. parseData takes an answer as
 * the first page when nothing is shown yet, setting freebooklist and totalCount. Otherwise it
 * appends the answer while the total is larger than the count shown. pageNo rises with each pull
 * that asks for a page and falls back by one when that page fails or cannot be read.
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

public class FreeBookFragment extends  BaseFragment{
	private PullToRefreshGridView gv_freebook;
	private FreeBookDataAdapter mFreeBookDataAdapter;	
	Context context;
	/**
	 * Page of the last request; a list from the constructor counts as page 1.
	 */
	int	pageNo=1;
	 private String _site_key;
	 private String curLanguage;
	 private Handler mHandler;
	 private List<FreebookData> freebooklist;
	 private BookFreebookData bookfreebookdata;
	 /**
	  * Server total as text; it is null until an answer is parsed and is compared with
	  * freebooklist.size() before a pull asks for a page.
	  */
	 private String totalCount;
	 Activity activity;
	 
	public FreeBookFragment() {}
	 	/**
	 	 * Keeps the given list so onCreateView can show it without a request.
	 	 */
	 	public FreeBookFragment(List<FreebookData> tempfreebookList) {
			this.freebooklist=tempfreebookList;
		}
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			this.activity = activity;
		}
		@Override
	    public View  onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	   // Inflated directly rather than through setConView, with no parent.
	    	   View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_freebook, null);
	    	   context=getActivity();
				mHandler = new Handler();
				gv_freebook=(PullToRefreshGridView) v.findViewById(R.id.gv_freebook);
				_site_key= SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
				 curLanguage= SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
				 if(freebooklist!=null&&freebooklist.size()>0){
					 setCacheList(freebooklist);
				 }else{
					 initdata( curLanguage,  _site_key, pageNo);
				 }
		   		setPullListViewOnRefresh();
		   		gv_freebook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		   			@Override
		   			public void onItemClick(AdapterView<?> parent, View view,
		   					int position, long id) {
		   				Intent intent=new Intent(getActivity(),BooksDetailsActivity.class);
						// The tapped position is looked up in freebooklist, the list that later
						// pages are appended to.
						intent.putExtra("bookId",freebooklist.get(position).getContentId());
						getActivity().startActivity(intent);
		   			}
		   		});
				return v;
		}
		 private void setPullListViewOnRefresh() {
				// Only pulling up at the end is enabled, so the pull-down callback stays empty.
				gv_freebook.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				// The arguments (false, true) pick the end loading layout, so the labels below go
				// to the footer only.
				ILoadingLayout startLabels = gv_freebook
						.getLoadingLayoutProxy(false, true);
				startLabels.setPullLabel(getString(R.string.xlistview_header_hint_normal));
				startLabels.setRefreshingLabel(getString(R.string.xlistview_header_hint_loading));
				startLabels.setReleaseLabel(getString(R.string.xlistview_footer_hint_normal));
				gv_freebook.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
					@SuppressWarnings("rawtypes")
					@Override
					public void onPullDownToRefresh(PullToRefreshBase refreshview) {
					}
					@SuppressWarnings({ "rawtypes"})
					@Override
					public void onPullUpToRefresh(PullToRefreshBase refreshView) {
						if(freebooklist!=null){
							// Example with 6 per page and a total of "10": pages 1 and 2 bring 6
							// and 4 items, and the next pull finds 10 >= 10, shows the toast and
							// closes the footer.
							if(totalCount!=null&&freebooklist.size()>=Integer.parseInt(totalCount)){
								Toast.makeText(context,R.string.Has_been_to_the_last_page , Toast.LENGTH_SHORT).show();
								// The footer is closed in a posted Runnable, after this callback
								// has returned.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										gv_freebook.onRefreshComplete();
									}
								});
								return;
							}else{
								// A list handed in by the home page has no total yet; the next page
								// brings it. The footer closes when the answer comes.
								pageNo++;
								initdata( curLanguage, _site_key, pageNo);
						return;
							}
						}
						// Before the first page has come, the pull only closes the footer.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								gv_freebook.onRefreshComplete();
							}
						});
					}
				});
			}
			/**
			 * The page comes in as a parameter, so onFailure lowers the field relative to the page
			 * this request asked for.
			 */
			private void initdata(String curLanguage, String _site_key, int pageNo) {
				RequestParams params=new RequestParams();
				String URL="http://api.example/interface/freebook.jspx";
				params.put("curLanguage",curLanguage);
				params.put("_site_key",_site_key);
				params.put("pageNo",pageNo);
				params.put("pageSize",6);
				HttpClientUtils.post(URL,params,new AsyncHttpResponseHandler () {
						@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
							// Only status 200 is parsed; any other status shows the error toast.
							if (statusCode == 200) {
								String result = new String(responseBody);
								parseData(result);	
							} else {
								Toast.makeText(context, R.string.access_error,
										Toast.LENGTH_SHORT).show();
							}
							// The footer closes after every answer, parsed or not.
							gv_freebook.onRefreshComplete();
						}
						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							Toast.makeText(context, R.string.access_error,
									Toast.LENGTH_SHORT).show();
							error.printStackTrace();
							// A failed further page is asked again on the next pull.
							if (pageNo > 1) {
								FreeBookFragment.this.pageNo = pageNo - 1;
							}
							gv_freebook.onRefreshComplete();
						}
	
					});
				}
			private void parseData(String result) {
				if(result==null){
					Toast.makeText(MainApplication.getContext(),getString(R.string.network_anomaly),
							Toast.LENGTH_SHORT).show();
				}else{
					Gson gson=new Gson();
					try {
						bookfreebookdata=gson.fromJson(result, BookFreebookData.class);
					} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
						Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
						if (pageNo > 1) pageNo--; // asked again on the next pull, as a failed page is
						return;
					}
				if(freebooklist!=null&&freebooklist.size()>0){
					// A list from the constructor has no total, so the first later answer supplies
					// it once.
					if(totalCount==null){
						totalCount=bookfreebookdata.totalCount;
					}
					List<FreebookData> cachedata=bookfreebookdata.freeBook;
					// Example: with a total of "10" and 6 shown, the 4 new items are appended;
					// with 10 shown, nothing is added.
					if(cachedata!=null&&cachedata.size()>0&&Integer.valueOf(totalCount)>freebooklist.size()){
						freebooklist.addAll(cachedata);
						if(mFreeBookDataAdapter!=null){
							mFreeBookDataAdapter.notifyDataSetChanged();
						}
					}
				}else{
					// The first page sets freebooklist and totalCount together, then builds the
					// adapter.
					totalCount=bookfreebookdata.totalCount;
					freebooklist=bookfreebookdata.freeBook;
					setCacheList(freebooklist);
					}
				
				}	
			}
			/**
			 * Builds and sets an adapter only for a non-empty list, so an empty first page leaves
			 * the grid without one; appends in parseData then only notify this adapter.
			 */
			private void setCacheList(List<FreebookData> tempfreebookList) {
				if(tempfreebookList!=null&&tempfreebookList.size()>0){
					mFreeBookDataAdapter=new FreeBookDataAdapter(context,tempfreebookList);
					gv_freebook.setAdapter(mFreeBookDataAdapter);
					mFreeBookDataAdapter.notifyDataSetChanged();
				}
			}
			

}
