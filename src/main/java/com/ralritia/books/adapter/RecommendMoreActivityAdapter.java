/*
 * Fills the "recommend more" grid cells with cover, title, a fixed "Author." prefix plus the name,
 * and a "$" price; cells have no click action. MyBaseAdapter supplies the context and the models
 * list. Each cell's views are cached in a ViewHolder tag.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookStoreData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class RecommendMoreActivityAdapter extends
		MyBaseAdapter<BookStoreData.newReleaseData> {

	private BitmapUtils utils;

	public RecommendMoreActivityAdapter(Context context,
			List<BookStoreData.newReleaseData> models) {
		super(context, models);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new BitmapUtils is made on every bind and replaces the field.
		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);
		ViewHolder holder;
		if (convertView == null) {
			// The same layout is given twice, so every cell uses it whatever the base class picks.
			convertView = setContentView(R.layout.recommend_more_gridview,
					R.layout.recommend_more_gridview);
			holder = new ViewHolder();
			holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_item);
			holder.bookname = (TextView) convertView
					.findViewById(R.id.tv_item_bookname);
			holder.author = (TextView) convertView
					.findViewById(R.id.tv_item_author);
			holder.price = (TextView) convertView
					.findViewById(R.id.tv_item_price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final BookStoreData.newReleaseData item = models.get(position);
		holder.bookname.setText(CommonUtil.nullToEmpty(item.title));
		// The prefix is fixed English text rather than a string resource, so it is not localized.
		holder.author.setText("Author."+CommonUtil.nullToEmpty(item.author));
		// A null price shows as "$".
		holder.price.setText("$"+CommonUtil.nullToEmpty(item.price));
		utils.display(holder.ivPic,
				CommonUtil.nullToEmpty(item.titleImg) + "?h=300");
		return convertView;
	}

	/* 返回布局中对应每个图书的View */
	static class ViewHolder {
		/**书籍图片 */
		public ImageView ivPic;
		public TextView bookname;
		public TextView author;
		public TextView price;
	}
}
