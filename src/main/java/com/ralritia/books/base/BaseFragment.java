/*
 * Reports each fragment as an analytics page, started in onResume and ended in onPause under its
 * simple class name, and inflates one of two layouts chosen by the stored _site_key value.
 */
package com.ralritia.books.base;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.ralritia.books.application.MainApplication;
import com.ralritia.books.utils.SharePrefUtil;
import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment {
	private String getName() { // 获得Fragment的类名
		return getClass().getSimpleName();
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getName());
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getName());
	}

	/**
	 * Inflates with no parent, so the returned view is not attached anywhere; "5" selects
	 * arLayout, and any other value or a missing key selects layout.
	 */
	public View setConView(int layout, int arLayout) {
		String _site_key = SharePrefUtil.getString(MainApplication.getContext(),
				"_site_key", "");
		View v ;
		if (_site_key.equals("5")) {
			 v = LayoutInflater.from(getActivity()).inflate(arLayout, null);
		} else {
			 v= LayoutInflater.from(getActivity()).inflate(layout, null);
		}
		return v;
			
	}
}
