/*
 * Binds store books to the cells of a horizontal list, showing cover, title, author, a date cut to
 * ten characters, a "$" price in a bundled font and a star rating. getView reuses cells through a
 * ViewHolder tag and marks as selected only the cell whose position equals selectIndex.
 * setSelectIndex only records the index, so a new selection appears when getView next binds the
 * cells.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookStoreData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class HorizontalListViewAdapter extends MyBaseAdapter<BookStoreData.ContentListData>
{

	public BitmapUtils utils;
	/**
	 * -1 matches no position, so no cell starts out selected.
	 */
	private int selectIndex = -1;

	public HorizontalListViewAdapter(Context context, List<BookStoreData.ContentListData> models)
	{
		super(context, models);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);
		ViewHolder holder = null;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = setContentView(R.layout.horizontallistview, R.layout.horizontallistview_ar);

			holder.iv_horizontal_pic = (ImageView) convertView.findViewById(R.id.iv_horizontal_pic);
			holder.horizontal_title = (TextView) convertView.findViewById(R.id.horizontal_title);
			holder.horizontail_author = (TextView) convertView.findViewById(R.id.horizontail_author);
			holder.horizontail_date = (TextView) convertView.findViewById(R.id.horizontail_date);
			holder.horizontail_price = (TextView) convertView.findViewById(R.id.horizontail_price);

			holder.rl_item_special = (RelativeLayout) convertView.findViewById(R.id.rl_item_special);
			holder.horizontal_ratingbar = (RatingBar) convertView.findViewById(R.id.horizontal_ratingbar);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// 根据当前position跟之前选中的 selectIndex设置状态
		if (position == selectIndex)
		{
			// Both branches are needed, because a recycled cell that was selected before must be
			// cleared.
			convertView.setSelected(true);
		}
		else
		{
			convertView.setSelected(false);
		}
		BookStoreData.ContentListData item = models.get(position);
		holder.horizontal_title.setText(CommonUtil.nullToEmpty(item.title));
		holder.horizontail_author.setText(CommonUtil.nullToEmpty(item.author));

		// Keeps at most the first 10 characters; a shorter or missing date is shown whole.
		String pubDate = CommonUtil.nullToEmpty(item.pubDate);
		String time = pubDate.substring(0, Math.min(10, pubDate.length()));
		holder.horizontail_date.setText(time);
		holder.horizontail_price.setText("$" + CommonUtil.nullToEmpty(item.price));
		// The font is loaded from the app's assets on each bind and applied only to the price.
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/times.ttf");
		holder.horizontail_price.setTypeface(tf);

		utils.display(holder.iv_horizontal_pic, CommonUtil.nullToEmpty(item.titleImg) + "?h=300");
		// score is passed straight to the rating bar, which fills its stars from that value.
		holder.horizontal_ratingbar.setRating(models.get(position).score);
		return convertView;
	}

	/**
	 * Takes any int; a value outside 0 to count-1 leaves every cell unselected.
	 */
	public void setSelectIndex(int i)
	{
		selectIndex = i;
	}

	private static class ViewHolder
	{
		private ImageView iv_horizontal_pic;
		private TextView horizontal_title;
		private TextView horizontail_author;
		private TextView horizontail_date;
		private TextView horizontail_price;
		private RelativeLayout rl_item_special;
		private RatingBar horizontal_ratingbar;
	}
}
