package com.ralritia.books.bean;

/**
 * 删除购物车条目的结果 (deleteCartItem.jspx)。status "1" means deleted.
 */
public class DeleteShoppingCartData {
	private String status;

	public String getStatus() {
		return status;
	}
}
