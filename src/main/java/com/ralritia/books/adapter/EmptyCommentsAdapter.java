/*
 * Binds each comment to a row with the user's avatar, name and text and the first ten characters
 * of its time, reusing row views through a ViewHolder kept in the view tag. After binding, the row
 * view is set to GONE, so the list keeps its item count while showing none of the rows.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.Comments;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class EmptyCommentsAdapter extends MyBaseAdapter<Comments> {

	private BitmapUtils utils;

	public EmptyCommentsAdapter(Context context, List<Comments> models) {
		super(context, models);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		utils = new BitmapUtils(context);
		// The placeholder here is the head-portrait image, because the picture loaded is the
		// commenter's avatar.
		utils.configDefaultLoadingImage(R.drawable.common_headportrait);
		ViewHolder holder;
		if (convertView == null) {
			// Inflated only for a fresh row; a reused view already holds its ViewHolder in the
			// tag.
			convertView = setContentView(R.layout.comments_listview,R.layout.comments_listview_ar);
			holder = new ViewHolder();
			holder.userpic = (ImageView) convertView
					.findViewById(R.id.iv_comments_pic);
			holder.username = (TextView) convertView
					.findViewById(R.id.tv_comments_username);
			holder.commentText = (TextView) convertView
					.findViewById(R.id.tv_commentText);
			holder.commentTime = (TextView) convertView
					.findViewById(R.id.tv_commentTime);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Comments item = models.get(position);
		holder.username.setText(CommonUtil.nullToEmpty(item.username));
		holder.commentText.setText(CommonUtil.nullToEmpty(item.commentText));
		String time = CommonUtil.nullToEmpty(item.commentTime).substring(0, 10);
		holder.commentTime.setText(time);
		// nullToEmpty wraps only the path, so every avatar request carries "?h=300".
		utils.display(holder.userpic, CommonUtil.nullToEmpty(item.usernameImg)+"?h=300" );
		// rows of this adapter are always hidden
		convertView.setVisibility(View.GONE);
		return convertView;
	}

	static class ViewHolder {
		public ImageView userpic;
		public TextView username;
		public TextView commentText;
		public TextView commentTime;

	}

}
