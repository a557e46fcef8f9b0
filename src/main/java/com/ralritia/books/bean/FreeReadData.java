package com.ralritia.books.bean;

/**
 * 试读 (readSample.jspx)。code "1" 可以试读, "2" 没有试读文件。
 */
public class FreeReadData {
	private String code;
	/**
	 * 试读 zip 的下载地址
	 */
	private String path;
	/**
	 * A byte count followed by one character; callers drop the last character.
	 */
	private String bookSize;
	/**
	 * "4" epub, "2" pdf
	 */
	private String bookType;
	private String bookImage;
	private String bookName;

	public String getCode() {
		return code;
	}

	public String getPath() {
		return path;
	}

	public String getBookSize() {
		return bookSize;
	}

	public String getBookType() {
		return bookType;
	}

	public String getBookImage() {
		return bookImage;
	}

	public String getBookName() {
		return bookName;
	}
}
