/*
 * An empty Animator.AnimatorListener for property animators; a subclass overrides only the events
 * it handles.
 */
package com.quabetra.solitaire.helper;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener that does nothing; subclasses override what they need.
 */
public class SimpleAnimatorListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    /**
     * A cancelled animator still calls onAnimationEnd afterwards, so end-only work need not be
     * repeated here.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
