package org.icxx.readerapp.service;

import java.text.DecimalFormat;

public class ICXXUtils {
	/**
	 * 金额格式化, two decimals (e.g. 12.5 gives "12.50").
	 */
	public static String formatMoney(double money) {
		return new DecimalFormat("0.00").format(money);
	}
}
