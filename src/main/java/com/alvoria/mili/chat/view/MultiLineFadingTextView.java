/*
 * Draws a multi-line TextView whose last permitted line fades out toward its right edge whenever
 * the text needs more lines than the limit. setMaxLines records the limit, and onDraw uses it to
 * find the top of the last shown line, lets TextView draw the text, then paints a gradient strip
 * the width of the fading edge at the right of that line. A nested helper, created lazily and used
 * by both initializeFadingEdge and onDraw, holds the paint, matrix and gradient shader. With no
 * solid color, the strip erases text inside an offscreen layer; with a solid color, it paints that
 * color over the text instead.
 */
package com.alvoria.mili.chat.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Interpolator;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * 多行textview，超出最大行数时最后一行右侧渐隐
 */
public class MultiLineFadingTextView extends TextView {

	/**
	 * Drawing objects reused by every faded draw, plus a fade-timing helper.
	 */
	private static class ScrollabilityCache implements Runnable {
        public final Paint paint;
        public final Matrix matrix;
        public Shader shader;
        public View host;

        public final Interpolator scrollBarInterpolator = new Interpolator(1, 2);

        private final float[] mOpaque = { 255.0F };
        private final float[] mTransparent = { 0.0F };

        public int fadingEdgeLength;
        public int scrollBarFadeDuration;
        public long fadeStartTime;

        public ScrollabilityCache(ViewConfiguration viewConfiguration, View host) {
            fadingEdgeLength = viewConfiguration.getScaledFadingEdgeLength();
            scrollBarFadeDuration = ViewConfiguration.getScrollBarFadeDuration();
            paint = new Paint();
            matrix = new Matrix();

            // Unit gradient along y from opaque black at 0 to transparent at 1; DST_OUT removes
            // destination alpha in proportion to the gradient's alpha, so the opaque end erases
            // the most.
            shader = new LinearGradient(0.0F, 0.0F, 0.0F, 1.0F, 0xff000000, 0, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            this.host = host;
        }

        @Override
        public void run() {
            // Does nothing before fadeStartTime; after that it sets keyframes from opaque now to
            // transparent scrollBarFadeDuration ms later and redraws the host.
            long now = AnimationUtils.currentAnimationTimeMillis();
            if (now < fadeStartTime) {
                return;
            }

            int nextFrame = (int) now;
            int framesCount = 0;

            Interpolator interpolator = scrollBarInterpolator;
            interpolator.setKeyFrame(framesCount++, nextFrame, mOpaque);

            interpolator.setKeyFrame(framesCount++, nextFrame + scrollBarFadeDuration, mTransparent);

            host.invalidate();
        }

        /**
         * Starts at 0, so the first nonzero color always rebuilds the shader.
         */
        private int mLastColor;
        public void setFadeColor(int color) {
            // 0 means the view has no solid color, so the erase-mode shader stays in place.
            if(color==0) return;

            if (color != mLastColor) {
                mLastColor = color;
                color |= 0xff000000;
                // Gradient from the color fully opaque to the same RGB at alpha 0, e.g. 0x80FFFFFF
                // becomes 0xFFFFFFFF to 0x00FFFFFF; clearing the xfermode makes the strip paint
                // the background color over the text instead of erasing it.
                shader = new LinearGradient(0.0F, 0.0F, 0.0F, 1.0F, color | 0xff000000, (color & 0xffffff) | 0, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                paint.setXfermode(null);
            }
        }

    }
	ScrollabilityCache mScrollCache;
	int maxlines;

	public MultiLineFadingTextView(Context context) {
		super(context);
	}

	public MultiLineFadingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Built on first use so it exists whichever of initializeFadingEdge or onDraw asks first.
	 */
	private ScrollabilityCache getScrollCache() {
        if (mScrollCache == null) {
            mScrollCache = new ScrollabilityCache(ViewConfiguration.get(getContext()), this);
        }
        return mScrollCache;
    }

    @Override
    protected void initializeFadingEdge(TypedArray attrs) {
        super.initializeFadingEdge(attrs);
        setHorizontalFadingEdgeEnabled(true);
        // Copies the view's fading-edge width so onDraw can size the strip from it.
        getScrollCache().fadingEdgeLength = getHorizontalFadingEdgeLength();
    }



    @Override
    protected void onDraw(Canvas canvas) {
    	// Fades only when a positive limit is set and the layout has more lines than that;
    	// otherwise TextView draws normally.
    	if(maxlines>0 && getLineCount()>maxlines){
    		int scrollX = getScrollX();
            int paddingLeft = getPaddingLeft();
            boolean offsetRequired = isPaddingOffsetRequired();
            if (offsetRequired) {
                paddingLeft += getLeftPaddingOffset();
            }
            int start = scrollX + paddingLeft;
            // end is the right edge of the text area in scrolled coordinates: start plus the view
            // width minus both paddings.
            int end = start + getRight() - getLeft() - getPaddingRight() - paddingLeft;



            // Top of line maxlines − 1 (zero-based), the last line shown; e.g. maxlines 3 uses
            // line index 2.
            int top = getScrollY() + getExtendedPaddingTop() + getLayout().getLineTop(maxlines-1);
            int bottom = getBottom();
            if (offsetRequired) {
                end += getRightPaddingOffset();
                bottom += getBottomPaddingOffset();
            }
            final ScrollabilityCache cache = getScrollCache();
            final int length = cache.fadingEdgeLength;

            final int saveCount = canvas.getSaveCount();
            int solidColor = getSolidColor();
            if(solidColor == 0) {
            	// An offscreen layer covering only the strip lets DST_OUT erase the text drawn
            	// into it, and the layer then composites back with transparency.
            	canvas.saveLayer(end-length, top, end, bottom, null, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            } else {
            	cache.setFadeColor(solidColor);
            }

            // The text must be drawn before the strip so the strip can erase or cover it.
            super.onDraw(canvas);
            final Paint paint = cache.paint;
            final Matrix matrix = cache.matrix;
            final Shader fade = cache.shader;

            // Turns the unit y-gradient into a horizontal one: scaling stretches it to 1.5 ×
            // length, rotating 90° points it toward negative x, and translating puts its opaque
            // end at end. With length 20 it spans end − 30 to end, so the strip's left edge at end
            // − 20 lies two thirds of the way along it.
            matrix.setScale(1, length*1.5f);
            matrix.postRotate(90);
            matrix.postTranslate(end, top);
            fade.setLocalMatrix(matrix);
            canvas.drawRect(end-length, top, end, bottom, paint);
            // Pops the layer if one was saved, compositing the faded text onto the canvas.
            canvas.restoreToCount(saveCount);
    	} else {
    		super.onDraw(canvas);
    	}
    }

    @Override
    public void setMaxLines(int count){
		super.setMaxLines(count);
		// Kept because onDraw needs the limit.
		maxlines = count;
    }
}
