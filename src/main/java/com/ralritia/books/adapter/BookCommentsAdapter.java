/*
 * Binds each book comment to a list row showing the commenter's picture, name, comment text and
 * date. The first call for a row builds it from the two layouts passed to setContentView and keeps
 * its views in a ViewHolder set as the row's tag, so recycled rows skip the findViewById lookups
 * and are only filled with the new item.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookCommentsData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class BookCommentsAdapter extends MyBaseAdapter<BookCommentsData.CommentsData> {
    public BitmapUtils utils;

    public BookCommentsAdapter(Context context, List<BookCommentsData.CommentsData> models) {
        super(context, models);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new BitmapUtils replaces the public field on every bind, and the head-portrait
        // drawable is shown until the picture has loaded.
        utils = new BitmapUtils(context);
        utils.configDefaultLoadingImage(R.drawable.common_headportrait);
        if (convertView == null) {
            convertView = setContentView(R.layout.comments_listview,R.layout.comments_listview_ar);
            holder = new ViewHolder();
            holder.userpic = (ImageView) convertView.findViewById(R.id.iv_comments_pic);
            holder.username = (TextView) convertView.findViewById(R.id.tv_comments_username);
            holder.commentText = (TextView) convertView.findViewById(R.id.tv_commentText);
            holder.commentTime = (TextView) convertView.findViewById(R.id.tv_commentTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only the text and image are rebound here, so every row, new or recycled, shows the item
        // at this position.
        BookCommentsData.CommentsData item = models.get(position);
        holder.username.setText(CommonUtil.nullToEmpty(item.username));
        holder.commentText.setText(CommonUtil.nullToEmpty(item.commentText));
        // Keeps only the first ten characters of the stored time, so commentTime must be non-null
        // and at least ten characters long or substring throws.
        String time = item.commentTime.substring(0,10);
        holder.commentTime.setText(CommonUtil.nullToEmpty(time));
        utils.display(holder.userpic, CommonUtil.nullToEmpty(item.usernameImg+"?h=300"));
        return convertView;
    }

    /**
     * Static so it holds no reference to the adapter; one instance lives as the tag of each
     * inflated row.
     */
    static class ViewHolder {
        public ImageView userpic;
        public TextView username, commentText,commentTime;
    }
}
