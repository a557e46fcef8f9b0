package com.ralritia.books.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.bean.GetShoppingMothod;
import com.ralritia.books.utils.CommonUtil;

import java.util.List;

/**
 * 配送方式列表 (and the payment methods, by name): one row per method with a check box. A tap on a row
 * selects it and clears every other row, so isSelected holds at most one true, which
 * Delivery_MethodActivity and Payment_MethodActivity read.
 */
public class DeliveryMethodAdapter extends SingleChoiceAdapter<GetShoppingMothod.ShoppingMothod> {

	public DeliveryMethodAdapter(Context context,
			List<GetShoppingMothod.ShoppingMothod> models) {
		super(context, models);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = setContentView(R.layout.method_layout_item, R.layout.method_layout_item_ar);
			holder = new ViewHolder();
			holder.method = (CheckBox) convertView.findViewById(R.id.method);
			holder.method_name = (TextView) convertView.findViewById(R.id.method_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GetShoppingMothod.ShoppingMothod item = models.get(position);
		holder.method_name.setText(CommonUtil.nullToEmpty(item.getName()));
		bindChoice(convertView, holder.method, position);
		return convertView;
	}

	static class ViewHolder {
		/** 选择框 */
		public CheckBox method;
		/** 配送方式名称 */
		public TextView method_name;
	}
}
