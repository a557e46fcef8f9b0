package com.zalrirex.epubreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One chapter of the book, laid out in CSS columns of the page size (the book's LayoutConfig:
 * page width and height, font size, font colour). Each column is one page; the pager shows
 * snapshots of single columns (getImageForColumn).
 *
 * The chapter is loaded from the book's local server (shouldInterceptRequest answers from the zip
 * through EpubBook.getResource). After each load the number of columns is measured and
 * OnContentChangedListener.onChange fires once:
 * - when the page has finished loading, a script applies the layout style and returns
 *   round(document scrollWidth / column width);
 * - when no answer comes (no page load in progress and no script answer within NO_ANSWER_DELAY,
 *   or an answer that is not a number), the count is estimated from the chapter's text instead
 *   (estimatePageCount).
 */
@SuppressLint({ "SetJavaScriptEnabled", "ViewConstructor" })
public class PageContentView extends WebView {
	public static interface OnContentChangedListener {
		void onChange(PageContentView contentView);
	}

	/**
	 * How much text one page of the current layout holds, for the estimate. Shared by every view;
	 * EpubBook.layout resets it when the layout changes.
	 */
	public static PageTest shareTest;

	public static class PageTest {
		/** half-em character cells in one line */
		int unitsPerLine;
		int linesPerPage;
	}

	// 页边距 (css px), 行高 (em)
	private static final float PADDING_H = 15;
	private static final float PADDING_V = 30;
	private static final float LINE_HEIGHT = 1.5f;
	private static final int NO_ANSWER_DELAY = 1000;

	private EpubBook mBook;
	private String mUrl;
	private int mPageCount = 0;
	private int mLoadId = 0;
	private int mDoneId = 0;
	private boolean mLoading = false;
	private String mTapResult;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ArrayList<OnContentChangedListener> mListeners = new ArrayList<OnContentChangedListener>();

	public PageContentView(Context context, String url, EpubBook book) {
		super(context);
		mBook = book;
		getSettings().setJavaScriptEnabled(true);
		setBackgroundColor(Color.TRANSPARENT);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setWebViewClient(new PageClient());

		// 不在界面上时 (计算页数) 也按页面大小排版
		EpubBook.LayoutConfig config = book.getLayoutConfig();
		measure(MeasureSpec.makeMeasureSpec(config.pageWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(config.pageHeight, MeasureSpec.EXACTLY));
		layout(0, 0, config.pageWidth, config.pageHeight);

		loadUrl(url);
	}

	@Override
	public void loadUrl(String url) {
		mUrl = url;
		mLoadId++;
		mPageCount = 0;
		mLoading = false;
		super.loadUrl(url);
		mHandler.postDelayed(new Estimate(mLoadId), NO_ANSWER_DELAY);
	}

	/**
	 * The chapter this view shows (the last URL given to loadUrl).
	 */
	@Override
	public String getUrl() {
		return mUrl;
	}

	public int getPageCount() {
		return mPageCount;
	}

	public void addOnContentChangeListener(OnContentChangedListener l) {
		if (!mListeners.contains(l))
			mListeners.add(l);
	}

	public void removeOnContentChangeListener(OnContentChangedListener l) {
		mListeners.remove(l);
	}

	/**
	 * Reapplies the style (after a colour or background change) and tells the listeners.
	 */
	public void updateContent() {
		if (mDoneId == mLoadId) {
			evaluateJavascript(styleScript(), null);
			notifyChange();
		}
	}

	/**
	 * Draws the page background and then the given column into the bitmap.
	 */
	@SuppressWarnings("deprecation")
	public void getImageForColumn(int col, Bitmap bitmap) {
		EpubBook.LayoutConfig config = mBook.getLayoutConfig();
		Canvas canvas = new Canvas(bitmap);
		// background is a colour string or a drawable id written in decimal
		try {
			canvas.drawColor(Color.parseColor(config.background));
		} catch (IllegalArgumentException ex) {
			Drawable bg = getResources().getDrawable(Integer.parseInt(config.background));
			bg.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			bg.draw(canvas);
		}
		int oldX = getScrollX();
		int x = col * config.pageWidth;
		scrollTo(x, 0);
		canvas.translate(-x, 0);
		draw(canvas);
		scrollTo(oldX, 0);
	}

	public void turnToColumn(int col) {
		scrollTo(col * mBook.getLayoutConfig().pageWidth, 0);
	}

	/**
	 * Looks up the link under (x, y); tapTestResult gives its href once the page has answered.
	 */
	public void tapTest(float x, float y) {
		mTapResult = null;
		float dn = getResources().getDisplayMetrics().density;
		evaluateJavascript("(function(x,y){var e=document.elementFromPoint(x,y);"
				+ "while(e&&!(e.tagName&&e.tagName.toLowerCase()=='a'&&e.href))e=e.parentNode;"
				+ "return e?e.href:'';})(" + (x / dn) + "," + (y / dn) + ");",
				new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						try {
							mTapResult = new JSONArray("[" + value + "]").getString(0);
						} catch (JSONException e) {
							mTapResult = null;
						}
					}
				});
	}

	public String tapTestResult() {
		return mTapResult;
	}

	/**
	 * Selects the word under (x, y).
	 */
	public void beginTextSelection(float x, float y) {
		float dn = getResources().getDisplayMetrics().density;
		evaluateJavascript("(function(x,y){var r=document.caretRangeFromPoint(x,y);if(!r)return;"
				+ "r.expand('word');var s=window.getSelection();s.removeAllRanges();s.addRange(r);})("
				+ (x / dn) + "," + (y / dn) + ");", null);
	}

	public void endTextSelection() {
		evaluateJavascript("window.getSelection().removeAllRanges();", null);
	}

	private class PageClient extends WebViewClient {
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if (url.startsWith(mBook.root)) {
				try {
					return mBook.getResource(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// links are handled by the reader (tapTest), the page never navigates
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mLoading = true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mLoading = false;
			measurePages(mLoadId);
		}
	}

	/**
	 * Applies the layout style and counts the columns with a script.
	 */
	private void measurePages(final int loadId) {
		if (loadId != mLoadId || loadId == mDoneId) {
			return;
		}
		evaluateJavascript(styleScript()
				+ "Math.max(1,Math.round(document.documentElement.scrollWidth/" + pageCssWidth() + "));",
				new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						int count = 0;
						try {
							count = (int) Double.parseDouble(value);
						} catch (Exception e) {
							// no number from the page: estimated below
						}
						done(loadId, count > 0 ? count : estimatePageCount());
					}
				});
		mHandler.postDelayed(new Estimate(loadId), NO_ANSWER_DELAY);
	}

	/**
	 * Estimates the count when the page gave none, unless a load is still in progress.
	 */
	private class Estimate implements Runnable {
		private int loadId;

		Estimate(int loadId) {
			this.loadId = loadId;
		}

		@Override
		public void run() {
			if (loadId == mLoadId && loadId != mDoneId && !mLoading) {
				done(loadId, estimatePageCount());
			}
		}
	}

	private void done(int loadId, int count) {
		if (loadId != mLoadId || loadId == mDoneId) {
			return;
		}
		mDoneId = loadId;
		mPageCount = count;
		notifyChange();
	}

	private void notifyChange() {
		// a listener may load the next chapter or remove itself
		ArrayList<OnContentChangedListener> listeners = new ArrayList<OnContentChangedListener>(mListeners);
		for (OnContentChangedListener l : listeners) {
			l.onChange(this);
		}
	}

	private float pageCssWidth() {
		return mBook.getLayoutConfig().pageWidth / getResources().getDisplayMetrics().density;
	}

	private float pageCssHeight() {
		return mBook.getLayoutConfig().pageHeight / getResources().getDisplayMetrics().density;
	}

	/**
	 * The body is one page (width x height, with margins) whose overflowing text runs on in
	 * further columns to the right; column i starts at i * page width.
	 */
	private String styleScript() {
		EpubBook.LayoutConfig config = mBook.getLayoutConfig();
		float w = pageCssWidth();
		float h = pageCssHeight();
		String css = "html,body{margin:0;padding:0;}"
				+ "body{box-sizing:border-box;width:" + w + "px;height:" + h + "px;"
				+ "padding:" + PADDING_V + "px " + PADDING_H + "px;"
				+ "-webkit-column-width:" + (w - 2 * PADDING_H) + "px;column-width:" + (w - 2 * PADDING_H) + "px;"
				+ "-webkit-column-gap:" + (2 * PADDING_H) + "px;column-gap:" + (2 * PADDING_H) + "px;column-fill:auto;"
				+ "font-size:" + config.fontSize + "px;line-height:" + LINE_HEIGHT + ";"
				+ "color:" + config.fontColor + ";background:transparent;}"
				+ "img{max-width:100%;max-height:" + (h - 2 * PADDING_V) + "px;}";
		return "(function(){var s=document.getElementById('epub_reader_style');"
				+ "if(!s){s=document.createElement('style');s.id='epub_reader_style';"
				+ "(document.head||document.documentElement).appendChild(s);}"
				+ "s.textContent='" + css + "';})();";
	}

	/**
	 * The count from the chapter's text: each paragraph takes ceil(cells / cells per line) lines
	 * (a CJK character is two half-em cells, any other character one), and the pages are
	 * ceil(lines / lines per page), at least 1. A chapter that cannot be read is one page.
	 */
	private int estimatePageCount() {
		String html;
		try {
			InputStream is = mBook.getInputStream(mUrl);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) > 0) {
				bos.write(buffer, 0, n);
			}
			is.close();
			html = bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
		String text = html.replaceAll("(?is)<head[\\s>].*?</head>|<script.*?</script>|<style.*?</style>", "")
				.replaceAll("\\s+", " ")
				.replaceAll("(?i)<br[^>]*>|</(p|div|h[1-6]|li|tr|blockquote|pre)>", "\n")
				.replaceAll("<[^>]*>", "")
				.replaceAll("&[#a-zA-Z0-9]+;", "x");

		PageTest test = pageTest();
		int lines = 0;
		for (String para : text.split("\n")) {
			para = para.trim();
			if (para.length() == 0) {
				continue;
			}
			int units = 0;
			for (int i = 0; i < para.length(); i++) {
				units += para.charAt(i) >= 0x2E80 ? 2 : 1;
			}
			lines += (units + test.unitsPerLine - 1) / test.unitsPerLine;
		}
		return Math.max(1, (lines + test.linesPerPage - 1) / test.linesPerPage);
	}

	/**
	 * Cells per line: text width / half the font size; lines per page: text height / line height.
	 */
	private PageTest pageTest() {
		if (shareTest == null) {
			int fontSize = mBook.getLayoutConfig().fontSize;
			PageTest test = new PageTest();
			test.unitsPerLine = Math.max(1, (int) ((pageCssWidth() - 2 * PADDING_H) / (fontSize * 0.5f)));
			test.linesPerPage = Math.max(1, (int) ((pageCssHeight() - 2 * PADDING_V) / (fontSize * LINE_HEIGHT)));
			shareTest = test;
		}
		return shareTest;
	}
}
