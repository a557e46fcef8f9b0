/*
 * Lists the user's comments, one row per comment, showing comment text, comment date, book title,
 * author and cover, and tapping a row opens that book's detail screen. The context, the comment
 * list and the setContentView helper come from MyBaseAdapter. setContentView gets both the default
 * layout and its "_ar" variant. Rows are recycled through a Holder kept in the view's tag.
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
import com.ralritia.books.bean.BookCommentariesData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class MyCommentariesAdapter extends
MyBaseAdapter<BookCommentariesData.CommentariesData> {
	
	private BitmapUtils utils;
	
	public MyCommentariesAdapter(Context context,
			List<BookCommentariesData.CommentariesData> models) {
		super(context, models);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new BitmapUtils is built on every bind and replaces the field, so the field only holds
		// the one from the latest call; each one uses the book placeholder while loading.
		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);
		Holder holder;
		if (convertView == null) {
			// Both the default layout and its "_ar" variant are passed; the base class decides
			// which one is inflated.
			convertView = setContentView(R.layout.my_commentaries_item_layout, R.layout.my_commentaries_item_layout_ar);
			holder = new Holder();
			holder.commentText = (TextView) convertView.findViewById(R.id.commentaries_assess);
			holder.commentTime = (TextView) convertView.findViewById(R.id.commentaries_date);
			holder.title = (TextView) convertView.findViewById(R.id.commentaries_title);
			holder.author = (TextView) convertView.findViewById(R.id.commentaries_author);
			holder.titleImg = (ImageView) convertView.findViewById(R.id.commentaries_picture);
			holder.myCommentaries_detail = (RelativeLayout) convertView.findViewById(R.id.myCommentaries_detail);
			// Storing the holder lets a recycled row skip the lookups above.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Final so the click listener below can read this row's content id.
		final BookCommentariesData.CommentariesData data = models
				.get(position);
		holder.commentText.setText(CommonUtil.nullToEmpty(data.getCommentText()));
		holder.author.setText(CommonUtil.nullToEmpty(data.getAuthor()));
		holder.title.setText(CommonUtil.nullToEmpty(data.getTitle()));
		
		// Keeps the first 10 characters of the comment time; a shorter or missing time shows as it is.
		String time = CommonUtil.nullToEmpty(data.getCommentTime());
		time = time.substring(0, Math.min(10, time.length()));
		holder.commentTime.setText(CommonUtil.nullToEmpty(time));
		// The "?h=300" suffix is added to the image URL before nullToEmpty is applied.
		utils.display(holder.titleImg,CommonUtil.nullToEmpty(data.getTitleImg()+"?h=300"));
		
		//点击进入书籍详细信息页面
		holder.myCommentaries_detail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(context,BooksDetailsActivity.class);
				// Required when starting an activity from a context that may not be an Activity.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.putExtra("bookId", data.getContentId());
				context.startActivity(it);
			}
		});
		return convertView;
	}

	/**
	 * Of these fields, getView fills only commentText, commentTime, title, author, titleImg and
	 * myCommentaries_detail.
	 */
	class Holder{
		/**
		 * 书本的价格
		 */
		public TextView price;
		/**
		 * 书本的作者
		 */
		public TextView author;
		/**
		 * 书本的标题
		 */
		public TextView title;
		public TextView IP;
		/**
		 * 书本的的评论ID
		 */
		public TextView commentId;
		public TextView contentId;
		/**
		 * commentText
		 */
		public TextView commentText;
		/**
		 * commentCount
		 */
		public TextView commentCount;
		/**
		 * commentTime
		 */
		public TextView commentTime;
		/**
		 *  图片
		 */
		public ImageView titleImg;
		/**
		 * 详情
		 */
		public RelativeLayout myCommentaries_detail;
	}

}
