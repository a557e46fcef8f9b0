/*
 * Wish list reply: the total as text and a list of items, each with title, author, cover image and
 * content id.
 */
package com.ralritia.books.bean;

import java.util.List;

/**
 * 我的心愿单 (getWishList.jspx)。totalCount is a String; callers parse it.
 */
public class BookMyWishListData {
	public String totalCount;
	public List<MyWishListData> items;

	public String getTotalCount() {
		return totalCount;
	}

	/**
	 * Non-static, so new MyWishListData needs an enclosing BookMyWishListData instance.
	 */
	public class MyWishListData {
		private String contentTitle;
		private String contentAuthor;
		private String contentTitleImg;
		private String contentId;

		public String getContentTitle() {
			return contentTitle;
		}

		public String getContentAuthor() {
			return contentAuthor;
		}

		public String getContentTitleImg() {
			return contentTitleImg;
		}

		public String getContentId() {
			return contentId;
		}
	}
}
