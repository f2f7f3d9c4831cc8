package com.alvoria.mili.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

/**
 * Base for the screens built of fragments, the FragmentActivity counterpart of MiliBaseActivity:
 * the same analytics hooks and the same open/close transitions, keyed by the transition type in
 * the launching intent.
 */
public class MiliBaseFragmentActivity extends FragmentActivity implements IActivityTransition {

	private int mAnimationTransitionType = MiliBaseActivity.ANIMATION_TRANSITION_DEFAULT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			mAnimationTransitionType = intent.getIntExtra(MiliBaseActivity.EXTRA_KEY_INT_TRANSITION_TYPE,
					MiliBaseActivity.ANIMATION_TRANSITION_DEFAULT);
		}
		MobclickAgent.onError(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void startActivityWithAnimation(Intent intent, int transitionType) {
		super.startActivity(intent);
		if (transitionType > MiliBaseActivity.ANIMATION_TRANSITION_DEFAULT) {
			overridePendingTransition(MiliBaseActivity.getOpenEnterAnimationId(transitionType),
					MiliBaseActivity.getOpenExitAnimationId(transitionType));
		}
	}

	@Override
	public void finish() {
		super.finish();
		if (mAnimationTransitionType > MiliBaseActivity.ANIMATION_TRANSITION_DEFAULT) {
			overridePendingTransition(MiliBaseActivity.getCloseEnterAnimationId(mAnimationTransitionType),
					MiliBaseActivity.getCloseExitAnimationId(mAnimationTransitionType));
		}
	}

	@Override
	public void startActivityWithFadeTransition(Intent intent) {
		intent.putExtra(MiliBaseActivity.EXTRA_KEY_INT_TRANSITION_TYPE, MiliBaseActivity.ANIMATION_TRANSITION_FADE);
		startActivityWithAnimation(intent, MiliBaseActivity.ANIMATION_TRANSITION_FADE);
	}

	@Override
	public void startActivityWithModalTransition(Intent intent) {
		intent.putExtra(MiliBaseActivity.EXTRA_KEY_INT_TRANSITION_TYPE, MiliBaseActivity.ANIMATION_TRANSITION_MODAL);
		startActivityWithAnimation(intent, MiliBaseActivity.ANIMATION_TRANSITION_MODAL);
	}

	@Override
	public void startActivityWithStandTransition(Intent intent) {
		intent.putExtra(MiliBaseActivity.EXTRA_KEY_INT_TRANSITION_TYPE, MiliBaseActivity.ANIMATION_TRANSITION_DEFAULT);
		startActivityWithAnimation(intent, MiliBaseActivity.ANIMATION_TRANSITION_DEFAULT);
	}
}
