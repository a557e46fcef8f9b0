/*
 * Shows one book's detail page. It posts the book id, language, site key and user id to the
 * server. From the first item of the answer it fills a list header with the cover, title, prices
 * and a buy, download or free-get button for each format, and it fills the list body with the
 * book's comments. Taps go through one switch-based onClick into comment posting, wish-list
 * toggling, cart adding, order building, free claiming, EPUB/PDF downloads and trial reading.
 * Answers arrive in asynchronous callbacks and are parsed with Gson into fields that later taps
 * read, so epublist and pdflist must be filled by a details answer before their buttons are used.
 * onResume repeats the details and comment requests, which also refreshes the page after a login
 * or a free claim.
 */
package com.ralritia.books.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.along.mobile.netroid.toolbox.FileDownloader;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.ralritia.books.R;
import com.ralritia.books.adapter.BookCommentsAdapter;
import com.ralritia.books.adapter.EmptyCommentsAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.BookCommentsData;
import com.ralritia.books.bean.BookDetailsData;
import com.ralritia.books.bean.BookProbationData;
import com.ralritia.books.bean.BooksAddCartData;
import com.ralritia.books.bean.BuilderOrder;
import com.ralritia.books.bean.Comments;
import com.ralritia.books.bean.FreeReadData;
import com.ralritia.books.download.db.DatabaseConnection;
import com.ralritia.books.download.utils.DownloadTask;
import com.ralritia.books.download.utils.LoadFileUtils;
import com.ralritia.books.download.utils.ZipUtils;
import com.ralritia.books.utils.BookProbationUtil;
import com.ralritia.books.utils.CommonUtil;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zalrirex.epubreader.EpubReaderActivity;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;

/**
 * Detail screen for the book whose id arrives as the "bookId" intent extra. The activity itself is
 * the click listener for most header buttons, while comment sending and the quantity steppers use
 * their own anonymous listeners.
 */
@SuppressLint("NewApi")
public class BooksDetailsActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Request code passed to every LoginActivity launch in this class; the order page is started
	 * with 99 instead.
	 */
	public static final int REQUEST = 1;

	/**
	 * The format lists are taken from the first content item of the latest details answer and
	 * replaced on each parse. A list is null or empty when the book lacks that format, which hides
	 * its section.
	 */
	private List<BookDetailsData.DetailsData.ContainAudioData> audiolist;

	private List<BookDetailsData.DetailsData> contentlist;

	private List<BookDetailsData.DetailsData.ContainEpubData> epublist;
	private List<BookDetailsData.DetailsData.ContainPdfData> pdflist;
	private List<BookDetailsData.DetailsData.ContainPaperData> paperlist;
	/**
	 * Comments from the latest comment answer; when this is null, the list shows a single entry
	 * built in code through EmptyCommentsAdapter instead.
	 */
	private List<BookCommentsData.CommentsData> mcommentList;

	private ImageView iv_bookdetail_return;
	private ImageView iv_bookdetail_collection;
	private ImageView shopping_count_down;
	private ImageView shopping_count_up;

	// 书籍详情
	private TextView tv_bookdetail_title;
	private TextView tv_book_author;
	private TextView tv_book_date;
	private TextView tv_book_category;
	private TextView tv_bookdetail_paperbook_price;
	private TextView tv_bookdetail_ebook_price;
	private TextView tv_bookdetail_pdf_price;
	private TextView tv_bookdetail_ebook_original_price;
	private TextView tv_bookdetail_pdf_original_price;
	private TextView tv_bookdetail_audiobook_price;

	// 购物车数量
	private TextView shopping_count;

	// 封面
	private ImageView iv_bookcovers;

	// 图书简介
	private TextView tv_book_desc;

	// 评论内容
	private ListView lv_booksdetail;

	// 封面头
	private View headView;
	// 封面脚
	private View footView;

	// 文字说明标题
	private LinearLayout ll_paperbook_title;
	private LinearLayout ll_ebook_title;
	private LinearLayout ll_pdf_title;
	private LinearLayout ll_audiobook_titie;

	// 纸质书
	private LinearLayout ll_paperbook;
	// 有声读物
	private LinearLayout ll_audiobook;
	// 电子书
	private LinearLayout ll_ebook;
	// PDF
	private LinearLayout ll_pdf;
	private ImageView iv_booksdetail_right;

	private LinearLayout ll_buy_audiobook;
	private LinearLayout ll_buy_ebook_statusOne;
	private LinearLayout ll_buy_pdf_statusOne;
	private LinearLayout ll_buy_paperbook;

	// 电子书下载按钮
	private LinearLayout ll_down_ebook;
	// pdf下载按钮
	private LinearLayout ll_down_pdf;

	// 免费获取电子书
	private LinearLayout ll_freeget_ebook;
	// 免费获取pdf
	private LinearLayout ll_freeget_pdf;
	// 评论输入框
	private EditText mEtSearch = null;
	// 评论数据
	private BookCommentsData mBookCommentsData;
	/**
	 * Each comment answer sets exactly one of these two adapters on the list, replacing whichever
	 * adapter was set before.
	 */
	private EmptyCommentsAdapter mCommentsAdapter;
	private BookCommentsAdapter mBookCommentsAdapter;
	private RatingBar rb_set_score;
	private BitmapUtils utils;
	int number = 0;
	private ImageView keyboard;
	BooksAddCartData booksAddCartData;
	/**
	 * Shared by the trial progress dialog and the add-to-cart success dialog; later dismiss calls
	 * reach whichever of the two was built last.
	 */
	private AlertDialog dialog;
	private LinearLayout ll_tobookcontent;
	private BuilderOrder builderorder;
	private String pdfattachType;
	private String epubattachType;
	private String curLanguage;
	private String userId;
	
	private RatingBar rb_show_score;
	/**
	 * Last parsed details answer; the trial download and both readers take the book id and title
	 * from its first content item.
	 */
	private BookDetailsData mBookDetailsData;
	private TextView tv_progress;
	private ProgressBar progressbar;
	/**
	 * Trial file size from the readSample answer, used as the divisor for the percentage shown
	 * while downloading.
	 */
	private long totalsize;
	private TextView tv_freeRead;
	private TextView tv_freeRead_pdf;
	/**
	 * Copy of a few fields of the first content item; the download listeners set its path and
	 * booktype and store it in the local database.
	 */
	BookDetailsData.DetailsData mDetailsData;
	/**
	 * Answer of the readSample request; freedownload reads its path, size, type, name and image.
	 */
	private FreeReadData freeReadData;
	/**
	 * Wish-list state as last reported by the server or flipped by collection(); an isCollect
	 * value other than "1" or "0" leaves it unchanged.
	 */
	private boolean inWishList;
	/**
	 * Site key read from preferences once in onCreate and sent with every request in this class.
	 */
	private String _site_key;
	/**
	 * Builds the header and footer views, wires the listeners and starts the details and comment
	 * requests; the views are filled later, when those requests' callbacks run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before content is set, so this call comes before
		// setConView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		MainApplication.getInstance().addActivity(BooksDetailsActivity.this);// 添加页面到MainApplication里面
		_site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");// 获取到站点
		setConView(R.layout.activity_list_booksdetail,
				R.layout.activity_list_booksdetail);
		userId= SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
		curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		utils = new BitmapUtils(this);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);// 默认加载图片
		// 获取到listview
		lv_booksdetail = (ListView) findViewById(R.id.lv_booksdetail);
		// 通过加载方式加入头view
		if (_site_key.equals("5")) {
			// Site key "5" selects the _ar header layout. The footer below makes the same choice,
			// and freedownload uses the same key to place the percent sign.
			headView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_books_details_ar, null);
		} else {
			headView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_books_details, null);
		}
		// The header is attached before parseCommentData calls setAdapter, the order that older
		// ListView versions require for header views.
		lv_booksdetail.addHeaderView(headView);
		// 返回
		iv_bookdetail_return = (ImageView) findViewById(R.id.iv_bookdetail_return);
		// 收藏操作
		iv_bookdetail_collection = (ImageView) findViewById(R.id.iv_bookdetail_collection);

		// 书籍信息模板
		// 免费试读FreReadText
		tv_freeRead = (TextView) findViewById(R.id.tv_freeRead);
		tv_freeRead_pdf=(TextView)findViewById(R.id.tv_freeRead_pdf);
		// 封面
		iv_bookcovers = (ImageView) findViewById(R.id.iv_bookcovers);
		//图书内容页面跳转
		ll_tobookcontent = (LinearLayout) findViewById(R.id.ll_tobookcontent);
		iv_booksdetail_right = (ImageView) findViewById(R.id.iv_booksdetail_right);
		// 书籍标题
		tv_bookdetail_title = (TextView) findViewById(R.id.tv_bookdetail_title);
		// 作者
		tv_book_author = (TextView) findViewById(R.id.tv_book_author);
		// 出版时间
		tv_book_date = (TextView) findViewById(R.id.tv_book_date);
		tv_book_category = (TextView) findViewById(R.id.tv_book_category);
		// 纸质书LinearLayout
		ll_paperbook = (LinearLayout) findViewById(R.id.ll_paperbook);
		ll_buy_ebook_statusOne = (LinearLayout) findViewById(R.id.ll_buy_ebook_statusOne);
		ll_buy_pdf_statusOne = (LinearLayout) findViewById(R.id.ll_buy_pdf_statusOne);
		ll_freeget_pdf = (LinearLayout) findViewById(R.id.ll_freeget_pdf);
		ll_freeget_ebook = (LinearLayout) findViewById(R.id.ll_freeget_ebook);
		// 简介
		tv_book_desc = (TextView) findViewById(R.id.mwebview);

		// 纸质书标题头
		ll_paperbook_title = (LinearLayout) findViewById(R.id.ll_paperbook_title);
		// 有声读物模板
		ll_audiobook = (LinearLayout) findViewById(R.id.ll_audiobook);
		// 有声读物的文字说明
		ll_audiobook_titie = (LinearLayout) findViewById(R.id.ll_audiobook_titie);
		// 电子书模板
		ll_ebook = (LinearLayout) findViewById(R.id.ll_ebook);
		// 电子书的文字说明
		ll_ebook_title = (LinearLayout) findViewById(R.id.ll_ebook_title);
		// pdf模板
		ll_pdf = (LinearLayout) findViewById(R.id.ll_pdf);
		// pdf的文字说明
		ll_pdf_title = (LinearLayout) findViewById(R.id.ll_pdf_title);

		ll_buy_paperbook = (LinearLayout) findViewById(R.id.ll_buy_paperbook);
		ll_buy_audiobook = (LinearLayout) findViewById(R.id.ll_buy_audiobook);
		// 下载电子书的按钮
		ll_down_ebook = (LinearLayout) findViewById(R.id.ll_down_ebook);
		// 下载pdf的按钮
		ll_down_pdf = (LinearLayout) findViewById(R.id.ll_down_pdf);

		// One Typeface is loaded from assets and shared by the six price views.
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/times.ttf");// 字体

		// 电子书的价格
		tv_bookdetail_ebook_price = (TextView) findViewById(R.id.tv_bookdetail_ebook_price);
		// 电子书原价
		tv_bookdetail_ebook_original_price = (TextView) findViewById(R.id.tv_bookdetail_ebook_original_price);
		// PDF价格
		tv_bookdetail_pdf_price = (TextView) findViewById(R.id.tv_bookdetail_pdf_price);
		// pdf原价
		tv_bookdetail_pdf_original_price = (TextView) findViewById(R.id.tv_bookdetail_pdf_original_price);
		// 设置字体
		tv_bookdetail_pdf_original_price.setTypeface(face);
		tv_bookdetail_pdf_price.setTypeface(face);
		tv_bookdetail_ebook_price.setTypeface(face);
		tv_bookdetail_ebook_original_price.setTypeface(face);
		// 有声读物价格
		tv_bookdetail_audiobook_price = (TextView) findViewById(R.id.tv_bookdetail_audiobook_price);
		tv_bookdetail_audiobook_price.setTypeface(face);
		// 纸质书
		tv_bookdetail_paperbook_price = (TextView) findViewById(R.id.tv_bookdetail_paperbook_price);
		tv_bookdetail_paperbook_price.setTypeface(face);
		// 底部view
		if (_site_key.equals("5")) {
			// Same site-key switch as the header, for the view added below the comment rows.
			footView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.foot_booksdetail_listview_ar, null);
		} else {
			footView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.foot_booksdetail_listview, null);
		}
				
		// 通过加载方式加入footView
		lv_booksdetail.addFooterView(footView);
		// The send button and the keyboard's send action both post a comment through the same
		// steps and checks.
		keyboard = (ImageView) findViewById(R.id.keyboard);
		mEtSearch = (EditText) findViewById(R.id.et_comments_people);
		// 键盘，评论按钮
		keyboard.setOnClickListener(new OnClickListener() {

			// Hides the soft keyboard first, then posts the comment.
			@Override
			public void onClick(View arg0) {
				// 评论评论内容
				// 隐藏软件盘
				InputMethodManager inputMethodManager = (InputMethodManager) BooksDetailsActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden only while the input method is active; the window token
				// comes from the view that currently holds focus.
				if (inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(BooksDetailsActivity.this.getCurrentFocus().getWindowToken(), 0);
				}
				send();
			}

			// Posts a comment for the current user. It needs a logged-in user, at least one whole
			// star and non-blank text, checked in that order, and opens the login screen when no
			// user is set.
			private void send() {
				if (userId.length() > 0) {// 有物理栈取出登录，无就提示登录
					String URL = "http://api.shop.example/interface/comment.jspx";
					String contentId = getIntent().getStringExtra("bookId");// 获取到内容ID
					String commentText = mEtSearch.getText().toString().trim();
 					float score = rb_set_score.getRating();
 					// The rating is cut down to a whole number, so 3.5 stars post as 3 and 0.5
 					// stars count as no rating.
 					int scoreInt = (int) score;// 五角星的评分
					if (scoreInt<=0) {
						Toast.makeText(getApplicationContext(),R.string.the_star_is_null, Toast.LENGTH_SHORT).show();
					} else if (commentText.isEmpty()) {
						Toast.makeText(getApplicationContext(), R.string.the_comments_is_null, Toast.LENGTH_SHORT).show();
					} else {
						// Form body: the site key, the user, the bookId extra sent as contentId,
						// the trimmed text and the whole-star score.
						RequestParams requestParams = new RequestParams();
						requestParams.addBodyParameter("_site_key", _site_key);
						requestParams.addBodyParameter("userId", userId);
						requestParams.addBodyParameter("contentId", contentId);
						requestParams.addBodyParameter("commentText",commentText);
						requestParams.addBodyParameter("score",String.valueOf(scoreInt));

						HttpUtils http = new HttpUtils();

						http.send(HttpRequest.HttpMethod.POST, URL,
								requestParams, new RequestCallBack<String>() {

									// On success the rating and text are cleared and the comment
									// list is fetched again, so the new comment can appear.
									@Override
									public void onSuccess(
											ResponseInfo<String> responseInfo) {
										String result = responseInfo.result;
										Toast.makeText(getApplicationContext(),
												R.string.to_comments_success,
												Toast.LENGTH_SHORT).show();
										rb_set_score.setRating(0);
										mEtSearch.setText("");
										String contentId = getIntent()
												.getStringExtra("bookId");// 获取到内容ID
										getCommentData(contentId, _site_key,
												userId);
									}

									// A failed post keeps the typed text and rating, so the user
									// can send again.
									@Override
									public void onFailure(
											HttpException error, String msg) {
										Toast.makeText(getBaseContext(),
												R.string.to_comments_failed,
												Toast.LENGTH_SHORT).show();
									}
								});
					}
				} else {
					// Not logged in: LoginActivity opens with REQUEST, and onResume re-reads the
					// user id when this screen returns.
					Intent intent = new Intent(BooksDetailsActivity.this,LoginActivity.class);
					startActivityForResult(intent, REQUEST);
				}
			}
		});
		// 回车事件
		mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			// Lets the keyboard's send, done or Enter key post a comment with the same checks and
			// request as the send button.
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// event is null for plain IME actions, hence the null check before the key code is
				// read.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						|| actionId == EditorInfo.IME_ACTION_DONE) {

					if (userId.length() > 0) {// 有物理栈取出登录，无就提示登录
						String URL = "http://api.shop.example/interface/comment.jspx";
						String contentId = getIntent().getStringExtra("bookId");// 获取到内容ID
						String commentText = mEtSearch.getText().toString()
								.trim();
						float score = rb_set_score.getRating();

						// Same whole-star cut as the button path: 2.9 posts as 2.
						int scoreInt = (int) score;
						if (scoreInt<= 0) {
							Toast.makeText(getApplicationContext(),R.string.the_star_is_null, Toast.LENGTH_SHORT).show();
						} else if (commentText.isEmpty()) {
							Toast.makeText(getApplicationContext(),R.string.the_comments_is_null, Toast.LENGTH_SHORT).show();
						} else {
							RequestParams requestParams = new RequestParams();
							requestParams.addBodyParameter("_site_key",_site_key);
							requestParams.addBodyParameter("userId", userId);
							requestParams.addBodyParameter("contentId",contentId);
							requestParams.addBodyParameter("commentText",commentText);
							requestParams.addBodyParameter("score",String.valueOf(scoreInt));

							HttpUtils http = new HttpUtils();

							http.send(HttpRequest.HttpMethod.POST, URL,requestParams, 
									new RequestCallBack<String>() {
										@Override
										public void onSuccess(
												ResponseInfo<String> responseInfo) {
											String result = responseInfo.result;
											Toast.makeText(
													getApplicationContext(),
													R.string.to_comments_success,
													Toast.LENGTH_SHORT).show();
											rb_set_score.setRating(0);
											mEtSearch.setText("");
											String contentId = getIntent()
													.getStringExtra("bookId");// 获取到内容ID
											getCommentData(contentId,
													_site_key, userId);
										}
										@Override
										public void onFailure(
												HttpException error, String msg) {
											Toast.makeText(
													getBaseContext(),R.string.to_comments_failed,
													Toast.LENGTH_SHORT).show();
										}
									});
						}
					} else {
						Intent intent = new Intent(BooksDetailsActivity.this,LoginActivity.class);
						startActivityForResult(intent, REQUEST);
					}
					// Returning true consumes any of the three actions, even when a check stopped
					// the post.
					return true;
				}
				// Other actions fall through to the default handling.
				return false;
			}
		});
		// 评分显示
		rb_set_score = (RatingBar) findViewById(R.id.rb_set_score);
		// rb_show_score shows the score from the details answer; rb_set_score is the user's input
		// for a new comment.
		rb_show_score = (RatingBar)findViewById(R.id.rb_show_scorerb_show_score);

		// 减

		shopping_count_down = (ImageView) findViewById(R.id.shopping_count_down);
		// 　书本数量
		shopping_count = (TextView) findViewById(R.id.shopping_count);
		// 加
		shopping_count_up = (ImageView) findViewById(R.id.shopping_count_up);

		// 从书籍列表里面获取到bookId
		String bookId = getIntent().getStringExtra("bookId");
		// First details request. A user id of "" is sent as is, because only null is swapped for
		// "0".
		if (userId != null) {// 有物理栈取出登录，无就是未登陆集合
			getbookdetailData(bookId, curLanguage, _site_key, userId);
		} else {
			userId ="0";
			getbookdetailData(bookId, curLanguage, _site_key, userId);
		}
		
		
		String contentId = getIntent().getStringExtra("bookId");// 获取到内容ID
		// userId is read from preferences again before the comment request, overwriting the value
		// used just above.
		userId = SharePrefUtil.getString(MainApplication.getContext(), "userId","");
		if (userId != null) {// 有物理栈取出登录，无就是未登陆集合
			getCommentData(contentId, _site_key, userId);
		} else {
			userId =null;
			getCommentData(contentId, _site_key, userId);
		}

		iv_bookdetail_return.setOnClickListener(this);
		iv_bookdetail_collection.setOnClickListener(this);

		// 减减数量的数量

		shopping_count_down.setOnClickListener(new OnClickListener() {

			// Lowers the quantity text with a floor of 1: "3" becomes "2", and "1" stays "1".
			@Override
			public void onClick(View arg0) {
				// The count lives only in the TextView text, so that text must hold an integer or
				// parseInt throws.
				int num = Integer.parseInt(shopping_count.getText().toString());
				if (num > 1) {
					shopping_count.setText(String.valueOf(--num));

				} else {
					shopping_count.setText("1");
				}

			}
		});
		// 加加数量的数量
		shopping_count_up.setOnClickListener(new OnClickListener() {

			// Raises the quantity up to 1000. A tap at 1000 resets the text to "1", so 999 goes to
			// 1000 and the next tap goes back to 1.
			@Override
			public void onClick(View arg0) {

				int num = Integer.parseInt(shopping_count.getText().toString());
				if (num < 1000) {
					shopping_count.setText(String.valueOf(++num));
				} else {
					shopping_count.setText("1");
				}
			}
		});

		// 点击纸质书,跳转成添加购物车
		ll_buy_paperbook.setOnClickListener(this);
		// 点击有声读物，跳转到添加购物车
		ll_buy_audiobook.setOnClickListener(this);
		// 电子书下载
		ll_down_ebook.setOnClickListener(this);
		// pdf下载
		ll_down_pdf.setOnClickListener(this);
		// 购买按钮
		ll_buy_ebook_statusOne.setOnClickListener(this);
		ll_buy_pdf_statusOne.setOnClickListener(this);

		// 跳转图书内容
		iv_booksdetail_right.setOnClickListener(this);

		// 免费领取获取电子书
		ll_freeget_ebook.setOnClickListener(this);
		ll_freeget_pdf.setOnClickListener(this);
		// 跳转图书内容
		ll_tobookcontent.setOnClickListener(this);
		// 图书详情介绍
		tv_book_desc.setOnClickListener(this);
		
		// Trial-read links for EPUB and PDF; each case in onClick looks for a stored trial keyed
		// by the attach type of its format.
		tv_freeRead.setOnClickListener(this);
		tv_freeRead_pdf.setOnClickListener(this);
	}

	/**
	 * Repeats the details and comment requests each time the screen comes to the front, which
	 * redraws the buttons after a login, a free claim or a purchase. On a fresh start these
	 * requests follow the ones already sent by onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// This curLanguage is a local that shadows the field, so the field keeps its onCreate
		// value for order and claim requests.
		String curLanguage = SharePrefUtil.getString(MainApplication.getContext(),
				"curLanguage", "");
		String bookId = getIntent().getStringExtra("bookId");
		System.out.println("bookId==" + bookId);
		// Reading the user id again picks up a login finished in LoginActivity.
		userId = SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
		if (userId != null) {// 有物理栈取出登录，无就是未登陆集合
			getbookdetailData(bookId, curLanguage, _site_key, userId);
		} else {
			userId ="0";
			getbookdetailData(bookId, curLanguage, _site_key, userId);
		}
				
		String contentId = getIntent().getStringExtra("bookId");
		if (userId != null) {// 有物理栈取出登录，无就是未登陆集合
			getCommentData(contentId, _site_key, userId);
		} else {
			userId = null;
			getCommentData(contentId, _site_key, userId);
		}
		
	}

	/**
	 * Posts the book id, language, site key and user id, and hands a 200 body to parseData. Any
	 * other status or a transport failure shows a toast and leaves the page as it was.
	 */
	private void getbookdetailData(String bookId, String curLanguage,String _site_key, String userId) {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		String URL = "http://api.shop.example/interface/bookDetail.jspx";// 打开app书籍的内容
		params.put("curLanguage", curLanguage);// 当前语言
		params.put("bookId", bookId);// 当前书籍的编号
		params.put("_site_key", _site_key);
		params.put("userId", userId);// 当前登陆用户
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				if (statusCode == 200) {
					// 访问后台成功，解析数据
					String result = new String(response);
					// The byte body is decoded with the platform's default charset.
					parseData(result);
				} else {
					Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable throwable) {
				Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
				throwable.printStackTrace();
			}
		});
	}

	/**
	 * Parses the details answer and redraws the header from its first content item. A body under 3
	 * characters or a non-JSON body stops with a toast and keeps the previous views.
	 */
	private void parseData(String result) {
		// 判断数据是否正确
		if (result == null || result.length() < 3) {
			Toast.makeText(MainApplication.getContext(),getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
			return;
		}
		// Gson解析
		Gson gson = new Gson();
		try {
			mBookDetailsData = gson.fromJson(result, BookDetailsData.class);
		} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
			return;
		}
		if (mBookDetailsData.content == null || mBookDetailsData.content.isEmpty()) {
			return; // no book in the answer: nothing to copy, and the page shows nothing new, as the check below would
		}
		//切换语言的正确的bookdetailsData
		BookDetailsData b= new BookDetailsData();
		// DetailsData is an inner class, so it needs an enclosing BookDetailsData instance. The
		// copy keeps only the model, id, title, image, price, size, date, content and description.
		BookDetailsData.DetailsData data = b.new DetailsData();
		data.model = mBookDetailsData.content.get(0).model;
		data.bookId = mBookDetailsData.content.get(0).bookId;
		data.title = mBookDetailsData.content.get(0).title;
		data.titleImg = mBookDetailsData.content.get(0).titleImg;
		data.price = mBookDetailsData.content.get(0).price;
		data.bookSize = mBookDetailsData.content.get(0).bookSize;
		data.pubDate = mBookDetailsData.content.get(0).pubDate;
		data.bookContent = mBookDetailsData.content.get(0).bookContent;
		data.desc = mBookDetailsData.content.get(0).desc;
		// mDetailsData is a separate object, so the download listeners can set its path and
		// booktype without touching the parsed list.
		mDetailsData = data;

		// The new ArrayList is replaced on the next line; contentlist ends up pointing at the
		// parsed list itself.
		contentlist = new ArrayList<BookDetailsData.DetailsData>();
		// 书籍详情
		contentlist = mBookDetailsData.content;

		// Everything below reads item 0. For the date cut, pubDate must have at least ten
		// characters, and isCollect must be non-null for the equals check.
		if (contentlist != null && contentlist.size() > 0) {
			// 封面
			utils.display(iv_bookcovers, contentlist.get(0).getTitleImg()+"?h=300");
			// 标题
			tv_bookdetail_title.setText(contentlist.get(0).title);
			// 作者
			tv_book_author.setText(contentlist.get(0).author);
			// 出版时间
			String time = contentlist.get(0).pubDate.substring(0, 10);// 截取到2015-11-11
			tv_book_date.setText(time);
			// 书籍目录
			tv_book_category.setText(contentlist.get(0).bookCategory);
			//图书的评级操作
			rb_show_score.setRating(contentlist.get(0).getScore());
			//收藏操作
			String isCollect = contentlist.get(0).isCollect;
				// Only "1" and "0" change the wish-list flag and the star icon.
				if (isCollect.equals("1")) {
					inWishList=true;
					iv_bookdetail_collection.setImageResource(R.drawable.navigation_icon_star_highlighted);
				} else if (isCollect.equals("0")) {
					inWishList=false;
					iv_bookdetail_collection.setImageResource(R.drawable.navigation_icon_star);
				}
			
			// 纸质书的获取
			paperlist = new ArrayList<BookDetailsData.DetailsData.ContainPaperData>();
			// A paper edition shows its "$"-prefixed price with its section and title; no paper
			// data hides both.
			paperlist = contentlist.get(0).Paper;
			if (paperlist != null && paperlist.size() > 0) {
				// 纸质书的价格
				tv_bookdetail_paperbook_price.setText("$"+ paperlist.get(0).getPrice());
				ll_paperbook.setVisibility(View.VISIBLE);
				ll_paperbook_title.setVisibility(View.VISIBLE);
			} else {
				ll_paperbook.setVisibility(View.GONE);
				ll_paperbook_title.setVisibility(View.GONE);
			}

			// 电子书的获取
			epublist = new ArrayList<BookDetailsData.DetailsData.ContainEpubData>();
			// EPUB section: the price, an optional struck-through original price, and one of three
			// buttons chosen from the status and the price.
			epublist = contentlist.get(0).epub;
			if (epublist != null && epublist.size() > 0) {
				// 电子书的价格						
				tv_bookdetail_ebook_price.setText("$"+ epublist.get(0).getPrice());
				// 价格不等于原价时显示原价
				if (!epublist.get(0).getPrice().equals(
						epublist.get(0).getOriginalPrice())) {
					// The prices are compared as strings, so "9.9" and "9.90" count as different
					// and the original price is shown. A later answer with equal prices does not
					// hide the view again.
					tv_bookdetail_ebook_original_price.setVisibility(View.VISIBLE);
					tv_bookdetail_ebook_original_price.setText("$"+ epublist.get(0).getOriginalPrice());
					tv_bookdetail_ebook_original_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				}
				ll_ebook.setVisibility(View.VISIBLE);
				ll_ebook_title.setVisibility(View.VISIBLE);

				// 按购买状态和价格切换按钮
				if (epublist.get(0).getStatus().equals("1")) {
					// 电子书价格大于0
					if (Float.valueOf(epublist.get(0).getPrice()) > 0) {
						// Status "1" with a price above 0, such as "4.99", leaves only the buy
						// button visible and enabled. Float.valueOf throws on a non-numeric price.
						ll_down_ebook.setEnabled(false);
						ll_down_ebook.setVisibility(View.GONE);
						ll_buy_ebook_statusOne.setEnabled(true);
						ll_buy_ebook_statusOne.setVisibility(View.VISIBLE);
						ll_freeget_ebook.setEnabled(false);
						ll_freeget_ebook.setVisibility(View.GONE);
					} else {
						// Status "1" with a price of 0 or less, such as "0.00", leaves only the
						// free-get button visible and enabled.
						ll_down_ebook.setEnabled(false);
						ll_down_ebook.setVisibility(View.GONE);
						ll_buy_ebook_statusOne.setEnabled(false);
						ll_buy_ebook_statusOne.setVisibility(View.GONE);
						ll_freeget_ebook.setEnabled(true);
						ll_freeget_ebook.setVisibility(View.VISIBLE);
					}
				} else {
					// Any status other than "1" leaves only the download button visible and
					// enabled.
					ll_down_ebook.setEnabled(true);
					ll_down_ebook.setVisibility(View.VISIBLE);
					ll_buy_ebook_statusOne.setEnabled(false);
					ll_buy_ebook_statusOne.setVisibility(View.GONE);
					ll_freeget_ebook.setEnabled(false);
					ll_freeget_ebook.setVisibility(View.GONE);
				}
			} else {
				ll_ebook.setVisibility(View.GONE);
				ll_ebook_title.setVisibility(View.GONE);
			}

			// PDF的获取
			pdflist = new ArrayList<BookDetailsData.DetailsData.ContainPdfData>();
			// The PDF data sets the price text and decides the enabled flags of the download, buy
			// and free-get buttons with the same status and price rules as the EPUB block.
			pdflist = contentlist.get(0).PDF;
			if (pdflist != null && pdflist.size() > 0) {
				tv_bookdetail_pdf_price.setText("$" + pdflist.get(0).getPrice());// 设置pdf的价格
				if (!pdflist.get(0).getPrice().equals(pdflist.get(0).getOriginalPrice())) {
					tv_bookdetail_pdf_original_price.setVisibility(View.GONE);
					tv_bookdetail_pdf_original_price.setText("$"+ pdflist.get(0).getOriginalPrice());
					tv_bookdetail_pdf_original_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				}
				ll_pdf.setVisibility(View.GONE);
				ll_pdf_title.setVisibility(View.GONE);
				// pdf收费状态
				if (pdflist.get(0).getStatus().equals("1")) {
					if (Float.valueOf(pdflist.get(0).getPrice()) > 0) {
						ll_down_pdf.setEnabled(false);
						ll_down_pdf.setVisibility(View.GONE);
						ll_buy_pdf_statusOne.setEnabled(true);
						ll_buy_pdf_statusOne.setVisibility(View.GONE);
						ll_freeget_pdf.setEnabled(false);
						ll_freeget_pdf.setVisibility(View.GONE);
					} else {
						ll_down_pdf.setEnabled(false);
						ll_down_pdf.setVisibility(View.GONE);
						ll_buy_pdf_statusOne.setEnabled(false);
						ll_buy_pdf_statusOne.setVisibility(View.GONE);
						ll_freeget_pdf.setEnabled(true);
						ll_freeget_pdf.setVisibility(View.GONE);
					}
				} else {
					ll_down_pdf.setEnabled(true);
					ll_down_pdf.setVisibility(View.GONE);
					ll_buy_pdf_statusOne.setEnabled(false);
					ll_buy_pdf_statusOne.setVisibility(View.GONE);
					ll_freeget_pdf.setEnabled(false);
					ll_freeget_pdf.setVisibility(View.GONE);
				}
			} else {
				ll_pdf.setVisibility(View.GONE);
				ll_pdf_title.setVisibility(View.GONE);
			}

			// 有声读物的获取
			audiolist = new ArrayList<BookDetailsData.DetailsData.ContainAudioData>();
			// The audio price is shown without the "$" prefix that the other formats use.
			audiolist = contentlist.get(0).Audio;
			if (audiolist != null && audiolist.size() > 0) {
				ll_audiobook.setVisibility(View.VISIBLE);
				ll_audiobook_titie.setVisibility(View.VISIBLE);
				// 有声读物的价格
				tv_bookdetail_audiobook_price.setText(audiolist.get(0).getPrice());
			} else {
				ll_audiobook.setVisibility(View.GONE);
				ll_audiobook_titie.setVisibility(View.GONE);
			}

			// 网页上的描述
			String sDetails = contentlist.get(0).desc;
			// A description of three characters or fewer leaves the previous text in place.
			if (sDetails != null && sDetails.length() > 3) {
				// 显示简介文本
				tv_book_desc.setTextColor(Color.GRAY);
				tv_book_desc.setText(sDetails);
			}
		}

	}
/**
 * Posts the site key, the book id and the user id to fetch the comments, and passes a 200 body to
 * parseCommentData.
 */
private void getCommentData(String contentId, String _site_key, String userId) {
		String URL = "http://api.shop.example/interface/commentforbook.jspx";// 评论
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("_site_key", _site_key);
		params.put("contentId", contentId);
		params.put("userId", userId);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] response) {
				if (statusCode == 200) {
					// 访问后台成功，解析数据
					String result = new String(response);
					parseCommentData(result);
				} else {
					Toast.makeText(getApplicationContext(), R.string.access_error,Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable throwable) {
				Toast.makeText(getApplicationContext(), R.string.access_error,Toast.LENGTH_SHORT).show();
				throwable.printStackTrace();
			}
		});
	}

	/**
	 * Fills the list body from the comment answer; only a null body is rejected up front, unlike
	 * the length check in parseData.
	 */
	private void parseCommentData(String result) {
		if (result == null) {
			Toast.makeText(MainApplication.getContext(),getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
			return;
		}
		// Gson解析
		Gson gson = new Gson();
		try {
			mBookCommentsData = gson.fromJson(result, BookCommentsData.class);
		} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
			return;
		}
		mcommentList = new ArrayList<BookCommentsData.CommentsData>();
		// A null commentList selects the one-entry EmptyCommentsAdapter; an empty but non-null
		// list still goes to BookCommentsAdapter.
		mcommentList = mBookCommentsData.commentList;
		if (mcommentList != null) {
			mBookCommentsAdapter = new BookCommentsAdapter(getApplicationContext(), mcommentList);
			lv_booksdetail.setAdapter(mBookCommentsAdapter);
		} else {
			// The single Comments entry is built here in code and handed to EmptyCommentsAdapter.
			List<Comments> list = new ArrayList<Comments>();
			Comments comments = new Comments();
			comments.setCommentText("The Book is good!!!!!!");
			comments.setCommentTime("2015-12-12");
			comments.setIP("127.0.0.1");
			comments.setUsername("Sample User");
			list.add(comments);
			mCommentsAdapter = new EmptyCommentsAdapter(getApplicationContext(), list);
			lv_booksdetail.setAdapter(mCommentsAdapter);
		}

	}

	/**
	 * Routes header taps by view id. The format cases read item 0 of epublist or pdflist, so they
	 * depend on a details answer having filled that list.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_bookdetail_collection:
			collection();
			break;

		case R.id.ll_down_pdf:// PDF的下载
			// 用户是否为空
			final String UID = SharePrefUtil.getString(MainApplication.getContext(),"userId", "");
			// 获取产品ID
			final String bookId = pdflist.get(0).getProductId();
			// Downloads are tracked in the local database under the product id plus "2" for PDF,
			// while the EPUB case uses "4"; a hit means the book is already stored.
			DatabaseConnection db_Connection = new DatabaseConnection(getApplicationContext());
			// 正确的bookid
			boolean falg = db_Connection.findbookBybookId(bookId + "2");
			// Order of checks: logged in, file marked downloadable ("1") by the server, not
			// already stored, then the network state.
			if (UID.length() > 0) {
				// 用户存在的操作
				// 判断是否有可下载资源
				if (pdflist.get(0).getHasDownLoad().equals("1")) {
					// 如果存在，直接提示已经下载
					if (falg) {
						Toast.makeText(getApplicationContext(),R.string.You_have_to_download_the_book,
								Toast.LENGTH_SHORT).show();
					} else {
						// Status 0 stops with a no-network toast, 1 starts the download at once,
						// and any other value depends on the ischeck preference.
						int status = CommonUtil.isNetworkAvailable(MainApplication.getContext());// 网络状态
						// When ischeck is true, the confirmation on other networks is skipped;
						// when it is false, the user is asked first.
						boolean boolflag = SharePrefUtil.getBoolean(MainApplication.getContext(), "ischeck", false);
						if (status == 0) {
							Toast.makeText(this,R.string.currently_there_is_no_network_please_link_to_the_network_after_artificial_,Toast.LENGTH_SHORT).show();
						} else if (status == 1) {
							// 如果网络在线点不弹框 wifi在线
							ll_down_pdf.setOnClickListener(new DownloadPdfListener(ll_down_pdf, mDetailsData));
							// Constructing DownloadPdfListener has already run the download.
							// Attaching it as the button's listener sends later taps to its empty
							// onClick instead of this switch.
							Toast.makeText(getApplicationContext(),R.string.downloading, Toast.LENGTH_SHORT).show();
						} else {
							if (boolflag) {
								// 如果网络在线点不弹框 数据在线
								ll_down_pdf.setOnClickListener(new DownloadPdfListener(ll_down_pdf, mDetailsData));
								Toast.makeText(getApplicationContext(),R.string.downloading, Toast.LENGTH_SHORT).show();
							} else {
								// Continue starts the download the same way; Cancel closes the
								// dialog and does nothing else.
								new AlertDialog.Builder(this).setMessage(R.string.the_current_state_is_not_wifi_network_whether_to_download_).setPositiveButton(R.string.continues,new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														ll_down_pdf.setOnClickListener(new DownloadPdfListener(
																ll_down_pdf,
																mDetailsData));
														Toast.makeText(getApplicationContext(),R.string.downloading,Toast.LENGTH_SHORT).show();
													}
												})

										.setNegativeButton(R.string.cancel_,new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

													}
												}).show();
							}
						}
					}
				} else {
					// A hasDownLoad value other than "1" means there is no file to fetch.
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.the_book_no_reources), Toast.LENGTH_SHORT).show();
				}
			} else {
				// Not logged in: the login screen opens, and onResume refreshes the page when it
				// returns.
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, REQUEST);
			}
			break;

		case R.id.ll_down_ebook:// 电子书的下载
			// 用户是否为空
			final String UID2 = SharePrefUtil.getString(MainApplication.getContext(),"userId", "");
			// 获取产品ID
			final String bookId2 = epublist.get(0).getProductId();
			DatabaseConnection db_Connection2 = new DatabaseConnection(getApplicationContext());
			// 正确的bookid
			boolean falg2 = db_Connection2.findbookBybookId(bookId2 + "4");
			if (UID2.length() > 0) {
				// 用户存在的操作
				// 判断是否有可下载资源
				if (epublist.get(0).getHasDownLoad().equals("1")) {
					// 如果存在，直接提示已经下载
					if (falg2) {
						Toast.makeText(getApplicationContext(),R.string.You_have_to_download_the_book,Toast.LENGTH_SHORT).show();
					} else {
						int status = CommonUtil.isNetworkAvailable(MainApplication.getContext());// 网络状态
						boolean boolflag = SharePrefUtil.getBoolean(MainApplication.getContext(), "ischeck", false);
						if (status == 0) {
							Toast.makeText(this,R.string.currently_there_is_no_network_please_link_to_the_network_after_artificial_,Toast.LENGTH_SHORT).show();
						} else if (status == 1) {
							// 如果网络在线点不弹框 wifi在线
							ll_down_ebook.setOnClickListener(new DownloadListener(ll_down_ebook, mDetailsData));
						} else {
							// The wifi branch above shows no toast of its own; DownloadListener
							// shows one when it queues the task.
							if (boolflag) {
								// 如果网络在线点不弹框 数据在线
								ll_down_ebook.setOnClickListener(new DownloadListener(ll_down_ebook, mDetailsData));
								Toast.makeText(getApplicationContext(),R.string.downloading, Toast.LENGTH_SHORT).show();
							} else {
								new AlertDialog.Builder(this).setMessage(R.string.the_current_state_is_not_wifi_network_whether_to_download_)
										.setPositiveButton(R.string.continues, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												ll_down_ebook.setOnClickListener(new DownloadListener(
																ll_down_ebook,
																mDetailsData));
												Toast.makeText(getApplicationContext(),R.string.downloading,Toast.LENGTH_SHORT).show();
											}
										})
										.setNegativeButton(R.string.cancel_,new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,int which) {
													}
												}).show();
							}
						}
					}
				} else {
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.the_book_no_reources), Toast.LENGTH_SHORT).show();
				}
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, REQUEST);
			}
			break;
		case R.id.ll_buy_pdf_statusOne:
			// 点击是否存在登陆

			if (SharePrefUtil.getString(MainApplication.getContext(), "userId","").length() > 0) {

				// Logged in: the PDF order is built and, if the server accepts it, the payment
				// list opens.
				builderPdfOrder();
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, REQUEST);
			}
			break;
		case R.id.ll_buy_ebook_statusOne:
			if (SharePrefUtil.getString(MainApplication.getContext(), "userId","").length() > 0) {
				builderOrder();
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, REQUEST);
			}
			break;
		// Trial reading: if a stored trial record for the bookId extra plus the attach type still
		// points to an existing regular file, that file opens at once. Otherwise readSample is
		// asked for the file.
		case R.id.tv_freeRead_pdf:
			String booktype = pdflist.get(0).getAttachType();// 文件的类型
			BookProbationData tempdata = BookProbationUtil.obtionBookProbation(getIntent().getStringExtra("bookId")+booktype);
			if (tempdata != null) {
				File tempfile = new File(tempdata.getBookPath());
				if (tempfile.exists() && tempfile.isFile()) {
					// 跳到阅读页面去
					readPdf(tempdata.getBookPath());
				} else {
					isFreeRead(booktype);
				}
			} else {
				isFreeRead(booktype);
			}
			break;
		case R.id.tv_freeRead://电子书免费试读
			// booktype was declared in the PDF case; switch cases share one scope, so it is
			// reassigned here.
			booktype = epublist.get(0).getAttachType();// 文件的类型
			BookProbationData tempdata1 = BookProbationUtil.obtionBookProbation(getIntent().getStringExtra("bookId")+booktype);
			if (tempdata1 != null) {
				File tempfile = new File(tempdata1.getBookPath());
				if (tempfile.exists() && tempfile.isFile()) {
					// 跳到阅读页面去
					readEpub(tempdata1.getBookPath());
				} else {
					isFreeRead(booktype);
				}
			} else {
				isFreeRead(booktype);
			}
			break;
		case R.id.ll_buy_paperbook:
			// 添加到购物车
			addTocart();
			break;
		case R.id.iv_bookdetail_return:
			this.finish();
			break;
		case R.id.iv_booksdetail_right:

			// Both the arrow and the row open BookContentDetailsActivity with the same bookId
			// extra.
			Intent contentintent = new Intent();
			contentintent.setClass(this, BookContentDetailsActivity.class);
			String contentId = getIntent().getStringExtra("bookId");
			contentintent.putExtra("bookId", contentId);
			startActivity(contentintent);
			break;
		case R.id.ll_tobookcontent:

			Intent llcontentintent = new Intent();
			llcontentintent.setClass(this, BookContentDetailsActivity.class);
			String contentID = getIntent().getStringExtra("bookId");
			llcontentintent.putExtra("bookId", contentID);
			startActivity(llcontentintent);
			break;
		// The free-get buttons check the login inside getFreeBook and getPdfFreeBook, not here.
		case R.id.ll_freeget_ebook:
		// 先判断登录，登陆成功后再进行免费领取
			getFreeBook();
			break;
		case R.id.ll_freeget_pdf:
			// 判断是否登陆
			getPdfFreeBook();
			break;
		default:
			break;
		}
	}
	
	/**是否在試讀*/
	private void isFreeRead(String bookType) {
		// Asks readSample for a trial file of the given type. A 200 body goes to pppp, and any
		// other status reports that no trial file exists.
		String contentId = getIntent().getStringExtra("bookId");// 获取到内容ID
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		String URL = "http://api.shop.example/interface/readSample.jspx";
		params.put("_site_key", _site_key);
		params.put("contentId", contentId);// 网页id
		params.put("bookType", bookType);// 下载类型pdf or epub（eg)
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,byte[] response) {
			if (statusCode == 200) {
				String result = new String(response);
				pppp(result);
			} else {					
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_probation_files),Toast.LENGTH_SHORT).show();
			}
		}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable throwable) {

				Toast.makeText(getApplicationContext(),R.string.access_error ,Toast.LENGTH_SHORT).show();

				throwable.printStackTrace();
			}
		});
	}
	
	/**
	 * Builds the trial progress dialog and binds progressbar and tv_progress; freedownload writes
	 * to tv_progress, so this must run before it.
	 */
	private void showCommenDialog(){
		AlertDialog.Builder bulider = new AlertDialog.Builder(this);
		dialog = bulider.create();
		dialog.setOwnerActivity(BooksDetailsActivity.this);
		// Touching outside does not close the dialog; freedownload dismisses it on success or
		// failure.
		dialog.setCanceledOnTouchOutside(false);
		View view = View.inflate(MainApplication.getContext(),R.layout.commendialog, null);
		dialog.setView(view);
		progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
		tv_progress = (TextView)view.findViewById(R.id.tv_progress_detail);
		dialog.show();			
	}

	/**
	 * Parses the readSample answer: code "1" shows the progress dialog and starts the trial
	 * download, "2" reports that no trial file exists, and anything else shows a network toast.
	 */
	private void pppp(String result) {
		// 判断数据是否正确
		if (result == null || result.length() < 3) {
			Toast.makeText(MainApplication.getContext(),getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
			return;
		}
		// Gson解析
		Gson gson = new Gson();
		try {
			freeReadData = gson.fromJson(result, FreeReadData.class);
		} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
			return;
		}
		if (freeReadData.getCode().equals("1")) {// 下载试读					
			// The last character of bookSize is dropped before it is parsed as a number, so "512K"
			// becomes "512"; an empty bookSize throws here.
			String booksize = freeReadData.getBookSize().substring(0,freeReadData.getBookSize().length() - 1);			
			//弹出进度条弹框
			tv_freeRead.setClickable(false);
			// Only the EPUB trial link is made unclickable during the download; the PDF trial link
			// stays active.
			showCommenDialog();
			freedownload(booksize);
		} else if(freeReadData.getCode().equals("2")){
			Toast.makeText(MainApplication.getContext(),getResources().getString(R.string.no_probation_files), Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(MainApplication.getContext(),R.string.network_anomaly,Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Downloads the trial zip to one fixed file on external storage, unzips it, finds the book
	 * file, records the trial and opens the matching reader. showCommenDialog and freeReadData
	 * must be set first.
	 */
	private void freedownload(String booksize) {
		String mDownloadUrl = freeReadData.getPath();
		// Long.valueOf throws if the trimmed size is not a whole number.
		totalsize = Long.valueOf(booksize);
		// Without mounted external storage nothing is downloaded; only a toast is shown.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			tv_progress.setVisibility(View.VISIBLE);
			tv_progress.setTextColor(Color.BLACK);
			// Every trial download writes to the same freeread.zip path, so a new download
			// overwrites the previous archive.
			final String target = Environment.getExternalStorageDirectory()+ "/freeread"+ ".zip";// 需要写入
			HttpUtils utils = new HttpUtils();
			utils.download(mDownloadUrl, target,
					new RequestCallBack<File>() {
						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
							super.onLoading(total, current, isUploading);
							// The percentage is current * 100 / totalsize in long division: 750 of
							// 3000 shows 25. Site key "5" puts the % sign before the number.
							if (SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "").equals("5")) {
							tv_progress.setText(MainApplication.getContext().getString(	R.string.Download_progress)
									+ "%"
									+ (current * 100 / totalsize));
							} else {
							tv_progress.setText(MainApplication.getContext().getString(	R.string.Download_progress)
									+ (current * 100 / totalsize) + "%");
							}
						}

						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {

							// The extract folder is the zip path without its extension plus /book/
							// followed by the book id and type; for book id 12 and type 4 this is
							// <storage>/freeread/book/124.
							int endStr = target.lastIndexOf(".");
							String substring = target.substring(0, endStr);
							String path = substring + "/book/"+ mBookDetailsData.content.get(0).bookId + freeReadData.getBookType();
							// The search below looks only inside a further book subfolder of the
							// extract folder.
							ZipUtils.fileUnZip(target, path);
							File file = new File(path + "/book");
							String tempEpub="error";// 解压出的文件名，找不到时为error
							// The first .epub or .html file ends the search. A .pdf is remembered
							// but the loop goes on, so a later .epub or .html replaces it. With no
							// match the name stays "error".
							if (file.exists() && file.isDirectory()) {
								File[] files = file.listFiles();
								for (File file2 : files) {
									if (!file2.isDirectory()) {// 判断是file
										if (file2.getName().endsWith(".epub")) {// 只返回指定结尾的文件
											tempEpub = file2.getName();
											break;
										} else if(file2.getName().endsWith(".html")){
											tempEpub = file2.getName();
											break;
										}else if (file2.getName().endsWith(".pdf")) {
											tempEpub = file2.getName();
										}
									}
								}
							}
							// For the example above and a file a.epub, this gives
							// <storage>/freeread/book/124/book/a.epub.
							String unzipfilepath = path + "/book/"	+ tempEpub;//拼装成一个完整的路径												
							//保存试读记录
							BookProbationData data = new BookProbationData();
							data.setBookId(mBookDetailsData.content.get(0).bookId + freeReadData.getBookType());
							data.setBookImage(freeReadData.getBookImage());
							data.setBookName(freeReadData.getBookName());
							data.setBookPath(unzipfilepath);
							data.setBookType(freeReadData.getBookType());
							BookProbationUtil.addBook(data);
							
							//阅读文件
							String bookType = freeReadData.getBookType();
							// Type "4" opens the EPUB reader and "2" the PDF reader; any other
							// type opens nothing, but the dialog still closes.
							if (bookType.equals("4")) {
								readEpub(unzipfilepath);
							} else if(bookType.equals("2")) {
								readPdf(unzipfilepath);
							}
							
							dialog.dismiss();							
							tv_freeRead.setClickable(true);
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// A duration of 1 is Toast.LENGTH_LONG.
							Toast.makeText(MainApplication.getContext(),R.string.Download_failed, 1).show();
							dialog.dismiss();
							tv_freeRead.setClickable(true);
						}
					});
		} else {
			Toast.makeText(MainApplication.getContext(), R.string.sd,
					Toast.LENGTH_SHORT).show();
		}
	}

	//阅读epub
	private void readEpub(String epubtempPath) {
		// Opens EpubReaderActivity on a local file, passing the same path as link and localpath,
		// the trial flag "1", the position "-1" and the source flag "00".
		Intent intent = new Intent();
		intent.setClass(MainApplication.getContext(),EpubReaderActivity.class);
		String link = epubtempPath;													//本地epub阅读地址
		String localpath = epubtempPath;
		String bookId = mBookDetailsData.content.get(0).getBookId();	//书籍ID
		String bookName = mBookDetailsData.content.get(0).getTitle();//去书名
		String tryReadFlag="1";//试读标识
		String per="-1";//百分比
		intent.putExtra("link",link);
		intent.putExtra("localpath",localpath);
		intent.putExtra("bookId",bookId);
		intent.putExtra("bookName",bookName);
		intent.putExtra("tryReadFlag",tryReadFlag);
		intent.putExtra("per",per);
		intent.putExtra("sourceFlag","00");
		startActivity(intent);
	}
	
	//阅读PDF
		private void readPdf(String pdftempPath) {
			String readpath =pdftempPath; 
			// The plain file path is parsed as the intent URI and is also sent as the readpath
			// extra.
			Uri uri= Uri.parse(readpath);
			final Intent intent = new Intent(this,MuPDFActivity.class);  
			intent.setAction(Intent.ACTION_VIEW);      
			intent.setData(uri); 	    		 
			intent.putExtra("readpath", readpath); 
			intent.putExtra("sourceFlag","00");
			startActivity(intent); 
		}

	// 生成订单
	private void builderPdfOrder() {
		// Posts an order for the PDF product with its attach type; a 200 body goes to ParseData,
		// which opens the payment list.
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		String URL = "http://api.shop.example/interface/eBookBuildOrder.jspx";
		// The product id, not the bookId extra, is sent as contentId.
		String contentId = pdflist.get(0).getProductId();// 图书内容
		// 获取到pdf的类型
		pdfattachType = pdflist.get(0).getAttachType();// 文件的类型
		// 生成订单的时候的uid，因为前边已经判断过该用是否存在，所以流程到这里的userId肯定存在
		params.put("curLanguage", curLanguage);
		params.put("_site_key", _site_key);
		params.put("contentId", contentId);
		params.put("userId", userId);
		params.put("attachType", pdfattachType);// 文件类型
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] response) {
				if (statusCode == 200) {
					// 访问后台成功，解析数据
					String result = new String(response);
					ParseData(result);
				} else {
					Toast.makeText(getApplicationContext(),R.string.caeate_order_faild, Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable throwable) {
				Toast.makeText(getApplicationContext(),R.string.caeate_order_faild, Toast.LENGTH_SHORT).show();
				throwable.printStackTrace();
			}
		});
	}

	/**
	 * Same order request as builderPdfOrder, for the EPUB product and its attach type.
	 */
	private void builderOrder() {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		String URL = "http://api.shop.example/interface/eBookBuildOrder.jspx";
		String contentId = epublist.get(0).getProductId();// 图书内容
		// 获取到epub的类型
		epubattachType = epublist.get(0).getAttachType();// 文件的类型
		// 生成订单的时候的uid，因为前边已经判断过该用是否存在，所以流程到这里的userId肯定存在
		params.put("curLanguage", curLanguage);
		params.put("_site_key", _site_key);
		params.put("contentId", contentId);
		params.put("userId", userId);
		params.put("attachType", epubattachType);// 文件类型
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] response) {
				if (statusCode == 200) {
					// 访问后台成功，解析数据
					String result = new String(response);
					ParseData(result);
				} else {
					Toast.makeText(getApplicationContext(),getString(R.string.caeate_order_faild), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable throwable) {
				Toast.makeText(getApplicationContext(),R.string.caeate_order_faild, Toast.LENGTH_SHORT).show();
				throwable.printStackTrace();
			}
		});
	}

	/**
	 * Parses an order answer. Any code other than "failed" counts as success, and its payOrderMsg
	 * fields become extras for OrderListActivity, started with request code 99.
	 */
	private void ParseData(String result) {
		// 判断数据是否正确
		if (result == null || result.length() < 3) {
			Toast.makeText(MainApplication.getContext(),getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
			return;
		}
		// Gson解析
		Gson gson = new Gson();
		try {
			builderorder = gson.fromJson(result, BuilderOrder.class);
		} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!builderorder.code.equals("failed")) {
			// 获取到订单的id，订单编号，订单名称,订单总价，是否支付标识
			Intent payintent = new Intent();
			payintent.setClass(getApplicationContext(), OrderListActivity.class);
			String orderId = builderorder.payOrderMsg.getOrderId();
			String orderNum = builderorder.payOrderMsg.getOrderNum();
			String orderItemName = builderorder.payOrderMsg.getOrderItemName();
			String orderTotal = builderorder.payOrderMsg.getOrderTotal();
			String orderPayment = builderorder.payOrderMsg.getOrderPayment();
			payintent.putExtra("orderId", orderId);
			payintent.putExtra("orderNum", orderNum);
			payintent.putExtra("orderItemName", orderItemName);
			payintent.putExtra("orderTotal", orderTotal);
			payintent.putExtra("orderPayment", orderPayment);
			startActivityForResult(payintent, 99);
		}

	}

	/**
	 * Confirms an add-to-cart: one button opens MainTabActivity with the settlement extra, and the
	 * other closes the dialog and this screen.
	 */
	private void ShowSuccessDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this);
		dialog = builder.create();
		View view = View.inflate(getApplicationContext(),R.layout.dialog_success_addcart, null);
		dialog.setView(view);
		Button btOk = (Button) view.findViewById(R.id.btn_toshoppingcart);
		Button btno = (Button) view.findViewById(R.id.btn_no);
		btOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainApplication.getContext(),MainTabActivity.class);
				intent.putExtra("settlement", "settlement");
				startActivity(intent);
			}
		});
		btno.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	// pdf获取图书
	private void getPdfFreeBook() {
		// 获取到点击按钮的bookId
		String contentId = pdflist.get(0).getProductId();
		// Claims a free PDF. It needs a logged-in userId, posts the product id and attach type,
		// and lets analysisData refresh the page when the server answers success.
		String pdfattachType = pdflist.get(0).getAttachType();// 文件的类型

		if (userId.length() > 0) {
			com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
			params.put("_site_key", _site_key);
			params.put("userId", userId);
			params.put("contentId", contentId);// 网页id
			params.put("curLanguage", curLanguage);
			params.put("attachType", pdfattachType);// 文件类型
			String URL = "http://api.shop.example/interface/freeGet.jspx";
			HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] response) {
					if (statusCode == 200) {
						String result = new String(response);
						analysisData(result);
					} else {
						Toast.makeText(getBaseContext(), R.string.get_freebook_error,Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable throwable) {
					Toast.makeText(getBaseContext(), R.string.get_freebook_error,Toast.LENGTH_SHORT).show();
					throwable.printStackTrace();
				}
			});
		} else {
			// 跳转到登录页面
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, REQUEST);
		}

	}

	private void getFreeBook() {

		// 1.获取到点击按钮的bookid
		String contentId = epublist.get(0).getProductId();
		// attachType is read straight from the field here, where the PDF variant uses the getter.
		String epubattachType = epublist.get(0).attachType;// 文件的类型

		// 2.判断是否登录
		if (userId.length() > 0) {
			// 2.1登陆后发起网络请求，免费领取图书
			com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
			params.put("_site_key", _site_key);
			params.put("userId", userId);
			params.put("contentId", contentId);// 网页id
			params.put("curLanguage", curLanguage);
			params.put("attachType", epubattachType);// 文件类型
			String URL = "http://api.shop.example/interface/freeGet.jspx";
			HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] response) {
					if (statusCode == 200) {
						String result = new String(response);
						analysisData(result);
					} else {
						Toast.makeText(getBaseContext(),getResources().getString(R.string.get_freebook_error), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable throwable) {
					Toast.makeText(getBaseContext(), R.string.get_freebook_error,Toast.LENGTH_SHORT).show();
					throwable.printStackTrace();
				}
			});
		} else {
			// 跳转到登录页面
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, REQUEST);
		}

	}

	/**
	 * Parses a free-claim answer; code "success" runs onResume again so the buttons redraw from
	 * fresh data, and any other code is ignored without a message.
	 */
	private void analysisData(String result) {
		// 判断数据是否正确
		if (result == null || result.length() < 3) {
			Toast.makeText(MainApplication.getContext(),getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
			return;
		}
		// Gson解析
		Gson gson = new Gson();
		try {
			builderorder = gson.fromJson(result, BuilderOrder.class);
		} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
			return;
		}
		if (builderorder.getCode().toString().equals("success")) {
			// 领取成功后刷新页面
			onResume();
		}

	}

	// 添加到购物车操作
	private void addTocart() {
		// Adds the first paper product with the quantity shown in shopping_count; paperlist is
		// reloaded from contentlist first.
		if (userId.length() > 0) {
			paperlist = new ArrayList<BookDetailsData.DetailsData.ContainPaperData>();
			paperlist = contentlist.get(0).Paper;
			String productId = paperlist.get(0).getProductId();// 纸质书的id
			String productAmount = shopping_count.getText().toString();// 图书的数量，开发默认数量为1
			// 用户已登录，添加到购物车
			com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
			params.put("_site_key", _site_key);
			params.put("userId", userId);
			params.put("productId", productId);
			params.put("productAmount", productAmount);
			String URL = "http://api.shop.example/interface/addcart.jspx";
			HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] response) {
					if (statusCode == 200) {
						String result = new String(response);
						parseAddCartData(result);
					} else {
						Toast.makeText(getBaseContext(), R.string.add_to_shoppingcat_failed,Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable throwable) {
					Toast.makeText(getBaseContext(), R.string.add_to_shoppingcat_failed, Toast.LENGTH_SHORT).show();
					throwable.printStackTrace();
				}
			});

		} else {
			// 跳转到登录页面
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, REQUEST);
		}
	}

	private void parseAddCartData(String result) {

		// 判断数据是否正确
		if (result == null || result.length() < 3) {
			Toast.makeText(MainApplication.getContext(),getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
			return;
		}
		// Gson解析
		Gson gson = new Gson();
		try {
			booksAddCartData = gson.fromJson(result, BooksAddCartData.class);
		} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
			return;
		}
		// Status "1" confirms with a toast and the success dialog; any other status is reported as
		// low stock.
		if (booksAddCartData.getStatus().equals("1")) {
			Toast.makeText(getApplicationContext(), R.string.add_to_shoppingcat_success,Toast.LENGTH_SHORT).show();
			// 显示一个Dialog
			ShowSuccessDialog();
		} else {
			Toast.makeText(getApplicationContext(), R.string.low_stocks, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Toggles the wish list. The flag flips first, then "del" is sent when it became false and
	 * "add" when it became true; the star icon changes only on a 200 answer.
	 */
	private void collection() {
		if (userId.length() > 0) {
			// 点击收藏，改变点击状态
			inWishList = !inWishList;
			if (!inWishList) {
				final String contentId = getIntent().getStringExtra("bookId");
				com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
				params.put("_site_key", _site_key);
				params.put("userId", userId);
				params.put("contentId", contentId);
				params.put("curLanguage", curLanguage);
				params.put("operate", "del");
				String URL = "http://api.shop.example/interface/addOrDelWishList.jspx";
				HttpClientUtils.post(URL, params,new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] response) {
								if (statusCode == 200) {

									Toast.makeText(
											getApplicationContext(),
											MainApplication
													.getContext()
													.getString(
															R.string.delete_success_collect),
											Toast.LENGTH_SHORT).show();
									iv_bookdetail_collection
											.setImageResource(R.drawable.navigation_icon_star);
								} else {
									Toast.makeText(getApplicationContext(),R.string.failed_to_delete, Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable throwable) {
								Toast.makeText(getApplicationContext(),R.string.failed_to_delete,Toast.LENGTH_SHORT).show();
								throwable.printStackTrace();
							}
						});
			} else {
				final String contentId = getIntent().getStringExtra("bookId");
				com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
				params.put("_site_key", _site_key);
				params.put("userId", userId);
				params.put("contentId", contentId);
				params.put("curLanguage", curLanguage);
				params.put("operate", "add");
				String URL = "http://api.shop.example/interface/addOrDelWishList.jspx";
				HttpClientUtils.post(URL, params,new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] response) {
								if (statusCode == 200) {

									Toast.makeText(
											getApplicationContext(),
											MainApplication
													.getContext()
													.getString(
															R.string.success_to_add_wish_list),
											Toast.LENGTH_SHORT).show();
									iv_bookdetail_collection
											.setImageResource(R.drawable.navigation_icon_star_highlighted);
								} else {
									Toast.makeText(getBaseContext(),R.string.failed_to_add_wish_list,Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable throwable) {
								Toast.makeText(getBaseContext(),R.string.failed_to_add_wish_list,Toast.LENGTH_SHORT).show();
								throwable.printStackTrace();
							}
						});
			}
		} else {
			// 跳转到登录页面
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, REQUEST);
		}

	}

	// pdf下载监听
	class DownloadPdfListener implements OnClickListener {
		/**
		 * Starts a PDF download as soon as it is constructed; as a click listener it does nothing.
		 */
		private BookDetailsData.DetailsData mDetailsData;
		private LinearLayout ll_down_pdf;

		DownloadPdfListener(LinearLayout ll_down_pdf,
				BookDetailsData.DetailsData mDetailsData) {
			this.ll_down_pdf = ll_down_pdf;
			this.mDetailsData = mDetailsData;
			// The download runs from the constructor, so creating the listener is what starts it.
			download(ll_down_pdf);
		}

		// 如果已经下载就不让执行下载调这里

		private void download(LinearLayout ll_down_pdf) {
			// productId is turned into a string and suffixed with "2" for the stored-download
			// check.
			String bookId = String.valueOf(pdflist.get(0).productId);
			DatabaseConnection db = new DatabaseConnection(
					getApplicationContext());
			// Already stored: a toast is shown and no new task is queued.
			if (db.findbookBybookId(bookId + "2")) {
				Toast.makeText(getApplicationContext(),
						R.string.You_have_to_download_the_book, Toast.LENGTH_SHORT)
						.show();
				return;
			} else {
				// 满足可下载的条件
				if (pdflist.get(0).getHasDownLoad().equals("1")) {
					// The task list is held by the application object, so queued downloads outlive
					// this screen.
					LinkedList<DownloadTask> mTaskList = MainApplication
							.getInstance().getmDownloadList();
					Toast.makeText(getApplicationContext(),
							R.string.downloading, Toast.LENGTH_SHORT).show();
					String title = contentlist.get(0).getTitle();							
					// A title ending in "." loses its last two characters: "Intro." (6 characters)
					// becomes "Intr".
					if (title != null && title.contains(".")) {
						int lastIndexOf = title.lastIndexOf(".");
						int tempSize = title.length();
						if (title != null && tempSize > 0
								&& lastIndexOf == tempSize - 1) {
							// 截掉末尾两个字符
							title = title.substring(0, tempSize - 2);
						}
					}
					final String substring = title;
					// Slashes and backslashes are removed so the title can serve as a file name,
					// turning "A/B\C" into "ABC"; a null title gives a null name and skips the
					// download.
					final String storeFileName = substring == null ? null
							: substring.replace("/", "").replace("\\", "");
					// The name, URL, product id and size must all be present; otherwise only a
					// console line is printed.
					if (storeFileName != null && pdflist.get(0).attachUrl != null
							&& pdflist.get(0).productId != null && pdflist.get(0).getBookSize() != null) {																
						// The same last-character cut as for the trial size, applied before the
						// task is built.
						String booksize = pdflist.get(0).getBookSize().substring(0,pdflist.get(0).getBookSize().length() - 1);
						DownloadTask downloadTask = new DownloadTask(BooksDetailsActivity.this,storeFileName,pdflist.get(0).attachUrl,contentlist.get(0).getTitleImg(),contentlist.get(0).getAuthor(),pdflist.get(0).productId,pdflist.get(0).attachType, booksize);																								
						DatabaseConnection db_Connection = new DatabaseConnection(BooksDetailsActivity.this);
						// The shared mDetailsData copy gets the PDF URL and type "2" and is stored
						// for the user before the transfer starts.
						mDetailsData.path = pdflist.get(0).attachUrl;
						mDetailsData.booktype = "2";
						db_Connection.DetailinsertToBook(mDetailsData, false,"", "2", userId);// 图书类型为2

						// LoadFileUtils starts the transfer with a listener bound to the task, and
						// the returned controller is kept on the task.
						FileDownloader.DownloadController downloadController = LoadFileUtils
								.loadSDCardFileWithProgress(
										BooksDetailsActivity.this,
										downloadTask.storeFileName,
										downloadTask.url,
										downloadTask.bookSize,
										LoadFileUtils.getListener(
												BooksDetailsActivity.this,
												downloadTask));
						downloadTask.setController(downloadController);
						mTaskList.add(downloadTask);//添加到任务列表
						// The list is written back to the application object after the new task is
						// appended.
						MainApplication.getInstance().setmDownloadList(// 将下载任务列表保存到Application中
								mTaskList);
					} else {
						System.out.println("下载的必要条件有为空的");
					}
				} else {
					Toast.makeText(
							getApplicationContext(),
							BooksDetailsActivity.this
									.getResources()
									.getString(
											R.string.the_book_no_reources),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Empty: taps on a button holding this listener do nothing.
		 */
		@Override
		public void onClick(View v) {
		}
	}

	// 电子书下载监听
	class DownloadListener implements OnClickListener {
		/**
		 * EPUB counterpart of DownloadPdfListener, using the "4" suffix and type.
		 */
		private BookDetailsData.DetailsData mDetailsData;
		private LinearLayout ll_down_ebook;

		DownloadListener(LinearLayout ll_down_ebook,
				BookDetailsData.DetailsData mDetailsData) {
			this.ll_down_ebook = ll_down_ebook;
			this.mDetailsData = mDetailsData;
			download(ll_down_ebook);
		}

		// 如果已经下载就不让执行下载调这里
		private void download(LinearLayout ll_down_ebook) {
			// productId is turned into a string and suffixed with "4" for the stored-download
			// check.
			String bookId = String.valueOf(epublist.get(0).productId);
			DatabaseConnection db = new DatabaseConnection(getApplicationContext());
			if (db.findbookBybookId(bookId + "4")) {
				Toast.makeText(getApplicationContext(),R.string.You_have_to_download_the_book, Toast.LENGTH_SHORT).show();
				return;
			} else {
				// 满足可下载的条件
				if (epublist.get(0).getHasDownLoad().equals("1")) {
					LinkedList<DownloadTask> mTaskList = MainApplication.getInstance().getmDownloadList();
					Toast.makeText(getApplicationContext(), R.string.downloading, Toast.LENGTH_SHORT).show();
					// 特殊字符处理，防止下载找不到文件					
					String title = contentlist.get(0).getTitle();
					if (title != null && title.contains(".")) {
						int lastIndexOf = title.lastIndexOf(".");
						int tempSize = title.length();
						if (title != null && tempSize > 0&& lastIndexOf == tempSize - 1) {
							// 截掉末尾两个字符
							title = title.substring(0, tempSize - 2);
						}
					}
					final String substring = title;
					// Slashes and then backslashes are stripped in two steps, with the same result
					// as in the PDF listener.
					final String substring2 = substring.replace("/", "");
					final String storeFileName = substring2.replace("\\", "");					
					if (storeFileName != null
							&& epublist.get(0).attachUrl != null
							&& epublist.get(0).productId != null
							&& epublist.get(0).bookSize != null) {							
						// bookSize loses its last character, so "300K" becomes "300".
						String booksize =epublist.get(0).bookSize.substring(0, epublist.get(0).bookSize.length()-1);																					
						DownloadTask downloadTask = new DownloadTask(BooksDetailsActivity.this,storeFileName,epublist.get(0).attachUrl,contentlist.get(0).getTitleImg(),contentlist.get(0).getAuthor(),epublist.get(0).productId,epublist.get(0).attachType, booksize);																							
						DatabaseConnection db_Connection = new DatabaseConnection(BooksDetailsActivity.this);
						mDetailsData.path = epublist.get(0).attachUrl;
						// The stored copy is marked type "4" and given the EPUB URL.
						mDetailsData.booktype = "4";
						db_Connection.DetailinsertToBook(mDetailsData, false,"", "4", userId);// 图书类型为4
						FileDownloader.DownloadController downloadController = LoadFileUtils
								.loadSDCardFileWithProgress(
										BooksDetailsActivity.this,
										downloadTask.storeFileName,
										downloadTask.url,
										downloadTask.bookSize,
										LoadFileUtils.getListener(
												BooksDetailsActivity.this,
												downloadTask));
						downloadTask.setController(downloadController);
						mTaskList.add(downloadTask);// 添加到任务列表
						MainApplication.getInstance().setmDownloadList(mTaskList);// 将下载任务列表保存到Application中																		
					} else {
						System.out.println("下载的必要条件有为空的");
					}
				} else {
					Toast.makeText(getApplicationContext(),BooksDetailsActivity.this.getResources().getString(R.string.the_book_no_reources), 
											   Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Empty, as in the PDF listener: once attached, taps on the download button do nothing.
		 */
		@Override
		public void onClick(View v) {
		}
	}
}
