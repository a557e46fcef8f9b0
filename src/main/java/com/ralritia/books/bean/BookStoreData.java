/*
 * Groups book store page data into lists for GuangGao entries and for discounted, free,
 * recommended and newly released books, each with its total count held as a string. The nested
 * entry classes are non-static inner classes, so creating one needs a BookStoreData instance.
 * Every list starts as null until assigned.
 */
package com.ralritia.books.bean;

import java.util.List;

public class BookStoreData {
	public List<GuangGaoData> GuangGao;
	public List<DiscountedData> discountList;
	public List<FreebookData> freeBookList;
	public String discountTotalCount;
	public List<ContentListData>  recommendList;
	public String freeBookTotalCount;
	public List<newReleaseData>  newRelease;
	public String newReleaseTotalCount;
	public String recommendTotalcount;

	public class GuangGaoData{
		public String url;
		public String detailUrl;
		@Override
		public String toString() {
			return "GuangGaoData[url="+url+"]";
		}
		
	}
	public class newReleaseData{
		public String ID;
		public String title;
		public String ISBN;
		public String folio;
		public String pages;
		public String pubDate;
		public String titleImg;
		public String price;
		public String language;
		public String keyWord;
		public String bookContent;
		public String author;
		public String releaseDate;
		public String weight;
		@Override
		public String toString() {
			return "newReleaseData[title="+title+"]";
		}
		
	}
	/**
	 * Has the same fields as newReleaseData plus score, an int that stays 0 when never set;
	 * toString shows only the title.
	 */
	public class ContentListData{
		public String ID;
		public String title;
		public String ISBN;
		public String folio;
		public String pages;
		public String pubDate;
		public String titleImg;
		public String price;
		public String language;
		public String keyWord;
		public String bookContent;
		public String author;
		public String releaseDate;
		public String weight;
		public int score;
		@Override
		public String toString() {
			return "contentLData[title="+title+"]";
		}
		
	}
}
