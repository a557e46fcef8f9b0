/*
 * Holds a bought book as plain getters and setters. AppDbHelper.saveBuyBookInfo copies each field
 * into the buy_book column of the matching snake_case name, and getBuyBookInfo builds a bean back
 * from each row. The id field travels as the book_id column, not as the table's own _id key. Being
 * Serializable, the bean can be put whole into an Intent extra and read back by the receiving
 * screen.
 */
package org.icxx.readerapp.bean;

import java.io.Serializable;

/**
 * 已购书籍, as saved by AppDbHelper and passed on in an Intent.
 */
public class Data1ItemsBean implements Serializable {
	/**
	 * Fixed at 1, so a bean written by one side and read by the other passes the serialization
	 * version check while both use this same class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The book's id; saved as the book_id column and matched against it in getBuyBookInfo's query.
	 */
	private String id;
	private String title;
	private String tryReadLink;
	/**
	 * The link copied into buy_read_link; the trial link of the same book is kept apart in
	 * tryReadLink.
	 */
	private String buyReadLink;
	/**
	 * Prices are kept as strings, exactly as they arrive, and stored in text columns.
	 */
	private String salePrice;
	private String price;
	private String author;
	private String cover;
	private String summary;
	private String description;
	private String image;
	private String link;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTryReadLink() {
		return tryReadLink;
	}

	public void setTryReadLink(String tryReadLink) {
		this.tryReadLink = tryReadLink;
	}

	public String getBuyReadLink() {
		return buyReadLink;
	}

	public void setBuyReadLink(String buyReadLink) {
		this.buyReadLink = buyReadLink;
	}

	public String getSalePrice() {
		return salePrice;
	}

	public void setSalePrice(String salePrice) {
		this.salePrice = salePrice;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
