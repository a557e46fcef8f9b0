/*
 * Binds shopping-cart entries to rows showing count, price in a bundled font, title, author and
 * cover image. On a fresh row it reads the "_site_key" preference and inflates one of two detail
 * layouts, then builds the row through setContentView and caches its views in a Holder tag.
 * Recycled rows skip all of that and only rebind. No click handling is attached to the count
 * buttons here.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookShoppingCartData;
import com.ralritia.books.utils.CommonUtil;
import com.ralritia.books.utils.SharePrefUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class InformationAdapter extends MyBaseAdapter<BookShoppingCartData.ShoppingCartData>
{

	private BitmapUtils utils;

	public InformationAdapter(Context context, List<BookShoppingCartData.ShoppingCartData> models)
	{
		super(context, models);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{

		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);
		Holder h;
		if (v == null)
		{
			// The key defaults to an empty string, so a missing preference takes the else branch.
			String _site_key = SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");

			if (_site_key.equals("5"))// 阿1拉伯
			{
				LayoutInflater.from(context).inflate(R.layout.information_item_layout_detail_ar, null);
			}
			else
			{
				LayoutInflater.from(context).inflate(R.layout.information_item_layout_detail, null);
			}
			// The view returned here becomes the row; which layout of the pair it uses is decided
			// in MyBaseAdapter.
			v = setContentView(R.layout.information_item_layout_detail, R.layout.information_item_layout_detail_ar);

			h = new Holder();
			h.count = (TextView) v.findViewById(R.id.shopping_count);
			h.price = (TextView) v.findViewById(R.id.item_account_newprice);
			h.priceTotal = (TextView) v.findViewById(R.id.item_account_oldprice);
			h.title = (TextView) v.findViewById(R.id.item_account_title);
			h.author = (TextView) v.findViewById(R.id.item_account_author);
			h.titleImg = (ImageView) v.findViewById(R.id.item_account_picture);
			h.shopping_count_down = (ImageView) v.findViewById(R.id.shopping_count_down);
			h.shopping_count_up = (ImageView) v.findViewById(R.id.shopping_count_up);
			v.setTag(h);
		}
		else
		{
			h = (Holder) v.getTag();
		}
		BookShoppingCartData.ShoppingCartData item = models.get(position);
		// Joining the count with "" turns the number into text, so a count of 2 shows as "2".
		h.count.setText(CommonUtil.nullToEmpty(item.getCount() + ""));
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/times.ttf");
		h.price.setTypeface(tf);
		// The price is likewise joined with "" and given a "$" prefix, so a price of 4.5 shows as
		// "$4.5".
		h.price.setText("$" + CommonUtil.nullToEmpty(item.getPrice()+""));
		h.title.setText(CommonUtil.nullToEmpty(item.getTitle()));
		h.author.setText(CommonUtil.nullToEmpty(item.getAuthor()));
		// The suffix is joined inside the nullToEmpty call, so a null image path becomes
		// "null?h=300".
		utils.display(h.titleImg, CommonUtil.nullToEmpty(item.getTitleImg() + "?h=300"));
		return v;
	}

	/**
	 * Unlike the holders in the other adapters, this is a public non-static inner class, so each
	 * instance keeps a reference to its adapter and its fields are visible outside it.
	 */
	public class Holder
	{

		public TextView count;
		public TextView price;
		public TextView priceTotal;
		public TextView title;
		public TextView author;
		public ImageView titleImg;
		public TextView shopping_count;
		public ImageView shopping_count_down;
		public ImageView shopping_count_up;
	}

}
