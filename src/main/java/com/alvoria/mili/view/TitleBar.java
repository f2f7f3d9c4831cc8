/*
 * Drives a title bar inside an existing view hierarchy. init looks up the left, right and center
 * containers, their text and image children and a floating tip, and registers this object as their
 * click listener. Each side shows either a text child or an image child, and the setters switch
 * between the two by visibility. onClick turns clicks into calls on a TitleBarButtonClickListener
 * and a FloatTipClickListener, either of which may be null. When the parent view is null or a
 * container is missing, the guarded methods do nothing.
 */
package com.alvoria.mili.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.commons.richtext.RichTextUtils;

public class TitleBar implements View.OnClickListener{
	/**
	 * Root passed to the constructor; showFloatTip looks up the tip's text row in it on every
	 * call.
	 */
	protected View mParent;
	
	private ViewGroup vgLeftBtn;
	private ViewGroup vgRightBtn;
	private TextView bLeft;
	private TextView bRight;
	private ImageView ivLeftBtn;
	private ImageView ivRightBtn;
	
	private ViewGroup vgCenter;
	private TextView tvCenter;
	private ImageView ivCenter;
	protected Context mContext;
	private FrameLayout floatTip;
	private ImageView tip; // 广播话筒图标
	private ImageView tipClose; // 广播关闭图标

	
	private TextView tvRightBottomText;
	private FloatTipClickListener tipClickListener;
	
	/**
	 * May be null; onClick then skips the button callbacks but still serves the tip listener.
	 */
	private TitleBarButtonClickListener mListener;

    // 用来限制标题的最大长度
	private static final int MAX_TEXT_LENGTH = 10;

    /**
     * Tells clickCallBack which container was clicked; anything other than the left and right
     * containers is OTHER_CLICK.
     */
    public enum TitleMotionEvent {
    	LEFT_CLICK, RIGHT_CLICK, OTHER_CLICK;
    }
	
    public TitleBar(Context context, View mView) {
		this(context, mView, null);
	}
    
	public TitleBar(Context context, View mView, TitleBarButtonClickListener listener) {
		mContext = context;
		mParent = mView;
		mListener = listener;
		init(context, mView);
	}
	
    // 过长的字符串，只显示最前面几个来代替完整字符串
    private String resetTextLength(String originString) {
    	// Example: a 12-character title keeps its first 10 characters; null, empty or short
    	// strings come back unchanged.
    	if (!TextUtils.isEmpty(originString) && (originString.length() > MAX_TEXT_LENGTH)) {
    		originString = originString.substring(0, MAX_TEXT_LENGTH);
    	}
    	return originString;
    }
    
    /**
     * 关闭浮动提示条
     */
    public void closeFloatTip() {
		
    	if (floatTip != null) {
    		floatTip.setVisibility(View.GONE);
    	}
    }
    
    public void enableRight(boolean value) {
		
    	// Both the text variant and the image variant are toggled, so the setting holds whichever
    	// one is visible.
    	if (bRight != null) {
    		bRight.setEnabled(value);
    	}
    	
    	if (ivRightBtn != null) {
    		ivRightBtn.setEnabled(value);
    	}
    }
    
    public TitleBarButtonClickListener getButtonClickListener() {
    	return mListener;
    }

    public View getLeftClickedView() {
    	// The text child wins when both are visible; these two methods assume init found both
    	// children.
    	if (bLeft.getVisibility() == View.VISIBLE) {
    		return bLeft;
    	} else if (ivLeftBtn.getVisibility() == View.VISIBLE) {
    		return ivLeftBtn;
    	} else {
    		return null;
    	}
    }
    
    public View getRightClickedView() {
    	if (bRight.getVisibility() == View.VISIBLE) {
    		return bRight;
    	} else if (ivRightBtn.getVisibility() == View.VISIBLE) {
    		return ivRightBtn;
    	} else {
    		return null;
    	}
    }
    
    public void hideCenter() {
    	if (vgCenter != null) {
    		vgCenter.setVisibility(View.GONE);
    	}
    }
    
    public void hideLeft() {
    	if (vgLeftBtn != null) {
    		vgLeftBtn.setVisibility(View.GONE);
    	}
    }

    public void hideRight() {
    	if (vgRightBtn != null) {
    		vgRightBtn.setVisibility(View.GONE);
    	}
    }
    
    public void hideRightBottomText() {
    	if (tvRightBottomText != null) {
    		tvRightBottomText.setVisibility(View.GONE);
    	}
    }
    

	/**
	 * Public, so calling it again with another view rebinds every field; with a null view nothing
	 * is looked up and all fields keep their values.
	 */
	public void init(Context context, View mView) {
		
    	if (null != mView) {
    		vgLeftBtn = (ViewGroup)mView.findViewById(R.id.left_btn);
    		vgRightBtn = (ViewGroup)mView.findViewById(R.id.right_btn);
    		bLeft = (TextView)mView.findViewById(R.id.left_btn_text);
    		bRight = (TextView)mView.findViewById(R.id.right_btn_text);
    		ivLeftBtn = (ImageView)mView.findViewById(R.id.left_btn_img);
    		ivRightBtn = (ImageView)mView.findViewById(R.id.right_btn_img);
    		
    		vgCenter = (ViewGroup)mView.findViewById(R.id.center_container);
    		tvCenter = (TextView)mView.findViewById(R.id.center_text);
    		ivCenter = (ImageView)mView.findViewById(R.id.center_img);
    		tvRightBottomText = (TextView)mView.findViewById(R.id.right_btn_right_text);
    		// 广播所需要的
    		FrameLayout bg = (FrameLayout)mView.findViewById(R.id.title_bg);
    		floatTip = (FrameLayout)mView.findViewById(R.id.float_tip);
    		tip = (ImageView)mView.findViewById(R.id.tip);
    		tipClose = (ImageView)mView.findViewById(R.id.tip_close);
    		
    		
    		// Only views that exist in the layout get a listener, and all of them funnel into
    		// onClick.
    		if (null != vgLeftBtn) {
    			vgLeftBtn.setOnClickListener(this);
    		}
    		
    		if (null != vgRightBtn) {
    			vgRightBtn.setOnClickListener(this);
    		}
    		
    		if (null != vgCenter) {
    			vgCenter.setOnClickListener(this);
    		}
    		
    		if (tip != null) {
    			tip.setOnClickListener(this);
    		}
    		
    		if (tipClose != null) {
    			tipClose.setOnClickListener(this);
    		}

    		// A click on the background reaches listeners as OTHER_CLICK, the same as the center
    		// and tip views.
    		if (null != bg) {
    			bg.setOnClickListener(this);
    		}

    	}
	}
	@Override
	public void onClick(View v) {

		// The clicked view's id decides the routing; listeners sit on the containers, so container
		// ids are matched, not the text or image children inside them.
		int rId = v.getId();
		if (null != mListener) {

			// 调用通用回调接口
			if (rId == R.id.left_btn) {
				// For each side the specific callback runs before the generic clickCallBack.
				mListener.onLeftButtonClick();
				mListener.clickCallBack(v, TitleMotionEvent.LEFT_CLICK);
			} else if (rId == R.id.right_btn) {
				mListener.onRightButtonClick();
				mListener.clickCallBack(v, TitleMotionEvent.RIGHT_CLICK);
			} else {
				mListener.clickCallBack(v, TitleMotionEvent.OTHER_CLICK);
			}
		}
		// Checked separately from mListener, so a tip click can reach both listeners: once as
		// OTHER_CLICK and once as tipClick or closeCallBack.
		if (tipClickListener != null) {
			// 点正在播放条播放
			if (rId ==  R.id.tip) {
				tipClickListener.tipClick();
				// 关闭正在播放
			} else if (rId == R.id.tip_close) {
				tipClickListener.closeCallBack();
			}
		}
		
		
	}
	
    public void onResume() {
    	if (tvCenter.getVisibility() == View.VISIBLE) {
    	}
    }
	
	public void setCenterBack(int resId) {
		if (vgCenter != null) {
    		// Text is cleared and hidden so that only the image resource is left in the center.
    		tvCenter.setText("");
    		tvCenter.setVisibility(View.GONE);
    		ivCenter.setImageResource(resId);
    		vgCenter.setVisibility(View.VISIBLE);
    	}
	}

	/**
	 * Unlike setCenterText(String), rich text is not cut to MAX_TEXT_LENGTH.
	 */
	public void setCenterRichText(Object richJson) {
		
		if (vgCenter != null) {
			ivCenter.setVisibility(View.GONE);
			RichTextUtils.bindTextViewWithRichJson(tvCenter, richJson);
			vgCenter.setVisibility(View.VISIBLE);
		}
	}

	public void setCenterText(int resId) {
		if (vgCenter != null) {
    		ivCenter.setVisibility(View.GONE);
    		// A string resource is set without the length limit applied to plain strings.
    		tvCenter.setText(resId);
    		vgCenter.setVisibility(View.VISIBLE);
    	}
	}
	
	public void setCenterText(String text) {
		if (vgCenter != null) {
    		ivCenter.setVisibility(View.GONE);
    		tvCenter.setText(resetTextLength(text));
    		vgCenter.setVisibility(View.VISIBLE);
    	}
	}
	
	// 点击广播、关闭操作
	public void setFloatTipClickListener(FloatTipClickListener tipClickListener) {
		this.tipClickListener = tipClickListener;
	}
	
	public void setLeftButtonBack(int resId) {
		if (vgLeftBtn != null) {
    		// Guarded on the container only; the text and image children are expected to exist
    		// with it.
    		bLeft.setVisibility(View.GONE);
    		ivLeftBtn.setImageResource(resId);
    		ivLeftBtn.setVisibility(View.VISIBLE);
    	}
	}

	public void setLeftButtonText(int resId) {
		if (vgLeftBtn != null) {
    		bLeft.setText(resId);
    		bLeft.setVisibility(View.VISIBLE);
    		ivLeftBtn.setVisibility(View.GONE);
    	}
	}
	
	public void setRightBtnBottomText(String text) {
		if (vgRightBtn != null) {
    		// Switches the right side to its image variant, keeping the current image, and shows
    		// the extra bottom text view.
    		bRight.setVisibility(View.GONE);
    		ivRightBtn.setVisibility(View.VISIBLE);
    		tvRightBottomText.setText(text);
    		tvRightBottomText.setVisibility(View.VISIBLE);
    	}
	}

	public void setRightButtonBack(int resId) {
		if (vgRightBtn != null) {
    		bRight.setVisibility(View.GONE);
    		ivRightBtn.setImageResource(resId);
    		ivRightBtn.setVisibility(View.VISIBLE);
    	}
	}
	
	public void setRightButtonText(int resId) {
		if (vgRightBtn != null) {
    		bRight.setText(resId);
    		bRight.setVisibility(View.VISIBLE);
    		ivRightBtn.setVisibility(View.GONE);
    	}
	}

	public void setRightButtonText(String text) {
		if (vgRightBtn != null) {
    		bRight.setText(text);
    		bRight.setVisibility(View.VISIBLE);
    		ivRightBtn.setVisibility(View.GONE);
    	}
	}

	public void setTitleBarButtonClickListener(TitleBarButtonClickListener mListener) {
		this.mListener = mListener;
	}
	
	public void showFloatTip(int iconID) {
		// Ids of 0 or less are ignored. The icon variant hides the text row and shows the given
		// image.
		if (iconID > 0 && floatTip != null) {
			mParent.findViewById(R.id.linearLayout).setVisibility(View.GONE);
			tip.setVisibility(View.VISIBLE);
			tip.setImageResource(iconID);
			floatTip.setVisibility(View.VISIBLE);
		}
	}
	
	// 显示文字提示，隐藏图标
	public void showFloatTip(String text) {
		// text must not be null; an empty string leaves the tip as it was. The text variant hides
		// the icon and fills the text row.
		if (text.length() > 0 && floatTip != null) {
			tip.setVisibility(View.GONE);
			mParent.findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
			((TextView)mParent.findViewById(R.id.textView)).setText(text);
			floatTip.setVisibility(View.VISIBLE);
		}
	}
	
	public void showLeft() {
    	if (vgLeftBtn != null) {
    		vgLeftBtn.setVisibility(View.VISIBLE);
    	}
    }
	
    public void showRight() {
    	if (vgRightBtn != null) {
    		vgRightBtn.setVisibility(View.VISIBLE);
    	}
    }

	public interface TitleBarButtonClickListener {

		/**
		 * 通用点击回调接口
		 * 
		 * @param mv
		 */
		public void clickCallBack(View mv, TitleMotionEvent value);
		
		public void onLeftButtonClick();
		
		public void onRightButtonClick();
	}

	public interface FloatTipClickListener {

		/**
		 * 点击浮动提示条
		 */
		public void tipClick();
		
		/**
		 * 点击关闭浮动提示条
		 */
		public void closeCallBack();
	}
}
