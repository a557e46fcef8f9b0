/*
 * Models a bookshelf result as a total count plus a list of book entries. Each entry is a plain
 * bean with a getter and setter for every field. Every entry field except score is a String, so
 * prices, sizes and times arrive as text and any arithmetic needs a parse by the caller. The
 * nested class is static, so entries can be created on their own without an outer instance.
 */
package com.ralritia.books.download.entity;

import java.util.List;

public class BookShelfEntity {
    /**
     * Held as text and set separately from bookList. Nothing here keeps it equal to
     * bookList.size().
     */
    public String totalCount;
    /**
     * Stays null until assigned, because no empty list is created here.
     */
    public List<BookListEntity> bookList;

    public static class BookListEntity {
        private String contentId;
        private String path;
        private String contentName;
        private String bookSize;
        private String buyTime;
        private String titleImg;
        private String price;
        /**
         * Download flag stored as text; no allowed values are checked here.
         */
        private String hasDownLoad;
        /**
         * The only primitive field. An entry whose setScore was never called reports 0, while
         * every String field reports null.
         */
        private int score;
        private String attachType;
        private String author;
        /**
         * Typed as String, so if entries are ordered by this value as text, "10" comes before "9".
         */
        private String order;

        public String getOrder() {
            return order;
        }

        public void setOrder(String order) {
            this.order = order;
        }

        public String getAttachType(){
            return attachType;
        }
        public void setAttachType(String attachType){
            this.attachType=attachType;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getContentName() {
            return contentName;
        }

        public void setContentName(String contentName) {
            this.contentName = contentName;
        }

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public void setContentId(String contentId) {
            this.contentId = contentId;
        }

        public void setTitleImg(String titleImg) {
            this.titleImg = titleImg;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setBookSize(String bookSize) {
            this.bookSize = bookSize;
        }

        public void setBuyTime(String buyTime) {
            this.buyTime = buyTime;
        }

        public String getContentId() {
            return contentId;
        }

        public String getTitleImg() {
            return titleImg;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getPath() {
            return path;
        }

        public String getBookSize() {
            return bookSize;
        }

        public String getBuyTime() {
            return buyTime;
        }

        public String getHasDownLoad() {
            return hasDownLoad;
        }

        public void setHasDownLoad(String hasDownLoad) {
            this.hasDownLoad = hasDownLoad;
        }
    }
}
