/*
 * Stand-in for Netroid's com.along.mobile.netroid.request.FileDownloadRequest (the library is
 * served by no registry): downloads url with java.net.HttpURLConnection (through
 * HttpClientUtils.toServer) into storeFilePath + ".tmp", asking only for the missing part (Range,
 * added by prepare()), and renames the file to storeFilePath when it is complete. A 206 answer
 * with Content-Range is appended to the .tmp file; a 200 answer starts it over; a 416 answer whose
 * Content-Range names the .tmp file's length means the .tmp file is already whole. Requests for the
 * same file run one after the other, so a resumed request starts when the paused one has stopped.
 */
package com.along.mobile.netroid.request;

import android.os.Handler;

import com.along.mobile.netroid.Listener;
import com.along.mobile.netroid.NetroidError;
import com.ralritia.books.utils.HttpClientUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileDownloadRequest {
	private final File mStoreFile;
	private final File mTemporaryFile;
	private final String mUrl;
	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
	private Listener<Void> mListener;
	private volatile boolean mCanceled;

	public FileDownloadRequest(String storeFilePath, String url) {
		mStoreFile = new File(storeFilePath);
		mTemporaryFile = new File(storeFilePath + ".tmp");
		mUrl = url;
	}

	/** Called on the network thread just before the request is sent. */
	public void prepare() {
		addHeader("Range", "bytes=" + mTemporaryFile.length() + "-");
	}

	public void addHeader(String field, String value) {
		mHeaders.put(field, value);
	}

	public void setListener(Listener<Void> listener) {
		mListener = listener;
	}

	/** Stops the transfer; no callback is delivered after this. */
	public void cancel() {
		mCanceled = true;
	}

	/** Runs the download on the calling (network) thread; the callbacks go through delivery. */
	public void perform(Handler delivery) {
		if (mCanceled) return;
		deliver(delivery, new Runnable() {
			public void run() {
				mListener.onPreExecute();
			}
		});
		synchronized (mStoreFile.getAbsolutePath().intern()) {
			transfer(delivery);
		}
	}

	private void transfer(Handler delivery) {
		HttpURLConnection conn = null;
		try {
			prepare();
			conn = (HttpURLConnection) new URL(HttpClientUtils.toServer(mUrl)).openConnection();
			for (Map.Entry<String, String> h : mHeaders.entrySet()) {
				conn.setRequestProperty(h.getKey(), h.getValue());
			}
			int status = conn.getResponseCode();
			String contentRange = conn.getHeaderField("Content-Range");
			if (status == 416 && ("bytes */" + mTemporaryFile.length()).equals(contentRange)) {
				// a paused transfer had already written the whole file: nothing is missing
				deliverProgress(delivery, mTemporaryFile.length(), mTemporaryFile.length());
			} else {
				boolean append;
				if (status == 206 && contentRange != null && contentRange.startsWith("bytes")) {
					append = true;
				} else if (status == 200) {
					append = false;
				} else {
					throw new IOException("Unexpected response code " + status + " for " + mUrl);
				}
				long downloadedSize = append ? mTemporaryFile.length() : 0;
				long fileSize = downloadedSize + conn.getContentLengthLong();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(mTemporaryFile, append);
				try {
					byte[] buffer = new byte[6 * 1024];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						downloadedSize += n;
						deliverProgress(delivery, fileSize, downloadedSize);
						if (mCanceled) return;
					}
				} finally {
					out.close();
					in.close();
				}
			}
			if (!mTemporaryFile.renameTo(mStoreFile)) {
				throw new IOException("Can't rename the download temporary file to " + mStoreFile);
			}
			deliver(delivery, new Runnable() {
				public void run() {
					mListener.onSuccess(null);
					mListener.onFinish();
				}
			});
		} catch (final Exception e) {
			deliver(delivery, new Runnable() {
				public void run() {
					mListener.onError(new NetroidError(e));
					mListener.onFinish();
				}
			});
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	private void deliverProgress(Handler delivery, final long fileSize, final long downloadedSize) {
		deliver(delivery, new Runnable() {
			public void run() {
				mListener.onProgressChange(fileSize, downloadedSize);
			}
		});
	}

	/** Posts r to the main thread, where it is dropped if the request was cancelled meanwhile. */
	private void deliver(Handler delivery, final Runnable r) {
		delivery.post(new Runnable() {
			public void run() {
				if (!mCanceled) r.run();
			}
		});
	}
}
