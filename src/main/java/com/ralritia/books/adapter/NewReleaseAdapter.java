/*
 * Fills the new-release grid cells with cover, title, localized "author" label plus name, and "$"
 * price, and tapping a cell opens the book detail screen with the item's ID. MyBaseAdapter
 * supplies the context, the models list and the choice between the default and "_ar" layouts. The
 * price text is given a Times typeface from assets when a cell is first inflated, and the cell's
 * views are kept in a ViewHolder tag for reuse.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.activity.BooksDetailsActivity;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookStoreData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class NewReleaseAdapter extends MyBaseAdapter<BookStoreData.newReleaseData> {
	
	private BitmapUtils utils;
	public NewReleaseAdapter(Context context,
			List<BookStoreData.newReleaseData> models) {
		super(context, models);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new BitmapUtils is made on every bind and replaces the field.
		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);
		ViewHolder holder;
		if(convertView ==null){
			// The base class chooses the default or "_ar" grid cell layout.
			convertView = setContentView(R.layout.contentl_gridview , R.layout.contentl_gridview_ar);
			holder = new ViewHolder();
			holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_item);
			holder.bookname = (TextView) convertView.findViewById(R.id.tv_item_bookname);
			holder.author = (TextView) convertView.findViewById(R.id.tv_item_author);
			holder.flag_bookfree = (TextView) convertView.findViewById(R.id.flag_bookfree);
			holder.price = (TextView) convertView.findViewById(R.id.tv_item_price);
			holder.newrelease_detail = (LinearLayout) convertView.findViewById(R.id.newrelease_detail);
			// Same id as price above, so price and tv_item_price point at the same TextView and
			// the typeface reaches the "$" price text.
			holder.tv_item_price = (TextView)convertView.findViewById(R.id.tv_item_price);
			//更改价格字体 修改字体
			Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/times.ttf");
			holder.tv_item_price.setTypeface(face);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		final BookStoreData.newReleaseData item = models.get(position);
		holder.bookname.setText(CommonUtil.nullToEmpty(item.title));
		// A localized label is put before the author name, e.g. label plus "Smith".
		String str = context.getString(R.string.author);
		holder.author.setText(str+CommonUtil.nullToEmpty(item.author));
		// A null price still shows as "$".
		holder.price.setText("$"+CommonUtil.nullToEmpty(item.price));
		utils.display(holder.ivPic,CommonUtil.nullToEmpty(item.titleImg)+"?h=300");
		
		//点击进入书籍详细信息页面
		holder.newrelease_detail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,BooksDetailsActivity.class);
				// Lets startActivity run from a context that may not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("bookId", item.ID);
				context.startActivity(intent);
			}
		});
		
		
		return convertView;
	}
	
	/*返回布局中对应每个书籍的VIEW */
	static class ViewHolder{
		/**书籍图片 */
		public ImageView ivPic;
		/**书籍名称 */
		public TextView bookname;
		/**作者 */
		public TextView author;
		/**免费 */
		public TextView flag_bookfree;
		/**价格 */
		public TextView price;
		/**详情*/
		public LinearLayout newrelease_detail;
		/**自定义修改字体*/
		public TextView tv_item_price;
	}
}
