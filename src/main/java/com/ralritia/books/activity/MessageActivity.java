/*
 * Hosts a four-page book browser (recommend, top sellers, free, category) in a ViewPager, with a
 * row of tab labels and a red cursor image that slides under the selected label. onCreate must run
 * initImageView, initView, initClick and initFragment in that order, because each step uses fields
 * the earlier steps fill. The page listener shares offset, bmpW and currIndex with initImageView
 * to work out the cursor's start and end positions. The search box and button both send the
 * trimmed query to MainSearchDetailActivity and record it in search history.
 */
package com.ralritia.books.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.adapter.FreeBookAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseFragmentActivity;
import com.ralritia.books.fragment.CategoryFragment;
import com.ralritia.books.fragment.Main_FreeBookFragment;
import com.ralritia.books.fragment.RecommendFragment;
import com.ralritia.books.fragment.TopSellersFragment;
import com.ralritia.books.utils.CommonUtil;
import com.ralritia.books.utils.FindCacheDB;
import com.ralritia.books.utils.SharePrefUtil;

import java.util.ArrayList;

public class MessageActivity extends BaseFragmentActivity {

	public static final int REQUEST = 1;

	private ViewPager viewpager;
	ImageView cursor;
	ViewGroup.LayoutParams para;

	private TextView tv_snippet;
	private TextView tv_pic;
	private TextView tv_hottest;
	private TextView tv_sex; // 分类

	/**
	 * Stored site key read in onCreate; initView uses it to pick the title logo.
	 */
	private String _site_key;

	private ImageView mian_iv_title_icon, main_iv_title_image; // 搜索图标

	/**
	 * Measured once in initImageView; together with offset it sets the width of one tab slot.
	 */
	private int bmpW; // 横线图片宽度
	private int offset = 0; // 动画图片偏移量
	/**
	 * Page index the cursor is drawn under. onPageSelected reads it as the start of the slide and
	 * then moves it to the new page.
	 */
	private int currIndex = 0; // 当前页卡编号

	private EditText mEtSearch = null;
	private Button mBtnClearSearchText = null;
	private LinearLayout mLayoutClearSearchText = null;

	private Button btn_mainaSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asked for before setConView, since Android accepts window features only before the
		// content view exists.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		// Read before setConView and initView because initView's logo choice depends on it; if the
		// key is missing, the empty default leaves the layout's own logo.
		_site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		setConView(R.layout.main2, R.layout.main2_ar);
		initImageView();
		initView();
		initClick();
		initFragment();
	}

	/**
	 * 初始化动画
	 */
	private void initImageView() {
		cursor = (ImageView) findViewById(R.id.main_iv_vernier);
		// Decodes the cursor drawable only to learn its pixel width.
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.a_3px_red).getWidth();// 获取图片宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		// 左边偏移量：（屏幕宽度/4 - 图片宽度）/2
		offset = (screenW / 4 - bmpW) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		// Shifts the drawn image by offset so the cursor starts under the first tab, matching
		// currIndex 0.
		cursor.setImageMatrix(matrix);// 设置动画初始位置
	}

	private void initView() {

		main_iv_title_image = (ImageView) findViewById(R.id.main_iv_title_image);

		// Keys "2", "3" and "5" each pick a logo; any other key keeps the image set in the layout.
		if (_site_key.equals("2")) {
			main_iv_title_image.setImageResource(R.drawable.logo_en);
		} else if (_site_key.equals("3")) {
			main_iv_title_image.setImageResource(R.drawable.logo_thatbooks_es);
		} else if (_site_key.equals("5")) {
			main_iv_title_image.setImageResource(R.drawable.logo_thatbooks_ar);
		}

		viewpager = (ViewPager) findViewById(R.id.viewpager);

		mBtnClearSearchText = (Button) findViewById(R.id.main_btn_clear_search_text);
		mLayoutClearSearchText = (LinearLayout) findViewById(R.id.main_layout_clear_search_text);
		mEtSearch = (EditText) findViewById(R.id.main_et_search);

		mian_iv_title_icon = (ImageView) findViewById(R.id.mian_iv_title_icon);
		tv_snippet = (TextView) findViewById(R.id.tv_snippet);
		tv_pic = (TextView) findViewById(R.id.tv_pic);
		tv_hottest = (TextView) findViewById(R.id.tv_hottest);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		// Highlights the first label to match page 0, which initFragment selects.
		tv_snippet.setTextColor(Color.parseColor("#e45249"));

		btn_mainaSearch = (Button) findViewById(R.id.btn_mainaSearch);
	}

	private void initClick() {
		// Each index is the ViewPager page of the same position in initFragment's list, so labels
		// and pages must stay in the same order.
		tv_snippet.setOnClickListener(new MyOnClickListener(0));
		tv_hottest.setOnClickListener(new MyOnClickListener(1));
		tv_pic.setOnClickListener(new MyOnClickListener(2));
		tv_sex.setOnClickListener(new MyOnClickListener(3));

		mian_iv_title_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MessageActivity.this, MainSearchActivity.class);
				startActivity(intent);
			}
		});

		// All three callbacks post a runnable that keeps the box focused, enabled and showing its
		// cursor while the user types.
		mEtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				CommonUtil.runOnUIThread(new Runnable() {

					@Override
					public void run() {
						mEtSearch.requestFocus();
						mEtSearch.setEnabled(true);
						mEtSearch.setCursorVisible(true);
						mEtSearch.setFocusableInTouchMode(true);
					}
				});
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				CommonUtil.runOnUIThread(new Runnable() {

					@Override
					public void run() {
						mEtSearch.requestFocus();
						mEtSearch.setEnabled(true);
						mEtSearch.setCursorVisible(true);
						mEtSearch.setFocusableInTouchMode(true);
					}
				});
			}

			@Override
			public void afterTextChanged(Editable s) {

				int textLength = mEtSearch.getText().length();
				// Shows the clear button only while the box holds at least one character.
				if (textLength > 0) {
					mLayoutClearSearchText.setVisibility(View.VISIBLE);
				} else {
					mLayoutClearSearchText.setVisibility(View.GONE);
				}

				CommonUtil.runOnUIThread(new Runnable() {

					@Override
					public void run() {
						mEtSearch.requestFocus();
						mEtSearch.setEnabled(true);
						mEtSearch.setCursorVisible(true);
						mEtSearch.setFocusableInTouchMode(true);
					}
				});
			}
		});

		mBtnClearSearchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text also fires afterTextChanged, which hides the layout again;
				// hiding it here as well does the same thing directly.
				mEtSearch.setText("");
				mLayoutClearSearchText.setVisibility(View.GONE);
			}
		});

		mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search and returns true to consume
				// it. Other actions return false so their default handling runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					Intent it = new Intent(MessageActivity.this.getApplicationContext(), MainSearchDetailActivity.class);
					it.putExtra("search_content", mEtSearch.getText().toString().trim());

					// History is saved before the detail screen starts, with the same trimmed text
					// that goes into the extra.
					saveSearchHistory();

					MessageActivity.this.startActivity(it);
					return true;
				}
				return false;
			}
		});

		btn_mainaSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent it = new Intent(MessageActivity.this.getApplicationContext(), MainSearchDetailActivity.class);
				it.putExtra("search_content", mEtSearch.getText().toString().trim());

				saveSearchHistory();

				MessageActivity.this.startActivity(it);
			}
		});
	}

	/**
	 * Adds the trimmed query to FindCacheDB unless it is empty or all whitespace.
	 */
	private void saveSearchHistory() {
		String historytext = mEtSearch.getText().toString().trim();
		if (historytext.length() >= 1) {
			FindCacheDB.addFindCacheDB(historytext);
		}
	}

	private void initFragment() {
		// List order sets page indexes 0 to 3, which the tab listeners and the onPageSelected
		// cases depend on.
		ArrayList<Fragment> list = new ArrayList<Fragment>();
		RecommendFragment recommend = new RecommendFragment();
		TopSellersFragment topsellers = new TopSellersFragment();

		Main_FreeBookFragment free = new Main_FreeBookFragment();

		CategoryFragment category = new CategoryFragment();
		list.add(recommend);
		list.add(topsellers);
		list.add(free);
		list.add(category);

		FreeBookAdapter adapter = new FreeBookAdapter(getSupportFragmentManager(), list);
		// A limit of 3 with four pages keeps every fragment alive, so moving between tabs does not
		// rebuild a page.
		viewpager.setOffscreenPageLimit(3);
		viewpager.setAdapter(adapter);
		viewpager.setCurrentItem(0);
		// Registered after setCurrentItem(0), so the first selection does not reach
		// onPageSelected; the starting state comes from initImageView and initView.
		viewpager.setOnPageChangeListener(new MyOnPageChangeListener());

	}

	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int position) {
			super();
			index = position;
		}

		@Override
		public void onClick(View view) {
			viewpager.setCurrentItem(index);

		}

	};

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {

			Animation animation = null;
			// one is the width of a tab slot (two margins plus the image). With offset 105 and
			// bmpW 60 this gives 270, so two is 540 and three is 810.
			int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
			int two = one * 2;// 页卡3 偏移量
			int three = one * 3;// 页卡4 偏移量

			// Each case builds a slide from the old tab's x position to the new one. It greys the
			// old label (#5e5e5e) and turns the new label red (#e45249).
			switch (position) {
			case 0: // 推荐页
				if (currIndex == 1) {
					// When page 0 is the target, the slides end at 0 rather than offset; the image
					// matrix already supplies the first tab's offset.
					animation = new TranslateAnimation(one, 0, 0, 0);
					tv_hottest.setTextColor(Color.parseColor("#5e5e5e"));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
					tv_pic.setTextColor(Color.parseColor("#5e5e5e"));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(three, 0, 0, 0);
					tv_sex.setTextColor(Color.parseColor("#5e5e5e"));
				}
				tv_snippet.setTextColor(Color.parseColor("#e45249"));
				break;
			case 1: // 畅销页
				if (currIndex == 0) {
					// When tab 0 is the start, the slide begins at offset, not 0.
					animation = new TranslateAnimation(offset, one, 0, 0);
					tv_snippet.setTextColor(Color.parseColor("#5e5e5e"));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
					tv_pic.setTextColor(Color.parseColor("#5e5e5e"));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(three, one, 0, 0);
					tv_sex.setTextColor(Color.parseColor("#5e5e5e"));
				}
				tv_hottest.setTextColor(Color.parseColor("#e45249"));

				break;
			case 2: // 免费页

				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, two, 0, 0);
					tv_snippet.setTextColor(Color.parseColor("#5e5e5e"));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
					tv_hottest.setTextColor(Color.parseColor("#5e5e5e"));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(three, two, 0, 0);
					tv_sex.setTextColor(Color.parseColor("#5e5e5e"));
				}
				tv_pic.setTextColor(Color.parseColor("#e45249"));
				break;

			case 3: // 分类页

				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, three, 0, 0);
					tv_snippet.setTextColor(Color.parseColor("#5e5e5e"));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, three, 0, 0);
					tv_hottest.setTextColor(Color.parseColor("#5e5e5e"));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, three, 0, 0);
					tv_pic.setTextColor(Color.parseColor("#5e5e5e"));
				}
				tv_sex.setTextColor(Color.parseColor("#e45249"));
				break;
			}
			// Recorded before the animation starts, so the next selection slides from this page.
			currIndex = position;
			// Keeps the cursor at its end position after the 150 ms slide instead of jumping back.
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(150);
			cursor.startAnimation(animation);

		}
	}

}
