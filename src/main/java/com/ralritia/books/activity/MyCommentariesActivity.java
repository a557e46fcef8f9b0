/*
 * Lists the user's comments in a pull-to-refresh XListView, ten per page. initdata posts the site
 * key, language, user id and page number, and parseData turns the Gson reply into rows. Page 1
 * clears the list and later pages append to it; the first non-empty reply creates the adapter.
 * pageNo is the shared cursor: onLoadMore raises it, onRefresh resets it to 1, and a failed or
 * unparseable load-more steps it back. count holds the server's total, which onLoadMore compares
 * with the rows held so that it stops at the last page.
 */
package com.ralritia.books.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.adapter.MyCommentariesAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.BookCommentariesData;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.ralritia.books.view.XListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

/**
 * 我的评论
 */
public class MyCommentariesActivity extends BaseActivity implements XListView.IXListViewListener{

    private ImageView my_commentaries_back;
    Context context;
    private XListView my_commentaries_lv;
    /**
     * Null until the first reply. It then becomes the reply's own list, and later pages are
     * appended into it.
     */
    private List<BookCommentariesData.CommentariesData> data;
    private Handler mHandler;
    private MyCommentariesAdapter adapter;

    private String _site_key;
    private String curLanguage;
    private String userId;
    /**
     * Total from the latest reply, kept as a string and parsed in onLoadMore.
     */
    private String count;

    int pageNo = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MainApplication.getInstance().addActivity(this);
        _site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
        setConView(R.layout.mine_mycommentaries, R.layout.mine_mycommentaries_ar);
        my_commentaries_back = (ImageView) findViewById(R.id.my_commentaries_back);
        my_commentaries_back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        my_commentaries_lv = (XListView) findViewById(R.id.my_commentaries_lv);
        my_commentaries_lv.setPullLoadEnable(true);// 设置让它能够加载更多
        my_commentaries_lv.setXListViewListener(this);// 为XListView添加一个拉伸的监听
        // Used only to delay refresh and load-more by one second.
        mHandler = new Handler();
        userId = SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
        curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
        initdata(_site_key, userId, curLanguage,pageNo);
    }

    /**
     * The pageNo parameter shadows the field. onFailure captures the parameter, which is the page
     * that was actually requested.
     */
    private void initdata(String _site_key,String userId,String curLanguage,int pageNo) {
        RequestParams params = new RequestParams();
        String URL = "http://books.example/interface/commentChange.jspx";
        params.put("_site_key", _site_key);
        params.put("curLanguage", curLanguage);
        params.put("userId", userId);
        params.put("pageNo", pageNo);
        params.put("pageSize", 10);
        HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                if(statusCode == 200) {
                    String result = new String(responseBytes);
                    parseData(result);
                } else {
                    Toast.makeText(getApplicationContext(),R.string.access_error,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes,Throwable error) {
                // For example, if page 3 fails, the field becomes 2, so the next load-more asks
                // for page 3 again.
                if (pageNo > 1) { // a failed load-more asks for the same page next time
                    MyCommentariesActivity.this.pageNo = pageNo - 1;
                }
                Toast.makeText(getApplicationContext(),R.string.access_error,Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        });
    }

    private void parseData(String result) {
        if (result != null && result.length() >= 3) {
            Gson gson = new Gson();
            BookCommentariesData commentariesData;
            try {
                commentariesData = gson.fromJson(result, BookCommentariesData.class);
            } catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
                // Here the field is read, and it still holds the page that was just requested.
                if (pageNo > 1) { // a failed load-more asks for the same page next time
                    pageNo = pageNo - 1;
                }
                Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
                return;
            }
            count = commentariesData.getTotalCount();
            if (pageNo == 1 && data != null) { // a refresh's rows give way when its answer comes
                data.clear();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            // Append path, taken once rows are shown. A page with no rows adds nothing.
            if (data != null && data.size() > 0) {
                List<BookCommentariesData.CommentariesData> cachedata = commentariesData.commentList;
                if (cachedata != null && cachedata.size() > 0) {
                    data.addAll(cachedata);
                    if (null != adapter) { // 如果adapter对象已经创建
                        adapter.notifyDataSetChanged();// 更新ListView对象数据
                    }
                }
            } else {
                // With no rows yet, the reply's list becomes data. The adapter is created only
                // when that list has rows, so an empty first page leaves the list without one.
                data = commentariesData.commentList;
                if (data != null && data.size() > 0) {
                    adapter = new MyCommentariesAdapter(getApplicationContext(), data);
                    my_commentaries_lv.setAdapter(adapter);
                }
            }
        } else {
            Toast.makeText(MainApplication.getContext(),getString(R.string.network_anomaly),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back finishes the screen and still passes the key on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onRefresh() {
        // 此处进行刷新
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pageNo = 1; // the rows stay until the answer comes, and after a failed refresh
                initdata(_site_key, userId, curLanguage, pageNo);
                // onLoad stops the header and the footer as soon as the request is sent, not when
                // the reply arrives.
                onLoad();
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        // 此处进行加载更多的事件处理
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (data != null) {
                    // For example, with count "25" and 20 rows held, pageNo rises to 3 and page 3
                    // is requested. At 25 rows the last-page toast shows instead.
                    if(data.size() >= Integer.parseInt(count)) {
                        Toast.makeText(getApplicationContext(),R.string.Has_been_to_the_last_page,Toast.LENGTH_SHORT).show();
                        my_commentaries_lv.stopLoadMore();
                    } else {
                        pageNo++;
                        initdata(_site_key, userId,curLanguage,pageNo);
                        onLoad();
                    }
                } else {
                    // When no rows have loaded yet, the footer is only stopped and no request is
                    // made.
                    my_commentaries_lv.stopLoadMore();
                }
            }
        }, 1000);
    }

    private void onLoad() {
        my_commentaries_lv.stopRefresh();
        my_commentaries_lv.stopLoadMore();
        // Shows the time of this load in the list header; hh gives the hour on a 12-hour clock.
        my_commentaries_lv.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()));
    }
}
