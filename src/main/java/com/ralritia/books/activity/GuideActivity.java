package com.ralritia.books.activity;

import android.os.Bundle;
import android.view.Window;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;

/**
 * 引导页: shows the guide layout. Only MainActivity's goGuide() and SplashActivity start it.
 */
public class GuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		setConView(R.layout.guide, R.layout.guide);
	}
}
