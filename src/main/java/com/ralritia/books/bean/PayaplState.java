package com.ralritia.books.bean;

/**
 * PayPal 支付验证的结果 (androidAppPayPalVerifyPayment.jspx)。code "failed" means refused.
 */
public class PayaplState {
	private String code;

	public String getCode() {
		return code;
	}
}
