package com.ralritia.books.bean;

import java.util.List;

/**
 * 书籍详情 (bookDetail.jspx)。Callers read only content[0].
 */
public class BookDetailsData {
	public List<DetailsData> content;

	/**
	 * Non-static: BooksDetailsActivity builds one with b.new DetailsData().
	 */
	public class DetailsData {
		public String model;
		public String bookId;
		public String title;
		public String titleImg;
		public String price;
		public String bookSize;
		/**
		 * At least 10 characters: callers cut it to yyyy-MM-dd.
		 */
		public String pubDate;
		public String bookContent;
		public String desc;
		public String author;
		public String bookCategory;
		/**
		 * "1" 已收藏, "0" 未收藏
		 */
		public String isCollect;
		public int score;
		/**
		 * 纸质书 (JSON key "Paper")
		 */
		public List<ContainPaperData> Paper;
		/**
		 * 电子书 (JSON key "epub")
		 */
		public List<ContainEpubData> epub;
		/**
		 * PDF (JSON key "PDF")
		 */
		public List<ContainPdfData> PDF;
		/**
		 * 有声书 (JSON key "Audio")
		 */
		public List<ContainAudioData> Audio;
		/**
		 * 下载地址和类型, set by the app before the book is written to the local DB.
		 */
		public String path;
		public String booktype;

		public String getBookId() {
			return bookId;
		}

		public String getTitle() {
			return title;
		}

		public String getTitleImg() {
			return titleImg;
		}

		public String getPrice() {
			return price;
		}

		public String getBookSize() {
			return bookSize;
		}

		public String getPubDate() {
			return pubDate;
		}

		public String getAuthor() {
			return author;
		}

		public int getScore() {
			return score;
		}

		public class ContainPaperData {
			public String productId;
			public String price;

			public String getProductId() {
				return productId;
			}

			public String getPrice() {
				return price;
			}
		}

		public class ContainEpubData {
			public String productId;
			public String price;
			public String originalPrice;
			/**
			 * "1" 未购买; anything else means owned.
			 */
			public String status;
			/**
			 * "1" 可以下载
			 */
			public String hasDownLoad;
			public String attachType;
			public String attachUrl;
			/**
			 * A size followed by one unit character; callers drop the last character.
			 */
			public String bookSize;

			public String getProductId() {
				return productId;
			}

			public String getPrice() {
				return price;
			}

			public String getOriginalPrice() {
				return originalPrice;
			}

			public String getStatus() {
				return status;
			}

			public String getHasDownLoad() {
				return hasDownLoad;
			}

			public String getAttachType() {
				return attachType;
			}

			public String getBookSize() {
				return bookSize;
			}
		}

		/**
		 * The PDF edition: the same fields as the e-book's.
		 */
		public class ContainPdfData extends ContainEpubData {
		}

		public class ContainAudioData {
			public String price;

			public String getPrice() {
				return price;
			}
		}
	}
}
