package com.ralritia.books.bean;

/**
 * 邮箱检查 (mailcheck.jspx) 和找回密码邮件 (ForgotPasswordMail.jspx) 的结果。
 */
public class BookMailData {
	private String status;

	public String getStatus() {
		return status;
	}
}
