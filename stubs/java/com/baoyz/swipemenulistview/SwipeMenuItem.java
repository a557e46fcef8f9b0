/*
 * Stand-in for SwipeMenuListView's com.baoyz.swipemenulistview.SwipeMenuItem (the library is
 * served by no registry): one menu button, shown as an image of the given width on the given
 * background.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SwipeMenuItem {
	private final Context mContext;
	private Drawable mBackground;
	private int mWidth;
	private int mIcon;

	public SwipeMenuItem(Context context) {
		mContext = context;
	}

	public void setBackground(Drawable background) {
		mBackground = background;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setIcon(int resId) {
		mIcon = resId;
	}

	ImageView createView() {
		ImageView view = new ImageView(mContext);
		view.setScaleType(ImageView.ScaleType.CENTER);
		view.setBackground(mBackground);
		if (mIcon != 0) view.setImageResource(mIcon);
		view.setLayoutParams(new LinearLayout.LayoutParams(mWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		return view;
	}
}
