package com.ralritia.books.bean;

/**
 * 心愿单条目, as WishInfoAdapter shows it.
 */
public class BookWishData {

	public class WishData {
		public String contentTitle;
		public String contentAuthor;
		public String contentTitleImg;
	}
}
