/*
 * Drives EpubReaderActivity under Robolectric through what a reader does: paging by taps and
 * swipes, the menus, the contents and bookmarks screen, the font, theme, brightness and progress
 * popups, and keeping the place across a close. Each test builds a small EPUB with write, starts
 * the reader with open, and reads the pager, the book and the popups from private fields by
 * reflection. Touches go to the pager, and frames then steps its scroll by hand. shown reads the
 * title and page number of the page in view. The lines, language and titled fields carry the
 * book's shape from write to reopen, which rebuilds the book after the close deletes it.
 */
package com.zalrirex.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.ralritia.books.AppTestBase;
import com.ralritia.books.R;
import com.ralritia.books.utils.SharePrefUtil;

/**
 * The EPUB reader's jobs, on a book opened as the shelf ("00000") or the book page's sample ("00") opens it.
 * Robolectric's WebView runs no script, so PageContentView counts each chapter's pages from its text and the
 * layout (320x470 px here; at the default size 18 a page holds 15 one-line paragraphs).
 */
public class ReaderJobsTest extends AppTestBase {
	/**
	 * Passed as both link and localpath; write and the sample test both write the book here.
	 */
	private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/Test.act");
	private ActivityController<EpubReaderActivity> controller;
	private EpubReaderActivity reader;
	private BookViewPager pager;
	private EpubBook book;
	/**
	 * Kept so that reopen can rebuild the same book.
	 */
	private int[] lines;
	private String language = "en";
	private int titled = Integer.MAX_VALUE; // chapters after this one have no NCX point, so no title of their own

	@Test
	public void opensTheServersSampleFromItsLocalServer() throws Exception {
		// Files.copy stops at the end of the current zip entry, so only the .epub entry's bytes
		// reach the book path.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.files().get("sample/1.zip").bytes));
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			if (e.getName().endsWith(".epub")) {
				file.getParentFile().mkdirs();
				Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		open("00");
		// The reader serves the book over a local HTTP address; fetching a chapter through it
		// checks what the WebView would load.
		assertTrue(book.root.startsWith("http://127.0.0.1:"));
		assertTrue(IOUtils.toString(new URL(book.root + "OEBPS/chapter1.xhtml"), "UTF-8").contains("<h2>The Storm</h2>"));
		assertEquals(Arrays.asList("chapter1.xhtml"), book.spine);
		assertEquals("The Storm", book.getNaviPoints().get(0).text);
		assertEquals("en", SharePrefUtil.getString(reader, "language_flag", ""));
		assertEquals("The Storm 1/1", shown());
	}

	@Test
	public void pagesByTapZonesAndSwipesAndOpensTheMenuInTheMiddle() throws Exception {
		// At 15 lines a page, 40 lines need 3 pages, so the book has 5 pages and page numbers
		// count across the whole book.
		write(3, 40, 3); // 1 + 3 + 1 pages
		open("00000"); // with no position saved the shelf opens the last chapter
		assertEquals("Chapter 3 5/5", shown());
		// A tap in the top-left corner goes back one page, from 5 to 4, which is the last page of
		// chapter 2.
		tap(10, 10);
		assertEquals("Chapter 2 4/5", shown());
		tap(10, 200);
		assertEquals("Chapter 2 3/5", shown());
		// Dragging leftward, from x 300 to 20, turns forward; the next swipe, rightward, turns
		// back.
		swipe(300, 20);
		assertEquals("Chapter 2 4/5", shown());
		swipe(20, 300);
		assertEquals("Chapter 2 3/5", shown());
		tap(160, 440); // bottom row, middle: next page, not the menu
		assertEquals("Chapter 2 4/5", shown());
		assertFalse(popup("mBottomMenuWin") != null && popup("mBottomMenuWin").isShowing());
		// Two taps on the right half go forward from 4 to 5.
		tap(300, 200);
		tap(300, 200);
		assertEquals("Chapter 3 5/5", shown());
		// The middle of the 320x470 screen opens the top and bottom menus together.
		tap(160, 235);
		assertTrue(popup("mBottomMenuWin").isShowing() && popup("mTopMenuWin").isShowing());
	}

	@Test
	public void savesThePositionOnPauseAndRestoresItOnReopening() throws Exception {
		// 340 / 15 is 22.67, so 23 pages; chapter 2 therefore starts on page 2 of 24.
		write(3, 340); // 1 + 23 pages; page 7 of 23 came back as page 6 before the position was rounded
		open("00000");
		assertEquals("Chapter 2 2/24", shown());
		// Six forward taps take page 2 to page 8.
		for (int i = 0; i < 6; i++) {
			tap(300, 200);
		}
		assertEquals("Chapter 2 8/24", shown());
		reopen();
		assertEquals("Chapter 2 8/24", shown());
	}

	@Test
	public void contentsListTheNcxPointsAndATapJumpsToTheChapter() throws Exception {
		write(3, 40, 3);
		open("00000");
		tap(160, 235);
		click(popup("mBottomMenuWin"), R.id.content_bt);
		BookDirectoryActivity dir = directory();
		assertEquals("Test book", ((TextView) dir.findViewById(R.id.title)).getText().toString());
		ListView list = list(dir, "NaviPointView");
		// One row for each of the three NCX points.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Chapter 2", row(list, 1, R.id.content_text));
		// Row 1 is chapter 2, whose first page is page 2 of 5.
		list.performItemClick(null, 1, 1);
		back(dir);
		assertEquals("Chapter 2 2/5", shown());
	}

	@Test
	public void bookmarksAreAddedListedJumpedToAndRemoved() throws Exception {
		write(3, 40, 3);
		open("00000");
		// Back from 5/5 to 4/5, the page that the first bookmark marks.
		tap(10, 10);
		tap(160, 235);
		click(popup("mBottomMenuWin"), R.id.addmark_bt);
		assertEquals(reader.getString(R.string.book_marks_add), ShadowToast.getTextOfLatestToast());
		// Two more taps back reach 2/5, the page that the second bookmark marks.
		tap(10, 10);
		tap(10, 10);
		tap(160, 235);
		click(popup("mBottomMenuWin"), R.id.btn_add_bookmark);
		assertEquals("Chapter 2 2/5", shown());

		tap(160, 235);
		click(popup("mBottomMenuWin"), R.id.btn_open_navi);
		BookDirectoryActivity dir = directory();
		((RadioButton) dir.findViewById(R.id.radio_tab2)).setChecked(true);
		ListView list = list(dir, "BookmarksView");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Chapter 2", row(list, 0, R.id.textTitle));
		// Page 4 of 5 starts after 3 pages: 3 / 5 = 60.00%; page 2 starts at 1 / 5 = 20.00%.
		assertEquals("60.00%", row(list, 0, R.id.textPercent));
		assertEquals("20.00%", row(list, 1, R.id.textPercent));
		// A long press on row 1 removes the 20% mark from the list and from the stored bookmarks.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 2);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, new BookmarkHelper(reader).getBookmarks(book.getResourceKey()).size());
		list.performItemClick(null, 0, 1);
		back(dir);
		assertEquals("Chapter 2 4/5", shown());
	}

	@Test
	public void fontSizeKeepsWithin11And35AndSurvivesReopening() throws Exception {
		write(3, 40, 3);
		open("00000");
		tap(160, 235);
		View menu = popup("mBottomMenuWin").getContentView();
		menu.findViewById(R.id.adjust_font_bt).performClick();
		PopupWindow font = popup("adjust_font_pop");
		assertTrue(font.isShowing());
		// Eight reductions from the default 18 reach the floor of 11 at any step of one or more,
		// so the size is clamped there.
		for (int i = 0; i < 8; i++) {
			click(font, R.id.fontSize_Reduce_bt);
		}
		settle();
		assertEquals("11", ((TextView) font.getContentView().findViewById(R.id.font_size_tv)).getText());
		assertEquals(11, pager.getFontSize());
		// At 24 lines a page, chapter 2's 40 lines need 2 pages: 1 + 2 + 1 = 4.
		assertEquals("Chapter 3 4/4", shown()); // 24 lines a page
		// 25 increases from 11 pass 35 at any step of one or more, so the ceiling clamps the size.
		for (int i = 0; i < 25; i++) {
			menu.findViewById(R.id.btn_increase_fontsize).performClick();
		}
		settle();
		assertEquals(35, pager.getFontSize());
		// At 7 lines a page, 40 lines need 6 pages: 1 + 6 + 1 = 8.
		assertEquals("Chapter 3 8/8", shown()); // 7 lines a page
		reopen();
		assertEquals(35, pager.getFontSize());
		assertEquals("Chapter 3 8/8", shown());
	}

	@Test
	public void backgroundsNightAndDayModesSurviveReopening() throws Exception {
		write(3, 40, 3);
		open("00000");
		// papers, inks and buttons line up by index: the button at index i should give paper i
		// with text colour i.
		int[] papers = { R.drawable.paper_brown, R.drawable.paper_rice, R.drawable.paper_blue, R.drawable.paper_pink };
		String[] inks = { "#402c0d", "#000000", "#99ccff", "#9f3d6d" };
		int[] buttons = { R.id.adjust_bg_bt0, R.id.adjust_bg_bt1, R.id.adjust_bg_bt2, R.id.adjust_bg_bt3 };
		for (int i = 0; i < 4; i++) {
			tap(160, 235);
			popup("mBottomMenuWin").getContentView().findViewById(R.id.reader_bg_bt).performClick();
			assertTrue(popup("adjust_bg_pop").isShowing());
			click(popup("adjust_bg_pop"), buttons[i]);
			assertLook(papers[i], inks[i]);
		}
		tap(160, 235);
		TextView night = popup("mBottomMenuWin").getContentView().findViewById(R.id.normal_night_bt);
		night.performClick();
		assertLook(R.drawable.night_black_bg, "#838383");
		// While night mode is on, the same button is labelled for going back to the normal mode.
		assertEquals(reader.getString(R.string.normal_mode), night.getText().toString());
		reopen();
		assertLook(R.drawable.night_black_bg, "#838383");
		tap(160, 235);
		night = popup("mBottomMenuWin").getContentView().findViewById(R.id.normal_night_bt);
		assertEquals(reader.getString(R.string.normal_mode), night.getText().toString());
		night.performClick(); // back to the day theme chosen last
		// Pink, chosen last in the loop, comes back after night mode, even across the reopen.
		assertLook(R.drawable.paper_pink, "#9f3d6d");
		tap(160, 235);
		click(popup("mBottomMenuWin"), R.id.btn_night_mode);
		assertLook(R.drawable.paper_blue, "#ffffff");
		tap(160, 235);
		click(popup("mBottomMenuWin"), R.id.btn_day_mode);
		assertLook(R.drawable.paper_rice, "#000000");
	}

	@Test
	public void brightnessAndProgressJumpWithItsButtons() throws Exception {
		write(3, 40, 3);
		open("00000");
		tap(160, 235);
		click(popup("mBottomMenuWin"), R.id.lightadjust_bt);
		PopupWindow light = popup("adjust_light_jump_pop");
		assertTrue(light.isShowing());
		SeekBar bar = light.getContentView().findViewById(R.id.light_bar);
		// With no brightness set on the device the bar starts full.
		assertEquals(255, bar.getProgress()); // the system's brightness, unset here
		click(light, R.id.light_Reduce_bt);
		// The window's brightness is the bar's value over 255, and the system setting follows it.
		assertEquals(254 / 255f, reader.getWindow().getAttributes().screenBrightness, 0.001);
		assertEquals(254, Settings.System.getInt(reader.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		click(light, R.id.light_Add_bt);
		assertEquals(255, bar.getProgress());
		assertEquals("255", ((TextView) light.getContentView().findViewById(R.id.light_percent)).getText());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 200, true);
		assertEquals(200 / 255f, reader.getWindow().getAttributes().screenBrightness, 0.001);
		assertEquals(200, Settings.System.getInt(reader.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10, true);
		// A progress of 10 is stored in the system setting as 30 while the label still reads 10;
		// after the reopen the popup shows the stored 30.
		assertEquals(30, Settings.System.getInt(reader.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertEquals("10", ((TextView) light.getContentView().findViewById(R.id.light_percent)).getText());

		tap(160, 235);
		click(popup("mBottomMenuWin"), R.id.schedule_jump_bt);
		PopupWindow jump = popup("adjust_schedule_jump_pop");
		assertTrue(jump.isShowing());
		// One step back from 5/5 goes to 4/5; a further step back and one forward end on the same
		// page.
		click(jump, R.id.schedule_Reduce_bt);
		assertEquals("Chapter 2 4/5", shown());
		click(jump, R.id.schedule_Reduce_bt);
		click(jump, R.id.schedule_Add_bt);
		assertEquals("Chapter 2 4/5", shown());
		SeekBar progress = jump.getContentView().findViewById(R.id.bar);
		// The reader turns bar progress 20 into page 2 of 5 once the touch is released.
		progress.setProgress(20);
		shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
		// Runs the jump that the release posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Chapter 2 2/5", shown());
		reopen();
		assertEquals("Chapter 2 2/5", shown());
		tap(160, 235);
		click(popup("mBottomMenuWin"), R.id.lightadjust_bt);
		assertEquals("30", ((TextView) popup("adjust_light_jump_pop").getContentView().findViewById(R.id.light_percent)).getText());
	}

	@Test
	public void theProgressPopupShowsThePageOnScreenAndKeepsItOnRelease() throws Exception {
		// 70 / 15 is 4.67, so 5 pages; the book has 1 + 5 + 1 = 7.
		write(3, 70, 3); // 1 + 5 + 1 pages
		open("00000");
		tap(10, 10);
		tap(10, 10);
		assertEquals("Chapter 2 5/7", shown());
		tap(160, 235);
		click(popup("mBottomMenuWin"), R.id.schedule_jump_bt);
		View jump = popup("adjust_schedule_jump_pop").getContentView();
		// 4 of 7 pages come before page 5: 4 / 7 = 57.14%.
		assertEquals("57.14 %", ((TextView) jump.findViewById(R.id.percent)).getText().toString()); // page 5 starts at 4/7
		SeekBar bar = jump.findViewById(R.id.bar);
		// Releasing the bar without moving it must map 57.14% back to page 5, not to the page
		// before it.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Chapter 2 5/7", shown());
	}

	@Test
	public void aChapterWithNoTitleOfItsOwnShowsThePagesTitle() throws Exception {
		// With titled 2, write gives NCX points to chapters 1 and 2 only.
		titled = 2; // chapter 3, where the shelf opens the book
		write(3, 40, 3);
		open("00000");
		assertEquals(book.opsRoot + "c3.html 5/5", shown()); // Robolectric's WebView titles a page with its URL
	}

	@Test
	public void anArabicBookReopensAtThePageItWasLeftOn() throws Exception {
		language = "ar"; // its pages run from right to left: a tap on the left turns on
		write(3, 340);
		open("00000");
		// The two taps end on page 3 of 24, which reopening must restore.
		tap(10, 10);
		tap(10, 10);
		assertEquals("Chapter 2 3/24", shown());
		reopen();
		assertEquals("Chapter 2 3/24", shown());
	}

	@Test
	public void aFileThatHoldsNoBookIsToldOfAndTheReaderCloses() throws Exception {
		file.getParentFile().mkdirs();
		// Bytes that are not a zip archive, so the reader cannot read a book from the file.
		Files.write(file.toPath(), "not a zip".getBytes("UTF-8"));
		controller = Robolectric.buildActivity(EpubReaderActivity.class, intent("00000")).create();
		assertTrue(controller.get().isFinishing());
		assertEquals(controller.get().getString(R.string.no_readingfile), ShadowToast.getTextOfLatestToast());
		controller.destroy(); // a finish in onCreate goes straight on to onDestroy
	}

	// --- the book, the reader and what it shows

	/** An EPUB whose chapter i ("Chapter i") has lines[i] one-line paragraphs; the OPF, NCX and container as the reader reads them. */
	private void write(int... lines) throws Exception {
		// reopen passes these back to write.
		this.lines = lines;
		file.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file))) {
			put(z, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>");
			StringBuilder items = new StringBuilder(), spine = new StringBuilder(), navi = new StringBuilder();
			// Chapters count from 1, giving ids c1, c2 and so on; only chapters up to titled get a
			// navPoint.
			for (int i = 1; i <= lines.length; i++) {
				items.append("<item id=\"c" + i + "\" href=\"c" + i + ".html\"/>");
				spine.append("<itemref idref=\"c" + i + "\"/>");
				if (i <= titled) {
					navi.append("<navPoint id=\"n" + i + "\" playOrder=\"" + i + "\"><navLabel><text>Chapter " + i
							+ "</text></navLabel><content src=\"c" + i + ".html\"/></navPoint>");
				}
				StringBuilder body = new StringBuilder();
				for (int l = 0; l < lines[i - 1]; l++) {
					body.append("<p>Line ").append(l).append("</p>");
				}
				put(z, "OPS/c" + i + ".html", "<html><head><title>c" + i + "</title></head><body>" + body + "</body></html>");
			}
			// The language field becomes dc:language; the spine's toc attribute names the
			// manifest's NCX item.
			put(z, "OPS/book.opf", "<package><metadata><dc:language>" + language + "</dc:language></metadata><manifest><item id=\"ncx\" href=\"toc.ncx\"/>"
					+ items + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
			put(z, "OPS/toc.ncx", "<ncx><navMap>" + navi + "</navMap></ncx>");
		}
	}

	private static void put(ZipOutputStream z, String name, String text) throws Exception {
		// Each entry is written as UTF-8 and closed before the next one starts.
		z.putNextEntry(new ZipEntry(name));
		z.write(text.getBytes("UTF-8"));
		z.closeEntry();
	}

	/** Starts the reader with the extras that the shelf ("00000") or the book page's sample ("00") sends. */
	private void open(String sourceFlag) throws Exception {
		// setup takes the activity through create, start and resume, so the book is loaded before
		// the fields are read.
		controller = Robolectric.buildActivity(EpubReaderActivity.class, intent(sourceFlag)).setup();
		reader = controller.get();
		// The fields are read after setup, so each open sees the new activity's pager, book and
		// popups.
		pager = (BookViewPager) field(reader, "mViewPager");
		book = (EpubBook) field(reader, "mBook");
		settle();
	}

	private Intent intent(String sourceFlag) {
		return new Intent(RuntimeEnvironment.getApplication(), EpubReaderActivity.class)
				.putExtra("link", file.getPath()).putExtra("localpath", file.getPath()).putExtra("bookId", "1")
				.putExtra("bookName", "Test book").putExtra("tryReadFlag", "1").putExtra("per", "-1")
				.putExtra("sourceFlag", sourceFlag);
	}

	/** Closes the reader, which deletes the shelf's copy, makes the copy again and opens it from the shelf. */
	private void reopen() throws Exception {
		// A full teardown, as when the user leaves the reader.
		controller.pause().stop().destroy();
		// The close must have deleted the book file.
		assertFalse(file.exists());
		// The rebuild uses the current lines, language and titled, so the book matches the one
		// that was closed.
		write(lines);
		open("00000");
	}

	/** Lets the size settle and each chapter be measured (about 1 s each without a script answer). */
	private static void settle() {
		// 24 steps of 250 ms give 6 s of main looper time.
		for (int i = 0; i < 24; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
	}

	/** The title and page number of the page in view. */
	private String shown() {
		// The pager must sit exactly on its current item; item 4 at a width of 320 means scrollX
		// 1280. The cast makes the product a long.
		assertEquals((long) pager.getCurrentItem() * pager.getWidth(), pager.getScrollX());
		BookPageView page = (BookPageView) ((BookPageAdapter) pager.getAdapter()).retrievePageView(pager.getCurrentItem());
		int n = page.getChildCount();
		// The last two children of the page view are its title and its page number.
		return ((TextView) page.getChildAt(n - 2)).getText() + " " + ((TextView) page.getChildAt(n - 1)).getText();
	}

	private void assertLook(int paper, String ink) {
		settle();
		BookPageView page = (BookPageView) ((BookPageAdapter) pager.getAdapter()).retrievePageView(pager.getCurrentItem());
		// Compares the page's background with the drawable resource it was built from, and the
		// page number's text colour with the ink.
		assertEquals(paper, shadowOf(page.getBackground()).getCreatedFromResId());
		assertEquals(android.graphics.Color.parseColor(ink), ((TextView) page.getChildAt(page.getChildCount() - 1)).getCurrentTextColor());
	}

	private void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart make a tap.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		frames();
	}

	/** Robolectric draws no frames: the pager's scroll is stepped as drawing steps it. */
	private void frames() {
		// 40 steps of 16 ms give 640 ms, time for the pager's scroll to end.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pager.computeScroll();
		}
	}

	private void swipe(float from, float to) {
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
		// Ten moves in equal steps, 10 ms apart; from 300 to 20 each step is 28 px (272, 244, and
		// so on), with the up at 110 ms.
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, 200, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, 200, 0));
		frames();
	}

	private PopupWindow popup(String name) throws Exception {
		return (PopupWindow) field(reader, name);
	}

	private static void click(PopupWindow popup, int id) {
		popup.getContentView().findViewById(id).performClick();
		// Runs whatever the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The contents screen that the reader started for a result; the reader is paused meanwhile. */
	private BookDirectoryActivity directory() {
		// Only peeks, so back can later take the same intent with getNextStartedActivityForResult.
		Intent intent = shadowOf(reader).peekNextStartedActivityForResult().intent;
		assertEquals(BookDirectoryActivity.class.getName(), intent.getComponent().getClassName());
		// Pauses the reader as starting another screen over it would.
		controller.pause();
		BookDirectoryActivity dir = Robolectric.buildActivity(BookDirectoryActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return dir;
	}

	/** Hands the finished contents screen's result back to the reader, which resumes. */
	private void back(BookDirectoryActivity dir) {
		assertTrue(dir.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dir).getResultCode());
		// Delivers the contents screen's result intent to the reader's onActivityResult.
		shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				shadowOf(dir).getResultIntent());
		controller.resume();
		settle();
	}

	private static ListView list(BookDirectoryActivity dir, String tab) {
		// The contents screen's fragments are found by these tags: NaviPointView and
		// BookmarksView.
		return ((android.support.v4.app.ListFragment) dir.getSupportFragmentManager().findFragmentByTag(tab)).getListView();
	}

	private static String row(ListView list, int i, int id) {
		// Builds the row's view without a recycled one.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
