package com.ralritia.books.bean;

/**
 * 登录结果 (login.jspx)。code "0" is a login, "3" a login whose e-mail is not yet validated.
 */
public class BookLoginData {
	public String code;
	public String userId;
	public String username;
	public String message;

	public String getCode() {
		return code;
	}

	public String getUserId() {
		return userId;
	}
}
