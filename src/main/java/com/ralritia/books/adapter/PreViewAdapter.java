/*
 * Shows book preview rows with title, author, price and cover; rows have no click action.
 * MyBaseAdapter supplies the context and the models list. Each row's views are cached in a
 * ViewHolder kept in the tag.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookDetailsData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class PreViewAdapter extends
MyBaseAdapter<BookDetailsData.DetailsData> {
	
	private BitmapUtils utils;

	public PreViewAdapter(Context context,
			List<BookDetailsData.DetailsData> models) {
		super(context, models);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new BitmapUtils is made on every bind and replaces the field; the book placeholder
		// shows while a cover loads.
		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);
		ViewHolder holder;
		if (convertView == null) {
			// The same layout is passed for both slots, so the result does not depend on which one
			// the base class picks.
			convertView = setContentView(R.layout.preview_item_layout, R.layout.preview_item_layout);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.preview_title);
			holder.author = (TextView) convertView.findViewById(R.id.preview_acthor);
			holder.price = (TextView) convertView.findViewById(R.id.preview_price);
			holder.titleImg = (ImageView) convertView.findViewById(R.id.preview_picture);
			// The holder is stored so recycled rows skip the lookups above.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final BookDetailsData.DetailsData item = models
				.get(position);
		holder.title.setText(CommonUtil.nullToEmpty(item.getTitle()));
		holder.author.setText(CommonUtil.nullToEmpty(item.getAuthor()));
		// The price is shown exactly as given, with no currency prefix.
		holder.price.setText(CommonUtil.nullToEmpty(item.getPrice()));
		// "?h=300" is appended to the URL before nullToEmpty is applied.
		utils.display(holder.titleImg,CommonUtil.nullToEmpty(item.getTitleImg()+"?h=300"));
		
		return convertView;
	}
	
	class ViewHolder{
		
		/**
		 * 書本的標題
		 */
		private TextView title;
		/**
		 * 書本的作者
		 */
		private TextView author;
		/**
		 * 書本的價格
		 */
		private TextView price;
		/**
		 * 書本的圖片
		 */
		private ImageView titleImg;
		
	}
}
