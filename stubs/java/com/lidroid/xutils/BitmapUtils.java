/*
 * Stand-in for xUtils 2's com.lidroid.xutils.BitmapUtils (the library is served by no registry):
 * display() shows the default loading image, fetches the image with java.net.HttpURLConnection
 * on a background thread (the URL goes through HttpClientUtils.toServer) and sets it on the
 * ImageView on the main thread. A failed fetch keeps the default image. No cache.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ralritia.books.utils.HttpClientUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BitmapUtils {
	private static final ExecutorService LOADERS = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "xutils-bitmap");
			t.setDaemon(true);
			return t;
		}
	});
	/** The last URL asked for each view (main thread only), so a reused list row keeps its own image. */
	private static final Map<ImageView, String> WANTED = new WeakHashMap<ImageView, String>();
	private int defaultLoadingImage;

	public BitmapUtils(Context context) {
	}

	public void configDefaultLoadingImage(int resId) {
		defaultLoadingImage = resId;
	}

	public void display(final ImageView container, final String uri) {
		if (defaultLoadingImage != 0) {
			container.setImageResource(defaultLoadingImage);
		}
		WANTED.put(container, uri);
		LOADERS.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(uri);
				if (bitmap == null) return;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (uri.equals(WANTED.get(container))) {
							container.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap load(String uri) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(HttpClientUtils.toServer(uri)).openConnection();
			if (conn.getResponseCode() >= 300) return null;
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
