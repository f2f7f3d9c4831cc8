/*
 * Draws a round avatar by compositing three layers, each stretched to the view's full bounds: a
 * mask, the shown image clipped to that mask, and a frame on top. The mask, frame and default logo
 * bitmaps are decoded once into static fields by initResources, which every constructor reaches,
 * and all instances share them. getImageBitmap supplies the shown image only when the current
 * drawable is a BitmapDrawable; anything else, or no drawable, makes onDraw use the default logo.
 */
package com.alvoria.mili.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.alvoria.mili.R;

/**
 * @see 本控件为头像显示控件，图片为圆形，有边的控件。
 * 为保证在各种分辨率下都能完美显示，三张图片：logo本体图片，
 * logo内块遮罩图片，logo外框图片，显示时根据控件宽度对以上3种图片
 * 实施拉伸，实际将logo本体作为一张背景上下文图层，作为logo内块的
 * 遮罩，使得logo内块非空白，等于上下文图层，空白区域透明，
 * 添加logo外框图片作为外边框。最后绘制clip结果到本控件绘制图层。
 * */
public class ProfileHeaderLogoView extends URLImageView {
	
	private static Bitmap logoMaskBm = null; //提供logo内块遮罩功能，半透明和透明部分就是不透明的logo本体+上下文
	private static Bitmap logoFrameBm = null; //logo外框，跟logo本体是一样的，只是外框是透明，内框是半透明
	/**
	 * Drawn through the mask in place of the image whenever getImageBitmap returns null.
	 */
	private static Bitmap defaultLogo = null;
	/**
	 * SRC_IN keeps source pixels only where the layer already holds alpha, which clips the image
	 * to the mask's shape.
	 */
	private static final PorterDuffXfermode XfermodeSrcIn = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	
	private Rect mBitmapSrcRect = new Rect();
	private Rect mViewRect = new Rect();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	

	public ProfileHeaderLogoView(Context context) {
		this(context, null);
		initResources();
	}

	public ProfileHeaderLogoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initResources();
	}

	public ProfileHeaderLogoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources();
	}
	
	private Bitmap getImageBitmap() {
		Bitmap bitmap = null;
		Drawable drawable = getDrawable();
		if (drawable != null && drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = bitmapDrawable.getBitmap();
		}
		return bitmap;
	}

	private void initResources() {
		Resources res = getResources();
		if (logoFrameBm == null) {
			logoFrameBm = BitmapFactory.decodeResource(res, R.drawable.profile_head_cover2);
			mBitmapSrcRect.set(0, 0, logoFrameBm.getWidth(), logoFrameBm.getHeight());
		}
		
		if (logoMaskBm == null)
			logoMaskBm = BitmapFactory.decodeResource(res, R.drawable.profile_head_cover1);
		
		if (defaultLogo == null)
			defaultLogo = BitmapFactory.decodeResource(res, R.drawable.profile_edit_head_default);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		mViewRect.set(0, 0, width, height);
		// An offscreen layer makes SRC_IN test only against the mask drawn below, not against
		// whatever the parent already painted; restore composites the finished layer back.
		canvas.saveLayer(0, 0, width, height, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
		canvas.drawARGB(0, 0, 0, 0);
		mPaint.setXfermode(null);
		// The mask goes in first with no xfermode, so it becomes the destination that the image is
		// clipped against.
		canvas.drawBitmap(logoMaskBm, null, mViewRect, mPaint);
		mPaint.setXfermode(XfermodeSrcIn);

		Bitmap imageBm = getImageBitmap();
		if (imageBm != null) {
			canvas.drawBitmap(imageBm, null, mViewRect, mPaint);
		} else {
			canvas.drawBitmap(defaultLogo, null, mViewRect, mPaint);
		}

		// The xfermode is cleared again so the frame paints over the clipped image as a plain
		// border.
		mPaint.setXfermode(null);		
		canvas.drawBitmap(logoFrameBm, null, mViewRect, mPaint);
		canvas.restore();
	}

}
