/*
 * Builds the screen for publishing a post with photos. The user fills a horizontal, draggable grid
 * of photos, writes a description, picks social sites and submits. Photos come from the camera
 * (request 107, writing to outputFileUri) or from the album picker. Each photo is uploaded on its
 * own through uploadImage, and addImage stores the returned imgstr/url pair as the tag of its grid
 * cell. reloadImages rebuilds the grid with the add and delete buttons first, and code that scans
 * the grid treats only cells with a non-null tag as photos. The intent's "type" extra decides
 * whether startup opens the camera, opens the album, or loads an existing item's pictures through
 * an ItemInfo widget.
 */
package com.alvoria.mili.activities.show;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliSelectPicBaseActivity;
import com.alvoria.mili.activities.profile.Profile_edit;
import com.alvoria.mili.util.BitmapUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.SnsSelectView;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.mili.view.WaittingAlertView;
import com.alvoria.view.HorizontalDraggableGridView;
import com.alvoria.view.OnRearrangeListener;

import java.io.File;
import java.util.Hashtable;

import model.Global;
import model.ItemInfo;
import model.WIDGET_UID;
import model.Widget;
import model.WidgetListener;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class ShowPublishActivity extends MiliSelectPicBaseActivity implements WidgetListener {

	/**
	 * Compared with every child of the grid, the add and delete button views included, so 16
	 * children leave room for 14 photos, as the toast says.
	 */
	private static final int MAX_PHOTO_NUM = 16;

	private SnsSelectView snsSelectView;
	/**
	 * File URI passed to the camera as EXTRA_OUTPUT. It is saved and restored with the instance
	 * state because the activity can be recreated while the camera app is in front.
	 * onActivityResult falls back to it when the result intent carries no data.
	 */
	private Uri outputFileUri;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("capture_image_output_uri", outputFileUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		outputFileUri = savedInstanceState.getParcelable("capture_image_output_uri");
	}

	private ItemInfo itemInfo;

	/**
	 * True while the delete toggle is on; dragging is then disabled and delete badges show on
	 * photo cells.
	 */
	private boolean deleteMode = false;
	private View addPhoto;
	private View deletePhoto;

	private HorizontalDraggableGridView gridView;


	Handler handler = new Handler();
	/**
	 * Removes the delete badge's parent view from the grid, so that cell's imgstr tag is left out
	 * of the next submit.
	 */
	View.OnClickListener delete_photo = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (gridView != null){
				gridView.removeView((View)view.getParent());
			}
		}
	};
	
	OnRearrangeListener rearrange_callback = new OnRearrangeListener() {
		
		@Override
		public boolean onRearrange(int from, int to) {
			return false;
		}
		
		@Override
		public boolean beforeRearrange(int position) {
			return false;
		}
	};
	private void addImage(String url, Object json) {
		// Reuse the empty slot after the add/delete buttons if it has no photo yet
		View photoView = gridView.getChildAt(2);
		// Example: after reloadImages with no pictures the children are add, delete and one
		// untagged placeholder, so the first upload fills index 2. The second upload finds a tag
		// there and appends a new cell.
		if(photoView == null || photoView.getTag() != null) {
			photoView = getLayoutInflater().inflate(R.layout.publish_photo_view, null);
			photoView.setTag(json);
			URLImageView image = (URLImageView)photoView.findViewById(R.id.image);
			Bitmap bitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.profile_edit_photo_btn_done)).getBitmap();
			image.setPlaceholder(bitmap);
			image.setUrlWithType(url, 0);
			gridView.addView(photoView);
		} else {
			((URLImageView)photoView.findViewById(R.id.image)).setUrlWithType(url, 0);
			photoView.setTag(json);
		}
		photoView.setVisibility(View.VISIBLE);
		View delete = photoView.findViewById(R.id.delete);
		delete.setOnClickListener(delete_photo);
		if(gridView!=null)
			gridView.scrollToLastOne();
	}

	private void initImagePanel() {
		addPhoto = getLayoutInflater().inflate(R.layout.photo_add, null);
		addPhoto.findViewById(R.id.btn).setBackgroundResource(R.drawable.mili_profile_pic_add);
		addPhoto.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (gridView!=null&&gridView.getChildCount()>=MAX_PHOTO_NUM)
					CustomToast.showToast("最多只能上传14张照片", false, false);
				else
				new AlertDialog.Builder(ShowPublishActivity.this)
				.setItems(new String[] {"拍照", "选择手机中的照片"}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is the camera: the output file's URI is stored before the capture
						// starts so onActivityResult can read it back, and nothing happens if no
						// output file can be made. Any other item opens the album picker.
						switch(which) {
						case 0:
							File outputImage = Profile_edit.getOutputMediaFile();
							if (outputImage == null)
								break;
							outputFileUri = Uri.fromFile(outputImage);
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
							startActivityForResult(intent, 107);
							break;
						default:
							doPickAlbumPhoto();
							break;
						}
					}
				})
				.setNegativeButton("", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.show();
			}
		});
		deletePhoto = getLayoutInflater().inflate(R.layout.photo_add, null);
		deletePhoto.findViewById(R.id.btn).setBackgroundResource(R.drawable.mili_profile_pic_delete);
		deletePhoto.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each toggle flips drag-and-drop and the add button together. Only tagged cells
				// that are not the two buttons get their badge shown or hidden, so the untagged
				// placeholder is skipped.
				deleteMode = !deleteMode;
				gridView.setEnableDragDrop(!deleteMode);
				addPhoto.setEnabled(!deleteMode);
				deletePhoto.findViewById(R.id.btn).setBackgroundResource(deleteMode?R.drawable.mili_profile_pic_delete_done:R.drawable.mili_profile_pic_delete);
				for(int i=0; i<gridView.getChildCount(); i++) {
					View childAt = gridView.getChildAt(i);
					if(childAt.getTag()!=null && childAt != addPhoto && childAt != deletePhoto) {
						childAt.findViewById(R.id.delete).setVisibility(deleteMode?View.VISIBLE:View.INVISIBLE);
					}
				}
			}
		});

		gridView = (HorizontalDraggableGridView)findViewById(R.id.horizontalDraggableGridView);
		gridView.setOnRearrangeListener(rearrange_callback);
	}

	/**
	 * Shows a spinner and posts the bitmap as the form field ufile. On ret 0 it wraps the returned
	 * pic_str and pic_url as imgstr/url in a new JSON tag and hands it to addImage. A missing ret
	 * reads as -100 and counts as failure. The spinner then stays up, titled with the server's
	 * error or a default network message.
	 */
	private void uploadImage(final Bitmap bitmap) {
		final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
		alert.setLoadingText("正在上传图片");
		alert.show();
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ufile", bitmap);
		Global.getSharedInstance().multiRequest.post_form(
				"/show/upload_pic.json?&accessToken=",
				params, new HttpQueueListener() {
					
					@Override
					public void http_upload_progress(int total_bytes, int receive_bytes,
							HttpParameter para) {
					}
					
					@Override
					public void http_download_progress(int total_bytes, int receive_bytes,
							HttpParameter para) {
					}
					
					@Override
					public void http_callback(HttpQueue queue, HttpResult result,
							HttpParameter para, int trans_id) {
						int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
						if(ret == 0) {
							alert.dismiss();
							Object jsonObj = JsonHelper.getJsonForKey(result.hjson, "data");
							String pic_str = JsonHelper.getStrForKey(jsonObj, "pic_str", null);
							String pic_url = JsonHelper.getStrForKey(jsonObj, "pic_url", null);
							Object json = JsonHelper.createJson(false);
							JsonHelper.setStrForKey(json, "imgstr", pic_str);
							JsonHelper.setStrForKey(json, "url", pic_url);
							
							addImage(pic_url, json);
						} else {
							alert.setTitle(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"));
						}
					}
				},
				null, 0);
	}
	
	protected void initTitleBar() {
		TitleBar titleBar = new TitleBar(ShowPublishActivity.this, findViewById(R.id.title_bar));
		titleBar.setLeftButtonBack(R.drawable.system_btn_back);
		titleBar.hideRight();
		titleBar.setCenterText(R.string.show_publish_title);
		titleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			
			@Override
			public void onRightButtonClick() {
			}
			
			@Override
			public void onLeftButtonClick() {
				// Type 0, opened on an existing item, returns 110, the same code a successful
				// submit returns. Camera and album launches return RESULT_CANCELED.
				int type = getIntent().getIntExtra("type", 0);
				if(type == 0)
					setResult(110);
				else 
					setResult(Activity.RESULT_CANCELED);
				finish();
			}
			
			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) {
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful camera result (request 107) is handled here; other results are left to
		// the superclass call above. The image is decoded scaled to the screen size and passed on
		// with argument 2 only when decoding gives a bitmap.
		switch(resultCode) {
		case Activity.RESULT_OK:
			if(requestCode == 107) {
				Uri uri = null;
				if(data != null && data.getData() != null)
					uri = data.getData();
				else
					uri = outputFileUri;
				String imagePath = getFilePathFromUri(uri);
				Bitmap bitmap = BitmapUtils.decodeFile(imagePath, MiliApplication.getScreenWidthPixels(), MiliApplication.getScreenHeightPixels(),true);
				if(bitmap != null) {
					onPickedPhoto(bitmap, 2);
				}
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_publish);
		
		initTitleBar();
		initImagePanel();

		snsSelectView = (SnsSelectView)findViewById(R.id.sns_select);
		snsSelectView.bindData();

		Object json = Global.getSharedInstance().getAccount().getProfile().getData();
		final Object basicJson = JsonHelper.getJsonForKey(json, "basic");
		int gender = JsonHelper.getIntForKey(basicJson, "gender", 0);
		// Gender 0 picks the male placeholder avatar and any other value the female one.
		int resid = (gender == 0) ? R.drawable.icon_step_head_male_small : R.drawable.icon_step_head_female_small;
		((URLImageView)findViewById(R.id.logo)).setPlaceholder(BitmapFactory.decodeResource(getResources(), resid));
		TextView nick = (TextView)findViewById(R.id.name);
		nick.setText(JsonHelper.getStrForKey(basicJson, "nick", ""));

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Joins the imgstr of every tagged cell, each followed by a semicolon; for
				// example, photos a and b give "a;b;". The button views and the placeholder have
				// no tag, so a grid without uploads gives an empty string and the toast.
				String pics = "";
				for(int i=0; i<gridView.getChildCount(); i++) {
					Object tag = gridView.getChildAt(i).getTag();
					if(tag != null)
						pics += JsonHelper.getStrForKey(tag, "imgstr", "") + ";";
				}
				if(pics.length() == 0) {
					CustomToast.showToast("无图无真相啊，亲", false, false);
				} else {
					final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(ShowPublishActivity.this);
					alert.setLoadingText("正在提交");
					alert.show();
					EditText desc_edit = (EditText)findViewById(R.id.desc);
					String desc = desc_edit.getText().toString();
					// Only the description is URL-encoded here; the site ids and picture strings
					// are appended as they are.
					String url = "/show/add?&accessToken="
							+"&description="+utils.URLEncode(desc)
							+"&site_ids="+snsSelectView.selectSnsString()
							+"&pics="+pics;
					Global.getSharedInstance().multiRequest.post_form(
							url,
							null, new HttpQueueListener() {
								
								@Override
								public void http_upload_progress(int total_bytes, int receive_bytes,
										HttpParameter para) {
								}
								
								@Override
								public void http_download_progress(int total_bytes, int receive_bytes,
										HttpParameter para) {
								}
								
								@Override
								public void http_callback(HttpQueue queue, HttpResult result,
										HttpParameter para, int trans_id) {
									int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
									// On success the screen closes with result 110. On failure the
									// spinner stays open, titled with the error.
									if(ret == 0) {
										alert.dismiss();
										setResult(110);
										finish();
									} else {
										alert.setTitle(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"));
									}
								}
							},
							null, 0);
				}
			}
		});

		// Type 1 opens the camera at once and type 2 the album. Any other value loads an existing
		// item identified by the object_id and user_id extras, and its pictures arrive later
		// through widgetCallback.
		int type = getIntent().getIntExtra("type", 0);
		switch(type) {
		case 1:
			File outputImage = Profile_edit.getOutputMediaFile();
			if (outputImage == null)
				break;
			outputFileUri = Uri.fromFile(outputImage);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			startActivityForResult(intent, 107);
			break;
		case 2:
			doPickAlbumPhoto();
			break;
		default:
			WIDGET_UID wuid = new WIDGET_UID();
			wuid.uid = getIntent().getExtras().getLong("object_id");
			wuid.cid = getIntent().getExtras().getLong("user_id");
			itemInfo = (ItemInfo)Global.getSharedInstance().manager.create_widget("model.ItemInfo", wuid);
			itemInfo.add_listener(this);
			itemInfo.refresh(hashCode());
			break;
		}
		
		// After 300 ms this sets the avatar URL and lays out the buttons and the item's pictures, or an
		// empty placeholder while they are not in.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				URLImageView logo = (URLImageView)findViewById(R.id.logo);
				logo.setUrlWithType(JsonHelper.getStrForKey(basicJson, "logo", ""), 1);
				reloadImages(itemInfo == null ? null : JsonHelper.getJsonForKey(itemInfo.getData(), "pic_list"));
			}
		}, 300);
	}

	@Override
	protected void onDestroy() {
		// The listener is registered only in the default type branch of onCreate, hence the null
		// check.
		if(itemInfo != null)
			itemInfo.remove_listener(this);
		snsSelectView.releaseData();
		snsSelectView = null;
		super.onDestroy();
	}

	@Override
	protected void onValidateImageCropped(Bitmap bitmap) {
		if(bitmap!=null) {
			uploadImage(bitmap);
		}
	}

	/**
	 * Rebuilds the grid from a pic_list JSON array, making each entry a cell tagged with its JSON.
	 * Null or empty input gets a single untagged placeholder cell instead. The add and delete
	 * buttons are then inserted at 0 and 1, which addImage's index 2 lookup depends on, and both
	 * positions are passed to setFreezedView. Delete badges are not made visible here, whatever
	 * deleteMode is.
	 */
	protected void reloadImages(Object pics) {
		gridView.removeAllViews();
		if(pics != null) {
			int count = JsonHelper.getCount(pics);
			if(count > 0) {
				for(int i=0; i<count; i++) {
					Object json = JsonHelper.getJsonForIndex(pics, i);
					View photoView = getLayoutInflater().inflate(R.layout.publish_photo_view, null);
					photoView.setTag(json);
					URLImageView image = (URLImageView)photoView.findViewById(R.id.image);
					image.setUrlWithType(JsonHelper.getStrForKey(json, "url", ""), 0);
					gridView.addView(photoView);
					photoView.setVisibility(View.VISIBLE);
					View delete = photoView.findViewById(R.id.delete);
					delete.setOnClickListener(delete_photo);
				}
			} else {
				View photoView = getLayoutInflater().inflate(R.layout.publish_photo_view, null);
				gridView.addView(photoView);
			}
		} else {
			View photoView = getLayoutInflater().inflate(R.layout.publish_photo_view, null);
			gridView.addView(photoView);
		}
		gridView.addView(addPhoto, 0);
		gridView.addView(deletePhoto, 1);
		gridView.setFreezedView(0, 0, true);
		gridView.setFreezedView(0, 1, true);
	}

	@Override
	public void widgetCallback(Widget widget, int result, int tran_count,
			String error, Object[] param) {
			// Only a result of 0 with no transactions left refreshes the grid. That refresh
			// discards every cell already there, uploaded ones included, because reloadImages
			// starts with removeAllViews.
			if(result == 0 && tran_count == 0) {
				Object pics = JsonHelper.getJsonForKey(itemInfo.getData(), "pic_list");
				reloadImages(pics);
			}
	}
}
