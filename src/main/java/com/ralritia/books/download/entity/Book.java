/*
 * Holds a set of column names for a book record rather than book data. Each public field defaults
 * to the name of one column, and the twelve-argument constructor replaces every name at once. Code
 * that builds a table or query can read all the names from one instance, and toString prints them.
 */
package com.ralritia.books.download.entity;

public class Book {
    public String table_name = "name";// 映射到数据库中的字段的关系，在数据库中生成的字段名相应为该变量的值
    /**
     * Every field follows the same rule: its default equals its own name after the table_ prefix.
     * A default instance therefore yields columns named contentId, price, userId and so on.
     */
    public String table_contentId = "contentId";
    public String table_contentName = "contentName";
    public String table_titleImg = "titleImg";
    public String table_price = "price";
    public String table_path = "path";
    public String table_bookSize = "bookSize";
    public String table_bookType = "bookType";
    public String table_buyTime = "buyTime";
    public String table_isload = "isload";
    public String table_sdpath = "sdpath";
    public String table_userId = "userId";
    /**
     * Keeps every default column name listed above.
     */
    public Book(){}
    /**
     * Replaces all twelve names, taking them in the same order as the fields. No argument is
     * checked, so a null is stored as it is and the order must match exactly.
     */
    public Book(String table_name, String table_contentId,
			 String table_contentName,String table_titleImg ,
			String table_price, String table_path,String table_bookSize ,
			 String table_bookType ,String table_buyTime ,String table_isload ,
			String table_sdpath,String table_userId ) {
        super();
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
    @Override
    public String toString() {
        // Prints the current column names, not any book values.
        return "Book{" +
                "table_name='" + table_name + '\'' +
                ", table_contentId='" + table_contentId + '\'' +
                ",table_contentName='" + table_contentName + '\'' +
                ", table_titleImg='" + table_titleImg + '\'' +
                ", table_price='" + table_price + '\'' +
                ", table_path='" + table_path + '\'' +
                ", table_bookSize='" + table_bookSize + '\'' +
                ", table_bookType='" + table_bookType + '\'' +
                ", table_buyTime='" + table_buyTime + '\'' +
                ", table_isload='" + table_isload + '\'' +
                ", table_sdpath='" + table_sdpath + '\'' +
                ", table_userId='" + table_userId + '\'' +
                '}';
    }
}
