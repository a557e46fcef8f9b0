/*
 * Binds a list of content items, each row showing a cover, title, author, the first ten characters
 * of the publication date and a dollar price drawn in a Times face from assets. One row can be
 * drawn as selected: setSelectIndex stores a position that getView compares on each bind. Tapping
 * a row's item layout starts BooksDetailsActivity with the item's ID as the bookId extra.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.activity.BooksDetailsActivity;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookStoreData.ContentListData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class SpecialMoreActivityAdapter extends
		MyBaseAdapter<ContentListData> {
	/**
	 * -1 matches no position, so no row is selected until setSelectIndex is called.
	 */
	private int selectIndex = -1;
	/**
	 * Public, and replaced by a new instance on every getView call.
	 */
	public BitmapUtils utils;

	public SpecialMoreActivityAdapter(Context context,
			List<ContentListData> models) {
		super(context, models);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = setContentView(R.layout.horizontallistviewmore, R.layout.horizontallistviewmore_ar);
			holder.iv_horizontal_pic = (ImageView) convertView
					.findViewById(R.id.iv_horizontal_pic);
			holder.horizontal_title = (TextView) convertView
					.findViewById(R.id.horizontal_title);
			holder.horizontail_author = (TextView) convertView
					.findViewById(R.id.horizontail_author);
			holder.horizontail_date = (TextView) convertView
					.findViewById(R.id.horizontail_date);
			holder.horizontail_price = (TextView) convertView
					.findViewById(R.id.horizontail_price);
			holder.ll_item = (LinearLayout) convertView
					.findViewById(R.id.ll_item);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Selection is set on every bind in both directions, because a recycled view keeps the
		// selected state of the row it showed before.
		if (position == selectIndex)
			convertView.setSelected(true);
		else
			convertView.setSelected(false);
		// Declared final so the click listener below can capture it.
		final ContentListData item = models.get(position);
		holder.horizontal_title.setText(CommonUtil.nullToEmpty(item.title));
		holder.horizontail_author
				.setText(CommonUtil.nullToEmpty(item.author));
		String pubDate = CommonUtil.nullToEmpty(item.pubDate);
		// Keeps at most the first ten characters, and Math.min avoids an exception on shorter
		// strings: a 7-character value is shown whole, a 25-character one is cut to 10.
		String time = pubDate.substring(0, Math.min(10, pubDate.length()));
		holder.horizontail_date.setText(CommonUtil.nullToEmpty(time));
		holder.horizontail_price.setText("$"
				+ CommonUtil.nullToEmpty(item.price));
		// The typeface is loaded from the asset file again on every bind.
		Typeface timefaces = Typeface.createFromAsset(context
				.getAssets(), "fonts/times.ttf");
		holder.horizontail_price.setTypeface(timefaces);
		// The ?h=300 query is appended outside the nullToEmpty call.
		utils.display(holder.iv_horizontal_pic,
				CommonUtil.nullToEmpty(item.titleImg) + "?h=300");

		// A new listener per bind captures this row's item, so a recycled row opens the book it
		// currently shows.
		holder.ll_item.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						BooksDetailsActivity.class);
				// The NEW_TASK flag lets startActivity succeed when context is not an Activity,
				// such as an application context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("bookId", item.ID);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Stored in the view's tag so the row's views are looked up only when the row is inflated.
	 */
	private static class ViewHolder {
		private ImageView iv_horizontal_pic;
		private TextView horizontal_title;
		private TextView horizontail_author;
		private TextView horizontail_date;
		private TextView horizontail_price;
		private LinearLayout ll_item;
	}

	/**
	 * Only stores the index; rows already drawn change their selected state only when getView
	 * binds them again.
	 */
	public void setSelectIndex(final int position) {
		this.selectIndex = position;
	}
}
