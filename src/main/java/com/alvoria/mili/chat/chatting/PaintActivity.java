/*
 * Lets the user draw on a PaintView, pick a stroke colour from a row of radio buttons, and set a
 * photo from the camera or gallery as the background. Toolbar image buttons go through onClick to
 * toggle the palette, pick a photo, clear or undo, and photo results come back through the
 * inherited dealPhotoResult hook. The title bar's right button writes the drawing to a fixed JPEG
 * in the cache directory and returns its path as the activity result. The left button returns
 * RESULT_CANCELED.
 */
package com.alvoria.mili.chat.chatting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.chat.commen.KXActivity;
import com.alvoria.mili.chat.util.FileUtil;
import com.alvoria.mili.chat.util.ImageUtil;
import com.alvoria.mili.chat.view.PaintView;
import com.alvoria.mili.chat.view.TitleBar;
import com.alvoria.mili.util.BitmapUtils;

public class PaintActivity extends KXActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Starts with a slash because it is appended directly to the cache directory path, so every
	 * confirmed drawing overwrites this same file.
	 */
	private static final String PAINT_FILE_NAME = "/kaixin_mili_paint";
	/**
	 * Result extra key under which the saved drawing's full file path is returned to the caller.
	 */
	public final static String EXTRA_PAINT_FILE_NAME = "paint_bitmap";
	protected TitleBar mTitleBar;
	private PaintView mPaintView;
	
	private void selectbackgroudImage() {
		// Item 0 starts the camera, and any other index, here item 1, opens the gallery.
		new AlertDialog.Builder(this).setItems(new String[] { "拍照", "选择手机中的照片" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // 拍照
					takePictureWithCamera(0);
					break;
				default: // 手机中的图片
					selectPictureFromGallery();
					break;
				}
				}
			  }).show();
	}

	@Override
	protected void dealPhotoResult(String filePath, String fileName) {
		// Decodes the chosen photo with the screen width and height as size bounds; when decoding
		// yields null, the current background is kept.
		Bitmap bitmap = BitmapUtils.decodeFile(filePath, MiliApplication.getScreenWidthPixels(), MiliApplication.getScreenHeightPixels(), true);
		if (bitmap != null)
			mPaintView.setBackground(bitmap);
		super.dealPhotoResult(filePath, fileName);
	}

	protected void initTitleBar(View titleBarView) {
		mTitleBar = new TitleBar(null, this, titleBarView);
		mTitleBar.setLeftButtonText(R.string.cancel);
		mTitleBar.setRightButtonText(R.string.ok);
		mTitleBar.setCenterText(R.string.paint_title);
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			
			@Override
			public void onRightButtonClick() {
				Intent data = new Intent();
				String file = FileUtil.getKXCacheDir(PaintActivity.this) + PAINT_FILE_NAME;
				// Compressed as JPEG at quality 80, so the saved file keeps no transparency.
				ImageUtil.saveBitmapToFile(PaintActivity.this, mPaintView.getBitmap(), file, Bitmap.CompressFormat.JPEG, 80);
				data.putExtra(EXTRA_PAINT_FILE_NAME, file);
				setResult(RESULT_OK, data);
				finish();
			}
			
			@Override
			public void onLeftButtonClick() {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking a button also calls this listener, so only the button being checked sets the
		// colour.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_white:
				mPaintView.setColor(Color.WHITE);
				break;
			case R.id.radio_black:
				mPaintView.setColor(Color.BLACK);
				break;
			case R.id.radio_red:
				mPaintView.setColor(Color.RED);
				break;
			case R.id.radio_yellow:
				// ARGB literal with alpha 0xFF, so the stroke is fully opaque.
				mPaintView.setColor(0xFFFF9A04);
				break;
			case R.id.radio_blue:
				mPaintView.setColor(0xFF0072AB);
				break;

			default:
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_paint:
			RadioGroup group = (RadioGroup) findViewById(R.id.radio_group_color);
			// Toggles the palette: GONE becomes VISIBLE, and any other state, INVISIBLE included,
			// becomes GONE.
			group.setVisibility((group.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
			break;
		case R.id.btn_photo:
			selectbackgroudImage();
			break;
		case R.id.btn_clear:
			mPaintView.clear();
			break;
		case R.id.btn_undo:
			mPaintView.undo();
			break;
		default:
			break;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_paint);
		View titleBarView = findViewById(R.id.title_bar);
		// The title bar is optional in the layout; without it the screen has no confirm or cancel
		// buttons.
		if (titleBarView != null)
			initTitleBar(titleBarView);
		
		mPaintView = (PaintView)findViewById(R.id.paint_view);
		((ImageView)findViewById(R.id.btn_clear)).setOnClickListener(this);
		((ImageView)findViewById(R.id.btn_paint)).setOnClickListener(this);
		((ImageView)findViewById(R.id.btn_photo)).setOnClickListener(this);
		((ImageView)findViewById(R.id.btn_undo)).setOnClickListener(this);
		
		((RadioButton)findViewById(R.id.radio_white)).setOnCheckedChangeListener(this);
		RadioButton black = (RadioButton)findViewById(R.id.radio_black);
		black.setOnCheckedChangeListener(this);
		// Checked only after its listener is attached, so onCheckedChanged runs and sets the
		// starting colour to black; swapping these two lines would skip that call.
		black.setChecked(true);
		((RadioButton)findViewById(R.id.radio_red)).setOnCheckedChangeListener(this);
		((RadioButton)findViewById(R.id.radio_yellow)).setOnCheckedChangeListener(this);
		((RadioButton)findViewById(R.id.radio_blue)).setOnCheckedChangeListener(this);
	}
}
