/*
 * An image view that loads its picture through the shared query queue and draws a circular
 * progress indicator over itself while it waits. setUrlWithType cancels the previous request,
 * resets progress and keeps the new handle. queue_download_progress turns byte counts into an arc
 * angle and repaints, and queue_callback hides the indicator and shows the image. Events with any
 * other handle are ignored, so a reused view never shows a stale download. The mask and frame
 * bitmaps are static and shared by every instance; the first instance constructed loads them.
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

public class DownloadingImageView extends KXImageView implements
		ImageQueryQueueListener
{
	static private final String TAG = "DownloadingImageView";
	/**
	 * Both bitmaps are shared by all instances and loaded only while still null, so later views
	 * reuse the first decode.
	 */
	static private Bitmap loadingMaskBitmap = null;
	static private Bitmap loadingFrameBitmap = null;
	private boolean haveWidth = false;

	private String url;
	private int type;
	private int handle;

	private boolean mShouldDrawProgress = false; // 该图片是否需要要绘制进度条
	private float mDownloadProgress = 0.0f; // 图片下载进度

	private float mLoadingArcAngle = 0; // 圆弧扇形的角度
	/**
	 * DST_IN keeps what is already in the layer only where the bitmap drawn next is opaque. This
	 * clips the progress arc to the mask's shape.
	 */
	private static final PorterDuffXfermode mXfermodeSrcIn = new PorterDuffXfermode(
			PorterDuff.Mode.DST_IN);
	private Paint mLoadingPaint = null;
	private RectF mLoadingRectF = new RectF();

	public DownloadingImageView(Context context)
	{
		super(context);
		initResources();
	}

	public DownloadingImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initResources();
	}

	private void initResources()
	{
		Resources res = getResources();

		// 两个graphics resources
		if (loadingMaskBitmap == null)
		{
			loadingMaskBitmap = ((BitmapDrawable) res
					.getDrawable(R.drawable.global_loading_progress2))
					.getBitmap();
		}
		if (loadingFrameBitmap == null)
		{
			loadingFrameBitmap = ((BitmapDrawable) res
					.getDrawable(R.drawable.global_loading_progress1))
					.getBitmap();
		}

		mLoadingPaint = new Paint();
		mLoadingPaint.setColor(res.getColor(R.color.image_loading_progress));
		mLoadingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
		mLoadingPaint.setAntiAlias(true);
		mLoadingPaint.setStrokeWidth(0);
		mLoadingPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * @return 如果有设置 Drawable，那么返回它的 Bitmap 如果没有设置过图片那么返回 null
	 */
	public Bitmap getImageBitmap()
	{
		Bitmap bmp = null;
		Drawable drawable = getDrawable();
		if (null != drawable && (drawable instanceof BitmapDrawable))
		{
			bmp = ((BitmapDrawable) drawable).getBitmap();
		}
		return bmp;
	}

	public int getType()
	{
		return type;
	}

	public String getUrl()
	{
		return url;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// 绘制一个圆形进度条
		if (mShouldDrawProgress)
		{
			// 1. 创建一个 新的Layer 来绘制模版和扇形
			// 在这个 Layer 上把模版和动画的扇形绘制出来
			int view_width = getWidth();
			int view_height = getHeight();
			int bitmap_width = loadingFrameBitmap.getWidth();
			int bitmap_height = loadingFrameBitmap.getHeight();
			// Centres the indicator in the view. For example, a 200-wide view and an 80-wide frame
			// give tx = 60; a view smaller than the frame gives a negative offset.
			int tx = (view_width - bitmap_width) >> 1;
			int ty = (view_height - bitmap_height) >> 1;
			mLoadingRectF.set(tx, ty, tx + bitmap_width, ty + bitmap_height);

			// Drawing into a separate layer stops the DST_IN blend from erasing the image already
			// drawn underneath. restoreToCount then composites the layer back onto the canvas.
			final int sc = canvas.saveLayer(mLoadingRectF, null,
					Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
							| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
							| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
							| Canvas.CLIP_TO_LAYER_SAVE_FLAG);

			// 清空这个 Layer 像素内容为透明
			canvas.drawARGB(0, 0, 0, 0);
			// 需要先画一个进度背景,不需要 SrcIn 处理混合模式，这是一个底本
			mLoadingPaint.setXfermode(null);
			// The pie starts at 270 degrees, which is the top, and sweeps clockwise by the
			// progress angle.
			canvas.drawArc(mLoadingRectF, 270, mLoadingArcAngle, true,
					mLoadingPaint);
			// 2. 设置为混合模式为 SrcIn，叠加这个模版的转场动画
			// 会影响之前画的扇形，就是说扇形为 SrcIn，SrcIn 模版Model 的 alpha
			// 值不为透明的部分
			mLoadingPaint.setXfermode(mXfermodeSrcIn);
			canvas.drawBitmap(loadingMaskBitmap, tx, ty, mLoadingPaint);
			// 3. 绘制Frame
			canvas.drawBitmap(loadingFrameBitmap, tx, ty, null);
			// 4. 最后一定要恢复Layer
			canvas.restoreToCount(sc);
		}
	}

	@Override
	public void queue_callback(QueryQueue query, Bitmap data, int hDownload,
			Object userData, int position)
	{
		KXLog.w(TAG,
				"[%s] queue_callback: data=%s hDownload=%d mHandle=%d",
				new Object[] { this, (data), hDownload, hDownload });

		if (hDownload == handle)
		{
			handle = 0;
			// The indicator is switched off and repainted even when data is null, so a failed load
			// leaves no arc behind.
			mShouldDrawProgress = false;
			invalidate();
			if (data != null)
			{
				int imageWidth = data.getWidth();
				int imageHeight = data.getHeight();
				KXLog.w(TAG, " imageWidth=%d, imageHeight=%d",
						new Object[] { imageWidth, imageHeight });
				setImageBitmap(data);
			}
		}
	}

	@Override
	public void queue_download_progress(QueryQueue query, int hDownload,
			Object userData, int len, int total)
	{

		KXLog.w(
				TAG,
				"[%s] queue_download_progress: [current_pos]=%d [total_size]=%d",
				new Object[] { this, len, total });

		if (hDownload == handle)
		{
			// A total of zero or less means the size is unknown, so progress stays as it was. For
			// example, len 250 of total 1000 gives 0.25 and a 90-degree arc.
			if ((total > 0 && len >= 0))
			{
				mDownloadProgress = (float) len / (float) total;
				mLoadingArcAngle = 360 * mDownloadProgress;
				invalidate();
			}
		}
	}

	@Override
	public void queue_upload_progress(QueryQueue query, int hDownload,
			Object userData, int len, int total)
	{
	}

	// 根据图片类型，设置不同尺寸的缩略图
	public void setUrlWithType(String curUrl, int myType)
	{
		// Cancelling first keeps a late result for the previous url from being drawn here.
		QueryQueueHelper.cancelRequest(handle);
		handle = 0;
		type = myType;
		mDownloadProgress = 0.0f;
		mLoadingArcAngle = 0;

		// The progress arc is shown from the start of a request until the image arrives.
		mShouldDrawProgress = true;

		if (curUrl != null)
		{
			int queueType = haveWidth ? getWidth() : -1;

			int newSize = 500; // 给一个大数字
			int[] hDownload = new int[1];
			Bitmap image = QueryQueueHelper.getImageWithURL(curUrl,
					newSize, myType, this, null, hDownload);
			handle = hDownload[0];

			KXLog.w(TAG,
					"[%s] download url=%s , type=%d gotHandle=%d",
					new Object[] { this, curUrl, queueType, myType, handle });

			// A bitmap returned at once was found without waiting for a download, so the indicator
			// is switched off here.
			if (image == null)
			{
				image = null;
			} else
			{
				// 图片已经找到，并且已经被bind到这个控件了，回调时候不会发生的步骤 现在可以关闭mShouldDrawProgress
				mShouldDrawProgress = false;
			}
			KXLog.w(TAG, "[%s] setUrlWithType IMAGE >>%s",
					new Object[] { this, image });
			// With a null image, this clears the previous picture, so the progress arc is drawn
			// over an empty view while the download runs.
			setImageBitmap(image);
		} else
		{
			setImageBitmap(null);
		}
	}

}
