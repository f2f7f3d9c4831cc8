/*
 * Base tab activity that lets a subclass get a photo from the camera or the gallery, sends it to a
 * crop screen, and receives the cropped bitmap through the abstract onValidateImageCropped.
 * startPicImage shows a two-item chooser that leads to doPickCameraPhoto or doPickAlbumPhoto, and
 * each of those starts an activity for result. onActivityResult turns the returned Uri into a file
 * path, onPickedPhotoFilePath decodes that file scaled to the screen, and onPickedPhoto launches
 * the crop activity. The camera output Uri is held in a field between the capture request and its
 * result, and it is saved and restored with the instance state. Pause and resume are also reported
 * to MobclickAgent.
 */
package com.alvoria.mili.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.activities.commons.MiliCropImageActivity;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.BitmapUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat") 
public abstract class MiliTabActivityBase extends TabActivity {

	/**
	 * Action codes passed to onPickedPhotoFilePath and onPickedPhoto to mark where a photo came
	 * from. They are separate from the request codes 106 and 107 that are used with
	 * startActivityForResult.
	 */
	public static final int PICK_PHOTO_FROM_ALBUM = 1;
	public static final int PICK_PHOTO_FROM_CAMERA = 2;
	
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	private static final String TAG = "MiliTabActivityBase";
	/**
	 * Receives the bitmap from a result with request code 105, read from the extra
	 * "EXTRA_BMP_CROPEDIMAG". The bitmap is null when that extra is absent.
	 */
	protected abstract void onValidateImageCropped(Bitmap bmp);
	
	/**
	 * Set just before the camera is launched. onActivityResult falls back to it when the camera
	 * returns no data Uri, and it is kept across recreation through onSaveInstanceState.
	 */
	private Uri mCaptureImageOutputFileUri = null;
	
	/** Create a File for saving an image */
	public static File getOutputMediaFile() {
		// Builds a file named IMG_yyyyMMdd_HHmmss.jpg in the "mili" Pictures folder. It returns
		// null if the folder can't be made or creating the file throws. Two calls within the same
		// second produce the same name, and createNewFile then leaves the existing file as it is.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_PICTURES), "mili");

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        if (! mediaStorageDir.mkdirs()){
	            Log.d("MyCameraApp", "failed to create directory");
	            return null;
	        }
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File mediaFile = null;
	    mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
	    try {
			mediaFile.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
			mediaFile = null;
		}

	    return mediaFile;
	}
	
	protected void doPickAlbumPhoto() {
		
		try {
			Intent i = new Intent();
	        i.setType("image/*");
	        i.setAction(Intent.ACTION_GET_CONTENT);
	        // Request code 106 routes the result to the gallery branch of onActivityResult.
	        // Exceptions from starting the activity, such as no app handling the intent, are only
	        // printed.
	        startActivityForResult(i, 106);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void doPickCameraPhoto() {
		
		File outputFile = getOutputMediaFile();
		if (outputFile == null) {
			return;
		}
		// Stored before launching because the capture intent carries EXTRA_OUTPUT, and the
		// returned data may then contain no Uri.
		mCaptureImageOutputFileUri = Uri.fromFile(outputFile);
		
		//intent to capture an image with the camera
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureImageOutputFileUri);
        startActivityForResult(intent, 107);
	}
	
	/**
	 * For a file Uri, returns its path directly. For a content Uri, returns the MediaStore DATA
	 * column. Returns null for a null Uri, any other scheme, an empty cursor or a missing column.
	 */
	protected String getFilePathFromUri(Uri contentUri) {
		String filePath = null;
		if(contentUri == null) {
			filePath = null;
		}
		else {
			String scheme = contentUri.getScheme();
			if ("file".equalsIgnoreCase(scheme)) {
				filePath = contentUri.getPath(); 
			} else if ("content".equalsIgnoreCase(scheme)) {
				Cursor cursor = null;
				String[] proj = { MediaStore.Images.Media.DATA };
				try {
					// Before Honeycomb the activity-managed query is used; otherwise the
					// ContentResolver is queried directly. Either cursor is closed in the finally
					// block.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						cursor = this.managedQuery(contentUri, proj, null, null, null);
					}
					else {
						cursor = getContentResolver().query(contentUri, proj, null, null, null);
					}
					if(cursor != null && cursor.moveToFirst()) {
						int column_index = cursor.getColumnIndex(proj[0]);
						if (column_index >= 0) {
							filePath = cursor.getString(column_index);
						}
					}
				}
				finally {
					if(cursor != null) {
						cursor.close();
					}
				}
			}
		}
		return filePath;
	}
	
	@Override  
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		KXLog.w(TAG, "requestCode=%d  resultCode=%d  data=%s", requestCode, resultCode, data);
        // Cancelled or failed results are ignored for all three request codes.
        if (resultCode == RESULT_OK) {
				
            if (requestCode == 106 && data != null) {
				Uri contentUri = data.getData();
				String strPath = getFilePathFromUri(contentUri);
				onPickedPhotoFilePath(strPath, PICK_PHOTO_FROM_ALBUM);
				
			} else if (requestCode == 107) {
				
				// If the camera returns null data, the stored output Uri is used instead. Example:
				// data is null, so the file Uri of the IMG_ file is used, and its path comes from
				// the "file" scheme branch.
				Uri contentUri = data == null ? null : data.getData();
				if(contentUri == null) {
					contentUri = mCaptureImageOutputFileUri;
				}
				String strPath = getFilePathFromUri(contentUri);
				onPickedPhotoFilePath(strPath, PICK_PHOTO_FROM_CAMERA);
				
			} else if (requestCode == 105 && data != null) {
				onValidateImageCropped((Bitmap)data.getParcelableExtra("EXTRA_BMP_CROPEDIMAG"));
			}
            
        }
    }
	
	/**
	 * Decodes the file scaled against the screen width and height. If decodeFile returns null, the
	 * pick ends without any message.
	 */
	protected void onPickedPhotoFilePath(final String strPath, final int action) {

		int rWidth = MiliApplication.getScreenWidthPixels();
		int rHeight = MiliApplication.getScreenHeightPixels();
		Bitmap bmp = BitmapUtils.decodeFile(strPath, rWidth, rHeight, true);
		if(bmp != null) {
			onPickedPhoto(bmp, action);
		}
	}
	
	/**
	 * Subclasses may override this to handle the bitmap themselves. By default, a non-null bitmap
	 * is handed to MiliCropImageActivity.launchForResult.
	 */
	protected void onPickedPhoto(final Bitmap bmp, final int action) {
	
		if(bmp != null) {
	        MiliCropImageActivity.launchForResult(this, bmp);
		}
	}
	

	protected void startPicImage() {
		String items[] = new String[]{"拍照", "选择手机中的照片"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Item 0 starts the camera. Item 1, or any other index, opens the gallery.
				switch(which) {
				case 0://拍照
					doPickCameraPhoto();
					break;
				case 1://从图库
				default:
					doPickAlbumPhoto();
					break;
				}
			}
		});
		builder.setNegativeButton("", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the camera Uri lets a result that arrives after the activity was recreated still
		// find the captured file.
		outState.putParcelable("capture_image_output_uri", mCaptureImageOutputFileUri);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCaptureImageOutputFileUri = savedInstanceState.getParcelable("capture_image_output_uri");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
