/*
 * Fills one history row per order with the ViewHolder pattern: the six text views are found once
 * per new row view and kept in its tag. The payment status code is turned into a localized word
 * through the application context, the total gets a dollar sign, and null fields become empty
 * text.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookHistoryOrderData;
import com.ralritia.books.utils.CommonUtil;

import java.util.List;

/**
 * Order history rows: order number, payment status, product, total and payment name. Unlike
 * OrderAdapter there is no pay button.
 */
public class HistoryOrderAdapter extends MyBaseAdapter<BookHistoryOrderData.HistoryOrderData> {

	public HistoryOrderAdapter(Context context,
			List<BookHistoryOrderData.HistoryOrderData> models) {
		super(context, models);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no view is offered for reuse, so a new row is inflated and
		// tagged.
		if (convertView == null) {
			convertView = setContentView(R.layout.history_order_item_layout, R.layout.history_order_item_layout_ar);
			holder = new ViewHolder();
			holder.historyordernumber_value = (TextView) convertView.findViewById(R.id.historyordernumber_value);
			holder.history_pending_payment = (TextView) convertView.findViewById(R.id.history_pending_payment);
			holder.history_new_silk_road_value = (TextView) convertView.findViewById(R.id.history_new_silk_road_value);
			holder.history_money = (TextView) convertView.findViewById(R.id.history_money);
			holder.history_total_value = (TextView) convertView.findViewById(R.id.history_total_value);
			holder.history_name = (TextView) convertView.findViewById(R.id.history_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Fetched after the branch so new and recycled views both get this position's data.
		BookHistoryOrderData.HistoryOrderData item = models.get(position);
		holder.historyordernumber_value.setText(CommonUtil.nullToEmpty(item.getCode()));
		// As in OrderAdapter: "1" unpaid, "2" paid, "3" refunded; any other code is shown as received.
		String status = CommonUtil.nullToEmpty(item.getPaymentStatus());
		if (status.equals("1")) {
			holder.history_pending_payment.setText(MainApplication.getContext().getString(R.string.non_payment));
		} else if (status.equals("2")) {
			holder.history_pending_payment.setText(MainApplication.getContext().getString(R.string.yet_payment));
		} else if (status.equals("3")) {
			holder.history_pending_payment.setText(MainApplication.getContext().getString(R.string.yet_reimburse));
		} else {
			holder.history_pending_payment.setText(status);
		}
		holder.history_new_silk_road_value.setText(CommonUtil.nullToEmpty(item.getProductName()));
		// The sign is added even when the total is null, which gives just "$".
		holder.history_total_value.setText("$" + CommonUtil.nullToEmpty(item.getTotal()));
		// The payment name is read from the public field payment; null shows as blank.
		holder.history_name.setText(CommonUtil.nullToEmpty(item.payment));
		return convertView;
	}

	/* 每条历史订单的VIEW */
	static class ViewHolder {
		/** 订单号码 */
		public TextView historyordernumber_value;
		/** 付款状态 */
		public TextView history_pending_payment;
		/** 书籍名字 */
		public TextView history_new_silk_road_value;
		/** 价格符号 */
		public TextView history_money;
		/** 价格 */
		public TextView history_total_value;
		/** 付款方式 */
		public TextView history_name;
	}
}
