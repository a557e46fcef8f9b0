/*
 * Mutable comment record whose fields are all public, so the setters are optional; usernameImg has
 * no setter and stays null unless the field is assigned directly.
 */
package com.ralritia.books.bean;

/**
 * 一条评论, built locally (BooksDetailsActivity fills the placeholder row of EmptyCommentsAdapter).
 */
public class Comments {
	public String username;
	public String commentText;
	public String commentTime;
	public String usernameImg;
	public String IP;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setCommentText(String commentText) {
		this.commentText = commentText;
	}

	public void setCommentTime(String commentTime) {
		this.commentTime = commentTime;
	}

	public void setIP(String IP) {
		this.IP = IP;
	}
}
