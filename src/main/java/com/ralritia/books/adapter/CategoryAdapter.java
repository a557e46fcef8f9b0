/*
 * Binds each book category to a row that shows its name, its total count and, in a nested
 * GridView, up to three of its books through GvAdapter. getView reuses row views through a
 * ViewHolder kept in the view tag, then rebinds the data and listeners for the current position. A
 * click on the row header opens CategoryDetailActivity with the category id and name. A click on a
 * grid cell opens BooksDetailsActivity for that book. The jarlist field only holds the list handed
 * to the grid during the current call.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.activity.BooksDetailsActivity;
import com.ralritia.books.activity.CategoryDetailActivity;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookCategoryData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class CategoryAdapter extends MyBaseAdapter<BookCategoryData.CategoryData> {

	private BitmapUtils utils;
	/**
	 * Overwritten on every getView call with the current category's books, trimmed to at most
	 * three, so it carries no state from one row to the next.
	 */
	private List<BookCategoryData.CategoryData.CategoryDetail> jarlist;

	public CategoryAdapter(Context context,
			List<BookCategoryData.CategoryData> models) {
		super(context, models);

	}

	@Override
	public View getView(final int position, View v, ViewGroup arg2) {

		// A new BitmapUtils is built on each call with the book placeholder as its loading image;
		// this adapter does not display any image through it.
		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);
		final ViewHolder holder;
		if (v == null) {

			// Inflation happens only when the list has no view to recycle; which of the two
			// layouts is used is decided in MyBaseAdapter.
			v = setContentView(R.layout.category_item,R.layout.category_item_ar);
			holder = new ViewHolder();
			holder.relativeLayout1 = (RelativeLayout) v
					.findViewById(R.id.relativeLayout1);
			holder.category_name = (TextView) v
					.findViewById(R.id.category_name);
			holder.category_num = (TextView) v.findViewById(R.id.category_num);
			holder.gv = (GridView) v.findViewById(R.id.gv);
			holder.view_line = v.findViewById(R.id.view_line);
			holder.iviv = (ImageView) v.findViewById(R.id.iviv);
			v.setTag(holder);

		}
		else {
			holder = (ViewHolder) v.getTag();
		}

		final BookCategoryData.CategoryData item = models.get(position);
		final String totalCount = item.totalCount;
		holder.category_name.setText(CommonUtil.nullToEmpty(item.name));
		holder.category_num.setText(CommonUtil.nullToEmpty(totalCount));
		if (holder.gv != null) {
			jarlist = models.get(position).jay;
			if (jarlist != null && jarlist.size() > 0) {
				if (jarlist.size() > 3) {
					// subList keeps the grid to three cells, so a category with 5 books shows
					// books 0 to 2, while jay itself stays whole for the click handler.
					jarlist = jarlist.subList(0, 3);
				}
				holder.gv.setAdapter(new GvAdapter(context, jarlist));
			} else {
				// A recycled row drops the books of the category it showed before.
				holder.gv.setAdapter(null);
			}
			// A count of "0" hides the grid even when books are present, and a positive count
			// shows it again, which a recycled row needs after it was hidden.
			if (Integer.valueOf(totalCount) <= 0) {
				holder.gv.setVisibility(View.GONE);
			} else {
				holder.gv.setVisibility(View.VISIBLE);
			}

		}

		// Listeners are set on every bind, not only at inflation, so a recycled row captures the
		// current position instead of the one it was first built for.
		holder.relativeLayout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(context, CategoryDetailActivity.class);
				intent.putExtra("categoryId", models.get(position).categoryId);
				intent.putExtra("title", models.get(position).name);
				context.startActivity(intent);
			}
		});
		// Consuming ACTION_MOVE keeps the nested grid from acting on
		// drags, while down and up events still reach it for item clicks.
		holder.gv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (MotionEvent.ACTION_MOVE == event.getAction()) {
					return true;
				}
				return false;
			}
		});
		holder.gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int gridPosition,
					long id) {
				Intent intent = new Intent();
				intent.setClass(context, BooksDetailsActivity.class);
				// gridPosition is the position inside the grid, which never goes past the first three
				// items of jay.
				intent.putExtra("bookId", models.get(position).jay.get(gridPosition).contentId);
				context.startActivity(intent);
			}
		});
		return v;
	}

	static class ViewHolder {
		private RelativeLayout relativeLayout1;
		private TextView category_name;
		private TextView category_num;
		private GridView gv;
		private View view_line;
		private ImageView iviv;

	}
}
