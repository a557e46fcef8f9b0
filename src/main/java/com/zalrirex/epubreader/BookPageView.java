/*
 * Draws one pager page of the book: a snapshot of one column of a PageContentView, a single-line
 * title at the top and a page counter at the bottom right. The page's PageInfo comes from
 * BookPageAdapter.getPageInfo for its position. The content view for that page's url comes from
 * the adapter's shared pool and is attached beneath the overlays, and bitmaps are borrowed from
 * and returned to the adapter's pool. Book page-list changes trigger reload; content changes
 * trigger refresh, which restyles from the book's layout config and redraws title, snapshot and
 * counter.
 */
package com.zalrirex.epubreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralritia.books.application.MainApplication;
import com.ralritia.books.utils.SharePrefUtil;

class BookPageView extends RelativeLayout implements
		PageContentView.OnContentChangedListener, EpubBook.OnChangeListener {
	public static final String ARG_PAGE = "page";

	/**
	 * Pager position of this page; the adapter reads it in getItemPosition and keys it by it.
	 */
	public int mPos;
	private PageContentView mContentView;
	private ImageView mContentShot;
	private TextView mPageNumView;
	private TextView mTitleView;
	private EpubBook mBook;
	private EpubBook.PageInfo mPageInfo;
	private BookPageAdapter mAdapter;

	/**
	 * Borrowed from the adapter's bitmap pool and handed back in release.
	 */
	public Bitmap mBitmap;

	/**
	 * Unsubscribes, detaches the content view only if this page holds it, and gives the bitmap
	 * back to the adapter's pool.
	 */
	public void release() {
		mBook.removeOnChangeListener(this);
		if (mContentView != null) {
			if (mContentView.getParent() == this) {
				removeView(mContentView);
			}
			mContentView.removeOnContentChangeListener(this);
			mContentView = null;
		}

		if (mBitmap != null) {
			mAdapter.returnBitmap(mBitmap);
		}
		mBitmap = null;
		mPageInfo = null;
		System.gc();
	}

	/**
	 * Children are added in drawing order: snapshot first, then title and counter on top; reload
	 * later inserts the content view at index 0, under all three.
	 */
	public BookPageView(Context context, EpubBook book, int pos, BookPageAdapter adapter) {
		super(context);
		mBook = book;
		mPos = pos;
		mAdapter = adapter;
		mBook.addOnChangeListener(this);		
		
		float dn = context.getResources().getDisplayMetrics().density;

				
		mContentShot = new ImageView(context);
		addView(mContentShot);
		
		
		mTitleView = new TextView(context);
		// Density-scaled padding, e.g. density 2 gives 6 px vertical and 30 px horizontal.
		int padv = (int)(3 * dn);
		int padh = (int)(15 * dn);
		mTitleView.setPadding(padh, padv, padh, padv); 
		mTitleView.setSingleLine(true);
		mTitleView.setEllipsize(TextUtils.TruncateAt.END);
		addView(mTitleView);
		
		mPageNumView = new TextView(context);
		mPageNumView.setPadding(padh, padv, padh, padv); 
		RelativeLayout.LayoutParams pnLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		pnLp.addRule(ALIGN_PARENT_BOTTOM, TRUE);
		pnLp.addRule(ALIGN_PARENT_RIGHT, TRUE);
		mPageNumView.setLayoutParams(pnLp);
		addView(mPageNumView);

		// If the adapter has no mark yet, the page stays empty until onPageListChange calls reload
		// again.
		reload();
	}

	/**
	 * Unlike release, the bitmap reference is cleared without handing it back to the adapter. The
	 * redraw then shows a cleared snapshot, an empty title and a counter showing only the
	 * position.
	 */
	public void reset() {
		mPageInfo = null;
		if (mContentView != null) {
			if (mContentView.getParent() == this) {
				removeView(mContentView);
			}
			mContentView.removeOnContentChangeListener(this);
			mContentView = null;
		}
		mBitmap = null;
		updatePageShot();
		updatePageNum();
		updateTitle();
	}

	private void reload() {
		EpubBook.PageInfo pi = mAdapter.getPageInfo(mPos);

		// When both the adapter's info and this page's info exist, only the info and counter are
		// updated; otherwise a content view is attached, but only if none is attached yet.
		if (pi == null || mPageInfo == null) {
			if (mContentView == null) {
				mPageInfo = mAdapter.getPageInfo(mPos);
				if (mPageInfo != null) {
					PageContentView contentView = mAdapter
							.sharedPageContentView(getContext(), mPageInfo.url);
					RelativeLayout.LayoutParams cvLp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					contentView.setLayoutParams(cvLp);

					// A view can have only one parent, so the pooled view is taken from any other
					// page before addView.
					ViewGroup par = (ViewGroup) contentView.getParent();
					if (par != null) {
						par.removeView(contentView);
					}

					addView(contentView, 0);
					contentView.addOnContentChangeListener(this);
					mContentView = contentView;
					refresh();
				}
			}
		} else {
			mPageInfo = pi;
			updatePageNum();
		}
	}

	private void refresh() {

		// parseColor throws IllegalArgumentException on an unknown color string.
		int dftColor = Color.parseColor(mBook.getLayoutConfig().fontColor);
		mTitleView.setTextColor(dftColor);
		mPageNumView.setTextColor(dftColor);

		// The background setting holds either a color string or a resource id written in decimal.
		String bg = mBook.getLayoutConfig().background;
		try {
			// This throws IllegalArgumentException if resource has a wrong
			// format
			this.setBackgroundResource(0);
			this.setBackgroundColor(Color.parseColor(bg));
		} catch (IllegalArgumentException ex) {
			this.setBackgroundColor(Color.TRANSPARENT);
			// Reached when bg is not a color; bg is then read as a resource id.
			this.setBackgroundResource(Integer.parseInt(bg));
		}

		// The page's own title first: updatePageShot then gives a page without one its chapter's.
		updateTitle();
		updatePageShot();
		updatePageNum();
	}

	@Override
	public void onChange(PageContentView sender) {
		refresh();
	}

	@Override
	public void onPageListChange() {
		reload();
	}

	/**
	 * With no content view the snapshot is cleared. While the content view has no pages yet, the
	 * previous image stays.
	 */
	private void updatePageShot() {
		if (mContentView == null) {
			mContentShot.setImageBitmap(null);
		} else if (mContentView.getPageCount() > 0) {
			if(mBitmap == null)
			{
				mBitmap = mAdapter.sharedBitmap();
			}			
			mContentView.getImageForColumn(mPageInfo.col, mBitmap);
			mContentShot.setImageBitmap(mBitmap);
			mContentShot.setVisibility(View.VISIBLE);
			if (mPageInfo.title == null) {
				String title = mContentView.getTitle();
				mTitleView.setText(title);
			}
		} 
	}

	/**
	 * Turns the shared content view to this page's column so that the live view matches the
	 * snapshot.
	 */
	public void occupy() {		
		if (mContentView != null) {
			mContentView.turnToColumn(mPageInfo.col);
		}
	}

	public void endTextSelectionIfHeld() {
		// The shared content view may be held by another page, so only the holder ends the
		// selection.
		if (mContentView != null && mContentView.getParent() == this ) {			
			mContentView.endTextSelection();
		}
	}

	public String tapTestResult() {
		return mContentView != null ? mContentView.tapTestResult() : null;
	}

	public void tapTest(float x, float y) {
		if (mContentView != null) {
			mContentView.tapTest(x, y);
		}
	}

	public void endTextSelection() {
		if (mContentView != null) {
			mContentView.endTextSelection();
		}
	}

	/**
	 * Pulls the shared content view into this page if another page holds it.
	 */
	public void beginTextSelection(float x, float y) {
		if (mContentView != null) {
			
			ViewGroup par = (ViewGroup) mContentView.getParent();
			if (par != null) {				
				if (par != this)
				{
					par.removeView(mContentView);	
					par = null;
				}
			}
			
			// Index 1 puts the live view above the snapshot but below the title and counter.
			if (this != par){
				addView(mContentView, 1);
			}						
			mContentView.beginTextSelection(x, y);
		}
	}

	private void updatePageNum() {
		// The bare position shows only when there is no PageInfo; the calls below replace it.
		mPageNumView.setText("" + mPos);
		if (mPageInfo != null) {
			mPageNumView.setText((mPageInfo.pageIndex + 1) + "/"
					+ mPageInfo.pageCount + ":" + mPos);
			String languageName=SharePrefUtil.getString(MainApplication.getContext(), "language_flag", "");
			int pageIndex;
			// Under "ar" the count runs backwards: pageIndex 0 of 10 shows 10/10 and pageIndex 9
			// shows 1/10; otherwise pageIndex 0 shows 1/10.
			if("ar".equals(languageName))
			{
				pageIndex=Math.abs(mPageInfo.pageIndex-mPageInfo.pageCount);
			}
			else
			{
				pageIndex=mPageInfo.pageIndex + 1;	
			}
			mPageNumView.setText(pageIndex + "/"
					+ mPageInfo.pageCount);
		}
	}

	private void updateTitle() {
		String title = "";
		if (mPageInfo != null) {
			title = mPageInfo.title;
		}
		mTitleView.setText(title);
	}

	public EpubBook.PageInfo getPageInfo() {
		return mPageInfo;
	}

}
