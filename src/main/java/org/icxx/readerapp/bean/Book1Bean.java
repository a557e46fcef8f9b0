/*
 * Gson fills data from the answer's "data" object; null when absent.
 */
package org.icxx.readerapp.bean;

/**
 * 书籍信息接口的返回: {"data": {...}}.
 */
public class Book1Bean {
	private BookData1Bean data;

	public BookData1Bean getData() {
		return data;
	}
}
