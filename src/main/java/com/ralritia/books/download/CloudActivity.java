/*
 * Shows the user's cloud book shelf as a paged list fetched by POST, lets the user search the
 * library and page through the results in the same list, and starts downloads from each row's
 * checkbox. The shelf and the search share one PullToRefreshListView. Once a search builds its own
 * adapter, pulling up pages the search instead of the shelf. Both kinds of page hold 10 rows, and
 * the next page number is worked out from the rows already loaded. A row's checkbox reflects the
 * local database and the app-wide download task list. Checking it, subject to network status and a
 * stored flag, hands the row to LvButtonListener, which records the book, starts the file download
 * and adds the task to that shared list.
 */
package com.ralritia.books.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.along.mobile.netroid.toolbox.FileDownloader;
import com.ralritia.books.R;
import com.ralritia.books.activity.CludPopActivity;
import com.ralritia.books.adapter.BookShelfSearchContentAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.BookShelfSearchContent;
import com.ralritia.books.bean.BookShelfSearchContent.SearchContent;
import com.ralritia.books.download.db.DatabaseConnection;
import com.ralritia.books.download.entity.BookShelfEntity;
import com.ralritia.books.download.entity.BookShelfEntity.BookListEntity;
import com.ralritia.books.download.utils.DownloadTask;
import com.ralritia.books.download.utils.LoadFileUtils;
import com.ralritia.books.utils.CommonUtil;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.BitmapUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;

/**
 * 云电子书库
 */
public class CloudActivity extends BaseActivity implements OnClickListener {
	private ImageView iv_bookshelf_download;
	private PullToRefreshListView listView;
	private List<BookShelfEntity.BookListEntity> bookList;
	/**
	 * totalCount is kept as text from the latest shelf reply; pull-up parses it to know when shelf
	 * paging ends.
	 */
	private String totalCount, userId, curLanguage, _site_key;
	private MyAdapter bookShelfAdapter;
	private Handler mHandler;
	private EditText mEtSearch = null;
	private Button mBtnClearSearchText = null;
	private LinearLayout mLayoutClearSearchText = null;
	private String searchWord;
	/**
	 * The shelf page last requested; it starts at 1 and is recomputed from the rows loaded.
	 */
	int pageNo = 1;
	/**
	 * The latest parsed search reply; its totalCount bounds search paging, and null means no
	 * search result is current.
	 */
	private BookShelfSearchContent searchResult;
	private List<SearchContent> list;
	/**
	 * Once set, this adapter makes pull-up page the search results instead of the shelf.
	 */
	private BookShelfSearchContentAdapter adapter;
	SearchContent searchContent;
	private ImageView bookshelf_iv_title_icon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);// 禁止输入法启动
		// The site key goes with every request, and MyAdapter uses it to pick the row layout ("5"
		// selects item_clude_ar).
		_site_key = SharePrefUtil.getString(MainApplication.getContext(),
				"_site_key", "");
		setConView(R.layout.activity_clud,R.layout.activity_clud_ar);
		// init must run before initClick, which attaches listeners to the views that init looks
		// up.
		init();
		initClick();
		Intent intent = getIntent();
		searchWord = intent.getStringExtra("search_Word");
		// The field is filled after the text watcher is attached, so a non-empty word shows the
		// clear button; no search is sent until the keyboard's search action.
		mEtSearch.setText(searchWord);
	}

	private void init() {
		userId = SharePrefUtil.getString(MainApplication.getContext(), "userId",
				"");
		curLanguage = SharePrefUtil.getString(MainApplication.getContext(),
				"curLanguage", "");
		listView = (PullToRefreshListView) findViewById(R.id.clude_listView);
		mHandler = new Handler();
		iv_bookshelf_download = (ImageView) findViewById(R.id.iv_bookshelf_download);
		mLayoutClearSearchText = (LinearLayout) findViewById(R.id.bookeshelf_layout_clear_search_text);
		mEtSearch = (EditText) findViewById(R.id.bookshelf_et_search);
		bookshelf_iv_title_icon = (ImageView) findViewById(R.id.bookshelf_iv_title_icon);
		mBtnClearSearchText = (Button) findViewById(R.id.bookshelf_btn_clear_search_text);
		// Requests shelf page 1; its reply builds the shelf adapter in showResult.
		initData(userId, curLanguage, _site_key, pageNo);
		setPullListViewOnRefresh();
	}

	// 上拉加载下面的界面
	private void setPullListViewOnRefresh() {
		// Only the end of the list can be pulled, so pulling up is the sole way to load more, and
		// the pull-down callback stays empty.
		listView.setMode(Mode.PULL_FROM_END);
		// The proxy targets the end layout only (start false, end true), which is the footer this
		// mode uses.
		ILoadingLayout startLabels = listView
				.getLoadingLayoutProxy(false, true);
		startLabels.setPullLabel(getString(R.string.xlistview_header_hint_normal));// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel(getString(R.string.xlistview_header_hint_loading));// 刷新时
		startLabels.setReleaseLabel(getString(R.string.xlistview_footer_hint_normal));// 下来达到一定距离时，显示的提示
		listView.setOnRefreshListener(new OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// Search results have replaced the shelf rows (parseSearchContentData), so the pull
				// asks for their next page and leaves the shelf, which is out of sight, as it is.
				if (adapter != null) {
					// Example: with 20 search rows loaded and a total of 45, 20 < 45, so page
					// 20/10+1 = 3 is requested.
					if (searchResult != null && list != null && list.size() < Integer.parseInt(searchResult.totalCount)) {
						initSearchContentData(userId, _site_key, curLanguage, list.size() / 10 + 1, searchWord);
					} else if (searchResult != null) {
						Toast.makeText(getApplicationContext(),
								R.string.Has_been_to_the_last_page,
								Toast.LENGTH_SHORT).show();
					}
				} else if (bookList != null && totalCount!=null) {
					// The shelf pages once its first page has set both the list and the total.
					// totalCount comes from the last response as text and must parse as an
					// integer. Paging stops once the loaded count reaches it.
					if (bookList.size() >= Integer.parseInt(totalCount)) {
						Toast.makeText(getApplicationContext(),
								R.string.Has_been_to_the_last_page,
								Toast.LENGTH_SHORT).show();
					} else {
						// The next page follows the rows loaded, so a page whose request failed is
						// asked for again.
						pageNo = bookList.size() / 10 + 1;
						initData(userId, curLanguage, _site_key, pageNo);
					}
				} else {
					// The first page never arrived (its request failed): the pull asks for it again.
					initData(userId, curLanguage, _site_key, pageNo);
				}
				// Every pull's footer closes at once, posted so it runs after this callback returns,
				// not when the next page arrives.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listView.onRefreshComplete();
					}
				});
			}
		});
	}

	/**
	 * Posts a request for one shelf page of 10 rows; the 10 matches the divide-by-10 used to pick
	 * the next page. A 200 reply goes to showResult, while any other status or a failure only
	 * shows a toast and leaves bookList unchanged.
	 */
	private void initData(String userId, String curLanguage, String _site_key,
			int pageNo) {
		RequestParams params = new RequestParams();
		String URL = "https://library.example/interface/bookshelf.jspx";
		params.put("userId", userId);
		params.put("curLanguage", curLanguage);
		params.put("_site_key", _site_key);
		params.put("pageNo", pageNo);
		params.put("pageSize", 10);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] result) {
				if (statusCode == 200) {
					// The bytes are decoded with the platform default charset.
					String strResult = new String(result);
					showResult(strResult);
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.access_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(getApplicationContext(), R.string.access_error,
						Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		});
	}

	private void initClick() {
		iv_bookshelf_download.setOnClickListener(this);
		mEtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button shows only while the field holds text.
				int textLength = mEtSearch.getText().length();
				if (textLength > 0) {
					mLayoutClearSearchText.setVisibility(View.VISIBLE);
				} else {
					mLayoutClearSearchText.setVisibility(View.GONE);
				}
			}
		});
		mBtnClearSearchText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text also runs afterTextChanged, which hides the layout too.
				mEtSearch.setText("");
				mLayoutClearSearchText.setVisibility(View.GONE);
			}
		});
		mEtSearch
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean flag = false;
						// Only the keyboard's search action is handled and consumed; other actions
						// return false so that default handling goes on.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							getWindow()
									.setSoftInputMode(
											WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
							searchWord = mEtSearch.getText().toString().trim();
							// Dropping the old result and emptying the shared list makes
							// parseSearchContentData treat the reply as a new search, which builds
							// a new adapter instead of appending.
							if (searchResult != null) {
								searchResult = null;
								if (adapter != null) {
									list.clear();
									adapter.notifyDataSetChanged();
								}
							}
							// A new search always starts at page 1 with the trimmed word.
							initSearchContentData(userId, _site_key,
									curLanguage, 1, searchWord);
							flag = true;
						}
						return flag;
					}
				});
		bookshelf_iv_title_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the pop activity with the user id, started without asking for a result.
				Intent intent = new Intent(CloudActivity.this,
						CludPopActivity.class);
				intent.putExtra("userId", userId);
				startActivity(intent);
			}
		});
	}

	/**
	 * Posts a request for one search page of 10 rows for the word. A 200 reply goes to
	 * parseSearchContentData; other statuses and failures only show a toast.
	 */
	private void initSearchContentData(String userId, String _site_key,
			String curLanguage, int pageNo, String searchWord) {
		RequestParams params = new RequestParams();
		String URL = "https://library.example/interface/searchWordForName.jspx";
		params.put("curLanguage", curLanguage);
		params.put("_site_key", _site_key);
		params.put("userId", userId);
		params.put("pageNo", pageNo);
		params.put("pageSize", 10);
		params.put("searchWord", searchWord);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] result) {
				if (statusCode == 200) {
					String strResult = new String(result);
					parseSearchContentData(strResult);
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.access_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(getApplicationContext(), R.string.access_error,
						Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		});
	}

	private void parseSearchContentData(String value) {
		// A reply shorter than 3 characters is reported as a network problem. Otherwise it becomes
		// searchResult, whose totalCount pull-up compares with the list size.
		if (value != null && value.length() >= 3) {
			Gson gson = new Gson();
			searchResult = gson.fromJson(value, BookShelfSearchContent.class);
			// The list is created when no search has run, so the size check below has a list to
			// read.
			if (list == null) {
				list = new ArrayList<SearchContent>();
			}
			// A later page of the same search is appended; a new search finds the list cleared.
			if (list != null && list.size() > 0) {
				List<SearchContent> cachedata = searchResult.items;
				list.addAll(cachedata);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// On the first page of a search, the reply's items become the list itself, and an
				// adapter over it replaces whatever the list view showed, the shelf included.
				list = searchResult.items;
				if (list != null && list.size() > 0) {
					// A copy of the first result's fields is kept in searchContent.
					BookShelfSearchContent content = new BookShelfSearchContent();
					SearchContent sdata = content.new SearchContent();
					sdata.bookSize = searchResult.items.get(0).getBookSize();
					sdata.bookType = searchResult.items.get(0).getBookType();
					sdata.contentAuthor = searchResult.items.get(0)
							.getContentAuthor();
					sdata.contentId = searchResult.items.get(0).getContentId();
					sdata.contentPrice = searchResult.items.get(0)
							.getContentPrice();
					sdata.contentPubDate = searchResult.items.get(0)
							.getContentPubDate();
					sdata.contentTitle = searchResult.items.get(0)
							.getContentTitle();
					sdata.contentTitleImg = searchResult.items.get(0)
							.getContentTitleImg();
					sdata.path = searchResult.items.get(0).getPath();
					searchContent = sdata;
					adapter = new BookShelfSearchContentAdapter(
							getApplicationContext(), list);
					listView.setAdapter(adapter);
				} else {
					// An empty or missing item list leaves the view as it was and only shows a
					// no-data toast.
					Toast.makeText(MainApplication.getContext(),
							getString(R.string.not_data), Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(MainApplication.getContext(),
					getString(R.string.network_anomaly), Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void showResult(String result) {
		// totalCount is taken from every shelf reply, so the paging limit follows the latest one.
		// Later pages are appended to bookList and redrawn. The first page, when bookList is null
		// or empty, becomes bookList and gets a new MyAdapter.
		if (result != null && result.length() >= 3) {
			Gson gson = new Gson();
			// 将json 转换成 BookShelfEntity对象
			BookShelfEntity bookShelfEntity = gson.fromJson(result,
					BookShelfEntity.class);
			totalCount = bookShelfEntity.totalCount;
			if (bookList != null && bookList.size() > 0) {
				List<BookListEntity> cachedata = bookShelfEntity.bookList;
				bookList.addAll(cachedata);
				if (bookShelfAdapter != null) {
					bookShelfAdapter.notifyDataSetChanged();
				}
			} else {
				bookList = bookShelfEntity.bookList;
				// A reply with no bookList builds no adapter, so the next pull-up asks for the
				// first page again.
				if (bookList != null) {
					bookShelfAdapter = new MyAdapter(this);
					listView.setAdapter(bookShelfAdapter);
				}
			}
		} else {
			Toast.makeText(MainApplication.getContext(),
					getString(R.string.network_anomaly), Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Closes this screen; unlike the back key, this path sets no result code.
		case R.id.iv_bookshelf_download:
			finish();
			break;
		}
	}

	/**
	 * Draws shelf rows from bookList, which it reads live, so appending to bookList and notifying
	 * is enough to show new pages.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private Context context;
		private DatabaseConnection db_Connection;
		/**
		 * A single bitmap loader per adapter loads each row's cover image.
		 */
		BitmapUtils utils = new BitmapUtils(getApplicationContext());

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(CloudActivity.this);
			this.context = context;
		}

		@Override
		public int getCount() {
			return bookList.size();
		}

		@Override
		public BookListEntity getItem(int position) {
			return bookList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final View view;
			// Each call inflates a fresh row, and the site key picks its layout.
			if (_site_key.equals("5")) {
				view = mInflater.inflate(R.layout.item_clude_ar,
						null);
			}else{
				view = mInflater.inflate(R.layout.item_clude,
						null);
			}
			ImageView imageView_tou = (ImageView) view
					.findViewById(R.id.iv_cloud_pic);
			final TextView textView_title = (TextView) view
					.findViewById(R.id.textView_title);
			RatingBar rb_cloud_score = (RatingBar) view
					.findViewById(R.id.rb_cloud_score);// 评价分数
			TextView tv_cloud_author = (TextView) view
					.findViewById(R.id.tv_cloud_author);// 作者
			TextView tv_cloud_date = (TextView) view
					.findViewById(R.id.tv_cloud_date);// 购买时间
			final CheckBox cb_download = (CheckBox) view
					.findViewById(R.id.cb_download);
			final BookListEntity bookListEntity = getItem(position);
			utils.display(imageView_tou, bookListEntity.getTitleImg());
			rb_cloud_score.setRating(bookListEntity.getScore());
			tv_cloud_author.setText(bookListEntity.getAuthor());
			// The buy time shows its first 10 characters; a value shorter than 10 makes substring
			// throw.
			String time = bookListEntity.getBuyTime().substring(0, 10);
			tv_cloud_date.setText(time);
			textView_title.setText(bookListEntity.getContentName());
			db_Connection = new DatabaseConnection(getApplicationContext());
			// The database key is built from the row's content id and attach type.
			String bookId = String
					.valueOf(bookList.get(position).getContentId()
							+ bookList.get(position).getAttachType());
			// The box's state is set before its listener is attached, so drawing a row never
			// starts a download.
			boolean downloaded = db_Connection.findbookBybookId(bookId);
			if (downloaded) {// 已下载
				cb_download.setChecked(true);
				cb_download.setClickable(false);
			} else {// 未下载
				cb_download.setChecked(false);
				cb_download.setClickable(true);
			}
			// A row whose content id matches a task in the app-wide download list is also shown
			// checked and locked while that task exists.
			LinkedList<DownloadTask> mTaskList = MainApplication.getInstance()
					.getmDownloadList();
			if (mTaskList != null && mTaskList.size() > 0) {
				for (DownloadTask downTask : mTaskList) {
					if (downTask.bookId.equals(bookListEntity.getContentId())) {
						cb_download.setChecked(true);
						cb_download.setClickable(false);
					}
				}
			}

			// A user check reads the database again first; a book already stored stays checked and
			// a message is shown.
			cb_download.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					String bookId = String.valueOf(bookList.get(position)
							.getContentId() + bookList.get(position).getAttachType());
					db_Connection = new DatabaseConnection(
							getApplicationContext());
					boolean downloaded = db_Connection.findbookBybookId(bookId);
					if (downloaded) {// 在本地已下载过当前书籍
						cb_download.setChecked(true);
						Toast.makeText(getApplicationContext(),
								R.string.You_have_to_download_the_book,
								Toast.LENGTH_SHORT).show();
					} else {// 从未下载过此书
						// For network statuses other than 0 and 1, the stored "ischeck" flag
						// decides whether to download without asking.
						boolean state = SharePrefUtil.getBoolean(
								MainApplication.getContext(), "ischeck", false);
						int status = CommonUtil.isNetworkAvailable(MainApplication.getContext());
						if (status==0) {
							Toast.makeText(MyAdapter.this.context,
							"At present there is no network, please link after artificial network！",
							Toast.LENGTH_SHORT).show();
						}else if(status==1){
								// Although the click listener is attached here, it still runs for
								// this same tap, because a checkbox changes state before calling
								// its click listener; the box is then locked.
								cb_download
										.setOnClickListener(new LvButtonListener(
												cb_download, bookListEntity,
												position));
								cb_download.setChecked(true);
								cb_download.setClickable(false);
						}else{
							if (state == true) {
								cb_download
										.setOnClickListener(new LvButtonListener(
												cb_download, bookListEntity,
												position));
								cb_download.setChecked(true);
								cb_download.setClickable(false);
							} else {// 有wifi网络下载，没有wifi产生弹出框
								// Otherwise a dialog asks whether to download before anything
								// starts.
								new AlertDialog.Builder(MyAdapter.this.context).setMessage("当前的网络状态不是WiFi，是否下载")
										.setPositiveButton("Continue",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// The tap that opened this dialog has already
														// finished, so the listener is run here, as that
														// tap runs it on WiFi.
														cb_download.setOnClickListener(new LvButtonListener(
																		cb_download,bookListEntity,position));
														cb_download.setChecked(true);
														cb_download.setClickable(false);
														cb_download.callOnClick();
													}
												}).
										setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														notifyDataSetChanged(); // the row is drawn again: unchecked and clickable
													}
												}).show();
								}
							}
						}
					}
				});
			return view;
		}
	}

	/**
	 * Starts the download for the row it was built with, when attached to that row's checkbox.
	 */
	class LvButtonListener implements OnClickListener {
		private int position;
		private BookListEntity bookListEntity;
		private CheckBox cb_download;

		LvButtonListener(CheckBox cb_download, BookListEntity bookListEntity,
				int pos) {
			position = pos;
			this.bookListEntity = bookListEntity;
			this.cb_download = cb_download;
		}

		@Override
		public void onClick(View v) {
			int vid = v.getId();
			// Acts only on clicks from its own checkbox id.
			if (vid == cb_download.getId()) {
				LinkedList<DownloadTask> mTaskList = MainApplication.getInstance().getmDownloadList();
				// hasDownLoad must be non-null here, and any value other than "1" refuses the
				// download.
				if (bookList.get(position).getHasDownLoad().equals("1")) { //表示可以下载
					Toast.makeText(getApplicationContext(),
							R.string.downloading, Toast.LENGTH_SHORT).show();
					String contentName = bookListEntity.getContentName();
					// Name, path, id and size must all be present; otherwise nothing starts and
					// only a console line is printed, while the box stays checked and locked.
					if (contentName != null && bookListEntity.getPath() != null
							&& bookListEntity.getContentId() != null
							&& bookListEntity.getBookSize() != null) {
						String userId = SharePrefUtil.getString(
								MainApplication.getContext(), "userId", "");
						// The size text loses its last character, so a size of length n passes its
						// first n-1 characters; an empty size would throw.
						String booksize = bookListEntity.getBookSize()
								.substring(0, bookListEntity.getBookSize().length() - 1);
						DownloadTask downloadTask = new DownloadTask(
								CloudActivity.this, contentName,
								bookListEntity.getPath(),
								bookListEntity.getTitleImg(),
								bookListEntity.getAuthor(),
								bookListEntity.getContentId(),
								bookListEntity.getAttachType(),
								booksize);
						DatabaseConnection db_Connection = new DatabaseConnection(
								CloudActivity.this);
						// The book is written to the database before the download starts, so any
						// redraw of the row finds it and keeps the box locked.
						db_Connection.insertToBook(bookListEntity, false, "",
								userId);
						// The download runs with a progress listener built for this task, and its
						// controller is kept on the task.
						FileDownloader.DownloadController downloadController = LoadFileUtils
								.loadSDCardFileWithProgress(CloudActivity.this,
										downloadTask.storeFileName,
										downloadTask.url, downloadTask.bookSize,
										LoadFileUtils.getListener(
												CloudActivity.this, downloadTask));
						downloadTask.setController(downloadController);
						// The task joins the app-wide list that getView checks, and the list is
						// stored back on the application.
						mTaskList.add(downloadTask);
						MainApplication.getInstance().setmDownloadList(mTaskList);
					} else {
						System.out.println("Download conditions is empty！");
					}
				} else {
					Toast.makeText(CloudActivity.this, R.string.the_book_no_reources, 
							Toast.LENGTH_SHORT).show();
					bookShelfAdapter.notifyDataSetChanged(); // the row is drawn again: unchecked and clickable
				}
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Each back key event, press or release, sets result code 2 and finishes; the event is
		// still passed on to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			// 通过intent对象返回结果码2
			setResult(2, intent);
			finish();
		}
		return super.dispatchKeyEvent(event);
	}
}
