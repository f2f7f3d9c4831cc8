/*
 * Provides a drop-down filter with four options (all, success, in progress, failed) that
 * UserItemListActivity places over its content. Each show call toggles the panel: it opens with a
 * downward scale animation and highlights the current selection, or it hides if already open.
 * Releasing a touch on an option stores its index 0–3, reports it to the listener and closes the
 * panel. isSendList must be set before show, because it decides whether the failed option and its
 * background are used.
 */
package com.alvoria.mili.activities.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alvoria.mili.R;

/**
 * 商品列表的筛选面板
 */
public class UserItemListFilterPanel extends LinearLayout implements View.OnTouchListener{
	/**
	 * The inflated panel holds all the visible content; this LinearLayout only wraps it, and
	 * visibility is toggled on the panel itself.
	 */
	RelativeLayout panel;
	
	public boolean isSendList = false;
	
	public UserItemListFilterPanel(Context context) {
		super(context);
		// Starts at 0 to match the activity's initial selectedIndex, so "all" is highlighted
		// first.
		this.selectedValue = 0;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		panel = (RelativeLayout) inflater.inflate(R.layout.user_item_list_filter_panel, null);
		
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		panel.setVisibility(View.GONE);
		addView(panel);
		
		panel.findViewById(R.id.all).setOnTouchListener(this);
		panel.findViewById(R.id.success).setOnTouchListener(this);
		panel.findViewById(R.id.in_progress).setOnTouchListener(this);
		panel.findViewById(R.id.failed).setOnTouchListener(this);
	}
	
	public void hide(){
		panel.clearAnimation();
		panel.setVisibility(View.GONE);
	}
	
	public boolean isVisible(){
		return panel.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the finger-up event is acted on, and only once a listener is set. Returning true
		// consumes every event, so the option receives the whole gesture.
		if(event.getAction() == MotionEvent.ACTION_UP && listener != null){
			int id = v.getId();
			if(id == R.id.all)
				selectedValue = 0;
			else if(id == R.id.success)
				selectedValue = 1;
			else if(id == R.id.in_progress)
				selectedValue = 2;
			else if(id == R.id.failed)
				selectedValue = 3;
			// Reported even when unchanged; the activity ignores repeated values.
			listener.onItemClicked(selectedValue);
			hide();
		}
		return true;
	}
	
	int selectedValue = 0;
	
	public void show(){
		// A second show call while open acts as a close.
		if(panel.getVisibility() == View.VISIBLE){
			hide();
		} else {
			if(isSendList){
				panel.findViewById(R.id.failed).setVisibility(View.VISIBLE);
				panel.findViewById(R.id.linearLayout).setBackgroundResource(R.drawable.user_item_list_filter_panel2);
			}else {
				panel.findViewById(R.id.failed).setVisibility(View.GONE);
				panel.findViewById(R.id.linearLayout).setBackgroundResource(R.drawable.user_item_list_filter_panel1);
			}
			panel.setVisibility(View.VISIBLE);
			  //放缩动画
			ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1f, 0f, 1f,  
					Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);  
			scaleAnimation.setDuration(200);//动画时间  
			scaleAnimation.setFillAfter(true);//设置动画结束之后的状态是否是动画开始时的状态 true，表示是保持动画结束时的状态  
			LinearInterpolator  linearInterpolator = new LinearInterpolator();//设置插值器 采用线性插值器  
			scaleAnimation.setInterpolator(linearInterpolator);  
			panel.findViewById(R.id.linearLayout).setAnimation(scaleAnimation);  
			scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Runs as the panel opens: exactly one highlight background, the one for
					// selectedValue, is made visible.
					switch(UserItemListFilterPanel.this.selectedValue){
					case 0:
						panel.findViewById(R.id.all_bg).setVisibility(View.VISIBLE);
						panel.findViewById(R.id.success_bg).setVisibility(View.INVISIBLE);
						panel.findViewById(R.id.in_progress_bg).setVisibility(View.INVISIBLE);
						panel.findViewById(R.id.failed_bg).setVisibility(View.INVISIBLE);
						break;
					case 1:
						panel.findViewById(R.id.all_bg).setVisibility(View.INVISIBLE);
						panel.findViewById(R.id.success_bg).setVisibility(View.VISIBLE);
						panel.findViewById(R.id.in_progress_bg).setVisibility(View.INVISIBLE);
						panel.findViewById(R.id.failed_bg).setVisibility(View.INVISIBLE);
						break;
					case 2:
						panel.findViewById(R.id.all_bg).setVisibility(View.INVISIBLE);
						panel.findViewById(R.id.success_bg).setVisibility(View.INVISIBLE);
						panel.findViewById(R.id.in_progress_bg).setVisibility(View.VISIBLE);
						panel.findViewById(R.id.failed_bg).setVisibility(View.INVISIBLE);
						break;
					case 3:
						panel.findViewById(R.id.all_bg).setVisibility(View.INVISIBLE);
						panel.findViewById(R.id.success_bg).setVisibility(View.INVISIBLE);
						panel.findViewById(R.id.in_progress_bg).setVisibility(View.INVISIBLE);
						panel.findViewById(R.id.failed_bg).setVisibility(View.VISIBLE);
						break;
					}
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			scaleAnimation.start();
		}
	}
	
	/**
	 * Stays null until setPanelClickListener is called; until then onTouch consumes touches
	 * without acting.
	 */
	PanelClickListener listener;
	
	public void setPanelClickListener(PanelClickListener l){
		listener = l;
	}
	
	public interface PanelClickListener {
		public void onItemClicked(int value);
	}
}
