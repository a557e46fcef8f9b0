/*
 * Robolectric tests drive the book details page and the pages it opens against the inherited test
 * server, then check both the screen and the server's stored data. Each test opens the page
 * through open, which keeps the newest controller in page so later steps can pause and resume that
 * page to make it load again. The static helpers read views, click after clearing the toast
 * record, and compare the latest toast with a string resource. Where a test needs a known user,
 * loggedInAs runs before open, and server.add overrides are set before the click or resume that
 * sends the request.
 */
package com.ralritia.books.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.ralritia.books.AppTestBase;
import com.ralritia.books.R;
import com.ralritia.books.adapter.BookCommentsAdapter;
import com.ralritia.books.adapter.EmptyCommentsAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.bean.BookProbationData;
import com.ralritia.books.download.db.DatabaseConnection;
import com.ralritia.books.download.db.DatabaseValue;
import com.ralritia.books.download.entity.Book;
import com.ralritia.books.download.utils.DownloadTask;
import com.ralritia.books.download.utils.FileEncryptAndDecrypt;
import com.ralritia.books.download.utils.LoadFileUtils;
import com.ralritia.books.utils.BookProbationUtil;
import com.ralritia.books.utils.SharePrefUtil;
import com.zalrirex.epubreader.EpubReaderActivity;

import bookserver.BookServer;
import bookserver.Data;

/** The book page: details, comments, wish list, cart, buying, free books, downloads, samples. */
public class BookJobsTest extends AppTestBase {
	/**
	 * Controller of the details page opened most recently; each open call replaces it, so
	 * page.pause().resume() always reloads the last page opened, not any earlier one a test still
	 * holds.
	 */
	private ActivityController<BooksDetailsActivity> page;

	/** The book page as every list opens it: an intent with the book's id. */
	private BooksDetailsActivity open(String bookId) {
		// The page finds its book only through the "bookId" extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BooksDetailsActivity.class).putExtra("bookId", bookId);
		// setup runs the whole create, start, resume and visible sequence, so the page has already
		// sent its first requests when this returns.
		page = Robolectric.buildActivity(BooksDetailsActivity.class, intent).setup();
		BooksDetailsActivity a = page.get();
		// A non-empty title means the detail answer was applied, and a set adapter means the
		// comments answer was applied.
		waitFor(() -> text(a, R.id.tv_bookdetail_title).length() > 0 && comments(a) != null);
		letTheAnswersLand(); // the page asks twice (onCreate and onResume): let the second answers land before the test acts
		return a;
	}

	/**
	 * Returns null until the page sets an adapter. Otherwise it unwraps the HeaderViewListAdapter
	 * that ListView puts around an adapter when the list has header or footer views, so callers
	 * get the adapter the page set.
	 */
	private static ListAdapter comments(Activity a) {
		ListAdapter adapter = ((ListView) a.findViewById(R.id.lv_booksdetail)).getAdapter();
		return adapter == null ? null : ((HeaderViewListAdapter) adapter).getWrappedAdapter();
	}

	/**
	 * Builds a new row with no view to reuse and no parent, so the row comes only from the
	 * adapter's data at that position.
	 */
	private static String row(ListAdapter adapter, int position, int id) {
		View row = adapter.getView(position, null, null);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void click(Activity a, int id) {
		// Clearing first means a later waitForToast can only match a toast raised after this
		// click, not a matching one left from an earlier step.
		ShadowToast.reset();
		a.findViewById(id).performClick();
	}

	private static void waitForToast(Context c, int string) {
		// Only the latest toast is compared, so a later toast with other text hides an earlier
		// match.
		waitFor(() -> c.getString(string).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static int starOf(Activity a) {
		// getCreatedFromResId gives the drawable resource the star was loaded from, which tells
		// the plain star from the highlighted one.
		return shadowOf(((ImageView) a.findViewById(R.id.iv_bookdetail_collection)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void viewABookWithItsSectionsAndItsContentPage() {
		loggedInAs("11");
		BooksDetailsActivity a = open("2");
		assertEquals("Winter in Seville", text(a, R.id.tv_bookdetail_title));
		ImageView cover = a.findViewById(R.id.iv_bookcovers);
		waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);
		assertEquals("Marco Diaz", text(a, R.id.tv_book_author));
		assertEquals("2015-09-01", text(a, R.id.tv_book_date));
		assertEquals("Novels", text(a, R.id.tv_book_category));
		// The rating is a float, so it is rounded before being compared with a whole number of
		// stars.
		assertEquals(4, Math.round(((RatingBar) a.findViewById(R.id.rb_show_scorerb_show_score)).getRating()));
		assertTrue(text(a, R.id.mwebview).startsWith("Two strangers share a flat"));
		assertEquals("$12.50", text(a, R.id.tv_bookdetail_paperbook_price));
		assertEquals("$4.99", text(a, R.id.tv_bookdetail_ebook_price));
		TextView original = a.findViewById(R.id.tv_bookdetail_ebook_original_price);
		assertEquals("$7.99", original.getText().toString());
		assertTrue(shown(a, R.id.tv_bookdetail_ebook_original_price));
		// The original price is shown struck through, which is set through the paint flags and not
		// through the text.
		assertTrue((original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertTrue(shown(a, R.id.ll_buy_ebook_statusOne));
		assertFalse(shown(a, R.id.ll_freeget_ebook) || shown(a, R.id.ll_down_ebook));
		assertFalse(shown(a, R.id.ll_audiobook) || shown(a, R.id.ll_pdf));
		assertEquals(R.drawable.navigation_icon_star, starOf(a));
		assertEquals("11", server.lastParams("bookDetail.jspx").get("userId"));
		// Opening book 8 replaces page, but a still refers to the book 2 page, and the content
		// click below uses it.
		BooksDetailsActivity audio = open("8");
		assertTrue(shown(audio, R.id.ll_audiobook));
		assertEquals("9.99", text(audio, R.id.tv_bookdetail_audiobook_price));
		assertFalse(shown(audio, R.id.tv_bookdetail_ebook_original_price));

		click(a, R.id.ll_tobookcontent);
		BookContentDetailsActivity content = next(a, BookContentDetailsActivity.class);
		WebView web = content.findViewById(R.id.webview);
		// Waits until the content page has put its HTML into the WebView, then checks the
		// right-to-left marker, the highlighted heading and a paragraph.
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html.startsWith("<html dir=\"ltr\">"));
		assertTrue(html.contains("color:#F60\">\u3016Orange Trees\u3017</span>"));
		assertTrue(html.contains(">Lucas had never noticed them before.</p>"));
	}

	@Test
	public void theBooksCommentsAndTheEmptyCase() {
		BooksDetailsActivity a = open("1");
		ListAdapter list = comments(a);
		// Book 1 has comments, so the page uses the comment adapter. Book 2 has none and gets an
		// adapter whose only row is hidden.
		assertTrue(list instanceof BookCommentsAdapter);
		assertEquals(1, list.getCount());
		assertEquals("reader", row(list, 0, R.id.tv_comments_username));
		assertEquals("A calm and beautiful story.", row(list, 0, R.id.tv_commentText));
		assertEquals("2016-01-02", row(list, 0, R.id.tv_commentTime));

		BooksDetailsActivity none = open("2");
		ListAdapter empty = comments(none);
		assertTrue(empty instanceof EmptyCommentsAdapter);
		assertEquals(View.GONE, empty.getView(0, null, null).getVisibility());
	}

	@Test
	public void writeAComment() {
		BooksDetailsActivity out = open("2");
		// With no user logged in, the send button starts the login page and does not check the
		// form.
		click(out, R.id.keyboard);
		assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());

		loggedInAs("11");
		BooksDetailsActivity a = open("2");
		RatingBar stars = a.findViewById(R.id.rb_set_score);
		TextView box = a.findViewById(R.id.et_comments_people);
		box.setText("Warm and sad.");
		click(a, R.id.keyboard);
		// The star rating is checked first, so text with no stars set is refused with the
		// missing-star toast.
		waitForToast(a, R.string.the_star_is_null);
		stars.setRating(4);
		// A text of only a space counts as empty, and no comment request is sent for either
		// refused attempt.
		box.setText(" ");
		click(a, R.id.keyboard);
		waitForToast(a, R.string.the_comments_is_null);
		assertNull(server.lastParams("comment.jspx"));

		box.setText("Warm and sad.");
		click(a, R.id.keyboard);
		waitForToast(a, R.string.to_comments_success);
		// After a comment succeeds the list is replaced, the new comment is the first row, and
		// both the text box and the stars are cleared.
		waitFor(() -> comments(a) instanceof BookCommentsAdapter);
		assertEquals("Warm and sad.", row(comments(a), 0, R.id.tv_commentText));
		assertEquals("", box.getText().toString());
		assertEquals(0, Math.round(stars.getRating()));
		// The server's data is locked while its comment list is read.
		synchronized (server.data()) {
			Data.Comment c = server.data().commentsOf("2", "11").get(0);
			assertEquals(4, c.score);
		}
	}

	@Test
	public void toggleTheWishList() {
		loggedInAs("11");
		BooksDetailsActivity a = open("8");
		// Book 8 starts on user 11's wish list, so each click flips it: it is removed first, then
		// added back with operate "add".
		assertEquals(R.drawable.navigation_icon_star_highlighted, starOf(a));

		click(a, R.id.iv_bookdetail_collection);
		waitForToast(a, R.string.delete_success_collect);
		assertEquals(R.drawable.navigation_icon_star, starOf(a));
		assertFalse(server.data().wished("11", "8"));

		click(a, R.id.iv_bookdetail_collection);
		waitForToast(a, R.string.success_to_add_wish_list);
		assertEquals(R.drawable.navigation_icon_star_highlighted, starOf(a));
		assertEquals("8", server.data().wishesOf("11").get(0).bookId);
		assertEquals("add", server.lastParams("addOrDelWishList.jspx").get("operate"));
	}

	@Test
	public void addThePaperBookToTheCartThenLowStock() {
		loggedInAs("11");
		BooksDetailsActivity a = open("1");
		// The count starts at 1, so up, up, down goes 1 to 2 to 3 to 2, and two copies of product
		// 101 go into the cart.
		click(a, R.id.shopping_count_up);
		click(a, R.id.shopping_count_up);
		click(a, R.id.shopping_count_down);
		assertEquals("2", text(a, R.id.shopping_count));
		click(a, R.id.ll_buy_paperbook);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(2, server.data().cartOf("11").get(0).count);
		assertEquals("101", server.data().cartOf("11").get(0).productId);

		// The dialog's cart button opens the main tabs on the shopping tab.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_toshoppingcart).performClick();
		MainTabActivity tabs = nextInApp(MainTabActivity.class);
		assertEquals(MainTabActivity.TAB_SHOPPING, tabs.getTabHost().getCurrentTabTag());

		BooksDetailsActivity low = open("2");
		// Three taps take book 2's count from 1 to 4. The server answers with low stock, and the
		// cart keeps only the book 1 entry added above.
		for (int i = 0; i < 3; i++) {
			click(low, R.id.shopping_count_up);
		}
		click(low, R.id.ll_buy_paperbook);
		waitForToast(low, R.string.low_stocks);
		assertEquals(1, server.data().cartOf("11").size());
	}

	/** Buys book 1 from its page and opens the e-book payment page that it starts. */
	private OrderListActivity orderPageForBookOne() {
		loggedInAs("11");
		BooksDetailsActivity a = open("1");
		click(a, R.id.ll_buy_ebook_statusOne);
		// The buy button starts the order page for a result, so the test waits for that start and
		// then builds the order page itself from the same intent.
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(99, started.requestCode);
		OrderListActivity pay = Robolectric.buildActivity(OrderListActivity.class, started.intent).setup().get();
		assertEquals("The Silent Harbour", text(pay, R.id.tv_product_name));
		assertEquals("$5.99", text(pay, R.id.tv_product_price));
		assertEquals("PayPal", text(pay, R.id.tv_orderPayment));
		// The order number shown must match the order the server stored when the buy request came
		// in.
		assertEquals(server.data().ordersOf("11", "2").get(0).num, text(pay, R.id.tv_orderNum));
		return pay;
	}

	/** Taps pay, runs the PayPal stand-in that it starts and hands its answer back; returns the result code. */
	private static int payWithPayPal(OrderListActivity pay) {
		click(pay, R.id.btn_okpayment);
		// Taking the started intent removes it, so each payWithPayPal call uses the request made
		// by its own click.
		ShadowActivity.IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
		PaymentActivity paypal = Robolectric.buildActivity(PaymentActivity.class, started.intent).setup().get();
		int code = shadowOf(paypal).getResultCode();
		// receiveResult finds the request code from the started intent and passes PayPal's code
		// and data to the order page's onActivityResult.
		shadowOf(pay).receiveResult(started.intent, code, shadowOf(paypal).getResultIntent());
		return code;
	}

	@Test
	public void payPalAnswersUnpaidAndTheOrderStaysUnpaid() {
		OrderListActivity pay = orderPageForBookOne();
		// A cancelled payment sends no verify request, the order keeps status "1", and user 11
		// does not own book 1.
		assertEquals(Activity.RESULT_CANCELED, payWithPayPal(pay));
		assertNull(server.lastParams("androidAppPayPalVerifyPayment.jspx"));
		assertEquals("1", server.data().ordersOf("11", "2").get(0).status);
		assertFalse(server.data().owns("11", "1"));
	}

	@Test
	public void buyAnEbookPaidThroughPayPal() {
		OrderListActivity pay = orderPageForBookOne();
		// Set before paying so the PayPal page finishes with RESULT_OK.
		PaymentActivity.answerPaidForTest(true);
		assertEquals(Activity.RESULT_OK, payWithPayPal(pay));
		waitFor(() -> "success".equals(ShadowToast.getTextOfLatestToast()));
		Data.Order order = server.data().ordersOf("11", "2").get(0);
		// The verify request names the order as its id, an underscore, then its number.
		assertEquals(order.id + "_" + order.num, server.lastParams("androidAppPayPalVerifyPayment.jspx").get("item_number"));
		assertEquals("2", order.status);
		assertTrue(server.data().owns("11", "1"));

		// page is still the book 1 page from orderPageForBookOne, and reloading it swaps the buy
		// button for the download button.
		page.pause().resume();
		waitFor(() -> shown(page.get(), R.id.ll_down_ebook));
		assertFalse(shown(page.get(), R.id.ll_buy_ebook_statusOne));
	}

	@Test
	public void getAFreeEbook() {
		loggedInAs("11");
		BooksDetailsActivity a = open("7");
		// A price of $0.00 shows the free-get button in place of buy. Taking the book makes user
		// 11 its owner, and the download button replaces the free-get button.
		assertEquals("$0.00", text(a, R.id.tv_bookdetail_ebook_price));
		assertTrue(shown(a, R.id.ll_freeget_ebook));
		click(a, R.id.ll_freeget_ebook);
		waitFor(() -> shown(a, R.id.ll_down_ebook));
		assertFalse(shown(a, R.id.ll_freeget_ebook));
		assertTrue(server.data().owns("11", "7"));
	}

	@Test
	public void downloadAnOwnedEbookIntoTheLocalDbAndTheShelf() throws Exception {
		loggedInAs("11");
		BooksDetailsActivity a = open("5");
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be put back after no network is simulated.
		NetworkInfo mobile = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		click(a, R.id.ll_down_ebook);
		waitForToast(a, R.string.currently_there_is_no_network_please_link_to_the_network_after_artificial_);

		shadowOf(cm).setActiveNetworkInfo(mobile); // mobile data without ischeck: the app asks first
		click(a, R.id.ll_down_ebook);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.the_current_state_is_not_wifi_network_whether_to_download_), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !ask.isShowing());
		// Refusing the mobile-data dialog queues no download.
		assertTrue(MainApplication.getInstance().getmDownloadList().isEmpty());

		SharePrefUtil.saveBoolean(a, "ischeck", true); // with ischeck it downloads at once
		click(a, R.id.ll_down_ebook);
		// The queued task is taken right away because the app removes it from the list when the
		// download ends.
		DownloadTask task = MainApplication.getInstance().getmDownloadList().getFirst();
		// The app's broadcast marks the end of the download, after which the file size and the
		// database row are checked.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> LoadFileUtils.BROADCAST_NAME.equals(i.getAction())));
		assertEquals(server.files().bookZipSize("5"), task.fileSize);
		assertTrue(MainApplication.getInstance().getmDownloadList().isEmpty());

		List<Book> books = new DatabaseConnection(a).queryLoadBookToList(DatabaseValue.columns_table_book);
		assertEquals(1, books.size());
		Book book = books.get(0);
		assertEquals("54", book.table_contentId);
		assertEquals("1", book.table_isload);
		// The book is stored under its content id joined to its title, with the epub named after
		// the title.
		assertTrue(book.table_sdpath.endsWith("/00book/54A Short History of Maps/book/A_Short_History_of_Maps.epub"));
		// The stored file must end with a fixed six-byte marker, and no unpacked title folder may
		// be left in the app's root folder.
		assertEquals("docldm", FileEncryptAndDecrypt.readFileLastByte(book.table_sdpath, 6));
		assertFalse(new File(LoadFileUtils.getAppSDCardRootPath(), "A Short History of Maps").exists());

		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		PullToRefreshGridView grid = shelf.findViewById(R.id.gv_bookshelf);
		assertEquals(1, grid.getRefreshableView().getAdapter().getCount());

		// Opening the same book again and tapping download gives the already-downloaded toast,
		// with no second download.
		BooksDetailsActivity again = open("5");
		click(again, R.id.ll_down_ebook);
		waitForToast(again, R.string.You_have_to_download_the_book);
	}

	@Test
	public void readASampleThenItsRecordedCopy() {
		BooksDetailsActivity a = open("1");
		// No user is logged in, yet the sample is still downloaded and opened in the reader.
		click(a, R.id.tv_freeRead);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent reader = shadowOf(a).getNextStartedActivity();
		assertEquals(EpubReaderActivity.class.getName(), reader.getComponent().getClassName());
		String path = reader.getStringExtra("localpath");
		assertTrue(path.endsWith("/freeread/book/14/book/The_Silent_Harbour.epub"));
		assertTrue(new File(path).isFile());
		assertEquals(path, reader.getStringExtra("link"));
		assertEquals("1", reader.getStringExtra("bookId"));
		assertEquals("The Silent Harbour", reader.getStringExtra("bookName"));
		// The reader gets the sample flag "1", progress "-1" and source "00", and the saved path
		// is passed as both localpath and link.
		assertEquals("1", reader.getStringExtra("tryReadFlag"));
		assertEquals("-1", reader.getStringExtra("per"));
		assertEquals("00", reader.getStringExtra("sourceFlag"));
		TextView progress = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_progress_detail);
		// The progress dialog ends at 100 percent, and the path is saved under the same key that
		// appears in the sample path.
		assertEquals(a.getString(R.string.Download_progress) + "100%", progress.getText().toString());
		BookProbationData saved = BookProbationUtil.obtionBookProbation("14");
		assertEquals(path, saved.getBookPath());

		click(a, R.id.tv_freeRead); // the recorded copy opens at once, with no request
		assertEquals(path, shadowOf(a).getNextStartedActivity().getStringExtra("localpath"));
	}

	@Test
	public void aBookWithNoFileAndNoSample() {
		// Adding a shelf entry makes user 11 own book 4. The data is locked while the list
		// changes.
		synchronized (server.data()) {
			Data.ShelfEntry owned = new Data.ShelfEntry();
			owned.userId = "11";
			owned.bookId = "4";
			server.data().shelf.add(owned);
		}
		loggedInAs("11");
		BooksDetailsActivity a = open("4");
		click(a, R.id.ll_down_ebook);
		// Book 4 has neither a download file nor a sample, so each tap gives its own toast and
		// starts nothing.
		waitForToast(a, R.string.the_book_no_reources);
		click(a, R.id.tv_freeRead);
		waitForToast(a, R.string.no_probation_files);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aFailedSampleDownloadClosesItsDialogAndTheLinkWorksAgain() {
		// The sample answer points at a file the server does not have, so the download fails.
		server.add("readSample.jspx", r -> Map.of("code", "1", "path", r.base() + "/files/missing.zip", "bookSize", "100B", "bookType", "4"));
		BooksDetailsActivity a = open("1");
		click(a, R.id.tv_freeRead);
		waitForToast(a, R.string.Download_failed);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// After a failure the dialog is closed and the link can be tapped again.
		assertTrue(a.findViewById(R.id.tv_freeRead).isClickable());
	}

	@Test
	public void anEmptyAnswerOrAnErrorPageLeavesThePagesStandingWithTheNetworkToast() {
		loggedInAs("11");
		BooksDetailsActivity free = open("7");
		BooksDetailsActivity a = open("1");
		// A detail answer with an empty list leaves the title already shown.
		server.add("bookDetail.jspx", r -> Map.of("content", List.of())); // no book in the answer
		page.pause().resume();
		letTheAnswersLand();
		assertEquals("The Silent Harbour", text(a, R.id.tv_bookdetail_title));

		// Each of these endpoints now answers with an HTML error page and not the expected data.
		for (String name : new String[] { "addcart", "eBookBuildOrder", "readSample", "freeGet", "bookDetail", "commentforbook", "commentChange" }) {
			server.add(name + ".jspx", r -> BookServer.Reply.html("<html><body>Service unavailable</body></html>"));
		}
		for (int button : new int[] { R.id.ll_buy_paperbook, R.id.ll_buy_ebook_statusOne, R.id.tv_freeRead }) {
			click(a, button);
			waitForToast(a, R.string.network_anomaly);
		}
		click(free, R.id.ll_freeget_ebook);
		// The string is only looked up through a, so this matches the toast raised by the free
		// page.
		waitForToast(a, R.string.network_anomaly);
		ShadowToast.reset();
		// Both the detail request and the comments request get the error page, and the page keeps
		// its earlier title.
		page.pause().resume(); // the page and its comments ask again
		waitForToast(a, R.string.network_anomaly);
		letTheAnswersLand();
		assertEquals("The Silent Harbour", text(a, R.id.tv_bookdetail_title));

		// The content page and a comments page built directly also show the network toast.
		click(a, R.id.ll_tobookcontent);
		next(a, BookContentDetailsActivity.class);
		waitForToast(a, R.string.network_anomaly);
		ShadowToast.reset();
		Intent comments = new Intent(a, BookCommentsActivity.class).putExtra("contentId", "1");
		Robolectric.buildActivity(BookCommentsActivity.class, comments).setup();
		waitForToast(a, R.string.network_anomaly);
	}

	@Test
	public void theCommentsPageByContentId() {
		// The comments page loads by content id alone, here giving one comment for content 8.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookCommentsActivity.class).putExtra("contentId", "8");
		BookCommentsActivity a = Robolectric.buildActivity(BookCommentsActivity.class, intent).setup().get();
		ListView list = a.findViewById(R.id.lv_comments);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("newbie", row(list.getAdapter(), 0, R.id.tv_comments_username));
		assertEquals("Clear and friendly, good for a first look at the sky.", row(list.getAdapter(), 0, R.id.tv_commentText));
	}
}
