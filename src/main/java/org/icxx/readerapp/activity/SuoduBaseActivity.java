package org.icxx.readerapp.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.utils.HttpClientUtils;

import org.icxx.readerapp.bean.Book1Bean;
import org.icxx.readerapp.service.AppDbHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Base of the reader activity: the app's preferences (sp, "token"/"userId"), the reader database
 * (appDbHelper) and the book info service (jsonService), next to BaseActivity's loadingDialog.
 */
public class SuoduBaseActivity extends BaseActivity {
	public SharedPreferences sp;
	public AppDbHelper appDbHelper;
	public JsonService jsonService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the same file as SharePrefUtil ("config"), where the login keeps "userId"
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		appDbHelper = new AppDbHelper(this);
		jsonService = new JsonService();
	}

	@Override
	protected void onDestroy() {
		if (appDbHelper != null) {
			appDbHelper.closeDb();
		}
		super.onDestroy();
	}

	/**
	 * 书籍信息接口: GET of the book's link (with the user's token), answered with
	 * {"data": {title, trial: {link}, buy: {link}, salePrice, price, author, cover, summary}}.
	 */
	public static class JsonService {
		public Book1Bean getBookInfo(String link, String token) throws IOException {
			String url = HttpClientUtils.toServer(link);
			url += (url.indexOf('?') >= 0 ? "&" : "?") + "token=" + URLEncoder.encode(token, "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
				}
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = is.read(buffer)) > 0) {
					bos.write(buffer, 0, n);
				}
				is.close();
				return new Gson().fromJson(bos.toString("UTF-8"), Book1Bean.class);
			} finally {
				conn.disconnect();
			}
		}
	}
}
