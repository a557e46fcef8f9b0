/*
 * An auto-scrolling banner pager. The owner passes the dot views, their two backgrounds and a
 * click callback, sets the item list, then calls startRoll, which creates the adapter and posts a
 * task that advances one page every ROLL_DELAY ms. The task reposts itself, so rolling goes on
 * until the view leaves the window. At that point the task is removed and the flag reset, so a
 * later startRoll can restart it. The page change listener keeps the dots in step with the shown
 * page, whether the task or a swipe moved it.
 */
package com.ralritia.books.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralritia.books.bean.BookStoreData;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图: a ViewPager that shows one banner image per item (the item's url) and moves on to the
 * next one by itself every few seconds, wrapping round at the end. The dot of the shown banner
 * gets focusedDotRes, the others normalDotRes. Tapping a banner calls the callback with its
 * position.
 */
public class RolllViewPager<T extends BookStoreData.GuangGaoData> extends ViewPager {

	// 轮播间隔(ms)
	private static final int ROLL_DELAY = 3000;

	private Context context;
	private ArrayList<View> dotList;
	private int focusedDotRes;
	private int normalDotRes;
	private OnPagerClickCallback onPagerClickCallback;
	private List<T> uriList;
	private BitmapUtils bitmapUtils;
	/**
	 * Guards startRoll so repeated calls never post a second copy of the task, which would double
	 * the rolling speed.
	 */
	private boolean rolling = false;

	private Runnable rollTask = new Runnable() {
		@Override
		public void run() {
			if (uriList != null && uriList.size() > 0) {
				// Wraps to the first page: with 4 banners, item 3 moves to (3 + 1) % 4 = 0.
				setCurrentItem((getCurrentItem() + 1) % uriList.size());
			}
			// Reposts even while the list is empty, so rolling starts once banners arrive.
			postDelayed(this, ROLL_DELAY);
		}
	};

	public RolllViewPager(Context context, ArrayList<View> dotList, int focusedDotRes,
			int normalDotRes, OnPagerClickCallback onPagerClickCallback) {
		super(context);
		this.context = context;
		this.dotList = dotList;
		this.focusedDotRes = focusedDotRes;
		this.normalDotRes = normalDotRes;
		this.onPagerClickCallback = onPagerClickCallback;
		this.bitmapUtils = new BitmapUtils(context);
		setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// 当前页的点选中, 其余不选中
				for (int i = 0; i < RolllViewPager.this.dotList.size(); i++) {
					View dot = RolllViewPager.this.dotList.get(i);
					if (i == position) {
						dot.setBackgroundResource(RolllViewPager.this.focusedDotRes);
					} else {
						dot.setBackgroundResource(RolllViewPager.this.normalDotRes);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * 设置要显示的图片列表, 每项的 url 为图片地址
	 */
	public void setUriList(List<T> uriList) {
		// Only the reference is kept; the adapter and the roll task read the current list each
		// time they run.
		this.uriList = uriList;
	}

	/**
	 * 开始轮播
	 */
	public void startRoll() {
		if (getAdapter() == null) {
			setAdapter(new RollAdapter());
		}
		if (!rolling) {
			rolling = true;
			postDelayed(rollTask, ROLL_DELAY);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// 移除后不再轮播
		removeCallbacks(rollTask);
		rolling = false;
		super.onDetachedFromWindow();
	}

	private class RollAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return uriList == null ? 0 : uriList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			bitmapUtils.display(imageView, uriList.get(position).url);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onPagerClickCallback != null) {
						// position is the banner's index in uriList, captured when the page was
						// built.
						onPagerClickCallback.onPagerClick(position);
					}
				}
			});
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * 点击某一张图的回调
	 */
	public interface OnPagerClickCallback {
		public void onPagerClick(int position);
	}
}
