package com.ralritia.books.bean;

import java.util.List;

/**
 * 纸质书下单 (buildOrder.jspx)。An error on the first orderInformation entry means the order failed.
 */
public class BookCreateOrderData {
	private String orderId;
	private String orderNum;
	/**
	 * 运费, a decimal string
	 */
	private String freight;
	private String paymentName;
	public List<OrderData> orderInformation;

	public String getOrderId() {
		return orderId;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public String getFreight() {
		return freight;
	}

	public String getPaymentName() {
		return paymentName;
	}

	public class OrderData {
		private String error;

		public String getError() {
			return error;
		}
	}
}
