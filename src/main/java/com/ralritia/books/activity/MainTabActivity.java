/*
 * Hosts MessageActivity, BookShelfActivity, MineActivity and ShoppingCartActivity as tabs and
 * switches between them from a radio group. onCreate picks a layout by site key and calls
 * initView. initView adds the tabs, reopens the shelf tab if the shared mtabIndex says so, wires
 * the radio group and then acts on the settlement and address intent extras. dispatchKeyEvent
 * catches back presses and routes them to exit, which quits only on a second press within 2000 ms.
 * mHandler clears the static isExit flag when that window ends.
 */
package com.ralritia.books.activity;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.utils.SharePrefUtil;

/**
 * 控件tab主页面
 */
public class MainTabActivity extends TabActivity {
	public static final String TAB_ACCOUNT = "ACCOUNT_ACTIVITY";// 我的
	public static final String TAB_STORE = "MESSAGE_ACTIVITY";// 书店
	public static final String TAB_SHELF = "HEADLINE_ACTIVITY";// 书架
	public static final String TAB_SHOPPING = "FUNCAR_ACTIVITY";// 购物车
	public final static int REQUEST = 2; // 请求码
	private TabHost mTabHost;
	/**
	 * Static, so every instance shares it. It is true only during the 2000 ms after a first back
	 * press.
	 */
	private static boolean isExit = false;
	private RadioGroup rg_group;
	RadioButton btn_Accunt;
	RadioButton btn_BookShelf;
	RadioButton btn_Shopping;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires requestWindowFeature before setContentView, and both run here before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		String _site_key = SharePrefUtil.getString(MainApplication.getContext(),"_site_key", "");
		// Site key 5 selects the _ar layout. Any other value, including the default, selects the
		// standard one.
		if (_site_key.equals("5")) {
			setContentView(R.layout.main_main_ar);
		} else {
			setContentView(R.layout.main_main);
		}
		super.onCreate(savedInstanceState);

		Log.i("mtabIndex", "" + MainApplication.getInstance().mtabIndex);

		 initView();
	}

	@SuppressLint("NewApi")
	private void initView() {
		mTabHost = getTabHost();
		btn_BookShelf = (RadioButton) findViewById(R.id.btn_BookShelf);
		btn_Shopping = (RadioButton) findViewById(R.id.btn_Shopping);
		btn_Accunt = (RadioButton) findViewById(R.id.btn_Accunt);
		// 从左往右
		Intent intentStoreActivity = new Intent(this, MessageActivity.class);
		Intent intentHeadLineActivity = new Intent(this, BookShelfActivity.class);
		Intent intentShoppingActivity = new Intent(this, ShoppingCartActivity.class);
		Intent intentAccountActivity = new Intent(this, MineActivity.class);

		// Tabs are added left to right. TAB_ACCOUNT hosts MineActivity and TAB_SHOPPING hosts
		// ShoppingCartActivity.
		mTabHost.addTab(mTabHost.newTabSpec(MainTabActivity.TAB_STORE)
				.setIndicator(MainTabActivity.TAB_STORE)
				.setContent(intentStoreActivity));
		mTabHost.addTab(mTabHost.newTabSpec(MainTabActivity.TAB_SHELF)
				.setIndicator(MainTabActivity.TAB_SHELF)
				.setContent(intentHeadLineActivity));
		mTabHost.addTab(mTabHost.newTabSpec(MainTabActivity.TAB_ACCOUNT)
				.setIndicator(MainTabActivity.TAB_ACCOUNT)
				.setContent(intentAccountActivity));
		mTabHost.addTab(mTabHost.newTabSpec(MainTabActivity.TAB_SHOPPING)
				.setIndicator(MainTabActivity.TAB_SHOPPING)
				.setContent(intentShoppingActivity));

		// This check runs before the radio listener is attached, so setChecked does not reach the
		// listener and the tab is switched here directly.
		if (MainApplication.getInstance().mtabIndex == 1) {
			btn_BookShelf.setChecked(true);
			mTabHost.setCurrentTabByTag(MainTabActivity.TAB_SHELF);
		}
		
		rg_group = (RadioGroup) findViewById(R.id.rg_group);
		// Only the store and shelf choices write mtabIndex, as 0 and 1. The next creation of this
		// activity uses that value to decide whether to open on the shelf.
		rg_group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.btn_BookStore) {
					MainApplication.getInstance().mtabIndex = 0;
					mTabHost.setCurrentTabByTag(MainTabActivity.TAB_STORE);
				} else if (checkedId == R.id.btn_BookShelf) {
					MainApplication.getInstance().mtabIndex = 1;
					mTabHost.setCurrentTabByTag(MainTabActivity.TAB_SHELF);
				} else if (checkedId == R.id.btn_Shopping) {
					mTabHost.setCurrentTabByTag(MainTabActivity.TAB_SHOPPING);
				} else if (checkedId == R.id.btn_Accunt) {
					mTabHost.setCurrentTabByTag(MainTabActivity.TAB_ACCOUNT);
				}
			}
		});

		// Only the presence of these extras matters, not their values, and settlement wins when
		// both are present. The listener is attached by now, so setChecked also switches the tab
		// through it.
		String settlement = getIntent().getStringExtra("settlement");
		if (settlement != null) {
			btn_Shopping.setChecked(true);
			mTabHost.setCurrentTabByTag(MainTabActivity.TAB_SHOPPING);
		} else {
			String address = getIntent().getStringExtra("address");
			if (address != null) {
				btn_Accunt.setChecked(true);
				mTabHost.setCurrentTabByTag(MainTabActivity.TAB_ACCOUNT);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first DOWN of a back press counts, so holding the key does not repeat exit().
		// Back stays here; every other key goes on to the window's views and the tab screens.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			exit();
		}
		return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
	}

	/**
	 * Created while the activity is being built, so its delayed message is handled on that thread.
	 * Any message clears isExit.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	/**
	 * 退出app
	 */
	private void exit() {
		// A first press shows the hint, sets isExit and schedules its reset 2000 ms later. A
		// second press before the reset finishes every activity the application tracks, opens the
		// home screen and ends the process.
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(),R.string.again_according_to_exit_the_program, Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			MainApplication.getInstance().finishAllActivities();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			System.exit(0);
		}
	}
}
