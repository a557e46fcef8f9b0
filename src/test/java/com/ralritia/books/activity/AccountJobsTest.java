/*
 * Drives the account screens under Robolectric against the in-process book server, with the site
 * key and language seeded as the launcher leaves them. Most tests open MainTabActivity, switch to
 * the account tab and reach each screen by clicking its view: next builds the started screen,
 * while started only checks the intent. Server answers arrive on the main looper, so every check
 * that depends on them goes through waitFor. server.add swaps an endpoint's handler to make it
 * throw or return an error page. The seed data's user 11 logs in with the reader account, and user
 * 12 is an account whose email has not been validated yet.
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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.ralritia.books.AppTestBase;
import com.ralritia.books.R;
import com.ralritia.books.utils.SharePrefUtil;
import com.ralritia.books.view.XListView;

import bookserver.BookServer;
import bookserver.Data;

/** The account's jobs: login, register, password, the account tab and the screens it opens. */
public class AccountJobsTest extends AppTestBase {

	/**
	 * The application context, where SharePrefUtil reads and writes the preferences that the
	 * screens share.
	 */
	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** What the launcher stores before the tabs open. */
	@Before
	public void site() {
		// Site key 3 and language es are the values that checkUpdate.jspx is later asserted to
		// receive.
		SharePrefUtil.saveString(app(), "_site_key", "3");
		SharePrefUtil.saveString(app(), "curLanguage", "es");
	}

	/**
	 * Builds the account tab as the tab host would: a new MainTabActivity with the account button
	 * checked, and its current tab built through currentTab.
	 */
	private static MineActivity accountTab() {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		((RadioButton) tabs.findViewById(R.id.btn_Accunt)).setChecked(true);
		return (MineActivity) currentTab(tabs);
	}

	/**
	 * Clicks the view and returns the screen it started, built and resumed through next.
	 */
	private static <T extends Activity> T open(Activity from, int view, Class<T> type) {
		from.findViewById(view).performClick();
		return next(from, type);
	}

	/** The intent of the screen started last, checked to be of the class (the screen itself is not created). */
	private static Intent started(Class<?> type) {
		// The intent is read from the application, so a start from any screen counts.
		// getNextStartedActivity also removes it, so successive calls see the started intents in
		// order.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		// Searches the activity's whole window by id.
		return text(a.getWindow().getDecorView(), id);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static void waitForToast(Context c, int string) {
		// Compares with the string resource's text, so the wait ends only when the latest toast
		// shows exactly that string.
		waitFor(() -> c.getString(string).equals(toast()));
	}

	/** The list's rows, without XListView's header and footer. */
	private static int rows(ListView list) {
		// A list with no adapter yet counts as empty. For example, a count of 12 with one header
		// and one footer gives 10 rows.
		return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int i) {
		// Row i sits at adapter position i plus the header count; the adapter makes the view
		// afresh rather than returning the one shown on screen.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	/** XListView's pull-to-refresh and load-more answer after a second. */
	private static void aSecondLater() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void pullDown(XListView list) {
		// A press at y 100, a move to y 400 and a release make a 300 pixel pull down, followed by
		// a second for the list's refresh to answer.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 400, 0));
		aSecondLater();
	}

	private static void tapLoadMore(XListView list) {
		// The last adapter item is the XListView footer, so clicking it asks for the next page.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		aSecondLater();
	}

	/** From now on the endpoint fails, as when the network is down. */
	private void networkDown(String endpoint) {
		// Every request to the endpoint now throws until the handler is replaced, so the app sees
		// a failed request.
		server.add(endpoint, r -> {
			throw new Exception("down");
		});
	}

	private void errorPage(String endpoint) {
		// The endpoint now answers with an HTML page instead of the JSON that the app parses.
		server.add(endpoint, r -> BookServer.Reply.html("<html>error</html>"));
	}

	/** A load-more that fails, one that gets an error page, then a third one: the page that the third one asks for. */
	private String loadMoreAfterAFailure(XListView list, String endpoint) {
		networkDown(endpoint);
		int toasts = ShadowToast.shownToastCount();
		tapLoadMore(list);
		// Each tap waits for one toast more than the count taken before, that is toasts+1, then +2
		// and +3, so every answer has landed before the next tap.
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		errorPage(endpoint);
		tapLoadMore(list);
		waitFor(() -> ShadowToast.shownToastCount() > toasts + 1);
		tapLoadMore(list);
		waitFor(() -> ShadowToast.shownToastCount() > toasts + 2); // the third is asked and answered (an error page again)
		// A failed load-more must not move the page on: with page 1 shown, the third request still
		// asks for page 2.
		return server.lastParams(endpoint).get("pageNo");
	}

	private static void submitLogin(LoginActivity login, String email, String password) {
		type(login, R.id.et_login_email, email);
		type(login, R.id.et_login_password, password);
		login.findViewById(R.id.login_btn).performClick();
	}

	/** The tab sends a visitor to the login screen; the login's result comes back to the tab. */
	private static void logInFrom(MineActivity mine, boolean remember) {
		// The login screen is the one the tab started for a visitor, not a freshly built one.
		LoginActivity login = next(mine, LoginActivity.class);
		((CheckBox) login.findViewById(R.id.remember_password)).setChecked(remember);
		submitLogin(login, "reader@example.com", "reader123");
		// The login finishes only after the server has accepted it.
		waitFor(login::isFinishing);
		// Robolectric does not pass results between activities, so the login's result code and
		// intent are handed to the tab by hand.
		shadowOf(mine).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	@Test
	public void logInFromTheAccountTabAndRememberMe() {
		MineActivity mine = accountTab();
		logInFrom(mine, true);
		// The login succeeds with the seed user 11, and the tab then shows that user's name in its
		// head view.
		assertEquals(mine.getString(R.string.login_success_), toast());
		assertEquals("11", SharePrefUtil.getString(app(), "userId", ""));
		waitFor(() -> "reader".equals(text(mine, R.id.mine_head_email)));

		// A fresh login screen comes filled with the remembered email and password.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("reader@example.com", text(again, R.id.et_login_email));
		assertEquals("reader123", text(again, R.id.et_login_password));
	}

	@Test
	public void loginChecksWrongPasswordAndAnUnvalidatedEmail() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Empty fields are refused on the device: the error icon and the reminder show, and
		// nothing is sent.
		submitLogin(login, "", "");
		assertEquals(R.drawable.login_icon_error_reminder,
				shadowOf(((ImageView) login.findViewById(R.id.login_mark)).getDrawable()).getCreatedFromResId());
		assertEquals(login.getString(R.string.your_entries_are_incorrect_please_again), text(login, R.id.reminder));
		submitLogin(login, "reader@example.com", "");
		// No login.jspx request was made by either attempt, not even the one with an email but no
		// password.
		assertNull(server.lastParams("login.jspx"));

		submitLogin(login, "reader@example.com", "wrong123");
		// A wrong password gives the error toast, and no user id is stored.
		waitForToast(login, R.string.the_user_name_or_password_error);
		assertEquals("", SharePrefUtil.getString(app(), "userId", ""));

		// Code "3": logged in, and the dialog offers to send the validation mail again.
		submitLogin(login, "newbie@example.com", "newbie123");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(text(dialog.getWindow().getDecorView(), R.id.tv_msg).contains("not validated"));
		assertEquals("12", SharePrefUtil.getString(app(), "userId", ""));
		dialog.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "A validation mail was sent to newbie@example.com.".equals(toast()));
		// The mail lands in the server's outbox. The login's result is code 2, carrying user id 12
		// for the screen that opened it.
		assertEquals("newbie@example.com", server.data().outbox.get(0).to);
		assertEquals(2, shadowOf(login).getResultCode());
		assertEquals("12", shadowOf(login).getResultIntent().getStringExtra(LoginActivity.KEY_USER_ID));
	}

	@Test
	public void anErrorPageAtLoginIsRefusedAndOnlyBackLeavesTheScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An HTML answer to login.jspx is refused like a failed request: the network toast shows
		// and no user id is stored.
		errorPage("login.jspx");
		submitLogin(login, "reader@example.com", "reader123");
		waitForToast(login, R.string.network_anomaly);
		assertEquals("", SharePrefUtil.getString(app(), "userId", ""));

		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// A key other than back is not handled and leaves the screen open.
		assertFalse(login.onKeyDown(volume.getKeyCode(), volume));
		assertFalse(login.isFinishing());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back starts MainTabActivity and finishes the login screen.
		started(MainTabActivity.class);
		assertTrue(login.isFinishing());
	}

	/** The network toast, and the screen stays; the next toast counts anew. */
	private static void networkAnomaly(Activity screen) {
		waitForToast(screen, R.string.network_anomaly);
		assertFalse(screen.isFinishing());
		ShadowToast.reset();
	}

	@Test
	public void anErrorPageOnEachAccountScreenGivesTheNetworkToast() {
		// Every account endpoint answers with an error page, so each screen below shows the
		// network toast instead of its content.
		for (String endpoint : new String[] { "emailValidate.jspx", "information.jspx", "password.jspx", "commentChange.jspx",
				"getWishList.jspx", "myorder.jspx", "orderHistory.jspx" }) {
			errorPage(endpoint);
		}
		loggedInAs("11");
		MineActivity mine = accountTab();
		// The tab's own requests fail first, right when it opens.
		networkAnomaly(mine);
		AccountPwdActivity form = open(mine, R.id.mine_account, AccountPwdActivity.class);
		changePassword(form, "reader123", "newpass1", "newpass1");
		networkAnomaly(form);
		networkAnomaly(open(mine, R.id.mine_mycommentaries, MyCommentariesActivity.class));
		networkAnomaly(open(mine, R.id.mine_mywishlist_value, MyWishListActivity.class));
		MyOrderActivity orders = open(mine, R.id.mine_myorder, MyOrderActivity.class);
		networkAnomaly(orders);
		((RadioButton) orders.findViewById(R.id.my_order_paperbook)).setChecked(true);
		// Switching to paper books sends a new request, which fails with its own toast.
		networkAnomaly(orders);
		OrderHistoryActivity history = open(mine, R.id.mine_orderhistory, OrderHistoryActivity.class);
		networkAnomaly(history);
		((RadioButton) history.findViewById(R.id.order_history_paperbook)).setChecked(true);
		networkAnomaly(history);

		// The login's offer to send the validation mail again.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		submitLogin(login, "newbie@example.com", "newbie123");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
		// The second sending of the validation mail also fails, with the same network toast.
		waitForToast(login, R.string.network_anomaly);
	}

	@Test
	public void registerRefusesMismatchAndATakenEmailThenTheNewAccountLogsIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		RegisterActivity register = open(login, R.id.login_register, RegisterActivity.class);
		type(register, R.id.et_email, "new@example.com");
		type(register, R.id.et_password, "secret1");
		type(register, R.id.et_confirm, "secret2");
		register.findViewById(R.id.register_btn).performClick();
		// A password mismatch shows in the reminder at once, with no request sent.
		assertEquals(register.getString(R.string.the_two_passwords_don_t_match), text(register, R.id.register_reminder));

		type(register, R.id.et_email, "reader@example.com");
		type(register, R.id.et_confirm, "secret1");
		register.findViewById(R.id.register_btn).performClick();
		String taken = register.getString(R.string.email_has_been_registered);
		// A taken email is reported by the server, so the reminder changes only after the answer
		// lands.
		waitFor(() -> taken.equals(text(register, R.id.register_reminder)));

		type(register, R.id.et_email, "new@example.com");
		register.findViewById(R.id.register_btn).performClick();
		// Registering successfully finishes the screen and shows the success toast.
		waitFor(register::isFinishing);
		assertEquals(register.getString(R.string.registered_successfully_), toast());

		// Back on the login screen opened earlier, the new account logs in; its id is looked up in
		// the server's data by email.
		submitLogin(login, "new@example.com", "secret1");
		String id = server.data().userByEmail("new@example.com").id;
		waitFor(() -> id.equals(SharePrefUtil.getString(app(), "userId", "")));
	}

	@Test
	public void forgotPasswordChecksTheEmailAndSendsTheMail() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		FindPasswordActivity find = open(login, R.id.forgot, FindPasswordActivity.class);
		// Three refusals come before success: an empty field, a malformed address, and an address
		// the server does not know.
		find.findViewById(R.id.btn_findpassword_submit).performClick();
		assertEquals(find.getString(R.string.Email_cannot_be_empty), toast());
		type(find, R.id.et_input_email, "reader.example.com");
		find.findViewById(R.id.btn_findpassword_submit).performClick();
		assertEquals(find.getString(R.string.email_illegal), toast());
		type(find, R.id.et_input_email, "nobody@example.com");
		find.findViewById(R.id.btn_findpassword_submit).performClick();
		waitForToast(find, R.string.email_is_not_exist);

		type(find, R.id.et_input_email, "reader@example.com");
		find.findViewById(R.id.btn_findpassword_submit).performClick();
		// A known address finishes this screen and opens the result screen, whose text is awaited
		// before the server's outbox is checked.
		waitFor(find::isFinishing);
		FindPasswordResultActivity result = next(find, FindPasswordResultActivity.class);
		String sent = result.getString(R.string.we_have_sent_a_mail_to_your_email_address_for_you_to_modify_your_password);
		waitFor(() -> sent.equals(text(result, R.id.tv_result)));
		assertEquals("reader@example.com", server.data().outbox.get(0).to);
	}

	@Test
	public void theAccountTabShowsTheUserAndOpensEachScreen() {
		loggedInAs("11");
		MineActivity mine = accountTab();
		waitFor(() -> "reader".equals(text(mine, R.id.mine_head_email)));
		// Both counts come from the seed data: one wish and one comment for user 11.
		assertEquals("1", text(mine, R.id.wishlistcount));
		assertEquals("1", text(mine, R.id.mine_mycommentaries_value));
		// Rows and screens pair by index; mine_settings and settings_iv both open
		// SettingsActivity.
		int[] rows = { R.id.mine_myorder, R.id.mine_orderhistory, R.id.mine_changeaddress, R.id.mine_settings, R.id.settings_iv,
				R.id.mine_account, R.id.mine_mycommentaries, R.id.mine_mywishlist_value };
		Class<?>[] screens = { MyOrderActivity.class, OrderHistoryActivity.class, ChangeAddressActivity.class, SettingsActivity.class,
				SettingsActivity.class, AccountPwdActivity.class, MyCommentariesActivity.class, MyWishListActivity.class };
		for (int i = 0; i < rows.length; i++) {
			// started removes each intent, so every check sees exactly the start caused by this
			// click.
			mine.findViewById(rows[i]).performClick();
			started(screens[i]);
		}
	}

	@Test
	public void anAvatarPickedAfterLoggingInOnTheTabIsUploadedAndShown() throws Exception {
		MineActivity mine = accountTab();
		// Logged in through the tab, so the upload runs with the user id that the login returned.
		logInFrom(mine, false);
		File picture = new File(Environment.getExternalStorageDirectory(), "me.png");
		// A real PNG from the app's drawables is copied to external storage, so the upload carries
		// a valid image.
		Files.copy(Paths.get("src/main/res/drawable/common_headportrait.png"), picture.toPath());
		pickPicture(mine, picture.getPath());
		// Confirming the dialog sends the file, and the server records the stored name, which ends
		// in .png, on user 11.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.upload_btn_ok).performClick();
		waitFor(() -> server.data().user("11").photo != null);
		String photo = server.data().user("11").photo;
		assertTrue(photo.endsWith(".png"));

		// The tab, opened again, gets photoPath from information.jspx and loads the stored image from there.
		String photoPath = "http://127.0.0.1:" + server.port() + "/files/avatar/" + photo;
		accountTab();
		// A bitmap for that path in the image loader's memory cache shows that the tab loaded the
		// stored image.
		waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(photoPath, ImageLoader.getInstance().getMemoryCache()).isEmpty());
	}

	/** Taps the avatar and answers as a gallery does: a content Uri whose DATA column names the picture's file. */
	private static void pickPicture(MineActivity mine, String path) throws Exception {
		mine.findViewById(R.id.mine_head).performClick();
		Intent pick = shadowOf(mine).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The tab asks for content with ACTION_GET_CONTENT, and the answer is this content Uri,
		// which the resolver is set up to resolve.
		Uri uri = Uri.parse("content://gallery/images/7");
		ShadowContentResolver gallery = shadowOf(mine.getContentResolver());
		// A cursor whose only column is DATA at index 0; getString returns the path whatever
		// column is asked.
		gallery.setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String column) { return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1; }
			public String getString(int column) { return path; }
			public void close() { }
		});
		// A null path registers no stream, which is the case of a gallery that gives no file for
		// the picture.
		if (path != null) {
			gallery.registerInputStream(uri, new FileInputStream(path));
		}
		// The result is delivered by hand, since no gallery runs under Robolectric.
		shadowOf(mine).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test
	public void aPictureThatTheGalleryGivesNoPathForIsRefused() throws Exception {
		loggedInAs("11");
		MineActivity mine = accountTab();
		pickPicture(mine, null);
		// With no path, the tab shows the not valid picture dialog.
		assertEquals(mine.getString(R.string.not_valid_picture), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** The password form filled and saved; the toast it shows. */
	private static String changePassword(AccountPwdActivity form, String old, String npassword, String confirm) {
		type(form, R.id.configuration_oldpwd, old);
		type(form, R.id.configuration_newpwd, npassword);
		type(form, R.id.configuration_reenter_newpwd, confirm);
		form.findViewById(R.id.configuration_save).performClick();
		// Returns the latest toast, which may be an earlier one if saving showed none.
		return toast();
	}

	private static void loggedInWithPassword() {
		loggedInAs("11");
		// The stored password, against which the form checks the old one before sending anything.
		SharePrefUtil.saveString(app(), "password", "reader123");
	}

	@Test
	public void changePasswordTwiceInOneLoginAndRememberMeKeepsTheNewOne() {
		MineActivity mine = accountTab();
		logInFrom(mine, true);
		AccountPwdActivity form = open(mine, R.id.mine_account, AccountPwdActivity.class);
		// The change is stored on the server, and the second change then uses the new password as
		// its old one.
		changePassword(form, "reader123", "newpass1", "newpass1");
		waitFor(form::isFinishing);
		assertEquals(form.getString(R.string.password_is_changed), toast());
		assertEquals("newpass1", server.data().user("11").password);

		AccountPwdActivity again = open(mine, R.id.mine_account, AccountPwdActivity.class);
		changePassword(again, "newpass1", "newpass2", "newpass2");
		waitFor(again::isFinishing);
		assertEquals("newpass2", server.data().user("11").password);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With remember me on, the kept password follows each change, so the next login comes
		// filled with the latest one and succeeds.
		assertEquals("newpass2", text(login, R.id.et_login_password));
		login.findViewById(R.id.login_btn).performClick();
		waitForToast(login, R.string.login_success_);
	}

	/** Whether either preferences file holds the text. */
	private static boolean kept(String password) {
		// Searches every value of both files, whatever its key.
		return app().getSharedPreferences("config", Context.MODE_PRIVATE).getAll().containsValue(password)
				|| app().getSharedPreferences(LoginActivity.FILE, Context.MODE_PRIVATE).getAll().containsValue(password);
	}

	@Test
	public void withoutRememberMeNoPasswordIsKeptAndTheServerChecksTheOldOne() {
		LoginActivity remembered = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((CheckBox) remembered.findViewById(R.id.remember_password)).setChecked(true);
		submitLogin(remembered, "reader@example.com", "reader123");
		waitFor(remembered::isFinishing);
		// The next login comes filled in; the user unticks remember me.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((CheckBox) login.findViewById(R.id.remember_password)).setChecked(false);
		// Unticking remember me before logging in must remove the kept password, not just leave it
		// unused.
		login.findViewById(R.id.login_btn).performClick();
		waitFor(login::isFinishing);
		assertFalse(kept("reader123"));

		MineActivity mine = accountTab();
		AccountPwdActivity form = open(mine, R.id.mine_account, AccountPwdActivity.class);
		// With no password kept, the form cannot check the old one itself, so the server does the
		// check and refuses the wrong one.
		changePassword(form, "wrong123", "newpass1", "newpass1");
		waitFor(() -> "password is changed failed".equals(toast()));
		AccountPwdActivity again = open(mine, R.id.mine_account, AccountPwdActivity.class);
		changePassword(again, "reader123", "newpass1", "newpass1");
		waitForToast(again, R.string.password_is_changed);
		assertEquals("newpass1", server.data().user("11").password);
		assertFalse(kept("newpass1"));
	}

	@Test
	public void thePasswordFormsSixChecksInOrder() {
		loggedInWithPassword();
		AccountPwdActivity form = open(accountTab(), R.id.mine_account, AccountPwdActivity.class);
		// Entries and answers pair by index; each row passes one more check than the row before
		// it. For example, the fourth row has the right old password and an empty new one.
		String[][] entries = { { "", "", "" }, { "read", "", "" }, { "reader124", "", "" }, { "reader123", "", "" },
				{ "reader123", "new", "" }, { "reader123", "newpass1", "" }, { "reader123", "newpass1", "new" },
				{ "reader123", "newpass1", "newpass2" } };
		// Three or four characters, as in read and new, fail the six-character minimum.
		int[] answers = { R.string.password_cannot_be_empty, R.string.password_cannot_be_less_than_six,
				R.string.the_original_password_mistake, R.string.the_new_password_cannot_be_empty,
				R.string.password_cannot_be_less_than_six, R.string.confirm_new_password_cannot_be_empty,
				R.string.password_cannot_be_less_than_six, R.string.the_new_password_and_confirm_password_don_t_match };
		for (int i = 0; i < entries.length; i++) {
			assertEquals(form.getString(answers[i]), changePassword(form, entries[i][0], entries[i][1], entries[i][2]));
		}
		// All eight entries are refused before any password.jspx request.
		assertNull(server.lastParams("password.jspx"));
	}

	@Test
	public void myCommentsLoadMoreRefreshAndOpenTheBook() {
		loggedInAs("11");
		MyCommentariesActivity comments = open(accountTab(), R.id.mine_mycommentaries, MyCommentariesActivity.class);
		XListView list = comments.findViewById(R.id.my_commentaries_lv);
		// User 11 has a single comment in the seed data.
		waitFor(() -> rows(list) == 1);
		View first = row(list, 0);
		assertEquals("A calm and beautiful story.", text(first, R.id.commentaries_assess));
		assertEquals("2016-01-02", text(first, R.id.commentaries_date));
		assertEquals("The Silent Harbour", text(first, R.id.commentaries_title));
		// There is only one page, so load-more answers that this is already the last page.
		tapLoadMore(list);
		assertEquals(comments.getString(R.string.Has_been_to_the_last_page), toast());

		synchronized (server.data()) {
			Data.Comment c = new Data.Comment();
			c.id = "43";
			c.bookId = "2";
			c.userId = "11";
			c.text = "Warm.";
			c.score = 5;
			c.time = "2016-04-01 08:00:00";
			server.data().comments.add(c);
		}
		pullDown(list);
		waitFor(() -> rows(list) == 2);
		// After the pull the added comment on book 2 shows first, so its row opens book 2.
		row(list, 0).performClick();
		assertEquals("2", started(BooksDetailsActivity.class).getStringExtra("bookId"));
	}

	@Test
	public void myCommentsRefreshAfterAFirstAnswerWithNoListAndShowAShortTime() {
		loggedInAs("11");
		int[] calls = { 0 };
		// calls counts requests: the first gets totalCount 0 with no list, and every later one
		// gets one comment whose date has no leading zeros.
		server.add("commentChange.jspx", r -> BookServer.Reply.html(calls[0]++ == 0 ? "{\"totalCount\":\"0\"}"
				: "{\"totalCount\":\"1\",\"commentList\":[{\"commentText\":\"Warm.\",\"commentTime\":\"2016-4-1\",\"contentId\":\"2\"}]}"));
		MyCommentariesActivity comments = open(accountTab(), R.id.mine_mycommentaries, MyCommentariesActivity.class);
		XListView list = comments.findViewById(R.id.my_commentaries_lv);
		waitFor(() -> calls[0] == 1);
		letTheAnswersLand(); // the answer with no list comes first, so the pull's is the one asked second
		pullDown(list);
		waitFor(() -> rows(list) == 1);
		// The short date is shown just as the server gave it.
		assertEquals("2016-4-1", text(row(list, 0), R.id.commentaries_date));
	}

	@Test
	public void myCommentsKeepTheirRowsUntilARefreshIsAnsweredAndAfterItFails() {
		loggedInAs("11");
		MyCommentariesActivity comments = open(accountTab(), R.id.mine_mycommentaries, MyCommentariesActivity.class);
		XListView list = comments.findViewById(R.id.my_commentaries_lv);
		waitFor(() -> rows(list) == 1);
		networkDown("commentChange.jspx");
		ShadowToast.reset();
		pullDown(list);
		// The rows stay while the refresh is pending, and still after it fails with the access
		// error toast.
		assertEquals(1, rows(list));
		waitForToast(comments, R.string.access_error);
		assertEquals(1, rows(list));
	}

	/** Ten more wishes of user 11, so that the list has two pages. */
	private void tenMoreWishes() {
		synchronized (server.data()) {
			// Ten books besides the seed wish make eleven: a page of ten and a second page of one.
			for (String book : new String[] { "1", "2", "3", "4", "5", "6", "7", "9", "10", "11" }) {
				Data.Wish w = new Data.Wish();
				w.userId = "11";
				w.bookId = book;
				w.time = "2016-04-01 08:00:00";
				server.data().wishes.add(w);
			}
		}
	}

	@Test
	public void myWishListPagesRefreshesAndOpensTheBook() throws Exception {
		loggedInAs("11");
		tenMoreWishes();
		MyWishListActivity wishes = open(accountTab(), R.id.mine_mywishlist_value, MyWishListActivity.class);
		XListView list = wishes.findViewById(R.id.my_wishlist_lv);
		waitFor(() -> rows(list) == 10);
		// onCreate and onResume each ask for page 1; the second answer is dropped. Let it arrive first.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// Row 0 holds book 11's title, and the same row later opens book 11.
		assertEquals("The Little Red Kite", text(row(list, 0), R.id.commentaries_title));
		tapLoadMore(list);
		waitFor(() -> rows(list) == 11);
		assertEquals("Stars for Beginners", text(row(list, 10), R.id.commentaries_title));
		pullDown(list);
		// A pull reloads page 1 only, so the list is back to ten rows.
		waitFor(() -> rows(list) == 10);
		row(list, 0).performClick();
		assertEquals("11", started(BooksDetailsActivity.class).getStringExtra("bookId"));
	}

	@Test
	public void myWishListHasNoRowTwiceAfterReturningAndAsksAFailedPageAgain() throws Exception {
		loggedInAs("11");
		tenMoreWishes();
		accountTab().findViewById(R.id.mine_mywishlist_value).performClick();
		ActivityController<MyWishListActivity> screen = Robolectric.buildActivity(MyWishListActivity.class, started(MyWishListActivity.class))
				.setup();
		XListView list = screen.get().findViewById(R.id.my_wishlist_lv);
		waitFor(() -> rows(list) == 10);
		Thread.sleep(500); // onResume's page-1 answer too, which is dropped
		tapLoadMore(list);
		waitFor(() -> rows(list) == 11);

		// The user opens a book and comes back: the list starts again at page 1.
		screen.pause().stop().restart().resume();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// Right after resume the eleven old rows remain, until the new page 1 arrives a second
		// later.
		assertEquals(11, rows(list));
		aSecondLater();
		waitFor(() -> rows(list) == 10);

		// With page 1 shown again, the failed loads leave the next request at page 2.
		assertEquals("2", loadMoreAfterAFailure(list, "getWishList.jspx"));
	}

	@Test
	public void myOrdersShowEachOrderAndAnUnpaidOneOpensPayment() {
		loggedInAs("11");
		MyOrderActivity orders = open(accountTab(), R.id.mine_myorder, MyOrderActivity.class);
		waitFor(() -> rows(orders.findViewById(R.id.ebook_lv)) == 1);
		View ebook = row(orders.findViewById(R.id.ebook_lv), 0);
		assertEquals("2015121021", text(ebook, R.id.ordernumber_value));
		assertEquals("A Short History of Maps", text(ebook, R.id.new_silk_road_value));
		assertEquals("$9.99", text(ebook, R.id.total_value));
		assertEquals(orders.getString(R.string.yet_payment), text(ebook, R.id.pending_payment));
		// The e-book order is paid, so its payment button is hidden; the total shows with a dollar
		// sign.
		assertEquals(View.INVISIBLE, ebook.findViewById(R.id.Payment_btn).getVisibility());

		((RadioButton) orders.findViewById(R.id.my_order_paperbook)).setChecked(true);
		waitFor(() -> orders.findViewById(R.id.paperbook_lv) != null && rows(orders.findViewById(R.id.paperbook_lv)) == 1);
		// The paper tab asks myorder.jspx with Type 1.
		assertEquals("1", server.lastParams("myorder.jspx").get("Type"));
		View paper = row(orders.findViewById(R.id.paperbook_lv), 0);
		assertEquals("2016011522", text(paper, R.id.ordernumber_value));
		assertEquals("$20.00", text(paper, R.id.total_value));
		assertEquals(orders.getString(R.string.non_payment), text(paper, R.id.pending_payment));
		paper.findViewById(R.id.Payment_btn).performClick();
		Intent pay = started(OrderListActivity.class);
		assertEquals("22", pay.getStringExtra("orderId"));
		assertEquals("2016011522", pay.getStringExtra("orderNum"));
		// The payment screen gets order id 22 and the total without the dollar sign.
		assertEquals("20.00", pay.getStringExtra("orderTotal"));
		assertEquals("The Curious Cell", pay.getStringExtra("orderItemName"));
	}

	@Test
	public void myPaperOrdersAskAFailedPageAgain() {
		loggedInAs("11");
		synchronized (server.data()) {
			// Ten paper orders of user 11 with ids 90 to 99; with the seed's paper order that
			// makes eleven, a full first page and one more.
			for (int i = 0; i < 10; i++) {
				Data.Order o = new Data.Order();
				o.id = "9" + i;
				o.num = "201602010" + i;
				o.userId = "11";
				o.type = "1";
				o.total = "1.00";
				server.data().orders.add(o);
			}
		}
		MyOrderActivity orders = open(accountTab(), R.id.mine_myorder, MyOrderActivity.class);
		((RadioButton) orders.findViewById(R.id.my_order_paperbook)).setChecked(true);
		waitFor(() -> orders.findViewById(R.id.paperbook_lv) != null && rows(orders.findViewById(R.id.paperbook_lv)) == 10);
		assertEquals("2", loadMoreAfterAFailure(orders.findViewById(R.id.paperbook_lv), "myorder.jspx"));
	}

	@Test
	public void orderHistoryShowsTheFinishedOrders() {
		loggedInAs("11");
		OrderHistoryActivity history = open(accountTab(), R.id.mine_orderhistory, OrderHistoryActivity.class);
		waitFor(() -> rows(history.findViewById(R.id.ebook_lv)) == 1);
		View paid = row(history.findViewById(R.id.ebook_lv), 0);
		assertEquals("2015121021", text(paid, R.id.historyordernumber_value));
		assertEquals(history.getString(R.string.yet_payment), text(paid, R.id.history_pending_payment));
		assertEquals("$9.99", text(paid, R.id.history_total_value));
		assertEquals("PayPal", text(paid, R.id.history_name));

		((RadioButton) history.findViewById(R.id.order_history_paperbook)).setChecked(true);
		waitFor(() -> "1".equals(server.lastParams("orderHistory.jspx").get("Type")));
		waitFor(() -> history.findViewById(R.id.paperbook_lv) != null);
		// The paper list exists but has no rows for this user.
		assertEquals(0, rows(history.findViewById(R.id.paperbook_lv)));
	}

	@Test
	public void settingsToggleVersionAboutClearCacheAndLogOut() throws Exception {
		loggedInAs("11");
		SettingsActivity settings = open(accountTab(), R.id.mine_settings, SettingsActivity.class);
		assertEquals("v1.0", text(settings, R.id.tv_version_name));
		// Each click on the toggle flips ischeck in the preferences.
		settings.findViewById(R.id.account_setup_tb).performClick();
		assertTrue(SharePrefUtil.getBoolean(app(), "ischeck", false));
		settings.findViewById(R.id.account_setup_tb).performClick();
		assertFalse(SharePrefUtil.getBoolean(app(), "ischeck", true));
		AboutUsActivity about = open(settings, R.id.about_us, AboutUsActivity.class);
		assertEquals(about.getString(R.string.aboutus), text(about, R.id.tv_about_us));

		// Something is placed in each spot that clearing the cache empties: the freeread folder,
		// the freeread zip, the external cache dir and the probation preferences.
		File sample = new File(Environment.getExternalStorageDirectory(), "freeread/book/chapter1.html");
		assertTrue(sample.getParentFile().mkdirs() && sample.createNewFile());
		File zip = new File(Environment.getExternalStorageDirectory(), "freeread.zip");
		assertTrue(zip.createNewFile());
		File cached = new File(settings.getExternalCacheDir(), "cover.png");
		assertTrue(cached.createNewFile());
		app().getSharedPreferences("probation", Context.MODE_PRIVATE).edit().putString("51", "{}").commit();
		settings.findViewById(R.id.clear_cache).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.Confirm_clear_the_cache), text(confirm.getWindow().getDecorView(), R.id.tv_message_message));
		confirm.findViewById(R.id.btn_quit_quit).performClick();
		// Quit leaves everything in place; the second click's update button confirms the clearing.
		assertTrue(sample.exists() && zip.exists() && cached.exists());
		settings.findViewById(R.id.clear_cache).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_update_update).performClick();
		assertFalse(sample.exists() || zip.exists() || cached.exists());
		assertTrue(app().getSharedPreferences("probation", Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals(settings.getString(R.string.clean_application_cache), toast());

		settings.findViewById(R.id.settings_make).performClick();
		// Logging out stores an empty userId and opens the login screen.
		assertEquals("", SharePrefUtil.getString(app(), "userId", null));
		started(LoginActivity.class);
	}

	@Test
	public void anUpdateCheckThatTheServerRefusesClosesSettingsWithNoDialog() {
		SettingsActivity settings = open(accountTab(), R.id.mine_settings, SettingsActivity.class);
		networkDown("checkUpdate.jspx");
		settings.findViewById(R.id.update_version).performClick();
		// A failed update check finishes settings without showing any dialog.
		waitFor(settings::isFinishing);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void settingsChecksForUpdateAgainstTheServer() {
		SettingsActivity settings = open(accountTab(), R.id.mine_settings, SettingsActivity.class);
		settings.findViewById(R.id.update_version).performClick();
		// A server version that is not newer gives the already-latest toast.
		waitForToast(settings, R.string.is_already_the_latest_version);
		assertEquals("es", server.lastParams("checkUpdate.jspx").get("curLanguage"));

		server.data().setUpdate(2.0, false, "Version 2.0");
		settings.findViewById(R.id.update_version).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 2.0", text(update.getWindow().getDecorView(), R.id.tv_message_message));
		update.findViewById(R.id.btn_update_update).performClick();
		waitForToast(settings, R.string.Download_failed);
		// The download reaches 100% yet fails, and the progress view stays visible.
		assertEquals(settings.getString(R.string.Download_progress) + "100%", text(settings, R.id.tv_progress));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_progress).getVisibility());
	}
}
