package com.ralritia.books.bean;

import java.util.List;

/**
 * 免费书列表 (freebook.jspx)。totalCount is a String; callers parse it.
 */
public class BookFreebookData {
	public String totalCount;
	public List<FreebookData> freeBook;
}
