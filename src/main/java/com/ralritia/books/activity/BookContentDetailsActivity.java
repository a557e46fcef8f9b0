/*
 * Shows the text of one book as styled HTML in a WebView. onCreate reads _site_key and curLanguage
 * through SharePrefUtil and bookId from the intent, then getbookdetailData posts them to the book
 * detail service. A 200 answer goes to parseData, which parses BookDetailsData with Gson and takes
 * the first content entry. It wraps each line of that entry in heading, span or paragraph markup
 * and loads the page with a right-to-left or left-to-right direction. The return image closes the
 * screen through onClick.
 */
package com.ralritia.books.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.BookDetailsData;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 书籍目录内容详情
 */

public class BookContentDetailsActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView iv_bookcontent_return;
	private BookDetailsData mBookDetailsData;
	private List<BookDetailsData.DetailsData> contentlist;
	private WebView webview;
	/**
	 * The full HTML page last built by parseData, with its direction attribute already applied.
	 */
	private String strhtml;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		String _site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		setConView(R.layout.activity_details_bookcontent, R.layout.activity_details_bookcontent_ar);
		webview = (WebView) findViewById(R.id.webview);
		iv_bookcontent_return = (ImageView) findViewById(R.id.iv_bookcontent_return);
		iv_bookcontent_return.setOnClickListener(this);
	    String curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
		String bookId = getIntent().getStringExtra("bookId");
		getbookdetailData(bookId,curLanguage,_site_key);
	} 

	/**
	 * 通过网络请求获取书籍内容详情数据
	 * 
	 * @param bookId
	 * @param curLanguage
	 * @param _site_key
	 */
	private void getbookdetailData(String bookId,final String curLanguage,String _site_key) {
		RequestParams params = new RequestParams();
		String URL = "http://service.example/interface/bookDetail.jspx";
		params.put("curLanguage", curLanguage);
		params.put("bookId", bookId);
		params.put("_site_key", _site_key);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {


			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				// A non-200 answer and a transport failure (onFailure) both show the same
				// access_error toast.
				if (statusCode == 200) {
					String result = new String(responseBody);
					BookContentDetailsActivity.this.parseData(result);
				} else {
					Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();

				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				Toast.makeText(getApplicationContext(), R.string.access_error,
						Toast.LENGTH_SHORT).show();
				error.printStackTrace();

			}
		});
	}

	/**
	 * 解析目录内容的数据
	 * 
	 * @param result
	 */
	private void parseData(String result) {
		// An answer that is null or shorter than 3 characters counts as a network anomaly. A
		// parsed answer with no content entries returns silently, leaving the page blank.
		if(result != null && result.length() >= 3){
			Gson gson = new Gson();
			try {
				mBookDetailsData = gson.fromJson(result, BookDetailsData.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
				return;
			}
			contentlist = new ArrayList<BookDetailsData.DetailsData>();
			contentlist = mBookDetailsData.content;
			if (contentlist != null && contentlist.size() > 0) {
				// Only the first entry's bookContent is rendered. It is split on "\n", so text
				// with "\r\n" line ends keeps a trailing "\r" on each line.
				String[] content = contentlist.get(0).bookContent.split("\n");
				String strContent ="";
				for (int i = 0; i < content.length; i++) {
					// The line type is decided on the trimmed text, but the markup keeps the
					// original text, leading spaces included. For example, "  vt. run" becomes an
					// h3 heading, a line opening with the escaped character becomes a span, and
					// any other line a paragraph.
					if (content[i].trim().startsWith("vt.")) {
						content[i] = "<h3 style=\"font-size:20px; color:#000; background:#FCFCFC; padding:3px 5px;\">"
								+ content[i] + "</h3>" + "\n";
					} else if (content[i].trim().startsWith("\u3016")) {
						content[i] = "<span style=\"color:#333; font-size:20px; color:#F60\">" + content[i] + "</span>" + "\n";
					} else {
						content[i] = "<p style=\"line-height:25px; font-size:20px;color:#666;\">"+ content[i] + "</p>" + "\n";
					}
					// Each wrapped line keeps a trailing "\n", so the HTML source stays one line
					// per entry; the browser ignores it for layout.
					strContent = strContent + content[i];
				}
				//判断是阿拉伯语还是英语排此版
				String site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
				// Only the site key "5" produces right-to-left layout; every other value gives
				// left-to-right.
				if ("5".equals(site_key)) {
					strhtml = "<html dir=\"rtl\">" + strContent + "</html>";
				} else {
					strhtml = "<html dir=\"ltr\">" + strContent + "</html>";
				}
				// loadDataWithBaseURL takes the markup as it is, so the "#" signs in the inline
				// colours need no escaping. The utf-8 encoding lets non-ASCII text render.
				webview.loadDataWithBaseURL("fake://not/needed", strhtml,"text/html", "utf-8", "");
				return;
			}
		}else{
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.iv_bookcontent_return:// 目录内容返回
			finish();
			break;
		default:
			break;
		}

	}
}
