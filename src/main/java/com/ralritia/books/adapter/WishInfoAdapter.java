/*
 * Binds wish-list rows with the item's content title, author and cover image, and recycles row
 * views through a ViewHolder kept in the view's tag. The cover loads through a BitmapUtils created
 * on each bind, which shows the book background until the image arrives.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookWishData.WishData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class WishInfoAdapter extends MyBaseAdapter<WishData> {
	private BitmapUtils utils;

	public WishInfoAdapter(Context context, List<WishData> models) {
		super(context, models);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new instance is built and configured on every getView call.
		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);

		ViewHolder holder = null;
		// Only a newly inflated row looks up its views; a recycled row takes the holder from its
		// tag.
		if (convertView == null) {
			convertView = setContentView(R.layout.wishinfo_listview, R.layout.wishinfo_listview_ar);
			holder = new ViewHolder();
			holder.ivPic = (ImageView) convertView.findViewById(R.id.ivpic);
			holder.bookname = (TextView) convertView
					.findViewById(R.id.tvTitle);
			holder.author = (TextView) convertView
					.findViewById(R.id.tvAuthor);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		WishData item = models.get(position);
		holder.bookname
				.setText(CommonUtil.nullToEmpty(item.contentTitle));
		holder.author.setText(CommonUtil.nullToEmpty(item.contentAuthor));
		// The ?h=300 suffix is always appended, whatever nullToEmpty returns.
		utils.display(holder.ivPic,
				CommonUtil.nullToEmpty(item.contentTitleImg) + "?h=300");
		return convertView;
	}

	/**
	 * Holds the three views bound per row; this adapter attaches no click handling to them.
	 */
	static class ViewHolder {
		public ImageView ivPic;
		public TextView bookname;
		public TextView author;

	}
}
