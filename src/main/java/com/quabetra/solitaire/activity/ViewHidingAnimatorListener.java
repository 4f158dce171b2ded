/*
 * Animator listener that sets its view to GONE when the animation ends, used to remove the match
 * footer after collapsing it to zero height.
 */
package com.quabetra.solitaire.activity;

import android.animation.Animator;
import android.view.View;

import com.quabetra.solitaire.helper.SimpleAnimatorListener;

class ViewHidingAnimatorListener extends SimpleAnimatorListener {
    final View view;

    ViewHidingAnimatorListener(MatchBoardsActivity activity, View v) {
        this.view = v;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.GONE);
    }
}
