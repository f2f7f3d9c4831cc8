/*
 * Contract for putting images into views. Images can come from a URL, a file, a phone photo, a
 * contact's number or a prepared KxImageUri. Calls take an ImageSize and a resource id to show on
 * failure. There are also rounded, circular, mirrored and largest variants for avatars and covers
 * built from actor data.
 */
package com.alvoria.mili.chat.commen;

import android.view.View;

import com.alvoria.mili.chat.constant.Constant;
import com.alvoria.mili.chat.item.Actor;
import com.alvoria.mili.chat.item.KxActor;

public interface ImageHelper
{
	void displayUrlPicture(View iv, String uri, int failedPicId);

	void displayUrlPicture(View iv, String uri, KXImageDownloadProxy.ImageSize size, int failedPicId);

	void displayFilePicture(View iv, String u, int failedPicId);

	void displayMobilePhoto(View iv, String u, int failedPicId);

	void displayPicture(View iv, ImageDownloader.KxImageUri uri, KXImageDownloadProxy.ImageSize size, int failedPicId);

	void displayPicture2(View iv, ImageDownloader.KxImageUri uri, KXImageDownloadProxy.ImageSize size, int failedPicId);

	void displayRoundAvatar(View iv, ImageDownloader.KxImageUri uri, Constant.Gender gender, KXImageDownloadProxy.ImageSize size);

	void displayCircleAvatar(View iv, ImageDownloader.KxImageUri uri, KXImageDownloadProxy.ImageSize size);

	void displayMobileContactHeadPicture(View iv, String phone, int failedPicId);

	/**
	 * Maps a URL and a requested size to the URL string to load.
	 */
	String getSizedUrl(String url, KXImageDownloadProxy.ImageSize size);

	void displayCircleAvatar(View iv, KxActor actor, KXImageDownloadProxy.ImageSize size);

	void displayRoundAvatar(View iv, Actor actor, KXImageDownloadProxy.ImageSize size);

	void displayMirrorCover(View iv, KxActor actor, KXImageDownloadProxy.ImageSize size);

    void displayLargestAvatar(View gridView, KxActor actor);
}
