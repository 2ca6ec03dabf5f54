/*
 * Sets the alpha of the three circles on the colour-flash screen's cover view from each frame of
 * an integer ValueAnimator.
 */
package com.renlarel.face_sdk;

import android.animation.ValueAnimator;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

public class CircleAlphaUpdater implements ValueAnimator.AnimatorUpdateListener {

	public final FmpColorfulActivity activity;

	public CircleAlphaUpdater(FmpColorfulActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// The cast throws ClassCastException unless the animator produces Integer values, as one
		// built with ValueAnimator.ofInt does.
		Integer thisValue = (Integer)animation.getAnimatedValue();
		activity.coverView.setThreeCircleAlpha(thisValue);
	}
}
