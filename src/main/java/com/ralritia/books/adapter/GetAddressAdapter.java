/*
 * Builds each address row from a recycled or new view, caching its three text views and check box
 * in a ViewHolder tag so findViewById runs only when a row view is first made. Null fields show as
 * empty text, and bindChoice from SingleChoiceAdapter ties the check box to the row's position.
 * ChangeAddressAdapter inherits this getView unchanged.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.bean.BookGetAddressData;
import com.ralritia.books.utils.CommonUtil;

import java.util.List;

/**
 * 选择收货地址 (GetAddressActivity): name, telephone and address per row with a check box. A tap
 * on a row selects it and clears every other row; the activity returns the selected address to
 * the order page.
 */
public class GetAddressAdapter extends SingleChoiceAdapter<BookGetAddressData.GetAddressData> {

	public GetAddressAdapter(Context context,
			List<BookGetAddressData.GetAddressData> models) {
		super(context, models);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Both layouts go to setContentView, which picks the one used.
			convertView = setContentView(R.layout.changeaddress_item_layout, R.layout.changeaddress_item_layout_ar);
			holder = new ViewHolder();
			holder.changeaddress_name = (TextView) convertView.findViewById(R.id.changeaddress_name);
			holder.changeaddress_tel = (TextView) convertView.findViewById(R.id.changeaddress_tel);
			holder.changeaddress_address = (TextView) convertView.findViewById(R.id.changeaddress_address);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Row data is read again on every call, since a recycled view may still show another
		// position.
		BookGetAddressData.GetAddressData item = models.get(position);
		holder.changeaddress_name.setText(CommonUtil.nullToEmpty(item.getUsername()));
		holder.changeaddress_tel.setText(CommonUtil.nullToEmpty(item.getTel()));
		holder.changeaddress_address.setText(CommonUtil.nullToEmpty(item.getDetailAddress()));
		// Called for new and recycled views alike, so the box is bound to the current position on
		// every pass.
		bindChoice(convertView, holder.checkbox, position);
		return convertView;
	}

	static class ViewHolder {
		/** 收货人 */
		public TextView changeaddress_name;
		/** 电话 */
		public TextView changeaddress_tel;
		/** 详细地址 */
		public TextView changeaddress_address;
		/** 选择框 */
		public CheckBox checkbox;
	}
}
