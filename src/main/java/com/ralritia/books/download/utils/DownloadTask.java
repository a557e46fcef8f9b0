package com.ralritia.books.download.utils;

import android.content.Context;

import com.along.mobile.netroid.toolbox.FileDownloader;

/**
 * One book download: what is downloaded (title, url, cover, author, id, type, size), its Netroid
 * controller and the last progress. The download list screen listens to the progress through
 * OnDownloadStats.
 */
public class DownloadTask {
	private Context ctx;
	public String storeFileName; // 保存的文件名（书名）
	public String url; // 下载地址
	public String pagepath; // 封面地址
	public String author;
	public String bookId;
	public String bookType; // "4" epub, "2" pdf
	public String bookSize; // 文件大小（字节数）
	public int currentProgress; // 下载百分比
	public long fileSize;
	public long downloadedSize;
	public FileDownloader.DownloadController controller;
	private OnDownloadStats onDownloadStats;

	public DownloadTask(Context ctx, String storeFileName, String url, String pagepath, String author,
			String bookId, String bookType, String bookSize) {
		this.ctx = ctx;
		this.storeFileName = storeFileName;
		this.url = url;
		this.pagepath = pagepath;
		this.author = author;
		this.bookId = bookId;
		this.bookType = bookType;
		this.bookSize = bookSize;
	}

	public FileDownloader.DownloadController getController() {
		return controller;
	}

	public void setController(FileDownloader.DownloadController controller) {
		this.controller = controller;
	}

	/**
	 * 下载进度变化，记录下来并通知监听者
	 */
	public void onProgressChange(long fileSize, long downloadedSize) {
		this.fileSize = fileSize;
		this.downloadedSize = downloadedSize;
		if (onDownloadStats != null) {
			onDownloadStats.onDownloadStatsProgressChange(fileSize, downloadedSize);
		}
	}

	/**
	 * 刷新：把最近一次的进度再通知给监听者
	 */
	public void invalidate() {
		if (onDownloadStats != null) {
			onDownloadStats.onDownloadStatsProgressChange(fileSize, downloadedSize);
		}
	}

	public void setOnDownLoadStats(OnDownloadStats onDownloadStats) {
		this.onDownloadStats = onDownloadStats;
	}

	public interface OnDownloadStats {
		void onDownloadStatsProgressChange(long fileSize, long downloadedSize);
	}
}
