/*
 * Interpolator that eases toward 1 with a slight overshoot, using a fixed tension of 1.3.
 */
package com.alvoria.mili.chat.view;

import android.view.animation.Interpolator;

final class OvershootEaseInterpolator implements Interpolator {
    private float tension = 0.0F;

    public OvershootEaseInterpolator() {
        this.tension = 1.3F;
    }

    public final float getInterpolation(float f) {
	    float f1 = f - 1.0F;
	    float f2 = tension + 1.0F;
	    // With f1 = f - 1: f=0 gives 1 + 1*(-2.3 + 1.3) = 0, f=1 gives 1, and f=0.8 gives about
	    // 1.034, so the curve rises past 1 before settling.
	    return 1.0F + f1 * f1 * (f1 * f2 + tension);
    }
}
