/*
 * Stores and reads book records in the book table of the database that DatabaseHelper opens. Each
 * data call opens the shared db_Database handle, runs one insert, update, query or delete, and
 * closes it again. queryAllToCursor differs: it needs the handle already open. The four insert
 * methods each turn a different bean into an entity, convert it with the matching DatabaseValue
 * method and write one row through insert. Reads through queryAllToCursor see only rows of the
 * userId saved in shared preferences; the id lookups and updateBook do not filter by user.
 */
package com.ralritia.books.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralritia.books.application.MainApplication;
import com.ralritia.books.bean.BookDetailsData;
import com.ralritia.books.bean.BookSearchCategoryData;
import com.ralritia.books.bean.BookShelfSearchContent;
import com.ralritia.books.download.entity.Book;
import com.ralritia.books.download.entity.BookShelfEntity;
import com.ralritia.books.download.entity.LocalBook;
import com.ralritia.books.download.entity.SearchCatDetails;
import com.ralritia.books.download.entity.SearchWordBook;
import com.ralritia.books.utils.SharePrefUtil;

import java.util.ArrayList;
import java.util.List;

public class DatabaseConnection {
	private DatabaseHelper dbHelper;
	/**
	 * Handle for the current call; each open replaces it, and closeDatabase closes whichever one
	 * it holds.
	 */
	private SQLiteDatabase db_Database;
	     public DatabaseConnection(Context context){     //连接数据库时需要用到的上下文
		
		     if(dbHelper==null){
			    dbHelper=new DatabaseHelper(context);	
		     }
	      }
      
	   public void openWritableDatabase(){
		
		   db_Database=dbHelper.getWritableDatabase();
		
	 }
	   public void openReadableDatabase(){
		
		   db_Database=dbHelper.getReadableDatabase();
		  
	 }
	   public void closeDatabase(){   
			db_Database.close();	
	 }

	   /**
	    * Returns the new row id, or -1 when SQLiteDatabase.insert fails, and the database is
	    * closed in both cases.
	    */
	   public long insert(String db_table,ContentValues cv){
		   openWritableDatabase();
			long result = -1;
			result = db_Database.insert(db_table, null, cv);			
			closeDatabase();
			return result;
	 }
	   public void insertToBook(BookShelfEntity.BookListEntity bookListEntity,boolean isLoad,String sd_path,String userId){		
			// contentId is the numeric id with the attach type appended as text, e.g. id 123 and
			// type "2" give "1232"; isLoad becomes "1" or "0".
			Book book = new Book(bookListEntity.getPath(),String.valueOf(bookListEntity.getContentId())+bookListEntity.getAttachType(),bookListEntity.getContentName(),
					bookListEntity.getTitleImg(),String.valueOf(bookListEntity.getPrice()),bookListEntity.getPath(),bookListEntity.getBookSize(),
					bookListEntity.getAttachType(),bookListEntity.getBuyTime(),isLoad?"1":"0",sd_path,userId);
			ContentValues cv=DatabaseValue.createContentValues(book);
			insert(DatabaseValue.db_table_book, cv);	
    }  
	   /**
	    * The id here gets the caller's type appended, not a value from the bean.
	    */
	   public void DetailinsertToBook(BookDetailsData.DetailsData mDetailsData,boolean isLoad,String sd_path,String type,String userId){
			LocalBook localbook=new LocalBook(mDetailsData.getTitle(), 
				String.valueOf(mDetailsData.getBookId())+type, mDetailsData.getTitle(), mDetailsData.getTitleImg(), 
				String.valueOf(mDetailsData.getPrice()), mDetailsData.path, mDetailsData.getBookSize(), 
				mDetailsData.booktype, mDetailsData.getPubDate(), isLoad?"1":"0", sd_path,userId);			
			ContentValues cv=DatabaseValue.createContentValues2(localbook);
			insert(DatabaseValue.db_table_book, cv);	
	} 
	   public void insertToBookBySearchword(BookShelfSearchContent.SearchContent searchContent,boolean isLoad,String sd_path,String userId){		
			SearchWordBook searchWordBook = new SearchWordBook(searchContent.getPath(),String.valueOf(searchContent.getContentId())+searchContent.getBookType(),searchContent.getContentTitle(),
					searchContent.getContentTitleImg(),String.valueOf(searchContent.getContentPrice()),searchContent.getPath(),searchContent.getBookSize(),
					searchContent.getBookType(),searchContent.getContentPubDate(),isLoad?"1":"0",sd_path,userId);
			ContentValues cv=DatabaseValue.createContentValues3(searchWordBook);
			insert(DatabaseValue.db_table_book, cv);	
 } 
	   public void insertToBookBySearchCatDetails(BookSearchCategoryData.SearchCategoryData searchCategoryData,boolean isLoad,String sd_path,String userId){		
			SearchCatDetails searchCatDetails = new SearchCatDetails(searchCategoryData.getPath(),
					String.valueOf(searchCategoryData.getContentId())+searchCategoryData.getBookType(),
					searchCategoryData.getContentTitle(),
					searchCategoryData.getContentTitleImg(),
					String.valueOf(searchCategoryData.getContentPrice()),
					searchCategoryData.getPath(),
					searchCategoryData.getBookSize(),
					searchCategoryData.getBookType(),
					searchCategoryData.getContentPubDate(),
					isLoad?"1":"0",
					sd_path,userId);
			ContentValues cv=DatabaseValue.createContentValues4(searchCatDetails);
			insert(DatabaseValue.db_table_book, cv);	
	}
	   /**
	    * Marks every row with this path as loaded and stores sdpath, for all users. Apostrophes in
	    * sdpath become U+2019 before binding, so the stored path can differ from the one passed
	    * in.
	    */
	   public void updateBook(String path,String sdpath){
		   			openWritableDatabase();
		   			sdpath = sdpath.replace("'", "\u2019");
		   		    String sql="UPDATE "+DatabaseValue.db_table_book+" set "+DatabaseValue.table_isload+ " = '1',"+DatabaseValue.table_sdpath+" = ? where "+DatabaseValue.table_path+" = ?";
		   			db_Database.execSQL(sql, new Object[] {sdpath, path});
		   			closeDatabase();
	   }
	   /**
	    * True only when a row of any user has this contentId and isload 1. The contentId passed
	    * must include the appended type, as the insert methods build it.
	    */
	   public boolean findbookBybookId(String bookId)
	   {
		   boolean result = false;
		   openReadableDatabase();
		   if(db_Database==null){
			   System.out.println("Onpen data");
		   }
	        Cursor cursor = db_Database.rawQuery("select * from book where isload = 1 and contentId=?", new String[] {bookId});
	        if (cursor.moveToFirst()) {
	         result = true;
	        }
	        cursor.close();
			closeDatabase();
	        return result;
	   }
	   /**
	    * Like findbookBybookId, but a row that is not loaded counts too: a download writes it before
	    * it starts, and the unzip marks it loaded once done.
	    */
	   public boolean findbookRowBybookId(String bookId)
	   {
		   openReadableDatabase();
		   Cursor cursor = db_Database.rawQuery("select * from book where contentId=?", new String[] {bookId});
		   boolean result = cursor.moveToFirst();
		   cursor.close();
		   closeDatabase();
		   return result;
	   }
	   /**
	    * Generic delete despite the name: where and args go straight to SQLiteDatabase.delete, and
	    * the result is true when at least one row was removed.
	    */
	   public boolean deleteBybookId(String db_table, String where, String[] args){
		 			openWritableDatabase();
		 			boolean result = false;
		 			result = db_Database.delete(db_table, where, args)>0;
		 			closeDatabase();
		 			return result;
       }
	   /**
	    * strings must name the twelve columns in the order of DatabaseValue.columns_table_book,
	    * because each column is read back by its position in the array. Only loaded rows are kept,
	    * and only the first row for each path, so two loaded rows with the same path give one
	    * Book.
	    */
	   public List<Book> queryLoadBookToList(String[] strings){
		    openReadableDatabase(); 									
			Cursor cursor=null;
			ArrayList<Book> arrayList=new ArrayList<Book>();
			ArrayList<String> paths=new ArrayList<String>();
			cursor=queryAllToCursor(DatabaseValue.db_table_book,strings,null);
			while(cursor.moveToNext()){
				Book s_tableitem=new Book();
				s_tableitem.table_name=cursor.getString(cursor.getColumnIndex(strings[0]));
				s_tableitem.table_contentId= cursor.getString(cursor.getColumnIndex(strings[1]));
				s_tableitem.table_contentName=cursor.getString(cursor.getColumnIndex(strings[2]));
				s_tableitem.table_titleImg= cursor.getString(cursor.getColumnIndex(strings[3]));
				s_tableitem.table_price=cursor.getString(cursor.getColumnIndex(strings[4])); 
				s_tableitem.table_path=cursor.getString(cursor.getColumnIndex(strings[5]));
				s_tableitem.table_bookSize=cursor.getString(cursor.getColumnIndex(strings[6]));
				s_tableitem.table_bookType=cursor.getString(cursor.getColumnIndex(strings[7]));
				s_tableitem.table_buyTime=cursor.getString(cursor.getColumnIndex(strings[8]));
				s_tableitem.table_isload=cursor.getString(cursor.getColumnIndex(strings[9]));
				s_tableitem.table_sdpath=cursor.getString(cursor.getColumnIndex(strings[10]));
				s_tableitem.table_userId=cursor.getString(cursor.getColumnIndex(strings[11]));
				// isload is an INTEGER column, so the "1" written at insert is stored as 1 and
				// read back by getString as "1".
				if(s_tableitem.table_isload.equals("1")){
					if(!paths.contains(s_tableitem.table_path)){
						arrayList.add(s_tableitem);
						paths.add(s_tableitem.table_path);
					}
				}
			}
			cursor.close();
			closeDatabase();
			return arrayList;	
	} 
	   /**
	    * Needs db_Database already open. The caller owns the returned cursor and must close it
	    * before calling closeDatabase.
	    */
	   public Cursor queryAllToCursor(String db_table,String[] strings,String orderBy){
		   String userId = SharePrefUtil.getString(MainApplication.getContext(),
					"userId", "");
		   String[] args={userId}; 		
			Cursor cursor=null;
			cursor=db_Database.query(db_table, strings, "userId=?", args, null, null, orderBy, null);
			return cursor;
	}
}
