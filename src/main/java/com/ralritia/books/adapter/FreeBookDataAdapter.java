/*
 * Fills one list row per free book with its cover, title, author and a struck-through price,
 * reusing row views through a ViewHolder stored in the view tag. Each call reads public fields of
 * FreebookData rather than getters. The single layout id is passed twice, so every locale inflates
 * the same row. No click handling is set here.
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

public class FreeBookDataAdapter extends MyBaseAdapter<FreebookData> {

	private BitmapUtils utils;

	public FreeBookDataAdapter(Context context, List<FreebookData> models) {
		super(context, models);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new image loader is set up on every call, with the book placeholder shown until a
		// cover has loaded.
		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);
		ViewHolder holder;
		if (convertView == null) {
			convertView = setContentView(R.layout.freebookadapter,R.layout.freebookadapter);
			
			holder = new ViewHolder();
			holder.ivPic = (ImageView) convertView
					.findViewById(R.id.iv_free_item);
			holder.Author = (TextView) convertView
					.findViewById(R.id.tv_free_author);
			holder.bookname = (TextView) convertView
					.findViewById(R.id.tv_free_bookname);
			holder.bookprice = (TextView) convertView
					.findViewById(R.id.tv_free_price);
			holder.freebook_item_ll = (LinearLayout) convertView
					.findViewById(R.id.freebook_item_ll);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FreebookData item = models.get(position);
		holder.bookname.setText(CommonUtil.nullToEmpty(item.title));
		// The price is shown as given with a "$" prefix; a null price leaves "$" alone.
		holder.bookprice.setText("$" + CommonUtil.nullToEmpty(item.price));
		// The price is struck through on the free-book row, so the listed price reads as the
		// former cost.
		holder.bookprice.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG);
		// The author line is the localized label followed by the author; a null author leaves the
		// label alone.
		String str = context.getString(R.string.author);
		holder.Author.setText(str + CommonUtil.nullToEmpty(item.author));
		// Here the suffix is added after nullToEmpty, so every request carries "?h=300" even
		// when the path is empty.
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
