/*
 * Order reply for an e-book purchase or a free claim: a result code plus, in payOrderMsg, the
 * order's id, number, item name, total and payment method, all as text.
 */
package com.ralritia.books.bean;

/**
 * 电子书下单 (eBookBuildOrder.jspx) 和免费领取 (freeGet.jspx) 的结果。
 */
public class BuilderOrder {
	/**
	 * "failed" 失败, "success" 成功
	 */
	public String code;
	public PayOrderMsg payOrderMsg;

	public String getCode() {
		return code;
	}

	/**
	 * Non-static, so it needs an enclosing BuilderOrder.
	 */
	public class PayOrderMsg {
		private String orderId;
		private String orderNum;
		private String orderItemName;
		private String orderTotal;
		private String orderPayment;

		public String getOrderId() {
			return orderId;
		}

		public String getOrderNum() {
			return orderNum;
		}

		public String getOrderItemName() {
			return orderItemName;
		}

		public String getOrderTotal() {
			return orderTotal;
		}

		public String getOrderPayment() {
			return orderPayment;
		}
	}
}
