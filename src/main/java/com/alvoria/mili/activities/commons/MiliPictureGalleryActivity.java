/*
 * Shows a full-screen, swipeable gallery of images described by a list of JSON objects and lets
 * the user save the current image to external storage. launch puts the list, the start index and
 * an action string in the Intent. onCreate reads them back in fetchIntentData before initViews
 * runs, because the adapter and the page indicator both read mImageListData and mInitialIndex. The
 * action decides which key holds each image URL: "url" for ACTION_VIEW_ITEM_PIC and "logo" for
 * anything else. The adapter tags its image loads with its own hash code as a queue sequence, and
 * finish cancels that sequence.
 */
package com.alvoria.mili.activities.commons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.chat.chatting.DotView;
import com.alvoria.mili.commons.filemanger.FileUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.MD5;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.view.DownloadingImageView;
import com.alvoria.view.KXGallery;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MiliPictureGalleryActivity extends MiliBaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	
	/**通过该Action查看的大图对象来自于Json数组对象*/
	public static final String ACTION_VIEW_ITEM_PIC = "com.alvoria.mili.viewphoto.item_pics";
	/**通过该Action启动查看的大头像对象来自Json数组对象*/
	public static final String ACTION_VIEW_LOGO_PIC = "com.alvoria.mili.viewphoto.logo_pics";
	/**
	 * Intent extra holding the position the gallery opens at; missing means 0.
	 */
	private static final String EXTRA_KEY_INT32_INTIAL_INDEX = "int32_initial_index";
	
	/**
	 * Intent extra holding the image list that launch stores.
	 */
	private static final String EXTRA_KEY_JSONARRAY_IMAGELIST = "jsonarray_imagelist";
	
	private KXGallery mGallery = null;
	protected ArrayList<HashMap<Object, Object>> mImageListData = null;
	protected int mInitialIndex = 0;
	private ImageGalleryAdapter mImageGalleryAdapter = null;
	private DotView mPageIndicator = null;
	
	private  static final int DATA_SOURCE_TYPE_OBJECTITEM = 0;
	private  static final int DATA_SOURCE_TYPE_LOGO = 1;
	/**
	 * Default only; fetchIntentData overwrites it from the launch action.
	 */
	protected int mDataSourceType = DATA_SOURCE_TYPE_OBJECTITEM;
	
	
	private void fetchIntentData() {
		
		Intent intent = getIntent();
		if (intent != null) {
			mInitialIndex = intent.getIntExtra(EXTRA_KEY_INT32_INTIAL_INDEX, 0);
			// Reads back the list stored by launch; initViews calls size() on it, so it must be
			// present, and launch only starts the activity with a non-empty array.
			mImageListData = (ArrayList<HashMap<Object, Object>>) intent.getSerializableExtra(EXTRA_KEY_JSONARRAY_IMAGELIST);
			String action = intent.getAction();
			// Case-insensitive match; any other action, including a null one, selects the logo
			// key.
			if (ACTION_VIEW_ITEM_PIC.equalsIgnoreCase(action)) {
				mDataSourceType = DATA_SOURCE_TYPE_OBJECTITEM;
			} else {
				mDataSourceType = DATA_SOURCE_TYPE_LOGO;
			}
		}
	}
	
	private void initViews() {
		mGallery = (KXGallery)findViewById(R.id.view_photo_gallery);
		mImageGalleryAdapter = new ImageGalleryAdapter(getApplicationContext());
		mGallery.setOnItemClickListener(this);
		mGallery.setOnItemSelectedListener(this);
		mGallery.setAdapter(mImageGalleryAdapter);
		// Set after the adapter is attached so the index refers to loaded data.
		mGallery.setSelection(mInitialIndex);
		
		mPageIndicator = (DotView)findViewById(R.id.page_indicator);
		int photosCount = mImageListData.size();
		// Dots are shown only for two or more images; a single image hides the indicator entirely.
		if (photosCount > 1) {
			mPageIndicator.init(photosCount);
			mPageIndicator.setSelected(mInitialIndex);
			mPageIndicator.setVisibility(View.VISIBLE);
		} else {
			mPageIndicator.setVisibility(View.GONE);
		}
		
		
	}
	
	public static void launch(Activity context, JSONArray images, int initialIndex, String launchAction) {
		if (images != null && images.size() != 0) {
			Intent intent = new Intent(context, MiliPictureGalleryActivity.class);
			intent.setAction(launchAction);
			intent.putExtra(EXTRA_KEY_JSONARRAY_IMAGELIST, images);
			intent.putExtra(EXTRA_KEY_INT32_INTIAL_INDEX, initialIndex);
			// When this activity is embedded in a parent activity, both the start and the
			// transition go through that parent.
			Activity launchContext = (context.getParent() != null) ? context.getParent() : context;
			launchContext.startActivity(intent);
			launchContext.overridePendingTransition(R.anim.slide_fadein, R.anim.slide_fadeout);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_fadein, R.anim.slide_fadeout);
		// Cancels any pending image loads that getView queued under the adapter's hash code.
		QueryQueueHelper.cancelWithSeqs(new int[]{mImageGalleryAdapter.hashCode()});
	}
	public void onBackClicked(View v) {
		this.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_view_photo);
		
		fetchIntentData();
		initViews();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping any image closes the gallery.
		this.finish();
	}

	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Keeps the highlighted dot in step with swipes.
		mPageIndicator.setSelected(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	public void onSaveClicked(View v) {
		
		// Uses the bitmap already shown in the selected cell; if none has loaded yet, the tap does
		// nothing.
		DownloadingImageView itemImageView = (DownloadingImageView)mGallery.getSelectedView().findViewById(R.id.view_photo_gallery_item_image);
		Bitmap bmp = itemImageView.getImageBitmap();
		if (bmp != null) {
			if (android.os.Environment.MEDIA_MOUNTED.equalsIgnoreCase(android.os.Environment.getExternalStorageState())) {
				String localImageAlbumName = this.getResources().getString(R.string.local_image_album_name);
				// Album folder at the external storage root, named by a string resource and
				// created on first save.
				File rootPath = new File(android.os.Environment.getExternalStorageDirectory(), localImageAlbumName);
				if (!rootPath.exists()) {
					rootPath.mkdirs();
				}
				
				Object logoItem = mGallery.getSelectedItem();
				String logoUrl = null;
				if (mDataSourceType == DATA_SOURCE_TYPE_LOGO) {
					//大头像
					logoUrl = JsonHelper.getStrForKey(logoItem, "logo", null);
				} else {
					//大照片
					logoUrl = JsonHelper.getStrForKey(logoItem, "url", null);
				}
				// The file name comes from the MD5 of the image URL, so saving the same image
				// twice targets the same file.
				String logoUrlMD5 = MD5.getMD5(logoUrl);
				String dstFileName = logoUrlMD5 + ".jpg";
				File dstFile = new File(rootPath, dstFileName);
				String path = FileUtils.savePicture(dstFile, bmp);
				
				// The media scanner broadcast makes the new file visible to other apps; it is
				// sent, with a success toast, only when savePicture returned a non-empty path.
				if (!TextUtils.isEmpty(path)) {
					this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dstFile)));
					showToast(R.string.save_image_succ);
				}
			} else {
				// Shown when external storage is not mounted.
				showToast("请插入SD卡");
			}
		}
	}
	
	/**
	 * Reads the outer activity's list directly, so its count and items always follow
	 * mImageListData.
	 */
	private class ImageGalleryAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater = null;
		public ImageGalleryAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return mImageListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mImageListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			DownloadingImageView imageView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every call registers the same sequence, the adapter's hash code, which is what
			// finish cancels.
			int seq = this.hashCode();
			QueryQueueHelper.setSeqs(new int[]{seq});
			
			ViewHolder viewHolder = null;
			View cellView = null;
			// Inflates and tags a new cell only when there is no recycled view; a recycled cell
			// reuses the holder stored in its tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				cellView = mLayoutInflater.inflate(R.layout.view_photo_gallery_item, null);
				
				viewHolder.imageView = (DownloadingImageView)cellView.findViewById(R.id.view_photo_gallery_item_image);
				cellView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
				cellView = convertView;
			}
			
			Object imageDataItem = this.getItem(position);
			String imageUrl = null;
			if (mDataSourceType == DATA_SOURCE_TYPE_LOGO) {
				//大头像
				imageUrl = JsonHelper.getStrForKey(imageDataItem, "logo", null);
			} else {
				//大照片
				imageUrl = JsonHelper.getStrForKey(imageDataItem, "url", null);
			}
			//fetch bitmap using urlWithType
			viewHolder.imageView.setUrlWithType(imageUrl, 0);
			
			return cellView;
		}
		
	}
}
