/*
 * Binds top-seller rows, each showing the item's title, author, a dollar-prefixed price and a
 * cover image loaded through BitmapUtils, with the book background shown while the image loads.
 * Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.TopSellerData.TopData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class TopSellerAdapter extends MyBaseAdapter<TopData> {
	private BitmapUtils utils;

	public TopSellerAdapter(Context context, List<TopData> models) {
		super(context, models);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new BitmapUtils is built and configured on every getView call.
		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);

		ViewHolder holder = null;
		// Views are looked up only for a newly inflated row; a recycled row reuses the holder in
		// its tag.
		if (convertView == null) {
			convertView = setContentView(R.layout.topseller_listview, R.layout.topseller_listview_ar);
			holder = new ViewHolder();
			holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_pic);
			holder.tvAuthor = (TextView) convertView
					.findViewById(R.id.tv_author);
			holder.tv_book_top_title = (TextView) convertView
					.findViewById(R.id.tv_book_top_title);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TopData item = models.get(position);
		holder.tv_book_top_title
				.setText(CommonUtil.nullToEmpty(item.title));
		holder.tvAuthor.setText(CommonUtil.nullToEmpty(item.author));
		// The dollar sign is always put in front of the price text.
		holder.price.setText("$" + CommonUtil.nullToEmpty(item.price));
		// ?h=300 is appended after the nullToEmpty call, so it is added to whatever that call
		// returns.
		utils.display(holder.ivPic,
				CommonUtil.nullToEmpty(item.titleImg) + "?h=300");
		return convertView;
	}

	/**
	 * One instance per inflated row, cached in that row's tag.
	 */
	static class ViewHolder {
		public TextView price;
		public TextView tv_book_top_title;
		public TextView tvAuthor;
		public ImageView ivPic;
	}
}
