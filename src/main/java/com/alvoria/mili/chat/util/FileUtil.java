package com.alvoria.mili.chat.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * 文件操作工具类
 */
public class FileUtil {

	/**
	 * Creates the directory and its parents. Returns whether the directory exists afterwards.
	 */
	public static boolean makeDirExist(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static void deleteFileWithoutCheckReturnValue(File file) {
		if (file != null) {
			file.delete();
		}
	}

	public static void deleteFileWithoutCheckReturnValue(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}

	/**
	 * Leaves an empty file at this path: an old file is deleted, missing parent directories are
	 * made. Failures are ignored; the later write then reports them.
	 */
	public static void ensureEmptyFile(File file) {
		file.delete();
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
		}
	}

	/**
	 * The app's external cache directory, or the internal one when no external storage is mounted.
	 * The path has no trailing separator.
	 */
	public static String getKXCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir.getAbsolutePath();
	}
}
