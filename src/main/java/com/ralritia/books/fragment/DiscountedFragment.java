/*
 * Shows discounted books in a grid that loads further pages when pulled up at its end, and opens a
 * book's details when a cell is tapped. A list passed to the constructor is shown as it is;
 * otherwise page 1 is fetched. Each request posts the language, site key and page number.
 * parseData either takes the answer as the first page, with its total, or appends it to the list
 * already shown. The pageNo field counts pages asked for: a pull raises it, a failed or unreadable
 * answer lowers it again, and the list size compared with totalCount decides whether a pull asks
 * at all.
 */
package com.ralritia.books.fragment;

import android.annotation.SuppressLint;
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
import com.ralritia.books.adapter.DiscountedDataAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseFragment;
import com.ralritia.books.bean.BookDiscountedData;
import com.ralritia.books.bean.DiscountedData;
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
 * Lint's check against fragments with non-default constructors is silenced for the list
 * constructor below.
 */
@SuppressLint("ValidFragment")
public class DiscountedFragment extends BaseFragment {
	
	private PullToRefreshGridView gv_discounted;
	private DiscountedDataAdapter adapter;	
	Context context;
	/**
	 * Page of the last request; it starts at 1, so a list from the constructor counts as page 1
	 * and the first pull asks for page 2.
	 */
	int	pageNo=1;
	 private String _site_key;
	 private String curLanguage;
	 private Handler mHandler;
	 private BookDiscountedData discounted;
	 private List<DiscountedData> list;
	 /**
	  * Server total as text; it is null until an answer is parsed and is read with
	  * Integer.parseInt or valueOf.
	  */
	 private String totalCount;
	 Activity activity;
	private View v;
	public DiscountedFragment() {}
	 	/**
	 	 * Keeps the given list so onCreateView can show it without a request.
	 	 */
	 	public DiscountedFragment(List<DiscountedData> list2) {
			this.list=list2;
		}
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			this.activity = activity;
		}
		@Override
	    public View  onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			_site_key= SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
	    	   v= setConView(R.layout.fragment_discounted,R.layout.fragment_discounted);
	    	   	context=getActivity();
	   		gv_discounted=(PullToRefreshGridView) v.findViewById(R.id.gv_discounted);
	   		mHandler = new Handler();
	   		curLanguage= SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
	   		// A null or empty list from the constructor leads to fetching page 1 instead.
	   		if(list!=null&&list.size()>0){
	   			setDataCache(list);
	   		}else{
	   			initdata( curLanguage,  _site_key, pageNo);
	   		}
	   		
	   		setPullListViewOnRefresh();
	   		gv_discounted.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	   			@Override
	   			public void onItemClick(AdapterView<?> parent, View view,
	   					int position, long id) {
					Intent intent=new Intent(getActivity(),BooksDetailsActivity.class);
					// The tapped position is looked up in the list field, which later pages are
					// appended to.
					intent.putExtra("bookId",list.get(position).getContentId());
					getActivity().startActivity(intent);
	   			}
	   		});
	   		
	   		return v;
	}
		private void setPullListViewOnRefresh() {
			// Only pulling up at the end is enabled, so onPullDownToRefresh below stays empty.
			gv_discounted.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			// The arguments (false, true) select the end loading layout, so these labels go to the
			// footer only.
			ILoadingLayout startLabels = gv_discounted
					.getLoadingLayoutProxy(false, true);
			startLabels.setPullLabel(getString(R.string.xlistview_header_hint_normal));
			startLabels.setRefreshingLabel(getString(R.string.xlistview_header_hint_loading));
			startLabels.setReleaseLabel(getString(R.string.xlistview_footer_hint_normal));
			gv_discounted.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
				@SuppressWarnings("rawtypes")
				@Override
				public void onPullDownToRefresh(PullToRefreshBase refreshview) {
				}
				@SuppressWarnings({ "rawtypes"})
				@Override
				public void onPullUpToRefresh(PullToRefreshBase refreshView) {
					if(list!=null){
						// Example with 6 per page and a total of "14": pages 1 to 3 bring 6, 6 and
						// 2 items, and the fourth pull finds 14 >= 14 and only shows the last-page
						// toast.
						if(totalCount!=null&&list.size()>=Integer.parseInt(totalCount)){
							Toast.makeText(context,R.string.Has_been_to_the_last_page , Toast.LENGTH_SHORT).show();
							// The footer is closed in a posted Runnable, after this callback has
							// returned.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									gv_discounted.onRefreshComplete();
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
							gv_discounted.onRefreshComplete();
						}
					});
				}
			});
		}
		/**
		 * The page arrives as a parameter, so the callbacks see the page of this request even if
		 * the field changes meanwhile; 6 items are asked per page.
		 */
		private void initdata(String curLanguage, String _site_key, int pageNo) {
			RequestParams params=new RequestParams();
			String URL="http://api.example/interface/getShopDiscountBooks.jspx";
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
					// Either outcome closes the footer that a pull opened.
					gv_discounted.onRefreshComplete();
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					Toast.makeText(context, R.string.access_error,
							Toast.LENGTH_SHORT).show();
					error.printStackTrace();
					// A failed further page is asked again on the next pull.
					if (pageNo > 1) {
						DiscountedFragment.this.pageNo = pageNo - 1;
					}
					gv_discounted.onRefreshComplete();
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
					discounted=gson.fromJson(result, BookDiscountedData.class);
				} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
					Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
					if (pageNo > 1) pageNo--; // asked again on the next pull, as a failed page is
					return;
				}
			// A list already shown takes the answer as a further page; a null or empty one takes
			// it as the first page.
			if(list!=null&&list.size()>0){
				// A list from the constructor has no total yet, so the first later answer supplies
				// it, and it is kept after that.
				if(totalCount==null){
					totalCount=discounted.totalCount;
				}
				List<DiscountedData> cachedata=discounted.items;
				// Items are appended only while the total exceeds what is shown: with a total of
				// 14, 12 shown items get the new page and 14 shown items do not.
				if(cachedata!=null&&cachedata.size()>0&&Integer.valueOf(totalCount)>list.size()){
					list.addAll(cachedata);
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
				}
			}else{
				// The first page replaces list and totalCount and gets a new adapter.
				totalCount=discounted.totalCount;
				list=discounted.items;
				setDataCache(list);
				}
			
			}	
		}
			/**
			 * Makes a new adapter for any non-null list, even an empty one, and sets it on the
			 * grid; appends in parseData then only notify this adapter.
			 */
			private void setDataCache(List<DiscountedData> list) {
				if(list!=null){
					adapter=new DiscountedDataAdapter(activity,list);
					gv_discounted.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}

}
