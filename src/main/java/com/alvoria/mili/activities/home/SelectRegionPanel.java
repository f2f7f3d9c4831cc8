/*
 * A drop-down chooser that holds one inflated panel of three region rows and stays hidden until
 * show is called. show toggles it: a visible panel is hidden, otherwise the panel appears with a
 * short downward scale animation that highlights the row matching Global's current region. Lifting
 * a finger on a row reports it to the registered PanelClickListener as a top, middle or bottom
 * click.
 */
package com.alvoria.mili.activities.home;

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

import model.Global;

public class SelectRegionPanel extends LinearLayout implements View.OnTouchListener {

	LinearLayout regionPanel;
	RelativeLayout country;
	RelativeLayout city;
	RelativeLayout standby;
	PanelClickListener listener;
	
	public SelectRegionPanel(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		regionPanel = (LinearLayout) inflater.inflate(
				R.layout.panel_select_region, null);
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Starts hidden, so isVisible returns false until the first show.
		regionPanel.setVisibility(View.GONE);
		this.addView(regionPanel);

		country = (RelativeLayout) regionPanel.findViewById(R.id.country);
		city = (RelativeLayout) regionPanel.findViewById(R.id.city);
		standby = (RelativeLayout) regionPanel.findViewById(R.id.standby);
		country.setOnTouchListener(this);
		city.setOnTouchListener(this);
		standby.setOnTouchListener(this);
		
	}
	
	public void hide(){
		// Clearing the animation first removes the fill-after scale kept from show before the
		// panel is hidden.
		regionPanel.clearAnimation();
		regionPanel.setVisibility(View.GONE);
	}
	
	public boolean isVisible(){
		return regionPanel.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP is dispatched, but returning true for every event, ACTION_DOWN included,
		// keeps the rest of the gesture (and so the UP) coming to the row. The country row maps to
		// onTopClick, city to onMiddleClick and standby to onBottomClick; with no listener set,
		// touches are swallowed.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if( listener != null ){
				int id = v.getId();
				if( id == R.id.country ){
					listener.onTopClick();
				}else if( id == R.id.city ){
					listener.onMiddleClick();
				}else if( id == R.id.standby ){
					listener.onBottomClick();
				}
			}
		}
		return true;
	}
	
	public void setPanelClickListener(PanelClickListener lsn){
		listener = lsn;
	}

	public void show() {
		//If panel is visible, hide it.
		if( regionPanel.getVisibility() == View.VISIBLE ){
			hide();
			return;
		}
		
		regionPanel.setVisibility(View.VISIBLE);
		// Height scales from 0 to 1 with the pivot on the top edge, so the panel unrolls downward.
		// Fill-after keeps it at full size once the 200 ms run ends.
		ScaleAnimation animation = new ScaleAnimation(1, 1, 0, 1,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(200);
		animation.setFillAfter(true);
		animation.setInterpolator(new LinearInterpolator());
		regionPanel.setAnimation(animation);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Each time the animation starts, exactly one row background is shown: ALL
				// highlights country, CITY highlights city, and any other region value highlights
				// standby.
				int region = Global.getSharedInstance().getCurrentRegion();
				if (region == MiliBrowseActivity.RegionType.ALL.getValue()) {
					regionPanel.findViewById(R.id.country_bg).setVisibility(
							View.VISIBLE);
					regionPanel.findViewById(R.id.city_bg).setVisibility(
							View.INVISIBLE);
					regionPanel.findViewById(R.id.standBy_bg).setVisibility(
							View.INVISIBLE);
				} else if (region == MiliBrowseActivity.RegionType.CITY.getValue()) {
					regionPanel.findViewById(R.id.country_bg).setVisibility(
							View.INVISIBLE);
					regionPanel.findViewById(R.id.city_bg).setVisibility(
							View.VISIBLE);
					regionPanel.findViewById(R.id.standBy_bg).setVisibility(
							View.INVISIBLE);
				} else {
					regionPanel.findViewById(R.id.country_bg).setVisibility(
							View.INVISIBLE);
					regionPanel.findViewById(R.id.city_bg).setVisibility(
							View.INVISIBLE);
					regionPanel.findViewById(R.id.standBy_bg).setVisibility(
							View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

		});

		animation.start();
	}
	
	public interface PanelClickListener{
		public void onTopClick();
		public void onMiddleClick();
		public void onBottomClick();
	}
}
