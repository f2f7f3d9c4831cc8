package com.alvoria.mili.image.util;

import android.content.Context;

/**
 * Holds the application context for picture downloads; the downloads themselves go through
 * ImageQueryQueue.
 */
public class ImageDownLoaderManager {
	private static ImageDownLoaderManager instance;
	private Context context;
	
	public static synchronized ImageDownLoaderManager getInstance() {
		if (instance == null)
			instance = new ImageDownLoaderManager();
		return instance;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
}
