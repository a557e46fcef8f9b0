package com.ralritia.books.adapter;

import android.content.Context;

import com.ralritia.books.bean.BookGetAddressData;

import java.util.List;

/**
 * 收货地址列表 (ChangeAddressActivity): the same single-choice rows as GetAddressAdapter; the
 * activity edits the selected address.
 */
public class ChangeAddressAdapter extends GetAddressAdapter {

	public ChangeAddressAdapter(Context context,
			List<BookGetAddressData.GetAddressData> models) {
		super(context, models);
	}
}
