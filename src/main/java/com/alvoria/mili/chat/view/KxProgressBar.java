/*
 * Draws three dots in a row whose size and color change frame by frame, so a pulse passes from the
 * first dot to the last as a busy indicator. init builds a 45-frame table holding a level from 0
 * to 9 for each dot. onDraw picks a frame from the drawing clock, maps each dot's level to a color
 * and a radius, then schedules its own next redraw. setVisibility and show set isStopped, which
 * stops or restarts that redraw loop, and onMeasure sizes the view to hold three dots at full
 * size.
 */
package com.alvoria.mili.chat.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alvoria.mili.R;

/**
 * 跳动的小圆点
 */
public class KxProgressBar extends View{
	/**
	 * Frames per phase; within a phase a rising level climbs from 1 to 9 and a falling one drops
	 * from 8 to 0.
	 */
	private static final int LEVEL_NUM = 9;
	private static final int DOT_NUM = 3;

	//小圆的直径
	int mSmallDiameter = 10;

    //大圆的直径
    int mBigDiameter = 15;

	//2个小圆间的间隔
	int mSpace = 45;

	/**
	 * One row per frame and one level (0 to 9) per dot; each level indexes mCircleColors and
	 * scales the dot's radius.
	 */
	private int[][] frames;

    /**
     * Milliseconds each frame stays current; with 45 frames the default gives a 13.5 s cycle.
     */
    private int mDuration = 300;

    /**
     * Delay in milliseconds between redraws, separate from mDuration, so one frame may be drawn
     * several times (300 / 100 = 3 with the defaults).
     */
    private int mAnimationTime = 100;

    /**
     * Written by setVisibility and read in onDraw, which posts the next redraw only while this is
     * false.
     */
    volatile boolean isStopped;

    //天蓝到深蓝
    private int[] mCircleColors = {	-10435092, -10960149, -10960149, -11485206, -11485206, -11944471, -11944471,
    		-12469528, -12469528, -12994585};

    Paint paint = new Paint();


    public KxProgressBar(Context context){
    	this(context, null);
    }

    public KxProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KxProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by index, and each falls back to the field's current default when it
        // is absent; the array is recycled only after all reads.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KxProgressBar, defStyle, 0);
        mDuration = a.getInt(0, mDuration);
        mAnimationTime = a.getInt(1, mAnimationTime);

        mSmallDiameter = a.getDimensionPixelSize(4, mSmallDiameter);
        mBigDiameter = a.getDimensionPixelSize(5, mBigDiameter);
        mSpace = a.getDimensionPixelSize(3, mSpace);
        init();
        a.recycle();
    }

    private void init(){
    	// 5段，每段LEVEL_NUM帧
    	frames = new int[45][DOT_NUM];
        int index = 0;
        //全部为最亮色
        for(int i=0;i<LEVEL_NUM;i++){
        	frames[index][0] = 0;
        	frames[index][1] = 0;
        	frames[index][2] = 0;
        	index++;
        }

        //前点级别从1到9
        for(int i=0;i<LEVEL_NUM;i++){
        	frames[index][0] = i + 1;
        	frames[index][1] = 0;
        	frames[index][2] = 0;
        	index++;
        }

        //前点级别从8到0，中间点级别从1到9
        for(int i=0;i<LEVEL_NUM;i++){
        	frames[index][0] = LEVEL_NUM - i - 1;
        	frames[index][1] = i + 1;
        	frames[index][2] = 0;
        	index++;
        }

        //中间点级别从8到0，后点级别从1到9
        for(int i=0;i<LEVEL_NUM;i++){
        	frames[index][0] = 0;
        	frames[index][1] = LEVEL_NUM - i - 1;
        	frames[index][2] = i + 1;
        	index++;
        }

        //后点级别从8到0
        for(int i=0;i<LEVEL_NUM;i++){
        	frames[index][0] = 0;
        	frames[index][1] = 0;
        	frames[index][2] = LEVEL_NUM - i - 1;
        	index++;
        }
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        // The frame comes from elapsed drawing time, not a counter: e.g. 1,000,000 ms / 300 =
        // 3333, and 3333 % 45 = 3, the fourth row of the all-zero phase.
        int index = (int) (getDrawingTime()/mDuration);
        int level = index % frames.length;
        // The first center sits half a big diameter inside the padding, so a dot at full size
        // still fits.
        int cx = getPaddingLeft() + mBigDiameter/2;
        int cy = getPaddingTop() + mBigDiameter/2;
        // The integer division happens before the float conversion, so an odd small diameter loses
        // half a pixel.
        float adjustRadius = mSmallDiameter / 2;
        int[] levels = frames[level];
        for(int i=0;i<DOT_NUM;i++){
        	int n = levels[i];
        	paint.setColor(mCircleColors[n]);
        	paint.setAntiAlias(true);

        	//级别0-9，级别越高圆越大
        	float radius = (adjustRadius + n * (mBigDiameter - mSmallDiameter) / 18f);
        	if(i>0){
            	// Centers step by one small diameter plus the spacing, e.g. 10 + 45 = 55 px with
            	// the defaults.
            	cx = cx + mSmallDiameter + mSpace;
        	}
        	canvas.drawCircle(cx, cy, radius, paint);
        }
		canvas.restore();

		//移动的动画
        if(!isStopped){
        	// Each draw schedules the next one, so the animation keeps running until isStopped is
        	// set.
        	postInvalidateDelayed(mAnimationTime);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With the defaults: 10·2 + 15 + 45·2 + 5/2 (= 2) = 127 px, plus the horizontal padding.
        int requiredWidth = getPaddingLeft()
                + mSmallDiameter * (DOT_NUM - 1)
                + mBigDiameter
                + mSpace * (DOT_NUM - 1)
                + ((mBigDiameter - mSmallDiameter) / 2)
                + getPaddingRight();

        //大圆的直径+上下padding
        int requiredHeight = getPaddingTop() + mBigDiameter + getPaddingBottom();

        int width = resolveSize(requiredWidth, widthMeasureSpec);
        int height = resolveSize(requiredHeight, heightMeasureSpec);

        setMeasuredDimension(width, height);

    }

	@Override
	public void setVisibility(int visibility) {
		// Only a real change touches the flag; becoming visible also invalidates, because the
		// earlier loop stopped posting redraws.
		if(getVisibility() != visibility){
			if(visibility != GONE && visibility != View.INVISIBLE){
				isStopped = false;
				invalidate();
			}else{
				isStopped = true;
			}
		}
		super.setVisibility(visibility);
	}

	/**
	 * 显示或隐藏进度条, 留给外部调用
	 * @param visibility
	 */
	public void show(boolean visibility){
		// false maps to GONE, which also stops the redraw loop.
		setVisibility(visibility ? VISIBLE : GONE);
	}
}
