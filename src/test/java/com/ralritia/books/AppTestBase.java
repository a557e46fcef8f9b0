package com.ralritia.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import bookserver.BookServer;

/**
 * Runs the app's own classes under Robolectric against the stand-in server (stubs/server), started
 * in-process for each test and named to the app by the bookstore.server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected BookServer server;

	@Before
	public void startServer() throws Exception {
		server = BookServer.start(0);
		System.setProperty("bookstore.server", "http://127.0.0.1:" + server.port());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("bookstore.server");
	}

	/** Runs the main looper (where network answers arrive) until the condition holds, at most 10 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the answers on their way land; a crash in their handling fails the test. */
	protected static void letTheAnswersLand() {
		long settled = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > settled);
	}

	/** The next activity that the given one started, checked to be of the class, and created. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next activity started anywhere in the app, checked to be of the class, and created. */
	protected static <T extends Activity> T nextInApp(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * The screen of the tab host's current tab, created from the tab's intent as the host does (Robolectric's
	 * TabHost keeps the tabs' intents without starting them).
	 */
	protected static Activity currentTab(TabActivity tabs) {
		Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Logs a user of the seed data in, as LoginActivity leaves it. */
	protected static void loggedInAs(String userId) {
		com.ralritia.books.utils.SharePrefUtil.saveString(RuntimeEnvironment.getApplication(), "userId", userId);
	}
}
