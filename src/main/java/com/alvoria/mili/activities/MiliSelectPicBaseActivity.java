/*
 * Base for screens that let the user take or choose a photo and then crop it. startPicImage offers
 * the camera or the gallery. A gallery pick comes back as request 106; its URI is resolved to a
 * file path, decoded within screen size and handed to the crop screen as a bitmap. The camera
 * writes to a cache file named by a random UUID, comes back as request 107, and that path goes to
 * the crop screen. The crop result arrives as request 105 and reaches subclasses through
 * onValidateImageCropped, which is where subclasses receive it.
 */
package com.alvoria.mili.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.activities.commons.MiliCropImageActivity;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.image.util.ImageCache;
import com.alvoria.mili.util.BitmapUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public abstract class MiliSelectPicBaseActivity extends MiliBaseActivity {
    private static final String TAG = "MiliSelectPicBaseActivity";
    
    /**
     * Passed as the source argument to the pick callbacks; the base implementations here ignore
     * it.
     */
    public static final int    PICK_PHOTO_FROM_ALBUM = 1;
    public static final int PICK_PHOTO_FROM_CAMERA = 2;
    
    /**
     * Set before the camera starts, cleared once its result is consumed or the launch fails. Being
     * static, it is shared by every instance of every subclass.
     */
    public static String photoFilePath;

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    
    /** Create a File for saving an image */
    public static File getOutputMediaFile(){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES), "mili");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // Returns null if the Pictures/mili folder cannot be created.
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
            // The timestamp has one-second resolution, so two calls in the same second name the
            // same file. createNewFile then leaves the existing file in place, and that file is
            // returned anyway.
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "IMG_"+ timeStamp + ".jpg");

        try {
			mediaFile.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while creating the file, such as unwritable storage, yields null.
			return null;
		}

        return mediaFile;
    }
    
    protected abstract void onValidateImageCropped(Bitmap bitmap);

    protected void startPicImage() {
        new AlertDialog.Builder(this).setItems(
                        new String[] { "拍照", "选择手机中的照片" }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Item 0 starts the camera; any other index falls through to the
                                // gallery.
                                switch (which) {
                                case 0:
                                    doPickCameraPhoto();
                                    break;
                                case 1:
                                default:
                                    doPickAlbumPhoto();
                                    break;
                                }
                            }
                     }).setNegativeButton("", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                 dialog.cancel();
                            }
                     }).show();
    }
    
    protected void doPickAlbumPhoto() {
        try{
            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            // Request code 106 routes the result to the gallery branch of onActivityResult; a
            // failure to start is only printed.
            startActivityForResult(i, 106);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    protected void doPickCameraPhoto() {
        String fileName = UUID.randomUUID().toString();
        // The random name is mapped to a file in the image cache. The path is kept so
        // onActivityResult can find the picture the camera writes there.
        photoFilePath = ImageCache.getInstance().getFileByUrl(fileName);
        File photofile = new File(photoFilePath);
        
        Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        i.setAction("android.media.action.IMAGE_CAPTURE");
        i.putExtra(MediaStore.EXTRA_OUTPUT, 
        Uri.fromFile(photofile));
        try {
            startActivityForResult(i, 107);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // Clearing the path when no camera app exists keeps a later 107 result from picking up
            // a stale file.
            photoFilePath = null;
        }
    }
    
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	KXLog.w(TAG, "requestCode=%d  resultCode=%d  data=%s", new Object[] { requestCode, resultCode, data });
        // Results other than RESULT_OK, such as a cancel, are ignored for all three request codes.
        if (resultCode == RESULT_OK) {
        	//从相册选取
            if (requestCode == 106) {
            	if (data != null) {
            		onPickedPhotoFilePath(getFilePathFromUri(data.getData()), PICK_PHOTO_FROM_ALBUM);
            	}
            } else if(requestCode == 107) {
                if (photoFilePath != null){
                	onPickedPhoto(photoFilePath, PICK_PHOTO_FROM_CAMERA);
                	// Cleared after use, so a repeated 107 result cannot send the same file twice.
                	photoFilePath = null;
                }
            }
            //图片剪切结束，得到裁剪后的图片
            else if(requestCode == 105){
                if (data!= null) {
                    // The crop screen returns the cropped bitmap itself as a parcelable extra
                    // under this key.
                    Bitmap bitmap = data.getParcelableExtra("EXTRA_BMP_CROPEDIMAG");
                    onValidateImageCropped(bitmap);
                }
            }   
        }
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending camera path in case this activity is destroyed while the camera is in
        // front.
        if (photoFilePath != null) {
            outState.putString("photoFilePath", photoFilePath);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores only when the static field is empty, so a path still held in memory takes
        // priority over the saved copy.
        if (photoFilePath == null && savedInstanceState != null) {
            photoFilePath = savedInstanceState.getString("photoFilePath");
        }
    }

    protected void onPickedPhotoFilePath(final String filePath, final int from) {
    	Bitmap bitmap = BitmapUtils.decodeFile(filePath, MiliApplication.getScreenWidthPixels(), MiliApplication.getScreenHeightPixels(), true);
		if (bitmap != null) {
			onPickedPhoto(bitmap, from);
		}
    }
    
    protected void onPickedPhoto(final String filePath, final int from) {
    	// A null or empty path is dropped without opening the crop screen.
    	if (filePath != null && !TextUtils.isEmpty(filePath)) {
    		MiliCropImageActivity.launchForResult(this, filePath);
    	}
    }
    
    protected void onPickedPhoto(final Bitmap bitmapOrg, final int from) {
    	if (bitmapOrg != null) {
    		MiliCropImageActivity.launchForResult(this, bitmapOrg);
    	}
    }
    
    protected String getFilePathFromUri(final Uri uri) {
        String path=null;
        if (uri == null) {
            return path;
        }
        String scheme = uri.getScheme();
        // A file URI carries its path directly, and a content URI is looked up in the DATA column;
        // any other scheme returns null.
        if ("file".equalsIgnoreCase(scheme)) {
            path = uri.getPath();
        } else if ("content".equalsIgnoreCase(scheme)) {
        	String[]projection= new String[]{MediaStore.Images.Media.DATA};
        	Cursor cursor = null;
        	try {
        		// Before Honeycomb the activity-managed query is used, and later versions query
        		// the resolver directly; either cursor is closed in finally.
        		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
        			cursor = managedQuery(uri,projection,null,null,null);
        		} else {
        			cursor = getContentResolver().query(uri, projection, null, null, null);
        		}
        		if (cursor!=null && cursor.moveToFirst()) {
        			int index = cursor.getColumnIndex(projection[0]);
        			// A missing column (index -1) or an empty cursor leaves the path null.
        			if (index >= 0) {
        				path = cursor.getString(index);
        			}
        		}
        	} finally {
        		if(cursor !=null) {
        			cursor.close();
        		}
        	}
        }
        
        return path;
    }
}
