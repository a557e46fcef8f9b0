package com.ralritia.books.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * ViewPager adapter for the free / discounted preview on the store home page (RecommendFragment):
 * page i is list.get(i), as in FreeBookAdapter.
 */
public class MainFreeBookAdapter extends FreeBookAdapter {

	public MainFreeBookAdapter(FragmentManager fm, List<Fragment> list) {
		super(fm, list);
	}
}
