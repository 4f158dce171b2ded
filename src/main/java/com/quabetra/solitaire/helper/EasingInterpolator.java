/*
 * Adapts an Ease value to Android's TimeInterpolator, so animators pass each fraction through
 * Easing.ease.
 */
package com.quabetra.solitaire.helper;

import android.animation.TimeInterpolator;

public class EasingInterpolator implements TimeInterpolator {

	private final Ease ease;

	public EasingInterpolator(Ease ease) {
		this.ease = ease;
	}

	@Override
	public float getInterpolation(float input) {
		return Easing.ease(ease, input);
	}

}
