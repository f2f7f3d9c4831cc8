package com.alvoria.mili.chat.commen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alvoria.mili.chat.constant.Constant;
import com.alvoria.mili.chat.item.User;
import com.alvoria.mili.chat.util.FileUtil;
import com.alvoria.mili.util.JsonHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import model.Account;
import model.Global;

/**
 * Base activity of the chat screens: the signed-in chat user, the soft keyboard, a dialog slot,
 * and taking or picking a photo. A picked photo arrives in dealPhotoResult, every other activity
 * result in handleResult.
 */
public class KXActivity extends Activity {
	private static final int REQUEST_CODE_CAMERA = 1201;
	private static final int REQUEST_CODE_GALLERY = 1202;
	private static final String STATE_CAMERA_FILE_PATH = "kx_camera_file_path";

	/** The dialog shown by this screen; dismissDialog closes it. */
	protected Dialog dialog;
	private String cameraFilePath;

	public void dismissDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}

	/**
	 * The signed-in user of the app as a chat user (uid, name, logo, gender from the profile, and
	 * the OAuth token), or null when nobody is signed in.
	 */
	public User getUserFromPreference() {
		Account account = Global.getSharedInstance().getAccount();
		if (!account.hasLogin()) {
			return null;
		}
		User user = new User();
		user.setUid(account.getUid());
		Object basic = JsonHelper.getJsonForKey(account.getProfile().getData(), "basic");
		user.setName(JsonHelper.getStrForKey(basic, "nick", ""));
		user.setLogo(JsonHelper.getStrForKey(basic, "logo", ""));
		user.setGender(Constant.Gender.valueOf(JsonHelper.getIntForKey(basic, "gender", -1)));
		user.setLoginInfo(new User.UserLoginInfo(account.getUid(), null, account.getAccess_token(), account.getTokenSecret()));
		return user;
	}

	public void hideSoftInputFromWindow() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	public void showSoftInputFromWindow() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		imm.showSoftInput(focus != null ? focus : getWindow().getDecorView(), InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Asks whether to take a photo or pick one from the gallery.
	 */
	public void showUploadPhotoOptions(String title) {
		dismissDialog();
		dialog = new AlertDialog.Builder(this).setTitle(title)
				.setItems(new String[] { "拍照", "选择手机中的照片" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (which == 0) {
							takePictureWithCamera(0);
						} else {
							selectPictureFromGallery();
						}
					}
				}).show();
	}

	/**
	 * Starts the camera (cameraFacing 0 back, 1 front), which saves the photo in the cache
	 * directory.
	 */
	public void takePictureWithCamera(int cameraFacing) {
		File file = new File(FileUtil.getKXCacheDir(this), "camera_" + System.currentTimeMillis() + ".jpg");
		cameraFilePath = file.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		intent.putExtra("android.intent.extras.CAMERA_FACING", cameraFacing);
		startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_CAMERA_FILE_PATH, cameraFilePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (cameraFilePath == null) {
			cameraFilePath = savedInstanceState.getString(STATE_CAMERA_FILE_PATH);
		}
	}

	public void selectPictureFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_CAMERA) {
			if (resultCode == RESULT_OK && cameraFilePath != null) {
				File file = new File(cameraFilePath);
				dealPhotoResult(file.getAbsolutePath(), file.getName());
			}
			cameraFilePath = null;
		} else if (requestCode == REQUEST_CODE_GALLERY) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				String path = getPicturePath(data.getData());
				if (path != null) {
					dealPhotoResult(path, new File(path).getName());
				}
			}
		} else {
			handleResult(requestCode, resultCode, data);
		}
	}

	/**
	 * A file: URI's path; content is copied into the cache directory first. Null on failure.
	 */
	private String getPicturePath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		File file = new File(FileUtil.getKXCacheDir(this), "gallery_" + System.currentTimeMillis() + ".jpg");
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			file.delete();
			return null;
		}
	}

	/**
	 * A photo was taken or picked: its file path and file name.
	 */
	protected void dealPhotoResult(String filePath, String fileName) {
	}

	/**
	 * Results of activities this screen started, other than the photo requests.
	 */
	public void handleResult(int requestCode, int resultCode, Intent data) {
	}
}
