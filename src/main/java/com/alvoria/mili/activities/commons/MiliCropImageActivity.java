/*
 * Lets the user pick a crop region of a bitmap and returns the cropped bitmap to the caller as an
 * activity result. A caller uses launchForResult, which parks the bitmap in the static SOURCE_BMP
 * and starts this activity with request code 105. onCreate then builds the views and shows that
 * bitmap in the CropImageView. The use button is enabled only once an image has been set. Pressing
 * use crops and returns the result with RESULT_OK under RESULT_EXTRA_BMP_CROPEDIMAG, while cancel
 * returns RESULT_CANCELED.
 */
package com.alvoria.mili.activities.commons;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.BitmapUtils;
import com.alvoria.mili.util.LogUtil;
import com.alvoria.view.CropImageView;

public class MiliCropImageActivity extends MiliBaseActivity {
	
	/**
	 * Static handoff slot: the source bitmap reaches the new activity through this field rather
	 * than through the Intent. Each launch replaces it, and startPreview reads it.
	 */
	public static Bitmap SOURCE_BMP = null;
	public static final String RESULT_EXTRA_BMP_CROPEDIMAG = "EXTRA_BMP_CROPEDIMAG";
	
	private CropImageView mCropImageView = null;
	private Button mBtnUse = null;
	
	private void initViews() {
		mCropImageView = (CropImageView)findViewById(R.id.crop_image);
		mBtnUse = (Button)findViewById(R.id.use);
		// Stays disabled until startPreview has an image to show, so use cannot be pressed with
		// nothing to crop.
		mBtnUse.setEnabled(false);
		mCropImageView.resetCropBorder(0);
	}
	
	public static void launchForResult(Activity context, Bitmap preview) {
		Intent intent = new Intent();
		intent.setClass(context, MiliCropImageActivity.class);
		if (SOURCE_BMP != null) {
			SOURCE_BMP = null;
		}
		SOURCE_BMP = preview;
		// 105 is the request code the caller's onActivityResult receives along with the cropped
		// bitmap.
		context.startActivityForResult(intent, 105);
	}
	
	public static void launchForResult(Activity context, String imagePath) {
		// Decodes the file bounded by the screen size; if decoding returns null the activity is
		// not started at all and the caller gets no result.
		Bitmap preview = BitmapUtils.decodeFile(imagePath, MiliApplication.getScreenWidthPixels(), MiliApplication.getScreenHeightPixels());
		if (preview != null) {
			launchForResult(context, preview);
		}
	}
	
	private void loadSourceImage() {
		startPreview();
	}
	
	private void startPreview() {
		try {
			// With no source bitmap the view stays empty and use stays disabled; any Throwable
			// while setting the image, including an out-of-memory Error, is logged instead of
			// ending the activity.
			if (SOURCE_BMP != null) {
				mCropImageView.setImageBitmap(SOURCE_BMP);
				mBtnUse.setEnabled(true);
			}
		} catch (Throwable t) {
			LogUtil.e(this, t.toString());
		}
	}
	
	public void cancelBtnClick(View v) {
		this.setResult(Activity.RESULT_CANCELED);
		this.finish();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so this closing transition replaces the default one.
		overridePendingTransition(R.anim.slide_fadein, R.anim.slide_out_to_bottom);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		initViews();
		loadSourceImage();
	}
	
	
	/**
	 * Shared return path for the use button and the background task: the cropped bitmap travels in
	 * the result Intent as a Parcelable extra.
	 */
	void onCroppedImageGenerated(Bitmap croppedBmp) {
		Intent intent = new Intent();
		intent.putExtra(RESULT_EXTRA_BMP_CROPEDIMAG, croppedBmp);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void useBtnClick(View v) {
		
		// Cropping runs on the UI thread here; a null crop leaves the activity open with no result
		// set.
		final Bitmap cropImgBmp = mCropImageView.getCroppedImage();
		if (cropImgBmp != null) {
			onCroppedImageGenerated(cropImgBmp);
			cropImgBmp.recycle();
		}
	}
	
	/**
	 * Background variant: doInBackground crops the first CropImageView passed in and logs how many
	 * milliseconds it took, and onPostExecute hands any non-null result to onCroppedImageGenerated
	 * on the UI thread.
	 */
	private class AsyncCropImageTask extends AsyncTask<CropImageView, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(CropImageView... params) {
			Bitmap bmpGen = null;
			if (params != null && params.length > 0) {
				long currentTimeMillis = System.currentTimeMillis();
				bmpGen = params[0].getCroppedImage();
				KXLog.w("AsyncCropImageTask", "crop image in background ellipse time>>%s", new Object[]{System.currentTimeMillis() - currentTimeMillis});
			}
			return bmpGen;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				onCroppedImageGenerated(result);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		
	}

}
