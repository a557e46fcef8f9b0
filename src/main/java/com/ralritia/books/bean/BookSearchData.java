package com.ralritia.books.bean;

import java.util.List;

/**
 * 搜索结果 (search.jspx)。totalCount is a String; callers parse it.
 */
public class BookSearchData {
	public String totalCount;
	public List<SearchData> contentList;

	public String getTotalCount() {
		return totalCount;
	}

	public class SearchData {
		public String contentId;
		public String title;
		public String author;
		public String price;
		/**
		 * At least 10 characters: callers cut it to yyyy-MM-dd.
		 */
		public String pubDate;
		public String titleImg;

		public String getContentId() {
			return contentId;
		}

		public String getTitle() {
			return title;
		}

		public String getAuthor() {
			return author;
		}

		public String getPrice() {
			return price;
		}

		public String getPubDate() {
			return pubDate;
		}
	}
}
