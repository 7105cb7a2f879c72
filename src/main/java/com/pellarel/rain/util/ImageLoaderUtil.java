/*
 * Keeps shared Universal Image Loader state in static fields and builds display options for it.
 * init() caches the library's singleton loader. getImageLoader() returns that cached loader, or
 * asks the library directly if init() has not run yet, so callers get a loader either way.
 */
package com.pellarel.rain.util;

import android.graphics.Bitmap;
import android.widget.AbsListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 图片加载工具类
 */
public class ImageLoaderUtil {
	/**
	 * Public static holders shared by every caller; nothing in this class assigns these two.
	 */
	public static DisplayImageOptions options;
	public static AbsListView.OnScrollListener pauseScrollListener;
	public static ImageLoader imageLoader;// 单例类

	/**
	 * Only caches the singleton; the loader still needs the library's own configuration before it
	 * can display images.
	 */
	public static void init() {
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * 获取ImageLoader实例
	 * 
	 * @return ImageLoader实例
	 */
	public static ImageLoader getImageLoader() {
		// Falling back to getInstance() keeps this from returning null when init() was skipped.
		return imageLoader == null ? ImageLoader.getInstance() : imageLoader;
	}

	/**
	 * 获取DisplayImageOptions类
	 * 
	 * @param stubImageRes 加载图片时的图片
	 * @param showImageForEmpt 空图片的展示
	 * @param showImageOnFail 图片加载失败
	 * @param cacheInMemory 是否在内存中缓存
	 * @param cacheOnDisc 是否在磁盘中缓存
	 */
	public static DisplayImageOptions getDsiplayImageOptions(
			int stubImageRes, int showImageForEmpt, int showImageOnFail,
			boolean cacheInMemory, boolean cacheOnDisc) {
		// RGB_565 stores 2 bytes per pixel instead of 4, halving memory per image, and
		// IN_SAMPLE_INT lets the decoder shrink large images by an integer factor.
		return new DisplayImageOptions.Builder()
				.showStubImage(stubImageRes).showImageForEmptyUri(showImageForEmpt)
				.showImageOnFail(showImageOnFail).cacheInMemory(cacheInMemory)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheOnDisc(cacheOnDisc)
				.build();
	}

}
