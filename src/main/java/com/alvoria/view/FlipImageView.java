package com.alvoria.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.alvoria.mili.R;

/**
 * ImageView that turns over to show its flip drawable when tapped (while toggling is enabled).
 * The turn rotates around the enabled axes; halfway through, the image and the flip drawable swap
 * places, so the next tap turns back.
 */
public class FlipImageView extends ImageView implements View.OnClickListener {

	private static final int FLAG_ROTATION_X = 1;
	private static final int FLAG_ROTATION_Y = 2;
	private static final int FLAG_ROTATION_Z = 4;

	private Drawable mFlipDrawable;
	private boolean mIsAnimated;
	private boolean mIsRotationXEnabled;
	private boolean mIsRotationYEnabled;
	private boolean mIsRotationZEnabled;
	private boolean mIsToggleEnabled = true;
	private final FlipAnimation mAnimation = new FlipAnimation();

	public FlipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlipImageView);
		mIsAnimated = a.getBoolean(R.styleable.FlipImageView_isAnimated, true);
		mFlipDrawable = a.getDrawable(R.styleable.FlipImageView_flipDrawable);
		mAnimation.setDuration(a.getInt(R.styleable.FlipImageView_flipDuration, 500));
		int interpolator = a.getResourceId(R.styleable.FlipImageView_flipInterpolator, 0);
		mAnimation.setInterpolator(interpolator != 0 ? AnimationUtils.loadInterpolator(context, interpolator)
				: new AccelerateDecelerateInterpolator());
		int rotations = a.getInteger(R.styleable.FlipImageView_flipRotations, FLAG_ROTATION_Y);
		mIsRotationXEnabled = (rotations & FLAG_ROTATION_X) != 0;
		mIsRotationYEnabled = (rotations & FLAG_ROTATION_Y) != 0;
		mIsRotationZEnabled = (rotations & FLAG_ROTATION_Z) != 0;
		if (a.getBoolean(R.styleable.FlipImageView_isFlipped, false)) {
			swapDrawables();
		}
		a.recycle();
		setOnClickListener(this);
	}

	public void setFlipDrawable(Drawable flipDrawable) {
		mFlipDrawable = flipDrawable;
	}

	public void setRotationXEnabled(boolean enabled) {
		mIsRotationXEnabled = enabled;
	}

	public void setRotationYEnabled(boolean enabled) {
		mIsRotationYEnabled = enabled;
	}

	public void setRotationZEnabled(boolean enabled) {
		mIsRotationZEnabled = enabled;
	}

	public void setToggleEnabled(boolean enabled) {
		mIsToggleEnabled = enabled;
	}

	@Override
	public void onClick(View v) {
		if (mIsToggleEnabled) {
			toggleFlip();
		}
	}

	private void toggleFlip() {
		if (mIsAnimated) {
			if (!mAnimation.mSwapped) {
				mAnimation.mSwapped = true;
				setImageDrawable(mAnimation.mToDrawable);
			}
			mAnimation.mToDrawable = mFlipDrawable;
			mAnimation.mSwapped = false;
			mFlipDrawable = getDrawable();
			startAnimation(mAnimation);
		} else {
			swapDrawables();
		}
	}

	private void swapDrawables() {
		Drawable current = getDrawable();
		setImageDrawable(mFlipDrawable);
		mFlipDrawable = current;
	}

	private class FlipAnimation extends Animation {
		private final Camera mCamera = new Camera();
		private Drawable mToDrawable;
		private boolean mSwapped = true;
		private float mCenterX;
		private float mCenterY;

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			mCenterX = width / 2f;
			mCenterY = height / 2f;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// The first half turns the old face away (0..90), the second brings the new one in
			// (-90..0).
			float degrees = 180f * interpolatedTime;
			if (interpolatedTime >= 0.5f) {
				degrees -= 180f;
				if (!mSwapped) {
					mSwapped = true;
					setImageDrawable(mToDrawable);
				}
			}
			Matrix matrix = t.getMatrix();
			mCamera.save();
			mCamera.rotateX(mIsRotationXEnabled ? degrees : 0);
			mCamera.rotateY(mIsRotationYEnabled ? degrees : 0);
			mCamera.rotateZ(mIsRotationZEnabled ? degrees : 0);
			mCamera.getMatrix(matrix);
			mCamera.restore();
			matrix.preTranslate(-mCenterX, -mCenterY);
			matrix.postTranslate(mCenterX, mCenterY);
		}
	}
}
