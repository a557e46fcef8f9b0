/*
 * Stand-in for SwipeMenuListView's com.baoyz.swipemenulistview.SwipeMenuListView (the library is
 * served by no registry; this is the form whose onMenuItemClick returns void): a ListView whose
 * rows each carry a menu made by the SwipeMenuCreator. Each adapter row is wrapped in a
 * horizontal layout holding the row and its (hidden) menu. Dragging a row to the left shows its
 * menu beside it, dragging to the right hides it; one menu is open at a time. Tapping a menu item
 * calls the listener with (position, menu, index) and closes the menu.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private int mOpenPosition = INVALID_POSITION;
	private final int mTouchSlop;
	private float mDownX, mDownY;
	private int mDownPosition = INVALID_POSITION;
	private boolean mSwiping;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mOpenPosition = INVALID_POSITION;
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchDown(ev);
		} else if (startSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touchDown(ev);
		} else {
			startSwipe(ev);
		}
		if (mSwiping) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) mSwiping = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void touchDown(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
		mSwiping = false;
	}

	/**
	 * When the finger has moved sideways further than the touch slop (and more than up or down),
	 * opens the touched row's menu (to the left) or closes it (to the right), and cancels the list's
	 * own handling of the gesture. Returns true when this event started the swipe.
	 */
	private boolean startSwipe(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (mSwiping || (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)) return false;
		float dx = ev.getX() - mDownX;
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getY() - mDownY)) return false;
		mSwiping = true;
		openMenu(dx < 0 ? mDownPosition : INVALID_POSITION);
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		return true;
	}

	/** Shows the menu of the row at position (INVALID_POSITION closes every menu). */
	private void openMenu(int position) {
		mOpenPosition = position;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof MenuRow) ((MenuRow) getChildAt(i)).showMenu();
		}
	}

	/** One list row: the adapter's own row view, and beside it the row's menu. */
	private class MenuRow extends LinearLayout {
		final View content;
		final LinearLayout menuView;
		SwipeMenu menu;
		int position;

		MenuRow(View content) {
			super(SwipeMenuListView.this.getContext());
			this.content = content;
			setOrientation(HORIZONTAL);
			addView(content, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			menuView = new LinearLayout(getContext());
			menuView.setOrientation(HORIZONTAL);
			addView(menuView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}

		void bind(int position) {
			this.position = position;
			if (menu == null && mMenuCreator != null) {
				menu = new SwipeMenu();
				mMenuCreator.create(menu);
				for (int i = 0; i < menu.items.size(); i++) {
					final int index = i;
					View item = menu.items.get(i).createView();
					item.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (mOnMenuItemClickListener != null) {
								mOnMenuItemClickListener.onMenuItemClick(MenuRow.this.position, menu, index);
							}
							openMenu(INVALID_POSITION);
						}
					});
					menuView.addView(item);
				}
			}
			showMenu();
		}

		void showMenu() {
			menuView.setVisibility(position == mOpenPosition ? VISIBLE : GONE);
		}
	}

	/** Wraps the adapter's rows in MenuRows; everything else goes to the adapter itself. */
	private class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			MenuRow row = (MenuRow) convertView;
			View content = mAdapter.getView(position, row == null ? null : row.content, parent);
			if (row == null || row.content != content) {
				row = new MenuRow(content);
			}
			row.bind(position);
			return row;
		}

		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		public int getCount() {
			return mAdapter.getCount();
		}

		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}
	}
}
