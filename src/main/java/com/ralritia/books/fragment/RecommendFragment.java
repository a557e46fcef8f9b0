/*
 * Builds a store home page with four sections: an ad banner with dots, a wide grid of recommended
 * books that scrolls sideways, a grid of new releases, and a two-tab pager of free and discounted
 * books with a sliding cursor. onCreateView wires the views. With no network it parses the last
 * cached response; otherwise it sends the store request. A successful answer is stored as that
 * cache and then passed to parseData, which fills each section only when its list is non-empty.
 * Pulling the scroll view down sends the request again. currIndex, offset and bmpW are shared by
 * the tab clicks, the page listener and the free-books link.
 */
package com.ralritia.books.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.activity.BooksDetailsActivity;
import com.ralritia.books.activity.FreeBookActivity;
import com.ralritia.books.activity.NewReleaseMoreActivity;
import com.ralritia.books.activity.SpecialMoreActivity;
import com.ralritia.books.adapter.HorizontalListViewAdapter;
import com.ralritia.books.adapter.MainFreeBookAdapter;
import com.ralritia.books.adapter.NewReleaseAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseFragment;
import com.ralritia.books.bean.AllCmsSitesData;
import com.ralritia.books.bean.BookStoreData;
import com.ralritia.books.bean.DiscountedData;
import com.ralritia.books.bean.FreebookData;
import com.ralritia.books.utils.CommonUtil;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.ScreenUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.ralritia.books.view.GrapeGridview;
import com.ralritia.books.view.RolllViewPager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class RecommendFragment extends BaseFragment implements View.OnClickListener{
	String URL;
	private View view;
	/**
	 * Width in pixels of the cursor image; together with offset it sets how far the cursor
	 * travels.
	 */
	private int bmpW;
	public int screenHeight;//屏幕高度
	private ImageView cursor;// 动画图片
	public int screenWidth;//屏幕宽度
	private int offset = 0;// 动画图片偏移量
	private int currIndex = 0;// 当前页卡编号
	private TextView tvfreebook;
	private TextView tvdiscounted;
	private GridView horizon_gridview;
	private List<Fragment> list;
	private ViewPager mfreebookviewpager;
	private LinearLayout roll_ll;
	private LinearLayout top_news_viewpager;
	private RelativeLayout rela_newreleases;
	private RelativeLayout rela_special;
	private LinearLayout rela_freebooks;
	/**
	 * Pager positions of the two tabs, also used as the values of currIndex.
	 */
	public static final int FREE_BOOK = 0;
	public static final int DISCOUNTED = 1;
	private GrapeGridview mgvnewreleases;
	private String _site_key;
    private String curLanguage;
	private NewReleaseAdapter mnewReleaseAdapter;
	private HorizontalListViewAdapter hListViewAdapter;
    private ArrayList<View> dotList;
	Context context;
	private BookStoreData bookstoredata;
	private List<BookStoreData.ContentListData> mcontentList;
	private List<BookStoreData.newReleaseData> mnewReleaseList;
	BookStoreData.newReleaseData mnewReleaseData;
	Activity activity;
	/**
	 * A cached response must be longer than 100 characters to be parsed; a shorter one leaves the
	 * page empty offline.
	 */
	private int TEMP_RESULT_SIZE = 100;
	private Handler mHandler;
	AllCmsSitesData.CmsSitesData mCmsSitesData;
	private PullToRefreshScrollView root_scrollview;
	/**
	 * Sent as storePageNo. No code shown here changes it from 1.
	 */
	int storePageNo = 1;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_site_key = SharePrefUtil.getString(MainApplication.getContext(),"_site_key", "");
		view = setConView(R.layout.fragment1, R.layout.fragment1_ar);
		context = getActivity();
		screenWidth = ScreenUtils.getScreenWidth(context);
		screenHeight = ScreenUtils.getScreenHeight(context);
		mHandler = new Handler();
		initView();
		initClick();
		initImageView();
		curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		// A flag of 0 is taken as offline, and only the cached answer is used.
		int netWorkFlag = CommonUtil.isNetworkAvailable(context);
		if (netWorkFlag == 0) {
			String result = SharePrefUtil.getString(context,"home_request_cache", "");
			// result is read inside the posted Runnable, which is allowed because the local is
			// never reassigned.
			if (result!=null&&result.length()>TEMP_RESULT_SIZE) {
				// Posted: parsed here, the free/discount pager would be measured while the fragment
				// manager is still adding this page, and its own transaction would re-enter it.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						parseData(result);
					}
				});
			} 
		}else{
			initdatas(curLanguage,_site_key,storePageNo);
		}
		setPullScrollViewOnRefresh();
		return view;
	}

	private void setPullScrollViewOnRefresh() {
		// Only pulling down from the top refreshes, so onPullUpToRefresh is never needed.
		root_scrollview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		ILoadingLayout startLabels = root_scrollview.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getString(R.string.xlistview_header_hint_normal));// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel(getString(R.string.xlistview_header_hint_loading));// 刷新时
		startLabels.setReleaseLabel(getString(R.string.xlistview_footer_hint_normal));// 下来达到一定距离时，显示的提示
		root_scrollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				initdatas(curLanguage,_site_key,storePageNo);
                // Posted so it runs after this callback returns, which hides the header before the
                // answer arrives.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    	root_scrollview.onRefreshComplete();
                    }
                });
            }
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> arg0) {
			}
        });
	}

	private void initView() {
		root_scrollview = (PullToRefreshScrollView) view.findViewById(R.id.root_scrollview);
		top_news_viewpager = (LinearLayout) view.findViewById(R.id.top_news_viewpager);
		roll_ll = (LinearLayout) view.findViewById(R.id.roll_ll);
		mgvnewreleases = (GrapeGridview) view.findViewById(R.id.gv_newreleases);
		horizon_gridview = (GridView) view.findViewById(R.id.horizon_gridview);
		horizon_gridview.setFocusable(false);
		mfreebookviewpager = (ViewPager) view.findViewById(R.id.freebook_viewpager);
		tvfreebook = (TextView) view.findViewById(R.id.tv_freebook);
		tvdiscounted = (TextView) view.findViewById(R.id.tv_discounted);
		rela_newreleases = (RelativeLayout) view.findViewById(R.id.rela_newreleases);
		rela_special = (RelativeLayout) view.findViewById(R.id.rela_special);
		rela_freebooks = (LinearLayout) view.findViewById(R.id.rela_freebooks);
		tvfreebook.setOnClickListener(new MyOnClickListener(FREE_BOOK));
		tvdiscounted.setOnClickListener(new MyOnClickListener(DISCOUNTED));
	}
	

	private void initClick() {
		rela_newreleases.setOnClickListener(this);
		rela_special.setOnClickListener(this);
		rela_freebooks.setOnClickListener(this);
	}

	private void initImageView() {
		cursor = (ImageView) view.findViewById(R.id.fragment_nonius);//获得自定义动画图片的ImageView
		tvfreebook.setTextColor(Color.parseColor("#e45249"));
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.a_3px_red).getWidth();// 获取图片宽度
		DisplayMetrics dm = new DisplayMetrics();// 获取显示屏属性信息
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取屏幕分辨率宽度
		// For example, a 1080 px screen and a 30 px image give (270 - 30) / 2 = 120, which centres
		// the cursor in the first quarter of the width.
		offset = (screenW / 4 - bmpW) / 2;// 计算偏移量
		Matrix matrix = new Matrix();// 设置自定义图片的初始位置
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置
	}

	/**
	 * 发送请求,获取数据
	 */
	private void initdatas(String curLanguage,String _site_key,int storePageNo) {
		RequestParams params = new RequestParams();
		URL = "https://api.shop.example/interface/bookstore.jspx";
		params.put("curLanguage", curLanguage);
		params.put("_site_key", _site_key);
		params.put("storePageNo", storePageNo);
		// The server is asked for 6 items per store section, which matches the 6 grid columns
		// below.
		params.put("storePageSize", 6);
		HttpClientUtils.post(URL,params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				if(statusCode == 200){
					String result = new String(response);
					// The raw text is saved before parsing, so an answer that is not JSON still
					// becomes the offline cache.
					SharePrefUtil.saveString(MainApplication.getContext(),"home_request_cache", result);
					parseData(result);
		        }else {
		        	Toast.makeText(context, R.string.access_error, Toast.LENGTH_SHORT).show();
		        }
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
				Toast.makeText(context, getString(R.string.access_error), Toast.LENGTH_SHORT).show();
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
			Toast.makeText(context, getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		}else{
			Gson gson = new Gson();
			try {
				bookstoredata =  gson.fromJson(result,BookStoreData.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				Toast.makeText(context, getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
				return;
			}
			List<BookStoreData.GuangGaoData> mGuangGaoList = bookstoredata.GuangGao;//广告列表
			if(mGuangGaoList != null && mGuangGaoList.size()>0){
				// Must run first: it rebuilds dotList, which the banner pager below is given.
				initRoll(mGuangGaoList.size());
				RolllViewPager viewPager = new RolllViewPager<BookStoreData.GuangGaoData>(context,dotList,
						 R.drawable.bookshelf_icon_reading,R.drawable.bookshelf_icon_reading_empty,
						 new RolllViewPager.OnPagerClickCallback() {
						@Override
						public void onPagerClick(int position) {
						}
				});
				viewPager.setUriList(mGuangGaoList);
				viewPager.startRoll();
				// Clears the container so a refresh replaces the banner instead of adding a second
				// one.
				top_news_viewpager.removeAllViews();
				top_news_viewpager.addView(viewPager);
			}
			mcontentList = bookstoredata.recommendList;
			if(mcontentList != null && mcontentList.size()>0){
				// With a 1080 x 1920 screen the grid is (432 + 10) * 12 = 5304 px wide and 960 px
				// high. Six 864 px columns with five 10 px gaps need 5234 px, so they fit in one
				// row.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (screenWidth*0.4+10)*12,(int) (screenHeight*0.5));
				hListViewAdapter = new HorizontalListViewAdapter(MainApplication.getContext(),mcontentList);
				horizon_gridview.setLayoutParams(params);
				horizon_gridview.setNumColumns(6);
				horizon_gridview.setColumnWidth((int)(screenWidth*0.8));
				horizon_gridview.setHorizontalSpacing(10);
				horizon_gridview.setStretchMode(GridView.NO_STRETCH);
				horizon_gridview.setAdapter(hListViewAdapter);
			}
			// The click reads the book the grid shows, which a refresh with no recommend list leaves
			// in place.
			horizon_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// 跳转到书籍展示详情页面,传bookID
					Intent intent = new Intent(getActivity(),BooksDetailsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The item is cast to a recommend entry, and its ID is passed as "bookId".
					intent.putExtra("bookId", ((BookStoreData.ContentListData) parent.getItemAtPosition(position)).ID);
					startActivity(intent);
				}
			});
			mnewReleaseList = bookstoredata.newRelease;
			if(mnewReleaseList != null && mnewReleaseList.size()>0){
				mnewReleaseAdapter = new NewReleaseAdapter(activity,mnewReleaseList);
				mgvnewreleases.setAdapter(mnewReleaseAdapter);
			}
			List<FreebookData> freebookList = bookstoredata.freeBookList;
			List<DiscountedData> discounted = bookstoredata.discountList;
			// The pager is built only when there are free books. The discounted list is passed as
			// is, even when it is null or empty.
			if(freebookList != null && freebookList.size()>0){
				list = new ArrayList<Fragment>();
				FreeBookFragment freebookfragment = new FreeBookFragment(freebookList);
				DiscountedFragment discountedfragment = new DiscountedFragment(discounted);
				list.add(freebookfragment);
				list.add(discountedfragment);
				MainFreeBookAdapter adapter = new MainFreeBookAdapter(getFragmentManager(), list);
				// With two pages, a limit of 2 keeps both fragments alive while the user swipes.
				mfreebookviewpager.setOffscreenPageLimit(2);
				// Page 0 through the old adapter first, so a reload resets currIndex and the tab labels.
				mfreebookviewpager.setCurrentItem(0);
				mfreebookviewpager.setAdapter(adapter);
				mfreebookviewpager.setOnPageChangeListener(new MyOnPageChangeListener());
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * 初始化广告位圆点
	 * @param size
	 */
	private void initRoll(int size){
		   // A new dot list is built on each parse, with the first dot drawn as selected.
		   dotList = new ArrayList<View>();
           roll_ll.removeAllViews();
	       for (int i = 0; i < size; i++) {
	    	   LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CommonUtil.dip2px(getActivity(),6),
	    			   														    CommonUtil.dip2px(getActivity(),6));
		   			// The margins are raw pixels, while the dot size is converted from 6 dp.
		   			params.setMargins(5, 0, 5, 0);
	    	   	View m=new View(MainApplication.getContext());
	    	   	if(i == 0){
	    	   		m.setBackgroundResource(R.drawable.bookshelf_icon_reading);
	    	   	}else{
	    	   		m.setBackgroundResource(R.drawable.bookshelf_icon_reading_empty);
	    	   	}
	    	   	m.setLayoutParams(params);
	    	   	roll_ll.addView(m);
	    	   	dotList.add(m);
	       }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rela_newreleases:
			Intent it1 = new Intent(getActivity(),NewReleaseMoreActivity.class);
			getActivity().startActivity(it1);
			break;
		case R.id.rela_special:
			Intent it2 = new Intent(getActivity(),SpecialMoreActivity.class);
			getActivity().startActivity(it2);
			break;
		case R.id.rela_freebooks:
			Intent it3 = new Intent(getActivity(),FreeBookActivity.class);
			// Passes the selected tab as "0" or "1", so the list opens on the tab the user last
			// chose.
			it3.putExtra("tag", currIndex+"");
			getActivity().startActivity(it3);
			break;
		default:
			break;
		}
	}
	

	/**
	 * Tapping a tab label only turns the pager; the page listener then moves the cursor and
	 * recolours the labels.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int position) {
			index = position;
		}
		@Override
		public void onClick(View v) {
			mfreebookviewpager.setCurrentItem(index);// 设置当前ViewPageer的值
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Computed when the listener is created, after initImageView has set offset and bmpW. With
		 * offset 120 and bmpW 30 this gives 270, one quarter of a 1080 px screen.
		 */
		int one = offset * 2 + bmpW;

		@Override
		public void onPageSelected(int position) {
			Animation animation = null;// 没有默认的动画，自己创建一个动画，（位移移动的）
			switch (position) {// 这是当前的选项位置
			case FREE_BOOK:
				// The cursor moves and currIndex changes only when the other tab was selected
				// before.
				switch (currIndex) {// 当前的坐标位置
				case DISCOUNTED:// 也只能往0点移动
					animation = new TranslateAnimation(one, 0, 0, 0);// 位移动画，前面的参数是x轴开始移动时的坐标，第二个参数是移动到的坐标，后面是y轴
					tvfreebook.setTextColor(Color.parseColor("#e45249"));
					currIndex = FREE_BOOK;
				}
				tvdiscounted.setTextColor(Color.parseColor("#5e5e5e"));
				break;
			case DISCOUNTED:
				switch (currIndex) {
				case FREE_BOOK:
					// Slides from the start position to the second quarter.
					animation = new TranslateAnimation(offset, one, 0, 0);
					tvdiscounted.setTextColor(Color.parseColor("#e45249"));
					currIndex = DISCOUNTED;
				}
				tvfreebook.setTextColor(Color.parseColor("#5e5e5e"));
				break;
			}
			animation.setFillAfter(true);// 表示true可以保持当前的位置（只用动画移动到哪儿，焦点就在哪儿）
			// The slide takes 300 ms, and fill-after keeps the cursor where it stops.
			animation.setDuration(300);// 设置动画移动效果的时间
			cursor.startAnimation(animation);// 立即启动动画
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {// 视图的一个拖动事件，就是左右滑动产生的一个事件（左右滑动）

		}
		@Override
		public void onPageScrollStateChanged(int arg0) {// 状态改变都会调用这个方法
		}
	}
}
