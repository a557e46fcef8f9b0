/*
 * Shows newly released books in a grid that loads more when it is pulled from its end, asking the
 * bookstore endpoint for 9 books a page with the stored language and site key. initData posts the
 * request and parseData turns the answer into BookStoreData. The first page sets the list, its
 * total count and the adapter; later pages are appended to that list. storePageNo is shared by the
 * pull handler, which raises it before asking, and by both failure paths, which lower it so the
 * same page is asked on the next pull. The footer closes when each response arrives, successful or
 * failed.
 */
package com.ralritia.books.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.adapter.NewReleaseAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseActivity;
import com.ralritia.books.bean.BookStoreData;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;

public class NewReleaseMoreActivity extends BaseActivity {
    private ImageView newReleases_back;// 返回
    private PullToRefreshGridView gv_more;// 图书更多
    private String _site_key;
    /**
     * Server's count of new releases as text; a pull compares the list size with it.
     */
    private String totalCount;//新书上架的总个数
    /**
     * Only the pull-up handler raises this; the failure paths lower it, but never below 1.
     */
    int storePageNo = 1;// 书城首页的页数
    private List<BookStoreData.newReleaseData> mnewReleaseList;//新书上架的图书集合
    private NewReleaseAdapter mnewReleaseAdapter;//新书上架的list适配器
    private String curLanguage;
    private Handler mHandler;
    /**
     * Last parsed answer; parseData reads newRelease and newReleaseTotalCount from it.
     */
    private BookStoreData bookstoredata;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MainApplication.getInstance().addActivity(this);
        this._site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
        setConView(R.layout.activity_newrelease_more, R.layout.activity_newrelease_more_ar);
        gv_more = (PullToRefreshGridView) findViewById(R.id.gv_more);
        mHandler = new Handler();
        newReleases_back = (ImageView) findViewById(R.id.newReleases_back);
        newReleases_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        curLanguage = SharePrefUtil.getString(MainApplication.getContext(), "curLanguage", "");
        initData(curLanguage, _site_key, storePageNo);


        setPullListViewOnRefresh();
    }




    private void setPullListViewOnRefresh() {
        // Only the end of the grid can be pulled, which is why onPullDownToRefresh stays empty.
        gv_more.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // The (false, true) proxy covers the end layout only, so these labels belong to the footer
        // that PULL_FROM_END shows.
        ILoadingLayout startLabels = gv_more
                .getLoadingLayoutProxy(false, true);
        startLabels.setPullLabel(getString(R.string.xlistview_header_hint_normal));
        startLabels.setRefreshingLabel(getString(R.string.xlistview_header_hint_loading));
        startLabels.setReleaseLabel(getString(R.string.xlistview_footer_hint_normal));

        gv_more.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2(){
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Before a first page there is no list or total to compare, so the pull only
                // closes the footer.
                if(mnewReleaseList==null || totalCount ==null){
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            gv_more.onRefreshComplete();
                        }
                    });
                    return;
                }

                // Example with a total of 20 and 9 per page: after pages 1 and 2 the list holds 18
                // < 20, so page 3 is asked; once 20 are loaded, the pull ends with the last-page
                // toast.
                if(mnewReleaseList.size()>=Integer.parseInt(totalCount)){
                    Toast.makeText(getApplicationContext(),R.string.Has_been_to_the_last_page,Toast.LENGTH_SHORT).show();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            gv_more.onRefreshComplete();
                        }
                    });

                }else{
                    // The page advances before the request; a failed request moves it back, and
                    // the footer closes when the answer comes, so no second pull overlaps it.
                    storePageNo = storePageNo + 1;
                    initData(curLanguage, _site_key, storePageNo);


                }
            }
        });
    }

    /**
     * 请求图书数据如更多数据
     */
    private void initData(String curLanguage,String _site_key,int storePageNo) {
        // The storePageNo parameter shadows the field, so the failure handler lowers the field
        // from the page that was asked, not from the field's current value.
        RequestParams params = new RequestParams();
        String  URL = "https://app.store.example/interface/bookstore.jspx";
        params.put("curLanguage",curLanguage);
        params.put("_site_key",_site_key);
        params.put("storePageNo",storePageNo);
        params.put("storePageSize",9);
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
                // Closes the footer on every successful response, whatever its status code.
                gv_more.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                Toast.makeText(getApplicationContext(), R.string.access_error, Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                if (storePageNo > 1) {
                    NewReleaseMoreActivity.this.storePageNo = storePageNo - 1;
                }
                gv_more.onRefreshComplete();
            }
        });
    }

    /**
     * 解析json数据
     */
    private void parseData(String result) {

        // Under three characters, such as an empty body or "{}", counts as no data, and the page
        // number is left as it is.
        if(result==null||result.length()<3){
            Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
            return;
        }
        Gson g = new Gson();
        try {
            bookstoredata = g.fromJson(result, BookStoreData.class);
        } catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
            Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
            if (storePageNo > 1) storePageNo--; // asked again on the next pull, as a failed page is
            return;
        }

        // With items already shown, this page is appended; an empty or missing page leaves the
        // grid unchanged.
        if (mnewReleaseList != null && mnewReleaseList.size() > 0) {
            //加载更多
            List<BookStoreData.newReleaseData> cachedata = bookstoredata.newRelease;
            if (cachedata != null && cachedata.size() > 0) {
                mnewReleaseList.addAll(cachedata);
                if (mnewReleaseAdapter != null) mnewReleaseAdapter.notifyDataSetChanged();
            }
        } else {//第一次加载
            //新上书刊总个数
            totalCount = bookstoredata.newReleaseTotalCount;
            mnewReleaseList = bookstoredata.newRelease;
            // An empty or missing first page sets no adapter, and the next answer takes this
            // first-load branch again.
            if (mnewReleaseList != null && mnewReleaseList.size() > 0) {
                mnewReleaseAdapter = new NewReleaseAdapter(getApplicationContext(), mnewReleaseList);
                gv_more.setAdapter(mnewReleaseAdapter);
            }

        }

    }


}
