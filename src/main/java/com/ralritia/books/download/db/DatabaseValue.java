/*
 * Holds the schema of the single book table and turns each book entity type into ContentValues for
 * DatabaseConnection.insert. The column-name constants feed the create statement, the
 * columns_table_book projection and the ContentValues keys, so a renamed constant changes all
 * three together. The four createContentValues methods make the same copy, one per entity class,
 * and each writes all twelve columns.
 */
package com.ralritia.books.download.db;

import android.content.ContentValues;

import com.ralritia.books.download.entity.Book;
import com.ralritia.books.download.entity.LocalBook;
import com.ralritia.books.download.entity.SearchCatDetails;
import com.ralritia.books.download.entity.SearchWordBook;

public class DatabaseValue {
	public static final String db_name="my_book.db";
	public static final int db_version=1;
	public static final String db_table_book="book";

	public static String table_name="name";
	public static String table_contentId="contentId";
	public static String table_contentName="contentName";
	public static String table_titleImg="titleImg";
	public static String table_price="price";
	public static String table_path="path";
	public static String table_bookSize="bookSize";
	public static String table_bookType="bookType";
	public static String table_buyTime="buyTime";
	public static String table_isload="isload";
	public static String table_sdpath="sdpath";
	public static String table_userId="userId";
	/**
	 * Rebuilding the table with this statement discards every stored row for every user.
	 */
	public static final String db_option_table_drop_book="drop table if exists book";
	/**
	 * bookSize, bookType and isload have INTEGER affinity, so text such as "1" from the entities
	 * is stored as the integer 1. That is what lets WHERE_LOAD and the isload = 1 queries match.
	 */
	public static final String db_option_table_create_book="create table book("
			+table_name+" TEXT, "
			+table_contentId+" TEXT, "
			+table_contentName+" TEXT,"
			+table_titleImg+" TEXT, "
			+table_price+" TEXT, "
			+table_path+" TEXT, "
			+table_bookSize+" INTEGER, "
			+table_bookType+" INTEGER, "
			+table_buyTime+" TEXT, "
			+table_isload+" INTEGER, "
			+table_sdpath+" TEXT,"
			+table_userId+" TEXT);";
	/**
	 * The same twelve names in create-statement order. A projection passed to queryLoadBookToList
	 * must follow this order, and the array's length sizes each ContentValues.
	 */
	public static String[] columns_table_book={table_name,table_contentId,table_contentName,
		table_titleImg,table_price,table_path,table_bookSize,table_bookType,table_buyTime,
		table_isload,table_sdpath,table_userId};
	
	/**
	 * Selection for loaded rows, compared against isload's integer value; the trailing space lets
	 * a further clause be appended.
	 */
	public static final String WHERE_LOAD=table_isload+" = 1 ";
	
	/**
	 * Each key is a column name, so insert puts each Book field into its own column. All twelve
	 * columns are set, so none is left NULL by omission.
	 */
	public static ContentValues createContentValues(Book book){
    	ContentValues cv=new ContentValues(DatabaseValue.columns_table_book.length);
    	cv.put(table_name,book.table_name);
    	cv.put(table_contentId,book.table_contentId);
    	cv.put(table_contentName, book.table_contentName);
    	cv.put(table_titleImg, book.table_titleImg);
    	cv.put(table_price, book.table_price);
    	cv.put(table_path, book.table_path);
    	cv.put(table_bookSize, book.table_bookSize);   
    	cv.put(table_bookType, book.table_bookType);
    	cv.put(table_buyTime, book.table_buyTime);
    	cv.put(table_isload, book.table_isload);
    	cv.put(table_sdpath, book.table_sdpath);
    	cv.put(table_userId, book.table_userId);
    		
    	return cv;
    }
	/**
	 * Same mapping as createContentValues, for a LocalBook; the four methods must stay in step
	 * when a column is added.
	 */
	public static ContentValues createContentValues2(LocalBook localbook){
    	ContentValues cv=new ContentValues(DatabaseValue.columns_table_book.length);
    	cv.put(table_name,localbook.table_name);
    	cv.put(table_contentId,localbook.table_contentId);
    	cv.put(table_contentName, localbook.table_contentName);
    	cv.put(table_titleImg, localbook.table_titleImg);
    	cv.put(table_price, localbook.table_price);
    	cv.put(table_path, localbook.table_path);
    	cv.put(table_bookSize, localbook.table_bookSize);   
    	cv.put(table_bookType, localbook.table_bookType);
    	cv.put(table_buyTime, localbook.table_buyTime);
    	cv.put(table_isload, localbook.table_isload);
    	cv.put(table_sdpath, localbook.table_sdpath);
    	cv.put(table_userId, localbook.table_userId);
    		
    	return cv;
    }
	/**
	 * Same twelve-column mapping, for a SearchWordBook.
	 */
	public static ContentValues createContentValues3(SearchWordBook searchWordBook){
    	ContentValues cv=new ContentValues(DatabaseValue.columns_table_book.length);
    	cv.put(table_name,searchWordBook.table_name);
    	cv.put(table_contentId,searchWordBook.table_contentId);
    	cv.put(table_contentName, searchWordBook.table_contentName);
    	cv.put(table_titleImg, searchWordBook.table_titleImg);
    	cv.put(table_price, searchWordBook.table_price);
    	cv.put(table_path, searchWordBook.table_path);
    	cv.put(table_bookSize, searchWordBook.table_bookSize);   
    	cv.put(table_bookType, searchWordBook.table_bookType);
    	cv.put(table_buyTime, searchWordBook.table_buyTime);
    	cv.put(table_isload, searchWordBook.table_isload);
    	cv.put(table_sdpath, searchWordBook.table_sdpath);
    	cv.put(table_userId, searchWordBook.table_userId);
    		
    	return cv;
    }
	/**
	 * Same twelve-column mapping, for a SearchCatDetails.
	 */
	public static ContentValues createContentValues4(SearchCatDetails searchCatDetails){
    	ContentValues cv=new ContentValues(DatabaseValue.columns_table_book.length);
    	cv.put(table_name,searchCatDetails.table_name);
    	cv.put(table_contentId,searchCatDetails.table_contentId);
    	cv.put(table_contentName, searchCatDetails.table_contentName);
    	cv.put(table_titleImg, searchCatDetails.table_titleImg);
    	cv.put(table_price, searchCatDetails.table_price);
    	cv.put(table_path, searchCatDetails.table_path);
    	cv.put(table_bookSize, searchCatDetails.table_bookSize);   
    	cv.put(table_bookType, searchCatDetails.table_bookType);
    	cv.put(table_buyTime, searchCatDetails.table_buyTime);
    	cv.put(table_isload, searchCatDetails.table_isload);
    	cv.put(table_sdpath, searchCatDetails.table_sdpath);
    	cv.put(table_userId, searchCatDetails.table_userId);
    		
    	return cv;
    }
}
