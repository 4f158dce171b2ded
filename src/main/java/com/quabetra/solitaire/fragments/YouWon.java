/*
 * Shows a "you won" image and plays a sound, then after three seconds runs playWinAnimation unless
 * the player taps first. playWinAnimation starts the next board animation taken from a stored
 * comma-separated sequence, shows winning stats directly when animations are turned off, or ends
 * the win sequence when winning stats are disabled. A tap cancels the pending runnable and goes
 * straight to winning stats, and every normal path dismisses the dialog.
 */
package com.quabetra.solitaire.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.activity.AbsBaseActivity;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.YouWonBitmap;

public class YouWon extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    private void playWinAnimation() {
        try {
            if (QuabetraApp.isWinningStatsEnabled()) {
                if (Preferences.isWinningAnimation()) {
                    // Animation 1 is used when no sequence preference is stored or it is empty.
                    int animationId = 1;

                    String animationSequence = Utils.getPreferenceString("winAnimationSequence", null);

                    if (!Utils.isNullOrEmpty(animationSequence)) {
                        String[] animationNames = animationSequence.split(",");
                        int index = Utils.getIntPreference("animationIndex", 0);

                        // Advance the stored index, wrapping at the end of the sequence
                        if (index < animationNames.length - 1) {
                            Utils.saveIntPreference("animationIndex", index + 1);
                        } else {
                            Utils.saveIntPreference("animationIndex", 0);
                        }
                        // A non-numeric entry makes parseInt throw, which the catch below logs
                        // before dismissAllowingStateLoss is reached.
                        animationId = Integer.parseInt(animationNames[index]);
                    }
                    QuabetraApp.getGameBoard().startWinAnimation(animationId);
                } else {
                    QuabetraApp.showWinningStats((AbsBaseActivity)getActivity());
                }
            } else {
                Debugging.logDebug("YouWon", "Game not active. Ignore animation...");
                QuabetraApp.getGameBoard().endWinSequence();
            }
            dismissAllowingStateLoss();
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    private void skipWinAnimation(View view) {
        try {
            Debugging.logDebug("YouWon", "YouWon clicked, skip animation, call doWinningStats");
            // Removing the pending runnable first stops the delayed animation from starting after
            // the player has already skipped to the stats.
            QuabetraApp.removeFromHandler(animationRunnable);
            dismissAllowingStateLoss();
            QuabetraApp.showWinningStats((AbsBaseActivity)getActivity());
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_won, container);

        ImageView imageView = view.findViewById(R.id.youWonImage);
        imageView.setImageBitmap(YouWonBitmap.INSTANCE.getBitmap());
        view.setOnClickListener(this::skipWinAnimation);

        // Three seconds is how long the image stays before the animation or stats follow, unless a
        // tap cuts it short.
        QuabetraApp.postDelayed(animationRunnable, 3000);
        Utils.playSound(R.raw.yay);

        return view;
    }

    /**
     * One Runnable is kept in a field because removeFromHandler must receive the same object that
     * was posted; writing a fresh method reference would create a different instance that could
     * not be removed.
     */
    private final Runnable animationRunnable = this::playWinAnimation;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int h = getDisplayWidth();
        int w = getDisplayHeight();
        // Full-screen with a transparent background and not cancelable, so the only ways out are
        // the tap handler or the delayed runnable.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.PopUpDialog;
        getDialog().getWindow().setLayout(h, w);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
    }
}
