package com.ralritia.books.bean;

/**
 * PayPal 通知。OrderListActivity only declares a field of this type, so nothing is held here.
 */
public class PaypalNotify {
}
