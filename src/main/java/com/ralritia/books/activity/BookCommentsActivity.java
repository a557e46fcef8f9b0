/*
 * Lists the comments of one book. onCreate reads _site_key, sets the layout and calls
 * getMoreComments, which posts that key and the contentId extra to the comment service. A 200
 * answer goes to parseCommentsData, which parses it with Gson into BookCommentsData and binds a
 * non-empty commentList to the list through BookCommentsAdapter. Each failure path shows a toast
 * and leaves the list without an adapter.
 */
package com.ralritia.books.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.adapter.BookCommentsAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.BookCommentsData;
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
 *  书籍评论
 */

public class BookCommentsActivity extends BaseActivity{
	private ListView lv_comments;
	private BookCommentsData bookcommentsdata;
	private List<BookCommentsData.CommentsData> mcommentList;
	private String _site_key;
	private BookCommentsAdapter mBookCommentsAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication.getInstance().addActivity(this);
		_site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
		setConView(R.layout.activity_comments, R.layout.activity_comments);
		lv_comments = (ListView) findViewById(R.id.lv_comments);
		getMoreComments();
	}

	//获取评论数据
	private void getMoreComments() {
		RequestParams params = new RequestParams();
		String URL = "http://service.example/interface/commentChange.jspx";
		// Taken from the launching intent; it is null when the caller set no contentId extra.
		String contentId = getIntent().getStringExtra("contentId");
		params.put("_site_key", _site_key);
		params.put("contentId", contentId);
		HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode,Header[] headers,byte[] responseBody) {
				// A non-200 answer and a transport failure are both reported to the user as "no
				// comment".
				if (statusCode == 200) {
					String result = new String(responseBody);
					BookCommentsActivity.this.parseCommentsData(result);
				} else {
					Toast.makeText(getApplicationContext(), R.string.no_comment,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Toast.makeText(getApplicationContext(), R.string.no_comment,
						Toast.LENGTH_SHORT).show();
				error.printStackTrace();
			}
		});
	}
	//解析评论数据
	private void parseCommentsData(String result) {
		// An answer that is null or shorter than 3 characters is treated as a network anomaly, so
		// "{}" (2 characters) never reaches Gson.
		if(result != null && result.length() >= 3){
			Gson gson = new Gson();
			try {
				bookcommentsdata = gson.fromJson(result, BookCommentsData.class);
			} catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
				Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
				return;
			}
			// The list created here is replaced at once by the parsed one. mcommentList ends up as
			// the list Gson built, which is null when the answer has no commentList field.
			mcommentList = new ArrayList<BookCommentsData.CommentsData>();
			mcommentList = bookcommentsdata.commentList;
			// Only a list with at least one entry gets an adapter; a missing or empty list shows
			// the parser-error toast instead.
			if(mcommentList!=null&&mcommentList.size()>0){
				mBookCommentsAdapter = new BookCommentsAdapter(
						getApplicationContext(), mcommentList);
				lv_comments.setAdapter(mBookCommentsAdapter);

			}else{
				Toast.makeText(getApplicationContext(), R.string.commentaries_parser_error, Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
		}
	}
}
