/*
 * Delivery address reply: a list of addresses, each with its id, recipient, phone and full
 * address, read through getters only.
 */
package com.ralritia.books.bean;

import java.util.List;

/**
 * 收货地址 (getShopMemberAddress.jspx)。
 */
public class BookGetAddressData {
	public List<GetAddressData> shopMemberAddressList;

	/**
	 * Non-static inner class, so an instance needs an enclosing BookGetAddressData.
	 */
	public class GetAddressData {
		private String shopMemberAddressId;
		/**
		 * 收货人
		 */
		private String username;
		/**
		 * 电话
		 */
		private String tel;
		private String detailAddress;

		public String getShopMemberAddressId() {
			return shopMemberAddressId;
		}

		public String getUsername() {
			return username;
		}

		public String getTel() {
			return tel;
		}

		public String getDetailAddress() {
			return detailAddress;
		}
	}
}
