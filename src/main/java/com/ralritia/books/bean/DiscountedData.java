/*
 * Describes one discounted book with its title, author, id, cover image, regular price and
 * discount price, all as private strings reached through plain getters and setters.
 */
package com.ralritia.books.bean;

/**
 * 	折扣
*/
public class DiscountedData {
	private String contentAuthor;
	/**
	 * Stored separately from contentPrice as text, and nothing here checks that it is lower or
	 * that either value parses as a number.
	 */
	private String contentDiscountPrice;
	private String contentId;
	private String contentPrice;
	private String contentTitle;
	private String contentTitleImg;
	public String getContentAuthor() {
		return contentAuthor;
	}
	public void setContentAuthor(String contentAuthor) {
		this.contentAuthor = contentAuthor;
	}
	public String getContentDiscountPrice() {
		return contentDiscountPrice;
	}
	public void setContentDiscountPrice(String contentDiscountPrice) {
		this.contentDiscountPrice = contentDiscountPrice;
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
	/**
	 * Prints all six fields, so a null field appears as the word null rather than causing a
	 * failure.
	 */
	@Override
	public String toString() {
		return "DiscountedData [contentAuthor=" + contentAuthor + ", contentDiscountPrice=" + contentDiscountPrice
				+ ", contentId=" + contentId + ", contentPrice=" + contentPrice + ", contentTitle=" + contentTitle
				+ ", contentTitleImg=" + contentTitleImg + "]";
	}
	
	
}
