/*
 * Holds one book-shelf search result: a status code and message, a total count, and a list of
 * SearchContent entries, each describing one book. All values are kept as strings. Every field is
 * public, so it can be set directly or through the setters, which do no checks.
 */
package com.ralritia.books.bean;

import java.util.List;

public class BookShelfSearchContent {
	
	public String code;
	public String message;
	/**
	 * Kept as text, and nothing here ties it to items.size(), so a caller that needs a number must
	 * parse it and handle a null or non-numeric value.
	 */
	public String totalCount;
	
	/**
	 * Starts as null, and nothing here replaces it with an empty list, so readers must check for
	 * null before iterating.
	 */
	public List<SearchContent> items;
	
	
	/**
	 * A non-static inner class, so each instance needs an enclosing BookShelfSearchContent and is
	 * created as outer.new SearchContent().
	 */
	public class SearchContent {
		public String contentAuthor;
		public String contentId;
		public String contentPrice;
		public String contentTitle;
		public String contentTitleImg;
		public String siteId;
		public String userId;
		public String contentPubDate;
		public String bookSize;
		public String bookType;
		public String hasDownLoad;
		public String path;
		
		public String getContentAuthor() {
			return contentAuthor;
		}
		
		public void setContentAuthor(String contentAuthor) {
			this.contentAuthor = contentAuthor;
		}
		
		public String getContentId() {
			return contentId;
		}
		
		public void setContentId(String contentId) {
			this.contentId = contentId;
		}
		
		public String getContentPrice() {
			return contentPrice;
		}
		
		public void setContentPrice(String contentPrice) {
			this.contentPrice = contentPrice;
		}
		
		public String getContentTitle() {
			return contentTitle;
		}
		
		public void setContentTitle(String contentTitle) {
			this.contentTitle = contentTitle;
		}
		
		public String getContentTitleImg() {
			return contentTitleImg;
		}
		
		public void setContentTitleImg(String contentTitleImg) {
			this.contentTitleImg = contentTitleImg;
		}
		
		public String getSiteId() {
			return siteId;
		}
		
		public void setSiteId(String siteId) {
			this.siteId = siteId;
		}
		
		public String getUserId() {
			return userId;
		}
		
		public void setUserId(String userId) {
			this.userId = userId;
		}

		public String getContentPubDate() {
			return contentPubDate;
		}

		public void setContentPubDate(String contentPubDate) {
			this.contentPubDate = contentPubDate;
		}

		public String getBookSize() {
			return bookSize;
		}

		public void setBookSize(String bookSize) {
			this.bookSize = bookSize;
		}

		public String getBookType() {
			return bookType;
		}

		public void setBookType(String bookType) {
			this.bookType = bookType;
		}

		public String getHasDownLoad() {
			return hasDownLoad;
		}

		public void setHasDownLoad(String hasDownLoad) {
			this.hasDownLoad = hasDownLoad;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

	}

}
