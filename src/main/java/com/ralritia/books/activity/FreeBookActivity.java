/*
 * Hosts a two-page ViewPager, free books first and discounted books second, and keeps it in step
 * with a pair of radio buttons. Checking a button moves the pager, and selecting a page checks its
 * button. The starting page comes from the "tag" extra. onCreate looks up the views first, because
 * initFragment and initClick use them, and sets the start page last, once the adapter exists.
 */
package com.ralritia.books.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralritia.books.R;
import com.ralritia.books.adapter.FreeBookAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseFragmentActivity;
import com.ralritia.books.fragment.DiscountedFragment;
import com.ralritia.books.fragment.FreeBookFragment;

import java.util.ArrayList;

public class FreeBookActivity extends BaseFragmentActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * These constants serve as page indices and must match the order in which initFragment adds
	 * the fragments.
	 */
	public static final int FREE_BOOK = 0;
	public static final int DISCOUNTED = 1;
	private ViewPager freebook_viewpager_detail;
	private RadioGroup rg;
	private RadioButton freebook_rb;
	private RadioButton discounted_rb;
	private ImageView freebook_back;
	private ArrayList<Fragment> list;
	private int tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		MainApplication.getInstance().addActivity(this);
		setConView(R.layout.activity_freebook, R.layout.activity_freebook_ar);
		String str_tag = getIntent().getStringExtra("tag");
		// The extra is parsed as an int and used as the starting page, so it is expected to be "0"
		// or "1".
		tag = Integer.parseInt(str_tag);
		initView();
		initFragment();
		initClick();
		// Runs after the adapter is set, since the pager has no pages before then.
		freebook_viewpager_detail.setCurrentItem(tag);
	}

	/**
	 * 初始化Fragment页面
	 */

	private void initFragment() {
		list = new ArrayList<Fragment>();
		FreeBookFragment freebookfragment = new FreeBookFragment();
		DiscountedFragment discountedfragment = new DiscountedFragment();
		list.add(freebookfragment);
		list.add(discountedfragment);
		FreeBookAdapter adapter = new FreeBookAdapter(
				getSupportFragmentManager(), list);
		freebook_viewpager_detail.setAdapter(adapter);
		freebook_viewpager_detail
				.setOnPageChangeListener(new TabOnPageChangeListener());
	}

	private void initClick() {
		freebook_back.setOnClickListener(this);
		rg.setOnCheckedChangeListener(this);
	}

	private void initView() {
		rg = (RadioGroup) findViewById(R.id.rg);
		freebook_back = (ImageView) findViewById(R.id.freebook_back);
		freebook_rb = (RadioButton) findViewById(R.id.freebook_rb);
		discounted_rb = (RadioButton) findViewById(R.id.discounted_rb);
		freebook_viewpager_detail = (ViewPager) findViewById(R.id.freebook_viewpager_detail);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.freebook_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 点击radioGroup按钮监听
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// setChecked on a button that is already checked changes nothing, so this listener and
		// onPageSelected don't keep triggering each other.
		switch (checkedId) {
		case R.id.freebook_rb:
			freebook_viewpager_detail.setCurrentItem(FREE_BOOK);
			break;
		case R.id.discounted_rb:
			freebook_viewpager_detail.setCurrentItem(DISCOUNTED);
			break;
		}
	}

	/**
	 * ViewPager的页面切换监听
	 */
	public class TabOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Only the two page positions are handled; any other value is ignored.
			switch (position) {
			case FREE_BOOK:
				freebook_rb.setChecked(true);
				break;
			case DISCOUNTED:
				discounted_rb.setChecked(true);
				break;
			}
		}
	}

}
