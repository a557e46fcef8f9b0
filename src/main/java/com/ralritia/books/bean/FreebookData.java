/*
 * Free book entry: id, title, author, price and cover image, all as text.
 */
package com.ralritia.books.bean;

/**
 * 免费书
 */
public class FreebookData {
	public String contentId;
	public String title;
	public String author;
	public String price;
	public String titleImg;

	public String getContentId() {
		return contentId;
	}
}
