/*
 * Turns a left-to-right fling into a back action: only onFling acts, calling the activity's doBack
 * when the swipe runs mostly sideways and over 100 pixels to the right, while every other callback
 * does nothing.
 */
package com.ralritia.books.base;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 返回手势：从左向右滑动时关闭当前页面（BaseActivity.doBack）。只有调用setNeedBackGesture(true)的页面才会用到
 */
public class BackGestureListener implements GestureDetector.OnGestureListener {
	// 横向滑动的最小距离（像素）
	private static final int MIN_DISTANCE = 100;
	private BaseActivity activity;

	public BackGestureListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null) {
			return false;
		}
		// For example a fling from x=50,y=300 to x=200,y=340 gives dx=150, dy=40, so it goes back;
		// dx=150 with dy=-200 does not.
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// 向右滑动，且横向距离大于纵向距离
		if (dx > MIN_DISTANCE && Math.abs(dx) > Math.abs(dy)) {
			activity.doBack(null);
			return true;
		}
		return false;
	}
}
