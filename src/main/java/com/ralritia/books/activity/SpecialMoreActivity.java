package com.ralritia.books.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.adapter.SpecialMoreActivityAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.BookStoreData;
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
 * 宠爱读物更多Activity
 */
public class SpecialMoreActivity extends BaseActivity{
	/**
	 * Shows recommendList ten items per page and appends each further page when the list is pulled
	 * up from the end.
	 */
	private PullToRefreshListView morelist;//更多
	BookStoreData.ContentListData mcontentListData;
	private List<BookStoreData.ContentListData> mcontentList;//列表数据
	private BookStoreData bookstoredata;
	private SpecialMoreActivityAdapter   hListViewAdapter;
	private Handler mHandler;
	/*** 中英文切换 */
	private String curLanguage;
	private String _site_key;
	private ImageView special_back;//返回图片
	private String URL;
	private String totalCount ;//总条数
	//存书列表起始页码
	int storePageNo = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		_site_key = SharePrefUtil.getString(MainApplication.getContext(),"_site_key", "");
		setConView(R.layout.activity_special_more, R.layout.activity_special_more_ar);
		morelist = (PullToRefreshListView)findViewById(R.id.lv_releases_more);//找到listview
		mHandler = new Handler();
		special_back=(ImageView)findViewById(R.id.special_back);//返回按钮
		special_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		//获取中英文标识
		curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		initData(curLanguage, _site_key, storePageNo);//初始化数据
		setPullListViewOnRefresh();
	}

	/** 
	 * 设置上拉加载更多
	 */
	private void setPullListViewOnRefresh() {
		// Only pull-from-end is enabled, so onPullDownToRefresh is never reached and stays empty.
		morelist.setMode(PullToRefreshBase.Mode.PULL_FROM_END);//设置为只能上拉
		// The arguments select the end-side loading layout (includeStart false, includeEnd true),
		// so these labels apply to the footer.
		ILoadingLayout startLabels = morelist.getLoadingLayoutProxy(false,
				true);
		startLabels.setPullLabel(getString(R.string.xlistview_header_hint_normal));// 刚上拉时，显示的提示
		startLabels.setRefreshingLabel(getString(R.string.xlistview_header_hint_loading));// 刷新时
		startLabels.setReleaseLabel(getString(R.string.xlistview_footer_hint_normal));// 上拉达到一定距离时，显示的提示

		morelist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			// 下拉刷新
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			// 加载更多
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Nothing pages until a first non-empty page has set mcontentList and totalCount.
				// totalCount must be a numeric string. With 25 items, pages of 10, 10 and 5 fill
				// the list, and the next pull shows the last-page toast.
				if(mcontentList != null){
					if(totalCount != null){
						if( mcontentList.size() >=Integer.parseInt(totalCount) ){
							Toast.makeText(getApplicationContext(), R.string.Has_been_to_the_last_page, Toast.LENGTH_SHORT).show();
							
							// Posted so the refresh state is reset after this callback returns.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									morelist.onRefreshComplete();
								}
							});
							return;
						}
						else{
							// 把页码改变
							storePageNo++;
							// 重新获取数据; the footer closes when its answer comes, so no second
							// pull overlaps it
							initData(curLanguage,_site_key,storePageNo);
							return;
						}
					}
				}
				// With no first page (it failed or had no list) the pull asks for it again, and the
				// footer closes when its answer comes.
				if (mcontentList == null || mcontentList.size() == 0) {
					storePageNo = 1;
					initData(curLanguage,_site_key,storePageNo);
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						morelist.onRefreshComplete();
					}
				});
			}
		});
	}
	/**
	 * 查看更多
	 */
	public void initData(String curLanguage , String _site_key , int storePageNo) {
		RequestParams params = new RequestParams();
		URL = "http://api.reader.example/interface/bookstore.jspx";
		params.put("curLanguage", curLanguage);
		params.put("_site_key", _site_key);
		params.put("storePageNo", storePageNo);
		params.put("storePageSize", 10);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				if(statusCode == 200){
					// Decodes the body with the platform default charset.
					String result = new String(response);
					parseData(result);
				}else{
					Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
				}
				morelist.onRefreshComplete();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
					Throwable error) {
				Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
				error.printStackTrace();
				// A failed further page is asked again on the next pull.
				if (storePageNo > 1) {
					SpecialMoreActivity.this.storePageNo = storePageNo - 1;
				}
				morelist.onRefreshComplete();
			}
		});
	}
	
	/**
	 * 解析json数据
	 * @param result
	 */
	private void parseData(String result) {
		// Bodies shorter than three characters, such as "" or "{}", are treated as a network
		// problem and are not parsed.
		if (result != null && result.length() >= 3) {
			Gson gson = new Gson();
			try {
				bookstoredata = gson.fromJson(result, BookStoreData.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
				if (storePageNo > 1) storePageNo--; // asked again on the next pull, as a failed page is
				return;
			}
			// Later pages only append items. totalCount and the adapter are set only when the list
			// is still empty, so an empty first page leaves paging disabled; a first page that had no
			// list is asked for again on the next pull.
			if(mcontentList != null && mcontentList.size() > 0){//如果已有数据，追加到mcontentList中
				
				List<BookStoreData.ContentListData> cachedata = bookstoredata.recommendList;
				if(cachedata != null && cachedata.size() > 0){
					mcontentList.addAll(cachedata);
					if (hListViewAdapter != null) {
						hListViewAdapter.notifyDataSetChanged();
					}
				}
			}else {
				
				totalCount = bookstoredata.recommendTotalcount;//通过接口设置总条数
				mcontentList = bookstoredata.recommendList;//通过接口数据设置显示内容
				if (mcontentList != null && mcontentList.size() > 0) {
					hListViewAdapter = new SpecialMoreActivityAdapter(getApplicationContext(),mcontentList);
					morelist.setAdapter(hListViewAdapter);
				} 
			}
		} else {
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		}
	}
	
}
