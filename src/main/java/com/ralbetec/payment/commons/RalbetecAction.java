/*
 * Holds the action string that marks a successful payment.
 */
package com.ralbetec.payment.commons;

public class RalbetecAction {
	/**
	 * Hành động hoặc sự kiện khi thanh toán thành công.
	 */
	public static final String PAYMENT_SUCCESS_ACTION = "com.ralbetec.payment.success";
}
