/*
 * Adds to Activity an optional gesture detector in front of touch dispatch, a loading dialog
 * created in onCreate, analytics page tracking in onResume and onPause, and a layout choice driven
 * by a stored site key. Gestures stay off until a subclass calls setNeedBackGesture(true); until
 * then every touch takes the normal dispatch path. setConView picks between two layouts by the
 * shared-preference value _site_key.
 */
package com.ralritia.books.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.utils.SharePrefUtil;
import com.ralritia.books.view.LoadingProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity {
	GestureDetector mGestureDetector;
	private boolean mNeedBackGesture = false;
	/**
	 * Static, so one map is shared by every instance and subclass.
	 */
	public static Map<String, String> keyMaps = new HashMap<String, String>();
	/**
	 * Created in onCreate with the loading hint string unless already set.
	 */
	public LoadingProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGestureDetector();
		// Creates the dialog only when none exists. Calling newLoadingDialog directly also
		// replaces the field.
		if (null == loadingDialog) {
			loadingDialog = newLoadingDialog();
		}
	}

	public LoadingProgressDialog newLoadingDialog() {
		loadingDialog = LoadingProgressDialog.create(this, getString(R.string.xlistview_header_hint_loading));
		return loadingDialog;
	}

	private void initGestureDetector() {
		// Built only once, with the application context rather than the activity.
		if (mGestureDetector == null) {
			mGestureDetector = new GestureDetector(getApplicationContext(),
					new BackGestureListener(this));
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When enabled, the detector sees each event first, and an event it consumes is not passed
		// on to the normal dispatch.
		if (mNeedBackGesture) {
			return mGestureDetector.onTouchEvent(ev)
					|| super.dispatchTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setNeedBackGesture(boolean mNeedBackGesture) {
		this.mNeedBackGesture = mNeedBackGesture;
	}

	public void doBack(View view) {
		onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Session and page tracking use the application context and the subclass's simple name, so
		// each subclass is reported as its own page.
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
		// A stored value of "5" selects arLayout; any other value, or a missing key, selects
		// layout.
		if(_site_key.equals("5")){
			setContentView(arLayout);
		}else{
			setContentView(layout);
		}
	}
}
