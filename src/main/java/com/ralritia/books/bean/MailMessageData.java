package com.ralritia.books.bean;

/**
 * 重发验证邮件的结果 (emailValidate.jspx)。status is a JSON boolean.
 */
public class MailMessageData {
	private boolean status;
	private String message;

	public boolean isStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
