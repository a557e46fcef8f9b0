package org.icxx.readerapp.service;

/**
 * 书架刷新标志: set when a book was bought (cloud and local shelf) or a book was read (local shelf),
 * so the shelf knows to reload.
 */
public class ICXXConstants {
	public static boolean LOGIN_SHELF_CLOUD = false;
	public static boolean LOGIN_SHELF_LOCAL = false;
	public static boolean READBACK_SHELF_LOCAL = false;
}
