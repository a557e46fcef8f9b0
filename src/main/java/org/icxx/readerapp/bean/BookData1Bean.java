/*
 * Holds one book of the book info answer as Gson fills it, matching each field to a JSON key of
 * the same name. The trial and buy links arrive as nested objects, each read through
 * LinkBean.getLink. Any key missing from the answer leaves its field null.
 */
package org.icxx.readerapp.bean;

/**
 * One book of the book info answer, with its trial and buy links.
 */
public class BookData1Bean {
	private String title;
	private LinkBean trial;
	private LinkBean buy;
	private String salePrice;
	private String price;
	private String author;
	private String cover;
	private String summary;

	public String getTitle() {
		return title;
	}

	public LinkBean getTrial() {
		return trial;
	}

	public LinkBean getBuy() {
		return buy;
	}

	public String getSalePrice() {
		return salePrice;
	}

	public String getPrice() {
		return price;
	}

	public String getAuthor() {
		return author;
	}

	public String getCover() {
		return cover;
	}

	public String getSummary() {
		return summary;
	}

	/** 试读/购买链接 */
	public static class LinkBean {
		/**
		 * Null when the nested object has no link key.
		 */
		private String link;

		public String getLink() {
			return link;
		}
	}
}
