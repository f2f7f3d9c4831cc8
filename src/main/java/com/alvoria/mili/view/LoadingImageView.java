/*
 * An image view that fetches a bitmap by URL through the shared query queue and draws a circular
 * progress indicator centred over itself until the image arrives. setUrlWithType cancels the
 * pending request, resets the progress and asks QueryQueueHelper for the image. A bitmap returned
 * at once is shown directly; otherwise the returned handle is kept. Queue callbacks are matched
 * against that handle: progress callbacks update the arc angle and redraw, and the completion
 * callback clears the handle and shows the bitmap. The mask and frame bitmaps are static, loaded
 * by the first instance given resource ids and shared by all instances.
 */
package com.alvoria.mili.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.alvoria.mili.R;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.ImageQueryQueueListener;
import com.alvoria.mili.util.QueryQueue;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.view.KXImageView;

/**
 * Shows a progress arc on top of the image until the image is completely loaded.
 */
public class LoadingImageView extends KXImageView implements ImageQueryQueueListener {

	private static final String	TAG						= "LoadingImageView";
	/**
	 * Static and shared by all instances; once set, resource ids passed to later instances are
	 * ignored.
	 */
	private static Bitmap		loadingMaskBitmap		= null;
	private static Bitmap		loadingFrameBitmap		= null;
	/**
	 * DST_IN keeps what is already drawn only where the source is opaque, which clips the arc to
	 * the mask's shape.
	 */
	private static final PorterDuffXfermode mXfermodeSrcIn = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	
	private boolean				haveWidth				= false;

	private boolean			mShouldDrawProgress		= false;
	/**
	 * Fraction of the download received; the arc angle is this fraction times 360.
	 */
	private float                mDownloadProgress 		= 0f;
	private float                mLoadingArcAngle       = 0f;
	private Paint                  mLoadingPaint            = null;
	private RectF mLoadingRectF = new RectF();

	private String				url;

	// 获取图片的类型
	private int					type;

	/**
	 * Handle of the pending download request.
	 */
	private int					handle;

	/**
	 * A value above 0 makes initResources take the background path.
	 */
	int mBackgroundRes;

	public LoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initResources(null);
	}

	/**
	 * @param context
	 * @param resources mask and frame drawables of the loading indicator
	 * @param backgroundResId
	 */
	public LoadingImageView(Context context, int resources[], int backgroundResId) {
		super(context);

		mBackgroundRes = backgroundResId;
		initResources(resources);
	}

	private void initResources(int resources[])
	{
		// With fewer than two ids the paint stays null, so onDraw never draws the indicator.
		if(null != resources && resources.length >= 2)
		{
			final Resources res = getResources();

			if(null == loadingMaskBitmap)
				loadingMaskBitmap = ((BitmapDrawable)res.getDrawable(resources[0])).getBitmap();
			
			if(null == loadingFrameBitmap)
				loadingFrameBitmap = ((BitmapDrawable)res.getDrawable(resources[1])).getBitmap();
			
			// The paint is created before the branch because setBackgroundRes sets this paint's
			// colour.
			mLoadingPaint = new Paint();
			
			//设置背景颜色，如果有一套背景花纹, 并且背景颜色不统一, 需要setBackgroundRes(int mBackgroundRes)
			if(mBackgroundRes > 0)
				setBackgroundRes(mBackgroundRes);
			else
				mLoadingPaint.setColor(res.getColor(R.color.image_loading_progress));

			// Each draw replaces this transfer mode before the paint is used.
			mLoadingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
			mLoadingPaint.setAntiAlias(true);
			mLoadingPaint.setStrokeWidth(0);
			mLoadingPaint.setStyle(Paint.Style.FILL);
		}
	}

	public Bitmap getImageBitmap() {
		Bitmap img = null;
		Drawable drawable = getDrawable();
		if (drawable != null && drawable instanceof BitmapDrawable) {
			img = ((BitmapDrawable) drawable).getBitmap();
		}
		return img;
	}
	
	public int getType() {
		return type;
	}
	
	public String getUrl() {
		return url;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if(mShouldDrawProgress && null != mLoadingPaint && null != loadingMaskBitmap && null != loadingFrameBitmap)
		{
			final float width = getWidth();
			final float height = getHeight();
			final int dw = loadingFrameBitmap.getWidth();
			final int dh = loadingFrameBitmap.getHeight();

			// The frame is centred in the view; a 200×100 view with a 60×60 frame gives dleft 70
			// and dtop 20.
			final int dleft = ((int)width - dw) >> 1;
			final int dtop = ((int)height - dh) >> 1;
			
			mLoadingRectF.set(dleft, dtop, dleft + dw, dtop + dh);

			// An offscreen layer bounded to the indicator lets the DST_IN step affect only the arc
			// and leaves the image drawn by super.onDraw untouched.
			int saveCount = canvas.saveLayer(mLoadingRectF, null, Canvas.ALL_SAVE_FLAG);
			canvas.drawARGB(0, 0, 0, 0);
			
			mLoadingPaint.setXfermode(null);
			// The wedge starts at 270 degrees, the top, and sweeps clockwise by the current angle.
			canvas.drawArc(mLoadingRectF, 270, mLoadingArcAngle, true, mLoadingPaint);

			mLoadingPaint.setXfermode(mXfermodeSrcIn);
			canvas.drawBitmap(loadingMaskBitmap, dleft, dtop, mLoadingPaint);
			// The frame is drawn on top at full opacity with no paint.
			canvas.drawBitmap(loadingFrameBitmap, dleft, dtop, null);
			
			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	public void queue_callback(QueryQueue queue, Bitmap data, int hdownload, Object cookie, int seq_num)
	{
		KXLog.w(TAG, "[%s] queue_callback: data=%s hDownload=%d mHandle=%d", new Object[]{this, data, hdownload, hdownload});
		// Callbacks for earlier requests are ignored, because every setUrlWithType replaces the
		// handle.
		if (hdownload == handle) {

			handle = 0;
			
			// A null result clears the handle but leaves the indicator and the current image as
			// they are.
			if (data != null) {
				
				mShouldDrawProgress = false;
				KXLog.w(TAG, " imageWidth=%d, imageHeight=%d", new Object[]{data.getWidth(), data.getHeight()});
				setImageBitmap(data);
			}
		}
	}

	@Override
	public void queue_download_progress(QueryQueue queue, int hdownload, Object cookie, int current_pos, int total_size)
	{
		KXLog.w(TAG, "[%s] queue_download_progress: [current_pos]=%d [total_size]=%d", new Object[]{this, current_pos, total_size});
		
		// For example, 30000 of 120000 bytes gives 0.25, a 90 degree quarter wedge.
		if ((hdownload == handle) && (total_size >= 0) && (current_pos >= 0)) {
			
			mDownloadProgress = current_pos / (float)total_size;
			mLoadingArcAngle = mDownloadProgress * 360f;
			
			invalidate();
		}
	}

	/**
	 * Upload progress is not shown by this view.
	 */
	@Override
	public void queue_upload_progress(QueryQueue queue, int hdownload, Object cookie, int current_pos, int total_size) { }
	
	/**
	 * Needs mLoadingPaint to exist, so it only works on views built with at least two resource
	 * ids.
	 */
	public void setBackgroundRes(int resId) {
		mBackgroundRes = resId;
		setBackgroundResource(mBackgroundRes);
		
		mLoadingPaint.setColor(getResources().getColor(R.color.image_loading_progress));
	}

	public void setUrlWithType(String url, int type) 
	{
		// The handle is reset so callbacks for the cancelled request no longer match.
		QueryQueueHelper.cancelRequest(handle);
		handle = 0;
		
		this.type = type;
		// Every new URL shows the indicator from zero until a bitmap is available.
		mShouldDrawProgress = true;
		mDownloadProgress = 0f;
		mLoadingArcAngle = 0f;
		
		if (url != null) 
		{
			int widthValue;
			if (haveWidth) {// 第一次到该方法时还是没获得ImageView大小的
				widthValue = getWidth();
			} else {
				widthValue = -1;
			}
			
			int handleOut[] = new int[1];
			// This view is registered as the listener. A non-null return is shown at once; the
			// handle written into handleOut is what the callbacks are matched against.
			Bitmap image = QueryQueueHelper.getImageWithURL(url, 500, type, this, null, handleOut);
			handle = handleOut[0];
			KXLog.w(TAG,"[%s] download url=%s , type=%d gotHandle=%d", new Object[]{this, url, widthValue, type, handle});
	
			if (image != null) 
				mShouldDrawProgress = false;
			
			KXLog.w(TAG,"[%s] setUrlWithType IMAGE >>%s", new Object[]{this, image});
			
			// A null image clears the view, so an old picture does not show under the progress
			// arc.
			setImageBitmap(image);
		} 
		else {
			// The indicator flag stays set, so the frame still draws with an empty arc.
			setImageBitmap(null);
		}
	}
}
