/*
 * Drives the launcher activity under Robolectric against the in-process book server that
 * AppTestBase starts for each test. Each test builds the splash, then moves the main looper's
 * clock on with splashDelay so the splash's delayed step runs, and checks what followed. It covers
 * the first-run folder cleanup and its flag, the checkUpdate.jspx request and its parameters, the
 * start of MainTabActivity, and which screen each tab button shows. Other cases cover a splash
 * finished before its delay, an unreachable server, and the forced and optional update dialogs,
 * whose download ends in a failure toast.
 */
package com.fenberex.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.ralritia.books.AppTestBase;
import com.ralritia.books.activity.BookShelfActivity;
import com.ralritia.books.activity.MainTabActivity;
import com.ralritia.books.activity.MessageActivity;
import com.ralritia.books.activity.MineActivity;
import com.ralritia.books.activity.ShoppingCartActivity;
import com.ralritia.books.utils.SharePrefUtil;

/** The start job: the launcher's splash, its first-run cleanup, the update check and the main tabs. */
public class StartJobTest extends AppTestBase {

	/**
	 * Advances the main looper's clock by three seconds and runs every task that falls due by
	 * then; the tests count on this span to include the splash's delayed step.
	 */
	private static void splashDelay() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	@Test
	public void firstRunCleansUpChecksForUpdateAndOpensTheFourTabs() throws Exception {
		// A folder named 00book with a subfolder in it, on the external storage that AppTestBase
		// marks as mounted; the first run must remove it entirely.
		File books = new File(Environment.getExternalStorageDirectory(), "00book");
		assertTrue(new File(books, "old").mkdirs());
		// setup takes the splash through create, start and resume, so its delayed step is
		// scheduled from here on.
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView logo = splash.findViewById(R.id.iv_splash_logo);
		// The logo is checked by the drawable resource it was created from, not by comparing
		// pixels.
		assertEquals(R.drawable.logo_thatbooks_es, shadowOf(logo.getDrawable()).getCreatedFromResId());

		splashDelay();
		// Right after the delay the folder is gone and isFirstIn is stored as false, so a later
		// start skips the cleanup.
		assertFalse(books.exists());
		assertFalse(SharePrefUtil.getBoolean(splash, "isFirstIn", true));
		// The update check answers on the main looper, so waitFor keeps idling it until the splash
		// has started something.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		// The parameters the update check sent, read from the last checkUpdate.jspx request:
		// language es, site key 3 and type 1.
		assertEquals("es", server.lastParams("checkUpdate.jspx").get("curLanguage"));
		assertEquals("3", server.lastParams("checkUpdate.jspx").get("_site_key"));
		assertEquals("1", server.lastParams("checkUpdate.jspx").get("type"));

		// next checks that the started intent names MainTabActivity and builds it. The first tab
		// shown is MessageActivity, the same screen the store button selects further down.
		MainTabActivity tabs = next(splash, MainTabActivity.class);
		assertTrue(currentTab(tabs) instanceof MessageActivity);
		((RadioButton) tabs.findViewById(R.id.btn_BookShelf)).setChecked(true);
		// Each checked radio button switches the host's current tab; currentTab builds that tab's
		// screen from its intent.
		assertTrue(currentTab(tabs) instanceof BookShelfActivity);
		((RadioButton) tabs.findViewById(R.id.btn_Shopping)).setChecked(true);
		assertTrue(currentTab(tabs) instanceof ShoppingCartActivity);
		((RadioButton) tabs.findViewById(R.id.btn_Accunt)).setChecked(true);
		assertTrue(currentTab(tabs) instanceof MineActivity);
		((RadioButton) tabs.findViewById(R.id.btn_BookStore)).setChecked(true);
		// Returning to the store button shows MessageActivity again, confirming that the store
		// button and the first tab lead to the same screen.
		assertTrue(currentTab(tabs) instanceof MessageActivity);

		// Keys reach the tab frame's views: Enter on the focused account button opens that tab.
		RadioButton account = tabs.findViewById(R.id.btn_Accunt);
		// In touch mode only views that are focusable in touch mode can take focus, so without
		// this requestFocus would not move focus and Enter would not reach the button.
		account.setFocusableInTouchMode(true);
		account.requestFocus();
		// A down and an up event together make one Enter press on the focused button.
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertTrue(currentTab(tabs) instanceof MineActivity);
	}

	@Test
	public void aSplashLeftBeforeItsDelayOpensNothing() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null); // offline the splash would open the tabs at once
		ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();
		// The splash is finished before its delay ends, and its lifecycle is then run down to
		// destroy.
		splash.get().finish();
		splash.pause().stop().destroy();
		// The delay passes only after destroy; with no intent started, the splash's step did not
		// go on to open the tabs.
		splashDelay();
		assertNull(shadowOf(splash.get()).peekNextStartedActivity());
	}

	@Test
	public void anUnreachableUpdateCheckStillOpensTheTabs() {
		// With the server stopped, the update request fails, and the splash must still move on to
		// the tabs.
		server.stop();
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		splashDelay();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		next(splash, MainTabActivity.class);
	}

	@Test
	public void aNewerVersionOffersTheUpdateAndAForeignApkIsRefused() {
		// isFirstIn is stored as false, so this start takes the path of a later run without the
		// first-run cleanup.
		SharePrefUtil.saveBoolean(RuntimeEnvironment.getApplication(), "isFirstIn", false);
		// Version 2.0 with forceUpdate true is newer than the app's v1.0, so the splash shows the
		// forced update dialog carrying the message text.
		server.data().setUpdate(2.0, true, "Version 2.0");
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		splashDelay();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 2.0", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());

		// Starting the download runs the progress up to 100%, yet the result is the failure toast
		// and no esupdate.apk is left in the external files dir.
		dialog.findViewById(R.id.btn_update).performClick();
		String failed = splash.getString(R.string.Download_failed);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		TextView progress = splash.findViewById(R.id.tv_progress);
		assertEquals(splash.getString(R.string.Download_progress) + "100%", progress.getText().toString());
		assertFalse(new File(splash.getExternalFilesDir(null), "esupdate.apk").exists());

		// The splash starts over; without forceUpdate the other dialog comes, and quitting it opens the tabs.
		server.data().setUpdate(2.0, false, "Version 2.0");
		splashDelay();
		// Waits for a dialog other than the forced one, which is the optional dialog with a quit
		// button.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
		// Quitting the optional update lets the splash continue to the tabs as a normal start
		// would.
		optional.findViewById(R.id.btn_quit_quit).performClick();
		next(splash, MainTabActivity.class);
	}
}
