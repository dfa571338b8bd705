/*
 * Measures and clears three cache locations: the internal cache dir, the external cache dir and
 * the image loader's own cache directory. They are gathered in an ordered set, so a directory
 * reached twice is walked only once. Sizes are summed recursively and formatted in 1024-based
 * units. Clearing deletes each directory's contents but keeps the directories, then empties the
 * image loader's memory cache.
 */
package cn.ralrinex.tool;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 缓存的统计和清除（应用缓存目录、外部缓存目录、图片加载器的磁盘缓存目录）
 */
public class CleanCacheTool {

	/**
	 * 存储卡是否可用
	 */
	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 缓存大小，没有缓存时为 "0Byte"
	 */
	public static String getCacheSize(Context context) {
		long size = 0;
		for (File dir : cacheDirs(context)) {
			size += getFolderSize(dir);
		}
		return formatSize(size);
	}

	public static void cleanAllCache(Activity activity) {
		for (File dir : cacheDirs(activity)) {
			deleteContents(dir);
		}
		ImageLoader.getInstance().clearMemoryCache();
	}

	private static Set<File> cacheDirs(Context context) {
		Set<File> dirs = new LinkedHashSet<File>();
		dirs.add(context.getCacheDir());
		// getExternalCacheDir can return null when external storage is not available, and the
		// helpers below count a null entry as empty.
		dirs.add(context.getExternalCacheDir());
		// 没有存储卡时图片缓存就在应用缓存目录中，只算一次
		dirs.add(StorageUtils.getOwnCacheDirectory(context, "ralrinex/Cache"));
		return dirs;
	}

	private static long getFolderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				size += getFolderSize(child);
			}
		}
		return size;
	}

	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteContents(file);
			}
			// This runs after the recursive call, so a child directory is already empty when its
			// own delete is tried.
			file.delete();
		}
	}

	/**
	 * Each threshold is a power of 1024, so 1536 gives 1.50KB and 3145728 gives 3.00MB. Locale.US
	 * keeps the decimal separator a dot.
	 */
	private static String formatSize(long size) {
		if (size < 1024) {
			return size + "Byte";
		} else if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.2fKB", size / 1024.0);
		} else if (size < 1024 * 1024 * 1024) {
			return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
		}
		return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
	}
}
