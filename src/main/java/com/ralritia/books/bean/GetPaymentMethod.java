package com.ralritia.books.bean;

import java.util.List;

/**
 * 付款方式 (the payment-method list, shaped like GetShoppingMothod).
 */
public class GetPaymentMethod {
	public List<PaymentData> paymentList;

	public class PaymentData {
		private String paymentId;
		private String name;

		public String getPaymentId() {
			return paymentId;
		}

		public String getName() {
			return name;
		}
	}
}
