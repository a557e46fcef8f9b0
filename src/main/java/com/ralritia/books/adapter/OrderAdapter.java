/*
 * Shows the user's orders with order code, product name, "$" total and a payment status, plus a
 * pay button. Each status code is turned into a localized label, and the button is shown or hidden
 * based on that code. Tapping the button opens OrderListActivity with the order's id, code, total,
 * payment and product name as extras. MyBaseAdapter supplies the context, the list and the choice
 * between the default and "_ar" row layouts. Row views are cached in a ViewHolder tag.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.activity.OrderListActivity;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookOrderData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class OrderAdapter extends MyBaseAdapter<BookOrderData.OrderData> {
	
	private BitmapUtils utils;
	public OrderAdapter(Context context,
			List<BookOrderData.OrderData> models) {
		super(context, models);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);
		ViewHolder holder;
		if(convertView ==null){
			// The base class picks the default or "_ar" order row layout.
			convertView = setContentView(R.layout.my_order_item_layout, R.layout.my_order_item_layout_ar);
			holder = new ViewHolder();
			holder.ordernumber_value = (TextView) convertView.findViewById(R.id.ordernumber_value);
			holder.new_silk_road_value = (TextView) convertView.findViewById(R.id.new_silk_road_value);
			holder.money = (TextView) convertView.findViewById(R.id.money);
			holder.total_value = (TextView) convertView.findViewById(R.id.total_value);
			holder.pending_payment = (TextView) convertView.findViewById(R.id.pending_payment);
			// The underline is set once when the row is inflated, and a recycled row keeps it.
			holder.pending_payment.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
			holder.Payment_btn = (Button) convertView.findViewById(R.id.Payment_btn);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		final BookOrderData.OrderData item = models.get(position);
		holder.ordernumber_value.setText(CommonUtil.nullToEmpty(item.getCode()));
		// The raw status is shown first, and the branches below replace it. A value other than
		// "1", "2" or "3" keeps the raw text and does not touch the button.
		holder.pending_payment.setText(CommonUtil.nullToEmpty(item.getPaymentStatus()));
		// Status codes are compared as strings. "1" shows the non-payment label and the pay
		// button. "2" and "3" show their own labels and hide the button with INVISIBLE, which
		// keeps its space in the row so the layout does not shift.
		if(item.getPaymentStatus().equals("1")){
			holder.pending_payment.setText(MainApplication.getContext().getString(R.string.non_payment));
			holder.Payment_btn.setVisibility(View.VISIBLE);
		}else if(item.getPaymentStatus().equals("2")){
			holder.pending_payment.setText(MainApplication.getContext().getString(R.string.yet_payment));
			holder.Payment_btn.setVisibility(View.INVISIBLE);
		}else if(item.getPaymentStatus().equals("3")){
			holder.pending_payment.setText(MainApplication.getContext().getString(R.string.yet_reimburse));
			holder.Payment_btn.setVisibility(View.INVISIBLE);
		}
		
		holder.new_silk_road_value.setText(CommonUtil.nullToEmpty(item.getProductName()));
		// The total gets a "$" prefix, and a null total shows as "$".
		holder.total_value.setText("$"+CommonUtil.nullToEmpty(item.getTotal()));
		
		//立即付款
		holder.Payment_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,OrderListActivity.class);
				// The fields are read directly, without nullToEmpty, and passed under the keys
				// "orderId", "orderNum", "orderTotal", "orderPayment" and "orderItemName".
				intent.putExtra("orderId", item.ID);
				intent.putExtra("orderNum", item.code);
				intent.putExtra("orderTotal", item.total);
				intent.putExtra("orderPayment", item.payment);
				intent.putExtra("orderItemName", item.productName);
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}
	
	/*返回布局中对应每个书籍的VIEW */
	static class ViewHolder{
		/**订单号码 */
		public TextView ordernumber_value;
		/**未付款 */
		public TextView pending_payment;
		/**书籍名字 */
		public TextView new_silk_road_value;
		/**价格符号 */
		public TextView money;
		/**价格 */
		public TextView total_value;
		/**立即付款*/
		public Button Payment_btn;
	}
}
