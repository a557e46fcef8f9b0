/*
 * Shows book search results for a keyword, either passed in the intent or typed into the search
 * box, fetched ten at a time and appended as the user pulls up. onCreate reads the site key and
 * language from shared preferences, builds the views in initView and, if a keyword arrived, calls
 * initdata for page 1. Keyboard search, the search button and the three sort headers all reset
 * pageNo to 1 and call initdata, while the pull-up listener raises pageNo instead. initdata posts
 * the request and hands a 200 body to parseData, which either starts a new list and adapter or
 * appends to the current list. All these paths share the fields pageNo, orderby, findKey, list and
 * totalCount.
 */
package com.ralritia.books.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.adapter.MianSearchDetailAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseFragmentActivity;
import com.ralritia.books.bean.BookSearchData;
import com.ralritia.books.bean.BookSearchData.SearchData;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;

/**
 * 搜索详情页面
 */
@SuppressLint("ResourceAsColor")
public class MainSearchDetailActivity extends BaseFragmentActivity {
	private Button btn_mainaSearch;// 搜索
	private RelativeLayout rb_price, rb_top, rb_releases;// 价格最高，售量最高，出版日期
	private TextView rb_price_k, rb_top_k, rb_releases_k, rb_price_v,
			rb_top_v, rb_releases_v;
	
	private LinearLayout layout_clear_search_text;
	private Button btn_clear_search_text = null;// 删除控件 
	private LinearLayout mLayoutClearSearchText; // 删除控件按键所在的Layout
	private PullToRefreshListView price_lv;// 刷新控件
	private MianSearchDetailAdapter adapter;
	private List<SearchData> list;
	private EditText mEtSearch = null;
	private ImageView iv_title_image;
	/**
	 * Sort direction flags, one per header, each flipped only by its own header click. isPrice
	 * starts true to match the initial orderby PRICEDOWN, so the first price click switches to
	 * PRICEUP.
	 */
	private boolean isTop, isPrice = true, isReleases;
	/**
	 * The 1-based page sent to the server. Every new search or sort resets it to 1, a pull-up
	 * raises it, and it moves back by one when a later page fails.
	 */
	private int pageNo = 1;
	private String findKey;
	private BookSearchData bookSearchData;
	private String _site_key;
	private String curLanguage;
	/**
	 * Total hit count as the server sends it, kept as a string and parsed on each pull-up. It is
	 * null until a page has been parsed.
	 */
	private String totalCount;
	/**
	 * Time of the last accepted search in milliseconds. Starting at 0 lets the first search pass
	 * the 2000 ms guard.
	 */
	private long lastSearchTime = 0;
	/**
	 * Sort codes sent as the orderby parameter. Each header flips between its own DOWN and UP
	 * pair.
	 */
	private String TOPDOWN = "1";// 售量down
	private String TOPUP = "2";// 售量 up
	private String PRICEDOWN = "3";// 价格down
	private String PRICEUP = "4";// 价格 up
	private String RELEASESDOWN = "5";// 出版日期 down
	private String RELEASESUP = "6";// 出版日期up
	/**
	 * Header indices passed to setChangeDrawable and matched by the switch in setChangeTextColor.
	 */
	private int ONE_STATS = 1;
	private int TWO_STATS = 2;
	private int THREE_STATS = 3;
	private String orderby = PRICEDOWN;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		MainApplication.getInstance().addActivity(this);
		// The site key is read before initView, which uses it to choose the title logo. It is also
		// sent with every request.
		_site_key = SharePrefUtil.getString(MainApplication.getContext(),
				"_site_key", "");
		setConView(R.layout.activity_mainsearchdetail,
				R.layout.activity_mainsearchdetail_ar);// 布局
		initView();
		// The caller's keyword fills the search box, so initView must already have run to set
		// mEtSearch.
		findKey = getIntent().getStringExtra("search_content");
		mEtSearch.setText(findKey);
		curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		// Without a keyword no request is made, and the list stays empty until the user searches.
		if (findKey != null && findKey.length() > 0) {
			initdata(curLanguage, _site_key, findKey, orderby, pageNo);
		}
	}

	/**
	 * 控件初始化
	 */
	@SuppressLint("CutPasteId")
	private void initView() {
		rb_price = (RelativeLayout) findViewById(R.id.rb_price);
		rb_top = (RelativeLayout) findViewById(R.id.rb_top);
		rb_releases = (RelativeLayout) findViewById(R.id.rb_releases);

		rb_price_k = (TextView) findViewById(R.id.rb_price_k);
		rb_top_k = (TextView) findViewById(R.id.rb_top_k);
		rb_releases_k = (TextView) findViewById(R.id.rb_releases_k);

		rb_price_v = (TextView) findViewById(R.id.rb_price_v);
		rb_top_v = (TextView) findViewById(R.id.rb_top_v);
		rb_releases_v = (TextView) findViewById(R.id.rb_releases_v);
		
		layout_clear_search_text = (LinearLayout) findViewById(R.id.layout_clear_search_text);
		btn_clear_search_text = (Button) findViewById(R.id.btn_clear_search_text);

		mLayoutClearSearchText = (LinearLayout) findViewById(R.id.layout_clear_search_text);
		price_lv = (PullToRefreshListView) findViewById(R.id.price_lv);
		mEtSearch = (EditText) findViewById(R.id.et_search);
		iv_title_image = (ImageView) findViewById(R.id.iv_title_image);
		btn_mainaSearch = (Button) findViewById(R.id.btn_mainaSearch);
		
		// Site keys 5, 2 and 3 each select a logo. Any other key, including the default, keeps the
		// layout's own image.
		if (_site_key.equals("5")) {
			iv_title_image.setImageResource(R.drawable.logo_thatbooks_ar);
		} else if (_site_key.equals("2")) {
			iv_title_image.setImageResource(R.drawable.logo_en);
		} else if (_site_key.equals("3")) {
			iv_title_image.setImageResource(R.drawable.logo_thatbooks_es);
		}
		
		/********************** 搜索栏状态变化 ***********************/
		// 删除按钮被点击
		btn_clear_search_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mEtSearch.setText("");
				layout_clear_search_text.setVisibility(View.GONE);
			}
		});

		mEtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 当文件框无内容时,隐藏删除按钮
				int textLength = mEtSearch.getText().length();
				if (textLength > 0) {
					mLayoutClearSearchText.setVisibility(View.VISIBLE);
				} else {
					mLayoutClearSearchText.setVisibility(View.GONE);
				}
			}
		});
		mEtSearch.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// finish is called for back without checking the key action. Returning false
				// leaves the event unconsumed.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					MainSearchDetailActivity.this.finish();
				}
				return false;
			}
		});

		/*********************************** 搜索栏end *******************************************/

		// 按下软键盘，进行查询
		mEtSearch
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the keyboard search action is handled and consumed. Other actions
						// return false so their default handling runs.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							String content = mEtSearch.getText().toString().trim();
							if (content != null && content.length() > 0) {
								long currentTime = System.currentTimeMillis();
								// Requests closer than 2000 ms to the last accepted one are
								// dropped silently. For example, after a search at 9000 ms, one at
								// 10000 ms is ignored and one at 11500 ms passes.
								if (currentTime - lastSearchTime > 2000) {
									lastSearchTime = currentTime;
									findKey = content;
									// Old results are emptied on screen before the new request.
									// parseData then finds an empty list and builds a fresh
									// adapter for the new keyword.
									if (bookSearchData != null) {
										bookSearchData = null;
										if (adapter != null) {
											list.clear();
											adapter.notifyDataSetChanged();
										}
									}
									// pageNo = 1 resets the field and passes 1 in one step. The
									// current sort order is kept.
									initdata(curLanguage, _site_key, findKey,
											orderby, pageNo = 1);
								}
							} else {
								Toast.makeText(MainSearchDetailActivity.this,getString(R.string.please_enter_keyword),
												Toast.LENGTH_SHORT).show();
							}
							return true;
						}
						return false;
					}
				});

		// 搜索
		btn_mainaSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 搜索内容
				String content = mEtSearch.getText().toString().trim();
				if (content != null && content.length() > 0) {
					long currentTime = System.currentTimeMillis();
					// Same 2000 ms guard as the keyboard search, sharing lastSearchTime, so
					// the button and the IME action together fire at most one request per window.
					if (currentTime - lastSearchTime > 2000) {
						lastSearchTime = currentTime;
						findKey = content;
						if (bookSearchData != null) {
							bookSearchData = null;
							if (adapter != null) {
								list.clear();
								adapter.notifyDataSetChanged();
							}
						}
						initdata(curLanguage, _site_key, findKey, orderby, pageNo = 1);
					}
				} else {
					Toast.makeText(MainSearchDetailActivity.this,getString(R.string.please_enter_keyword),
									Toast.LENGTH_SHORT).show();
				}
			}
		});

		rb_price.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is toggled first and then mapped: true asks for PRICEDOWN, false for
				// PRICEUP.
				isPrice = !isPrice;
				orderby = isPrice ? PRICEDOWN : PRICEUP;
				setChangeDrawable(rb_price_v, isPrice, ONE_STATS);
				// The list is emptied without notifying the adapter. On the next success parseData
				// sees the empty list and replaces both the list and the adapter.
				if (list != null && list.size() > 0) {
					list.clear();
				}
				initdata(curLanguage, _site_key, findKey, orderby, pageNo = 1);
			}
		});

		rb_top.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isTop = !isTop;
				// This button sends the TOPDOWN/TOPUP codes and highlights index 2.
				orderby = isTop ? TOPDOWN : TOPUP;
				setChangeDrawable(rb_top_v, isTop, TWO_STATS);
				if (list != null && list.size() > 0) {
					list.clear();
				}
				initdata(curLanguage, _site_key, findKey, orderby, pageNo = 1);
			}
		});

		rb_releases.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isReleases = !isReleases;
				// This button sends the RELEASESDOWN/RELEASESUP codes and highlights index 3.
				orderby = isReleases ? RELEASESDOWN : RELEASESUP;
				setChangeDrawable(rb_releases_v, isReleases, THREE_STATS);
				if (list != null && list.size() > 0) {
					list.clear();
				}
				initdata(curLanguage, _site_key, findKey, orderby, pageNo = 1);
			}
		});
		setPullListViewOnRefresh();
	}

	/**
	 * 重设图片大小
	 * 
	 * @param v
	 * @param isCheck
	 */
	private void setChangeDrawable(TextView v, boolean isCheck, int index) {
		// The colour of all three headers is reset before the icon is set, so only the clicked
		// header is highlighted.
		setChangeTextColor(index);
		Drawable drawable1;
		// isCheck true shows the down icon, matching the DOWN sort code that each click handler
		// picks for true.
		if (isCheck) {
			drawable1 = getResources().getDrawable(
					R.drawable.thatbooks_search_down);
		} else {
			drawable1 = getResources().getDrawable(
					R.drawable.thatbooks_search_up);
		}
		// 调用setCompoundDrawables时，必须调用Drawable.setBounds()方法,否则图片不显示
		drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),
				drawable1.getMinimumHeight());
		v.setCompoundDrawables(null, null, drawable1, null);
	}

	/**
	 * 价格最高、售量最高、出版日期的颜色
	 * 
	 * @param index  1为价格，2为售量，3为日期
	 */
	private void setChangeTextColor(int index) {
		// All three labels return to the default colour first. An index outside 1 to 3 leaves none
		// of them red.
		rb_price_k.setTextColor(getResources().getColor(R.color.defualt));
		rb_top_k.setTextColor(getResources().getColor(R.color.defualt));
		rb_releases_k.setTextColor(getResources().getColor(R.color.defualt));
		switch (index) {
		case 1:
			rb_price_k.setTextColor(Color.RED);
			break;
		case 2:
			rb_top_k.setTextColor(Color.RED);
			break;
		case 3:
			rb_releases_k.setTextColor(Color.RED);
			break;
		default:
			break;
		}
	}

	/**
	 * 上拉加载
	 */
	private void setPullListViewOnRefresh() {
		// Only pulling up from the end of the list is enabled, so the pull-down callback below is
		// left empty.
		price_lv.setMode(Mode.PULL_FROM_END);// 设置上拉刷新
		// getLoadingLayoutProxy(false, true) returns only the end loading layout, so these labels
		// apply to the pull-up footer.
		ILoadingLayout startLabels = price_lv.getLoadingLayoutProxy(false, true);
		startLabels.setPullLabel(getString(R.string.xlistview_header_hint_normal));// 刚上拉时，显示的提示
		startLabels.setRefreshingLabel(getString(R.string.xlistview_header_hint_loading));// 刷新时
		startLabels.setReleaseLabel(getString(R.string.xlistview_footer_hint_normal));// 上拉达到一定距离时，显示的提示

		price_lv.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 加载
				// 判断是否达到当前最大页数
				if (list != null && totalCount != null) {
					// totalCount must hold a decimal integer. With totalCount "25" and 20 items
					// loaded, pageNo goes from 2 to 3 and the next page is requested. With 30
					// loaded, the last-page toast shows and the indicator stops.
					if (list.size() >= Integer.parseInt(totalCount)) {
						Toast.makeText(MainSearchDetailActivity.this, R.string.Has_been_to_the_last_page, Toast.LENGTH_SHORT).show();
						price_lv.onRefreshComplete();
					} else {
						// A failed page moves pageNo back, and the refresh indicator is cleared
						// when the response arrives, so no second pull overlaps it.
						pageNo++;
						initdata(curLanguage, _site_key, findKey, orderby,
								pageNo);
					}
				} else {
					// With no first page (it failed or found nothing) the pull only ends.
					price_lv.onRefreshComplete();
				}
			}
		});
	}

	/***
	 * 请求服务器，得到数据
	 */
	private void initdata(String curLanguage, String _site_key,
			String findKey, String orderby, int pageNo2) {
		// The parameters shadow the fields of the same names. pageNo2 is kept so that onFailure
		// can set the pageNo field back to the page before it.
		RequestParams params = new RequestParams();
		String URL = "http://search.example/interface/search.jspx";
		params.put("curLanguage", curLanguage);
		params.put("_site_key", _site_key);
		params.put("q", findKey);
		params.put("orderby", orderby);
		params.put("pageNo", String.valueOf(pageNo2));
		params.put("pageSize", 10);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Only status 200 is parsed. The body is decoded with the platform default
				// charset.
				if (statusCode == 200) {
					String result = new String(response);
					parseData(result);
				} else {
					Toast.makeText(MainSearchDetailActivity.this, R.string.access_error, Toast.LENGTH_SHORT).show();
				}
				// The refresh indicator is stopped on each outcome so that a later pull can start.
				price_lv.onRefreshComplete();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
				Toast.makeText(MainSearchDetailActivity.this, R.string.access_error, Toast.LENGTH_SHORT).show();
				error.printStackTrace();
				// If page 3 fails, pageNo becomes 2 and the next pull asks for page 3 again. A
				// failed page 1 leaves pageNo unchanged.
				if (pageNo2 > 1) {
					pageNo = pageNo2 - 1;
				}
				price_lv.onRefreshComplete();
			}
		});
	}

	private void parseData(String result) {
		// Bodies shorter than three characters, such as "{}", are reported as a network problem
		// and change no state.
		if (result == null || result.length() < 3) {
			Toast.makeText(MainApplication.getContext(),getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		} else {
			Gson gson = new Gson();
			// A body that is not JSON is reported and leaves totalCount and the list as they are.
			try {
				bookSearchData = gson.fromJson(result, BookSearchData.class);
			} catch (JsonSyntaxException e) {
				Toast.makeText(MainApplication.getContext(), getString(R.string.Json_parse_error), Toast.LENGTH_SHORT).show();
				if (pageNo > 1) pageNo--; // asked again on the next pull, as a failed page is
				return;
			}
			// totalCount is refreshed from every parsed page, so the pull-up check uses the latest
			// count.
			totalCount = bookSearchData.getTotalCount();
			// A non-empty list means this is a further page, so new items are appended and the
			// existing adapter is told to redraw.
			if (list != null && list.size() > 0) {
				List<SearchData> cachedata = bookSearchData.contentList;
				if (cachedata != null) {
					list.addAll(cachedata);
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// An empty or absent list means this is a first page. The parsed list becomes the
				// field, and a new adapter is built with it and the current keyword.
				list = bookSearchData.contentList;

				if (list != null && list.size() > 0) {
					adapter = new MianSearchDetailAdapter(
							MainSearchDetailActivity.this, list, findKey);
					price_lv.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else {
					// No results leave list empty or null, so the next pull-up only ends the
					// refresh.
					Toast.makeText(MainApplication.getContext(),MainApplication.getContext().getString(R.string.not_data),Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
