package com.ralritia.books.download.entity;

/**
 * A book row made from a cloud-shelf word search result (BookShelfSearchContent.SearchContent).
 * Each field holds the value for the book table column of the same name (see DatabaseValue).
 */
public class SearchWordBook {
    public String table_name;
    public String table_contentId;
    public String table_contentName;
    public String table_titleImg;
    public String table_price;
    public String table_path;
    public String table_bookSize;
    public String table_bookType;
    public String table_buyTime;
    public String table_isload;
    public String table_sdpath;
    public String table_userId;

    public SearchWordBook(String table_name, String table_contentId,
            String table_contentName, String table_titleImg,
            String table_price, String table_path, String table_bookSize,
            String table_bookType, String table_buyTime, String table_isload,
            String table_sdpath, String table_userId) {
        this.table_name = table_name;
        this.table_contentId = table_contentId;
        this.table_contentName = table_contentName;
        this.table_titleImg = table_titleImg;
        this.table_price = table_price;
        this.table_path = table_path;
        this.table_bookSize = table_bookSize;
        this.table_bookType = table_bookType;
        this.table_buyTime = table_buyTime;
        this.table_isload = table_isload;
        this.table_sdpath = table_sdpath;
        this.table_userId = table_userId;
    }
}
