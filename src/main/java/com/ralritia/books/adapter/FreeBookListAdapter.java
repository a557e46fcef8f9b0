/*
 * Binds free books to list rows in the same way as FreeBookDataAdapter, using the same row layout,
 * the same view ids and the same fields for title, price, author and cover. getView inflates only
 * when no view is recycled and keeps the child views it finds in a ViewHolder tag. After that,
 * each call rebinds every shown field, so no value from an earlier row survives.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.FreebookData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class FreeBookListAdapter extends MyBaseAdapter<FreebookData> {
	private BitmapUtils utils;

	public FreeBookListAdapter(Context context, List<FreebookData> models) {
		super(context, models);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);
		ViewHolder holder;
		if (convertView == null) {
			// The same id is passed twice, so the row layout does not change with locale.
			convertView = setContentView(R.layout.freebookadapter,R.layout.freebookadapter);
			holder = new ViewHolder();
			holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_free_item);
			holder.Author = (TextView) convertView.findViewById(R.id.tv_free_author);
			holder.bookname = (TextView) convertView.findViewById(R.id.tv_free_bookname);
			holder.bookprice = (TextView) convertView.findViewById(R.id.tv_free_price);
			holder.freebook_item_ll = (LinearLayout) convertView.findViewById(R.id.freebook_item_ll);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FreebookData item = models.get(position);
		holder.bookname.setText(CommonUtil.nullToEmpty(item.title));
		holder.bookprice.setText("$" + CommonUtil.nullToEmpty(item.price));
		// The strike-through marks the shown price as one that is no longer charged.
		holder.bookprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		String str = context.getString(R.string.author);
		holder.Author.setText(str + CommonUtil.nullToEmpty(item.author));
		// nullToEmpty guards only the path, so the "?h=300" suffix is present in every request.
		utils.display(holder.ivPic, CommonUtil.nullToEmpty(item.titleImg)+"?h=300");
		return convertView;
	}

	static class ViewHolder {
		public ImageView ivPic;
		private TextView Author;
		public TextView bookname;
		public TextView bookprice;
		public LinearLayout freebook_item_ll;

	}
}
