package com.ralritia.books.bean;

import java.util.List;

/**
 * 历史订单 (orderHistory.jspx)。totalCount is a String;
 * callers parse it.
 */
public class BookHistoryOrderData {
	public String totalCount;
	public List<HistoryOrderData> orderList;

	/**
	 * The same row as BookOrderData's.
	 */
	public static class HistoryOrderData extends BookOrderData.OrderData {
	}
}
