/*
 * Drives a book from download to finished record. loadSDCardFileWithProgress queues a file into a
 * shared downloader under a fixed folder on external storage, and the listener from getListener
 * tracks it. On success, unZipAndSaveDb unpacks the zip with a password built from the book id,
 * encrypts the book file it finds, saves that path in the database and deletes the zip. The
 * application object owns both the shared downloader and the list of active tasks, and each
 * listener removes its task from that list on success or error. Two broadcasts tell the rest of
 * the app when a download succeeds and when unpacking ends.
 */
package com.ralritia.books.download.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.along.mobile.netroid.Listener;
import com.along.mobile.netroid.NetroidError;
import com.along.mobile.netroid.NetroidLog;
import com.along.mobile.netroid.toolbox.FileDownloader;
import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.download.db.DatabaseConnection;
import com.ralritia.books.utils.CommonUtil;

import java.io.File;
import java.util.LinkedList;

public class LoadFileUtils {
	/**
	 * Sent from the unpack thread's finally block, so it fires after success and failure alike.
	 */
	public static final String BROADCAST_NAME="com.books.fenberex.updateDB";
	/**
	 * Sent as soon as a download succeeds, before unpacking has finished.
	 */
	public static final String ACTION_NAME="com.books.fenberex.gk";
	/**
	 * Leading and trailing slashes let this be joined directly, e.g. /storage/emulated/0 +
	 * /00book/ + a.zip.
	 */
	public static final String mSaveDirPath = "/00book/";


	public static FileDownloader.DownloadController loadSDCardFileWithProgress(Context context, String fileName, String url, String size, Listener<Void> listener) {
		FileDownloader fileDownloader = null;
		// The first call creates the shared downloader and stores it. Later calls reuse it, so the
		// parallel limit applies across all downloads.
		if(MainApplication.getInstance().getFileDownloader() == null){
			fileDownloader = FileLoadEngine.getFileDownloader(context);
			MainApplication.getInstance().setFileDownloader(fileDownloader);
		}else{
			fileDownloader = MainApplication.getInstance().getFileDownloader();
		}

		File dir=new File(getAppSDCardRootPath());
		if (!dir.exists()) {
			// mkdir creates only the last folder. A failure is only logged, and the download is
			// queued anyway.
			boolean ok = dir.mkdir();
			if(!ok) Log.i("---", "mkdir not ok  : " + getAppSDCardRootPath());
		}
		// No separator is added between the root and fileName; this relies on mSaveDirPath ending
		// in a slash. The returned controller lets the caller act on the queued task.
		return fileDownloader.add(getAppSDCardRootPath() + fileName, url, listener);
	}
	/**
	 * 返回存储目录
	 * @return 保存的根目录
	 */
	public static String getAppSDCardRootPath(){
		return Environment.getExternalStorageDirectory().getPath()+mSaveDirPath;
	 }


	/**
	 * Builds one listener per task, and every callback works on the same captured DownloadTask.
	 */
	public static Listener<Void> getListener(final Context context, final DownloadTask downloadTask) {
		return new Listener<Void>() {
			@Override
			public void onPreExecute() {
				downloadTask.invalidate();
			}

			@Override
			public void onSuccess(Void response) {
				NetroidLog.e("---- LoadFileUtils.getAppSDCardRootPath() + downloadTask.storeFileName : " + getAppSDCardRootPath() +downloadTask.storeFileName);
				// Unpacking runs off the callback thread, and unZipAndSaveDb itself starts one
				// more thread. The callback therefore goes on before any unpacking has happened.
				new Thread(new Runnable() {
					public void run() {
						unZipAndSaveDb(context, downloadTask);//解压zip
					}
				}).start();
				// The task leaves the active list at once, while its file may still be unpacking.
				LinkedList<DownloadTask> mTaskList = MainApplication.getInstance().getmDownloadList();
				mTaskList.remove(downloadTask);
				
				Intent mIntent=new Intent(ACTION_NAME);
				mIntent.putExtra("yaner", "发送广播，相当于在这里传送数据");
				MainApplication.getContext().sendBroadcast(mIntent);

			}

			@Override
			public void onError(NetroidError error) {
				NetroidLog.e(error.getMessage());
				System.out.println("error："+error);
				// The record key is bookId followed directly by bookType, e.g. 123 and epub give
				// 123epub. The matching book row is deleted.
				String bookId = downloadTask.bookId + downloadTask.bookType;
				DatabaseConnection db_Connection = new DatabaseConnection(context);
				db_Connection.deleteBybookId("book", "contentId=?", new String[]{bookId});
				Toast.makeText(MainApplication.getContext(), MainApplication.getContext().getString(R.string.the_book_no_reources), Toast.LENGTH_SHORT).show();
				LinkedList<DownloadTask> mTaskList = MainApplication.getInstance().getmDownloadList();
				mTaskList.remove(downloadTask);
			}

			@Override
			public void onFinish() {
				downloadTask.invalidate();
			}

			@Override
			public void onProgressChange(final long fileSize, final long downloadedSize) {
				// Each progress update is handed to a new thread, so this callback returns at
				// once.
				new Thread(){
					public void run(){
						downloadTask.onProgressChange(fileSize, downloadedSize);
					};
				}.start();
				
			}
		};
	}


	/**
	 * 解压，加密，并更新数据库
	 */
	static void unZipAndSaveDb(final Context context, final DownloadTask downloadTask) {
		// 解压
		final StringBuffer tempFilePath = new StringBuffer(getAppSDCardRootPath());
		// Zip path is root + storeFileName, and the unzip folder is root + bookId + bookType +
		// storeFileName. For example, root /x/00book/, id 7, type pdf and name a.zip give the
		// folder /x/00book/7pdfa.zip.
		final String storeFileName = downloadTask.storeFileName;
		final String srcFilePath = tempFilePath  + storeFileName;
		final String unzipfilepath = tempFilePath.toString() + downloadTask.bookId+downloadTask.bookType+storeFileName;
		// The password is built from the literal prefix, then the bookId, then a closing bracket.
		final StringBuffer password = new StringBuffer("ZIP_PASSWORD_PREFIX_[").append(downloadTask.bookId).append("]");
		new Thread(){
			public void run() {
				try {
					File myfile = new File(srcFilePath.toString());
					CommonUtil.newUnzip(myfile, unzipfilepath.toString(), password.toString());
					// 查找book下的文件
					StringBuffer bookTempStr = new StringBuffer(unzipfilepath).append("/book");
					File file = new File(bookTempStr.toString());
					// Stays "error" when the book folder is missing or holds no .epub, .html or
					// .pdf file. The path saved below still uses it.
					String name = "error";
					if(file.exists()&&file.isDirectory()){
						File[] listFiles = file.listFiles();
						// Stops at the first match in listFiles order, which is unspecified. With
						// several matching files, the chosen one is not fixed.
						for(File ele:listFiles){
							if(!ele.isDirectory()){
								String tempName = ele.getName();
								if(tempName.endsWith(".epub")||tempName.endsWith(".html")||tempName.endsWith(".pdf")) {
									name = tempName;
									break;
								}
							}
						}
					}
					String updateDBFilePath = bookTempStr.append(File.separator).append(name).toString();
					// The chosen file is passed to encrypt before its path is saved.
					FileEncryptAndDecrypt.encrypt(updateDBFilePath, "FILE_KEY_PLACEHOLDER");
					// 更新数据库
					DatabaseConnection db_Connection = new DatabaseConnection(context);
					// Passes the download url and the book file path to updateBook.
					db_Connection.updateBook(downloadTask.url, updateDBFilePath);

					File deletefile = new File(srcFilePath);
					// The zip is deleted only after unpacking, encryption and the update all
					// succeed, because any exception skips this step.
					CommonUtil.delete(deletefile);
				} catch (Exception e) {
					// Any failure ends the thread quietly, and the finally block still sends the
					// broadcast.
					return;
				}finally{
					Intent intent = new Intent(BROADCAST_NAME);
					MainApplication.getContext().sendBroadcast(intent);
				}
			};
		}.start();
	}
}
