/*
 * Controller for a title bar layout with left, center and right slots. init looks the views up by
 * id and attaches click handling to the left and right containers, and clicks are routed to an
 * optional TitleBarButtonClickListener. Each side shows either a text or an image, and each setter
 * toggles visibility so one of the pair takes the slot. The center shows either text, cut to six
 * characters when given as a String, or an image. Until init runs with a non-null view, every view
 * field is null and the setters do nothing.
 */
package com.alvoria.mili.chat.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.chat.commen.ImageHelper;

public class TitleBar extends KXComponentBase implements View.OnClickListener {
	
	/**
	 * 标题最大的显示个数，其余省去后面字符串
	 */
	private static final int MAX_TEXT_LENGTH = 6;

	/**
	 * Receives clicks on the left and right containers, as dispatched by onClick.
	 */
	public interface TitleBarButtonClickListener{		
		public void onLeftButtonClick();		//左按钮点击事件
		public void onRightButtonClick();		//右按钮点击事件
	}

	private ViewGroup vgLeftBtn;				//左View
	private ViewGroup vgRightBtn;				//右View
	private ViewGroup vgCenter;					//居中View

	private ImageView ivLeftBtn;				//左ImageView
	private ImageView ivRightBtn;				//右ImageView
	private ImageView ivCenter;					//居中Image

	private TextView tvCenter;					//居中TextView
	private TextView bLeft;						//左TextView
	private TextView bRight;					//右TextView
	private TextView tvRightBottomText;			//右下TextView

	/**
	 * May be null, in which case clicks are ignored.
	 */
	private TitleBarButtonClickListener mListener;			//按钮事件
	
	protected Context mContext;
	protected View mParent;

	/**
	 * 重新构造Title
	 * @param imageHelper
	 * @param context
	 * @param parent 标题布局父容器
	 * @param listener 按钮事件
	 */
	public TitleBar(ImageHelper imageHelper, Context context, View parent, TitleBarButtonClickListener listener) {
		super(imageHelper, context, parent);
		mListener = listener;
	}

	/**
	 * 重新构造Title
	 * @param imageHelper
	 * @param context
	 * @param parent 标题布局父容器
	 */
	public TitleBar(ImageHelper imageHelper, Context context, View parent) {
		this(imageHelper, context, parent, null);
	}

	/**
	 * Keeps the first six chars. "abcdefgh" becomes "abcdef"; null and empty strings are returned
	 * unchanged.
	 */
	private String resetTextLength(String text) {
		if (!TextUtils.isEmpty(text) && text.length() > MAX_TEXT_LENGTH)
			return text.substring(0, MAX_TEXT_LENGTH);
		else
			return text;

	}

	/**
	 * 是否允许点击可用
	 * @param enabled
	 */
	public void enableRight(boolean enabled) {
		// Applies to both the text and image forms so the right button is disabled whichever one
		// is showing.
		if (bRight != null)
			bRight.setEnabled(enabled);
		if (ivRightBtn != null)
			ivRightBtn.setEnabled(enabled);
	}

	/**
	 * 获取标题按钮监听接口
	 * @return
	 */
	public TitleBarButtonClickListener getButtonClickListener() {
		return mListener;
	}

	/**
	 * 获取左边正确显示的view
	 * @return
	 */
	public View getLeftClickedView() {
		// The text view is checked before the image, and the method returns null when neither is
		// visible.
		if (bLeft.getVisibility() == View.VISIBLE)
			return bLeft;
		else if (ivLeftBtn.getVisibility() == View.VISIBLE)
			return ivLeftBtn;
		return null;
	}

	/**
	 * 获取右边正确显示的view
	 * @return
	 */
	public View getRightClickedView() {
		if (bRight.getVisibility() == View.VISIBLE)
			return bRight;
		else if (ivRightBtn.getVisibility() == View.VISIBLE)
			return ivRightBtn;
		return null;
	}

	/**
	 * 隐藏居中布局
	 */
	public void hideCenter() {
		if (vgCenter != null)
			vgCenter.setVisibility(View.GONE);
	}

	/**
	 * 隐藏左边布局
	 */
	public void hideLeft() {
		if (vgLeftBtn != null)
			vgLeftBtn.setVisibility(View.GONE);
	}

	/**
	 * 隐藏右边布局
	 */
	public void hideRight() {
		if (vgRightBtn != null)
			vgRightBtn.setVisibility(View.GONE);
	}

	/**
	 * 隐藏右边底部文字
	 */
	public void hideRightBottomText() {
		if (tvRightBottomText != null)
			tvRightBottomText.setVisibility(View.GONE);
	}

	/**
	 * With a null view every field stays null. Listeners go only on the containers, so onClick
	 * sees container ids rather than inner text or image ids.
	 */
	@Override
	public void init(Context context, View view) {
		if (view != null) {
			vgLeftBtn = (ViewGroup) view.findViewById(R.id.left_btn);
			vgRightBtn = (ViewGroup) view.findViewById(R.id.right_btn);
			bLeft = (TextView) view.findViewById(R.id.left_btn_text);
			bRight = (TextView) view.findViewById(R.id.right_btn_text);
			ivLeftBtn = (ImageView) view.findViewById(R.id.left_btn_img);
			ivRightBtn = (ImageView) view.findViewById(R.id.right_btn_img);
			vgCenter = (ViewGroup) view.findViewById(R.id.center_container);
			tvCenter = (TextView) view.findViewById(R.id.center_text);
			ivCenter = (ImageView) view.findViewById(R.id.center_img);
			tvRightBottomText = (TextView) view.findViewById(R.id.right_btn_right_text);
			if (vgLeftBtn != null)
				vgLeftBtn.setOnClickListener(this);

			if (vgRightBtn != null)
				vgRightBtn.setOnClickListener(this);

		}
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id, so only the two container ids trigger callbacks.
		if (mListener != null) {
			switch (v.getId()) {
			case R.id.left_btn:
				mListener.onLeftButtonClick();
				break;

			case R.id.right_btn:
				mListener.onRightButtonClick();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 预留，目前不做任何操作
	 */
	public void onResume() {
		if (tvCenter.getVisibility() == View.VISIBLE) {
		}
	}

	/**
	 * 设置居中图片背景
	 * @param id
	 */
	public void setCenterBack(int id) {
		// Only vgCenter is null-checked; tvCenter and ivCenter are used as found in the same
		// layout.
		if (vgCenter != null) {
			tvCenter.setText("");
			tvCenter.setVisibility(View.GONE);
			ivCenter.setImageResource(id);
			vgCenter.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置居中文字
	 * @param id
	 */
	public void setCenterText(int id) {
		// A resource string is shown at full length; only the String overload is truncated.
		if (vgCenter != null) {
			ivCenter.setVisibility(View.GONE);
			tvCenter.setText(id);
			vgCenter.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置居中文字
	 * @param text
	 */
	public void setCenterText(String text) {
		if (vgCenter != null) {
			ivCenter.setVisibility(View.GONE);
			tvCenter.setText(resetTextLength(text));
			vgCenter.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置左按钮背景
	 * @param id
	 */
	public void setLeftButtonBack(int id) {
		if (vgLeftBtn != null) {
			bLeft.setVisibility(View.GONE);
			ivLeftBtn.setImageResource(id);
			ivLeftBtn.setVisibility(View.VISIBLE);
		}
	}

	/***
	 * 设置左按钮文字
	 * @param id
	 */
	public void setLeftButtonText(int id) {
		if (vgLeftBtn != null) {
			bLeft.setText(id);
			bLeft.setVisibility(View.VISIBLE);
			ivLeftBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * 右按钮底部文字
	 * 
	 * @param text
	 */
	public void setRightBtnBottomText(String text) {
		// Forces the image form of the right button and adds the bottom text beside it.
		if (vgRightBtn != null) {
			bRight.setVisibility(View.GONE);
			ivRightBtn.setVisibility(View.VISIBLE);
			tvRightBottomText.setText(text);
			tvRightBottomText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置右按钮背景
	 * @param id
	 */
	public void setRightButtonBack(int id) {
		if (vgRightBtn != null) {
			bRight.setVisibility(View.GONE);
			ivRightBtn.setImageResource(id);
			ivRightBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置右按钮文字
	 * @param id
	 */
	public void setRightButtonText(int id) {
		if (vgRightBtn != null) {
			bRight.setText(id);
			bRight.setVisibility(View.VISIBLE);
			ivRightBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置标题栏监听接口
	 * @param listener
	 */
	public void setTitleBarButtonClickListener(TitleBarButtonClickListener listener) {
		// Replaces any listener given to the constructor; null disables click callbacks.
		mListener = listener;
	}

	/**
	 * 显示左边布局
	 */
	public void showLeft() {
		// Only changes container visibility; which of text or image shows inside is left as set.
		if (vgLeftBtn != null)
			vgLeftBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示右边布局
	 */
	public void showRight() {
		if (vgRightBtn != null)
			vgRightBtn.setVisibility(View.VISIBLE);
	}

}
