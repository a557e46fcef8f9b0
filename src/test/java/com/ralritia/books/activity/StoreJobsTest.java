/*
 * Drives the store tab through Robolectric against the local book server held in the inherited
 * `server` field. It checks what each list shows, which parameters its requests carry, how it
 * pages on a pull up, and what it does when a page fails or the device is offline. It also covers
 * search, categories and the splash. The helpers turn a list id into its data rows by unwrapping
 * the pull-to-refresh view and the header/footer adapter, fake drags, and read the last started
 * activity; the tests combine them with AppTestBase's waitFor, next and nextInApp. Failure is made
 * by pointing the "bookstore.server" property at a closed port, and every step that does so must
 * restore it to server.port() before the next request that should succeed.
 */
package com.ralritia.books.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import bookserver.BookServer;
import bookserver.Data;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ralritia.books.AppTestBase;
import com.ralritia.books.R;
import com.ralritia.books.bean.BookSearchData;
import com.ralritia.books.bean.BookStoreData;
import com.ralritia.books.utils.FindCacheDB;
import com.ralritia.books.utils.SharePrefUtil;

/** The store tab: home, its lists, free and discounted books, top sellers, categories, search, and the older splash. */
public class StoreJobsTest extends AppTestBase {

	@Before
	public void asTheLauncherLeavesIt() {
		// Language and site key are saved before each test, so every screen built afterwards finds
		// them in shared prefs; the home request's curLanguage=es checked in the first test comes
		// from here.
		SharePrefUtil.saveString(RuntimeEnvironment.getApplication(), "curLanguage", "es");
		SharePrefUtil.saveString(RuntimeEnvironment.getApplication(), "_site_key", "3");
	}

	/** The store tab as the main tabs open it. */
	private static MessageActivity store() {
		// setup() takes MainTabActivity through create, start and resume, and currentTab hands
		// back the tab activity. Each call builds a new tab host, which is how the offline tests
		// reopen the store from its cache.
		return (MessageActivity) currentTab(Robolectric.buildActivity(MainTabActivity.class).setup().get());
	}

	/** The view of page i of a fragment pager (FragmentPagerAdapter's tag). */
	private static View page(FragmentActivity a, int pager, int i) {
		// FragmentPagerAdapter tags each page as "android:switcher:<pagerId>:<position>"; if that
		// page's fragment has not been made yet, findFragmentByTag gives null and getView throws
		// NullPointerException.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + i).getView();
	}

	/** The rows a list or grid under root shows (the pull-to-refresh header and footer left out). */
	private static ListAdapter rows(View root, int id) {
		View v = root.findViewById(id);
		// A PullToRefreshBase only wraps the real list or grid; getRefreshableView gives the inner
		// AbsListView, and a plain list is used as it is.
		AbsListView list = (AbsListView) (v instanceof PullToRefreshBase ? ((PullToRefreshBase<?>) v).getRefreshableView() : v);
		ListAdapter adapter = list.getAdapter();
		// A ListView with header or footer views wraps its adapter in a WrapperListAdapter, so
		// unwrapping counts data rows only. For example, ten books plus a pull header and a footer
		// count 10, not 12.
		return adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static ListAdapter rows(Activity a, int id) {
		return rows(a.getWindow().getDecorView(), id);
	}

	private static int count(View root, int id) {
		// A null root (a page whose view is not made yet) and a list with no adapter yet both
		// count as 0, so waitFor conditions can be polled before the list exists.
		ListAdapter adapter = root == null ? null : rows(root, id);
		return adapter == null ? 0 : adapter.getCount();
	}

	private static int count(Activity a, int id) {
		return count(a.getWindow().getDecorView(), id);
	}

	/** Row i of a list or grid, as its adapter makes it. */
	private static View row(View root, int id, int i) {
		// The row is built fresh with no convert view, with the list as parent; its child views
		// carry the adapter's own click listeners, which is what the tests click.
		return rows(root, id).getView(i, null, (ViewGroup) root.findViewById(id));
	}

	private static View row(Activity a, int id, int i) {
		return row(a.getWindow().getDecorView(), id, i);
	}

	/** A tap on item i of a pull-to-refresh list or grid (a list counts its pull header as item 0). */
	private static void tap(View root, int id, int i) {
		((AdapterView<?>) ((PullToRefreshBase<?>) root.findViewById(id)).getRefreshableView()).performItemClick(null, i, 0);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The book page that was opened last: its bookId. */
	private static String openedBook() {
		// getNextStartedActivity removes the intent from the application's queue, so each call
		// consumes one start and two taps need two calls.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(BooksDetailsActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("bookId");
	}

	/** A user's drag on a pull-to-refresh view: down at its top, or up at its end. */
	private static void pull(View root, int id, boolean down) {
		PullToRefreshBase<?> v = root.findViewById(id);
		// A pull up only starts once the list shows its end, so the last data row is selected
		// first; the footer is left out of the position. For a ListView whose getCount() is 12 (a
		// header, 10 rows, a footer), the selection is 12 - 1 - 1 = 10, the last book.
		if (!down) {
			AbsListView list = (AbsListView) v.getRefreshableView();
			list.setSelection(list.getCount() - 1 - (list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0));
			// Idling the main looper lets the selection be laid out before the touch events
			// arrive.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The drag starts in the middle of the view and moves 60 pixels a step, down for a pull
		// down and up for a pull up; five steps make a 300-pixel drag.
		float y = v.getHeight() / 2, step = down ? 60 : -60;
		long t = SystemClock.uptimeMillis();
		// All events share the same time t: down, five moves, then up at the far end of the drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y + i * step, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y + 5 * step, 0));
	}

	private static void pull(Activity a, int id, boolean down) {
		pull(a.getWindow().getDecorView(), id, down);
	}

	/** Pulls up and waits for the rows to reach n. */
	private static void pullUpTo(View root, int id, int n) {
		pull(root, id, false);
		// The count must equal n exactly, so a list that skips or repeats a page never matches and
		// the wait fails.
		waitFor(() -> count(root, id) == n);
	}

	private static void pullUpTo(Activity a, int id, int n) {
		pullUpTo(a.getWindow().getDecorView(), id, n);
	}

	private static boolean refreshing(View root, int id) {
		return ((PullToRefreshBase<?>) root.findViewById(id)).isRefreshing();
	}

	/** Sends the app's requests to a closed port, so each one fails. */
	private static void unreachable() {
		// Port 1 on the loopback address has no listener, so each request fails at connect; the
		// property stays set until a caller puts server.port() back.
		System.setProperty("bookstore.server", "http://127.0.0.1:1");
	}

	/** A pull up whose page fails: the footer closes on the error and the rows stay as they were. */
	private void failedPull(View root, int id) {
		// The row count is taken before the failure so that the rows can be shown unchanged
		// afterwards.
		int n = count(root, id);
		unreachable();
		// The toasts are reset so the latest toast can only come from this pull.
		ShadowToast.reset();
		pull(root, id, false);
		// The wait needs both the error toast and the footer closed; checking only the toast could
		// go on while the list is still refreshing.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !refreshing(root, id));
		// The server address is restored before the asserts, so a failing assert does not leave
		// later steps in the same test unreachable.
		System.setProperty("bookstore.server", "http://127.0.0.1:" + server.port());
		assertEquals(root.getContext().getString(R.string.access_error), ShadowToast.getTextOfLatestToast());
		assertEquals(n, count(root, id));
	}

	private void failedPull(Activity a, int id) {
		failedPull(a.getWindow().getDecorView(), id);
	}

	private static void assertLastPage(Activity a, int id) {
		// No network wait here: only the main looper is idled, so the last-page toast must come
		// from the pull alone, without a request.
		ShadowToast.reset();
		pull(a, id, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.Has_been_to_the_last_page), ShadowToast.getTextOfLatestToast());
	}

	private static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as no connection for code that asks ConnectivityManager.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void storeHomeShowsBannersRecommendedNewReleasesAndTheFreeAndDiscountedPreview() {
		MessageActivity store = store();
		// Both home grids must hold six items, the page size the home request asks for.
		waitFor(() -> count(store, R.id.horizon_gridview) == 6 && count(store, R.id.gv_newreleases) == 6);
		Map<String, String> p = server.lastParams("bookstore.jspx");
		assertEquals("1", p.get("storePageNo"));
		assertEquals("6", p.get("storePageSize"));
		assertEquals("es", p.get("curLanguage"));
		// Three banner entries are expected under roll_ll.
		assertEquals(3, ((ViewGroup) store.findViewById(R.id.roll_ll)).getChildCount());
		assertTrue(((ViewGroup) store.findViewById(R.id.top_news_viewpager)).getChildAt(0) instanceof ViewPager);

		View first = row(store, R.id.horizon_gridview, 0);
		assertEquals("The Silent Harbour", text(first, R.id.horizontal_title));
		assertEquals(4f, ((RatingBar) first.findViewById(R.id.horizontal_ratingbar)).getRating(), 0f);
		((AdapterView<?>) store.findViewById(R.id.horizon_gridview)).performItemClick(first, 0, 0);
		// openedBook consumes the start from the tap on the first recommended book, so the next
		// call sees only the new-release button's start.
		assertEquals("1", openedBook());
		row(store, R.id.gv_newreleases, 0).findViewById(R.id.newrelease_detail).performClick();
		assertEquals("8", openedBook());

		// The preview pager: free books first; the discounted tab turns red and shows the discounted books.
		waitFor(() -> count(page(store, R.id.freebook_viewpager, 0), R.id.gv_freebook) == 3);
		// Tapping the discounted label moves the preview pager to page 1 and colours that label
		// #e45249.
		store.findViewById(R.id.tv_discounted).performClick();
		assertEquals(1, ((ViewPager) store.findViewById(R.id.freebook_viewpager)).getCurrentItem());
		assertEquals(Color.parseColor("#e45249"), ((TextView) store.findViewById(R.id.tv_discounted)).getCurrentTextColor());
		assertEquals(3, count(store, R.id.gv_discounted));
		// The handed-in preview has no total: a pull asks for page 2 (none), and the next finds the last page.
		pull(store, R.id.gv_discounted, false);
		// The first pull asks for page 2, which holds nothing; once its refresh has ended, the
		// next pull must report the last page without asking again.
		waitFor(() -> !refreshing(store.getWindow().getDecorView(), R.id.gv_discounted));
		assertLastPage(store, R.id.gv_discounted);

		// Pulling down shows the code's own header labels and reloads page 1.
		synchronized (server.data()) {
			// The server's data is changed under its lock, since the server reads it on its own
			// threads; book index 3 becomes recommended and free.
			server.data().books.get(3).recommend = true;
			server.data().books.get(3).epub.price = "0";
		}
		pull(store, R.id.root_scrollview, true);
		// The header text is checked right after the drag, before any reply, so the loading label
		// shows as soon as the pull starts.
		assertEquals(store.getString(R.string.xlistview_header_hint_loading),
				text(store.findViewById(R.id.root_scrollview), R.id.pull_to_refresh_text));
		// The reload is complete once the fourth recommended item is the book just made
		// recommended, with ID "4".
		waitFor(() -> "4".equals(((BookStoreData.ContentListData) rows(store, R.id.horizon_gridview).getItem(3)).ID));
		// The reloaded preview shows the new free book on its first tab, and the discounted tab still opens.
		assertEquals(4, count(page(store, R.id.freebook_viewpager, 0), R.id.gv_freebook));
		assertEquals(Color.parseColor("#e45249"), ((TextView) store.findViewById(R.id.tv_freebook)).getCurrentTextColor());
		store.findViewById(R.id.tv_discounted).performClick();
		assertEquals(Color.parseColor("#e45249"), ((TextView) store.findViewById(R.id.tv_discounted)).getCurrentTextColor());

		// A reload with no recommend list leaves the books shown, and a tap opens the one tapped.
		server.add("bookstore.jspx", r -> Map.of("newRelease", List.of(Map.of("ID", "8", "title", "Stars for Beginners"))));
		pull(store, R.id.root_scrollview, true);
		// This reply carries only a one-item newRelease list. The new-release grid drops to one
		// item, while the recommended grid keeps its old rows, as the tap below shows.
		waitFor(() -> count(store, R.id.gv_newreleases) == 1);
		((AdapterView<?>) store.findViewById(R.id.horizon_gridview)).performItemClick(null, 0, 0);
		// Position 0 still opens book "1", from the rows kept from the earlier load.
		assertEquals("1", openedBook());
	}

	@Test
	public void offlineTheStoreShowsItsCachedHomeFreeBooksAndCategories() {
		// Making every book that has an epub free gives eleven free books; with the free tab's
		// page size of nine, they come as 9 and then 2.
		server.data().books.forEach(b -> { if (b.epub != null) b.epub.price = "0"; }); // eleven free books: two pages
		MessageActivity online = store();
		// Page 2 of the main pager is the free tab. All three lists must be loaded before anything
		// is cached.
		waitFor(() -> count(online, R.id.horizon_gridview) == 6 && count(page(online, R.id.viewpager, 2), R.id.gv_freebook) == 9
				&& count(online, R.id.category_lv) == 4);
		View free = page(online, R.id.viewpager, 2);
		pull(free, R.id.gv_freebook, false);
		// The second page brings the free tab to all 11.
		waitFor(() -> count(free, R.id.gv_freebook) == 11);
		// The home preview's first six page on too (its list came without a total), past a failed page.
		View preview = page(online, R.id.freebook_viewpager, 0);
		// The home preview's free list starts at six and, having no total, pages on through a
		// failed pull to all eleven.
		assertEquals(6, count(preview, R.id.gv_freebook));
		failedPull(preview, R.id.gv_freebook);
		pullUpTo(preview, R.id.gv_freebook, 11);
		// The params map of the last home request is kept, so that a later request can be
		// detected.
		Map<String, String> home = server.lastParams("bookstore.jspx");
		offline();
		MessageActivity store = store();
		// Offline, the store builds from its cache. Idling the looper is enough, with no network
		// wait.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, count(store, R.id.horizon_gridview));
		// The cached free tab holds nine, its first page, not the eleven shown after paging
		// online.
		assertEquals(9, count(page(store, R.id.viewpager, 2), R.id.gv_freebook));
		assertEquals(4, count(store, R.id.category_lv));
		// The same map instance means no bookstore.jspx request was made while offline.
		assertSame(home, server.lastParams("bookstore.jspx"));
	}

	@Test
	public void moreNewReleasesAndMoreRecommendedPageUntilTheTotal() {
		MessageActivity store = store();
		// The new-releases screen asks for nine a page; with twelve books it loads 9, fails one
		// pull, then reaches 12 on storePageNo 2.
		store.findViewById(R.id.rela_newreleases).performClick();
		NewReleaseMoreActivity releases = next(store, NewReleaseMoreActivity.class);
		waitFor(() -> count(releases, R.id.gv_more) == 9);
		assertEquals("9", server.lastParams("bookstore.jspx").get("storePageSize"));
		failedPull(releases, R.id.gv_more);
		pullUpTo(releases, R.id.gv_more, 12);
		assertEquals("2", server.lastParams("bookstore.jspx").get("storePageNo"));
		assertLastPage(releases, R.id.gv_more);

		store.findViewById(R.id.rela_special).performClick();
		SpecialMoreActivity special = next(store, SpecialMoreActivity.class);
		// The recommended list asks for ten a page and gets seven, so its first pull already
		// reports the last page.
		waitFor(() -> count(special, R.id.lv_releases_more) == 7);
		assertEquals("10", server.lastParams("bookstore.jspx").get("storePageSize"));
		assertLastPage(special, R.id.lv_releases_more);
		row(special, R.id.lv_releases_more, 1).findViewById(R.id.ll_item).performClick();
		// The detail button of row 1 opens book "2".
		assertEquals("2", openedBook());
	}

	@Test
	public void freeAndDiscountedBooksOpenOnTheChosenTab() {
		MessageActivity store = store();
		// The discounted page exists only once the preview pager has made it, so the test waits
		// before tapping its label.
		waitFor(() -> store.findViewById(R.id.gv_discounted) != null);
		store.findViewById(R.id.tv_discounted).performClick();
		// The home tab chosen last (discounted) decides which tab FreeBookActivity opens on: page
		// 1.
		store.findViewById(R.id.rela_freebooks).performClick();
		FreeBookActivity books = next(store, FreeBookActivity.class);
		assertEquals(1, ((ViewPager) books.findViewById(R.id.freebook_viewpager_detail)).getCurrentItem());
		waitFor(() -> count(books, R.id.gv_discounted) == 3);
		// Discounted books are asked six a page; three come back, so a pull reports the last page.
		assertEquals("6", server.lastParams("getShopDiscountBooks.jspx").get("pageSize"));
		assertEquals("$4.99", text(row(books, R.id.gv_discounted, 0), R.id.tv_discounted_newprice));
		assertLastPage(books, R.id.gv_discounted);

		// The free radio button switches to the free list, which starts from pageNo 1.
		books.findViewById(R.id.freebook_rb).performClick();
		waitFor(() -> count(books, R.id.gv_freebook) == 3);
		assertEquals("1", server.lastParams("freebook.jspx").get("pageNo"));
		tap(books.getWindow().getDecorView(), R.id.gv_freebook, 2);
		assertEquals("10", openedBook());
		assertLastPage(books, R.id.gv_freebook);
	}

	@Test
	public void theFreeTabListsTheFreeBooksAndCachesThem() {
		MessageActivity store = store();
		// tv_pic opens the free tab, page 2 of the main pager, which asks nine a page.
		store.findViewById(R.id.tv_pic).performClick();
		View free = page(store, R.id.viewpager, 2);
		waitFor(() -> count(free, R.id.gv_freebook) == 3);
		assertEquals("9", server.lastParams("freebook.jspx").get("pageSize"));
		// The loaded free books are cached as text under "free_books"; one title is enough to show
		// they were written.
		assertTrue(SharePrefUtil.getString(store, "free_books", "").contains("Numbers Everywhere"));
		tap(free, R.id.gv_freebook, 0);
		assertEquals("3", openedBook());
	}

	@Test
	public void theTopSellersTabListsBooksBySalesAndPages() {
		MessageActivity store = store();
		// Top sellers come ten a page out of twelve, so one pull up reaches 12 and the next
		// reports the last page.
		store.findViewById(R.id.tv_hottest).performClick();
		waitFor(() -> count(store, R.id.top_lv) == 10);
		assertEquals("Roads of Salt", text(row(store, R.id.top_lv, 0), R.id.tv_book_top_title));
		tap(store.getWindow().getDecorView(), R.id.top_lv, 1);
		assertEquals("3", openedBook());
		pullUpTo(store, R.id.top_lv, 12);
		assertLastPage(store, R.id.top_lv);
	}

	@Test
	public void categoriesShowCountsAndCoversAndOpenTheirBooks() {
		MessageActivity store = store();
		store.findViewById(R.id.tv_sex).performClick();
		waitFor(() -> count(store, R.id.category_lv) == 4);
		View novels = row(store, R.id.category_lv, 0);
		assertEquals("Novels", text(novels, R.id.category_name));
		// category_num shows the category's book count, four novels, while the covers grid holds
		// three of them.
		assertEquals("4", text(novels, R.id.category_num));
		AdapterView<?> covers = novels.findViewById(R.id.gv);
		assertEquals(3, covers.getAdapter().getCount());
		// Cover 1 of the row's own grid opens book "2" without leaving the store.
		covers.performItemClick(null, 1, 0);
		assertEquals("2", openedBook());

		// The row header opens CategoryDetailActivity titled with the category name; it asks for
		// category 1, nine a page.
		novels.findViewById(R.id.relativeLayout1).performClick();
		CategoryDetailActivity category = nextInApp(CategoryDetailActivity.class);
		assertEquals("Novels", text(category.getWindow().getDecorView(), R.id.tv_bookshelf_title));
		waitFor(() -> count(category, R.id.gv_category) == 4);
		assertEquals("1", server.lastParams("category.jspx").get("bookCategoryId"));
		assertEquals("9", server.lastParams("category.jspx").get("categorypageSize"));
		tap(category.getWindow().getDecorView(), R.id.gv_category, 3);
		assertEquals("4", openedBook());
		assertLastPage(category, R.id.gv_category);
	}

	@Test
	public void offlineACategoryShowsItsOwnFirstPage() {
		// Every book outside category "4" is moved to category "1", giving ten novels: a first
		// page of nine and a second of one.
		server.data().books.forEach(b -> { if (!"4".equals(b.categoryId)) b.categoryId = "1"; }); // ten novels
		MessageActivity store = store();
		store.findViewById(R.id.tv_sex).performClick();
		waitFor(() -> count(store, R.id.category_lv) == 4);
		row(store, R.id.category_lv, 0).findViewById(R.id.relativeLayout1).performClick();
		CategoryDetailActivity novels = nextInApp(CategoryDetailActivity.class);
		waitFor(() -> count(novels, R.id.gv_category) == 9);
		failedPull(novels, R.id.gv_category);
		pullUpTo(novels, R.id.gv_category, 10);
		// Opening category 4 (row 3), which has two books, puts a second category's first page
		// into the cache.
		row(store, R.id.category_lv, 3).findViewById(R.id.relativeLayout1).performClick();
		CategoryDetailActivity children = nextInApp(CategoryDetailActivity.class);
		waitFor(() -> count(children, R.id.gv_category) == 2);
		offline();
		row(store, R.id.category_lv, 0).findViewById(R.id.relativeLayout1).performClick();
		// Offline, the novels again show nine, their own first page, not the two children's books
		// cached last.
		assertEquals(9, count(nextInApp(CategoryDetailActivity.class), R.id.gv_category));
	}

	@Test
	public void aKeywordSearchIsSavedSortsAndPagesFromPageOne() {
		MessageActivity store = store();
		EditText box = store.findViewById(R.id.main_et_search);
		// The trailing space is trimmed: the request below asks q=the.
		box.setText("the ");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		MainSearchDetailActivity search = next(store, MainSearchDetailActivity.class);
		waitFor(() -> count(search, R.id.price_lv) > 0);
		Map<String, String> p = server.lastParams("search.jspx");
		assertEquals("the", p.get("q"));
		// A new search asks orderby 3 and ten a page.
		assertEquals("3", p.get("orderby"));
		assertEquals("10", p.get("pageSize"));
		// The matched word is red in the title ("Moon Cat and the Rain" costs most).
		Spanned title = (Spanned) ((TextView) row(search, R.id.price_lv, 0).findViewById(R.id.search_title)).getText();
		ForegroundColorSpan[] red = title.getSpans(0, title.length(), ForegroundColorSpan.class);
		// The first span in the first row's title covers exactly the matched word.
		assertEquals("the", title.subSequence(title.getSpanStart(red[0]), title.getSpanEnd(red[0])).toString());

		// "e" finds all twelve books: after a pull up, a sort tap starts again at page 1. rb_top asks for sales
		// (1/2) and rb_releases for release dates (5/6).
		EditText key = search.findViewById(R.id.et_search);
		key.setText("e");
		search.findViewById(R.id.btn_mainaSearch).performClick();
		waitFor(() -> "e".equals(server.lastParams("search.jspx").get("q")) && count(search, R.id.price_lv) == 10);
		failedPull(search, R.id.price_lv);
		pullUpTo(search, R.id.price_lv, 12);
		assertEquals("2", server.lastParams("search.jspx").get("pageNo"));
		// Tapping the price sort switches orderby from 3 to 4 and starts again at pageNo 1,
		// dropping the twelve rows back to ten.
		search.findViewById(R.id.rb_price).performClick();
		waitFor(() -> count(search, R.id.price_lv) == 10);
		assertEquals("4", server.lastParams("search.jspx").get("orderby"));
		assertEquals("1", server.lastParams("search.jspx").get("pageNo"));
		assertEquals("3", ((BookSearchData.SearchData) rows(search, R.id.price_lv).getItem(0)).contentId);
		pullUpTo(search, R.id.price_lv, 12);
		assertEquals("2", server.lastParams("search.jspx").get("pageNo"));
		// Tapping rb_top asks orderby 1 from page 1; its label turns red and the price label goes
		// back to #5e5e5e.
		search.findViewById(R.id.rb_top).performClick();
		waitFor(() -> "1".equals(server.lastParams("search.jspx").get("orderby")) && count(search, R.id.price_lv) == 10);
		assertEquals("1", server.lastParams("search.jspx").get("pageNo"));
		assertEquals("3", ((BookSearchData.SearchData) rows(search, R.id.price_lv).getItem(0)).contentId);
		assertEquals(Color.RED, ((TextView) search.findViewById(R.id.rb_top_k)).getCurrentTextColor());
		assertEquals(Color.parseColor("#5e5e5e"), ((TextView) search.findViewById(R.id.rb_price_k)).getCurrentTextColor());
		// rb_releases asks orderby 5; book "8" leads, and row 1's detail button opens book "11".
		search.findViewById(R.id.rb_releases).performClick();
		waitFor(() -> "5".equals(server.lastParams("search.jspx").get("orderby")) && count(search, R.id.price_lv) == 10);
		assertEquals("8", ((BookSearchData.SearchData) rows(search, R.id.price_lv).getItem(0)).contentId);
		row(search, R.id.price_lv, 1).findViewById(R.id.searchdetail_detail).performClick();
		assertEquals("11", openedBook());

		// The history screen lists the saved words, newest first.
		box.setText("salt");
		store.findViewById(R.id.btn_mainaSearch).performClick();
		// The store's search button hands the word to the detail screen as the "search_content"
		// extra; this call consumes that start.
		assertEquals("salt", shadowOf(store).getNextStartedActivity().getStringExtra("search_content"));
		store.findViewById(R.id.mian_iv_title_icon).performClick();
		MainSearchActivity history = next(store, MainSearchActivity.class);
		// The history holds two words, with the newest ("salt") at position 0; tapping it opens a
		// search for "salt".
		assertEquals(2, count(history, R.id.main_search_lv));
		assertEquals("salt", rows(history, R.id.main_search_lv).getItem(0));
		assertEquals("the", rows(history, R.id.main_search_lv).getItem(1));
		((AdapterView<?>) history.findViewById(R.id.main_search_lv)).performItemClick(null, 0, 0);
		assertEquals("salt", next(history, MainSearchDetailActivity.class).getIntent().getStringExtra("search_content"));
	}

	@Test
	public void anEmptyKeywordAsksForOneAndNoMatchSaysSo() {
		MessageActivity store = store();
		store.findViewById(R.id.btn_mainaSearch).performClick();
		MainSearchDetailActivity search = next(store, MainSearchDetailActivity.class);
		search.findViewById(R.id.btn_mainaSearch).performClick();
		// An empty keyword only toasts please_enter_keyword and saves nothing to FindCacheDB.
		assertEquals(search.getString(R.string.please_enter_keyword), ShadowToast.getTextOfLatestToast());
		assertEquals(0, FindCacheDB.queryFindCacheDB().size());

		((EditText) search.findViewById(R.id.et_search)).setText("zebra");
		search.findViewById(R.id.btn_mainaSearch).performClick();
		// A word that matches nothing shows the not_data toast.
		waitFor(() -> search.getString(R.string.not_data).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aSearchWithinTwoSecondsOfTheLastIsDroppedAndLeavesTheList() {
		MessageActivity store = store();
		store.findViewById(R.id.btn_mainaSearch).performClick();
		MainSearchDetailActivity search = next(store, MainSearchDetailActivity.class);
		EditText key = search.findViewById(R.id.et_search);
		key.setText("salt");
		search.findViewById(R.id.btn_mainaSearch).performClick();
		// The first search for "salt" returns one row, which is used as the baseline.
		waitFor(() -> count(search, R.id.price_lv) == 1);
		key.setText("the");
		// A button search and an editor search for "the" follow at once, inside two seconds of the
		// first.
		search.findViewById(R.id.btn_mainaSearch).performClick();
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
		// After idling, the list still holds the single "salt" row.
		assertEquals(1, count(search, R.id.price_lv));
	}

	@Test
	public void aPageThatFailsIsAskedAgainOnTheNextPull() {
		// Twelve recommended, eight discounted and six categories: two pages of each list.
		server.data().books.forEach(b -> { b.recommend = true; if (b.epub != null && !"0".equals(b.epub.price)) b.epub.originalPrice = "99"; });
		// Two extra categories bring the total to six.
		for (String id : new String[] {"5", "6"}) {
			Data.Category c = new Data.Category();
			c.id = id;
			c.name = "More " + id;
			server.data().categories.add(c);
		}
		MessageActivity store = store();
		store.findViewById(R.id.rela_special).performClick();
		SpecialMoreActivity special = next(store, SpecialMoreActivity.class);
		waitFor(() -> count(special, R.id.lv_releases_more) == 10);
		// Each list first fails one pull and then must still reach its full count, so the failed
		// page is asked again rather than skipped: 10 then 12, 5 then 6, 6 then 8.
		failedPull(special, R.id.lv_releases_more);
		pullUpTo(special, R.id.lv_releases_more, 12);
		assertEquals("2", server.lastParams("bookstore.jspx").get("storePageNo"));

		waitFor(() -> count(store, R.id.category_lv) == 5 && store.findViewById(R.id.gv_discounted) != null);
		failedPull(store, R.id.category_lv);
		pullUpTo(store, R.id.category_lv, 6);

		store.findViewById(R.id.tv_discounted).performClick();
		store.findViewById(R.id.rela_freebooks).performClick();
		FreeBookActivity books = next(store, FreeBookActivity.class);
		waitFor(() -> count(books, R.id.gv_discounted) == 6);
		failedPull(books, R.id.gv_discounted);
		pullUpTo(books, R.id.gv_discounted, 8);

		// Offline, the categories show their cached first page.
		offline();
		MessageActivity cached = store();
		shadowOf(Looper.getMainLooper()).idle();
		// Offline, the categories show their cached first page of five.
		assertEquals(5, count(cached, R.id.category_lv));
	}

	@Test
	public void aPullAfterAFailedFirstPageEndsAndTheSpecialListAsksForItAgain() {
		MessageActivity store = store();
		// The categories load while the server is reachable; both screens are then opened while it
		// is not.
		waitFor(() -> count(store, R.id.category_lv) == 4);
		unreachable();
		ShadowToast.reset();
		store.findViewById(R.id.rela_special).performClick();
		SpecialMoreActivity special = next(store, SpecialMoreActivity.class);
		row(store, R.id.category_lv, 0).findViewById(R.id.relativeLayout1).performClick();
		CategoryDetailActivity category = nextInApp(CategoryDetailActivity.class);
		// Two toasts: the recommended list's and the category's first pages both fail.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		pull(special, R.id.lv_releases_more, false);
		waitFor(() -> !refreshing(special.getWindow().getDecorView(), R.id.lv_releases_more));
		// The category screen whose first page failed answers a pull with the last-page toast,
		// without a request.
		assertLastPage(category, R.id.gv_category);
		System.setProperty("bookstore.server", "http://127.0.0.1:" + server.port());
		// Once the server is back, the recommended list asks for its first page again and shows
		// all seven.
		pullUpTo(special, R.id.lv_releases_more, 7);
	}

	@Test
	public void aRecycledCategoryRowWithNoCoversShowsNone() {
		// The second category has an empty "jay" list, so its row has no covers.
		server.add("getcategory.jspx", r -> Map.of("count", "2", "sortList", List.of(
				Map.of("categoryId", "1", "name", "Novels", "totalCount", "1", "jay", List.of(Map.of("contentId", "1", "title", "x"))),
				Map.of("categoryId", "2", "name", "History", "totalCount", "2", "jay", List.of()))));
		MessageActivity store = store();
		waitFor(() -> count(store, R.id.category_lv) == 2);
		// Row 1 is built into row 0's view as convert view; the recycled covers grid must lose row
		// 0's adapter and show none.
		View recycled = rows(store, R.id.category_lv).getView(1, row(store, R.id.category_lv, 0), null);
		assertEquals("History", text(recycled, R.id.category_name));
		assertNull(((AdapterView<?>) recycled.findViewById(R.id.gv)).getAdapter());
	}

	@Test
	public void aShortPublicationDateIsShownWhole() {
		// A four-character date is shown as it is, both in the home grid and in a search row.
		server.data().books.get(0).pubDate = "2015";
		MessageActivity store = store();
		waitFor(() -> count(store, R.id.horizon_gridview) == 6);
		assertEquals("2015", text(row(store, R.id.horizon_gridview, 0), R.id.horizontail_date));
		((EditText) store.findViewById(R.id.main_et_search)).setText("harbour");
		store.findViewById(R.id.btn_mainaSearch).performClick();
		MainSearchDetailActivity search = next(store, MainSearchDetailActivity.class);
		waitFor(() -> count(search, R.id.price_lv) == 1);
		assertEquals("2015", text(row(search, R.id.price_lv, 0), R.id.search_date_content));
	}

	@Test
	public void aSearchPageWithNoListOrNoJsonLeavesTheRows() {
		MessageActivity store = store();
		((EditText) store.findViewById(R.id.main_et_search)).setText("e");
		store.findViewById(R.id.btn_mainaSearch).performClick();
		MainSearchDetailActivity search = next(store, MainSearchDetailActivity.class);
		waitFor(() -> count(search, R.id.price_lv) == 10);
		// This reply has a total but no list: the pull ends and the ten rows stay.
		server.add("search.jspx", r -> Map.of("totalCount", "12"));
		pull(search, R.id.price_lv, false);
		waitFor(() -> !refreshing(search.getWindow().getDecorView(), R.id.price_lv));
		// A non-JSON page gives the Json_parse_error toast and leaves the rows.
		server.add("search.jspx", r -> BookServer.Reply.html("<html>error</html>"));
		pull(search, R.id.price_lv, false);
		waitFor(() -> search.getString(R.string.Json_parse_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(10, count(search, R.id.price_lv));
		pull(search, R.id.price_lv, false); // the page that came as no JSON is asked again
		waitFor(() -> !refreshing(search.getWindow().getDecorView(), R.id.price_lv));
		// The third pull asks for pageNo 3: the page without a list counts as loaded, while the
		// non-JSON one is asked again.
		assertEquals("3", server.lastParams("search.jspx").get("pageNo"));
	}

	@Test
	public void anErrorPageForAnAnswerIsToldOfAndEachScreenStands() {
		MessageActivity store = store();
		waitFor(() -> count(store, R.id.category_lv) == 4 && store.findViewById(R.id.gv_discounted) != null);
		for (String name : new String[] {"bookstore", "getShopDiscountBooks", "freebook", "getcategory", "category", "search", "getAllCmsSites"}) {
			// From here on, every listed endpoint answers with an HTML page instead of JSON.
			server.add(name + ".jspx", r -> BookServer.Reply.html("<html>error</html>"));
		}
		ShadowToast.reset();
		// The home preview pages on: the page that came as an error page is asked again on the next pull.
		for (int i = 0; i < 4; i++) {
			// i/2 picks preview page 0 for i = 0, 1 (free) and page 1 for i = 2, 3 (discounted);
			// the label is tapped before the first discounted pull so that page is shown.
			View v = page(store, R.id.freebook_viewpager, i / 2);
			int id = i < 2 ? R.id.gv_freebook : R.id.gv_discounted;
			if (i == 2) {
				store.findViewById(R.id.tv_discounted).performClick();
			}
			pull(v, id, false);
			waitFor(() -> !refreshing(v, id));
		}
		// Both preview lists ask for page 2 again after their first failed pull.
		assertEquals("2", server.lastParams("freebook.jspx").get("pageNo"));
		assertEquals("2", server.lastParams("getShopDiscountBooks.jspx").get("pageNo"));
		store.findViewById(R.id.rela_special).performClick();
		Activity special = next(store, SpecialMoreActivity.class);
		store.findViewById(R.id.rela_newreleases).performClick();
		Activity releases = next(store, NewReleaseMoreActivity.class);
		store.findViewById(R.id.rela_freebooks).performClick();
		Activity books = next(store, FreeBookActivity.class);
		row(store, R.id.category_lv, 0).findViewById(R.id.relativeLayout1).performClick();
		Activity[] screens = {store, special, releases, books, nextInApp(CategoryDetailActivity.class), store()};
		// The splash is added for the sites request.
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Fourteen error pages: four pulls, three lists, the two book pages, a category, four store tabs and the sites.
		waitFor(() -> ShadowToast.shownToastCount() == 14);
		assertEquals(store.getString(R.string.network_anomaly), ShadowToast.getTextOfLatestToast());
		// The discounted preview keeps its three rows, and no screen finishes on an error page.
		assertEquals(3, count(store, R.id.gv_discounted));
		for (Activity a : screens) {
			assertFalse(a.isFinishing());
		}
	}

	@Test
	public void theOlderSplashReadsTheSitesAndChecksForAnUpdate() {
		// The device qualifier is set to Spanish before the splash is built.
		RuntimeEnvironment.setQualifiers("es"); // a Spanish device saves the Spanish site
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash is done once it has started its next activity; it saves language "es" and
		// site key "3", and its update check sends curLanguage=es.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals("es", SharePrefUtil.getString(splash, "curLanguage", ""));
		assertEquals("3", SharePrefUtil.getString(splash, "_site_key", ""));
		assertEquals("es", server.lastParams("checkUpdate.jspx").get("curLanguage"));
		next(splash, MainTabActivity.class);

		// A newer version (2.0) flagged for update makes the next splash show the update dialog
		// with the served message.
		server.data().setUpdate(2.0, true, "Version 2.0");
		SplashActivity updating = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 2.0", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
		// The served package is not this app: it is refused, not handed to the installer.
		dialog.findViewById(R.id.btn_update).performClick();
		// After the update tap, the failed download toasts Download_failed, and the splash starts
		// no activity.
		waitFor(() -> splash.getString(R.string.Download_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(updating).getNextStartedActivity());
	}
}
