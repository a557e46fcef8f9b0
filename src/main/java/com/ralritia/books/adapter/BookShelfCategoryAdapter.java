/*
 * Shows each bookshelf category as a row holding only its name. The name view is looked up once
 * per inflated row and kept in a Holder set as the row's tag, so recycled rows are only given new
 * text.
 */
package com.ralritia.books.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralritia.books.R;
import com.ralritia.books.base.MyBaseAdapter;
import com.ralritia.books.bean.BookShelfCategory;
import com.ralritia.books.utils.CommonUtil;

import java.util.List;

public class BookShelfCategoryAdapter extends MyBaseAdapter<BookShelfCategory.Category>{

    public BookShelfCategoryAdapter(Context context, List<BookShelfCategory.Category> models) {
        super(context, models);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
         Holder holder;
        if (view == null) {
            // setContentView receives the normal and the _ar layout and returns the row to use.
            view = setContentView(R.layout.bookshelf_category_item_layout,R.layout.bookshelf_category_item_layout_ar);
            holder = new Holder();
            holder.name = (TextView) view.findViewById(R.id.bookshelf_category_name);

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // getItem returns Object, so the row type is cast; a null category name is shown as empty
        // text.
        BookShelfCategory.Category data = (BookShelfCategory.Category) getItem(position);
        holder.name.setText(CommonUtil.nullToEmpty(data.getCatName()));

        return view;
    }
    /**
     * One per inflated row, reused through the view tag.
     */
    class Holder {
        TextView name;
    }
}
