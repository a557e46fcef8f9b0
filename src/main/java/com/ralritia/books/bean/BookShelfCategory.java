/*
 * Shelf category reply: a list of categories, each with an id and display name, read through
 * getters.
 */
package com.ralritia.books.bean;

import java.util.List;

/**
 * 书架分类 (searchWordForCat.jspx)。
 */
public class BookShelfCategory {
	public List<Category> items;

	public class Category {
		private String catId;
		private String catName;

		public String getCatId() {
			return catId;
		}

		public String getCatName() {
			return catName;
		}
	}
}
