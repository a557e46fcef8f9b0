package com.ralritia.books.bean;

import java.util.List;

/**
 * 购物车 (mycart.jspx)。ShoppingCartActivity also writes the checked items back to JSON with Gson
 * and hands them to OrderActivity.
 */
public class BookShoppingCartData {
	public List<ShoppingCartData> cartItem;

	public class ShoppingCartData {
		private String cartItemId;
		private String title;
		private String author;
		private String titleImg;
		/**
		 * 单价, a decimal string
		 */
		private String price;
		/**
		 * 数量, an integer string
		 */
		private String count;
		/**
		 * 重量, a decimal string
		 */
		private String weight;
		private String priceTotal;

		public String getCartItemId() {
			return cartItemId;
		}

		public String getTitle() {
			return title;
		}

		public String getAuthor() {
			return author;
		}

		public String getTitleImg() {
			return titleImg;
		}

		public String getPrice() {
			return price;
		}

		public String getCount() {
			return count;
		}

		public void setCount(String count) {
			this.count = count;
		}

		public String getWeight() {
			return weight;
		}

		public String getPriceTotal() {
			return priceTotal;
		}
	}
}
