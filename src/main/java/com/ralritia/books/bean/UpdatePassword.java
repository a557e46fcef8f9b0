package com.ralritia.books.bean;

/**
 * 修改密码的结果 (password.jspx)。status "1" means changed.
 */
public class UpdatePassword {
	public String status;
}
