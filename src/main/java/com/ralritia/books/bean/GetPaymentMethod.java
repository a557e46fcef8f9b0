package com.ralritia.books.bean;

import java.util.List;

/**
 * 付款方式 (the payment-method list, shaped like GetShoppingMothod).
 */
public class GetPaymentMethod {
	public List<PaymentData> paymentList;

	/**
	 * A payment method: its id, and its name as a shipping method has one.
	 */
	public static class PaymentData extends GetShoppingMothod.ShoppingMothod {
		private String paymentId;

		public String getPaymentId() {
			return paymentId;
		}
	}
}
