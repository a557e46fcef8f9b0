package com.ralritia.books.bean;

import java.util.List;

/**
 * 分类列表 (getcategory.jspx)。count and totalCount are Strings; callers parse them.
 */
public class BookCategoryData {
	public String count;
	public List<CategoryData> sortList;

	public class CategoryData {
		public String categoryId;
		public String name;
		public String totalCount;
		/**
		 * 分类下的书
		 */
		public List<CategoryDetail> jay;

		public class CategoryDetail {
			public String contentId;
			public String title;
			public String titleImg;
		}
	}
}
