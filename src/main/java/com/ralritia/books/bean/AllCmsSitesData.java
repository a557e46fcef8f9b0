/*
 * Site list reply: one entry per site, giving its language and _site_key.
 */
package com.ralritia.books.bean;

import java.util.List;

/**
 * 站点列表 (getAllCmsSites.jspx)。
 */
public class AllCmsSitesData {
	public List<CmsSitesData> siteList;

	public class CmsSitesData {
		public String curLanguage;
		public String _site_key;
	}
}
