/*
 * Robolectric tests that drive the bookshelf tab, the cloud shelf, its word and category searches
 * and the download list from end to end. They run against the `server` test object and the app's
 * real my_book.db. Helpers seed database rows and files under the app's SD-card root, report a
 * Wi-Fi connection, and send taps, long presses and pull gestures. Each test then uses waitFor to
 * let background work end before it checks grids, lists, toasts, started intents and the database.
 * Holding the lock on server.data() stalls the server, so a test can inspect a download while it
 * is still running. Seeding must come before shelf() or the cloud screen is built, because those
 * screens read the data as they open.
 */
package com.ralritia.books.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralritia.books.AppTestBase;
import com.ralritia.books.R;
import com.ralritia.books.adapter.BookSearchCategoryAdapter;
import com.ralritia.books.adapter.BookShelfSearchContentAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.download.CloudActivity;
import com.ralritia.books.download.LoadActivity;
import com.ralritia.books.download.db.DatabaseConnection;
import com.ralritia.books.download.db.DatabaseHelper;
import com.ralritia.books.download.db.DatabaseValue;
import com.ralritia.books.download.entity.Book;
import com.ralritia.books.download.utils.DownloadTask;
import com.ralritia.books.download.utils.FileEncryptAndDecrypt;
import com.ralritia.books.download.utils.LoadFileUtils;
import com.zalrirex.epubreader.EpubReaderActivity;

import bookserver.Data;

/** The bookshelf: local books, opening and deleting them, the cloud shelf, downloads and cloud search. */
public class ShelfJobsTest extends AppTestBase {
	/**
	 * The title is used as the book name, as part of folder names and in asserted titles. Folders
	 * are named content id plus title, for example "54" + MAPS.
	 */
	private static final String MAPS = "A Short History of Maps";

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Each call builds a new MainTabActivity through its whole lifecycle and selects the shelf
	 * tab. The returned shelf therefore reads the database as it stands at that moment, and rows
	 * seeded afterwards appear only after a reload.
	 */
	private static BookShelfActivity shelf() {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		((RadioButton) tabs.findViewById(R.id.btn_BookShelf)).setChecked(true);
		return (BookShelfActivity) currentTab(tabs);
	}

	private static GridView grid(BookShelfActivity shelf) {
		// gv_bookshelf is the pull-to-refresh wrapper. Touch pulls and visibility checks go to the
		// wrapper, while the adapter and item listeners belong to this inner GridView.
		return ((PullToRefreshGridView) shelf.findViewById(R.id.gv_bookshelf)).getRefreshableView();
	}

	/** Taps a shelf cell; the intent it started, if any. */
	private static Intent tap(BookShelfActivity shelf, int position) {
		GridView grid = grid(shelf);
		// The cell is built fresh by the adapter rather than taken from the laid-out grid. The
		// click still runs the grid's item listener for that position.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		// Returns null when the tap starts nothing and only shows a toast, as happens for a
		// missing file.
		return shadowOf(shelf).getNextStartedActivity();
	}

	/** A row of my_book.db, written as the app writes it. */
	private static void row(String id, String type, String name, String isload, String sdpath, String userId) {
		// The zip URL is passed both as the download link and in a second field. updateBook later
		// finds the row by this URL.
		String zip = "http://library.example/files/book/" + id + ".zip";
		// The content id is id + type, so row("5", "4", ...) gives "54", which is the bookId and
		// folder prefix the tests expect. The tests treat type "4" as epub and "2" as pdf, as the
		// cell badges show.
		new DatabaseConnection(app()).insert("book", DatabaseValue.createContentValues(new Book(zip, id + type, name,
				"http://library.example/files/cover/" + id + ".png", "1.00", zip, "100B", type, "2016-01-01 00:00:00", isload, sdpath, userId)));
	}

	private static List<Book> shelved() {
		// These are the rows the tests count as shelved. By contrast, bookRows counts every row,
		// including ones not yet loaded.
		return new DatabaseConnection(app()).queryLoadBookToList(DatabaseValue.columns_table_book);
	}

	/** All rows of the book table, loaded or not. */
	private static int bookRows() {
		// Reads the whole table, so unloaded rows and duplicates count too. The tests use this to
		// prove that repeated taps or failed downloads insert no extra row. The cursor is closed
		// before the count is returned.
		Cursor rows = new DatabaseHelper(app()).getReadableDatabase().rawQuery("select * from book", null);
		int count = rows.getCount();
		rows.close();
		return count;
	}

	private static File file(String path, String text) throws Exception {
		// The path is relative to the app's SD-card root. mkdirs creates the book's folder chain,
		// for example "54A Short History of Maps/book", and any existing file is overwritten.
		File f = new File(LoadFileUtils.getAppSDCardRootPath() + path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private static void onWifi() {
		// Reports an active, connected Wi-Fi network. Tests that skip this get the app's
		// mobile-data prompt before a download starts.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** User 11 also owns the ten other books, so the cloud shelf has two pages. */
	private void ownsAllBooks() {
		// Takes the same lock that the tests hold to stall the server, so the shelf list is not
		// changed during a request.
		synchronized (server.data()) {
			// Ten more entries on top of the two books user 11 already owns make twelve. The first
			// page shows 10 of them and the second shows 2, as the tests expect.
			for (String id : new String[] { "1", "2", "4", "6", "7", "8", "9", "10", "11", "12" }) {
				Data.ShelfEntry e = new Data.ShelfEntry();
				e.userId = "11";
				e.bookId = id;
				e.time = "2016-02-01 10:00:00";
				server.data().shelf.add(e);
			}
		}
	}

	private static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// The pull-to-refresh list wraps its rows with header and footer views. Unwrapping exposes
		// the book rows, so getView(i) and getCount() refer to books only. Returns null while no
		// adapter is set, and loaded() relies on that.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static ListView cloudList(CloudActivity cloud) {
		return ((PullToRefreshListView) cloud.findViewById(R.id.clude_listView)).getRefreshableView();
	}

	/** The row of the list's book i as the list shows it, after a frame has laid the list out. */
	private static View shownRow(ListView list, int i) {
		// Idling 100 ms lets a layout pass run, so the children match the adapter's latest data.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Converts a book index to a child index. For example, with one header and the first
		// visible position at 0, book 1 is child 2. The row must currently be on screen.
		return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
	}

	private static CheckBox shownBox(ListView list, int i) {
		// The box is looked up again on every call, so it reflects the adapter's redraw after a
		// click rather than a stale view.
		return shownRow(list, i).findViewById(R.id.cb_download);
	}

	private static CloudActivity cloudFrom(BookShelfActivity shelf, int books) {
		shelf.findViewById(R.id.iv_bookshelf_cloud_download).performClick();
		// The click on the cloud icon starts CloudActivity; the shelf must belong to a logged-in
		// user, or LoginActivity starts instead.
		return loaded(next(shelf, CloudActivity.class), books);
	}

	/** The cloud shelf once its first page is shown. */
	private static CloudActivity loaded(CloudActivity cloud, int books) {
		// The count must match exactly. Callers pass the size of the first page: 10 with
		// ownsAllBooks, otherwise 2 for user 11 and 1 for user 12.
		waitFor(() -> rows(cloudList(cloud)) != null && rows(cloudList(cloud)).getCount() == books);
		return cloud;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A finger's pull on a pull-to-refresh view, down (dy > 0) or up, and its release. */
	private static void pull(View view, int dy) {
		// The gesture starts at the view's centre.
		long t = SystemClock.uptimeMillis();
		int x = view.getWidth() / 2;
		int y = view.getHeight() / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten MOVE events of dy/10 each, 10 ms apart. With dy = 600 the finger moves 60 px at a
		// time until it is 600 px down at t+100, then lifts at t+110.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + dy, 0));
		// Runs the refresh listener and any work it posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls the cloud shelf to its end and pulls up there. */
	private static void pullUp(CloudActivity cloud) {
		ListView list = cloudList(cloud);
		list.setSelection(list.getCount() - 2); // the last book; the footer after it takes no selection
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the list out
		// A negative dy drags upward. With the list at its end, this is the pull-up that makes the
		// cloud shelf ask for its next page.
		pull(cloud.findViewById(R.id.clude_listView), -600);
	}

	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the button's listener runs from the main looper
	}

	private static void search(EditText box, String word) {
		// The search starts only on the IME search action, not when the text changes.
		box.setText(word);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void loggedOutTheShelfIsEmptyAndTheCloudAsksForLogin() {
		BookShelfActivity shelf = shelf();
		// rl_root is shown and the grid hidden when the shelf has no books to list.
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.rl_root).getVisibility());
		assertEquals(View.GONE, shelf.findViewById(R.id.gv_bookshelf).getVisibility());
		shelf.findViewById(R.id.iv_bookshelf_cloud_download).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theShelfShowsThisUsersDownloadedBooksOncePerPathAndReloadsOnPullDown() {
		loggedInAs("11");
		// Two identical rows share one path, so they give one cell. Book 3 is not loaded and book
		// 7 belongs to user 12, so the grid shows 2 cells.
		row("5", "4", MAPS, "1", "/x/maps.epub", "11");
		row("5", "4", MAPS, "1", "/x/maps.epub", "11");
		row("9", "2", "The Curious Cell", "1", "/x/cell.pdf", "11");
		row("3", "4", "Roads of Salt", "0", "", "11");
		row("7", "4", "The Clockmakers", "1", "/x/clock.epub", "12");
		BookShelfActivity shelf = shelf();
		GridView grid = grid(shelf);
		assertEquals(2, grid.getAdapter().getCount());
		View epub = grid.getAdapter().getView(0, null, grid);
		View pdf = grid.getAdapter().getView(1, null, grid);
		assertEquals(R.drawable.thatbooks_type_epub, shadowOf(epub.findViewById(R.id.tv_booktype).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.thatbooks_type_pdf, shadowOf(pdf.findViewById(R.id.tv_booktype).getBackground()).getCreatedFromResId());
		ImageView cover = epub.findViewById(R.id.imageView_tou);
		// The cover starts as the placeholder drawable. The wait ends once the image loaded from
		// the cover URL replaces it.
		waitFor(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.common_book_background);

		// Gives book 3 a path by its zip URL. After the pull-down reload it is listed, so the
		// count goes from 2 to 3.
		new DatabaseConnection(app()).updateBook("http://library.example/files/book/3.zip", "/x/salt.epub");
		View pulled = shelf.findViewById(R.id.gv_bookshelf);
		pull(pulled, 600);
		assertEquals(3, grid.getAdapter().getCount());
		TextView label = pulled.findViewById(com.handmark.pulltorefresh.library.R.id.pull_to_refresh_text);
		// Once the refresh has finished, the header label is back to its normal hint.
		assertEquals(shelf.getString(R.string.xlistview_header_hint_normal), label.getText().toString());
	}

	@Test
	public void anEncryptedBookIsDecryptedForTheReaderAPlainOneOpensWhereItIs() throws Exception {
		loggedInAs("11");
		File locked = file("54" + MAPS + "/book/Maps.epub", "the maps epub");
		// Encrypts the file in place with the given key. Opening it must then produce a decrypted
		// copy.
		FileEncryptAndDecrypt.encrypt(locked.getPath(), "FILE_KEY_PLACEHOLDER");
		File plain = file("34Roads of Salt/book/Salt.epub", "the salt epub");
		row("5", "4", MAPS, "1", locked.getPath(), "11");
		row("3", "4", "Roads of Salt", "1", plain.getPath(), "11");
		BookShelfActivity shelf = shelf();

		// Opening the encrypted book produces the decrypted copy in the app's files directory
		// under books/<name>.act. Both the link and localpath extras point at that copy, not at
		// the encrypted file.
		Intent reader = tap(shelf, 0);
		assertEquals(EpubReaderActivity.class.getName(), reader.getComponent().getClassName());
		File copy = new File(shelf.getFilesDir(), "books/" + MAPS + ".act");
		assertEquals(copy.getPath(), reader.getStringExtra("link"));
		assertEquals(copy.getPath(), reader.getStringExtra("localpath"));
		assertEquals("the maps epub", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
		assertEquals("54", reader.getStringExtra("bookId"));
		assertEquals(MAPS, reader.getStringExtra("bookName"));
		assertEquals("1", reader.getStringExtra("tryReadFlag"));
		assertEquals("-1", reader.getStringExtra("per"));
		assertEquals("00000", reader.getStringExtra("sourceFlag"));

		// The unencrypted book is opened from its own path.
		assertEquals(plain.getPath(), tap(shelf, 1).getStringExtra("localpath"));
	}

	@Test
	public void aPdfOpensInTheMuPdfViewerAndAMissingFileIsToldOf() throws Exception {
		loggedInAs("11");
		// The file holds only a PDF header. It is enough for the viewer to start and show its
		// path.
		File pdf = file("92Atlas/book/Atlas.pdf", "%PDF-1.4");
		row("9", "2", "Atlas", "1", pdf.getPath(), "11");
		row("3", "4", "Roads of Salt", "1", "/gone/Salt.epub", "11");
		BookShelfActivity shelf = shelf();
		GridView grid = grid(shelf);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		MuPDFActivity viewer = next(shelf, MuPDFActivity.class);
		// The viewer's first content child is read as a TextView that carries the path it opened.
		TextView named = (TextView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(pdf.getPath(), named.getText().toString());

		// The path /gone/Salt.epub does not exist, so the tap starts nothing and shows the
		// no_readingfile toast.
		assertNull(tap(shelf, 1));
		assertEquals(shelf.getString(R.string.no_readingfile), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLongPressDeletesTheBookAndItsFolder() throws Exception {
		loggedInAs("11");
		File epub = file("54" + MAPS + "/book/Maps.epub", "the maps epub");
		row("5", "4", MAPS, "1", epub.getPath(), "11");
		BookShelfActivity shelf = shelf();
		GridView grid = grid(shelf);
		// Calls the long-click listener directly for position 0, with no view. The confirming
		// dialog it opens is then answered.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(shelf.getString(R.string.success_to_delete), ShadowToast.getTextOfLatestToast());
		assertTrue(shelved().isEmpty());
		// The whole folder named by content id and title is removed, not only the epub inside it.
		assertFalse(new File(LoadFileUtils.getAppSDCardRootPath() + "54" + MAPS).exists());
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.rl_root).getVisibility());
	}

	@Test
	public void theCloudShelfListsMyBooksPagesOnPullUpAndChecksTheDownloadedOne() {
		loggedInAs("11");
		ownsAllBooks();
		// The loaded harbour row is the only one that should show its download box checked on the
		// cloud shelf.
		row("1", "4", "The Silent Harbour", "1", "/x/harbour.epub", "11");
		CloudActivity cloud = cloudFrom(shelf(), 10);
		assertEquals("11", server.lastParams("bookshelf.jspx").get("userId"));
		ListView list = cloudList(cloud);
		for (int i = 0; i < 10; i++) {
			View row = rows(list).getView(i, null, list);
			assertEquals(text(row, R.id.textView_title).equals("The Silent Harbour"), ((CheckBox) row.findViewById(R.id.cb_download)).isChecked());
		}

		// Page 1 held ten of the twelve books, so the pull-up must request page 2 and add two
		// rows.
		pullUp(cloud);
		waitFor(() -> rows(list).getCount() == 12);
		assertEquals("2", server.lastParams("bookshelf.jspx").get("pageNo"));
		View maps = rows(list).getView(11, null, list);
		assertEquals(MAPS, text(maps, R.id.textView_title));
		assertEquals("Laura Bennett", text(maps, R.id.tv_cloud_author));
		assertEquals("2015-12-10", text(maps, R.id.tv_cloud_date));
		// A third pull-up, with every page already loaded, only shows the last-page toast.
		pullUp(cloud);
		assertEquals(cloud.getString(R.string.Has_been_to_the_last_page), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkingABookDownloadsUnzipsEncryptsAndShelvesIt() throws Exception {
		loggedInAs("11");
		onWifi();
		BookShelfActivity shelf = shelf();
		CloudActivity cloud = cloudFrom(shelf, 2);
		ListView list = cloudList(cloud);
		// Without ownsAllBooks, user 11's cloud shelf has two books and MAPS is the second.
		View maps = rows(list).getView(1, null, list);
		assertEquals(MAPS, text(maps, R.id.textView_title));
		maps.findViewById(R.id.cb_download).performClick();
		// The click has already queued the download by the time performClick returns, so the first
		// task can be taken at once.
		DownloadTask task = MainApplication.getInstance().getmDownloadList().getFirst();

		waitFor(() -> grid(shelf).getAdapter() != null && grid(shelf).getAdapter().getCount() == 1);
		String root = LoadFileUtils.getAppSDCardRootPath();
		Book book = shelved().get(0);
		assertEquals("54", book.table_contentId);
		// The stored file name replaces the title's spaces with underscores, inside the content-id
		// folder.
		assertEquals(root + "54" + MAPS + "/book/A_Short_History_of_Maps.epub", book.table_sdpath);
		// The six trailing bytes that readFileLastByte returns must equal the expected marker
		// written during encryption.
		assertEquals("docldm", FileEncryptAndDecrypt.readFileLastByte(book.table_sdpath, 6));
		// The folder named by the bare title no longer exists once the shelf lists the book.
		assertFalse(new File(root + MAPS).exists());
		assertTrue(task.downloadedSize > 0);
		assertEquals(task.fileSize, task.downloadedSize);
		// the finished download also reloads the shelf after a while, under its spinner
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.pb).getVisibility());
		waitFor(() -> shelf.findViewById(R.id.pb).getVisibility() == View.GONE);
	}

	@Test
	public void aPdfBookDownloadsFromTheCloudToTheShelfAndOpensInTheMuPdfViewer() throws Exception {
		// User 12's cloud shelf holds a single book, a PDF, as the badge assertion shows.
		loggedInAs("12");
		onWifi();
		BookShelfActivity shelf = shelf();
		CloudActivity cloud = cloudFrom(shelf, 1);
		ListView list = cloudList(cloud);
		rows(list).getView(0, null, list).findViewById(R.id.cb_download).performClick();
		waitFor(() -> grid(shelf).getAdapter() != null && grid(shelf).getAdapter().getCount() == 1);
		View cell = grid(shelf).getAdapter().getView(0, null, grid(shelf));
		assertEquals(R.drawable.thatbooks_type_pdf, shadowOf(cell.findViewById(R.id.tv_booktype).getBackground()).getCreatedFromResId());
		Intent viewer = tap(shelf, 0);
		assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
		// ISO-8859-1 maps each byte to one char, so the raw file can be compared with the "%PDF-"
		// header.
		assertTrue(new String(Files.readAllBytes(new File(viewer.getStringExtra("readpath")).toPath()), "ISO-8859-1").startsWith("%PDF-"));

		search(cloud.findViewById(R.id.bookshelf_et_search), "cell");
		waitFor(() -> rows(list) instanceof BookShelfSearchContentAdapter);
		// The word search marks the already shelved book as checked.
		assertTrue(((CheckBox) rows(list).getView(0, null, list).findViewById(R.id.cb_download)).isChecked());
	}

	@Test
	public void aBookWithNoFileOrADownloadCancelledOnMobileDataIsLeftUnchecked() {
		loggedInAs("11");
		ownsAllBooks();
		CloudActivity cloud = loaded(Robolectric.buildActivity(CloudActivity.class).setup().get(), 10);
		ListView list = cloudList(cloud);
		// No onWifi has run yet, so the tap raises the confirmation dialog.
		shownBox(list, 1).performClick(); // on mobile data the app asks first
		answer(AlertDialog.BUTTON_NEGATIVE);
		CheckBox kite = shownBox(list, 1);
		assertFalse(kite.isChecked());
		// A cancelled box stays clickable so the book can be asked for again.
		assertTrue(kite.isClickable());

		onWifi();
		shownBox(list, 0).performClick(); // Moon Cat and the Rain has no e-book file
		assertEquals(cloud.getString(R.string.the_book_no_reources), ShadowToast.getTextOfLatestToast());
		CheckBox moon = shownBox(list, 0);
		assertFalse(moon.isChecked());
		assertTrue(moon.isClickable());
		// Neither the cancel nor the book without a file queued a task.
		assertTrue(MainApplication.getInstance().getmDownloadList().isEmpty());
	}

	/** The results of the cloud shelf's category i, on the screen that a tap on it opens. */
	private static ListView category(CloudActivity cloud, int i) {
		// The title icon opens CludPopActivity, and tapping category i there opens
		// CludSearchActivity with that category's books.
		cloud.findViewById(R.id.bookshelf_iv_title_icon).performClick();
		CludPopActivity pop = next(cloud, CludPopActivity.class);
		ListView cats = pop.findViewById(R.id.bookeshlf_category_lv);
		waitFor(() -> cats.getAdapter() != null);
		cats.performItemClick(cats.getAdapter().getView(i, null, cats), i, i);
		ListView list = next(pop, CludSearchActivity.class).findViewById(R.id.clude_listView);
		waitFor(() -> list.getAdapter() instanceof BookSearchCategoryAdapter);
		return list;
	}

	@Test
	public void continueOnMobileDataDownloadsAtOnceFromTheShelfAndBothSearches() {
		loggedInAs("11");
		ownsAllBooks();
		CloudActivity cloud = loaded(Robolectric.buildActivity(CloudActivity.class).setup().get(), 10);
		ListView list = cloudList(cloud);
		// There is no Wi-Fi here, so every download in this test goes through the dialog, and the
		// positive button goes ahead.
		shownBox(list, 1).performClick(); // The Little Red Kite
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shelved().size() == 1);
		CheckBox kite = shownBox(list, 1);
		assertTrue(kite.isChecked());
		// A shelved book's box stays checked and stops taking clicks.
		assertFalse(kite.isClickable());

		search(cloud.findViewById(R.id.bookshelf_et_search), "salt");
		waitFor(() -> rows(list) instanceof BookShelfSearchContentAdapter);
		shownBox(list, 0).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shelved().size() == 2);
		assertTrue(shownBox(list, 0).isChecked());

		// Index 1 is the History category, which lists the maps book.
		ListView history = category(cloud, 1);
		shownBox(history, 0).performClick(); // A Short History of Maps
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shelved().size() == 3);
		assertTrue(shownBox(history, 0).isChecked());
	}

	@Test
	public void inTheSearchesACancelOrABookWithNoFileRedrawsTheBoxUncheckedWithoutAskingAgain() {
		loggedInAs("11");
		ownsAllBooks();
		CloudActivity cloud = loaded(Robolectric.buildActivity(CloudActivity.class).setup().get(), 10);
		ListView list = cloudList(cloud);
		search(cloud.findViewById(R.id.bookshelf_et_search), "maps");
		waitFor(() -> rows(list) instanceof BookShelfSearchContentAdapter);
		shownBox(list, 0).performClick();
		// The dialog is kept so the test can tell later whether a new one appeared.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(shownBox(list, 0).isChecked());
		// assertSame shows the redraw after the cancel opened no new dialog.
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog()); // the redraw asks nothing
		shownBox(list, 0).performClick();
		assertNotSame(asked, ShadowAlertDialog.getLatestAlertDialog()); // a new tap asks again

		onWifi();
		// Wi-Fi is on now, so the tap on the book without a file goes straight to the no-resources
		// toast with no dialog.
		ListView children = category(cloud, 3);
		shownBox(children, 0).performClick(); // Moon Cat and the Rain has no e-book file
		assertEquals(cloud.getString(R.string.the_book_no_reources), ShadowToast.getTextOfLatestToast());
		assertFalse(shownBox(children, 0).isChecked());
		assertTrue(MainApplication.getInstance().getmDownloadList().isEmpty());
	}

	@Test
	public void inTheSearchesASecondTapOnADownloadedBookOnlySaysSo() {
		loggedInAs("11");
		onWifi();
		// Without ownsAllBooks user 11 has two books; the later searches download one book each.
		CloudActivity cloud = loaded(Robolectric.buildActivity(CloudActivity.class).setup().get(), 2);
		ListView list = cloudList(cloud);
		search(cloud.findViewById(R.id.bookshelf_et_search), "salt");
		waitFor(() -> rows(list) instanceof BookShelfSearchContentAdapter);
		// Downloads Roads of Salt from the word search. The category pass then downloads the maps
		// book, so two books are shelved.
		tapTwice(list, 1);
		tapTwice(category(cloud, 1), 2); // A Short History of Maps
	}

	/** Taps the box of the list's first book, lets the download end, and taps the same box again. */
	private static void tapTwice(ListView list, int books) {
		shownBox(list, 0).performClick();
		// Waits until the book is shelved and the task has left the download list, so the next tap
		// finds a finished book.
		waitFor(() -> shelved().size() == books && MainApplication.getInstance().getmDownloadList().isEmpty());
		shownBox(list, 0).performClick();
		assertEquals(app().getString(R.string.You_have_to_download_the_book), ShadowToast.getTextOfLatestToast());
		assertTrue(shownBox(list, 0).isChecked());
		assertTrue(MainApplication.getInstance().getmDownloadList().isEmpty());
		// The second tap inserted no duplicate row.
		assertEquals(books, bookRows());
	}

	@Test
	public void inTheSearchesATapDownloadsOnceAndOnlyTheBookItsRowShows() {
		loggedInAs("11");
		ownsAllBooks();
		onWifi();
		CloudActivity cloud = loaded(Robolectric.buildActivity(CloudActivity.class).setup().get(), 10);
		ListView list = cloudList(cloud);
		// The one-letter word matches all twelve books, and the first page shows ten of them.
		search(cloud.findViewById(R.id.bookshelf_et_search), "e");
		waitFor(() -> rows(list) instanceof BookShelfSearchContentAdapter);
		tapTwiceThenReuse(list, 1, 1); // The Little Red Kite, then Numbers Everywhere in its row
		tapTwiceThenReuse(category(cloud, 1), 0, 2); // The Clockmakers, then Empires of the Sea
	}

	/**
	 * Taps the box of the list's book i twice while its download runs, lets it end, binds the row to the next book as a
	 * scroll does, and taps the box with no network.
	 */
	private void tapTwiceThenReuse(ListView list, int i, int books) {
		// Turned back on at every call because the end of the previous call cleared the network.
		onWifi();
		View row = shownRow(list, i);
		CheckBox box = row.findViewById(R.id.cb_download);
		// Both clicks happen while the server is stalled, so the second click finds the first
		// download still running.
		synchronized (server.data()) { // the server answers nothing meanwhile: the download keeps running
			box.performClick();
			box.performClick();
			// The second click adds no task while the first download runs.
			assertEquals(1, MainApplication.getInstance().getmDownloadList().size());
		}
		waitFor(() -> shelved().size() == books && MainApplication.getInstance().getmDownloadList().isEmpty());
		assertEquals(books, bookRows());

		// Rebinds the same row view to the next book, as list recycling does. The box object kept
		// from before now belongs to that book.
		rows(list).getView(i + 1, row, list);
		// A null active network means no connection at all.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// A tap on the rebound box must act for its new book, which shows the no-network toast and
		// queues nothing.
		box.performClick();
		assertEquals(app().getString(R.string.currently_there_is_no_network_please_link_to_the_network_after_artificial_),
				ShadowToast.getTextOfLatestToast());
		assertTrue(MainApplication.getInstance().getmDownloadList().isEmpty());
		assertEquals(books, bookRows());
	}

	@Test
	public void inTheSearchesATapWhileADownloadedBookIsUnzippedStartsNoOther() {
		loggedInAs("11");
		onWifi();
		// Both downloads have ended and their unzips still run: the rows stand, not loaded, and no task is listed.
		row("3", "4", "Roads of Salt", "0", "", "11");
		row("5", "4", MAPS, "0", "", "11");
		// The cloud shelf is built only after the two rows exist, so it sees them from the start.
		CloudActivity cloud = loaded(Robolectric.buildActivity(CloudActivity.class).setup().get(), 2);
		ListView list = cloudList(cloud);
		search(cloud.findViewById(R.id.bookshelf_et_search), "salt");
		waitFor(() -> rows(list) instanceof BookShelfSearchContentAdapter);
		// Neither this tap nor the one in the category results may queue a task or add a row while
		// the row exists unloaded.
		shownBox(list, 0).performClick();
		shownBox(category(cloud, 1), 0).performClick();
		assertTrue(MainApplication.getInstance().getmDownloadList().isEmpty());
		assertEquals(2, bookRows());
	}

	@Test
	public void aFailedDownloadLeavesNoRowBehind() {
		loggedInAs("11");
		onWifi();
		CloudActivity cloud = loaded(Robolectric.buildActivity(CloudActivity.class).setup().get(), 2);
		// The cloud shelf is already loaded, so only the download request meets the stopped
		// server.
		server.stop(); // the connection is gone before the download starts
		ListView list = cloudList(cloud);
		rows(list).getView(1, null, list).findViewById(R.id.cb_download).performClick();
		waitFor(() -> MainApplication.getInstance().getmDownloadList().isEmpty());
		assertEquals(cloud.getString(R.string.the_book_no_reources), ShadowToast.getTextOfLatestToast());
		// No row is left for the failed download.
		assertEquals(0, bookRows());
	}

	@Test
	public void theDownloadListShowsARunningDownloadThatATapPausesAndResumesAndDropsItWhenDone() {
		loggedInAs("11");
		onWifi();
		CloudActivity cloud = loaded(Robolectric.buildActivity(CloudActivity.class).setup().get(), 2);
		ListView list = cloudList(cloud);
		// Declared final and outside the synchronized block so the lambdas after the block can
		// capture them.
		final DownloadTask task;
		final BookShelfActivity shelf;
		final ListView tasks;
		synchronized (server.data()) { // the server answers nothing meanwhile: the download keeps running
			rows(list).getView(1, null, list).findViewById(R.id.cb_download).performClick();
			task = MainApplication.getInstance().getmDownloadList().getFirst();
			shelf = shelf();
			// tv_number on the shelf counts the queued downloads, which is 1 here.
			assertEquals("1", ((TextView) shelf.findViewById(R.id.tv_number)).getText().toString());
			shelf.findViewById(R.id.iv_bookshelf_download).performClick();
			LoadActivity load = next(shelf, LoadActivity.class);
			tasks = load.findViewById(R.id.lsvTaskCollector);
			assertEquals(MAPS, text(tasks.getChildAt(0), R.id.tv_local_title));
			assertEquals("Laura Bennett", text(tasks.getChildAt(0), R.id.tv_local_author));
			// The first tap changes the task's status to 2 and the second tap, below, changes it
			// to 1; the test name calls these pause and resume.
			tasks.performItemClick(tasks.getChildAt(0), 0, 0);
			assertEquals(2, task.controller.getStatus());
			shadowOf(Looper.getMainLooper()).idle();
			// Progress still reads 0% because the stalled server has sent nothing.
			assertEquals("0%", text(tasks.getChildAt(0), R.id.tv_percent));
		}
		ImageView cover = tasks.getChildAt(0).findViewById(R.id.iv_local_pic); // let it arrive: that lays the rows out anyway
		// The cover load also causes the row layout the tap below relies on.
		waitFor(() -> cover.getDrawable() != null);
		tasks.performItemClick(tasks.getChildAt(0), 0, 0);
		assertEquals(1, task.controller.getStatus());

		waitFor(() -> shelved().size() == 1 && task.currentProgress == 100);
		waitFor(() -> shelf.findViewById(R.id.pb).getVisibility() == View.GONE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the list out
		// The finished task is gone from the download list.
		assertEquals(0, tasks.getChildCount()); // the finished download has left the list
	}

	@Test
	public void aWordSearchOnTheCloudShelfAsksPageOneChecksADownloadedBookAndPagesOnPullUp() {
		loggedInAs("11");
		ownsAllBooks();
		row("5", "4", MAPS, "1", "/x/maps.epub", "11");
		CloudActivity cloud = cloudFrom(shelf(), 10);
		// Loads the shelf's page 2 first, so the word search is shown to start again at page 1.
		pullUp(cloud);
		waitFor(() -> rows(cloudList(cloud)).getCount() == 12);

		search(cloud.findViewById(R.id.bookshelf_et_search), "maps");
		ListView list = cloudList(cloud);
		waitFor(() -> rows(list) instanceof BookShelfSearchContentAdapter);
		assertEquals("1", server.lastParams("searchWordForName.jspx").get("pageNo"));
		assertEquals(1, rows(list).getCount());
		View maps = rows(list).getView(0, null, list);
		assertEquals(MAPS, text(maps, R.id.textView_title));
		// The search result for the already shelved maps book is checked.
		assertTrue(((CheckBox) maps.findViewById(R.id.cb_download)).isChecked());

		search(cloud.findViewById(R.id.bookshelf_et_search), "e"); // all twelve books
		// A new word resets the results to the first page of ten.
		waitFor(() -> rows(list).getCount() == 10);
		pullUp(cloud);
		waitFor(() -> rows(list).getCount() == 12);
		assertEquals("2", server.lastParams("searchWordForName.jspx").get("pageNo"));
		assertEquals("2", server.lastParams("bookshelf.jspx").get("pageNo")); // the shelf, out of sight, is left as it was
		pullUp(cloud);
		assertEquals(cloud.getString(R.string.Has_been_to_the_last_page), ShadowToast.getTextOfLatestToast());
	}

	/** A shelf entry of a book the server lacks: the server fails (500) on the page that holds it. */
	private Data.ShelfEntry breakPage(boolean firstPage) {
		// Book 99 is missing on the server side, so the page that lists it fails with the access
		// error.
		Data.ShelfEntry e = new Data.ShelfEntry();
		e.userId = "11";
		e.bookId = "99";
		synchronized (server.data()) {
			// Entries are listed newest first. Appending makes the broken entry the newest, so it
			// lands on page 1. Inserting at 0 makes it the oldest, so with 13 entries it is the
			// 13th, on page 2.
			server.data().shelf.add(firstPage ? server.data().shelf.size() : 0, e); // the newest comes first
		}
		return e;
	}

	private void repair(Data.ShelfEntry broken) {
		synchronized (server.data()) {
			// Removing the entry lets the same page load again.
			server.data().shelf.remove(broken);
		}
	}

	@Test
	public void aCloudShelfPageThatFailedIsAskedForAgainOnTheNextPull() {
		loggedInAs("11");
		ownsAllBooks();
		Data.ShelfEntry broken = breakPage(true);
		CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
		// The first page failed, so the list has no rows yet and only the access-error toast
		// appears.
		waitFor(() -> cloud.getString(R.string.access_error).equals(ShadowToast.getTextOfLatestToast()));
		repair(broken);
		// After a failed first load, a pull-up asks for page 1 again and its refresh indicator is
		// cleared.
		pullUp(cloud);
		loaded(cloud, 10);
		assertFalse(((PullToRefreshListView) cloud.findViewById(R.id.clude_listView)).isRefreshing());

		broken = breakPage(false);
		int toasts = ShadowToast.shownToastCount();
		// The failed page 2 must not advance the page counter.
		pullUp(cloud);
		waitFor(() -> ShadowToast.shownToastCount() > toasts); // the access error
		repair(broken);
		pullUp(cloud);
		waitFor(() -> rows(cloudList(cloud)).getCount() == 12);
		// The retry asked for page 2 again rather than page 3.
		assertEquals("2", server.lastParams("bookshelf.jspx").get("pageNo"));
	}

	@Test
	public void aCategoryListsItsBooksThatDownloadFromTheResultsAndItsScreenSearchesByWord() {
		loggedInAs("11");
		onWifi();
		CloudActivity cloud = loaded(Robolectric.buildActivity(CloudActivity.class).setup().get(), 2);
		cloud.findViewById(R.id.bookshelf_iv_title_icon).performClick();
		CludPopActivity pop = next(cloud, CludPopActivity.class);
		ListView cats = pop.findViewById(R.id.bookeshlf_category_lv);
		waitFor(() -> cats.getAdapter() != null);
		// The category list is requested with the logged-in user's id.
		assertEquals("11", server.lastParams("searchWordForCat.jspx").get("userId"));
		assertEquals(2, cats.getAdapter().getCount());
		View history = cats.getAdapter().getView(1, null, cats);
		assertEquals("History", text(history, R.id.bookshelf_category_name));
		cats.performItemClick(history, 1, 1);

		CludSearchActivity found = next(pop, CludSearchActivity.class);
		ListView list = found.findViewById(R.id.clude_listView);
		waitFor(() -> list.getAdapter() instanceof BookSearchCategoryAdapter);
		// The History category, at index 1, is requested with catId "2".
		assertEquals("2", server.lastParams("searchWordForCatDetails.jspx").get("catId"));
		assertEquals(1, list.getAdapter().getCount());
		CheckBox box = list.getAdapter().getView(0, null, list).findViewById(R.id.cb_download);
		assertFalse(box.isChecked());
		box.performClick();
		waitFor(() -> shelved().size() == 1);
		assertEquals("54", shelved().get(0).table_contentId);
		assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.cb_download)).isChecked());

		search(found.findViewById(R.id.bookshelf_et_search), "salt");
		waitFor(() -> list.getAdapter() instanceof BookShelfSearchContentAdapter);
		// The word search on the category screen asks for pages of three results.
		assertEquals("3", server.lastParams("searchWordForName.jspx").get("pageSize"));
		assertEquals("Roads of Salt", text(list.getAdapter().getView(0, null, list), R.id.textView_title));
	}
}
