/*
 * Builds image loader display options from one shared base: a solid placeholder for loading, empty
 * and failed images, memory and disk caching, and EXIF orientation. The list variant adds exact
 * scaling and RGB_565 to reduce bitmap memory.
 */
package cn.ralrinex.tool;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Universal Image Loader 的显示参数
 */
public class Options {

	private static final int PLACEHOLDER_COLOR = 0xffe5e5e5;

	/**
	 * 默认参数（加载中、地址为空、加载失败时显示灰色占位图）
	 */
	public static DisplayImageOptions getDefaultOptions() {
		return builder().build();
	}

	/**
	 * 列表用的参数（省内存）
	 */
	public static DisplayImageOptions getListOptions() {
		return builder().imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	private static DisplayImageOptions.Builder builder() {
		// Each call creates a new placeholder drawable, so no two option sets share one instance.
		ColorDrawable placeholder = new ColorDrawable(PLACEHOLDER_COLOR);
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(placeholder)
				.showImageForEmptyUri(placeholder)
				.showImageOnFail(placeholder)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true);
	}
}
