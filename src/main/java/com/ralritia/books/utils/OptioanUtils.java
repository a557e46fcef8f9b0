/*
 * Image Loader options for user avatars: the default avatar shows while loading, for an empty
 * address and on failure, and loaded images are cached in memory and on disk.
 */
package com.ralritia.books.utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ralritia.books.R;

/**
 * Universal Image Loader 的显示配置
 */
public class OptioanUtils {

	/**
	 * 用户头像：加载中、地址为空和加载失败时都显示默认头像
	 */
	public static DisplayImageOptions getPersonOptions() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.common_headportrait)
				.showImageForEmptyUri(R.drawable.common_headportrait)
				.showImageOnFail(R.drawable.common_headportrait)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		return options;
	}
}
