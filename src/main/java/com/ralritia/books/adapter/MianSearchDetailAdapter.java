/*
 * Shows a list of book search results, one row per entry of the list given at construction. Each
 * row shows the title with the search key painted red, plus author, "$" price, a date cut to 10
 * characters and a cover image, and tapping the row opens the book detail screen. New rows pick
 * between two layouts from a stored "_site_key" setting. Recycled rows keep their looked-up views
 * in a ViewHolder stored as the view's tag, and one BitmapUtils loads every cover.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.activity.BooksDetailsActivity;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.bean.BookSearchData;
import com.ralritia.books.utils.CommonUtil;
import com.ralritia.books.utils.SharePrefUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class MianSearchDetailAdapter extends BaseAdapter {
	Context context;
	private List<BookSearchData.SearchData> data;
	private BitmapUtils utils;
	
	/**
	 * Text painted red in each title: String.replace matches it exactly, case-sensitively, at
	 * every place it occurs.
	 */
	private String findKey;

	public MianSearchDetailAdapter(Context context,
			List<BookSearchData.SearchData> data,String findKey) {
		this.context = context;
		this.data = data;
		this.findKey = findKey;
		// Built once per adapter and shared by all rows; the placeholder drawable shows until a
		// cover image arrives.
		utils = new BitmapUtils(context);
		utils.configDefaultLoadingImage(R.drawable.common_book_background);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are not used here, so every position reports 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The layout is chosen only when a row is first inflated, so a recycled row keeps its
		// first layout even if "_site_key" has changed since.
		if (convertView == null) {
			//读取配置文件 如果是阿拉伯就调用阿拉伯的布局
			String _site_key= SharePrefUtil.getString(MainApplication.getContext(), "_site_key", "");
			if(_site_key.equals("5")){
				convertView = View.inflate(context, R.layout.search_item_layout_ar, null);
			}else{
				convertView = View.inflate(context, R.layout.search_item_layout, null);
			}

			holder = new ViewHolder();

			holder.titleImg = (ImageView) convertView
					.findViewById(R.id.search_image);
			holder.author = (TextView) convertView
					.findViewById(R.id.search_author_content);
			holder.title = (TextView) convertView
					.findViewById(R.id.search_title);
			holder.pubDate = (TextView) convertView
					.findViewById(R.id.search_date_content);
			holder.price = (TextView) convertView
					.findViewById(R.id.search_price);
			
			holder.searchdetail_detail = (RelativeLayout) convertView
					.findViewById(R.id.searchdetail_detail);

			// The holder rides on the view's tag, so recycled rows skip the findViewById lookups
			// below.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final BookSearchData.SearchData item = (BookSearchData.SearchData) getItem(position);

		holder.author.setText(CommonUtil.nullToEmpty(item.getAuthor()));
		
		//搜索颜色为红色
		String oldname  = item.getTitle();
		// Example: title "Java Basics" with findKey "Java" becomes "<font color='red'>Java</font>
		// Basics", and Html.fromHtml turns the tag into a red span; any other markup in the title
		// is parsed too.
		String hotkey = "<font color='red'>"+findKey+"</font>";
		String hotname = oldname.replace(findKey, hotkey);
		Spanned fromHtmlhotName = Html.fromHtml(hotname);
		holder.title.setText(fromHtmlhotName);
		
		// A null price still shows as "$".
		holder.price.setText("$"+CommonUtil.nullToEmpty(item.getPrice()));
		// Keeps at most the first 10 characters; a shorter or missing date is shown whole.
		String pubDate = CommonUtil.nullToEmpty(item.getPubDate());
		String sub = pubDate.substring(0, Math.min(10, pubDate.length()));
		holder.pubDate.setText(CommonUtil.nullToEmpty(sub));
		// "?h=300" is added to every cover URL, so a null titleImg yields just "?h=300".
		utils.display(holder.titleImg,CommonUtil.nullToEmpty(item.titleImg)+"?h=300");
		
		//点击进入书籍详细信息页面
		holder.searchdetail_detail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(context,BooksDetailsActivity.class);
				// Needed because startActivity is called on a plain Context, which may not be an
				// Activity.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.putExtra("bookId", item.getContentId());
				context.startActivity(it);
			}
		});

		return convertView;
	}

	class ViewHolder {

		/**
		 * 书本的作者
		 */
		private TextView author;
		/**
		 * 书本的价格
		 */
		private TextView price;
		/**
		 * 书本的出版日期
		 */
		private TextView pubDate;
		/**
		 * 书本的标题
		 */
		private TextView title;
		/**
		 * 书本的图片
		 */
		private ImageView titleImg;
		/**
		 * 详情
		 */
		private RelativeLayout searchdetail_detail;
		
	}
}
