/*
 * Feeds a BookViewPager an effectively endless run of BookPageView pages, each built for its pager
 * position and found again by the key "fragment" plus that position. Positions map to book pages
 * relative to a mark set by updateMarkPageInfo: getPageInfo asks EpubBook for the page lying
 * (position minus mark) pages away from the marked PageInfo. The min and max bounds taken from the
 * same mark make onPageSelected snap the pager back inside the book. The adapter also owns pools
 * shared by the page views: PageContentView objects reused per url, and page-sized bitmaps lent
 * out and taken back.
 */
package com.zalrirex.epubreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class BookPageAdapter extends PagerAdapter implements EpubBook.OnChangeListener,
		ViewPager.OnPageChangeListener {
	private BookViewPager mViewPager;
	private EpubBook mBook;
	/**
	 * Live page views keyed by "fragment" plus position; filled in instantiateItem and emptied in
	 * destroyItem.
	 */
	private HashMap<String, Object> tempedFragments = new HashMap<String, Object>();
	/**
	 * Static, so this content-view pool is shared by every adapter instance; invalidAllPages swaps
	 * in a new list.
	 */
	static ArrayList<PageContentView> tempedContentView = new ArrayList<PageContentView>(); 
	/**
	 * Pool of page-sized bitmaps lent out by sharedBitmap and returned through returnBitmap.
	 */
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * Mark: the pager position mMarkIndex shows mMarkPageInfo; all other positions are resolved
	 * relative to it.
	 */
	private EpubBook.PageInfo mMarkPageInfo;
	private int mMarkIndex;
	private int minPageIndex;
	private int maxPageIndex;
	
	/**
	 * Recycles every pooled bitmap and then drops the pool itself.
	 */
	public void release() {
		for(Bitmap element: bitmaps)
		{
			element.recycle();
			System.gc();
		}
		bitmaps = null;
	}

	/**
	 * Registers for the book's page-list changes and takes over the pager's page-change callbacks.
	 */
	public BookPageAdapter(EpubBook book, BookViewPager viewPager) {
		mViewPager = viewPager;
		mBook = book;
		mBook.addOnChangeListener(this);
		mViewPager.setOnPageChangeListener(this);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int pos) {
		BookPageView view = null;

		if (null == view) {
			// A new page view is built for every position, and it loads its own content in its
			// constructor.
			view = new BookPageView(mViewPager.getContext(), mBook, pos, this);
			tempedFragments.put("fragment" + pos, view);
			container.addView(view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int pos, Object object) {
		BookPageView view = (BookPageView) object;
		tempedFragments.remove("fragment" + pos);
		view.release();
		container.removeView(view);
	}

	@Override
	public int getCount() {
		// Integer.MAX_VALUE lets the pager scroll either way from any start item; the real limits
		// are minPageIndex and maxPageIndex, enforced in onPageSelected.
		return Integer.MAX_VALUE;
	}

	@Override
	public int getItemPosition(Object object) {
		BookPageView bView = (BookPageView) object;
		return bView.mPos;
	}

	@Override
	public boolean isViewFromObject(View fragment, Object object) {
		return fragment == object;
	}

	public Object retrievePageView(int pos) {
		return tempedFragments.get("fragment" + pos);
	}

	/**
	 * Resets each live page view and starts new, empty pools; items in the old pools are dropped
	 * rather than recycled.
	 */
	public void invalidAllPages() {
		Set<String> keys = tempedFragments.keySet();
		for (String key : keys) {
			BookPageView bView = (BookPageView) tempedFragments.get(key);
			bView.reset();
		}
		bitmaps = new ArrayList<Bitmap>();
		tempedContentView = new ArrayList<PageContentView>();
	}

	public void updateAllPages() {
		for (PageContentView content : tempedContentView)
		{
			content.updateContent();
		}
	}

	/**
	 * Returns the pooled content view for url, or creates and pools one. The same scan prunes
	 * pooled views of other urls that have no parent, so views still attached to a page survive.
	 * If several match, the last one in the list wins.
	 */
	PageContentView sharedPageContentView(Context context, String url) {
		
		PageContentView retV = null;
		ArrayList<PageContentView> toBeRemoved = new ArrayList<PageContentView>();
		
		for (PageContentView cv : tempedContentView) {
			if (cv.getUrl().equals(url)) {
				retV = cv;
			}else if(cv.getParent() == null){
				toBeRemoved.add(cv);
			}
		}
		
		tempedContentView.removeAll(toBeRemoved);
		
		if (retV == null) {
			retV = new PageContentView(context, url, mBook);
			tempedContentView.add(retV);
		}
		
		return retV;
	}

	public void updateMarkPageInfo(int index, EpubBook.PageInfo pi) {
		mMarkIndex = index;
		mMarkPageInfo = pi;
		updatePageIndexInfo();
	}

	private void updatePageIndexInfo() {
		EpubBook.PageInfo pi = getPageInfo(mMarkIndex);
		if (pi != null) {
			// Example: mark at position 1000 showing pageIndex 3 gives minPageIndex 997; with 50
			// book pages maxPageIndex is 997 + 50 - 1 = 1046.
			minPageIndex = mMarkIndex - pi.pageIndex;
			maxPageIndex = minPageIndex + mBook.getPageCount() - 1;
		} else {
			// Without a resolvable mark page, no position is out of bounds.
			minPageIndex = Integer.MIN_VALUE;
			maxPageIndex = Integer.MAX_VALUE;
		}
	}

	public EpubBook.PageInfo getPageInfo(int index) {
		if (mMarkPageInfo == null) {
			return null;
		}
		// Offset from the mark; e.g. index 1002 with mark 1000 asks the book for the page two
		// after the marked one.
		int currIndex = index - mMarkIndex;
		return mBook.getPageInfo(mMarkPageInfo, currIndex);
	}

	/**
	 * Reuses the first pooled bitmap, else allocates one the size of the layout's page in RGB_565.
	 */
	public Bitmap sharedBitmap() {
		Bitmap bitmap = null;
		if (bitmaps != null && bitmaps.size() > 0) {
			bitmap = bitmaps.get(0);			
			bitmaps.remove(0);
		} else {
			bitmap = Bitmap.createBitmap(mBook.getLayoutConfig().pageWidth, mBook.getLayoutConfig().pageHeight, Bitmap.Config.RGB_565);
		}
		return bitmap;
	}

	public void returnBitmap(Bitmap bmp) {
		// The indexOf check keeps a bitmap from being pooled twice and then lent to two pages.
		if (bitmaps.indexOf(bmp) < 0)
			bitmaps.add(bmp);
	}

	public int getMinPageIndex() {
		return minPageIndex;
	}

	public int getMaxPageIndex() {
		return maxPageIndex;
	}

	@Override
	public void onPageListChange() {
		updatePageIndexInfo();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Once scrolling settles, every other live page ends its text selection, and the current
		// page turns the shared content view to its own column.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			BookPageView selected = (BookPageView) retrievePageView(mViewPager
					.getCurrentItem());
			
				Set<String> keys = tempedFragments.keySet();
				for (String key : keys) {
					BookPageView bView = (BookPageView) tempedFragments.get(key);
					if(bView != selected)
					{
						bView.endTextSelectionIfHeld();
					}
				}			
			
			selected.occupy();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// maxPageIndex is 0 until updatePageIndexInfo first runs, so no snapping happens before
		// then.
		if (maxPageIndex != 0) {
			if (position < minPageIndex) {
				mViewPager.setCurrentItem(minPageIndex, true);
			} else if (position > maxPageIndex) {
				mViewPager.setCurrentItem(maxPageIndex, true);
			} else {
				// Stores a 1-based page number: position 1000 with minPageIndex 997 gives 4.
				EpubReaderActivity.pageIndex = position - minPageIndex + 1;
			}
		}
	}
	
	

}
