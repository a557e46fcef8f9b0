package com.ralritia.books.download.entity;

/**
 * A book row made from a cloud-shelf category result (BookSearchCategoryData.SearchCategoryData).
 * The same columns as Book (see DatabaseValue).
 */
public class SearchCatDetails extends Book {

    public SearchCatDetails(String table_name, String table_contentId,
            String table_contentName, String table_titleImg,
            String table_price, String table_path, String table_bookSize,
            String table_bookType, String table_buyTime, String table_isload,
            String table_sdpath, String table_userId) {
        super(table_name, table_contentId, table_contentName, table_titleImg, table_price, table_path,
                table_bookSize, table_bookType, table_buyTime, table_isload, table_sdpath, table_userId);
    }
}
