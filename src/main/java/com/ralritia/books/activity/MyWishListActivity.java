/*
 * Shows the user's wish list in a pull-to-refresh XListView, fetched 10 items a page from the
 * wish-list endpoint with the stored language, site key and user id. Every request goes through
 * initdata, whose success handler passes the body to parseData. parseData either starts the list
 * and its adapter or appends a later page to the shared data list. pageNo is shared by the
 * refresh, load-more and failure paths: load-more raises it before asking, and a failed or
 * unparseable later page lowers it again. Refresh and load-more run on a Handler 1 s after the
 * gesture.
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
import com.ralritia.books.adapter.MyWishListAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.BookMyWishListData;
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
 * 我的心愿单
 */
public class MyWishListActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Page last asked for, starting at 1; parseData reads it to tell a first page from one to
     * append.
     */
    int pageNo = 1;
    private String _site_key;
    private XListView my_wishlist_lv;
    private MyWishListAdapter adapter;
    /**
     * List handed to the adapter on first load; later pages are added to it and a refresh clears
     * it.
     */
    private List<BookMyWishListData.MyWishListData> data;
    private Handler mHandler;
    private ImageView my_wishlist_back;
    Context context;
    private String curLanguage;
    private String userId;
    /**
     * Total item count from the latest parsed answer, kept as text and parsed when load-more
     * compares it with data.size().
     */
    private String totalCount;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MainApplication.getInstance().addActivity(this);
        this._site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
        setConView(R.layout.mine_mywishlist, R.layout.mine_mywishlist_ar);
        my_wishlist_back = (ImageView) findViewById(R.id.my_wishlist_back);
        my_wishlist_lv = (XListView) findViewById(R.id.my_wishlist_lv);
        // Enables the footer, so a pull at the end of the list calls onLoadMore; this activity
        // receives both the refresh and the load-more callbacks.
        my_wishlist_lv.setPullLoadEnable(true);
        my_wishlist_lv.setXListViewListener(this);
        mHandler = new Handler();
        my_wishlist_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // These fields feed the refresh and load-more requests; onResume reads its own locals and
        // leaves these fields unchanged.
        userId = SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
        curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
        initdata(curLanguage, _site_key, userId, pageNo);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Back to page 1 at once, so the request of the following onResume asks for page 1 too;
        // the refresh clears the list and asks again after a 1 s delay.
        pageNo = 1;
        onRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String userId = SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
        String _site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
        String curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
        // This also runs right after onCreate, so a fresh start sends two page-1 requests;
        // parseData keeps the first answer and drops the second, because by then the list holds
        // items and the page is 1.
        initdata(curLanguage, _site_key, userId, pageNo);
    }

    /**
     * 获取我的心愿单列表
     */
    private void initdata(String curLanguage,String site_key,String userId,final int pageNo) {
        // pageNo is a final parameter, so the failure handler knows which page failed even if the
        // field has changed since.
        RequestParams params = new RequestParams();
        String  URL = "https://app.store.example/interface/getWishList.jspx";
        params.put("curLanguage",curLanguage);
        params.put("_site_key",site_key);
        params.put("userId", userId);
        params.put("pageNo", pageNo);
        params.put("pageSize",10);
        HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                /** 成功获取数据 */
                if (statusCode == 200) {
                    String result = new String(response);
                    /** 解析json数据 */
                    parseData(result);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                if (pageNo > 1) { // a failed load-more asks for the same page next time
                    // Example: a load-more for page 3 fails, the field becomes 2, and the next
                    // pull asks for page 3 again.
                    MyWishListActivity.this.pageNo = pageNo - 1;
                }
                Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        });
    }

    private void parseData(String result) {
        // Anything under three characters, such as an empty body or "{}", counts as no data, and
        // the page number is left as it is.
        if (result == null || result.length() < 3) {
            Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
            return;
        }
        Gson g = new Gson();
        BookMyWishListData bookMyWishListdata;
        try {
            bookMyWishListdata = g.fromJson(result, BookMyWishListData.class);
        } catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
            if (pageNo > 1) { // a failed load-more asks for the same page next time
                pageNo = pageNo - 1;
            }
            Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
            return;
        }
        totalCount = bookMyWishListdata.getTotalCount();
        // A page is appended only while the list already holds items; a page-1 answer at that
        // point changes nothing but totalCount.
        if (data != null && data.size() > 0) {
            if (pageNo > 1) {
                List<BookMyWishListData.MyWishListData> cachedata = bookMyWishListdata.items;
                if (cachedata != null && cachedata.size() > 0) {
                    data.addAll(cachedata);
                    if(adapter!=null){ adapter.notifyDataSetChanged();}
                }
            }
        }
        else{
            // This branch runs on first load, or after a refresh has emptied the list. The parsed
            // items become the list and a new adapter is set; an empty or missing answer sets no
            // new adapter.
            data = bookMyWishListdata.items;
            if (data != null && data.size() > 0) {
                adapter = new MyWishListAdapter(getApplicationContext(),data);
                my_wishlist_lv.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and the event still goes on to the base handling; any other
        // key reaches only the base.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:   // 单击返回键结束activity
                MyWishListActivity.this.finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onRefresh() {
        // After 1 s the page goes back to 1 and the list is emptied, so the answer takes
        // parseData's first-load branch. onLoad closes the header at once, without waiting for
        // that answer.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pageNo=1;
                if (data != null) {
                    data.clear();
                    if(adapter!=null){ adapter.notifyDataSetChanged();}
                }
                initdata(curLanguage,_site_key,userId,pageNo);
                onLoad();
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if(data!=null){
                    // Example with totalCount 23 and 10 per page: after two pages, 20 < 23, so
                    // page 3 is asked; after that, 23 >= 23 and the pull only shows the last-page
                    // toast.
                    if(data.size()>=Integer.parseInt(totalCount)){
                        Toast.makeText(getApplicationContext(),R.string.Has_been_to_the_last_page,Toast.LENGTH_SHORT).show();
                        my_wishlist_lv.stopLoadMore();
                    }else{
                        pageNo = pageNo + 1;
                        initdata(curLanguage,_site_key,userId,pageNo);
                        onLoad();
                    }
                }else{
                    // With no list yet there is nothing to compare, so the footer is just closed.
                    my_wishlist_lv.stopLoadMore();
                }

            }
        }, 1000);
    }

    private void onLoad() {
        // Closes both the header and the footer and stamps the header with the current time.
        my_wishlist_lv.stopRefresh();
        my_wishlist_lv.stopLoadMore();
        my_wishlist_lv.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()));
    }
}
