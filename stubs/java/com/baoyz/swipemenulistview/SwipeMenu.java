/*
 * Stand-in for SwipeMenuListView's com.baoyz.swipemenulistview.SwipeMenu (the library is served
 * by no registry): the items of one row's menu, in the order they were added.
 */
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
	final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}
}
