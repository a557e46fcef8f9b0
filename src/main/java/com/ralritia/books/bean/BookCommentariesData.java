package com.ralritia.books.bean;

import java.util.List;

/**
 * 我的评论 (commentChange.jspx)。totalCount is a String; callers parse it.
 */
public class BookCommentariesData {
	public String totalCount;
	public List<CommentariesData> commentList;

	public String getTotalCount() {
		return totalCount;
	}

	public class CommentariesData {
		private String commentText;
		private String author;
		private String title;
		/**
		 * At least 10 characters: the adapter cuts it to yyyy-MM-dd.
		 */
		private String commentTime;
		private String titleImg;
		private String contentId;

		public String getCommentText() {
			return commentText;
		}

		public String getAuthor() {
			return author;
		}

		public String getTitle() {
			return title;
		}

		public String getCommentTime() {
			return commentTime;
		}

		public String getTitleImg() {
			return titleImg;
		}

		public String getContentId() {
			return contentId;
		}
	}
}
