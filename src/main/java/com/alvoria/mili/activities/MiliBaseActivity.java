/*
 * Base activity for the app's screens, adding analytics lifecycle calls, a reused toast,
 * soft-keyboard helpers, a message handler and paired open/close transition animations. A screen
 * is opened through startActivityWithAnimation or one of the three typed helpers, which also store
 * the transition type in the intent. The opened activity reads that type back in onCreate, and its
 * finish plays the matching close animations. Subclasses receive handler messages by overriding
 * handleMessage, but a message that arrives while the activity is finishing is only logged.
 */
package com.alvoria.mili.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alvoria.mili.R;
import com.alvoria.mili.commons.logutils.KXLog;
import com.umeng.analytics.MobclickAgent;

public class MiliBaseActivity extends Activity implements IActivityTransition{

	private static final String TAG = "MiliBaseActivity";
	
	/**
	 * Intent extra that carries the transition type from the starting activity to the started one;
	 * when it is absent, the default type applies.
	 */
	public static final String EXTRA_KEY_INT_TRANSITION_TYPE = "transition_type";
	
	/**
	 * 普通页面的切换动画
	 */
	public static final int ANIMATION_TRANSITION_DEFAULT = 1;
	
	/**
	 * 模态方式的切换动画
	 */
	public static final int ANIMATION_TRANSITION_MODAL = 2;

	/**
	 * 淡淡的切换动画
	 */
	public static final int ANIMATION_TRANSITION_FADE = 3;
	
	
	/**
	 * Read from the launching intent in onCreate, and decides which close animation finish plays.
	 */
	private int mAnimationTransitionType = ANIMATION_TRANSITION_DEFAULT;
	
	private Toast mGlobalToast = null;
	/**
	 * Set in onPause and cleared in onResume; showToast does nothing while it is true.
	 */
	protected boolean mIsPaused = false;
	protected Handler mHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			if (isFinishing()) {
				KXLog.w(TAG, "%s is finishing, so we will not deal this message(%s)", new Object[] { MiliBaseActivity.this, msg });
			} else if(!MiliBaseActivity.this.handleMessage(msg)) {
				defaultHandleMessage(msg);
			}
			// Returning false lets Handler fall through to its own handleMessage, which does
			// nothing for a plain Handler.
			return false;
		}
    	
    });
	
	protected void showToast(int id) {
		showToast(id, Toast.LENGTH_SHORT);
	}

	protected void showToast(int id, final int duration) {
		showToast(this.getResources().getString(id), duration);
	}

	protected void showToast(String message) {
		showToast(message, Toast.LENGTH_SHORT);
	}
	
	protected void showToast(String message, final int duration) {
		if (!mIsPaused) {
			// A single toast is reused: cancelling and re-texting it replaces the one on screen
			// instead of queueing another behind it.
			if (mGlobalToast != null) {
				mGlobalToast.cancel();
				mGlobalToast.setText(message);
				mGlobalToast.setDuration(duration);
			} else {
				mGlobalToast = Toast.makeText(this, message, duration);
			}
			mGlobalToast.show();
		}
	}
	
	protected void onStart() {
		super.onStart();
	}
	
	protected void onStop() {
		super.onStop();
	}
	
	protected void onPause() {
		super.onPause();
		mIsPaused = true;
		MobclickAgent.onPause(this);
	}
	
	protected void onResume() {
		super.onResume();
		mIsPaused = false;
		MobclickAgent.onResume(this);
	}

	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		Intent intent = getIntent();
		if (intent != null) {
			mAnimationTransitionType = intent.getIntExtra(EXTRA_KEY_INT_TRANSITION_TYPE, ANIMATION_TRANSITION_DEFAULT);
		}
		MobclickAgent.onError(this);
	}

	public final void hideSoftInputFromWindow() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			View view = getCurrentFocus();
			if (view != null) {
				IBinder token = view.getWindowToken();
				if (token != null) {
					imm.hideSoftInputFromWindow(token, 0);
				}
			}
		}
	}
	
	public final void showSoftInputFromWindow() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state, so it hides a keyboard that is already open.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void defaultHandleMessage(Message msg) {

    }

    protected boolean handleMessage(Message msg) {
    	return false;
    }

	/**
	 * 带动画变化的启动Activity
	 */
	@Override
	public void startActivityWithAnimation(Intent intent, int transitionType) {
		super.startActivity(intent);
		
		// Default (1) keeps the system animation, and modal (2) and fade (3) override it. Any
		// value above 3 also overrides, and the lookups map it like default: slide in from the
		// right, slide out to the left.
		if (transitionType > ANIMATION_TRANSITION_DEFAULT) {
			overridePendingTransition(getOpenEnterAnimationId(transitionType), getOpenExitAnimationId(transitionType));
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		
		// Uses the type this activity was opened with, so closes mirror opens. For example, with 2
		// the screen underneath fades in while this one slides out to the bottom.
		if (mAnimationTransitionType > ANIMATION_TRANSITION_DEFAULT) {
			overridePendingTransition(getCloseEnterAnimationId(mAnimationTransitionType), getCloseExitAnimationId(mAnimationTransitionType));
		}
	}
	
	
	/**
	 * Maps 2 to slide_in_from_bottom, 3 to slide_fadein, and any other value to
	 * slide_in_from_right.
	 */
	public static int getOpenEnterAnimationId(int animationTransition) {
		int animation = R.anim.slide_in_from_right;
		switch (animationTransition) {
		case ANIMATION_TRANSITION_MODAL:
			animation = R.anim.slide_in_from_bottom;
			break;
		case ANIMATION_TRANSITION_FADE:
			animation = R.anim.slide_fadein;
			break;
		default:
			break;
		}
		return animation;
	}
	
	/**
	 * Modal and fade leave the screen underneath to fade out; default and unknown types slide it
	 * out to the left.
	 */
	public static int getOpenExitAnimationId(int animationTransition) {
		int animation = R.anim.slide_fadeout;
		switch (animationTransition) {
		case ANIMATION_TRANSITION_DEFAULT:
			animation = R.anim.slide_out_to_left;
			break;
		case ANIMATION_TRANSITION_MODAL:
			break;
		case ANIMATION_TRANSITION_FADE:
			break;
		default:
			animation = R.anim.slide_out_to_left;
			break;
		}
		return animation;
	}
	
	/**
	 * Modal and fade bring the screen underneath back with a fade-in; default and unknown types
	 * slide it in from the left.
	 */
	public static int getCloseEnterAnimationId(int animationTransition) {
		int animation = R.anim.slide_fadein;
		switch (animationTransition) {
		case ANIMATION_TRANSITION_DEFAULT:
			animation = R.anim.slide_in_from_left;
			break;
		case ANIMATION_TRANSITION_MODAL:
			break;
		case ANIMATION_TRANSITION_FADE:
			break;
		default:
			animation = R.anim.slide_in_from_left;
			break;
		}
		return animation;
	}
	
	/**
	 * Default and unknown types slide the closing screen out to the right, modal slides it down,
	 * and fade fades it out.
	 */
	public static int getCloseExitAnimationId(int animationTransition) {
		int animation = R.anim.slide_out_to_right;
		switch (animationTransition) {
		case ANIMATION_TRANSITION_DEFAULT:
			break;
		case ANIMATION_TRANSITION_MODAL:
			animation = R.anim.slide_out_to_bottom;
			break;
		case ANIMATION_TRANSITION_FADE:
			animation = R.anim.slide_fadeout;
			break;
		default:
			break;
		}
		
		return animation;
	}
	
	/**
	 * 淡淡的动画转场
	 * @see com.alvoria.mili.activities.IActivityTransition#startActivityWithFadeTransition(android.content.Intent)
	 * @param intent Activity的跳转的Intent
	 */
	public void startActivityWithFadeTransition(Intent intent) {
		// The type goes into the intent before the start, so the new screen's finish can play the
		// matching close animation.
		intent.putExtra(MiliBaseActivity.EXTRA_KEY_INT_TRANSITION_TYPE, MiliBaseActivity.ANIMATION_TRANSITION_FADE);
		startActivityWithAnimation(intent, MiliBaseActivity.ANIMATION_TRANSITION_FADE);
	}
	
	/**
	 * 从下向上做Activity的Slide进入
	 * @see com.alvoria.mili.activities.IActivityTransition#startActivityWithModalTransition(android.content.Intent)
	 * @param intent Activity的跳转的Intent
	 */
	public void startActivityWithModalTransition(Intent intent) {
		intent.putExtra(MiliBaseActivity.EXTRA_KEY_INT_TRANSITION_TYPE, MiliBaseActivity.ANIMATION_TRANSITION_MODAL);
		startActivityWithAnimation(intent, MiliBaseActivity.ANIMATION_TRANSITION_MODAL);
	}
	
	/**
	 * 标准的从右向左的切换动画
	 * @see com.alvoria.mili.activities.IActivityTransition#startActivityWithStandTransition(android.content.Intent)
	 */
	@Override
	public void startActivityWithStandTransition(Intent intent) {
		intent.putExtra(MiliBaseActivity.EXTRA_KEY_INT_TRANSITION_TYPE, MiliBaseActivity.ANIMATION_TRANSITION_DEFAULT);
		startActivityWithAnimation(intent, MiliBaseActivity.ANIMATION_TRANSITION_DEFAULT);		
	}
	
}
