/*
 * ImageView that starts and stops the AnimationDrawable it currently holds, each time through a
 * posted Runnable. A null drawable means nothing is posted, and a drawable of another type makes
 * the cast throw ClassCastException.
 */
package com.alvoria.mili.chat.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VoicePlayView extends ImageView {
    public VoicePlayView(Context context) {
        super(context);
    }

    public VoicePlayView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    public VoicePlayView(Context context, AttributeSet attrSet, int defStyle) {
        super(context, attrSet, defStyle);
    }

    public void start(){
        final AnimationDrawable ad = (AnimationDrawable) this.getDrawable();
        if (ad != null) {
            // Posting queues the start on the view's thread instead of running it inline.
            this.post(new Runnable() {
                public void run() {
                    ad.start();
                }
            });
        }
    }

    public void stop(){
        final AnimationDrawable ad = (AnimationDrawable) this.getDrawable();
        if (ad != null) {
            // Stop is queued the same way, so it runs after any start posted earlier.
            this.post(new Runnable() {
                public void run() {
                    ad.stop();
                }
            });
        }
    }
}
