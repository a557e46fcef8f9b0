/*
 * Shows a user's order history in one frame, switching between an e-book fragment and a paper-book
 * fragment as the radio group changes. onCreate reads the stored user id, puts the e-book fragment
 * in the frame first, then finds the views and attaches the radio listener. Each check change
 * builds a new fragment for that user id and replaces whatever the frame holds.
 */
package com.ralritia.books.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseFragmentActivity;
import com.ralritia.books.fragment.HistoryEBookFragment;
import com.ralritia.books.fragment.HistoryPaperFragment;
import com.ralritia.books.utils.SharePrefUtil;

/**
 *
 *  历史订单: the e-book and paper-book order history, one fragment each, as MyOrderActivity hosts
 *  the open orders.
 */

public class OrderHistoryActivity extends BaseFragmentActivity{

    /**
     * RadioButton选择
     */
    private RadioGroup order_history_rg;
    /**
     * FrameLayout上面的fragment
     */
    private FrameLayout order_history_fl;
    /**
     * 电子书
     */
    private RadioButton order_history_ebook;
    /**
     * 纸质书
     */
    private RadioButton order_history_paperbook;

    private ImageView oder_history_back;
    private String userId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MainApplication.getInstance().addActivity(this);
        setConView(R.layout.mine_order_history,R.layout.mine_order_history_ar);

        // Empty string when no user id is stored; that value is passed to both fragments
        // unchanged.
        userId = SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
        // The listener fires only on a change, so this first fragment is put in directly rather
        // than through it.
        HistoryEBookFragment ebook = new HistoryEBookFragment().newInstance(userId);
        // replace rather than add keeps one fragment in the frame; no back-stack entry is made, so
        // Back leaves the activity instead of undoing a switch.
        getSupportFragmentManager().beginTransaction().replace(R.id.order_history_fl, ebook).commit();
        initView();
        // Must follow initView, which finds the order_history_rg this method attaches the listener
        // to.
        initFragment();
    }
    private void initView() {
        order_history_rg=(RadioGroup) findViewById(R.id.order_history_rg);
        order_history_fl=(FrameLayout) findViewById(R.id.order_history_fl);
        order_history_ebook=(RadioButton) findViewById(R.id.order_history_ebook);
        order_history_paperbook=(RadioButton) findViewById(R.id.order_history_paperbook);
        oder_history_back= (ImageView) findViewById(R.id.oder_history_back);
        oder_history_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    private void initFragment() {
        order_history_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int selectedId) {
                if (selectedId == R.id.order_history_ebook) {// 跳转到电子书
                    // A new fragment instance on every switch; none is kept and reused.
                    HistoryEBookFragment ebook = new HistoryEBookFragment().newInstance(userId);
                    getSupportFragmentManager().beginTransaction().replace(R.id.order_history_fl, ebook).commit();

                } else if (selectedId == R.id.order_history_paperbook) {// 跳转到纸质书
                    HistoryPaperFragment paper = new HistoryPaperFragment().newInstance(userId);
                    getSupportFragmentManager().beginTransaction().replace(R.id.order_history_fl, paper).commit();
                }
            }
        });
    }
}
