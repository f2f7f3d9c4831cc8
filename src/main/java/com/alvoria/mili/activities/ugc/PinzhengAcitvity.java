/*
 * Collects a description and proof pictures for returning an object, then submits them. Each
 * picture comes from the camera or the gallery and passes through the crop screen as request 105.
 * It is then uploaded on its own, and the server's pic_str and pic_url are appended to the images
 * JSON array in content. The horizontal list shows that array plus a trailing add button.
 * Submitting joins the stored imgstr values with ';', posts them with the description and the
 * object_id extra, and finishes with result 1102 on success.
 */
package com.alvoria.mili.activities.ugc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.activities.commons.MiliCropImageActivity;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.BitmapUtils;
import com.alvoria.mili.util.ImageQueryQueue;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.HorizontalListView;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.mili.view.WaittingAlertView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

@SuppressLint("HandlerLeak")
public class PinzhengAcitvity extends MiliBaseActivity implements	View.OnClickListener, AdapterView.OnItemClickListener {
	protected TitleBar mTitleBar;
	private EditText etPingzheng;
	private Button pinBtn;
	private HorizontalListView pinLayout;
	/**
	 * Its only key is "images", a JSON array of {imgstr, url} objects. It is created by the first
	 * successful picture upload, and the adapter, onItemClick and upLoad all read it.
	 */
	private HashMap<String,Object> content= new HashMap<String,Object>();
	private BaseAdapter picAdapter;
	/**
	 * A single add-button view, inflated once and reused for the last list slot.
	 */
	private View addPhoto;

	/**
	 * Makes an empty IMG_<timestamp>.jpg under a "mili" folder in the public Pictures directory
	 * and returns it, or null if the folder or the file cannot be created. The timestamp only has
	 * second precision, so two calls within the same second return the same name; the file is
	 * still returned even if it already exists.
	 */
	@SuppressLint("SimpleDateFormat")
	public static File getOutputMediaFile() {

		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File dir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"mili");

		File mediaFile = null;
		// Create the storage directory if it does not exist
		if (!dir.exists() && !dir.mkdirs()) {
			Log.d("MyCameraApp", "failed to create directory");
		} else {

			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(new Date());

			mediaFile = new File(dir.getPath() + File.separator + "IMG_"
					+ timeStamp + ".jpg");
			try {
				mediaFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
				mediaFile = null;
			}
		}

		return mediaFile;
	}
	
	private class PicAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			// The extra slot is the add button, which always sits after the pictures. For example,
			// two pictures give a count of 3.
			return JsonHelper.getCount(content.get("images"))+1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v =  null;
			if(position==getCount()-1)
			{
				if(addPhoto==null)
				{
					addPhoto = LayoutInflater.from(PinzhengAcitvity.this).inflate(R.layout.add_photo_button, null);
				}
				v = addPhoto;
			}
			else
			{
				// A recycled view may be the shared add button, so it must never be reused as a
				// picture cell; in that case a new cell is inflated instead.
				if(convertView != addPhoto)
				{
					v = convertView;
				}
				if(v==null)
				{
					v = LayoutInflater.from(PinzhengAcitvity.this).inflate(R.layout.add_photo_cell, null);
				}
				URLImageView iv = (URLImageView) v.findViewById(R.id.icon);
				// Loads each cell from the url saved for that picture, falling back to an empty
				// string.
				iv.setUrlWithType(JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(content.get("images"), position),"url",""), 0);
			}
			return v;
		}
		
	}

	/**
	 * Needs at least one uploaded picture; the description may be empty. The request is a form
	 * post with no body fields, so everything travels in the query string.
	 */
	private void upLoad() {
		String desc = etPingzheng.getText().toString();
		String pics = "";
		if(content.containsKey("images"))
		{
			for(int i=0;i<JsonHelper.getCount(content.get("images"));i++)
			{
				// Builds a ';'-separated list. For example, imgstr values "a" and "b" give "a;b".
				if(i==0)
					pics = JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(content.get("images"),i), "imgstr", "");
				else
					pics += (";"+JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(content.get("images"),i), "imgstr", ""));
			}
		}
		// With no pictures, only a notice dialog is shown and nothing is sent.
		if(pics.length()==0)
		{
			AlertDialog.Builder b1 = new AlertDialog.Builder(this);
			b1.setTitle("提示");
			b1.setMessage("请提交凭证图片");
			b1.setPositiveButton("好",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			b1.show();
			return;
		}
		final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(PinzhengAcitvity.this);
		alert.setTitle("正在提交");
		alert.show();
		// object_id must have been put into the launch extras. The description and the joined pics
		// are URL-encoded so that ';' and spaces survive.
		String url = "/object/returned.json?object_id="+getIntent().getExtras().getLong("object_id")+"&description="+utils.URLEncode(desc)+"&pics="+utils.URLEncode(pics)+"&accessToken=";
		System.out.println("url = "+url);
		Global.getSharedInstance().multiRequest.post_form(url,null, new HttpQueueListener(){

			@Override
			public void http_callback(HttpQueue queue, HttpResult results, HttpParameter parameter, int arg3) {
				// The server signals success with ret 0; a missing ret reads as -100 and counts as
				// failure. Either way the waiting view is closed.
				if (0 == JsonHelper.getIntForKey(results.hjson, "ret", -100)) {
					alert.cancel();
					CustomToast.showToast("已提交成功！",true,false);
					// 1102 tells the caller that the proof was submitted.
					PinzhengAcitvity.this.setResult(1102);
					PinzhengAcitvity.this.finish();
				} else {
					alert.cancel();
					CustomToast.showToast(JsonHelper.getStrForKey(results.hjson, "error","无法连接网络，请稍候重试"), false, false);
				}
			}

			@Override
			public void http_download_progress(int arg0, int arg1, HttpParameter arg2) {
			}

			@Override
			public void http_upload_progress(int arg0, int arg1, HttpParameter arg2) {
			}
			
		},null, 0);
	}

	/**
	 * Remembers where the camera was told to write, because the camera result may not carry a Uri.
	 * It is kept in the instance state so a result that arrives after the activity is recreated
	 * can still find the file.
	 */
	private Uri mCaptureImageOutputFileUri = null;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("capture_image_output_uri", mCaptureImageOutputFileUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCaptureImageOutputFileUri = savedInstanceState.getParcelable("capture_image_output_uri");
	}

	/**
	 * These values are passed as the method argument of onPickedPhotoFilePath to mark where a
	 * picture came from.
	 */
	public static final int PICK_PHOTO_FROM_ALBUM = 1;
	public static final int PICK_PHOTO_FROM_CAMERA = 2;



	/**
	 * Uses request code 106, which onActivityResult turns into a file path. Any failure to start
	 * the picker is only printed.
	 */
	protected void doPickAlbumPhoto() {
		try {
			Intent pickPhotoIntent = new Intent();
			pickPhotoIntent.setType("image/*");
			pickPhotoIntent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(pickPhotoIntent, 106);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without a file to write into, the camera is not launched. Otherwise the file's Uri is stored
	 * first and passed as EXTRA_OUTPUT, with request code 107.
	 */
	protected void doPickCameraPhoto() {
		File outputFile = getOutputMediaFile();
		if (outputFile == null) {
			return;
		}
		mCaptureImageOutputFileUri = Uri
				.fromFile(outputFile);
		Intent captureIntent = null;

		String action = MediaStore.ACTION_IMAGE_CAPTURE;
		captureIntent = new Intent(action);
		captureIntent.setAction(action);
		captureIntent.putExtra(
				android.provider.MediaStore.EXTRA_OUTPUT,
				mCaptureImageOutputFileUri);

		startActivityForResult(captureIntent, 107);
	}

	/**
	 * file: Uris give their path directly, and content: Uris are looked up through the MediaStore
	 * DATA column. Before Honeycomb this uses managedQuery, later the content resolver. The result
	 * is null for a null Uri, any other scheme, no row or no such column. The cursor is closed in
	 * every case.
	 */
	protected String getFilePathFromUri(Uri uri) {
		if (uri == null)
			return null;
		String scheme = uri.getScheme();
		String filePath = null;
		if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
			filePath = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;
			try { 
				if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB)
				{
					cursor = managedQuery(uri, filePathColumn, null, null, null);
				}
				else
				{
					cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
				}
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor
							.getColumnIndex(filePathColumn[0]);
					if (columnIndex >= 0) {
						filePath = cursor.getString(columnIndex);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return filePath;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored. The flow runs 106/107 → decode → crop screen →
		// 105 → upload.
		if (resultCode == RESULT_OK) {
			if (requestCode == 106 && data != null) {
				String filePath = getFilePathFromUri(data.getData());
				onPickedPhotoFilePath(filePath, PICK_PHOTO_FROM_ALBUM);
			} else if (requestCode == 107) {
				// If the camera returns no Uri, the file chosen in doPickCameraPhoto is read
				// instead.
				Uri captureImageUri = (data != null ? data.getData() : null);
				if (captureImageUri == null) {
					captureImageUri = mCaptureImageOutputFileUri;
				}
				String filePath = getFilePathFromUri(captureImageUri);
				onPickedPhotoFilePath(filePath, PICK_PHOTO_FROM_CAMERA);
			} else if (requestCode == 105
					&& data != null) {
				// The crop screen hands the cropped image back as the "EXTRA_BMP_CROPEDIMAG"
				// parcelable.
				Bitmap bitmap = (Bitmap) data.getParcelableExtra("EXTRA_BMP_CROPEDIMAG");
				onValidateImageCropped(bitmap);
			}
		}
	}



	/**
	 * Only the submit button is handled; every other view is ignored.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.pinzheng_button:
			System.out.println("upload = ");
			upLoad();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pingzheng);

		mTitleBar = new TitleBar(this, findViewById(R.id.pinzheng_title));
		etPingzheng = (EditText) findViewById(R.id.pinzheng_et);
		pinBtn = (Button) findViewById(R.id.pinzheng_button);
		pinLayout = (HorizontalListView) findViewById(R.id.pinzheng_piclayout);
		mTitleBar.setCenterText("退货凭证提交");
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
					@Override
					public void onLeftButtonClick() {
						PinzhengAcitvity.this.finish();
					}

					@Override
					public void onRightButtonClick() { 
					}


					@Override
					public void clickCallBack(View v, TitleBar.TitleMotionEvent event) {
					}
				});
		pinBtn.setOnClickListener(this);
		picAdapter = new PicAdapter();
		pinLayout.setAdapter(picAdapter);
		pinLayout.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// A tap on a picture offers to remove it. A tap on the trailing add slot opens the source
		// chooser.
		if(position<JsonHelper.getCount(content.get("images")))
		{
			new AlertDialog.Builder(this).setItems(new String[]{"移除照片"},new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==0)
					{
						// Removing shifts later pictures down by one index, and the adapter
						// refresh redraws them.
						JsonHelper.removeForIndex(content.get("images"), position);
						picAdapter.notifyDataSetChanged();
					}else{
						JsonHelper.removeForIndex(content.get("images"), position);
						startPicImage();
						picAdapter.notifyDataSetChanged();
					}
				}
			}).setNegativeButton(R.string.cancel, null).show();
		}
		else
		{
			startPicImage();
		}
	}


	/**
	 * The crop screen's answer comes back in onActivityResult as request 105. The method argument
	 * is not used here.
	 */
	protected void onPickedPhoto(Bitmap bitmap,
			final int method) {
		if (bitmap != null) {
			MiliCropImageActivity.launchForResult(this, bitmap);
		}
	}


	protected void onPickedPhotoFilePath(String filePath,
			int method) {
		// Decodes the file bounded by the screen size in pixels. If the path is null or decoding
		// fails, no crop screen opens.
		Bitmap bitmap = BitmapUtils
				.decodeFile(
						filePath,
						MiliApplication
								.getScreenWidthPixels(),
						MiliApplication
								.getScreenHeightPixels(),
						true);
		if (bitmap != null) {
			onPickedPhoto(bitmap, method);
		}
	}
	
	/**
	 * Sends the cropped bitmap as the "ufile" form field. When the server reports success, a
	 * worker thread pre-fills the image cache at several widths. It then posts back so that the
	 * {imgstr, url} entry is added to images and the list redraws.
	 */
	protected void onValidateImageCropped(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
		alert.setLoadingText("正在上传图片");
		alert.show();
		final Hashtable form_data = new Hashtable();
		form_data.put("ufile", bitmap);
		// The empty accessToken value is sent as it stands.
		Global.getSharedInstance().multiRequest.post_form("/object/upload_pic.json?&accessToken=",form_data,new HttpQueueListener(){

			@Override
			public void http_callback(HttpQueue queue, HttpResult results, HttpParameter parameter,
					int arg3) {
				if(0==JsonHelper.getIntForKey(results.hjson, "ret", -100))
				{
					Object data = JsonHelper.getJsonForKey(results.hjson, "data");
					final String img_str = JsonHelper.getStrForKey(data, "pic_str",null);
					final String url = JsonHelper.getStrForKey(data, "pic_url",null);
					// This Handler is bound to the thread that runs this callback, so the changes
					// to images and to the adapter happen on that thread and not on the worker.
					final Handler handle = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if(msg.what==1)
							{
								alert.dismiss();
								// Nothing in this class sends what == 1.
								ImageQueryQueue.cacheImage(QueryQueueHelper.construct_url_with_img_width(url, msg.arg1),(Bitmap)msg.obj);
							}
							else if(msg.what==2)
							{
								alert.dismiss();
								Object json = JsonHelper.createJson(false);
								JsonHelper.setStrForKey(json, "imgstr", img_str);
								JsonHelper.setStrForKey(json, "url", url);
								Object images = content.get("images");
								if(images==null)
								{
									// The array is created on the first successful upload, so
									// content only has "images" once a picture exists.
									images = JsonHelper.createJson(true);
									content.put("images", images);
								}
								JsonHelper.addObjectToArray(json, images);
								picAdapter.notifyDataSetChanged();
							}
						}
					};
					Runnable r = new Runnable(){
						@Override
						public void run() {
							try
							{
								// Each entry is a width passed to construct_url_with_img_width to
								// form a cache key. The list is in ascending order, which the
								// break below relies on.
								int[] sizes = {50,74,100,148,160,203,300,320,325,406,640,960};
								int width = bitmap.getWidth();
								int height = bitmap.getHeight();
								
								for (int i=0,l=sizes.length;i<l;i++) {
									String context_url = QueryQueueHelper.construct_url_with_img_width(url, sizes[i]);
									String cache_path = ImageQueryQueue.get_file_cache_for_key(context_url);
									// Widths below the source width get a scaled JPEG with the
									// same aspect ratio. For example, a 1000x800 source at width
									// 300 gives 300 * 800 / 1000 = 240, so 300x240. The first
									// width at or above the source width stores the original as
									// PNG and stops the loop. For a 500-wide source, 50 to 406 are
									// scaled, 640 gets the original, and 960 is skipped.
									if(sizes[i]<width)
									{
										int cache_w = sizes[i];
										int cache_h = (int)((float)sizes[i]*height/width);
										Bitmap bitmap_new = Bitmap.createScaledBitmap(bitmap, cache_w, cache_h, false);
										KXLog.w("Background Cache Image", "source bitmap size(%d, %d), generated bitmap size(%d, %d)", new Object[]{width,height,bitmap_new.getWidth(),bitmap_new.getHeight()});
										ByteArrayOutputStream stream = new ByteArrayOutputStream();
										bitmap_new.compress(Bitmap.CompressFormat.JPEG, 100, stream);
										byte[] bs=stream.toByteArray();
										stream.close();
										MiliApplication.cacheFileManager.getImageCacheWorker().store(cache_path, bs);
										bitmap_new.recycle();
									}else{
										ByteArrayOutputStream stream = new ByteArrayOutputStream();
										bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
										byte[] bs=stream.toByteArray();
										stream.close();
										MiliApplication.cacheFileManager.getImageCacheWorker().store(cache_path, bs);
										break;
									}
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
							finally{
								// The source bitmap is always recycled after caching, so it must
								// not be used after this thread runs.
								if(bitmap!=null&&!bitmap.isRecycled())
									bitmap.recycle();
							}
							// The message is sent even if caching threw, so a successful upload is
							// always added to the list.
							Message m = handle.obtainMessage();
							m.what=2;
							handle.sendMessage(m);
							form_data.clear();
						}
					};
					new Thread(r).start();
				}
				else
				{
					// On failure the waiting view stays open and shows the server's error, or a
					// network message when there is none.
					alert.setTitle(JsonHelper.getStrForKey(results.hjson, "error","无法连接网络，请稍候重试"));
				}
			}

			@Override
			public void http_download_progress(int arg0, int arg1, HttpParameter arg2) {
			}

			@Override
			public void http_upload_progress(int arg0, int arg1, HttpParameter arg2) {
			}
			
		},null, 0);
	}

	/**
	 * Choice 0 opens the camera, and any other choice opens the gallery picker.
	 */
	protected void startPicImage() {
		AlertDialog.Builder b0 = new AlertDialog.Builder(this);
		b0.setItems(new String[] { "拍照", "选择手机中的照片" },new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							doPickCameraPhoto();
							break;
						default:
							doPickAlbumPhoto();
							break;
						}
					}
				}).setNegativeButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}
}
