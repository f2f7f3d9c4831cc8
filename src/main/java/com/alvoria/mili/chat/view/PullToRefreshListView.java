/*
 * ListView with a pull-down header that is hidden by a negative top padding on the header
 * container. Dragging down from the top of the list reduces that negative padding, with
 * resistance, and moves the state machine from PULL_TO_REFRESH to RELEASE_TO_REFRESH once a
 * threshold is passed. Releasing then enters REFRESHING, which calls the OnRefreshListener and
 * animates the header back to hidden with a KXValueAnimation. Callers end a refresh with
 * onRefreshComplete. The header height and the hint threshold are static fields, so every instance
 * shares the values measured by the most recent one.
 */
package com.alvoria.mili.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.commons.logutils.KXLog;

import java.util.Date;

/**
 * 会话状态拉拽刷新
 */
public class PullToRefreshListView extends ListView {
	/**
	 * 下拉阻力系数，下拉距离除以该值
	 */
	static private final float PULL_RESISTANCE = 2.5F;
	/**
	 * 表示头动画的时间
	 */
	static private final int ROTATE_ARROW_ANIMATION_DURATION = 250;
	/**
	 * 表示头部弹回原处的时间
	 */
	static private final int BOUNCE_ANIMATION_DURATION = 500;
	/**
	 * 刷新提示的高度
	 */
	static private int refreshHintHeight = 0;
	/**
	 * 头部部局测量的高度，默然为0
	 */
	static private int measuredHeaderHeight = 0;
	/**
	 * 显示刷新图标
	 */
	private ImageView image;
	/**
	 * 显示刷新文字
	 */
	private TextView text;
    /**
     * The caller's item click listener. The internal listener installed in init forwards clicks to
     * it.
     */
    private OnItemClickListener onItemClickListener;
    /**
     * Outer header layout added as the list's header view. Its top padding, mirrored in
     * headerPadding, is what hides or reveals the header.
     */
    private LinearLayout headerContainer;
    /**
     * 刷新监听器
     */
	private OnRefreshListener onRefreshListener;
	/**
	 * 刷新状态，默认是下拉刷新
	 */
	private State state;
	/**
	 * 正在进行弹回动画
	 */
	private boolean isBounceBack = false;
	/**
	 * 刷新锁
	 */
	private boolean lockScrollWhileRefreshing = false;
	/**
	 * 上次滑动的位置
	 */
	private float previousY;
	/**
	 * 头部填充高度
	 */
	private int headerPadding;
	/**
	 * 头部多层部局
	 */
	private RelativeLayout header;
	/**
	 * 搭配 RotateAnimation 动画类使用，图片旋转
	 */
	private RotateAnimation flipAnimation;
	/**
	 * Rotates the arrow back from -180 to 0 degrees about its center, keeping the final angle.
	 */
	private RotateAnimation reverseFlipAnimation;
	/**
	 * Decelerating curve applied to each bounce-back animation of the header padding.
	 */
	private Interpolator headerHeightInterpolator;
	/**
	 * The running bounce-back animation. It is stopped before a new one replaces it.
	 */
	private KXValueAnimation bounceBackAnimation;
	/**
	 * Stays false until the first scroll change hides the header. An item click sets it back to
	 * false.
	 */
	private boolean hasResetHeader;
	/**
	 * Header texts for each state; init gives all three the same string resource.
	 */
	private String pullToRefreshText;
	private String refreshingText;
    private String releaseToRefreshText;
	
    /**
     * Each constructor ends with init, which builds and attaches the header.
     */
    public PullToRefreshListView(Context context) {
        super(context);
        
        init();
    }
    
    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init();
    }
    
    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        init();
    }

    private void init() {
        setVerticalFadingEdgeEnabled(false);
        
        // Inflated without a parent because addHeaderView attaches it to the list below.
        headerContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_header_mirror, null);
        header = (RelativeLayout) headerContainer.findViewById(R.id.header);
        text = (TextView) header.findViewById(R.id.text);
        image = (ImageView) header.findViewById(R.id.image);
        
        // Turns the arrow from 0 to -180 degrees around its center over 250 ms and holds the end
        // angle.
        flipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipAnimation.setInterpolator(new LinearInterpolator());
        flipAnimation.setDuration(ROTATE_ARROW_ANIMATION_DURATION);
        flipAnimation.setFillAfter(true);
        
        reverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        reverseFlipAnimation.setInterpolator(new LinearInterpolator());
        reverseFlipAnimation.setDuration(ROTATE_ARROW_ANIMATION_DURATION);
        reverseFlipAnimation.setFillAfter(true);
        
        addHeaderView(headerContainer);
        // The state texts are still null at this point. Setting the state first lets
        // setTextPullToRefresh below write the real string into the view, because it only does so
        // while the state matches.
        setState(State.PULL_TO_REFRESH);
        
        // The header's height is known only after layout, so a one-shot listener records it and
        // hides the header then.
        header.getViewTreeObserver().addOnGlobalLayoutListener(new PTROnGlobalLayoutListener());
        
        // Calls the superclass setter directly because this class's override only stores the
        // caller's listener.
        super.setOnItemClickListener(new PTROnItemClickListener());
        
        // Pixel height used to compute the padding threshold between the pull and release states.
        refreshHintHeight = getResources().getDimensionPixelSize(R.dimen.home_list_header_hint_height);
        
        final String pullToRefresh = getResources().getString(R.string.profile_release_to_refresh);
        setTextPullToRefresh(pullToRefresh);
        setTextRefreshing(pullToRefresh);
        setTextReleaseToRefresh(pullToRefresh);
        headerHeightInterpolator = new DecelerateInterpolator(1.5f);
        setLongClickable(false);
    }
    
    /**
     * Stores the caller's listener instead of installing it, so the internal forwarding listener
     * stays in place.
     */
    @Override
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    	super.onScrollChanged(l, t, oldl, oldt);
    	// hide the header view once after the list has been shown
    	if (!hasResetHeader) {
    		// This is skipped before the height is measured or while refreshing. The flag is still
    		// set, so the hide runs once until an item click clears the flag again.
    		if (measuredHeaderHeight > 0 && state != PullToRefreshListView.State.REFRESHING)
    			setHeaderPadding(- measuredHeaderHeight);
    		hasResetHeader = true;
		}
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// Logs a timestamp only; sizing is left to ListView.
    	KXLog.d("KXTestListView", "onSizeChanged:"+new Date());
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    	KXLog.d("KXTestListView", "onLayout:"+new Date());
    }
    
    /**
     * Turns vertical drags at the top of the list into header padding and state changes. Any other
     * touch falls through to ListView scrolling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touches are swallowed while the header is bouncing back.
        if (isBounceBack) {
            return true;
        }
        // With the lock on, the list ignores touches for the whole refresh.
        if (lockScrollWhileRefreshing && (state == State.REFRESHING)) {
            return true;
        }
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Start point for the per-move deltas computed in ACTION_MOVE.
                previousY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Acts on release only if the header was armed or the list is at its top.
                if (previousY != -1 && (state == State.RELEASE_TO_REFRESH || getFirstVisiblePosition() == 0)) {
                    switch (state) {
                        case RELEASE_TO_REFRESH:
                            // Entering REFRESHING calls onRefresh, or falls straight back to
                            // PULL_TO_REFRESH when no listener is set. The header then animates to
                            // hidden.
                            setState(State.REFRESHING);
                            bounceBackHeader();
                            break;
                        case PULL_TO_REFRESH: 
                            resetHeader();
                            break;
                            
                        case REFRESHING:
                            bounceBackHeader();
                            break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                // A positive diff means the finger moved down since the last event.
                float diff = y - previousY;
                previousY = y;
                try {
					Log.i("ppull", headerPadding + " "  + ( getFirstVisiblePosition()) + " " + getChildAt(0).getTop());
				} catch (Exception e) {
					e.printStackTrace();
				}
                // Only adjusts the header while the first row is showing and its top sits below
                // the list's top edge.
                if(getFirstVisiblePosition() == 0 && getChildAt(0).getTop() > 0) {
                    if (diff > 0) {
                        // Only downward moves are damped, by a factor of 2.5. With a header height
                        // of 100 and padding -100, a 50 px drag down gives diff 20 and padding
                        // -80; upward moves apply in full.
                        diff /= PULL_RESISTANCE;
                    }
                    int newHeaderPadding = Math.max(Math.round(headerPadding + diff), -measuredHeaderHeight - 1);
                    KXLog.d("ppull", "newHeaderPadding:"+newHeaderPadding);
                    // Together with the max above, this clamps the padding to the range
                    // -measuredHeaderHeight-1 to 0, so the header never shows beyond its own
                    // height.
                    newHeaderPadding = Math.min(0, newHeaderPadding);
                    KXLog.d("ppull", "newHeaderPadding:"+newHeaderPadding);
                    setHeaderPadding(newHeaderPadding);
                    
                    // The threshold is refreshHintHeight - measuredHeaderHeight. With a hint of 60
                    // and a height of 100 it is -40: padding above -40 arms a refresh and dropping
                    // below -40 disarms it. Exactly -40 keeps the current state.
                    if (state == State.PULL_TO_REFRESH && this.headerPadding > (refreshHintHeight - measuredHeaderHeight)) {
                        setState(State.RELEASE_TO_REFRESH);
                    } else if (state == State.RELEASE_TO_REFRESH && this.headerPadding < (refreshHintHeight - measuredHeaderHeight)) {
                        setState(State.PULL_TO_REFRESH);
                    }
                    // While the header is partly visible, the event is consumed and the parent is
                    // told not to intercept, so the drag keeps acting on the header.
                    if (newHeaderPadding > - measuredHeaderHeight) {
                    	getParent().requestDisallowInterceptTouchEvent(true);
                    	return true;
                    }
                }
        }
        return super.onTouchEvent(event);
    }
    
    /**
     * Each text setter stores its string and updates the view only when the list is currently in
     * the matching state.
     */
    public void setTextPullToRefresh(String pullToRefresh) {
        this.pullToRefreshText = pullToRefresh;
        if (state == State.PULL_TO_REFRESH) {
            text.setText(pullToRefresh);
        }
    }

    
    public void setTextReleaseToRefresh(String releaseToRefresh) {
        this.releaseToRefreshText = releaseToRefresh;
        if (state == State.RELEASE_TO_REFRESH) {
            text.setText(releaseToRefresh);
        }
    }
    
    public void setTextRefreshing(String refreshing) {
        this.refreshingText = refreshing;
        if (state == State.REFRESHING) {
            text.setText(refreshing);
        }
    }

    
    /**
     * The REFRESHING case recurses into PULL_TO_REFRESH when no listener is set, so the state
     * never stays at refreshing without one.
     */
    private void setState(State state) {
        this.state = state;
        switch (state) {
            case PULL_TO_REFRESH:
                text.setText(pullToRefreshText);
                break;
            case RELEASE_TO_REFRESH:
                text.setText(releaseToRefreshText);
                break;
            case REFRESHING:
                setUiRefreshing();
                if (onRefreshListener != null) {
                    onRefreshListener.onRefresh();
                } else {
                    setState(State.PULL_TO_REFRESH);
                }
                break;
        }
    }
    
    private void setUiRefreshing() {
        text.setText(refreshingText);
    }
    
    /**
     * The only place headerPadding changes, which keeps it equal to the container's actual top
     * padding.
     */
    private void setHeaderPadding(int paddingHeight) {
    	headerPadding = paddingHeight;
    	headerContainer.setPadding(0, paddingHeight, 0, 0);
    }
    
    
    public boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    
    /**
     * Call this after the refresh work finishes; it resets the state, then hides the header if it
     * is showing.
     */
    public void onRefreshComplete() {
        setState(State.PULL_TO_REFRESH);
        resetHeader();
    }
    
    
    public void setLockScrollWhileRefreshing(boolean lockScrollWhileRefreshing) {
        this.lockScrollWhileRefreshing = lockScrollWhileRefreshing;
    }
    
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }
    
    /**
     * Shows the header fully, with padding 0 and no animation, and marks the list as refreshing
     * without calling onRefresh.
     */
    public void setRefreshing() {
        state = State.REFRESHING;
        this.scrollTo(0, 0);
        setUiRefreshing();
        setHeaderPadding(0);
    }
    
    /**
     * Animates the padding from its current value to -measuredHeaderHeight over 500 ms.
     * isBounceBack blocks touches from onStart to onComplete, and post runs the animation on the
     * view's thread.
     */
    private void bounceBackHeader() {
        if (bounceBackAnimation != null) {
            bounceBackAnimation.stop();
        }
        bounceBackAnimation = new KXValueAnimation(headerPadding, - measuredHeaderHeight,
                        BOUNCE_ANIMATION_DURATION, new KXValueAnimation.SimpleKXAnimationListener() {
                    public void onComplete() {
                        super.onComplete();
                        isBounceBack = false;
                    }
                    public void onStart() {
                        super.onStart();
                        isBounceBack = true;
                    }
                    public void onUpdate(int value) {
                        setHeaderPadding(value);
                    }
                });
        bounceBackAnimation.setInterpolator(headerHeightInterpolator);
        post(bounceBackAnimation);
    }
    private void resetHeader() {
        // Bounces back only if the header is not already at its hidden padding and the list is at
        // the top. Otherwise it just restores the pull state.
        if (headerPadding != (- header.getHeight()) && getFirstVisiblePosition() <= 0) {
            bounceBackHeader();
        } else {
            setState(State.PULL_TO_REFRESH);
        }
    }

    
    /**
     * PULL_TO_REFRESH is the idle state, RELEASE_TO_REFRESH means a release will refresh, and
     * REFRESHING lasts until onRefreshComplete.
     */
    private static enum State {
        PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }
    
    /**
     * onRefresh is called when the state enters REFRESHING through a release. The implementation
     * should later call onRefreshComplete.
     */
    public static interface OnRefreshListener {
    	
        public void onRefresh();
    }
    public ImageView getHeaderImageView() {
    	return image;
    }
    /**
     * Clears hasResetHeader so the next scroll change hides the header again, then forwards the
     * click. Positions count the header row, as ListView passes them.
     */
    private class PTROnItemClickListener implements OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            hasResetHeader = false;
            if (PullToRefreshListView.this.onItemClickListener != null) {
                PullToRefreshListView.this.onItemClickListener.onItemClick(parent, view, position, id);
            }
        }
    }
    private class PTROnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        
        /**
         * Runs once: the listener removes itself even if the height was 0, and in that case
         * measuredHeaderHeight keeps its previous value.
         */
        public void onGlobalLayout() {
            int initialHeaderHeight = header.getHeight();
            if (initialHeaderHeight > 0) {
            	measuredHeaderHeight = initialHeaderHeight;
            	if (measuredHeaderHeight > 0 && state != State.REFRESHING) {
            		setHeaderPadding(- measuredHeaderHeight);
                }
            }
            getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }
}
