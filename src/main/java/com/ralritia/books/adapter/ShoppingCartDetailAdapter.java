/*
 * Fills each cart row with the item's count, prices, title, author and cover image, and lets the
 * row's plus and minus images change that item's count. A tap parses the item's current count into
 * the shared number field, steps it, writes it back to the item, and posts message 1 so the
 * handler sets the new value on that row's count text. Rows are recycled through a Holder kept in
 * the view's tag. Each bind attaches fresh listeners that carry the current item and its count
 * view.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookShoppingCartData.ShoppingCartData;
import com.ralritia.books.utils.CommonUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * Binds cart rows. The plus and minus buttons step the tapped row's own count, through number.
 */
public class ShoppingCartDetailAdapter extends
        MyBaseAdapter<ShoppingCartData>  {
    /**
     * Replaced with a new, freshly configured instance on every getView call.
     */
    private BitmapUtils utils;
    /**
     * Shared by the listeners of every row; it holds whatever count the latest tap computed, and
     * message 2 in the handler reads it.
     */
    private int number = 0;

    /**
     * The quantity text is updated through this handler, not directly from the click. Message 1
     * writes arg1 to the TextView in obj. Message 2 writes to the holder field, which points at
     * the row most recently bound by getView.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                ((TextView) msg.obj).setText(String.valueOf(msg.arg1));
            } else if (msg.what == 2) {
                holder.shopping_count.setText(String.valueOf(number));
            }
        }
    };

    public ShoppingCartDetailAdapter(Context context,
            List<ShoppingCartData> models) {
        super(context, models);
    }

    /**
     * Reassigned on each getView to the row just bound, so after scrolling it refers to the last
     * row drawn rather than to any tapped row; the click listeners are given their own TextView
     * instead.
     */
    Holder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        utils = new BitmapUtils(context);
        utils.configDefaultLoadingImage(R.drawable.common_book_background);
        // A new row is inflated and its views are looked up once; a recycled row gets back the
        // Holder stored in its tag.
        if (convertView == null) {
            convertView = setContentView(R.layout.shopping_item_layout_detail, R.layout.shopping_item_layout_detail_ar);
            holder = new Holder();
            // count and shopping_count are both looked up from R.id.shopping_count, so they hold
            // the same view, and the text set from the item below is what a button tap later
            // overwrites.
            holder.count = (TextView) convertView.findViewById(R.id.shopping_count);
            holder.price = (TextView) convertView
                    .findViewById(R.id.item_account_newprice);
            holder.priceTotal = (TextView) convertView
                    .findViewById(R.id.item_account_oldprice);
            holder.title = (TextView) convertView
                    .findViewById(R.id.item_account_title);
            holder.author = (TextView) convertView
                    .findViewById(R.id.item_account_author);
            holder.titleImg = (ImageView) convertView
                    .findViewById(R.id.item_account_picture);
            holder.shopping_count_down = (ImageView) convertView
                    .findViewById(R.id.shopping_count_down);
            holder.shopping_count_up = (ImageView) convertView
                    .findViewById(R.id.shopping_count_up);
            holder.shopping_count = (TextView) convertView
                    .findViewById(R.id.shopping_count);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ShoppingCartData item = models.get(position);
        holder.count.setText(CommonUtil.nullToEmpty(item.getCount()));
        holder.price.setText("$" + CommonUtil.nullToEmpty(item.getPrice()));
        holder.priceTotal.setText("$" + CommonUtil.nullToEmpty(item.getPriceTotal()));
        // Draws the old total struck through; setFlags sets the paint's whole flag set to this one
        // flag.
        holder.priceTotal.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        holder.title.setText(CommonUtil.nullToEmpty(item.getTitle()));
        holder.author.setText(CommonUtil.nullToEmpty(item.getAuthor()));
        // Here ?h=300 is appended before the value goes through nullToEmpty, so the suffix is
        // part of the checked string.
        utils.display(holder.titleImg,
                CommonUtil.nullToEmpty(item.getTitleImg() + "?h=300"));
        // New listeners on every bind capture this position's item and count view, so a recycled
        // row never changes the item it showed before.
        holder.shopping_count_down
                .setOnClickListener(new ImageViewClickListener(item, holder.shopping_count));
        holder.shopping_count_up
                .setOnClickListener(new ImageViewClickListener(item, holder.shopping_count));
        return convertView;
    }

    /**
     * Caches a row's views so that findViewById runs only when a row is inflated.
     */
    public class Holder {

        public TextView count;
        public TextView author;
        public ImageView titleImg;
        public TextView title;
        public TextView priceTotal;
        public TextView price;
        public TextView shopping_count;
        public ImageView shopping_count_down;
        public ImageView shopping_count_up;
    }

    /**
     * Handles both buttons of one row, telling them apart by the clicked view's id, and keeps the
     * item and count view it was built with.
     */
    private final class ImageViewClickListener implements View.OnClickListener {
        private final ShoppingCartData item;
        private final TextView count;

        ImageViewClickListener(ShoppingCartData item, TextView count) {
            this.item = item;
            this.count = count;
        }

        @Override
        public void onClick(View v) {
            // parseInt throws NumberFormatException when the stored count is null or not a whole
            // number.
            number = Integer.parseInt(item.getCount()); // the tapped row's own count
            if (v.getId() == R.id.shopping_count_down) {
                // The count never goes below 1: at 1 a minus tap does nothing, while at 3 it
                // becomes 2 and 2 is posted as arg1.
                if (number > 1) {
                    number--;
                    // The model is updated before the message is posted, so a later rebind or tap
                    // reads the new count.
                    item.setCount(String.valueOf(number));
                    handler.obtainMessage(1, number, 0, count).sendToTarget();
                }
            } else if (v.getId() == R.id.shopping_count_up) {
                // No upper limit is applied here; a count of 5 becomes 6 and 6 is posted.
                number++;
                item.setCount(String.valueOf(number));
                handler.obtainMessage(1, number, 0, count).sendToTarget();
            }

        }
    }

}
