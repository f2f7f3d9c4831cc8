package com.alvoria.mili.chat.view;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Animates an int value from one float to another over a duration. Post it once (View.post); it
 * then reposts itself every frame on the thread that created it until done or stopped.
 */
public class KXValueAnimation implements Runnable {

	public interface KXAnimationListener {
		void onStart();

		void onUpdate(int value);

		void onComplete();
	}

	public static class SimpleKXAnimationListener implements KXAnimationListener {
		@Override
		public void onStart() {
		}

		@Override
		public void onUpdate(int value) {
		}

		@Override
		public void onComplete() {
		}
	}

	private static final long FRAME_DELAY = 16;

	private final float from;
	private final float to;
	private final long duration;
	private final KXAnimationListener listener;
	private final Handler handler = new Handler();
	private Interpolator interpolator = new LinearInterpolator();
	private long startTime = -1;
	private boolean stopped;

	public KXValueAnimation(float from, float to, long duration, KXAnimationListener listener) {
		this.from = from;
		this.to = to;
		this.duration = duration;
		this.listener = listener;
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	/**
	 * No further updates are sent, and onComplete is not called.
	 */
	public void stop() {
		stopped = true;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		if (stopped) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (startTime < 0) {
			startTime = now;
			listener.onStart();
		}
		float fraction = duration > 0 ? Math.min(1f, (now - startTime) / (float) duration) : 1f;
		listener.onUpdate((int) (from + (to - from) * interpolator.getInterpolation(fraction)));
		if (fraction < 1f) {
			handler.postDelayed(this, FRAME_DELAY);
		} else {
			listener.onComplete();
		}
	}
}
