package com.ralritia.books.bean;

import java.util.List;

/**
 * 畅销书列表。totalCount is a String; callers parse it.
 */
public class TopSellerData {
	public String totalCount;
	public List<TopData> contentList;

	public class TopData {
		public String contentId;
		public String title;
		public String author;
		public String price;
		public String titleImg;
	}
}
