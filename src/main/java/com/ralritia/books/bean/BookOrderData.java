package com.ralritia.books.bean;

import java.util.List;

/**
 * 我的订单 (myorder.jspx)。totalCount is a String; callers parse it.
 */
public class BookOrderData {
	public String totalCount;
	public List<OrderData> orderList;

	public static class OrderData {
		/**
		 * 订单ID (JSON key "ID")
		 */
		public String ID;
		/**
		 * 订单号
		 */
		public String code;
		/**
		 * "1" 未付款, "2" 已付款, "3" 已退款
		 */
		public String paymentStatus;
		public String productName;
		public String total;
		/**
		 * 付款方式
		 */
		public String payment;

		public String getCode() {
			return code;
		}

		public String getPaymentStatus() {
			return paymentStatus;
		}

		public String getProductName() {
			return productName;
		}

		public String getTotal() {
			return total;
		}
	}
}
