/*
 * Shows a bitmap that the user can drag and pinch-zoom behind a fixed, centred crop box, and
 * renders the boxed part into a new bitmap. Once layout runs with a bitmap drawable and a nonzero
 * width, setup sizes the box from the border mode and screen density, then scales the image to
 * cover it. After that, touches pan the shared image matrix and the scale detector zooms it. When
 * a drag ends, adjustPan first clamps the zoom and then slides the image so it covers the box
 * again. getCroppedImage redraws the bitmap through that matrix, shifted and scaled into the box.
 */
package com.alvoria.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.commons.logutils.KXLog;

/**
 * 可缩放、平移，可以自由定义裁剪区域形状的图片控件
 */
public class CropImageView extends ImageView implements
		ScaleGestureDetector.OnScaleGestureListener {

	private static final String TAG = "CropImageView";

	/**
	 * Upper limit on the matrix scale after a gesture. If the fit-to-box scale already reaches it,
	 * zooming is turned off.
	 */
	private static final int MAX_SCALE = 4;
	public static final int CROP_TYPE_SQUARE = 0;
	public static final int CROP_TYPE_HORIZATAL_RECT = 1;
	public static final int CROP_TYPE_VERTICAL_RECT = 2;

	private static final int OBJ_WIDTH = 400;
	private static final int OBJ_HEIGHT = 400;

	// 正方形
	private static final int SQUARE_WIDTH = 300;
	// 横向长方形
	private static final int HORI_WIDTH = 300;
	private static final int HORI_HEIGHT = 225;
	// 竖向长方形
	private static final int VERT_WIDTH = 270;
	private static final int VERT_HEIGHT = 360;
	private int mRealSmallDimens;
	private int mRealBigDimens;
	
	/**
	 * -1 picks the box shape from the image's aspect. Otherwise setup treats 1 as vertical, 0 as
	 * square and any other value as horizontal.
	 */
	private int mBorderMode  = -1;
	/**
	 * Crop box in view coordinates, centred in the view; null until setup runs.
	 */
	private RectF mCropBounds;
	private Path mCropPath;
	private Paint mMaskPaint = new Paint();
	private Paint mOutlinePaint = new Paint();

	/**
	 * Id of the pointer whose moves pan the image; mLastX and mLastY hold its previous position.
	 */
	private int mActivePointerId;
	private static final int INVALID_POINTER_ID = -1;
	private float mLastX;
	private float mLastY;

	/**
	 * Scale at which the image just covers the crop box; adjustScale keeps the zoom from ending
	 * below it.
	 */
	private float mOriginScale;
	private ScaleGestureDetector mScaleDetector;
	private Bitmap mBitmap;
	private RectF mImageOriRect;
	/**
	 * The view's own image matrix, changed in place by setup, panning and zooming.
	 */
	private Matrix mImageMatrix;
	/**
	 * Set once setup has built the crop box and matrix; touches and scale gestures are refused
	 * before that.
	 */
	private boolean mSetuped = false;
	
	@SuppressWarnings("deprecation")
	private void init() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		}
		mMaskPaint.setColor(0x77000000);

		mOutlinePaint.setColor(0x77ffffff);
		mOutlinePaint.setStrokeWidth(1.0f);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setAntiAlias(true);

		mScaleDetector = new ScaleGestureDetector(getContext(), this);

		KXLog.w(TAG, "real demensions >> %d : %d",
				new Object[] { mRealSmallDimens, mRealBigDimens });
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The scale detector sees every event first, so pinch zoom runs alongside the pan tracking
		// below.
		mScaleDetector.onTouchEvent(ev);
		int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			float x = ev.getX();
			float y = ev.getY();
			// A touch before setup, or outside the image, is not consumed, so the rest of that
			// gesture is not delivered here.
			if (!mSetuped || !isHited(x, y)) {
				return false;
			}
			mLastX = x;
			mLastY = y;
			mActivePointerId = ev.getPointerId(0);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Coordinates come from the tracked pointer rather than index 0, so a second finger
			// does not make the image jump.
			final int pointerIndex = ev.findPointerIndex(mActivePointerId);
			final float x = ev.getX(pointerIndex);
			final float y = ev.getY(pointerIndex);

			// During a pinch the move is not applied as a pan, but the last position is still
			// updated so panning resumes without a jump.
			if (!mScaleDetector.isInProgress()) {
				final float dx = x - mLastX;
				final float dy = y - mLastY;
				moveBy(dx, dy);
			}

			mLastX = x;
			mLastY = y;
			break;
		}
		case MotionEvent.ACTION_UP:
			mActivePointerId = INVALID_POINTER_ID;
			// Lifting or cancelling the gesture snaps the zoom back into range and the image back
			// over the crop box.
			adjustPan();
			break;
		case MotionEvent.ACTION_CANCEL:
			mActivePointerId = INVALID_POINTER_ID;
			adjustPan();
			break;
		case MotionEvent.ACTION_POINTER_UP: {
			final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex);
			if (pointerId == mActivePointerId) {
				// If the tracked finger lifts, tracking moves to another pointer still down (index
				// 1 or 0) and restarts from its position.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				mLastX = ev.getX(newPointerIndex);
				mLastY = ev.getY(newPointerIndex);
				mActivePointerId = ev.getPointerId(newPointerIndex);
			}
			break;
		}
		}
		return true;
	}

	/**
	 * Reads the horizontal scale entry of the matrix; with the uniform scales used here this is
	 * the zoom level. A null matrix gives 0.
	 */
	private static float findScaleFactor(Matrix imageMatrix) {
		if (imageMatrix == null) {
			return 0.0f;
		}

		float[] matrix = new float[9];
		imageMatrix.getValues(matrix);
		return matrix[Matrix.MSCALE_X];
	}

	/**
	 * True when the point lies inside the image's current on-screen rectangle.
	 */
	private boolean isHited(float x, float y) {
		RectF bounds = requestImageBounds();
		KXLog.w(TAG, "------ isHited>> x=%f, y=%f, bounds=%s",
				new Object[] { x, y, bounds });
		return bounds.contains(x, y);
	}

	private void moveBy(float dx, float dy) {
		mImageMatrix.postTranslate(dx, dy);
		invalidate();
	}

	/**
	 * Clamps the zoom, then on each axis translates by the amount that brings one image edge onto
	 * the matching box edge. Example: box left 100 and image left 120 give dx -20.
	 */
	private void adjustPan() {
		adjustScale();

		final RectF bounds = requestImageBounds();
		final RectF cropBound = mCropBounds;
		if (bounds.contains(cropBound)) {
			return;
		}

		float dx = 0.0f;
		float dy = 0.0f;

		if (bounds.left > cropBound.left) {
			dx = cropBound.left - bounds.left;
		} else if (bounds.right < cropBound.right) {
			dx = cropBound.right - bounds.right;
		}

		if (bounds.top > cropBound.top) {
			dy = cropBound.top - bounds.top;
		} else if (bounds.bottom < cropBound.bottom) {
			dy = cropBound.bottom - bounds.bottom;
		}

		if (dx != 0.0f || dy != 0.0f) {
			mImageMatrix.postTranslate(dx, dy);
			invalidate();
		}
	}

	/**
	 * Rescales about the origin so the zoom lies between mOriginScale and MAX_SCALE; a current
	 * scale of 5 gives a factor of 4/5. The shift this causes is corrected by the pan adjustment
	 * that follows in adjustPan.
	 */
	private void adjustScale() {
		if (mOriginScale >= MAX_SCALE) {
			return;
		}

		final float currentScale = findScaleFactor(mImageMatrix);

		KXLog.w(TAG, "--------- current scale factor >> %f ----",
				new Object[] { currentScale });

		float scale = 1.0f;
		if (currentScale < mOriginScale) {
			scale = mOriginScale / currentScale;
		} else if (currentScale > MAX_SCALE) {
			scale = MAX_SCALE / currentScale;
		}

		mImageMatrix.postScale(scale, scale);
		invalidate();
	}

	/**
	 * Maps the bitmap's full rectangle through the current matrix, giving where the image sits in
	 * view coordinates.
	 */
	private RectF requestImageBounds() {
		final RectF bounds = new RectF(mImageOriRect);
		KXLog.w(TAG, "******* requestImageBounds>> %s", new Object[] { mImageMatrix });
		mImageMatrix.mapRect(bounds);
		return bounds;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// Without a live bitmap nothing is drawn, not even the mask.
		if (mBitmap == null || mBitmap.isRecycled()) {
			KXLog.w(TAG, "  !!!!!!!!!!!!  mBtimap is recycled .........");
			return;
		}
		super.onDraw(canvas);
		if (mCropBounds != null) {

			canvas.save();
			// Clipping to everything outside the crop path lets the translucent mask darken only
			// the area around the box. The outline is drawn after restore so it is not clipped.
			canvas.clipPath(mCropPath, Region.Op.DIFFERENCE);
			Rect rect = new Rect();
			getDrawingRect(rect);
			canvas.drawRect(rect, mMaskPaint);
			canvas.restore();
			canvas.drawPath(mCropPath, mOutlinePaint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		Bitmap bm = null;
		BitmapDrawable bd = (BitmapDrawable) getDrawable();
		if (bd != null) {
			bm = bd.getBitmap();
		}
		KXLog.w(TAG, "onLayout [bm=%s], [w=%d], [h=%d]",
				new Object[] { bm, getWidth(), getHeight() });

		// Setup runs on every layout once a bitmap drawable is set and the view has a width, so
		// each layout resets zoom and pan.
		if (bm != null && getWidth() != 0) {
			setup();
		}
	}

	private void setup() {
		mBitmap = ((BitmapDrawable) getDrawable()).getBitmap();
		mImageMatrix = getImageMatrix();
		final int imageWidth = mBitmap.getWidth();
		final int imageHeight = mBitmap.getHeight();
		mImageOriRect = new RectF(0.0f, 0.0f, imageWidth, imageHeight);

		KXLog.w(TAG,
				"----- [imageWidth=%d, [imageHeight]=%d, [imageMatrix]=%s",
				new Object[] { imageWidth, imageHeight, mImageMatrix });

		float screenDensity = MiliApplication.getScreenDensity();

		int mOutlineWidth, mOutlineHeight;
		// Example: mode -1 with a 1000x800 image at density 2 falls to the horizontal box, 600x450
		// pixels.
		if ((mBorderMode == -1 && imageWidth < imageHeight) || mBorderMode == 1 ) {
			mOutlineWidth = Math.round(screenDensity * VERT_WIDTH);
			mOutlineHeight = Math.round(screenDensity * VERT_HEIGHT);
		}

		else if ((mBorderMode == -1 && imageWidth == imageHeight) || mBorderMode == 0) {
			mOutlineWidth = Math.round(screenDensity * SQUARE_WIDTH);
			mOutlineHeight = mOutlineWidth;
		} else {

			mOutlineWidth = Math.round(screenDensity * HORI_WIDTH);
			mOutlineHeight = Math.round(screenDensity * HORI_HEIGHT);
		}

		KXLog.w(TAG, "w=%d , h=%d", new Object[] { getWidth(), getHeight() });
		KXLog.w(TAG, "oulineWidth=%d, oulineHeight=%d",
				new Object[] { mOutlineWidth, mOutlineHeight });

		// Centres the box; the shift halves the spare width and height.
		int left = (getWidth() - mOutlineWidth) >> 1;
		int top = (getHeight() - mOutlineHeight) >> 1;

		mCropBounds = new RectF(left, top, left + mOutlineWidth, top
				+ mOutlineHeight);

		KXLog.w(TAG, "------ mCropBounds>> %s", new Object[] { mCropBounds });

		mCropPath = new Path();
		mCropPath.addRect(mCropBounds, Path.Direction.CW);

		float scaleX = mOutlineWidth / (float) imageWidth;
		float scaleY = mOutlineHeight / (float) imageHeight;
		// The larger ratio makes the image cover the box on both axes. In the 1000x800 example
		// scaleX 0.6 beats scaleY 0.5625, giving a 600x480 image.
		float scale = scaleX > scaleY ? scaleX : scaleY;
		KXLog.w(TAG, "---- scaleX=%f  scaleY=%f   scale=%f",
				new Object[] { scaleX, scaleY, scale });
		mOriginScale = scale;
		mImageMatrix.setScale(scale, scale);
		// 适当地调整一下位置
		RectF bounds = requestImageBounds();
		KXLog.w(TAG, "***** new Bounds>> %s", new Object[] { bounds });
		// Subtraction binds tighter than the shift, so this centres the scaled image in the view:
		// (viewWidth - imageWidth) / 2.
		left = getWidth() - (int) bounds.width() >> 1;
		top = getHeight() - (int) bounds.height() >> 1;
		mImageMatrix.postTranslate(left, top);
		KXLog.w(TAG, "------ after adjust Matrix>>%s", new Object[] { mImageMatrix });
		mSetuped = true;
	}

	/**
	 * Needs setup to have run, since it reads the crop box and the matrix.
	 */
	public Bitmap getCroppedImage() {
		
		int mReqWidth = 400;
		int mReqHeight = 400;
		// The longer side of the crop box gives 400 and the other keeps the box's proportion, e.g.
		// 400x300 for a horizontal box.
		if (mCropBounds.width() > mCropBounds.height()) {
			mReqHeight = Math.round(mReqWidth * mCropBounds.height() / mCropBounds.width());
		} else {
			mReqWidth = Math.round(mReqHeight * mCropBounds.width() / mCropBounds.height());
		}
		float scaleToReqW = mReqWidth / mCropBounds.width();
		float scaleToReqH = mReqHeight / mCropBounds.height();
		final Bitmap bmap = Bitmap.createBitmap(mReqWidth, mReqHeight,
				Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bmap);
		// Copies the on-screen matrix, moves the box's top-left corner to the origin and scales
		// box pixels to output pixels. Only the boxed part lands on the new bitmap.
		Matrix resolve = new Matrix(mImageMatrix);
		resolve.postTranslate(mCropBounds.left * -1, mCropBounds.top * -1);
		resolve.postScale(scaleToReqW, scaleToReqH);
		c.drawBitmap(mBitmap, resolve, null);
		return bmap;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Zooms about the fingers' focus point. Limits are applied only when the touch ends,
		// through adjustPan.
		final float scaleFactor = detector.getScaleFactor();

		final float focusX = detector.getFocusX();
		final float focusY = detector.getFocusY();

		mImageMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
		invalidate();

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning false makes the detector skip this pinch, so no zoom happens before setup or
		// when the fit scale already reaches MAX_SCALE.
		return mSetuped && mOriginScale < MAX_SCALE;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		KXLog.w(TAG, "-----------------  end scale gesture -------------");
	}
	
	public boolean resetCropBorder(int newMode){
		mBorderMode = newMode;
		// The next layout rebuilds the crop box in the new shape.
		requestLayout();
		invalidate();
		return true;
	}

}
