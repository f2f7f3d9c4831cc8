package com.alvoria.mili.util;

import android.util.DisplayMetrics;

/**
 * Screen size, set once by MiliApplication at start.
 */
public class LocalDisplay {
	public static int SCREEN_WIDTH_PIXELS;
	public static int SCREEN_HEIGHT_PIXELS;
	public static int SCREEN_HEIGHT_DP;
	public static float SCREEN_DENSITY;

	public static void init(DisplayMetrics dm) {
		SCREEN_WIDTH_PIXELS = dm.widthPixels;
		SCREEN_HEIGHT_PIXELS = dm.heightPixels;
		SCREEN_DENSITY = dm.density;
		SCREEN_HEIGHT_DP = (int) (SCREEN_HEIGHT_PIXELS / SCREEN_DENSITY);
	}

	/**
	 * dp to pixels on this screen, e.g. 238 gives 476 at density 2.
	 */
	public static int getScaledWidthPixelsByDP(int dp) {
		return (int) (dp * SCREEN_DENSITY + 0.5f);
	}
}
