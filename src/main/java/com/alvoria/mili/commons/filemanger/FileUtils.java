package com.alvoria.mili.commons.filemanger;

import android.graphics.Bitmap;

import com.alvoria.mili.util.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	/**
	 * Writes the bitmap to dst as a JPEG and gives the file's path, or null when it can't be
	 * written.
	 */
	public static String savePicture(File dst, Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
				return dst.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			utils.closeSilently(out);
		}
		return null;
	}
}
