package com.ralritia.books.bean;

/**
 * 加入购物车的结果 (addcart.jspx)。status "1" means added.
 */
public class BooksAddCartData {
	private String status;

	public String getStatus() {
		return status;
	}
}
