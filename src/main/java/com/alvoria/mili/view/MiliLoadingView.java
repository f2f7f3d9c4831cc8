/*
 * An image view that plays its drawable as a frame animation, starting it from every constructor
 * and stopping it on request. Both methods cast the drawable to AnimationDrawable, so it must be
 * one or null.
 */
package com.alvoria.mili.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MiliLoadingView extends ImageView {
	
	public MiliLoadingView(Context context) {
		super(context);
		start();
	}
	
	public MiliLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		start();
	}

	public MiliLoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		start();
	}
	
	public void start() {
		// A null drawable skips the start entirely; posting runs ad.start() later on the view's
		// message queue rather than inside the constructor.
		final AnimationDrawable ad = (AnimationDrawable) this.getDrawable();
		if (ad != null) 
		this.post(new Runnable() {			
			@Override
			public void run() {
				ad.start();
			}
		});
	}
	
	public void stop() {
		final AnimationDrawable ad = (AnimationDrawable) this.getDrawable();
		if (ad != null) {
			ad.stop();
			MiliLoadingView.this.clearAnimation();
		}		
	}
	
}
