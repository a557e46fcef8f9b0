/*
 * Shows the user's orders in two tabs, e-books and paper books, and swaps a fragment into
 * my_order_fl when the radio group's selection changes. The user id comes from shared preferences,
 * not from the extra MineActivity passes, and each fragment is built through newInstance with that
 * id. The e-book fragment is placed once in onCreate, before any tab is selected.
 */
package com.ralritia.books.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.BaseFragmentActivity;
import com.ralritia.books.fragment.EBookFragment;
import com.ralritia.books.fragment.PaperFragment;
import com.ralritia.books.utils.SharePrefUtil;

/**
 *
 *  我的订单
 */

public class MyOrderActivity extends BaseFragmentActivity{

    /**
     * RadioButton选择
     */
    private RadioGroup order_rg;
    /**
     * FrameLayout上面的fragment
     */
    private FrameLayout my_order_fl;
    /**
     * 电子书
     */
    private RadioButton my_order_ebook;
    /**
     * 纸质书
     */
    private RadioButton my_order_paperbook;

    private ImageView myorder_back;
    ViewGroup.LayoutParams para;
    private String userId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MainApplication.getInstance().addActivity(this);
        setConView(R.layout.mine_my_orders,R.layout.mine_my_orders_ar);

        userId = SharePrefUtil.getString(MainApplication.getContext(), "userId", "");
        // newInstance is called on a freshly built fragment, and the fragment it returns is the
        // one shown.
        EBookFragment ebook = new EBookFragment().newInstance(userId);
        getSupportFragmentManager().beginTransaction().replace(R.id.my_order_fl, ebook).commit();
        initView();
        // The listener is attached only after initView has set order_rg.
        initFragment();
    }
    private void initView() {
        order_rg=(RadioGroup) findViewById(R.id.order_rg);
        my_order_fl=(FrameLayout) findViewById(R.id.my_order_fl);
        my_order_ebook=(RadioButton) findViewById(R.id.my_order_ebook);
        my_order_paperbook=(RadioButton) findViewById(R.id.my_order_paperbook);
        myorder_back= (ImageView) findViewById(R.id.myorder_back);
        myorder_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    private void initFragment() {
        order_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int selectedId) {
                if (selectedId == R.id.my_order_ebook) {// 跳转到电子书
                    EBookFragment ebook = new EBookFragment().newInstance(userId);
                    getSupportFragmentManager().beginTransaction().replace(R.id.my_order_fl, ebook).commit();

                } else if (selectedId == R.id.my_order_paperbook) {// 跳转到纸质书
                    PaperFragment paper = new PaperFragment().newInstance(userId);
                    getSupportFragmentManager().beginTransaction().replace(R.id.my_order_fl, paper).commit();
                }
            }
        });
    }
}
