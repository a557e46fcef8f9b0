/*
 * Lists the user's wish-list books with title, author and cover, and tapping a row opens that
 * book's detail screen. It builds on MyBaseAdapter for the context, the list and the choice of
 * layout. New rows are inflated from the default or "_ar" wish-list layout, and their views are
 * cached in a Holder kept in the tag.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.activity.BooksDetailsActivity;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookMyWishListData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class MyWishListAdapter extends
		MyBaseAdapter<BookMyWishListData.MyWishListData> {
	
	private BitmapUtils utils;
	
	public MyWishListAdapter(Context context,
			List<BookMyWishListData.MyWishListData> models) {
		super(context, models);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new BitmapUtils is made on every bind and overwrites the field; its placeholder shows
		// until the cover loads.
		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);
		Holder holder;
		if (convertView == null) {
			// The base class picks between the default and "_ar" layouts.
			convertView = setContentView(R.layout.my_wishlist_item_layout, R.layout.my_wishlist_item_layout_ar);
			holder = new Holder();
			holder.commentaries_title = (TextView) convertView.findViewById(R.id.commentaries_title);
			holder.commentaries_author = (TextView) convertView.findViewById(R.id.commentaries_author);
			holder.commentaries_picture = (ImageView) convertView.findViewById(R.id.commentaries_picture);
			holder.mywishlist_detail = (RelativeLayout) convertView.findViewById(R.id.mywishlist_detail);
			// The holder is kept so recycled rows reuse these lookups.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Final because the click listener captures it to read the content id.
		final BookMyWishListData.MyWishListData data =  models.get(position);
		holder.commentaries_title.setText(CommonUtil.nullToEmpty(data.getContentTitle()));
		holder.commentaries_author.setText(CommonUtil.nullToEmpty(data.getContentAuthor()));
		// "?h=300" is appended to the image URL before nullToEmpty is applied.
		utils.display(holder.commentaries_picture,CommonUtil.nullToEmpty(data.getContentTitleImg()+"?h=300"));
		
		//点击进入书籍详细信息页面
		holder.mywishlist_detail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(context,BooksDetailsActivity.class);
				// Lets startActivity work from a context that may not be an Activity.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.putExtra("bookId", data.getContentId());
				context.startActivity(it);
			}
		});
		
		return convertView;
	}

	class Holder{
		/**
		 * 书本的标题
		 */
		private TextView commentaries_title;
		/**
		 * 书本的作者
		 */
		private TextView commentaries_author;
		/**
		 * 书本的图片
		 */
		private ImageView commentaries_picture;
		/**
		 * 详情
		 */
		private RelativeLayout mywishlist_detail;
	}

}
