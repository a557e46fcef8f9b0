/*
 * Stand-in for Netroid's com.along.mobile.netroid.toolbox.FileDownloader (the library is served by
 * no registry): keeps the download tasks in order and runs at most parallelTaskCount of them at
 * once on the RequestQueue; each task is steered by its DownloadController (pause/resume).
 * add() and the controllers are used on the main thread, where all callbacks arrive too.
 */
package com.along.mobile.netroid.toolbox;

import com.along.mobile.netroid.Listener;
import com.along.mobile.netroid.NetroidError;
import com.along.mobile.netroid.RequestQueue;
import com.along.mobile.netroid.request.FileDownloadRequest;

import java.util.LinkedList;

public class FileDownloader {
	private final RequestQueue mRequestQueue;
	private final int mParallelTaskCount;
	private final LinkedList<DownloadController> mTaskQueue = new LinkedList<DownloadController>();

	public FileDownloader(RequestQueue queue, int parallelTaskCount) {
		mRequestQueue = queue;
		mParallelTaskCount = parallelTaskCount;
	}

	public DownloadController add(String storeFilePath, String url, Listener<Void> listener) {
		DownloadController controller = new DownloadController(storeFilePath, url, listener);
		mTaskQueue.add(controller);
		schedule();
		return controller;
	}

	/** Makes the request of one task; subclasses may return their own request. */
	public FileDownloadRequest buildRequest(String storeFilePath, String url) {
		return new FileDownloadRequest(storeFilePath, url);
	}

	/** Starts waiting tasks, in the order they were added, while fewer than the limit are running. */
	private void schedule() {
		int running = 0;
		for (DownloadController c : mTaskQueue) {
			if (c.mStatus == DownloadController.STATUS_DOWNLOADING) running++;
		}
		for (DownloadController c : mTaskQueue) {
			if (running >= mParallelTaskCount) return;
			if (c.start()) running++;
		}
	}

	public class DownloadController {
		public static final int STATUS_WAITING = 0;
		public static final int STATUS_DOWNLOADING = 1;
		public static final int STATUS_PAUSE = 2;
		public static final int STATUS_SUCCESS = 3;
		public static final int STATUS_DISCARD = 4;

		private int mStatus = STATUS_WAITING;
		private final String mStoreFilePath;
		private final String mUrl;
		private final Listener<Void> mListener;
		private FileDownloadRequest mRequest;

		private DownloadController(String storeFilePath, String url, Listener<Void> listener) {
			mStoreFilePath = storeFilePath;
			mUrl = url;
			mListener = listener;
		}

		private boolean start() {
			if (mStatus != STATUS_WAITING) return false;
			mStatus = STATUS_DOWNLOADING;
			mRequest = buildRequest(mStoreFilePath, mUrl);
			mRequest.setListener(new Listener<Void>() {
				@Override
				public void onPreExecute() {
					mListener.onPreExecute();
				}

				@Override
				public void onProgressChange(long fileSize, long downloadedSize) {
					mListener.onProgressChange(fileSize, downloadedSize);
				}

				@Override
				public void onSuccess(Void response) {
					mListener.onSuccess(response);
				}

				@Override
				public void onError(NetroidError error) {
					mListener.onError(error);
				}

				@Override
				public void onFinish() {
					// finished, with success or error: the task leaves the queue
					mStatus = STATUS_SUCCESS;
					mTaskQueue.remove(DownloadController.this);
					schedule();
					mListener.onFinish();
				}
			});
			mRequestQueue.add(mRequest);
			return true;
		}

		public int getStatus() {
			return mStatus;
		}

		/** A running task stops (its .tmp file stays for resume); a waiting one is held back. */
		public boolean pause() {
			if (mStatus == STATUS_DOWNLOADING) {
				mRequest.cancel();
				mStatus = STATUS_PAUSE;
				schedule();
				return true;
			}
			if (mStatus == STATUS_WAITING) {
				mStatus = STATUS_PAUSE;
				return true;
			}
			return false;
		}

		/** A paused task waits again and continues from its .tmp file when its turn comes. */
		public boolean resume() {
			if (mStatus != STATUS_PAUSE) return false;
			mStatus = STATUS_WAITING;
			schedule();
			return true;
		}
	}
}
