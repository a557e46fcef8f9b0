/*
 * Shipping method reply: a list of methods, each with an id and name; GetPaymentMethod's entries
 * extend it.
 */
package com.ralritia.books.bean;

import java.util.List;

/**
 * 配送方式 (getShippingMothed.jspx)。
 */
public class GetShoppingMothod {
	public List<ShoppingMothod> shippingList;

	public static class ShoppingMothod {
		private String shippingId;
		private String name;

		public String getShippingId() {
			return shippingId;
		}

		public String getName() {
			return name;
		}
	}
}
