/*
 * A finger-drawing surface in which each stroke becomes a colored path and a bitmap can be set as
 * the background. Strokes and the background are recorded in order in mPathList and rendered onto
 * an offscreen bitmap, which onDraw copies to the screen. Touch events extend the current path and
 * draw it straight onto that bitmap. draw replays the whole list after a resize, an undo or a new
 * background, and clear empties the list and recycles the background copy the view owns.
 */
package com.alvoria.mili.chat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class PaintView extends View {
	/**
	 * Distance in pixels a finger must move on either axis before a new curve segment is added.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	private static final int DEFAULT_BACKGROUND_COLOR = 0xFFFFFFFF;
	private static final int DEFAULT_COLOR = 0xFF000000;
	private static final int DEFAULT_STROKE_WIDTH = 12;

	/**
	 * Strokes and the background bitmap in draw order; draw replays it from first to last, and
	 * undo removes the last entry.
	 */
	private final ArrayList<PaintItem> mPathList = new ArrayList<>();
	/**
	 * True between down and up; move and up events with no earlier down are ignored.
	 */
	private boolean mMouseDown = false;

	private Paint mPaint;
	private Canvas mCanvas;
	/**
	 * Offscreen bitmap that everything is drawn into; replaced when the canvas size changes.
	 */
	private Bitmap mBmpBuffer;
	/**
	 * The view's own copy of the background; recycled by clearAll and by the next setBackground.
	 */
	private Bitmap mBmpBg;
	private PaintPath mCurrentPath;
	private float mX, mY;

	public PaintView(Context context) {
		super(context);
		init();
	}

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PaintView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void clearAll(){
		recycleBackground();

		mPathList.clear();
		drawBackground(null);
	}

	private void draw(){
		// the offscreen canvas is created on the first onDraw, which redraws everything
		if(mCanvas == null){
			return;
		}

		drawBackground(null);

		// Each path carries its own color, so the shared paint is switched per path and restored
		// after the loop so the next stroke keeps the chosen color.
		final int color = mPaint.getColor();
		for(int i=0;i<mPathList.size();i++){
			PaintItem item = mPathList.get(i);
			if(item.mType == PaintItem.PAINT_TYPE_PATH){
				PaintPath p = item.mPaintPath;
				mPaint.setColor(p.color);
				mCanvas.drawPath(p, mPaint);
			}else if(item.mType == PaintItem.PAINT_TYPE_BITMAP){
				// The background is drawn at its place in the list, so it covers any paths
				// recorded before it.
				drawBackground(item.mBitmap);
			}
		}
		mPaint.setColor(color);
	}

	private void drawBackground(Bitmap bmp){
		if(mCanvas == null){
			return;
		}

		if(bmp==null){
			mCanvas.drawColor(DEFAULT_BACKGROUND_COLOR);
		}else{
			final Canvas c = mCanvas;
			// Centers the bitmap; e.g. a 1080-wide canvas and an 800-wide bitmap give x = 140, and
			// a larger bitmap gets a negative offset and is cropped on both sides.
			final int x = (c.getWidth()-bmp.getWidth())/2;
			final int y = (c.getHeight()-bmp.getHeight())/2;
			c.drawBitmap(bmp, x, y, mPaint);
		}
	}

	private void init(){
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(DEFAULT_COLOR);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
	}

	private void recycleBackground(){
		if(mBmpBg != null){
			mBmpBg.recycle();
			mBmpBg = null;
		}
	}

	private void touch_move(float x, float y) {
		if (!mMouseDown) {
			return;
		}

        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Smaller moves are skipped and mX/mY stay unchanged, so small steps add up until one
        // passes the threshold.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
        	// The previous point is the control point and the midpoint is the end, which smooths
        	// the line; e.g. from (0,0) to (10,2) the curve ends at (5,1). The whole path is
        	// redrawn onto the buffer each time.
        	mCurrentPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
        	mCanvas.drawPath(mCurrentPath, mPaint);
            mX = x;
            mY = y;
        }
    }

    private void touch_start(float x, float y){
    	mMouseDown = true;

    	// The color captured here is the one draw uses when it replays this path.
    	mCurrentPath = new PaintPath(mPaint.getColor());
        mCurrentPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_up(){
    	if (!mMouseDown) {
			return;
		}

    	// Closes the gap between the last curve midpoint and the last accepted point.
    	mCurrentPath.lineTo(mX, mY);

    	// commit the path to our offscreen
        mCanvas.drawPath(mCurrentPath, mPaint);

        final PaintItem item = new PaintItem();
		item.mType = PaintItem.PAINT_TYPE_PATH;
		item.mPaintPath = mCurrentPath;
    	mPathList.add(item);

    	mMouseDown = false;
    }

    public void clear(){
    	clearAll();

    	invalidate();
    }

    public Bitmap getBitmap() {
		// Null until the first onDraw; this is the same bitmap the view keeps drawing into.
		return mBmpBuffer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Created on the first draw and on any size change; the new buffer starts empty, so draw
		// replays the list into it.
		if (mBmpBuffer == null
				|| canvas.getWidth() != mBmpBuffer.getWidth()
				|| canvas.getHeight() != mBmpBuffer.getHeight()) {
			mBmpBuffer = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBmpBuffer);
			draw();
		}

		canvas.drawBitmap(mBmpBuffer, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	final float x = event.getX();
        final float y = event.getY();

		// Down, move and up are consumed so the view receives the rest of the gesture; other
		// actions go to the superclass.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			touch_up();
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			return true;
		}

		return super.onTouchEvent(event);
	}

    public void setBackground(Bitmap bitmap){
    	if(bitmap == null){
    		return;
    	}

    	recycleBackground();

    	// Copied so the caller keeps its own bitmap; ARGB_8888 matches the buffer.
    	mBmpBg = bitmap.copy(Bitmap.Config.ARGB_8888, false);

    	// Walks backwards so removing an item does not shift the indices still to be checked,
    	// leaving at most one bitmap entry.
    	for(int i=mPathList.size() - 1;i>=0;i--){
    		final PaintItem item = mPathList.get(i);
    		if(item.mType == PaintItem.PAINT_TYPE_BITMAP){
    			mPathList.remove(i);
    		}
    	}

    	final PaintItem item = new PaintItem();
    	item.mType = PaintItem.PAINT_TYPE_BITMAP;
    	item.mBitmap = mBmpBg;
    	mPathList.add(item);

    	draw();

    	invalidate();
    }

    public void setColor(int color){
    	if(mPaint == null){
    		return;
    	}

    	mPaint.setColor(color);
    }

    /**
     * Returns false when there is nothing to undo; otherwise drops the latest stroke or background
     * and rebuilds the buffer from the rest.
     */
    public boolean undo(){
    	boolean r = true;

    	if(mPathList.isEmpty()){
    		r = false;
    	}else{
        	mPathList.remove(mPathList.size() - 1);
        	draw();
        	invalidate();
    	}

    	return r;
    }

    /**
     * Path that remembers the color it was started with, for replay.
     */
    private class PaintPath extends Path{
    	public int color;

    	public PaintPath(int color) {
			this.color = color;
		}
    }

    /**
     * One recorded entry: mType says whether mPaintPath or mBitmap holds the content.
     */
    public class PaintItem{
    	private static final int PAINT_TYPE_PATH = 1;
    	private static final int PAINT_TYPE_BITMAP = 2;

    	public int mType;
		public PaintPath mPaintPath;
		public Bitmap mBitmap;
    }
}
