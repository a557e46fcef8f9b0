/*
 * Shows an EPUB book as horizontally swiped pages and keeps the reader's place across relayouts
 * and restarts. Layout settings and the last position live in the "epub_reader" preferences, and
 * the position key is built from the book's resource key. A position change goes through
 * setCurrentPos, and updateContent then either refreshes the pages in place or asks the book for a
 * full relayout. When the book reports a new page list, onPageListChange hands the pending
 * bookmark's page to the adapter at the remembered pager index and clears the pending bookmark.
 * The adapter must be a BookPageAdapter before any size change or position call, because every
 * access casts it.
 */
package com.zalrirex.epubreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;

import com.ralritia.books.application.MainApplication;
import com.ralritia.books.utils.SharePrefUtil;

@SuppressLint("ViewConstructor")
public class BookViewPager extends ViewPager implements EpubBook.OnChangeListener {
	/**
	 * Preference keys for the layout settings; getLayoutConfig falls back to 18, "#000000" and the
	 * rice background when a key is absent.
	 */
	private static String SETTINGS_FONT_SIZE = "font-size";
	private static String SETTINGS_FONT_COLOR = "font-color";
	private static String SETTINGS_BG_COLOR = "background-color";

	private EpubBook mBook;
	/**
	 * Pending position to show after the next layout; null once onPageListChange has placed it on
	 * a page.
	 */
	private EpubBook.Bookmark mBookmark;
	/**
	 * Pager index where the pending bookmark's page should appear.
	 */
	private int mBookmarkPos;
	private String pageHome;

	public BookViewPager(Context context, EpubBook book) {
		super(context);

		mBook = book;
		mBook.addOnChangeListener(this);
		// Registration comes first, so the listener is in place before any layout is asked for.
		restoreCurrentPos();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A zero width or height gives no page area to lay out, so the update is skipped until a
		// real size arrives.
		if (w > 0 && h > 0) {

			Handler handler = new Handler();
			// Pages are invalidated right away, but the relayout runs 100 ms later on this
			// thread's handler, after the view has taken its new size.
			handler.postDelayed(new Runnable() {
				public void run() {
					updateContent();
				}
			}, 100);

			((BookPageAdapter) getAdapter()).updateMarkPageInfo(-1, null);
			((BookPageAdapter) getAdapter()).invalidAllPages();
		}
	}

	public int getFontSize() {
		SharedPreferences settings = getContext().getSharedPreferences("epub_reader", Context.MODE_PRIVATE);
		return settings.getInt(SETTINGS_FONT_SIZE, 18);
	}

	public EpubBook.LayoutConfig getLayoutConfig() {
		SharedPreferences settings = getContext().getSharedPreferences("epub_reader", Context.MODE_PRIVATE);
		EpubBook.LayoutConfig layout = new EpubBook.LayoutConfig();
		layout.pageWidth = getWidth();
		layout.pageHeight = getHeight();
		layout.fontSize = settings.getInt(SETTINGS_FONT_SIZE, 18);
		layout.fontColor = settings.getString(SETTINGS_FONT_COLOR, "#000000");
		layout.background = settings.getString(SETTINGS_BG_COLOR, "" + EpubBook.PAGE_BACKGROUND_RICE);
		return layout;
	}

	public void setLayoutConfig(EpubBook.LayoutConfig layout) {
		SharedPreferences settings = getContext().getSharedPreferences("epub_reader", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SETTINGS_FONT_SIZE, layout.fontSize);
		editor.putString(SETTINGS_FONT_COLOR, layout.fontColor);
		editor.putString(SETTINGS_BG_COLOR, layout.background);
		editor.commit();

		// Keeps the page being read as the target, so after a font or color change the relayout
		// reopens at the same place. An existing pending bookmark is left alone.
		if (mBookmark == null && getCurrentItem() > 0) {
			markCurrentPos();
		}
		updateContent();
	}

	public void setFontSize(int fontsize) {
		if (fontsize <= 0) {
			// Zero or negative sizes fall back to the same default of 18 that getFontSize uses.
			fontsize = 18;
		}

		SharedPreferences settings = getContext().getSharedPreferences("epub_reader", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SETTINGS_FONT_SIZE, fontsize);
		editor.commit();

		if (mBookmark == null && getCurrentItem() > 0) {
			markCurrentPos();
		}
		updateContent();
	}

	public void updateContent() {
		EpubBook.LayoutConfig layout = getLayoutConfig();
		
		String layoutKey = layout.getLayoutKey();
		// Quick path: the layout key is unchanged and the visible page already starts at the
		// bookmark's href and pos. The pages are redrawn in place without splitting the book
		// again.
		if (mBookmark!= null && layoutKey.equals(mBook.mLayoutKey)) {
			EpubBook.PageInfo pageinfo = getCurrentPage();
			if (pageinfo != null) {
				EpubBook.Bookmark mark = pageinfo.toBookmark();
				if (mBookmark.href.equals(mark.href) && mBookmark.pos == mark.pos) {
					mBook.setLayoutConfig(layout);
					((BookPageAdapter) getAdapter()).updateAllPages();
					return;
				}
			}
		}

		((BookPageAdapter) getAdapter()).updateMarkPageInfo(-1, null);
		((BookPageAdapter) getAdapter()).invalidAllPages();

		// Without a pending bookmark, the saved position is reloaded so the relayout has a chapter
		// to start from. A null chapter is passed on as is.
		if (mBookmark == null) {
			restoreCurrentPos();
		}

		String chapter = mBookmark != null ? mBookmark.href : null;
		mBook.layout(layout, (ViewGroup) getParent(), chapter);
	}

	@Override
	public void onPageListChange() {
		if (mBookmark != null) {
			EpubBook.PageInfo page = mBook.getPageInfo(mBookmark);
			// If the bookmark can't yet be matched to a page, it stays pending and is tried again
			// on the next page-list change.
			if (page != null) {
				((BookPageAdapter) getAdapter()).updateMarkPageInfo(mBookmarkPos, page);
				mBookmark = null;
			}
		}
	}

	public void markCurrentPos() {
		try {
			BookPageAdapter adapter = (BookPageAdapter) getAdapter();
			BookPageView page = (BookPageView) adapter.retrievePageView(getCurrentItem());
			if (page != null) {
				EpubBook.PageInfo pageinfo = page.getPageInfo();
				if (pageinfo != null) {
					setCurrentPos(pageinfo.toBookmark());
				}
			}
		} catch (ClassCastException exc) {
			exc.printStackTrace();
		}
	}

	private static String CURRENT_POS_PRIX = "CURRENT_POS";
	
	public void setCurrentPos(EpubBook.Bookmark pos) {
		mBookmark = pos;

		String desc = mBookmark.toString();
		SharedPreferences settings = getContext().getSharedPreferences("epub_reader", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// One saved position per book, for example "CURRENT_POS_" plus that book's resource key.
		String key = CURRENT_POS_PRIX + "_" + mBook.getResourceKey();
		editor.putString(key, desc);
		editor.commit();

		mBookmarkPos = getCurrentItem();
		// Index 0 or less becomes 1000000, the same starting index restoreCurrentPos uses.
		if (mBookmarkPos <= 0) {
			mBookmarkPos = 1000000;
		}
		Log.i("MARK", desc);
	}

	public void restoreCurrentPos() {
		SharedPreferences settings = getContext().getSharedPreferences("epub_reader", Context.MODE_PRIVATE);
		String key = CURRENT_POS_PRIX + "_" + mBook.getResourceKey();
		String desc = settings.getString(key, null);
		if (desc != null) {
			mBookmark = new EpubBook.Bookmark(desc);
		} else {
			String site_key = SharePrefUtil.getString(MainApplication.getContext(),"_site_key", "");
			//项目下的阅读更新后滚动到页首
			if ("5".equals(site_key)){
				mBook.setOnBookUpdateEnd(new EpubBook.OnBookUpdateEnd() {
					@Override
					public void updateEnd(int lastChapter) {
						setCurrentPos(new EpubBook.Bookmark(pageHome, 0.0f));
					}
				});
			}else {
				mBookmark = mBook.getStartPage();
			}


		}

		// start from a large index so the pager can also page backwards
		mBookmarkPos = getCurrentItem();
		if (mBookmarkPos <= 0) {
			mBookmarkPos = 1000000;
			setCurrentItem(mBookmarkPos);
		}
	}

	public EpubBook.PageInfo getCurrentPage() {
		BookPageAdapter adapter = (BookPageAdapter) getAdapter();
		BookPageView page = (BookPageView) adapter.retrievePageView(getCurrentItem());
		// Null when the adapter has no view for the current index yet.
		return (page == null ? null : page.getPageInfo());
	}

	public void turnTo(String href) {
		// Offset 0.0 opens the chapter at its start.
		EpubBook.Bookmark mark = new EpubBook.Bookmark(href, 0.0f);
		setCurrentPos(mark);
		updateContent();
	}

	public void turnTo(EpubBook.Bookmark mark) {
		setCurrentPos(mark);
		updateContent();
	}
	
	public String tapTestResult() {
		BookPageAdapter adapter = (BookPageAdapter) getAdapter();
		BookPageView page = (BookPageView) adapter.retrievePageView(getCurrentItem());
		return (page != null ? page.tapTestResult() : null);
	}

	public void tapTest(float x, float y) {
		BookPageAdapter adapter = (BookPageAdapter) getAdapter();
		BookPageView page = (BookPageView) adapter.retrievePageView(getCurrentItem());
		if (page != null) {
			page.tapTest(x, y);
		}
	}

	public void beginTextSelection(float x, float y) {
		BookPageAdapter adapter = (BookPageAdapter) getAdapter();
		BookPageView page = (BookPageView) adapter.retrievePageView(getCurrentItem());
		if (page != null) {
			page.beginTextSelection(x, y);
		}
	}
	
	public void endTextSelection() {
		BookPageAdapter adapter = (BookPageAdapter) getAdapter();
		BookPageView page = (BookPageView) adapter.retrievePageView(getCurrentItem());
		if (page != null) {
			page.endTextSelection();
		}
	}

	public void setPageHome(String pageHome){
		this.pageHome = pageHome;
	}
}
