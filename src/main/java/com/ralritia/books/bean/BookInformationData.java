package com.ralritia.books.bean;

/**
 * 个人信息 (information.jspx)。The counts are Strings, as they go straight to setText.
 */
public class BookInformationData {
	private String photoPath;
	private String username;
	private String wishListCount;
	private String commentCount;

	public String getPhotoPath() {
		return photoPath;
	}

	public String getUsername() {
		return username;
	}

	public String getWishListCount() {
		return wishListCount;
	}

	public String getCommentCount() {
		return commentCount;
	}
}
