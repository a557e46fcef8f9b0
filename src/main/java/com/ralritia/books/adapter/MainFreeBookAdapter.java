package com.ralritia.books.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager adapter for the free / discounted preview on the store home page (RecommendFragment):
 * page i is list.get(i), as in FreeBookAdapter. A page that leaves the pager is removed, not
 * detached, so that the adapter of a reload finds no old page under its tag and shows its own.
 */
public class MainFreeBookAdapter extends FreeBookAdapter {
	private FragmentManager fm;

	public MainFreeBookAdapter(FragmentManager fm, List<Fragment> list) {
		super(fm, list);
		this.fm = fm;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fm.beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
		fm.executePendingTransactions();
	}
}
