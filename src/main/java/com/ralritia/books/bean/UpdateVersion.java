package com.ralritia.books.bean;

/**
 * 版本更新。SettingsActivity only declares a field of this type and reads the update reply with
 * org.json, so nothing is held here.
 */
public class UpdateVersion {
}
