/*
 * Fills one list row per discounted book with its cover, title, author, discount price and
 * struck-through original price. getView inflates a row only when no recycled view is given and
 * caches the child views in a ViewHolder stored as the view tag; otherwise it takes the holder
 * back from the tag. Binding then reads the item at that position through its getters, and no
 * listeners are set.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.DiscountedData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class DiscountedDataAdapter extends MyBaseAdapter<DiscountedData> {

	private BitmapUtils utils;

	public DiscountedDataAdapter(Context context, List<DiscountedData> models) {
		super(context, models);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);
		ViewHolder holder;
		if (convertView == null) {
			// Both layout ids are the same, so every locale gets this one layout.
			convertView = setContentView(R.layout.discountedadapter,
					R.layout.discountedadapter);
			holder = new ViewHolder();
			holder.contentTitleImg = (ImageView) convertView
					.findViewById(R.id.iv_discounted_item);
			holder.contentAuthor = (TextView) convertView
					.findViewById(R.id.tv_discounted_author);
			holder.contentTitle = (TextView) convertView
					.findViewById(R.id.tv_discounted_bookname);
			holder.contentDiscountPrice = (TextView) convertView
					.findViewById(R.id.tv_discounted_newprice);
			holder.contentPrice = (TextView) convertView
					.findViewById(R.id.tv_discounted_oldprice);
			holder.discounted_item_ll = (LinearLayout) convertView
					.findViewById(R.id.discounted_item_ll);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DiscountedData item = models.get(position);
		holder.contentTitle.setText(CommonUtil.nullToEmpty(item
				.getContentTitle()));
		// Prices are shown as given with a "$" prefix; a null price shows as "$" alone.
		holder.contentDiscountPrice.setText("$"
				+ CommonUtil.nullToEmpty(item.getContentDiscountPrice()));
		// The localized author label is put in front, so a missing author leaves just the label.
		String str = context.getString(R.string.author);
		holder.contentAuthor
				.setText(str
						+ CommonUtil.nullToEmpty(item.getContentAuthor()));
		holder.contentPrice.setText("$"
				+ CommonUtil.nullToEmpty(item.getContentPrice()));
		// The original price gets a strike-through line, which marks it as the old price next to
		// the discount price.
		holder.contentPrice.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG);
		// The suffix is joined before nullToEmpty runs, so a null image path is requested as
		// "null?h=300".
		utils.display(holder.contentTitleImg,
				CommonUtil.nullToEmpty(item.getContentTitleImg() + "?h=300"));
		return convertView;
	}

	static class ViewHolder {
		public ImageView contentTitleImg;
		private TextView contentAuthor;
		public TextView contentTitle;
		public TextView contentDiscountPrice;
		public TextView contentPrice;
		public LinearLayout discounted_item_ll;

	}
}
