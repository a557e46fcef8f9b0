package com.ralritia.books.bean;

import java.util.List;

/**
 * 折扣书列表 (getShopDiscountBooks.jspx)。totalCount is a String; callers parse it.
 */
public class BookDiscountedData {
	public String totalCount;
	public List<DiscountedData> items;
}
