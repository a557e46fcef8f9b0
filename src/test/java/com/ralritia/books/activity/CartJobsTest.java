/*
 * Drives the book app's cart, checkout, PayPal payment and address screens under Robolectric
 * against the BookServer, whose shared Data each test seeds before opening a screen. Helpers add
 * cart rows and a shipping method, open the cart tab as user 11, tap rows and buttons, and wait
 * for asynchronous answers before asserting on views, toasts and the parameters the server last
 * received. Checkout steps chain: checkout leads from the cart to the order page, pick runs one
 * picker and returns a new order page, and placeOrder ends on the order-list page. Because WebView
 * pages do not run here, submit posts the address forms itself over HTTP and then reports the post
 * to the activity.
 */
package com.ralritia.books.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.ralritia.books.AppTestBase;
import com.ralritia.books.R;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;

import bookserver.BookServer;
import bookserver.Data;

/** The cart, the checkout of a paper-book order with its PayPal payment, and the address book. */
public class CartJobsTest extends AppTestBase {

	/**
	 * Adds a cart row for user 11 straight into the server's data. The row id is the product id
	 * with 9 in front, so product 101 gives cart item 9101, the value later expected in the
	 * deleteCartItem and buildOrder parameters. The add holds the Data object's lock, as every
	 * change to the server's lists in this test does.
	 */
	private void inCart(String productId, int count) {
		Data d = server.data();
		synchronized (d) {
			Data.CartItem c = new Data.CartItem();
			c.id = "9" + productId;
			c.userId = "11";
			c.productId = productId;
			c.count = count;
			d.carts.add(c);
		}
	}

	/** A third shipping method, to Spain only. */
	private void shipping(String freight) {
		// Method id 3 with one allowed country. The freight string is stored as given, so 4.35
		// here is what the PayPal test adds to its 29.80 of books to reach 34.15.
		Data.Shipping m = new Data.Shipping();
		m.id = "3";
		m.name = "Night train";
		m.freight = freight;
		m.countries.add("Spain");
		synchronized (server.data()) {
			server.data().shipping.add(m);
		}
	}

	/**
	 * Kept from the latest cartTab call so a test can take the cart through pause, stop, restart
	 * and resume, as when the user leaves the tab and comes back.
	 */
	private ActivityController<ShoppingCartActivity> cartTab;

	private static MainTabActivity tabs(int button) {
		// Builds the main tab activity and runs it through setup, then checks the given radio
		// button to switch to that tab.
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		((RadioButton) tabs.findViewById(button)).setChecked(true);
		return tabs;
	}

	/** The cart tab, started from its tab's intent as the tab host does. */
	private ShoppingCartActivity cartTab() {
		// Takes the intent from the tab host's current tab spec, so the cart starts with whatever
		// that intent carries rather than with a bare intent.
		Intent intent = shadowOf(shadowOf(tabs(R.id.btn_Shopping).getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		cartTab = Robolectric.buildActivity(ShoppingCartActivity.class, intent).setup();
		return cartTab.get();
	}

	/** The cart tab of user 11, once its rows have come. */
	private ShoppingCartActivity cart(int rows) {
		// Logs in before the cart is created. The rows argument is the count the adapter must
		// reach, and the first wait also needs at least one row laid out.
		loggedInAs("11");
		ShoppingCartActivity cart = cartTab();
		ListView lv = cart.findViewById(R.id.shopping_lv);
		waitFor(() -> lv.getChildCount() > 0 && lv.getAdapter().getCount() == rows);
		// a logged-in cart asks twice (onCreate and onStart): let the second answer land before the test acts
		long settled = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > settled);
		return cart;
	}

	private static String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Maps an adapter position to the child view now laid out. After scrolling so that the first
	 * visible position is 3, position 8 is child 5. A position above the first visible one gives a
	 * negative index and so null, which is why tests scroll before asking for a row.
	 */
	private static View row(Activity a, int list, int position) {
		ListView lv = a.findViewById(list);
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Compares against the latest toast only and checks at once, without waiting, so an earlier
	 * toast with the expected text does not count.
	 */
	private static void toast(int text) {
		assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
	}

	/** Waits for the toast that an unusable answer gives, then clears it. */
	private static void networkToast() {
		// Polls until the latest toast is the network-anomaly text. The reset afterwards makes the
		// next call wait for a new toast instead of passing on this one.
		waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.network_anomaly).equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** A key pressed and let go, as the device sends it. */
	private static void key(Activity a, int code) {
		// Both halves of the key press go through the activity, so code that reacts on either the
		// down or the up event sees the key.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** A swipe to the left over the row, and a tap on the delete item that it shows. */
	private static void swipeDelete(ListView lv, View row) {
		// Touches at the row's vertical centre, in the list's coordinates, and drags left from x
		// 250 through 120 to 40 over 100 ms. Every event goes to the list rather than to the row,
		// so the list's own touch handling sees the whole gesture.
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 40, y, 0));
		// The row's second child is the menu that the swipe reveals. It must be visible before its
		// first child, the delete item, is tapped.
		View menu = ((ViewGroup) row).getChildAt(1);
		assertEquals(View.VISIBLE, menu.getVisibility());
		((ViewGroup) menu).getChildAt(0).performClick();
	}

	private static void totalIs(ShoppingCartActivity cart, double total) {
		// Parses the shown total as a float and allows 0.001 either way, because a text such as
		// 42.3 read as a float is not exactly the double 42.30.
		waitFor(() -> Math.abs(Float.parseFloat(text(cart, R.id.shopping_num_price)) - total) < 0.001);
	}

	private static String http(String url, String form) throws Exception {
		// With a null form this is a plain GET. Otherwise the form goes out as a URL-encoded POST
		// body in UTF-8. The whole response is read and returned as UTF-8 text, and an error
		// status makes getInputStream throw, which fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL(HttpClientUtils.toServer(url)).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream os = c.getOutputStream()) {
				os.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/**
	 * The page's part, which Robolectric's WebView does not do: fetches the loaded page, posts its form (hidden fields
	 * and the given ones) to its action and hands the post's URL to the activity's WebViewClient.
	 */
	private static void submit(WebView wb, String action, String fields) throws Exception {
		// The WebView's last loaded URL is fetched again here, so the page must be reachable from
		// the test over plain HTTP.
		String page = shadowOf(wb).getLastLoadedUrl();
		String html = http(page, null);
		assertTrue(html.contains("action=\"" + action + "\""));
		// Matches only hidden inputs written with type, name and value in that order and in double
		// quotes. Each match's value is URL-encoded and appended after the given fields, which the
		// caller must pass already encoded.
		Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
		StringBuilder form = new StringBuilder(fields);
		while (hidden.find()) {
			form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
		}
		// Swaps the page's last path segment for the action, so a page at /app/add.jspx?u=1 posts
		// to /app/ plus the action. The page URL must carry a query: without one, indexOf('?')
		// gives -1 and substring throws.
		String post = page.substring(0, page.substring(0, page.indexOf('?')).lastIndexOf('/') + 1) + action;
		http(post, form.toString());
		// Tells the activity's WebViewClient that the post URL has started loading once the server
		// has already handled the post, so the activity reacts as it would to the real page's
		// submit.
		shadowOf(wb).getWebViewClient().onPageStarted(wb, post, null);
	}

	/** Checks the rows, waits for their total and goes to the order page. */
	private static OrderActivity checkout(ShoppingCartActivity cart, double total, int... rows) {
		// Row numbers are list positions of rows on screen, and each tap toggles that row's check
		// box.
		for (int r : rows) {
			row(cart, R.id.shopping_lv, r).findViewById(R.id.item_account_cb).performClick();
		}
		totalIs(cart, total);
		click(cart, R.id.shopping_accounts);
		return next(cart, OrderActivity.class);
	}

	/** Opens a picker from the order page, taps its row and comes back to a new order page. */
	private static OrderActivity pick(OrderActivity order, int opener, Class<? extends Activity> picker, int list, int back,
			int position) {
		// The picker's list must have more children than the wanted position before its row is
		// tapped. Back then returns to a new order activity, so callers replace their reference
		// with the one returned.
		click(order, opener);
		Activity p = next(order, picker);
		waitFor(() -> ((ListView) p.findViewById(list)).getChildCount() > position);
		row(p, list, position).performClick();
		click(p, back);
		return next(p, OrderActivity.class);
	}

	private static BooksOrderListActivity placeOrder(OrderActivity order) {
		click(order, R.id.information_place_order);
		// The next activity starts only after an asynchronous step, so the test waits for it
		// before taking it.
		waitFor(() -> shadowOf(order).peekNextStartedActivity() != null);
		return next(order, BooksOrderListActivity.class);
	}

	@Test
	public void theCartAsksForLoginListsItsRowsAndASwipeDeletesOne() {
		// Two rows are seeded before the cart opens. With nobody logged in, the cart first asks
		// for login and shows a total of 0.
		inCart("101", 2);
		inCart("102", 1);
		ShoppingCartActivity cart = cartTab();
		ShadowActivity.IntentForResult login = shadowOf(cart).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		waitFor(() -> text(cart, R.id.shopping_num_price).equals("0")); // the empty cart came

		loggedInAs("11");
		// The login result reaches the cart only after user 11 is logged in, and the cart then
		// loads both rows.
		shadowOf(cart).receiveResult(login.intent, 2, new Intent());
		ListView lv = cart.findViewById(R.id.shopping_lv);
		waitFor(() -> lv.getChildCount() == 2);
		View first = lv.getChildAt(0);
		assertEquals("The Silent Harbour", text(first, R.id.item_account_title));
		assertEquals("Elena Ruiz", text(first, R.id.item_account_author));
		assertEquals("14.90", text(first, R.id.item_account_newprice));
		assertEquals("2", text(first, R.id.shopping_count));
		// Checking out with no row checked gives the please-select-book toast.
		click(cart, R.id.shopping_accounts);
		toast(R.string.please_select_Book);

		// Deleting the first row sends its cart item id 9101 and leaves one row on the server and
		// one on screen.
		swipeDelete(lv, first);
		waitFor(() -> lv.getChildCount() == 1 && text(lv.getChildAt(0), R.id.item_account_title).equals("Winter in Seville"));
		assertEquals("9101", server.lastParams("deleteCartItem.jspx").get("cartItem"));
		synchronized (server.data()) {
			assertEquals(1, server.data().carts.size());
		}
	}

	@Test
	public void checkedRowsAndAllAddUpTheTotalAndPlusMinusChangeIt() {
		// Prices traced: product 101 at 14.90 counted twice gives 29.80. Checking 102 at 12.50
		// gives 42.30, and its plus makes 2 × 12.50 for 54.80. The first row's minus then brings
		// it to 14.90 + 25.00 = 39.90.
		inCart("101", 2);
		inCart("102", 1);
		inCart("104", 1);
		ShoppingCartActivity cart = cart(3);
		row(cart, R.id.shopping_lv, 0).findViewById(R.id.item_account_cb).performClick();
		totalIs(cart, 29.80);
		row(cart, R.id.shopping_lv, 1).findViewById(R.id.item_account_cb).performClick();
		totalIs(cart, 42.30);
		row(cart, R.id.shopping_lv, 1).findViewById(R.id.shopping_count_up).performClick();
		assertEquals("2", text(row(cart, R.id.shopping_lv, 1), R.id.shopping_count));
		totalIs(cart, 54.80);
		row(cart, R.id.shopping_lv, 0).findViewById(R.id.shopping_count_down).performClick();
		assertEquals("1", text(row(cart, R.id.shopping_lv, 0), R.id.shopping_count));
		totalIs(cart, 39.90);

		// Three taps on the all button check every row, then clear them, then check them again:
		// 14.90 + 25.00 + 16.00 = 55.90, then 0, then 55.90.
		click(cart, R.id.shopping_all);
		totalIs(cart, 14.90 + 2 * 12.50 + 16.00);
		click(cart, R.id.shopping_all);
		totalIs(cart, 0);
		click(cart, R.id.shopping_all);
		totalIs(cart, 14.90 + 2 * 12.50 + 16.00);
	}

	@Test
	public void plusMinusAndAllCountEveryRowOnceTheListHasScrolled() {
		// Nine products, each counted once, so the list has to scroll to show the last row.
		String[] products = { "101", "102", "104", "105", "106", "108", "109", "111", "112" };
		for (String p : products) {
			inCart(p, 1);
		}
		ShoppingCartActivity cart = cart(9);
		ListView lv = cart.findViewById(R.id.shopping_lv);
		lv.setSelection(8);
		waitFor(() -> lv.getLastVisiblePosition() == 8 && lv.getFirstVisiblePosition() > 0);

		// Plus twice and minus once on the last row leaves it at 2 while the row above stays at 1,
		// so the buttons act on their own row after scrolling.
		row(cart, R.id.shopping_lv, 8).findViewById(R.id.shopping_count_up).performClick();
		row(cart, R.id.shopping_lv, 8).findViewById(R.id.shopping_count_up).performClick();
		row(cart, R.id.shopping_lv, 8).findViewById(R.id.shopping_count_down).performClick();
		assertEquals("Moon Cat and the Rain", text(row(cart, R.id.shopping_lv, 8), R.id.item_account_title));
		assertEquals("2", text(row(cart, R.id.shopping_lv, 8), R.id.shopping_count));
		assertEquals("1", text(row(cart, R.id.shopping_lv, 7), R.id.shopping_count));

		click(cart, R.id.shopping_all); // every row, on screen or not
		// Read without waiting, so the sum must already be shown when the click returns. It
		// includes the last row at count 2.
		assertEquals("145.70", text(cart, R.id.shopping_num_price));
		lv.setSelection(0);
		waitFor(() -> lv.getFirstVisiblePosition() == 0);
		click(cart, R.id.shopping_accounts);
		OrderActivity order = next(cart, OrderActivity.class);
		// The order page shows the total without its trailing zero, so 145.70 becomes $145.7. It
		// lists all nine rows even though the cart was scrolled back to the top.
		assertEquals("$145.7", text(order, R.id.information_price));
		assertEquals(9, ((ListView) order.findViewById(R.id.information_lv)).getAdapter().getCount());
	}

	@Test
	public void theOrderPageAsksForEachChoiceInTurnThenPlacesTheOrder() {
		inCart("101", 1);
		inCart("102", 2);
		ShoppingCartActivity cart = cart(2);
		// One 101 at 14.90 and two 102 at 12.50 make 39.90.
		OrderActivity order = checkout(cart, 39.90, 0, 1);
		assertEquals("$39.9", text(order, R.id.information_price));
		assertEquals(2, ((ListView) order.findViewById(R.id.information_lv)).getAdapter().getCount());

		// Each missing choice is asked for in turn. The address comes first, even when the
		// delivery method is tapped without one, then the shipping method, then the payment
		// method.
		click(order, R.id.information_place_order);
		toast(R.string.please_Choose_shipping_address);
		click(order, R.id.delivery_method);
		toast(R.string.please_choose_shipping_address);
		order = pick(order, R.id.delivert_address, GetAddressActivity.class, R.id.mine_chageaddress_lv,
				R.id.change_address_back, 0);
		assertEquals("Calle Mayor 1, 28013 Madrid", text(order, R.id.information_address_value));
		click(order, R.id.information_place_order);
		toast(R.string.Please_select_shipping_method);
		order = pick(order, R.id.delivery_method, Delivery_MethodActivity.class, R.id.method_lv, R.id.delivery_method_back, 1);
		assertEquals("Express courier", text(order, R.id.information_method_value));
		click(order, R.id.information_place_order);
		toast(R.string.Please_select_payment_method);
		order = pick(order, R.id.patment_method, Payment_MethodActivity.class, R.id.paymethod_lv, R.id.choose_method_back, 0);
		assertEquals("PayPal", text(order, R.id.information_patment_value));

		// The server's order total of 51.90 is the 39.90 of books plus the 12.00 freight shown on
		// the pay page. Placing the order empties the cart on the server.
		BooksOrderListActivity pay = placeOrder(order);
		assertEquals("9101,9102", server.lastParams("buildOrder.jspx").get("cartItemId"));
		assertEquals("1,2", server.lastParams("buildOrder.jspx").get("counts"));
		Data.Order placed;
		synchronized (server.data()) {
			placed = server.data().orders.get(server.data().orders.size() - 1);
			assertEquals("51.90", placed.total);
			assertTrue(server.data().carts.isEmpty());
		}
		assertEquals(placed.num, text(pay, R.id.tv_orderNum));
		assertEquals("The Silent Harbour", text(pay, R.id.tv_product_name));
		assertEquals("$39.9", text(pay, R.id.product_price));
		assertEquals("$12.00", text(pay, R.id.tv_product_yufei));
		assertEquals("$51.90", text(pay, R.id.tv_product_price));
		assertEquals("PayPal", text(pay, R.id.tv_orderPayment));

		// Back on the cart tab, it reloads empty, and checkout asks for a book again.
		cartTab.pause().stop().restart().resume();
		// The cart hides its list once it has reloaded empty.
		waitFor(() -> cart.findViewById(R.id.shopping_lv).getVisibility() == View.GONE);
		click(cart, R.id.shopping_accounts);
		toast(R.string.please_select_Book);
	}

	@Test
	public void theOrderIsPaidOnlyWhenPayPalAnswersPaid() {
		// The choices saved at an earlier order stand in for the pickers.
		SharePrefUtil.saveString(RuntimeEnvironment.getApplication(), "addressId", "31");
		SharePrefUtil.saveString(RuntimeEnvironment.getApplication(), "wayId", "3");
		SharePrefUtil.saveString(RuntimeEnvironment.getApplication(), "paymentId", "1");
		shipping("4.35");
		inCart("111", 1);
		inCart("106", 1);
		BooksOrderListActivity pay = placeOrder(checkout(cart(2), 29.80, 0, 1));
		assertEquals("$34.15", text(pay, R.id.tv_product_price)); // 29.8 + 4.35 in decimals, not in float
		String orderId = pay.getIntent().getStringExtra("orderId");

		// Runs the payment twice on the same order. First PayPal answers not paid and the order's
		// status must stay 1; then it answers paid and the status must become 2.
		for (boolean paid : new boolean[] { false, true }) {
			PaymentActivity.answerPaidForTest(paid);
			click(pay, R.id.btn_okpayment);
			ShadowActivity.IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
			// Writes the payment into a parcel and reads back its first string, which must be the
			// amount sent to PayPal, 34.15.
			Parcel amount = Parcel.obtain();
			started.intent.<PayPalPayment>getParcelableExtra(PaymentActivity.EXTRA_PAYMENT).writeToParcel(amount, 0);
			amount.setDataPosition(0);
			assertEquals("34.15", amount.readString());
			// Runs the PayPal activity from the started intent and hands its result code and
			// result intent back to the pay page.
			PaymentActivity paypal = Robolectric.buildActivity(PaymentActivity.class, started.intent).setup().get();
			shadowOf(pay).receiveResult(started.intent, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
			if (paid) {
				// Only the paid answer waits for the success toast before the status is checked.
				waitFor(() -> "success".equals(ShadowToast.getTextOfLatestToast()));
			}
			synchronized (server.data()) {
				assertEquals(paid ? "2" : "1", server.data().order(orderId).status);
			}
		}
		// The verify call's item number must start with the order id followed by an underscore.
		assertTrue(server.lastParams("androidAppPayPalVerifyPayment.jspx").get("item_number").startsWith(orderId + "_"));
	}

	@Test
	public void anErrorPageInPlaceOfAnAnswerLeavesTheCartAndTheOrderStandingWithTheNetworkToast() {
		// The saved choices let the order page skip its pickers. Each of the six names below then
		// answers with an HTML error page in place of its usual answer.
		for (String[] pref : new String[][] { { "addressId", "31" }, { "wayId", "1" }, { "paymentId", "1" }, { "receiptaddress", "Madrid" } }) {
			SharePrefUtil.saveString(RuntimeEnvironment.getApplication(), pref[0], pref[1]);
		}
		inCart("101", 1);
		inCart("102", 1);
		ShoppingCartActivity cart = cart(2);
		ListView lv = cart.findViewById(R.id.shopping_lv);
		for (String name : new String[] { "deleteCartItem", "mycart", "getShopMemberAddress", "getShippingMothed", "checkDelivery", "buildOrder" }) {
			server.add(name + ".jspx", r -> BookServer.Reply.html("<html><body>Service unavailable</body></html>"));
		}
		// A failed delete and a failed reload both leave the two rows on screen.
		swipeDelete(lv, lv.getChildAt(0));
		networkToast();
		cartTab.pause().stop().restart().resume(); // back on the tab, the cart asks again
		networkToast();
		assertEquals(2, lv.getChildCount());

		OrderActivity order = checkout(cart, 14.90, 0);
		click(order, R.id.delivert_address);
		next(order, GetAddressActivity.class);
		networkToast();
		click(order, R.id.delivery_method);
		next(order, Delivery_MethodActivity.class);
		networkToast();
		click(order, R.id.information_place_order);
		networkToast();
		// With checkDelivery now answering a status map, the network toast that follows must come
		// from another of the calls that still fail.
		server.add("checkDelivery.jspx", r -> Map.of("status", "1"));
		click(order, R.id.information_place_order);
		networkToast();
		// A new address book, opened without the order page, also ends with the network toast.
		Robolectric.buildActivity(ChangeAddressActivity.class).setup();
		networkToast();
	}

	@Test
	public void aShippingChoiceMadeForAnotherAddressOrAnAddressNowGoneIsNotTaken() {
		// Method 3 goes only to Spain, and a French address is added for user 11 beside the one
		// already there.
		shipping("7.00");
		Data.Address france = new Data.Address();
		france.id = "32";
		france.userId = "11";
		france.country = "France";
		france.detailAddress = "1 rue Neuve, Paris";
		synchronized (server.data()) {
			server.data().addresses.add(france);
		}
		inCart("101", 1);
		OrderActivity order = checkout(cart(1), 14.90, 0);
		// Picking address row 0, then method row 2 (Night train), then address row 1 moves the
		// order to the French address.
		order = pick(order, R.id.delivert_address, GetAddressActivity.class, R.id.mine_chageaddress_lv, R.id.change_address_back, 0);
		order = pick(order, R.id.delivery_method, Delivery_MethodActivity.class, R.id.method_lv, R.id.delivery_method_back, 2);
		assertEquals("Night train", text(order, R.id.information_method_value));
		order = pick(order, R.id.delivert_address, GetAddressActivity.class, R.id.mine_chageaddress_lv, R.id.change_address_back, 1);

		// The method list for the French address has one row. Going back without tapping one
		// starts nothing, so the Spain-only method chosen before is not kept.
		click(order, R.id.delivery_method);
		Delivery_MethodActivity methods = next(order, Delivery_MethodActivity.class);
		waitFor(() -> ((ListView) methods.findViewById(R.id.method_lv)).getChildCount() == 1);
		click(methods, R.id.delivery_method_back); // the third method of the old address is not there
		assertNull(shadowOf(methods).getNextStartedActivity());
		row(methods, R.id.method_lv, 0).performClick();
		click(methods, R.id.delivery_method_back);
		order = next(methods, OrderActivity.class);
		assertEquals("Standard post", text(order, R.id.information_method_value));

		synchronized (server.data()) {
			server.data().addresses.remove(france); // deleted away from the order
		}
		// With the French address removed on the server, the list has one row. Going back without
		// a pick gives a toast and starts nothing.
		click(order, R.id.delivert_address);
		GetAddressActivity choose = next(order, GetAddressActivity.class);
		waitFor(() -> ((ListView) choose.findViewById(R.id.mine_chageaddress_lv)).getChildCount() == 1);
		click(choose, R.id.change_address_back); // the second address of before is not there
		toast(R.string.please_select_address);
		assertNull(shadowOf(choose).getNextStartedActivity());
	}

	@Test
	public void withNoAddressTheOrderAddsOneThroughTheAddPage() throws Exception {
		// With an empty address book, the picker shows its add button.
		synchronized (server.data()) {
			server.data().addresses.clear();
		}
		inCart("101", 1);
		OrderActivity order = checkout(cart(1), 14.90, 0);
		click(order, R.id.delivert_address);
		GetAddressActivity choose = next(order, GetAddressActivity.class);
		waitFor(() -> choose.findViewById(R.id.iv_add).getVisibility() == View.VISIBLE);

		click(choose, R.id.iv_add);
		AddChangeAddressActivity add = next(choose, AddChangeAddressActivity.class);
		// Posts the add form with a Portuguese address. The picker page that follows lists it, and
		// going back puts it on the order page while the order keeps its one row.
		submit(add.findViewById(R.id.add_wb), "addShopMemberAddress.jspx",
				"username=Ana&tel=1&country=Portugal&detailAddress=Rua+Nova+2%2C+Lisboa");
		GetAddressActivity again = next(add, GetAddressActivity.class);
		waitFor(() -> ((ListView) again.findViewById(R.id.mine_chageaddress_lv)).getChildCount() == 1);
		assertEquals("Rua Nova 2, Lisboa", text(row(again, R.id.mine_chageaddress_lv, 0), R.id.changeaddress_address));
		click(again, R.id.change_address_back);
		OrderActivity back = next(again, OrderActivity.class);
		assertEquals("Rua Nova 2, Lisboa", text(back, R.id.information_address_value));
		assertEquals(1, ((ListView) back.findViewById(R.id.information_lv)).getAdapter().getCount());
	}

	@Test
	public void theAddressBookAddsAndEditsAddresses() throws Exception {
		loggedInAs("11");
		// Switches the main tabs to the account tab and takes that tab's activity.
		Activity mine = currentTab(tabs(R.id.btn_Accunt));
		click(mine, R.id.mine_changeaddress);
		ChangeAddressActivity book = next(mine, ChangeAddressActivity.class);
		click(book, R.id.change_address_settings);
		AddChangeAddressActivity add = next(book, AddChangeAddressActivity.class);
		key(add, KeyEvent.KEYCODE_VOLUME_DOWN); // only back leaves the page
		assertFalse(add.isFinishing());
		submit(add.findViewById(R.id.add_wb), "addShopMemberAddress.jspx",
				"username=Ana&tel=2&country=France&detailAddress=1+rue+Neuve%2C+Paris");
		ChangeAddressActivity list = next(add, ChangeAddressActivity.class);
		ListView lv = list.findViewById(R.id.mine_chageaddress_lv);
		waitFor(() -> lv.getChildCount() == 2);
		assertEquals("1 rue Neuve, Paris", text(lv.getChildAt(1), R.id.changeaddress_address));

		// Selects the first row before asking to change it. That row is address 31, whose stored
		// text the edit below replaces.
		lv.getChildAt(0).performClick();
		click(list, R.id.mine_changeaddress_change);
		ChangeChangeAddressActivity edit = next(list, ChangeChangeAddressActivity.class);
		key(edit, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(edit.isFinishing());
		submit(edit.findViewById(R.id.wb), "editShopMemberAddress.jspx",
				"username=Reader&tel=3&country=Spain&detailAddress=Calle+Mayor+9%2C+Madrid");
		// Builds a new address list from the edit page's next intent and runs it through setup, so
		// both its onCreate and onResume requests go out.
		ActivityController<ChangeAddressActivity> edited = Robolectric.buildActivity(ChangeAddressActivity.class,
				shadowOf(edit).getNextStartedActivity()).setup();
		ListView rows = edited.get().findViewById(R.id.mine_chageaddress_lv);
		waitFor(() -> rows.getChildCount() == 2);
		letTheAnswersLand(); // the list asks twice (onCreate and onResume): the second answer lands before the addresses go
		assertEquals("Calle Mayor 9, Madrid", text(row(edited.get(), R.id.mine_chageaddress_lv, 0), R.id.changeaddress_address));
		synchronized (server.data()) {
			assertEquals("Calle Mayor 9, Madrid", server.data().address("31").detailAddress);
			server.data().addresses.clear(); // deleted away from this list
		}
		// Pausing and resuming reloads the list, which now comes back empty. Tapping change with
		// nothing listed then asks for an address to be added.
		edited.pause().resume();
		waitFor(() -> rows.getChildCount() == 0);
		click(edited.get(), R.id.mine_changeaddress_change);
		toast(R.string.please_add_address);
	}
}
