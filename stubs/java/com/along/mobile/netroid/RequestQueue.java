/*
 * Stand-in for Netroid's com.along.mobile.netroid.RequestQueue (the library is served by no
 * registry): runs the requests added to it on its network threads; their callbacks are delivered
 * on the main thread.
 */
package com.along.mobile.netroid;

import android.os.Handler;
import android.os.Looper;

import com.along.mobile.netroid.request.FileDownloadRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RequestQueue {
	private final ExecutorService networkThreads;

	public RequestQueue(int threadPoolSize) {
		networkThreads = Executors.newFixedThreadPool(threadPoolSize, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "netroid-network");
				t.setDaemon(true);
				return t;
			}
		});
	}

	public void add(final FileDownloadRequest request) {
		final Handler delivery = new Handler(Looper.getMainLooper());
		networkThreads.execute(new Runnable() {
			public void run() {
				request.perform(delivery);
			}
		});
	}
}
