/*
 * Turns vertical drags at either end of the list into a header that grows from the top and a
 * footer that rises from the bottom. onTouchEvent divides the finger's movement by OFFSET_RATIO
 * and feeds it to updateHeaderHeight or updateFooterHeight. On release it decides whether to start
 * a refresh or a load, then starts a Scroller animation that computeScroll plays back onto the
 * header height or footer margin, with mScrollBack saying which. mPullRefreshing and mPullLoading
 * stay set from the listener callback until the caller's stopRefresh or stopLoadMore, and block a
 * second start meanwhile.
 */
package com.ralritia.books.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.ralritia.books.R;

/**
 * 下拉刷新, 上拉加载更多的 ListView. Pulling the top of the list down far enough shows the header
 * and calls onRefresh; pulling the end up far enough, or tapping the footer, calls onLoadMore.
 * The caller ends each with stopRefresh() / stopLoadMore().
 */
public class XListView extends ListView {

	/**
	 * Values of mScrollBack; they tell computeScroll whether the running animation drives the
	 * header height or the footer margin.
	 */
	private final static int SCROLLBACK_HEADER = 0;
	private final static int SCROLLBACK_FOOTER = 1;
	/**
	 * Length in milliseconds of every scroll-back animation.
	 */
	private final static int SCROLL_DURATION = 400;
	// 上拉超过这个距离(px)松手即加载更多
	private final static int PULL_LOAD_MORE_DELTA = 50;
	// 手指移动距离与头/脚移动距离之比
	private final static float OFFSET_RATIO = 1.8f;

	/**
	 * Raw screen Y of the previous touch event; -1 means no gesture is being tracked.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	private int mScrollBack;

	private IXListViewListener mListViewListener;

	private XListViewHeader mHeaderView;
	private View mHeaderViewContent;
	private TextView mHeaderTimeView;
	/**
	 * Pull distance that arms a refresh; it stays 0 until the header content has been laid out,
	 * and while it is 0 any visible header counts as far enough.
	 */
	private int mHeaderViewHeight;
	private boolean mPullRefreshing = false;

	private XListViewFooter mFooterView;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private boolean mIsFooterReady = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The decelerate interpolator makes the header and footer slow down as they settle.
		mScroller = new Scroller(context, new DecelerateInterpolator());

		mHeaderView = new XListViewHeader(context);
		mHeaderViewContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderTimeView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		// The header is list item 0, so getFirstVisiblePosition() == 0 means the top of the list
		// is on screen.
		addHeaderView(mHeaderView);

		mFooterView = new XListViewFooter(context);
		// The footer takes no room until setPullLoadEnable(true).
		mFooterView.hide();

		// 头部内容的高度即下拉刷新的临界距离
		mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mHeaderViewHeight = mHeaderViewContent.getHeight();
				if (mHeaderViewHeight > 0) {
					// The listener keeps firing on each layout until a positive height is read,
					// then removes itself.
					mHeaderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 脚只加一次, 且要在第一次 setAdapter 之前
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			// Added only once, however often setAdapter is called.
			addFooterView(mFooterView);
		}
		super.setAdapter(adapter);
	}

	/**
	 * 是否可以上拉加载更多
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterView.hide();
			mFooterView.setOnClickListener(null);
		} else {
			// Clears mPullLoading so the footer starts idle and startLoadMore can fire again.
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	/**
	 * 停止刷新, 收起头部
	 */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			// The flag is cleared first, so resetHeaderHeight collapses the header all the way to
			// 0.
			resetHeaderHeight();
		}
	}

	/**
	 * 停止加载更多
	 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	/**
	 * 设置上次刷新时间
	 */
	public void setRefreshTime(String time) {
		mHeaderTimeView.setText(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void updateHeaderHeight(float delta) {
		// delta is negative when the finger moves up; setVisibleHeight clamps at 0, so visible 40
		// with delta -60 gives 0, not -20.
		mHeaderView.setVisibleHeight((int) delta + mHeaderView.getVisibleHeight());
		// While refreshing, the header keeps its refreshing state however far it is pulled.
		if (!mPullRefreshing) {
			if (mHeaderView.getVisibleHeight() > mHeaderViewHeight) {
				mHeaderView.setState(XListViewHeader.STATE_READY);
			} else {
				mHeaderView.setState(XListViewHeader.STATE_NORMAL);
			}
		}
		setSelection(0); // 保持在顶部
	}

	/**
	 * 收起头部: fully, or while refreshing back to the header's own height.
	 */
	private void resetHeaderHeight() {
		int height = mHeaderView.getVisibleHeight();
		if (height == 0) {
			return;
		}
		// A refreshing header that is already no taller than its content stays where it is.
		if (mPullRefreshing && height <= mHeaderViewHeight) {
			return;
		}
		int finalHeight = 0;
		// Example: header content 80, visible 130; refreshing scrolls 130 to 80, otherwise 130 to
		// 0.
		if (mPullRefreshing && height > mHeaderViewHeight) {
			finalHeight = mHeaderViewHeight;
		}
		mScrollBack = SCROLLBACK_HEADER;
		// The Scroller's Y value carries the height; the X values are unused.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		// invalidate leads to computeScroll, which applies each animation step.
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		// The caller passes a positive delta while pulling up, so the margin grows with the pull.
		int height = mFooterView.getBottomMargin() + (int) delta;
		if (!mPullLoading) {
			if (height > PULL_LOAD_MORE_DELTA) {
				mFooterView.setState(XListViewFooter.STATE_READY);
			} else {
				mFooterView.setState(XListViewFooter.STATE_NORMAL);
			}
		}
		// setBottomMargin ignores a negative value, so the margin then keeps its previous size.
		mFooterView.setBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = mFooterView.getBottomMargin();
		// Nothing to animate when the footer is not raised.
		if (bottomMargin > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startLoadMore() {
		// A load already in progress is not started again, whether the request comes from a tap or
		// a pull.
		if (mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Covers a move that arrives without a preceding down, so the first delta is 0 rather than
		// a jump from -1.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down. Example: a 36 px drag down grows the header by
			// 20 px.
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header case is checked first, so a short list that shows both ends pulls the
			// header.
			if (getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisibleHeight() > 0 || deltaY > 0)) {
				// 在顶部, 头部已露出或正在下拉
				updateHeaderHeight(deltaY / OFFSET_RATIO);
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
				// 在底部, 脚已抬起或正在上拉
				updateFooterHeight(-deltaY / OFFSET_RATIO);
			}
			break;
		// Release and cancel, and any other action, end the gesture.
		default:
			// 松手
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (!mPullRefreshing && mHeaderView.getVisibleHeight() > mHeaderViewHeight) {
					// The flag is set before resetHeaderHeight, so the header settles at its
					// content height instead of closing.
					mPullRefreshing = true;
					mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == getCount() - 1) {
				// A load starts only when the margin exceeds 50 px. Either way the footer then
				// settles back to margin 0.
				if (mEnablePullLoad && mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// The list still gets every event, so normal scrolling keeps working during a pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// True while the animation runs; each frame writes the current Y value into the view
		// chosen by mScrollBack.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
				mHeaderView.setVisibleHeight(mScroller.getCurrY());
			} else {
				mFooterView.setBottomMargin(mScroller.getCurrY());
			}
			// Requests the next frame until the Scroller finishes.
			postInvalidate();
		}
		super.computeScroll();
	}

	/**
	 * 下拉刷新和加载更多的回调
	 */
	public interface IXListViewListener {
		/**
		 * Called once when a pull past the header height is released.
		 */
		public void onRefresh();

		/**
		 * Called from a far enough pull-up or a footer tap.
		 */
		public void onLoadMore();
	}
}
