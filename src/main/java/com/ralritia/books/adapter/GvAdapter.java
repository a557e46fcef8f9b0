/*
 * Supplies the cells of the nested grid in CategoryAdapter rows, each cell showing a book's title
 * and cover. CategoryAdapter passes it at most three books per category. Its item positions are
 * the gridPosition values that CategoryAdapter's click handler looks up in the category's book
 * list. Views are recycled through a ViewHolder stored as the tag.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookCategoryData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class GvAdapter extends MyBaseAdapter<BookCategoryData.CategoryData.CategoryDetail> {
	private BitmapUtils utils;
	 
	public GvAdapter(Context context,List<BookCategoryData.CategoryData.CategoryDetail> models) {
		super(context, models);
	}
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// The holder is created before inflation but filled only once the view exists; both
			// ids name the same cell layout.
			convertView = setContentView(R.layout.category_gv,R.layout.category_gv);
			holder.category_tv_firstname = (TextView)convertView.findViewById(R.id.category_tv_firstname);
			holder.category_iv_first = (ImageView)convertView.findViewById(R.id.category_iv_first);
			
			convertView.setTag(holder);
		}else {
			holder =  (ViewHolder) convertView.getTag();
		}
		
		BookCategoryData.CategoryData.CategoryDetail item = models.get(position);
		// title is set as it is, without the nullToEmpty wrapper used for the image path.
		holder.category_tv_firstname.setText(item.title);
		
		// The cover is requested with "?h=300" appended, or as just "?h=300" when no path is set.
		utils.display(holder.category_iv_first,  CommonUtil.nullToEmpty(item.titleImg)+"?h=300");
		return convertView;
	}
 
	static class ViewHolder {	
		private TextView category_tv_firstname;
		private ImageView category_iv_first;
	}

}
