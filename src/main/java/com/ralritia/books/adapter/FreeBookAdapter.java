package com.ralritia.books.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager adapter over a fixed list of fragments: page i is list.get(i). Used by the store tab
 * (MessageActivity) and by FreeBookActivity.
 */
public class FreeBookAdapter extends FragmentPagerAdapter {
	private List<Fragment> list;

	public FreeBookAdapter(FragmentManager fm, List<Fragment> list) {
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
