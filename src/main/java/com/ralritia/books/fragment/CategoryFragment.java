/*
 * Shows book categories in a pull-to-refresh list that loads further pages as the user pulls up
 * from the end. On creation it reads the language and site key from shared preferences. Offline,
 * it parses the saved page-1 response; online, it posts a request for page 1. Every response goes
 * through parseData, where the first non-empty result creates the adapter and later pages are
 * appended to the same list. The shared field storePageNo goes up before a page request and is
 * lowered when a request or parse fails.
 */
package com.ralritia.books.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.ralritia.books.R;
import com.ralritia.books.adapter.CategoryAdapter;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseFragment;
import com.ralritia.books.bean.BookCategoryData;
import com.ralritia.books.utils.CommonUtil;
import com.ralritia.books.utils.HttpClientUtils;
import com.ralritia.books.utils.SharePrefUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;

public class CategoryFragment extends BaseFragment {
    /**
     * The list given to CategoryAdapter, so later addAll calls followed by notifyDataSetChanged
     * show appended pages without a new adapter.
     */
    private List<BookCategoryData.CategoryData> mCategoryDataList;
    private PullToRefreshListView lv;
    private View rootView;
    private CategoryAdapter mAdapter;
    private Handler mHandler;
    private String curLanguage;
    private String _site_key;
    /**
     * Total number of categories as text, taken only from the first parsed page; it stays null
     * until then, and while null every pull-up is treated as the last page.
     */
    private String count;
    // 加载请求接口的URL
    String URL;
    private BookCategoryData bookcategorydata;
    BookCategoryData.CategoryData categorydata;
    private int TEMP_RESULT_SIZE = 100;

    // 底层Activity
    Activity activity;
    // 运行上下文
    Context context;
    // 当前页
    int storePageNo = 1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for building CategoryAdapter in parseData, which can run from a network callback
        // well after onCreateView.
        this.activity = activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _site_key = SharePrefUtil.getString(MainApplication.getContext(),
                "_site_key", "");
        rootView = setConView(R.layout.category, R.layout.category);
        context = getActivity();
        lv = (PullToRefreshListView) rootView.findViewById(R.id.category_lv);
        mHandler = new Handler();
        lv.setClickable(false);

        // ****************************** 获取用户语言偏好 *************************************
        curLanguage = SharePrefUtil.getString(MainApplication.getContext(),
                "curLanguage", "");

        // ********************************* 判断网络是否可用 *****************************************
        if (CommonUtil.isNetworkAvailable(context) == 0) {
            // A network check result of 0 selects the body saved under "category" by an earlier
            // successful page-1 request instead of a new request.
            String result = SharePrefUtil.getString(context, "category", "");
            // Offline, the saved response is parsed only when longer than TEMP_RESULT_SIZE (100
            // characters), so the empty default and very short bodies are skipped.
            if (result != null && result.length() > TEMP_RESULT_SIZE) {
                parseData(result);
            }
        } else {
            // storePageNo is still 1 here, so the first request also refreshes the saved offline
            // copy.
            initData(curLanguage, _site_key, storePageNo, 5);
        }

        // Only the end of the list can be pulled, so onPullDownToRefresh is never reached in
        // practice.
        setPullListViewOnRefresh();
        return rootView;
    }

    // pulllistView上下拉效果
    private void setPullListViewOnRefresh() {
        // 设置PullRefreshListView上提加载时的加载页面HintView
        lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // 设置上拉刷新文本
        ILoadingLayout startLabels = lv.getLoadingLayoutProxy(false, true);
        // getLoadingLayoutProxy(false, true) returns the labels of the end (footer) loading
        // layout, the one shown by PULL_FROM_END.
        startLabels
                .setPullLabel(getString(R.string.xlistview_header_hint_normal));
        startLabels.setRefreshingLabel(getString(R.string.xlistview_header_hint_loading));
        startLabels.setReleaseLabel(getString(R.string.xlistview_footer_hint_normal));
        // pulllist监听
        lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Nothing is requested before a first page with a count has been parsed. The
                // footer reset is posted so it runs after this callback returns.
                if ((mCategoryDataList == null) || (count == null)) {
                    Toast.makeText(context, R.string.Has_been_to_the_last_page, Toast.LENGTH_SHORT).show();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            lv.onRefreshComplete();
                        }
                    });
                    return;
                } else if (mCategoryDataList.size() >= Integer.parseInt(count)) {
                    Toast.makeText(context, R.string.Has_been_to_the_last_page, Toast.LENGTH_SHORT).show();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            lv.onRefreshComplete();
                        }
                    });
                    return;
                } else {
                    // The page number advances before the request, so page 1 is followed by a
                    // request for page 2. A failed request moves it back, and the footer resets
                    // when the answer comes, so no second pull overlaps it.
                    storePageNo++;
                    initData(curLanguage, _site_key, storePageNo, 5);
                }
            }
        });

    }

    /**
     * @param curLanguage   当前语言
     * @param _site_key     站点标识
     * @param storePageNo   当前页
     * @param storePageSize 每页显示条数（请求中固定为5）
     */
    public void initData(String curLanguage, String _site_key,
                         int storePageNo, int storePageSize) {
        RequestParams params = new RequestParams();
        // The URL field is reassigned on each request.
        URL = "http://catalog.example/interface/getcategory.jspx";
        params.put("curLanguage", curLanguage);
        params.put("_site_key", _site_key);
        // This is the parameter, not the field, so the callbacks below see the page this request
        // was made for even if the field changes.
        params.put("storePageNo", storePageNo);
        // Always 5, matching the size used by both callers.
        params.put("storePageSize", 5);
        HttpClientUtils.post(URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (statusCode == 200) {
                    // Decoded with the platform default charset.
                    String result = new String(response);
                    // Only page 1 is cached, so an offline start shows the first page.
                    if (storePageNo == 1) {
                        SharePrefUtil.saveString(context, "category", result);
                    }
                    // Any non-200 status leaves the list unchanged and only shows an error.
                    parseData(result);
                } else {
                    Toast.makeText(context, R.string.access_error, Toast.LENGTH_SHORT).show();
                }
                // Runs after both branches, so the footer spinner stops whether or not the data
                // was usable.
                lv.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(context, R.string.access_error, Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                // The field is set from the requested page, not decremented. For example, a failed
                // request for page 3 sets it to 2, and the next pull asks for page 3 again. Page 1
                // is never lowered below 1.
                if (storePageNo > 1) {
                    CategoryFragment.this.storePageNo = storePageNo - 1;
                }
                lv.onRefreshComplete();
            }
        });
    }

    /**
     * 解析分类接口返回数据
     */
    private void parseData(String result) {
        // Both callers pass non-null strings, so this branch only guards direct use.
        if (result == null) {
            Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
        } else {
            Gson gson = new Gson();
            try {
                bookcategorydata = gson.fromJson(result, BookCategoryData.class);
            } catch (JsonSyntaxException e) { // an answer that is no JSON, such as an error page
                Toast.makeText(MainApplication.getContext(), getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
                if (storePageNo > 1) storePageNo--; // asked again on the next pull, as a failed page is
                return;
            }
            // The first branch runs while nothing is shown. If the first page has an empty
            // sortList, no adapter is created, and the next response goes through this branch
            // again and replaces count.
            if (mCategoryDataList == null || mCategoryDataList.size() <= 0) {
                count = bookcategorydata.count;
                mCategoryDataList = bookcategorydata.sortList;
                if (mCategoryDataList != null && mCategoryDataList.size() > 0) {
                    mAdapter = new CategoryAdapter(activity, mCategoryDataList);
                    lv.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                // Later pages are appended after the existing items in arrival order. An empty or
                // missing sortList changes nothing.
                List<BookCategoryData.CategoryData> cache = bookcategorydata.sortList;
                if (cache != null && cache.size() > 0) {
                    mCategoryDataList.addAll(cache);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
