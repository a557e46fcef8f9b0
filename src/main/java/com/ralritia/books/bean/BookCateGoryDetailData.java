package com.ralritia.books.bean;

import java.util.List;

/**
 * 分类下的书 (category.jspx)。totalCount is a String; callers parse it.
 */
public class BookCateGoryDetailData {
	public String totalCount;
	public List<CateGoryDetailData> categoryBook;

	public class CateGoryDetailData {
		public String contentId;
		public String title;
		public String author;
		public String price;
		public String titleImg;
	}
}
