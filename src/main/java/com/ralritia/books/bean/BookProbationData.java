/*
 * Plain mutable record of a downloaded sample: id, cover image, name, path and type, each set and
 * read through its own accessor pair, with no checks.
 */
package com.ralritia.books.bean;

/**
 * 试读记录: a downloaded sample, kept by BookProbationUtil under bookId (content id + type).
 */
public class BookProbationData {
	private String bookId;
	private String bookImage;
	private String bookName;
	private String bookPath;
	private String bookType;

	public String getBookId() {
		return bookId;
	}

	/**
	 * No validation here: a null or empty id is stored as given.
	 */
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookImage() {
		return bookImage;
	}

	public void setBookImage(String bookImage) {
		this.bookImage = bookImage;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getBookPath() {
		return bookPath;
	}

	public void setBookPath(String bookPath) {
		this.bookPath = bookPath;
	}

	public String getBookType() {
		return bookType;
	}

	public void setBookType(String bookType) {
		this.bookType = bookType;
	}
}
