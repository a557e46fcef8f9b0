/*
 * Fills grid cells for the books of a category with cover, title, author and price. The first call
 * for a cell inflates its layout, finds its views, gives the price view a font loaded from assets
 * and stores the views in a ViewHolder tag; later calls only rebind text and image for the item at
 * the given position.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.application.MainApplication;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookCateGoryDetailData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class CateGoryDetailDataAdapter extends MyBaseAdapter<BookCateGoryDetailData.CateGoryDetailData> {

    private BitmapUtils utils;//display方法 图片加载

    public CateGoryDetailDataAdapter(Context context, List<BookCateGoryDetailData.CateGoryDetailData> models) {
        super(context, models);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new loader is built on every bind; the book background drawable stands in until the
        // cover loads.
        utils = new BitmapUtils(context);
        utils.configDefaultLoadingImage(R.drawable.common_book_background);
        if (convertView == null) {
            // The same layout is passed twice, so every cell uses details_category_gridview.
            convertView = setContentView(R.layout.details_category_gridview, R.layout.details_category_gridview);
            holder = new ViewHolder();
            holder.iv_categorydetail_pic = (ImageView) convertView.findViewById(R.id.iv_categorydetail_pic);
            holder.tv_categorydetail_title = (TextView) convertView.findViewById(R.id.tv_categorydetail_title);
            holder.tv_categorydetail_author = (TextView) convertView.findViewById(R.id.tv_categorydetail_author);
            holder.tv_categorydetail_price = (TextView) convertView.findViewById(R.id.tv_categorydetail_price);
            // The font is loaded only when a cell is inflated, so a recycled cell keeps the
            // typeface set here without loading the asset again.
            Typeface fontface = Typeface.createFromAsset(context.getAssets(),"fonts/times.ttf");
            holder.tv_categorydetail_price.setTypeface(fontface);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BookCateGoryDetailData.CateGoryDetailData item = models.get(position);
        holder.tv_categorydetail_title.setText(CommonUtil.nullToEmpty(item.title));
        // The "$" is added outside nullToEmpty, so it is shown even when the price text is
        // empty.
        holder.tv_categorydetail_price.setText("$"+CommonUtil.nullToEmpty(item.price));
        // The author text is the localized author label followed directly by the name, so an empty
        // name leaves just the label.
        holder.tv_categorydetail_author.setText(MainApplication.getContext().getString(R.string.author) + CommonUtil.nullToEmpty(item.author));
        // Here the query suffix is appended after nullToEmpty. The other adapters append it to
        // the raw URL before the call.
        utils.display(holder.iv_categorydetail_pic, CommonUtil.nullToEmpty(item.titleImg)+"?h=300");
        return convertView;
    }

    static class ViewHolder {
        public ImageView iv_categorydetail_pic;
        public TextView tv_categorydetail_title,tv_categorydetail_author;
        /**
         * Private but still reachable from the enclosing adapter, because Java lets an outer class
         * use its nested class's private members.
         */
        private TextView tv_categorydetail_price;
    }
}
