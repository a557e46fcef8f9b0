/*
 * Shows the about-us text on a title-less screen, built from one of the two layouts given to
 * setConView, and closes when the back image is tapped.
 */
package com.ralritia.books.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;

/**
 * 关于我们 (Settings → about_us): the about text; iv_about_us goes back.
 */
public class AboutUsActivity extends BaseActivity {
	private ImageView iv_about_us;
	private TextView tv_about_us;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setConView, since window features cannot be requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		setConView(R.layout.activity_aboutus, R.layout.activity_aboutus_ar);
		iv_about_us = (ImageView) findViewById(R.id.iv_about_us);
		tv_about_us = (TextView) findViewById(R.id.tv_about_us);
		// Set from a string resource in code, so both layouts show the same localized text.
		tv_about_us.setText(R.string.aboutus);
		iv_about_us.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
