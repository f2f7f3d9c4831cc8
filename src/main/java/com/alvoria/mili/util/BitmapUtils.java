package com.alvoria.mili.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class BitmapUtils {

	public static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
		return decodeFile(path, maxWidth, maxHeight, false);
	}

	/**
	 * Decodes a picture file sampled down by powers of two until it fits maxWidth x maxHeight;
	 * null when it can't be read. With rotate, a photo is turned upright as its EXIF orientation
	 * says (cameras store it sideways).
	 */
	public static Bitmap decodeFile(String path, int maxWidth, int maxHeight, boolean rotate) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int sample = 1;
		while (opt.outWidth / sample > maxWidth || opt.outHeight / sample > maxHeight)
			sample *= 2;
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(path, opt);
		if (bmp == null || !rotate)
			return bmp;

		int degrees = 0;
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			}
		} catch (IOException e) {
		}
		if (degrees == 0)
			return bmp;
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	}
}
