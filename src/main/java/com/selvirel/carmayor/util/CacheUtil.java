/*
 * Measures and clears the app's two cache directories by walking them recursively. getCacheSize
 * sums both trees through getFolderSize using App's context; the clean methods delete everything
 * under a directory but keep the directory itself.
 */
package com.selvirel.carmayor.util;

import android.content.Context;

import com.selvirel.carmayor.App;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Size and clearing of the app's internal and external cache directories.
 */
public class CacheUtil {

	/**
	 * Total size of both cache directories, formatted as B, KB or MB.
	 */
	public static String getCacheSize() throws Exception {
		Context context = App.getInstance();
		long size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
		DecimalFormat df = new DecimalFormat("0.00");
		// The units are binary: e.g. 1536 bytes gives "1.50KB" and 3,145,728 gives "3.00MB"; below
		// 1024 the raw count is shown with no decimals.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		}
		return df.format(size / 1024.0 / 1024.0) + "MB";
	}

	/**
	 * Deletes the contents of the internal cache directory.
	 */
	public static void cleanInternalCache(Context context) {
		deleteContents(context.getCacheDir());
	}

	/**
	 * Deletes the contents of the external cache directory.
	 */
	public static void cleanExternalCache(Context context) {
		deleteContents(context.getExternalCacheDir());
	}

	private static long getFolderSize(File dir) {
		long size = 0;
		// The external cache dir is null when external storage is unavailable; a null or
		// unlistable directory counts as zero bytes.
		File[] files = dir != null ? dir.listFiles() : null;
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? getFolderSize(f) : f.length();
			}
		}
		return size;
	}

	private static void deleteContents(File dir) {
		File[] files = dir != null ? dir.listFiles() : null;
		if (files != null) {
			for (File f : files) {
				// A directory is emptied first because File.delete does not remove a directory
				// that still has entries.
				if (f.isDirectory()) {
					deleteContents(f);
				}
				f.delete();
			}
		}
	}
}
