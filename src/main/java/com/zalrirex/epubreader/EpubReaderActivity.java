/*
 * Shows a downloaded EPUB in a paged reader. onCreate reads the intent extras and opens an
 * EpubBook, passing a key decrypted from publicKey when one is given. It then wires a
 * BookViewPager to a BookPageAdapter and restores or chooses the starting position. A
 * GestureDetector hit-tests taps: link taps can start the buy dialog, the centre opens the menu,
 * and the edges turn pages. onPrepareOptionsMenu builds the top and bottom menus and the font,
 * background, brightness and progress popups once; these share mViewPager's LayoutConfig, the
 * "epub_reader" preferences and the static pageIndex. Leaving through the back key or the top bar
 * writes a read percentage through AppDbHelper.
 */
package com.zalrirex.epubreader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.utils.CommonUtil;
import com.ralritia.books.utils.SharePrefUtil;
import com.zalrirex.epubreader.EpubBook.Bookmark;
import com.zalrirex.epubreader.EpubBook.LayoutConfig;
import com.zalrirex.epubreader.EpubBook.PageInfo;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import org.icxx.readerapp.activity.SuoduBaseActivity;
import org.icxx.readerapp.bean.Book1Bean;
import org.icxx.readerapp.bean.BookData1Bean;
import org.icxx.readerapp.bean.Data1ItemsBean;
import org.icxx.readerapp.service.AppDbHelper;
import org.icxx.readerapp.service.ICXXConstants;
import org.icxx.readerapp.service.ICXXUtils;

@SuppressLint("HandlerLeak")
public class EpubReaderActivity extends SuoduBaseActivity {
	
	/**
	 * Set once in onCreate after the file parses; the pager, adapter, bookmarks and page-count
	 * arithmetic all read from this same instance.
	 */
	private EpubBook mBook;
	
	private BookPageAdapter mAdapter;
	private BookViewPager mViewPager;
	
	private PopupWindow mTopMenuWin;
	private PopupWindow mBottomMenuWin;
	
	/**
	 * Preferences file "epub_reader", which holds the CURRENT_POS_<resourceKey> reading positions
	 * and the theme keys font-size1, font-color1 and background-color1.
	 */
	private SharedPreferences settings;
	/**
	 * Static, so it is shared by every instance of this activity. The progress popup's -/+
	 * buttons, the seek listener, the progress button and onResume all overwrite it. Depending on
	 * the writer it holds either a zero-based or a one-based page.
	 */
	static int pageIndex = 0;
	private String bookId;
	private String bookName;
	private String link;
	/**
	 * Last entry of book.spine, read after any Arabic reversal. It is the target for sourceFlag
	 * "00" and "00000" and is passed to setPageHome.
	 */
	private String tempstring;
	private String _site_key;
	/**
	 * Formats percentages to two decimals, e.g. 25f becomes "25.00" and 33.333f becomes "33.33".
	 * The same text is stored as the read percent and compared against the "0.00" extra in
	 * onCreate.
	 */
	private DecimalFormat myformat=new DecimalFormat("0.00");
	private String tryReadFlag;
	private String publicKey;
	private BookData1Bean bookBean;
	/**
	 * Read percentage passed by the caller. Null, empty or "0.00" makes onCreate discard the saved
	 * reading position before it is restored.
	 */
	private String per;
	
	private PopupWindow adjust_font_pop; //设置字体弹层
	private View adjust_font_popView;
	
	private PopupWindow adjust_bg_pop; //设置背景主题弹层
	private View adjust_bg_popView;
	
	private PopupWindow adjust_light_jump_pop; //亮度调节弹层
	private View adjust_light_jump_popView;
	private OnSeekBarChangeListener light_bar_listener; // the light slider's listener; the - and + buttons call it too
	
	/**
	 * Static and public; it is assigned outside this class's shown methods. It must be non-null
	 * before openSelectFontPoptWindow runs, while closeOptionsMenu, onScroll and
	 * onPrepareOptionsMenu check it for null.
	 */
	public static PopupWindow popSelectFont;
	
	private PopupWindow adjust_schedule_jump_pop; //阅读跳转弹层
	private View adjust_schedule_jump_popView;
	
	/**
	 * Stays 0 when the reflective lookup in onCreate throws.
	 */
	int statusBarHeight ;//状态栏的高度
	
	/**
	 * Message codes for mHandler. RQF_DIALOG is sent by the 6-second timer thread in onCreate.
	 */
	private final static int RQF_PAY = 1 ;
	private final static int RQF_LOGIN = 2 ;
	private final static int RQF_DIALOG = 3 ;
	
	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs
	 * there. That lets the background timer thread dismiss loadingDialog through it safely.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			new org.icxx.readerapp.pay.Result((String) msg.obj);

			switch (msg.what) {
			case RQF_PAY: {
				Toast.makeText(EpubReaderActivity.this, R.string.Buy_success, 0).show(); //购买成功
				
				//1.保存本地已购
				Data1ItemsBean bookDataBean = new Data1ItemsBean();
				bookDataBean.setId(bookId);
				bookDataBean.setTitle(bookBean.getTitle());
				bookDataBean.setTryReadLink(bookBean.getTrial().getLink());
				bookDataBean.setBuyReadLink(bookBean.getBuy().getLink());
				bookDataBean.setSalePrice(bookBean.getSalePrice());
				bookDataBean.setPrice(bookBean.getPrice());
				bookDataBean.setAuthor(bookBean.getAuthor());
				bookDataBean.setCover(bookBean.getCover());
				bookDataBean.setSummary(bookBean.getSummary());
				bookDataBean.setDescription(bookBean.getSummary());
				bookDataBean.setImage(bookBean.getCover());
				bookDataBean.setLink(link);
				
				// Stores the purchased-book record for the current userId. A positive row id
				// raises both shelf flags so the shelf screens reload.
				AppDbHelper appDbHelper = new AppDbHelper(getApplicationContext());     
				long insertReault=appDbHelper.saveBuyBookInfo(bookDataBean,sp.getString("userId", "")); //保存到本地数据库
				if (insertReault > 0) {
					ICXXConstants.LOGIN_SHELF_CLOUD=true;
					ICXXConstants.LOGIN_SHELF_LOCAL=true;
				}
				
				// Removes the cached not-yet-bought entries, first keyed by the token and then
				// without any user.
				appDbHelper.deleteBookInfo(sp.getString("token", ""),bookId); //删除未购缓存信息
				appDbHelper.deleteBookInfoNoUser(bookId); //删除未购缓存信息
				
				if (appDbHelper != null) {
					appDbHelper.closeDb();
				}
				
				//2.购完就读
				finish();
				Intent intent = new Intent();
				intent.putExtra("link", bookDataBean.getLink());   
				intent.putExtra("Type", "book");
				intent.putExtra("data", (Serializable) bookDataBean);
				startActivity(intent);
				break;
			}
			case RQF_LOGIN: {
				Toast.makeText(EpubReaderActivity.this, R.string.Purchase_to_cancel, 0).show(); //购买已取消
				break;
			}
			case RQF_DIALOG:{
				if(loadingDialog!=null&&loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				break;
			}

			default:
				break;
			}
		}
	};

	
	/**
	 * The intent must carry extras: getExtras() returns null when there are none, and every
	 * getString below would then throw.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full-screen is set before requestWindowFeature, and both come before setContentView,
		// because window features can only be requested before content is added.
		getWindow().setFlags(
		        WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Shown immediately. It is dismissed only when the timer thread below posts RQF_DIALOG,
		// about 6 seconds later, however fast the book opens.
		loadingDialog.show();
		
		this.settings = getSharedPreferences("epub_reader", MODE_PRIVATE);
		_site_key = SharePrefUtil.getString(MainApplication.getContext(),
				"_site_key", "");
		// Below API 15 the status bar height is taken from the top of the visible frame. Otherwise
		// it is read by reflection from the platform's internal dimen "status_bar_height", and any
		// failure is logged with the height left at 0.
		if (Build.VERSION.SDK_INT < 15) {
			Rect frame = new Rect();
			this.getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(frame);
			this.statusBarHeight = frame.top;
		} else { //状态栏高度
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = Integer.parseInt(field.get(obj).toString());
				this.statusBarHeight = getResources()
						.getDimensionPixelSize(x);
			} catch (Exception e1) {
				Log.e("fail","get status bar height fail");
				e1.printStackTrace();
			}
		}
		
		getIntent().getData();
		// localpath is the EPUB file to open; onDestroy deletes this same path unless sourceFlag
		// is "00".
		String bookFilePath = getIntent().getExtras().getString("localpath");
		this.bookId = getIntent().getExtras().getString("bookId");
		SharePrefUtil.saveString(MainApplication.getContext(),
				"bookid", bookId);
		this.bookName = getIntent().getExtras().getString("bookName");
		link = getIntent().getExtras().getString("link");
		tryReadFlag = getIntent().getExtras().getString("tryReadFlag"); //试读标志
		publicKey= getIntent().getExtras().getString("publicKey");
		per= getIntent().getExtras().getString("per"); //阅读百分比

		// key stays null when publicKey is null or empty, and EpubBook then receives a null key.
		byte[] key = null;
		if (publicKey != null && !"".equals(publicKey)) {
			RSAWrapper wrapper = new RSAWrapper(this);
			key = wrapper.decrypt(publicKey);

		}
		
		//获取当前书信息
		String[] links = { link };
		// Fetches this book's details in the background into bookBean. Book opening below does not
		// wait for it.
		GetDataTaskForAll task = new GetDataTaskForAll();
		task.execute(links);
		
		EpubBook book;
		try {
			// tryReadFlag "0" passes true as EpubBook's last argument; any other value, null
			// included, passes false.
			if ("0".equals(tryReadFlag)) {
				book = new EpubBook(this, bookFilePath, key,true);
			} else {
				book =new EpubBook(this, bookFilePath, key,false);
			}
		} catch (Exception e) {
			// No book could be read from the file: the reader says so and closes.
			e.printStackTrace();
			Toast.makeText(this, R.string.no_readingfile, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		String language=SharePrefUtil.getString(MainApplication.getContext(), "language_flag","");
		// Reverses book.spine in place, so the adapter, setPageHome and tempstring all see the
		// reversed order. For "ar", tempstring therefore ends up as the original first spine
		// entry.
		if("ar".equals(language)){
			List<String> readReverse=  book.spine;
			Collections.reverse(readReverse);
		}
		this.mBook = book;
		
		
		// The pager is the only child of a bare RelativeLayout. The popups are later anchored to
		// mViewPager with showAtLocation.
		RelativeLayout content = new RelativeLayout(this);
		setContentView(content);
		
		mViewPager = new BookViewPager(this, book);
		mViewPager.setId(12314);
		content.addView(mViewPager);
		mViewPager.setBackgroundResource(R.drawable.test);
		
		// Runs off the main thread. The finally block posts RQF_DIALOG even if the sleep is
		// interrupted, so the loading dialog is always dismissed.
		final Thread thread = new Thread() { //6秒后关闭加载对话框
			public void run() {
				try {
					Thread.sleep(6000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					mHandler.sendEmptyMessage(RQF_DIALOG);
				}
			}
		};
		thread.start();
		
		
		//手势
				final GestureDetector gesture = new GestureDetector(this,
						new GestureDetector.SimpleOnGestureListener() {

							// Hit-tests the touch point on every down. onSingleTapUp then reads
							// the result with tapTestResult, so the two calls must stay in this
							// order.
							@Override
							public boolean onDown(MotionEvent e) {
								mViewPager.tapTest((int) e.getX(), (int) e.getY());
								return super.onDown(e);
							}

							@Override
							public boolean onSingleTapUp(MotionEvent e) { //点击事件处理
								mViewPager.endTextSelection();
								String href_tag = mViewPager.tapTestResult();
								if (!TextUtils.isEmpty(href_tag)) {
									Log.i("Tap test", href_tag);

									// A tapped href containing "EPUB-ACTION/buy" returns false
									// from onSingleTapUp in every branch. Menus and page-turn
									// zones are therefore skipped for that tap.
									if (href_tag.indexOf("EPUB-ACTION/buy") >= 0) { //购买功能
										
										// A null or empty token falls through to the else branch
										// instead of the purchase check.
										if (!TextUtils.isEmpty(sp.getString("token", null))) {
											
											//判断是否已经购买 若已经购买则不操作
											try {
												// A local purchase record for this bookId and userId
												// means the book is already owned, so nothing else
												// happens.
												if (appDbHelper.getBuyBookInfo(bookId, sp.getString("userId", "")).size() > 0) {
													return false;
												}
												
													Book1Bean bookDataBean=jsonService.getBookInfo(link, sp.getString("token", ""));
														if (bookDataBean != null&&bookDataBean.getData() != null) {
															bookBean=bookDataBean.getData();
												        }
												
												
												
												// The sale price is trimmed and parsed as a double
												// before formatting. A price that does not parse
												// throws NumberFormatException, which the catch
												// below logs, and no dialog is shown.
												Object[] messageArgs={bookBean.getTitle(),ICXXUtils.formatMoney(Double.valueOf(bookBean.getSalePrice().trim()))};
												String message=String.format("购买《%s》，价格%s，确认要购买吗？",messageArgs);
												AlertDialog.Builder builder = new AlertDialog.Builder(EpubReaderActivity.this); //创建对话框
												builder.setMessage(message); //设置内容
												builder.setPositiveButton(R.string.btn_confirm,new DialogInterface.OnClickListener() { //设置确定按钮
																	public void onClick(DialogInterface dialog,int which) { //点击确认购买后，对话框消失
																		dialog.dismiss();
																		Data1ItemsBean bookDataBean = new Data1ItemsBean();
																		bookDataBean.setId(bookId);
																		bookDataBean.setTitle(bookBean.getTitle());
																		bookDataBean.setTryReadLink(bookBean.getTrial().getLink());
																		bookDataBean.setBuyReadLink(bookBean.getBuy().getLink());
																		bookDataBean.setSalePrice(bookBean.getSalePrice());
																		bookDataBean.setPrice(bookBean.getPrice());
																		bookDataBean.setAuthor(bookBean.getAuthor());
																		bookDataBean.setCover(bookBean.getCover());
																		bookDataBean.setSummary(bookBean.getSummary());
																		bookDataBean.setDescription(bookBean.getSummary());
																		bookDataBean.setImage(bookBean.getCover());
																		bookDataBean.setLink(link);
																	}
																});
												builder.setNegativeButton(R.string.cancel_, //设置取消按钮
														new DialogInterface.OnClickListener() {

													public void onClick(DialogInterface dialog,
																		int which) {
														dialog.dismiss(); //关闭对话框
													}
												});
												builder.create().show();		
												
											} catch (Exception e1) {
												e1.printStackTrace();
											}
											
										} else {
											Intent intent = new Intent();
											startActivity(intent);
										}
										return false;
									}
								}

								// Only the first open popup in this chain is dismissed, and such a
								// tap reports false. A tap with nothing open goes on to the 4x4
								// zone test.
								boolean handled = false;
								if (mBottomMenuWin != null && mBottomMenuWin.isShowing()) { //底部菜单是否显示
									handled = false;
									closeOptionsMenu();
								} else if (mTopMenuWin != null && mTopMenuWin.isShowing()) { //顶部菜单是否显示
									handled = false;
									closeOptionsMenu();
								} else if(adjust_font_pop!=null&&adjust_font_pop.isShowing()){ //字体弹层是否显示
									handled = false;
									adjust_font_pop.dismiss();
								} else if(adjust_bg_pop!=null&&adjust_bg_pop.isShowing()){ //背景设置弹层是否显示
									handled = false;
									adjust_bg_pop.dismiss();
								} else if(adjust_schedule_jump_pop!=null&&adjust_schedule_jump_pop.isShowing()){
									handled = false;
									adjust_schedule_jump_pop.dismiss();
								} else if (adjust_light_jump_pop!=null&&adjust_light_jump_pop.isShowing()) {
									handled = false;
									adjust_light_jump_pop.dismiss();
								}  else {
									// Splits the pager into a 4x4 grid of w by h cells. For an
									// 800x1200 pager, w=200 and h=300, so the centre block is
									// (200,300)-(600,900).
									int w = mViewPager.getWidth() / 4;
									int h = mViewPager.getHeight() / 4;
									/*
									 * 区域分配 1 2 3 4 
									 * 5 6 7 8 
									 * 9 10 11 12 
									 * 13 14 15 16
									 */
									Rect mid_rect = new Rect(w, h, w * 3, h * 3); //中间区域 主控制菜单
									// The centre four cells open the menus through
									// openOptionsMenu, which calls onPrepareOptionsMenu.
									if (mid_rect.contains((int) e.getX(), (int) e.getY())) {
										openOptionsMenu();
										Log.i("TAP ACTION", "MENU");
										handled = true;
									} else {
										// The top row (cells 1-4) and the left cells 5 and 9 go
										// back one page. Because the top row is tested first, the
										// top-right cell 4 also means previous.
										Rect left_rect_1 = new Rect(0, 0, w * 4, h); // 1-4
										Rect left_rect_2 = new Rect(0, h, w, h * 3); // 5 9
										if (left_rect_1.contains((int) e.getX(),(int) e.getY())
												|| left_rect_2.contains((int) e.getX(),(int) e.getY())) {
											// The page moves back only while the current item is
											// above the adapter's minimum index, so a tap on the
											// first page does nothing.
											int page = mViewPager.getCurrentItem();
											if (page > mAdapter.getMinPageIndex()) {
												mViewPager.setCurrentItem(page - 1); // 前一个item
											}
											Log.i("TAP ACTION", "PRE");
											handled = true;
										} else {
											// The bottom row (cells 13-16) and the right cells 8
											// and 12 go forward one page, with animation, capped
											// at getMaxPageIndex. Rect.contains excludes the right
											// and bottom edges, so a tap exactly on the last pixel
											// column or row matches no zone.
											Rect right_rect_1 = new Rect(0, h * 3, w * 4, h * 4); //13-16
											Rect right_rect_2 = new Rect(w * 3, h, w * 4, h * 3); //8 12
											if (right_rect_1.contains((int) e.getX(),(int) e.getY())
													|| right_rect_2.contains((int) e.getX(),(int) e.getY())) {
												int page = mViewPager.getCurrentItem(); //后一个item
												if (page < mAdapter.getMaxPageIndex()) {
													mViewPager.setCurrentItem(page + 1, true);
												}
												Log.i("TAP ACTION", "NEXT");
												handled = true;
											}
										}
									}
								}
								return handled;
							}

							@Override
							public boolean onScroll(MotionEvent e1, MotionEvent e2,
											float distanceX, float distanceY) {
								if (popSelectFont != null && popSelectFont.isShowing()) { //选择字体弹层
									closeOptionsMenu();
								} else if (mBottomMenuWin != null&&mBottomMenuWin.isShowing()) { //底部菜单
									closeOptionsMenu();
								} else if(mTopMenuWin!=null&&mTopMenuWin.isShowing()){//顶部菜单
									closeOptionsMenu();
								} else if(adjust_schedule_jump_pop!=null&&adjust_schedule_jump_pop.isShowing()){ //阅读跳转弹层
									adjust_schedule_jump_pop.dismiss();
								} else if(adjust_font_pop!=null&&adjust_font_pop.isShowing()){
									adjust_font_pop.dismiss();
								} else if(adjust_bg_pop!=null&&adjust_bg_pop.isShowing()){
									adjust_bg_pop.dismiss();
								} else if (adjust_light_jump_pop!=null&&adjust_light_jump_pop.isShowing()) {
									adjust_light_jump_pop.dismiss();
								}
								
								return false;
							}

							@Override
							public void onLongPress(MotionEvent e) {
								mViewPager.beginTextSelection(e.getX(), e.getY()); //文字选择
							}
						});
				
				//手势touch事件监听
				mViewPager.setOnTouchListener(new OnTouchListener() {
							@Override
					public boolean onTouch(View v, MotionEvent event) {
						return gesture.onTouchEvent(event);
					}
				});

				//清空上次阅读位置
				if(per == null || "".equals(per) || "0.00".equals(per)){
					SharedPreferences settings = getSharedPreferences("epub_reader", MODE_PRIVATE);
					// Reached when per is empty or "0.00". Removing the saved position here,
					// before restoreCurrentPos below, makes the book open from its default place,
					// and it also makes the "00000" check further down see no record.
					String keykey="CURRENT_POS_" + mBook.getResourceKey();
					Editor ed = settings.edit();
					ed.remove(keykey);
					ed.commit();
				}
				
				// The adapter must exist before setAdapter and before onDestroy, which releases
				// it.
				mAdapter = new BookPageAdapter(book, mViewPager);  //页面数据适配器
				
				List<String> spineList = book.spine; //结构树对象
				if(spineList != null && spineList.size() > 0){
					// Uses the last spine entry, e.g. a spine of [cover, ch1, ch2] gives "ch2". An
					// empty or null spine leaves tempstring null.
					tempstring = spineList.get(spineList.size() - 1);
					mViewPager.setPageHome(tempstring);
				}
				
				mViewPager.setAdapter(mAdapter);
				
				// Restores the position saved under CURRENT_POS_<resourceKey>. The sourceFlag
				// checks below may then override it.
				mViewPager.restoreCurrentPos(); //恢复原来位置
				
				String sourceFlag = getIntent().getStringExtra("sourceFlag");
				// sourceFlag "00" always opens at the start of the last spine entry. "00000" does
				// so only when no position is saved.
				if("00".equals(sourceFlag)){
					mViewPager.setCurrentPos(new EpubBook.Bookmark(tempstring, 0.0F)); //sourceFlag为00时 跳转到最后一章
				} else if ("00000".equals(sourceFlag)) {
					SharedPreferences settings = getSharedPreferences("epub_reader", MODE_PRIVATE);
					String mykey="CURRENT_POS_" + mBook.getResourceKey();
					if(settings.getString(mykey, null) == null){
						mViewPager.setCurrentPos(new EpubBook.Bookmark(tempstring, 0.0F)); //无阅读记录时 跳转到最后一章
					}
				}
	}
	
	static final int BOOK_NAVI_REQUEST = 1;
	
	/**
	 * Opens the table of contents for a result. The chosen target comes back to onActivityResult
	 * under BOOK_NAVI_REQUEST.
	 */
	public void showBookNavi() { //显示书结构
		Intent intent = new Intent();
		intent.setClass(this, BookDirectoryActivity.class);
		intent.putExtra("bookName", bookName);
		intent.putExtra("book_id", mBook.getResourceKey());
		intent.putExtra("ncx", mBook.getNavi());
		PageInfo pi = mViewPager.getCurrentPage();
		if (pi != null) {
			intent.putExtra("current_spine", pi.href);
		}
		this.startActivityForResult(intent, BOOK_NAVI_REQUEST);
	}
	
	/**
	 * Bookmarks the current page's position under the book's resource key and labels it with
	 * bookName. Nothing happens when no page is current.
	 */
	public void addBookmark() {
		PageInfo pageInfo = mViewPager.getCurrentPage();
		if (pageInfo != null) {
			Bookmark bookmark = pageInfo.toBookmark();
			bookmark.name = this.bookName;
			BookmarkHelper helper = new BookmarkHelper(this);
			
			//购买页不添加书签
			if (bookmark.href.equals("buy.html")) {
				// A page whose href is "buy.html" is refused with a notice instead of being
				// bookmarked.
				Toast.makeText(EpubReaderActivity.this, R.string.book_marks_add_buy, Toast.LENGTH_SHORT).show();
			} else {
				helper.addBookmark(mBook.getResourceKey(), bookmark);
				Toast.makeText(EpubReaderActivity.this, R.string.book_marks_add, Toast.LENGTH_SHORT).show(); //书签添加成功
			}
		}
	}
	
	/**
	 * pageIndex is zero-based, as the seek listener's clamp to pageCount - 1 shows. The pager
	 * jumps through the page's bookmark.
	 */
	public void turnToPage(int pageIndex)
	{
		mBook.getPageCount();
		PageInfo pi = mBook.getPageInfo(pageIndex);
		mViewPager.turnTo(pi.toBookmark());
	}
	
	public void testMenu()
	{
		openOptionsMenu();
	}
	
	@SuppressLint("InflateParams")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) { //底部菜单布局  在onCreat方法被执行后执行
		
		// Builds all the popup windows and their listeners on the first call only. Every call, the
		// code after this block shows the top and bottom menus.
		if(this.mBottomMenuWin == null){
			
			//底部菜单
			View popView = getLayoutInflater().inflate(R.layout.epubreader_menu, null);
			this.mBottomMenuWin = new PopupWindow(popView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			
			//顶部菜单
			View topPopView = getLayoutInflater().inflate(R.layout.epubreader_topmenu, null);
			this.mTopMenuWin = new PopupWindow(topPopView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			
			Button content_bt = (Button) popView.findViewById(R.id.content_bt); //目录按钮
			content_bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Closes both menus before leaving for the table of contents, so they are not
					// left showing behind it.
					if(mBottomMenuWin.isShowing()){
						mBottomMenuWin.dismiss();
						if(mTopMenuWin.isShowing()){
							mTopMenuWin.dismiss();
						}
					}
					if(mTopMenuWin.isShowing()){
						mTopMenuWin.dismiss();
					}
					closeOptionsMenu();
					
					showBookNavi();
				}
			});
			
			Button addmark_bt = (Button) popView.findViewById(R.id.addmark_bt); //添加书签
			addmark_bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(mBottomMenuWin.isShowing()){
						mBottomMenuWin.dismiss();
					}
					
					if(mTopMenuWin.isShowing()){
						mTopMenuWin.dismiss();
					}
					closeOptionsMenu();
					addBookmark();
				}
			});
			
			final Button normal_night_bt = (Button) popView.findViewById(R.id.normal_night_bt);
			
			// Chooses the toggle's label and icon from the current background: on the night
			// background it offers normal mode, otherwise night mode.
			if(mViewPager.getLayoutConfig().background.equals(EpubBook.PAGE_NIGHT_BG)){
				normal_night_bt.setText(R.string.normal_mode); //正常模式
				Drawable drawableTop= this.getResources().getDrawable(R.drawable.menu_day);
				normal_night_bt.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
			}else{ 
				normal_night_bt.setText(R.string.night_mode); //夜间模式
				Drawable drawableTop = this.getResources().getDrawable(R.drawable.menu_night);
				normal_night_bt.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
			}
			
			normal_night_bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closeOptionsMenu();
					LayoutConfig config = mViewPager.getLayoutConfig();
					// Leaving night mode restores the colours last saved by the background-theme
					// buttons. When none were saved it falls back to the rice background with
					// black text.
					if(config.background.equals(EpubBook.PAGE_NIGHT_BG)){
						config = mViewPager.getLayoutConfig();
						String background = settings.getString("background-color1", EpubBook.PAGE_BACKGROUND_RICE);
						String fontcolor = settings.getString("font-color1","#000000");
						config.fontColor = fontcolor;
						config.background = background;
						mViewPager.setLayoutConfig(config);
						normal_night_bt.setText(R.string.night_mode); //夜间模式
						Drawable drawableTop= EpubReaderActivity.this.getResources().getDrawable(R.drawable.menu_night);
						normal_night_bt.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
					}else {
						config = mViewPager.getLayoutConfig();
						config.fontColor = "#838383";
						config.background = EpubBook.PAGE_NIGHT_BG;
						mViewPager.setLayoutConfig(config);
						normal_night_bt.setText(R.string.normal_mode); //正常模式
						Drawable drawableTop = EpubReaderActivity.this.getResources().getDrawable(R.drawable.menu_day);
						normal_night_bt.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
					}
				}
			});
			
			RelativeLayout topLeftLayout = (RelativeLayout) topPopView.findViewById(R.id.topLeftLayout);
			topLeftLayout.setOnClickListener(new OnClickListener() { //返回按钮
				@Override
				public void onClick(View v) {
					// Writes the read percentage as current pageIndex * 100 / page count, e.g.
					// page 50 of 200 gives "25.00". It then sets the shelf-refresh flag and
					// finishes.
					if(mViewPager!=null&&mBook!=null){
						ICXXConstants.READBACK_SHELF_LOCAL=true;
						//阅读信息记录
						float percent= ((float)(mViewPager.getCurrentPage().pageIndex * 100) / mBook.getPageCount());
						AppDbHelper db=new AppDbHelper(EpubReaderActivity.this);
						db.updateBookReadPercent(bookId, myformat.format(percent));
						db.closeDb();
					}
					else{
						ICXXConstants.READBACK_SHELF_LOCAL=false;
					}		
					
					// 点击关闭调用 
					closeOptionsMenu();
					finish();
				}
			});
			
			//字体减少
			final View fontSize = popView.findViewById(R.id.btn_decrease_fontsize);
			
			//字体增大
			final View fontSize_add = popView.findViewById(R.id.btn_increase_fontsize);
			
			
			// Every size from 11 to 35 in steps of 1. The index arithmetic in the size listeners
			// depends on that, because fontSize - 11 is a size's own index.
			final int[] fontsizes = {
					11,12,13,14,15,16,17,18,19,20,
					21,22,23,24,25,26,27,28,29,30,
					31,32,33,34,35
			};
			
			final int fontsLength = fontsizes.length;
			OnClickListener onClick = new OnClickListener() { //设置字体尺寸
				@Override
				public void onClick(View v) {
					mViewPager.restoreCurrentPos();
					
					// For a current size of 16, decreasing uses index 16-11-1=4, which is size 15,
					// and increasing uses index 16-11+1=6, which is size 17. At 11 or 35 the
					// bounds checks skip the change.
					int fontSize=mViewPager.getFontSize();
					
					
					int fontMaxSize=fontsizes[fontsLength - 1];
					int fontMinSize=fontsizes[0];
					int index=0;
					switch (v.getId()) {
					case R.id.btn_decrease_fontsize:
						if(fontSize>fontMinSize){
							index=fontSize-fontMinSize-1;
							mViewPager.setFontSize(fontsizes[index]);
						}
						
						break;

					case R.id.btn_increase_fontsize:
						if(fontSize<fontMaxSize){
							index=fontSize-fontMinSize + 1;
							mViewPager.setFontSize(fontsizes[index]);
						}
						break;
					default:
						break;
					}	
				}
			};
			fontSize.setOnClickListener(onClick);
			fontSize_add.setOnClickListener(onClick);
			
			// Closes the menus and finishes without writing a read percentage, unlike the top-bar
			// back button.
			Button mybookshelf_bt = (Button) popView.findViewById(R.id.mybookshelf_bt); //我的书架
			mybookshelf_bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closeOptionsMenu();
					finish();
				}
			});
			
			Button lightadjust_bt = (Button) popView.findViewById(R.id.lightadjust_bt); //亮度调节按钮
			
			Button schedule_jump_bt = (Button) popView.findViewById(R.id.schedule_jump_bt); //进度按钮
			
			Button adjust_font_bt = (Button) popView.findViewById(R.id.adjust_font_bt); //字体按钮
			
			Button reader_bg_bt = (Button) popView.findViewById(R.id.reader_bg_bt); //背景按钮
			
			adjust_font_bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closeOptionsMenu(); //关闭
					openAdjust_fontPopWindow(); // 打开设置字体弹窗
				}
			});
			
			reader_bg_bt.setOnClickListener(new OnClickListener() { //设置背景按钮  点击底部菜单的设置背景界面
				@Override
				public void onClick(View v) {
					closeOptionsMenu();
					openAdjust_bgPopWindow(); // 打开设置背景弹窗
				}
			});
			
			View open_navi = popView.findViewById(R.id.btn_open_navi); //打开目录
			open_navi.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showBookNavi();
				}
			});
			
			View add_bookmark = popView.findViewById(R.id.btn_add_bookmark); //添加书签
			add_bookmark.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					addBookmark();
				}
			});
			
			//日间模式
			View day_mode = popView.findViewById(R.id.btn_day_mode);
			day_mode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// These day and night buttons change the colours only for the current layout.
					// Unlike the background-theme buttons, they do not write the theme keys to
					// settings.
					LayoutConfig config = mViewPager.getLayoutConfig();
					config.fontColor = "#000000";
					config.background = EpubBook.PAGE_BACKGROUND_RICE;
					mViewPager.setLayoutConfig(config);
					if(mBottomMenuWin.isShowing()){
						mBottomMenuWin.dismiss();
					}
				}
			});
			
			//夜间模式
			View night_mode = popView.findViewById(R.id.btn_night_mode);
			night_mode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LayoutConfig config = mViewPager.getLayoutConfig();
					config.fontColor = "#ffffff";
					config.background = EpubBook.PAGE_BACKGROUND_BLUE;
					mViewPager.setLayoutConfig(config);
					if(mBottomMenuWin.isShowing()){
						mBottomMenuWin.dismiss();
					}
				}
			});
			
			//亮度调节弹层
			if(_site_key.equals("5")){
				// _site_key "5" selects the _ar variant of each popup layout; the same choice is
				// repeated for the progress, font and background popups.
				adjust_light_jump_popView = getLayoutInflater().inflate(R.layout.adjust_light_jump_poplayout_ar, null); //亮度调节弹出层布局
			}else{
				adjust_light_jump_popView = getLayoutInflater().inflate(R.layout.adjust_light_jump_poplayout, null); //亮度调节弹出层布局
			}
			adjust_light_jump_pop = new PopupWindow(adjust_light_jump_popView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			
			Button light_Reduce_bt = (Button) adjust_light_jump_popView.findViewById(R.id.light_Reduce_bt);
			Button light_Add_bt = (Button) adjust_light_jump_popView.findViewById(R.id.light_Add_bt);
			final TextView light_percent = (TextView) adjust_light_jump_popView.findViewById(R.id.light_percent);
			final SeekBar light_bar = (SeekBar) adjust_light_jump_popView.findViewById(R.id.light_bar);
			
			light_Reduce_bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Calling setProgress from code reports fromUser=false, which the listener
					// ignores. The listener is therefore called again by hand with true so the
					// change takes effect. SeekBar clamps progress to 0..255, so the buttons stop
					// at the ends.
					light_bar.setProgress(light_bar.getProgress() - 1);
					light_bar_listener.onProgressChanged(light_bar, light_bar.getProgress(), true);
				} 
			});
			
			light_Add_bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					light_bar.setProgress(light_bar.getProgress() + 1);
					light_bar_listener.onProgressChanged(light_bar, light_bar.getProgress(), true);
				}
			});
			
			// Progress uses the system brightness scale of 0 to 255, so the current system value
			// can be shown directly.
			light_bar.setMax(255);
			light_percent.setText(getScreenBrightness()+""); //设置亮度值
			light_bar.setProgress(getScreenBrightness()); // 设置滑动条初始位置
			// The listener is stored in light_bar_listener during this call, before any click can
			// happen. The -/+ handlers above read that field only when clicked.
			light_bar.setOnSeekBarChangeListener(light_bar_listener = new OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if(fromUser){
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						// The window brightness is progress / 255, with a floor: at 30 or below it
						// uses 0.1176470588, which is 30/255. For example, progress 128 gives
						// about 0.502.
						if(progress > 30){
							lp.screenBrightness = (float)(progress / 255.0);
						}else{
							lp.screenBrightness = (float) 0.1176470588;
						}
						getWindow().setAttributes(lp);
						light_percent.setText(progress + "");
						// 保存改变后的亮度值
						EpubReaderActivity.saveBrightness(getContentResolver(), progress);
					}
				}
			});
		
			// Re-reads the system brightness every time the popup opens, so the label and slider
			// match settings changed outside the reader.
			lightadjust_bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closeOptionsMenu();
					light_percent.setText(getScreenBrightness() + "");
					light_bar.setProgress(getScreenBrightness());
					openAdjust_LightPopWindow();
				}
			});
			
			
			//进度弹层
			if(_site_key.equals("5")){
				adjust_schedule_jump_popView = getLayoutInflater().inflate(R.layout.adjust_schedule_jump_poplayout_ar, null); //进度跳转弹出层布局
			}else{
				adjust_schedule_jump_popView = getLayoutInflater().inflate(R.layout.adjust_schedule_jump_poplayout, null); //进度跳转弹出层布局
			}
			adjust_schedule_jump_pop = new PopupWindow(adjust_schedule_jump_popView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			
			Button schedule_Reduce_bt = (Button) adjust_schedule_jump_popView.findViewById(R.id.schedule_Reduce_bt);
			Button schedule_Add_bt = (Button) adjust_schedule_jump_popView.findViewById(R.id.schedule_Add_bt);
			final TextView percent = (TextView) adjust_schedule_jump_popView.findViewById(R.id.percent);
			final SeekBar bar = (SeekBar) adjust_schedule_jump_popView.findViewById(R.id.bar);	
			// The page count is read once, when the menus are first built. The -/+ buttons use
			// this value from then on, while the seek listener re-reads getPageCount on each
			// event.
			final int count = mBook.getPageCount(); //书籍页数
			
			if(mViewPager.getCurrentPage()!=null){
				String languageflag=SharePrefUtil.getString(MainApplication.getContext(), "language_flag","");
				if("ar".equals(languageflag)){
					// In Arabic mode the page number counts from the end. For example, with count
					// 200 and current pageIndex 0, pageIndex becomes 199.
					pageIndex=count-(mViewPager.getCurrentPage().pageIndex+1);
				}else{
					pageIndex = mViewPager.getCurrentPage().pageIndex + 1; //当前所在页数
				}
				
			}
			
			schedule_Reduce_bt.setOnClickListener(new OnClickListener() { //上一页
				@Override
				public void onClick(View arg0) {
					// Steps back one page down to page 0 and moves the bar to pageIndex / count as
					// a percentage. For example, pageIndex 50 of 200 gives progress 25.
					if (pageIndex > 0) {
						pageIndex = pageIndex - 1;
						turnToPage(pageIndex);
						bar.setProgress((int)((float)pageIndex / count * 100.0F));
					}
				} 
			});
			
			schedule_Add_bt.setOnClickListener(new OnClickListener() { //下一页
				@Override
				public void onClick(View arg0) {
					// Steps forward one page up to count - 1, which keeps turnToPage within range.
					if (pageIndex < count - 1) {
						pageIndex = pageIndex + 1;
						turnToPage(pageIndex);
						bar.setProgress((int)((float)pageIndex / count * 100.0F));
					}
					
				}
			});
			
			// With pageIndex 50 and count 200, the label shows "25.00 %" and the bar shows
			// progress 25.
			percent.setText(myformat.format((float)pageIndex / count * 100.0F) + " %"); //添加小数
			bar.setProgress((int)((float)pageIndex / count * 100.0F));
			bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Maps the final bar position back to a page. For example, progress 25 with
					// 200 pages gives round(2 * 25) = 50. Progress 100 gives page 200, which the
					// check clamps to the last page, 199.
					int pageCount = mBook.getPageCount();
					int page = Math.round(pageCount/100.0f*seekBar.getProgress());
					pageIndex=page;
					if (pageIndex >= pageCount) {
						turnToPage(pageCount - 1);
					} else {
						turnToPage(pageIndex);
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					int pageCount = mBook.getPageCount();
					// Only the label changes while dragging; the page turns in
					// onStopTrackingTouch.
					int page = Math.round(pageCount/100.0f*progress);
					String languageflag=SharePrefUtil.getString(MainApplication.getContext(), "language_flag","");
					if("ar".equals(languageflag)){
						// In Arabic mode the label shows the remaining share. For example, page 50
						// of 200 shows "75.00 %".
						percent.setText(myformat.format((float)(pageCount-page) / pageCount * 100.0F) + " %"); //添加小数
					}else{
						percent.setText(myformat.format((float)page / pageCount * 100.0F) + " %"); //添加小数
					}
				}
			});
			
			schedule_jump_bt.setOnClickListener(new OnClickListener() { //阅读跳转按钮  点击底部菜单的进度条
				@Override
				public void onClick(View v) {
					closeOptionsMenu();//关闭
					final int totalPages=mBook.getPageCount();
					// Before opening, resyncs pageIndex and the bar from the pager's current page,
					// since swipes move the page without touching pageIndex.
					pageIndex = mViewPager.getCurrentPage().pageIndex;
					bar.setProgress(Math.round((float)pageIndex / totalPages * 100.0F));
					openAdjust_schedule_jumpPopWindow(); // 打开进度跳转弹窗
				}
			});
			
			//设置字体
			if(_site_key.equals("5")){
				adjust_font_popView = getLayoutInflater().inflate(R.layout.adjust_font_poplayout_ar, null); //设置字体弹出层布局
			}else{
				adjust_font_popView = getLayoutInflater().inflate(R.layout.adjust_font_poplayout, null); //设置字体弹出层布局
			}
			adjust_font_pop = new PopupWindow(adjust_font_popView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			
			final TextView font_size_tv = (TextView) adjust_font_popView.findViewById(R.id.font_size_tv);
			
			Button fontSize_Reduce_bt = (Button) adjust_font_popView.findViewById(R.id.fontSize_Reduce_bt);
			Button fontSize_Add_bt = (Button) adjust_font_popView.findViewById(R.id.fontSize_Add_bt);
			
			font_size_tv.setText(String.valueOf(mViewPager.getFontSize())); //设置默认显示
			
			fontSize_Reduce_bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mViewPager.restoreCurrentPos();
					
					int fontSize=mViewPager.getFontSize();
					
					int fontMinSize=fontsizes[0];
					int index=0;
					
					// These popup buttons use the same index arithmetic as the bottom-menu size
					// buttons. They also update the size label and close the popup after each
					// press.
					if(fontSize>fontMinSize){
						index=fontSize-fontMinSize-1;
						mViewPager.setFontSize(fontsizes[index]);
						font_size_tv.setText(String.valueOf(fontsizes[index]));
					}
					
					if (adjust_font_pop.isShowing()) {
						adjust_font_pop.dismiss();
					}
				} 
			});
			
			fontSize_Add_bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mViewPager.restoreCurrentPos();
					
					int fontSize=mViewPager.getFontSize();
					int fontMaxSize=fontsizes[fontsLength - 1];
					int fontMinSize=fontsizes[0];
					int index=0;
					
						if(fontSize<fontMaxSize){
							index=fontSize-fontMinSize + 1;
							mViewPager.setFontSize(fontsizes[index]);
							font_size_tv.setText(String.valueOf(fontsizes[index]));
						}
					

					if (adjust_font_pop.isShowing()) {
						adjust_font_pop.dismiss();
					}
				}
			});
			//设置字体结束
			
			//设置背景
			if(_site_key.equals("5")){
				adjust_bg_popView = getLayoutInflater().inflate(R.layout.adjust_bg_poplayout_ar, null); //背景主题弹出层布局 阿拉伯语界面
			}else{
				adjust_bg_popView = getLayoutInflater().inflate(R.layout.adjust_bg_poplayout, null); //背景主题弹出层布局
			}
			adjust_bg_pop = new PopupWindow(adjust_bg_popView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			Button adjust_bg_bt0 = (Button) adjust_bg_popView.findViewById(R.id.adjust_bg_bt0); //背景主题按钮 棕色
			Button adjust_bg_bt1 = (Button) adjust_bg_popView.findViewById(R.id.adjust_bg_bt1); //背景主题按钮 米色
			Button adjust_bg_bt2 = (Button) adjust_bg_popView.findViewById(R.id.adjust_bg_bt2); //背景主题按钮 蓝色
			Button adjust_bg_bt3 = (Button) adjust_bg_popView.findViewById(R.id.adjust_bg_bt3); //背景主题按钮 粉色
			adjust_bg_bt0.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					LayoutConfig config = mViewPager.getLayoutConfig(); 
					config.fontColor = "#402c0d";
					config.background = EpubBook.PAGE_BACKGROUND_BROWN;
					// Saves the chosen colours, along with the current font size, under the keys
					// the night toggle reads back when it leaves night mode.
					Editor editor = settings.edit();
					editor.putInt("font-size1",config.fontSize);
					editor.putString("font-color1",config.fontColor);
					editor.putString("background-color1",config.background);
					editor.commit();
					mViewPager.setLayoutConfig(config); //设置背景
					if (adjust_bg_pop.isShowing()) {
						adjust_bg_pop.dismiss();
					}
				} 
			});
			
			adjust_bg_bt1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					LayoutConfig config = mViewPager.getLayoutConfig(); 
					config.fontColor = "#000000";
					config.background = EpubBook.PAGE_BACKGROUND_RICE;
					Editor editor = settings.edit();
					editor.putInt("font-size1",config.fontSize);
					editor.putString("font-color1",config.fontColor);
					editor.putString("background-color1",config.background);
					editor.commit();
					mViewPager.setLayoutConfig(config); //设置背景
					if (adjust_bg_pop.isShowing()) {
						adjust_bg_pop.dismiss();
					}
				} 
			});
			
			adjust_bg_bt2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					LayoutConfig config = mViewPager.getLayoutConfig(); 
					config.fontColor = "#99ccff";
					config.background = EpubBook.PAGE_BACKGROUND_BLUE;
					Editor editor = settings.edit();
					editor.putInt("font-size1",config.fontSize);
					editor.putString("font-color1",config.fontColor);
					editor.putString("background-color1",config.background);
					editor.commit();
					mViewPager.setLayoutConfig(config); //设置背景
					if (adjust_bg_pop.isShowing()) {
						adjust_bg_pop.dismiss();
					}
				} 
			});
			
			adjust_bg_bt3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					LayoutConfig config = mViewPager.getLayoutConfig(); 
					config.fontColor = "#9f3d6d";
					config.background = EpubBook.PAGE_BACKGROUND_PINK;
					Editor editor = settings.edit();
					editor.putInt("font-size1",config.fontSize);
					editor.putString("font-color1",config.fontColor);
					editor.putString("background-color1",config.background);
					editor.commit();
					mViewPager.setLayoutConfig(config); //设置背景
					if (adjust_bg_pop.isShowing()) {
						adjust_bg_pop.dismiss();
					}
				} 
			});
		}
		  // Shown on every call, including the first. The bottom menu slides up using the
		  // show_epubreader_menu animation.
		  if(!mBottomMenuWin.isShowing()){ //底部菜单显示
			  mBottomMenuWin.setAnimationStyle(R.anim.show_epubreader_menu);
			  mBottomMenuWin.showAtLocation(mViewPager, Gravity.BOTTOM, 0, 0); //居下
			  //菜单显示状态下不显示状态栏
			  removeFullScreen();
		  }
		  
		  if(!mTopMenuWin.isShowing()){ //顶部菜单显示
			  mTopMenuWin.showAtLocation(mViewPager, Gravity.TOP, 0, 0);

		  }
		 
		
		  //打开底部菜单和顶部菜单的时候关闭选择字体的弹层
		  if(popSelectFont!=null&&popSelectFont.isShowing()){
			  popSelectFont.dismiss();
		  }
		  
		  //记录阅读位置
		  mViewPager.markCurrentPos(); // 在跳转到其他Activity时记录位置信息
		  // Returning false stops the system options menu from appearing; only the popup windows
		  // above are shown.
		  return false;
	}
	
	

	/**
	 * Places the popup 45 px above the touch point, or 45 px below it when y is 90 or less, so it
	 * stays on screen near the top edge.
	 */
	public void openSelectFontPoptWindow(float x,float y) { //选择字体弹层 显示位置
	    if((int)y>90){
	        popSelectFont.showAtLocation(mViewPager, Gravity.TOP|Gravity.CENTER, 0, (int)y-45);
	    }else{
	    	popSelectFont.showAtLocation(mViewPager, Gravity.TOP|Gravity.CENTER, 0, (int)y+45);
	    }
	}
	
	
	public void openAdjust_schedule_jumpPopWindow() { //阅读进度跳转弹层
		adjust_schedule_jump_pop.setAnimationStyle(R.anim.show_epubreader_menu);
		adjust_schedule_jump_pop.showAtLocation(mViewPager, Gravity.BOTTOM, 0, 0);
	}
	
	
	public void openAdjust_fontPopWindow() { //设置字体弹层
		adjust_font_pop.setAnimationStyle(R.anim.show_epubreader_menu);
		adjust_font_pop.showAtLocation(mViewPager, Gravity.BOTTOM, 0, 0);
	}
	
	public void openAdjust_bgPopWindow() { //设置背景弹层
		adjust_bg_pop.setAnimationStyle(R.anim.show_epubreader_menu);
		adjust_bg_pop.showAtLocation(mViewPager, Gravity.BOTTOM, 0, 0);
	}
	
	public void openAdjust_LightPopWindow() { //亮度调节弹层
		adjust_light_jump_pop.setAnimationStyle(R.anim.show_epubreader_menu);
		adjust_light_jump_pop.showAtLocation(mViewPager, Gravity.BOTTOM, 0, 0);
	}
	
	
	/**
	 * Closes the bottom menu, the top menu and the font selector. It leaves the font, background,
	 * brightness and progress popups open; tap and scroll handling close those.
	 */
	@Override
	public void closeOptionsMenu() { //关闭选项菜单 
		super.closeOptionsMenu();
		
		//点击关闭底部菜单和提示
		if (mBottomMenuWin != null && mBottomMenuWin.isShowing()) {
			mBottomMenuWin.dismiss();
			
			//恢复状态栏显示
			addFullScreen();
		}
		
		if(mTopMenuWin!=null&&mTopMenuWin.isShowing()){
			mTopMenuWin.dismiss();
		}
		
		//关闭选择字体的弹层
		if(popSelectFont!=null&&popSelectFont.isShowing()){
			popSelectFont.dismiss();
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(mViewPager != null){
			mViewPager.markCurrentPos(); // 记录当前阅读位置
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) { //显示目录时回调
		
		// BOOK_NAVI_REQUEST results carry either "to_spine", a chapter href, or "to_bookmark".
		// When both are present the bookmark is applied last and wins.
		if(requestCode==BOOK_NAVI_REQUEST&&resultCode==RESULT_OK){
			String spine = data.getStringExtra("to_spine"); // navi_item中设置
			if (spine != null) {
				//处理spine 包含#
				boolean isContain = spine.contains("#");
				if(isContain){
					// Drops the fragment from an href, so "ch03.html#sec2" opens at the start of
					// "ch03.html".
					String[] itemTagArr = spine.split("#"); //分割
					if(itemTagArr.length > 0){
						spine = itemTagArr[0];
					}
					mViewPager.setCurrentPos(new Bookmark(spine, 0.0F)); //每章的开始位置
				}else{
					mViewPager.setCurrentPos(new Bookmark(spine, 0.0F)); //每章的开始位置
				}
			}
			
			String bm = data.getStringExtra("to_bookmark"); //跳转到书签
			if (bm != null) {
				mViewPager.setCurrentPos(new Bookmark(bm));
			}
		}
		
		// Handles request 101 returning 201 with result "success". It raises both shelf flags and
		// deletes this user's cached record of the book. The reader finishes only when at least
		// one row was deleted.
		if(requestCode==101 && resultCode==201){ //返回关闭
			
			Bundle b = data.getExtras();
			String result = b.getString("result");
			if("success".equals(result)){ //跳转到登录页面成功关闭 关闭阅读页面
				ICXXConstants.LOGIN_SHELF_CLOUD=true;
				ICXXConstants.LOGIN_SHELF_LOCAL=true;
				
				AppDbHelper appDbHelper = new AppDbHelper(getApplicationContext());     
				int deleteReault=appDbHelper.deleteBookInfo(sp.getString("userId", ""),bookId);
				if (deleteReault > 0) {
					finish();
				}
				appDbHelper.closeDb();
			}
		} 
	}
	
	
	
	
	/**
	 * Saves the reading position whenever the activity leaves the foreground; onResume restores
	 * it.
	 */
	protected void onPause() {
		super.onPause();
	
		//记录阅读位置
		mViewPager.markCurrentPos(); 
	}
	
	
	
	/**
	 * Restores the saved position and recomputes the layout, then sets pageIndex one-based from
	 * the current page.
	 */
	protected void onResume() {
		super.onResume();
		//恢复
		mViewPager.restoreCurrentPos();
		mViewPager.updateContent(); // 主要为了重新计算位置
		
		if(mViewPager.getCurrentPage() != null){
			pageIndex = mViewPager.getCurrentPage().pageIndex + 1;
		}
	}
	
	@Override
	public void onDestroy() {
		//阅读结束删除本地缓存
		if(!"00".equals(getIntent().getStringExtra("sourceFlag"))){ //非自建图书
			String localpath = getIntent().getStringExtra("localpath");
			if(localpath.length()>0){
				File deletefile=new File(localpath);
				CommonUtil.delete(deletefile);
			}
		}
		
		if (mAdapter != null) { // null when onCreate closed on a book it could not read
			mAdapter.release();
		}
		super.onDestroy();
	}
	
	
	public void removeFullScreen() {
	}
	
	public void addFullScreen() {
	}
	
	/**
	 * Stores the fetched details in the bookBean field, which the purchase handler and buy dialog
	 * read. It returns null because the result is passed through that field. Any exception is
	 * logged and bookBean keeps its previous value.
	 */
	private class GetDataTaskForAll extends AsyncTask<String, Void, Book1Bean> {
		@Override
		protected Book1Bean doInBackground(String... params) {
			try {
				String token = sp.getString("token", "");
				String link = params[0];
				if(jsonService!=null){
					Book1Bean bookTemp=jsonService.getBookInfo(params[0],token);
					Book1Bean bookDataBean=jsonService.getBookInfo(params[0],sp.getString("token", ""));
					if (bookDataBean != null&&bookDataBean.getData() != null) {
						bookBean=bookDataBean.getData();
			        }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;		
		}
	}
		
	//亮度调节
	/**获取屏幕的亮度*/     
	private int getScreenBrightness(){  
			// Returns the system brightness from 0 to 255. When the setting is absent the default
			// is 255; when the read throws, the result stays 0.
			int nowBrightnessValue = 0;  
			ContentResolver resolver = getContentResolver();  
			try {  
			    nowBrightnessValue = android.provider.Settings.System.getInt(  
			    resolver, Settings.System.SCREEN_BRIGHTNESS, 255);  
			} catch (Exception e) {  
			    e.printStackTrace();  
			}  
			return nowBrightnessValue;  
	}
	
	/**保存亮度设置状态*/  
	public static void saveBrightness(ContentResolver resolver, int brightness) {
        // Writes the system-wide brightness setting, raising values of 30 or less to 30 to match
        // the window floor in the slider listener. It then notifies observers of the setting's URI
        // so they see the change.
        if(brightness > 30){
            //保存亮度
        	Uri uri = android.provider.Settings.System
    				.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
    		android.provider.Settings.System.putInt(resolver,
    				Settings.System.SCREEN_BRIGHTNESS, brightness);
    		// Let the system know the brightness changed.
    		resolver.notifyChange(uri, null);
        }else{
        	//保存亮度
        	Uri uri = android.provider.Settings.System
    				.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
    		android.provider.Settings.System.putInt(resolver,
    				Settings.System.SCREEN_BRIGHTNESS, 30);
    		// Let the system know the brightness changed.
    		resolver.notifyChange(uri, null);
        }
        
    }
	
	private void addWXPlatform(String wxImageUrl,String wxTitle,String url){

	}
	
	//监听返回键事件
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // The back key is consumed here (returns true); every other key returns false and is left
        // unhandled by this activity.
        boolean result = true;
         switch(keyCode)  
         {  
         case KeyEvent.KEYCODE_BACK:
        	 	//阅读记录
        	 	if(mViewPager!=null&&mBook!=null){
        	 		ICXXConstants.READBACK_SHELF_LOCAL=true;
            		Integer pageCount = mBook.getPageCount();
    				PageInfo pageInfo = mViewPager.getCurrentPage(); //当前页
					// Guards the percentage against an empty book and page 0. A page count of 0 or
					// less divides by 1, and a pageIndex of 0 counts as 1. For example, page 0 of
					// 200 gives "0.50" and page 50 of 200 gives "25.00".
					Integer pageAll = 1,index = 1;
					if(pageCount!=null&&pageCount.intValue()>0){
						index = pageCount.intValue();
					}
					if(pageInfo!=null){
						pageAll = pageInfo.pageIndex;
					}
					if(pageAll!=null&&pageAll.intValue()>0){
					pageAll = pageAll.intValue();
					}else{
						pageAll = 1;
					}
					
					float percent= (float)(pageAll*100) / index;
					//阅读信息记录
					AppDbHelper db=new AppDbHelper(this);
					db.updateBookReadPercent(bookId, myformat.format(percent));
					db.closeDb();
	             }
				else{
					ICXXConstants.READBACK_SHELF_LOCAL=false;
				} 
        	 	
        	 	// Back always finishes the reader, whether or not a percentage was written.
        	 	finish();
                 break;  
             default:
             result=false;
                 break;  
         }  
         return result; 
	}
	
}
