/*
 * Listens for the end of an animator and passes the event to AnimatorListenerAdapter's default
 * handling, which does nothing.
 */
package com.renlarel.face_sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

public class FmpAnimatorEndListener extends AnimatorListenerAdapter {

	public FmpAnimatorEndListener(FmpColorfulActivity activity) {
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		super.onAnimationEnd(animator);
	}
}
