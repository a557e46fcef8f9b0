package com.ralritia.books.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager adapter for the free / discounted preview on the store home page (RecommendFragment):
 * page i is list.get(i).
 */
public class MainFreeBookAdapter extends FragmentPagerAdapter {
	private List<Fragment> list;

	public MainFreeBookAdapter(FragmentManager fm, List<Fragment> list) {
		super(fm);
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}
}
