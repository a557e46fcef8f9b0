/*
 * Builds a Netroid file downloader on its own new request queue. It passes a parallel task limit
 * of 3, and every request asks the server for an uncompressed body.
 */
package com.ralritia.books.download.utils;

import android.content.Context;

import com.along.mobile.netroid.RequestQueue;
import com.along.mobile.netroid.request.FileDownloadRequest;
import com.along.mobile.netroid.toolbox.FileDownloader;
import com.along.mobile.netroid.toolbox.Netroid;

public class FileLoadEngine {
	/**
	 * 下载引擎
	 */
	public static FileDownloader getFileDownloader(Context context){ 
		// A new queue is made on every call. A caller wanting one shared downloader must keep the
		// result, as LoadFileUtils does through the application object.
		RequestQueue queue = Netroid.newRequestQueue(context, null);
		return new FileDownloader(queue, 3){
			@Override
			public FileDownloadRequest buildRequest(String storeFilePath, String url) {
				return new FileDownloadRequest(storeFilePath, url){

				@Override
				public void prepare() {
					// Identity encoding asks for raw bytes, so the reported length matches the
					// bytes written. The header is added before super.prepare runs.
					this.addHeader("Accept-Encoding", "identity");
					super.prepare();
				}
			};
			}
		};		
	}
}
