package com.ralritia.books.bean;

import java.util.List;

/**
 * 书的评论 (commentforbook.jspx)。
 */
public class BookCommentsData {
	public List<CommentsData> commentList;

	public class CommentsData {
		public String username;
		public String commentText;
		/**
		 * At least 10 characters: the adapter cuts it to yyyy-MM-dd.
		 */
		public String commentTime;
		public String usernameImg;
	}
}
