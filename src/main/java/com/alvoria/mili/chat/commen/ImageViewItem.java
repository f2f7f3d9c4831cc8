/*
 * Pairs an image request with the view meant to display it.
 */
package com.alvoria.mili.chat.commen;

import android.view.View;

public class ImageViewItem
{
	public ImageDownloader.KxImageUri mUrl = null;

	public View mImgView = null;

	public ImageViewItem(ImageDownloader.KxImageUri url, View view)
	{
		mUrl = url;

		mImgView = view;
	}
}
