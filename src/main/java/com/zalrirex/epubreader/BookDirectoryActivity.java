/*
 * Shows a two-tab screen for one book: a navigation-point page given the intent's "ncx" and
 * "current_spine" extras, and a bookmarks page given its "book_id". Both fragments sit in a
 * ViewPager through FragmentViewPagerAdapter. The radio group and the pager keep each other in
 * step: checking a tab moves the pager, and a page selection reported by the adapter checks the
 * matching radio button. The back arrow, the top-left area and the back key all finish the
 * activity with the same right-sliding transition.
 */
package com.zalrirex.epubreader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseFragmentActivity;
import com.ralritia.books.utils.SharePrefUtil;

import java.util.ArrayList;

public class BookDirectoryActivity extends BaseFragmentActivity {
	
	private ViewPager mPager;// 页卡内容
	/**
	 * Order matters: index 0 is the navigation page and index 1 the bookmarks page, matching
	 * radio_tab1, radio_tab2 and the radio group's child order.
	 */
	private ArrayList<Fragment> fragmentsList = new ArrayList<Fragment>();
	private RadioGroup radioGroup;
	private FragmentViewPagerAdapter adapter;
	private ViewGroup main = null;
	private ImageView left;
	RelativeLayout topLeftLayout;
	private TextView title;
	private int currIndex = 0;
	/**
	 * Read from shared preferences in onCreate, where it picks the layout.
	 */
	private String _site_key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; the platform rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(R.anim.push_left_in, R.anim.out_to_left);
		LayoutInflater inflater = getLayoutInflater();
		_site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		// The value "5" picks the _ar layout; any other value, including the "" default, picks the
		// standard one.
		if(_site_key.equals("5")){
 			main = (ViewGroup) inflater.inflate(R.layout.book_directory_layout_ar, null);
 		}else{
 			main = (ViewGroup) inflater.inflate(R.layout.book_directory_layout, null);
 		}
		setContentView(main);

		radioGroup = (RadioGroup) main.findViewById(R.id.main_tab_group);
		left = (ImageView) main.findViewById(R.id.left);
		topLeftLayout = (RelativeLayout)findViewById(R.id.topLeftLayout);
		title = (TextView) main.findViewById(R.id.title);
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.out_to_right);
			}
		});
		
		topLeftLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.out_to_right);
			}
		});
		// The extras are passed on unchanged, so a missing extra becomes a null entry in the
		// fragment's arguments.
		String ncx = getIntent().getStringExtra("ncx");
		String spine = getIntent().getStringExtra("current_spine");
		Bundle ncxBundle = new Bundle();
		ncxBundle.putString("ncx", ncx);
		ncxBundle.putString("spine", spine);
		Bundle bmkBundle=new Bundle();
		bmkBundle.putString("book_id", getIntent().getStringExtra("book_id"));
		String bookName=getIntent().getStringExtra("bookName");
		// With no book name, the layout's own title text stays.
		if(!TextUtils.isEmpty(bookName))
		{
			title.setText(bookName);
			title.setEllipsize(TextUtils.TruncateAt.END);
			title.setSingleLine(true);
		}

		Fragment naviPointView = new NaviPointView();
		Fragment bookmarksView = new BookmarksView();
		naviPointView.setArguments(ncxBundle);
		bookmarksView.setArguments(bmkBundle);
		fragmentsList.add(naviPointView);
		fragmentsList.add(bookmarksView);

		mPager = (ViewPager) main.findViewById(R.id.vPager0);
		adapter = new FragmentViewPagerAdapter(
				getSupportFragmentManager(), mPager,
				fragmentsList);
		// The adapter reports a page index, and the radio button at that same child index is
		// checked, so the group's children must be ordered like fragmentsList.
		adapter.setOnExtraPageChangeListener(new FragmentViewPagerAdapter.OnExtraPageChangeListener() {
			@Override
			public void onExtraPageSelected(int i) {
				((RadioButton)radioGroup.getChildAt(i)).setChecked(true);
			}
		});
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other checked id leaves the pager where it is.
				if (checkedId == R.id.radio_tab1) {
					mPager.setCurrentItem(0);
				} else if (checkedId == R.id.radio_tab2) {
					mPager.setCurrentItem(1);
				}
			}
		});
		// The adapter is attached only after both listeners are wired, and page 0 (navigation) is
		// shown first.
		mPager.setAdapter(adapter);
		mPager.setCurrentItem(0);
		
	}
	
	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		/**
		 * Stores the pager index this listener jumps to when clicked.
		 */
		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}
	};

	/**
	 * 监听返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on back, then still passes the event to the superclass and returns its result.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.out_to_right);
		}

		return super.onKeyDown(keyCode, event);
	}
	
	
}
