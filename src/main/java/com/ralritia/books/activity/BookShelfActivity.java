/*
 * Shows the user's downloaded books from the local database as a pull-to-refresh grid, and opens a
 * tapped book in an EPUB or PDF reader. Before opening, it decrypts a file to a temporary copy
 * when the file ends with a marker. initData rebuilds the adapter, the tap listener and the
 * long-press delete listener on each call. It is called from onStart, from pull-to-refresh, from
 * the delete dialog, from the database-update broadcast and from the delayed VIEW_STATE message. A
 * second broadcast, and onRestart when the "isLoadAc" preference is set, show a spinner for seven
 * seconds before that refresh.
 */
package com.ralritia.books.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.download.CloudActivity;
import com.ralritia.books.download.LoadActivity;
import com.ralritia.books.download.db.DatabaseConnection;
import com.ralritia.books.download.db.DatabaseValue;
import com.ralritia.books.download.entity.Book;
import com.ralritia.books.download.utils.DownloadTask;
import com.ralritia.books.download.utils.FileEncryptAndDecrypt;
import com.ralritia.books.download.utils.LoadFileUtils;
import com.ralritia.books.utils.CommonUtil;
import com.ralritia.books.utils.SharePrefUtil;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zalrirex.epubreader.EpubReaderActivity;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * 书架
 * 
 */
@SuppressLint("NewApi")
public class BookShelfActivity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_bookshelf_download;
	private ImageView iv_bookshelf_cloud_download;
	/**
	 * Grid whose inner GridView holds the book cells; hidden and replaced by rl_root when there is
	 * no user or no book.
	 */
	private PullToRefreshGridView gv_bookshelf;
	/**
	 * Badge with the number of queued download tasks; hidden when the list is null or empty.
	 */
	private TextView tv_number;
	private BitmapUtils utils;
	/**
	 * Empty-shelf view, shown whenever the grid is hidden.
	 */
	private RelativeLayout rl_root;
	private BaseAdapter mAdapter;
	/**
	 * Spinner shown during the seven-second wait before a delayed refresh.
	 */
	private ProgressBar pb;
/**
 * Tap guard: cleared on a tap and set again only after a reader is started or the file is reported
 * missing, so further taps are ignored in between.
 */
private boolean isItemOnClick=true;
	/**
	 * Both receivers are registered before the views are looked up, and onDestroy unregisters
	 * them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setConView(R.layout.activity_bookshelf,R.layout.activity_bookshelf_ar); 
		registerupdatedbBroadcastReceiver();
		registerBroadcastReceiver();
		initview();
		setPullListViewOnRefresh() ;
	}

	/**
	 * Enables pulling from the top only; the pull-up callback below is left empty.
	 */
	private void setPullListViewOnRefresh() {
		gv_bookshelf.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		ILoadingLayout startLabels = gv_bookshelf.getLoadingLayoutProxy(true,
				false);
		startLabels
				.setPullLabel(getString(R.string.xlistview_header_hint_normal));// 刚下拉时，显示的提示
		startLabels
				.setRefreshingLabel(getString(R.string.xlistview_header_hint_loading));// 刷新时
		startLabels
				.setReleaseLabel(getString(R.string.xlistview_footer_hint_normal));// 下来达到一定距离时，显示的提示
		gv_bookshelf.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// 下拉刷新
				initData();
				// initData runs synchronously, and the refresh indicator is closed on a later pass
				// of the main loop rather than inside this callback.
				mHandler.post(new Runnable() {
							@Override
							public void run() {
								gv_bookshelf.onRefreshComplete();

							}
						});

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
			}

		});
	}

	private void initview() {
		iv_bookshelf_download=(ImageView)findViewById(R.id.iv_bookshelf_download);
		iv_bookshelf_cloud_download=(ImageView)findViewById(R.id.iv_bookshelf_cloud_download);
		gv_bookshelf=(PullToRefreshGridView)findViewById(R.id.gv_bookshelf);
		tv_number=(TextView)findViewById(R.id.tv_number);
		rl_root = (RelativeLayout) findViewById(R.id.rl_root);
		iv_bookshelf_download.setOnClickListener(this);
		iv_bookshelf_cloud_download.setOnClickListener(this);
		pb = (ProgressBar) findViewById(R.id.pb);
	}
	/**
	 * Refreshes once per set of the "isLoadAc" flag; it is cleared before the wait so later
	 * restarts skip this path.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		boolean isLoadAc = SharePrefUtil.getBoolean(
				MainApplication.getContext(), "isLoadAc", false);
		if (isLoadAc) {
			SharePrefUtil.saveBoolean(MainApplication.getContext(),
					"isLoadAc", false);
			pb.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					try {
						Thread.sleep(7000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						// Sending from finally means the refresh still happens if the sleep is
						// interrupted.
						handler.sendEmptyMessage(VIEW_STATE);
					}
				}
			}.start();
		}

	}

	/**
	 * Message code that the handler below answers by hiding the spinner and reloading the views
	 * and data.
	 */
	private int VIEW_STATE=100;
	// 界面状态
	private Handler handler = new Handler() {
		// Runs on the main thread, which allows the view changes sent from the sleeping background
		// threads.
		public void handleMessage(Message msg) {
			int tag = msg.what;
			if (tag == VIEW_STATE) {
				pb.setVisibility(View.GONE);
				initview();
				initData();
			}
		}
	};
	/**
	 * Plain handler used only to defer onRefreshComplete.
	 */
	private Handler mHandler=new Handler();
	/**
	 * Reloads the shelf every time the activity becomes visible. For example, three queued tasks
	 * make the badge show "3", and none hide it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		initData();
		LinkedList<DownloadTask> mTaskList=MainApplication.getInstance().getmDownloadList();
				if(mTaskList!=null&&mTaskList.size()>=1){
					String number=String.valueOf(mTaskList.size());
					tv_number.setVisibility(View.VISIBLE);
					tv_number.setText(number);
				}else{
					tv_number.setVisibility(View.GONE);
				}
	}

	public static final String BROADCAST_NAME = "com.books.fenberex.updateDB";
	public static final String ACTION_NAME = "com.books.fenberex.gk";
	/**
	 * Reacts to ACTION_NAME by updating the download badge, then showing the spinner and
	 * scheduling the same seven-second delayed refresh as onRestart.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_NAME)) {
				LinkedList<DownloadTask> mTaskList = MainApplication
						.getInstance().getmDownloadList();
				if (mTaskList != null && mTaskList.size() >= 1) {
					String number = String.valueOf(mTaskList.size());
					tv_number.setVisibility(View.VISIBLE);
					tv_number.setText(number);
				} else {
					tv_number.setVisibility(View.GONE);
				}
				pb.setVisibility(View.VISIBLE);
				new Thread() {
					public void run() {
						try {
							Thread.sleep(7000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} finally {
							handler.sendEmptyMessage(VIEW_STATE);
						}
					}
				}.start();
			}
		}
	};
	// 注册广播接收者
	public void registerBroadcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
/*
 * 加载数据
 */
private void initData(){
	// With no stored user id, the empty view is shown and no listeners are installed.
	String userId=SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
	 if(userId==null||userId.isEmpty()){
			gv_bookshelf.setVisibility(View.GONE);
			rl_root.setVisibility(View.VISIBLE);
		}else{
		//加载本地数据
		DatabaseConnection db_Connection = new DatabaseConnection(BookShelfActivity.this);
		// Books are read fresh from the database on each call; the adapter and the listeners below
		// capture this list as final.
		final List<Book> books = db_Connection.queryLoadBookToList(DatabaseValue.columns_table_book);
		if(!books.isEmpty()){
			// Each call builds a new BitmapUtils, which uses the common book background while a
			// cover loads.
			utils = new BitmapUtils(MainApplication.getContext());
			utils.configDefaultLoadingImage(R.drawable.common_book_background);
			 gv_bookshelf.setVisibility(View.VISIBLE);
			 rl_root.setVisibility(View.GONE);
			mAdapter = new BaseAdapter() {
			
				// Reuses convertView when the grid passes one. The cover URL is the stored title
				// image with "?h=300" appended, passed through nullToEmpty.
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView=View.inflate(getApplicationContext(),R.layout.item_main, null);
					}
		
					//获取每一个item的正确对象
					Book book = getItem(position);
					ImageView imageView_tou = (ImageView) convertView.findViewById(R.id.imageView_tou);
					TextView tv_booktype = (TextView) convertView.findViewById(R.id.tv_booktype);
					//设置控件的内容显示
					 utils.display(imageView_tou, CommonUtil
							.nullToEmpty(book.table_titleImg+"?h=300"));
					// Type "4" gets the EPUB badge and "2" the PDF badge; other types set no
					// background.
					if(books.get(position).table_bookType.equals("4")){//epub
						 tv_booktype.setBackgroundResource(R.drawable.thatbooks_type_epub);
					}else if(books.get(position).table_bookType.equals("2")){//pdf 
						tv_booktype.setBackgroundResource(R.drawable.thatbooks_type_pdf);
					}
					return convertView;
				}
				
				public long getItemId(int position) {
			
					// The position doubles as the id, since books carry no numeric key here.
					return position;
				}
				
				public Book getItem(int position) {
					return books.get(position);
				}
				
				public int getCount() {
					return books.size();
				}
			};
			gv_bookshelf.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			gv_bookshelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// Holds the path to open: the decrypted temporary file or the original file. It is
				// set in the try block below.
				@SuppressLint("NewApi")
				private String decrypt;

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(isItemOnClick){
						isItemOnClick=false;
					
					// table_sdpath must name an existing regular file, or the missing-file toast
					// is shown instead.
					File isfile = new File(books.get(position).table_sdpath);
					
					//先解密
				
					if (isfile.isFile() && isfile.exists()) {
						// 下载的书的内容名
						String contentName = books.get(position).table_contentName;
						// Target for decryption under the app's private files directory; for a
						// book named "Atlas" this is filesDir + "/books/Atlas.act".
						String temporaryPath =getApplicationContext().getFilesDir().getAbsolutePath()
								+ "/books/" + contentName + ".act";
						Uri uri;
						try {
							// 文件末尾带有加密标记时解密到临时文件
							String key = FileEncryptAndDecrypt.readFileLastByte(
									books.get(position).table_sdpath,
									6);
							// Only a file whose last six bytes read as this marker is decrypted;
							// any other file is opened in place.
							if (key != null && key.equals("docldm")) {
								decrypt = FileEncryptAndDecrypt.decrypt(
										books.get(position).table_sdpath,
										temporaryPath,
										6);
							} else {
								decrypt = books.get(position).table_sdpath;
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The reader is chosen in finally, so it still starts after a
							// decryption exception, using whatever decrypt already holds.
							String booktype = books.get(position).table_bookType;
							if (booktype.equals("4")) {
								Intent intent = new Intent();
								intent.setClass(BookShelfActivity.this,
										EpubReaderActivity.class);
								// The EPUB reader gets the same path as both link and localpath,
								// with fixed trial-read and "per" values.
								String link = decrypt;
								String localpath = decrypt;
								String bookId = books.get(position).table_contentId;
								String bookName = books.get(position).table_contentName;
								String tryReadFlag = "1";
								String per = "-1";
								intent.putExtra("link", link);
								intent.putExtra("localpath", localpath);
								intent.putExtra("bookId", bookId);
								intent.putExtra("bookName", bookName);
								intent.putExtra("tryReadFlag", tryReadFlag);
								intent.putExtra("per", per);
								intent.putExtra("sourceFlag", "00000");
								startActivity(intent);
								isItemOnClick=true;
							} else if (booktype.equals("2")) {
								// MuPDFActivity receives the path both as an ACTION_VIEW data Uri
								// and as the "readpath" extra.
								String readpath = decrypt;
								uri = Uri.parse(readpath);
								Intent intent = new Intent(
										BookShelfActivity.this,
										MuPDFActivity.class);
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(uri);
								intent.putExtra("readpath", readpath);
								intent.putExtra("sourceFlag", "00000");
								startActivity(intent);
								isItemOnClick=true;
							}
						}
					
					} else {
						// Re-enables taps, since no reader was started.
						isItemOnClick=true;
						Toast.makeText(
								MainApplication.getContext(),
								MainApplication
										.getContext()
										.getString(
												R.string.no_readingfile), Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
			});
	}else{
		gv_bookshelf.setVisibility(View.GONE);
		rl_root.setVisibility(View.VISIBLE);
	}
	// This long-press listener is set on the inner GridView whenever a user id exists, even when
	// the book list is empty.
	GridView refreshableView=gv_bookshelf.getRefreshableView();
	//长按删除
	refreshableView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The on-disk name joins id and name with no separator; id "12" and name "Atlas" give
			// "12Atlas" under the SD card root.
			final String contentName = books.get(position).table_contentId
					+ books.get(position).table_contentName;
			final String bookId = books.get(position).table_contentId;
			AlertDialog.Builder builder = new AlertDialog.Builder(
					BookShelfActivity.this);
			builder.setMessage(R.string.do_you_want_to_delete_this_book_called_a_);
			builder.setPositiveButton(
					getString(R.string._delete),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DatabaseConnection db_Connection = new DatabaseConnection(
									getApplicationContext());
							// The database row is removed first, and the file is deleted only if
							// that succeeds.
							boolean result = db_Connection.deleteBybookId(
									"book", "contentId=?", new String[] { bookId });
							if (result) {//删除成功
								String deletepath = LoadFileUtils.getAppSDCardRootPath()
										+ contentName;
								File deletefile = new File(deletepath);
								CommonUtil.delete(deletefile);
								// Rebuilds the list and adapter from the database, so the deleted
								// book disappears from the grid.
								initData();
								mAdapter.notifyDataSetChanged();
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.success_to_delete),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(),
										getString(R.string.failed_to_delete),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
			builder.setNegativeButton(getString(R.string.cancel_),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder.show();
			return true;
		}
	});
	}
}

	/**
	 * Download opens the local download list. Cloud download needs a stored user id; without one
	 * it starts LoginActivity with request code 2.
	 */
	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		switch (v.getId()) {
		case R.id.iv_bookshelf_download:
			intent.setClass(getApplicationContext(), LoadActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_bookshelf_cloud_download:
			String userId=SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
			if(!userId.isEmpty()){
			intent.setClass(getApplicationContext(), CloudActivity.class);
			startActivity(intent);
			}else{
				intent.setClass(getApplicationContext(), LoginActivity.class);
				startActivityForResult(intent, 2);

			}
			break;
		default:
			break;
		}
	}

	// 刷新书架数据的广播
	private BroadcastReceiver mupdatedbBroadcastReceiver = new BroadcastReceiver() {
		// On BROADCAST_NAME, shows a success toast and reloads the shelf from the database.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BROADCAST_NAME)) {// 如果接收到的广播为之前注册的自定义广播，则执行以下更新操作
				Toast.makeText(MainApplication.getContext(),
						MainApplication.getContext().getString(R.string._success_),
						Toast.LENGTH_SHORT).show();
				initData();
			}
		}
	};

	// 注册广播接收者
	public void registerupdatedbBroadcastReceiver() {
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(BROADCAST_NAME);
		registerReceiver(mupdatedbBroadcastReceiver, mIntentFilter);
	}
	/**
	 * Unregisters both receivers that onCreate registered; the null checks never fail because both
	 * fields are initialised inline.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);

		}
		if (mupdatedbBroadcastReceiver != null) {
			unregisterReceiver(mupdatedbBroadcastReceiver);

		}
	}
}
