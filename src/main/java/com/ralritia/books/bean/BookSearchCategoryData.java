package com.ralritia.books.bean;

import java.util.List;

/**
 * 书架分类下的书 (searchWordForCatDetails.jspx)。The items have the fields of
 * BookShelfSearchContent.SearchContent that the shelf uses.
 */
public class BookSearchCategoryData {
	public List<SearchCategoryData> items;

	/**
	 * Non-static: CludSearchActivity builds one with template.new SearchCategoryData().
	 */
	public class SearchCategoryData {
		public String contentAuthor;
		public String contentId;
		public String contentPrice;
		public String contentTitle;
		public String contentTitleImg;
		public String contentPubDate;
		/**
		 * A size followed by one unit character; callers drop the last character.
		 */
		public String bookSize;
		/**
		 * "4" epub, "2" pdf
		 */
		public String bookType;
		/**
		 * "1" 可以下载; held as text.
		 */
		public String hasDownLoad;
		/**
		 * 下载地址
		 */
		public String path;

		public String getContentAuthor() {
			return contentAuthor;
		}

		public String getContentId() {
			return contentId;
		}

		public String getContentPrice() {
			return contentPrice;
		}

		public String getContentTitle() {
			return contentTitle;
		}

		public String getContentTitleImg() {
			return contentTitleImg;
		}

		public String getContentPubDate() {
			return contentPubDate;
		}

		public String getBookSize() {
			return bookSize;
		}

		public String getBookType() {
			return bookType;
		}

		public String getHasDownLoad() {
			return hasDownLoad;
		}

		public String getPath() {
			return path;
		}
	}
}
