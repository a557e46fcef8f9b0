package com.ralritia.books.bean;

/**
 * 配送地区检查 (checkDelivery.jspx)。status "1" means the address can be delivered to.
 */
public class BookRegion {
	private String status;

	public String getStatus() {
		return status;
	}
}
