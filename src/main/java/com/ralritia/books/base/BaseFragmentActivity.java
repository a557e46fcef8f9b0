/*
 * Gives FragmentActivity subclasses analytics session and page tracking in onResume and onPause,
 * named by their simple class name. It also adds setConView, which sets arLayout when the stored
 * _site_key is "5" and layout otherwise.
 */
package com.ralritia.books.base;

import android.support.v4.app.FragmentActivity;

import com.ralritia.books.application.MainApplication;
import com.ralritia.books.utils.SharePrefUtil;
import com.umeng.analytics.MobclickAgent;

public class BaseFragmentActivity extends FragmentActivity {
	@Override
	protected void onResume() {
		super.onResume();
		// Session calls are given the application context rather than this activity.
		MobclickAgent.onResume(MainApplication.getContext());
		MobclickAgent.onPageStart(getName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(MainApplication.getContext());
		MobclickAgent.onPageEnd(getName());
	}

	private String getName() { // 获得Activity的类名
		return getClass().getSimpleName();

	}
	public void setConView(int layout, int arLayout){
		String _site_key =SharePrefUtil.getString(MainApplication.getContext(),
				"_site_key", "");
		if(_site_key.equals("5")){
			setContentView(arLayout);
		}else{
			setContentView(layout);
		}
	}
}
