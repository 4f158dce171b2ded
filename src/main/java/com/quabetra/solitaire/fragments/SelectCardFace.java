/*
 * Shows a dialog for choosing one of six card face sets, views cardSet1 to cardSet6, saved as
 * prefCardSet 1 to 6. onCreateView applies fonts, dims all sets, raises the saved one to full
 * opacity and wires each set to a choose method; onViewCreated then sizes and styles the dialog
 * window. Each choose method runs the same steps: dim all, highlight the tapped set, clear
 * BitmapHelper's front image cache, save the index and animate.
 */
package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.BitmapHelper;
import com.quabetra.solitaire.helper.FontHelper;

import com.quabetra.solitaire.R;

public class SelectCardFace extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    /**
     * Inflated layout; dimUnselectedCardSets reads through it, so it must be set before any choose
     * method runs.
     */
    private View rootView;

    /**
     * Drops all six sets to 40% opacity; callers then raise one to 1.0 so exactly one looks
     * selected.
     */
    private void dimUnselectedCardSets() {
        rootView.findViewById(R.id.cardSet1).setAlpha(0.4f);
        rootView.findViewById(R.id.cardSet2).setAlpha(0.4f);
        rootView.findViewById(R.id.cardSet3).setAlpha(0.4f);
        rootView.findViewById(R.id.cardSet4).setAlpha(0.4f);
        rootView.findViewById(R.id.cardSet5).setAlpha(0.4f);
        rootView.findViewById(R.id.cardSet6).setAlpha(0.4f);
    }

    /**
     * Dismisses even if the activity's state was already saved, where a plain dismiss would throw.
     */
    private void onCloseClicked(View view) {
        dismissAllowingStateLoss();
    }

    /**
     * Selects set 1: the front image cache is cleared and the new index saved, and the view is
     * highlighted and animated. The second parameter receives the clicked view, the same view as
     * the first.
     */
    private void chooseCardSet1(ImageView cardSetImageView, View view) {
        dimUnselectedCardSets();
        cardSetImageView.setAlpha(1.0f);
        BitmapHelper.getInstance().clearFrontImageCache();
        Preferences.saveIntSetting("prefCardSet", 1);
        Utils.animateSelection(cardSetImageView);
    }

    /**
     * Same steps as chooseCardSet1, saving set 2.
     */
    private void chooseCardSet2(ImageView cardSetImageView, View view) {
        dimUnselectedCardSets();
        cardSetImageView.setAlpha(1.0f);
        BitmapHelper.getInstance().clearFrontImageCache();
        Preferences.saveIntSetting("prefCardSet", 2);
        Utils.animateSelection(cardSetImageView);
    }

    /**
     * Same steps as chooseCardSet1, saving set 3.
     */
    private void chooseCardSet3(ImageView cardSetImageView, View view) {
        dimUnselectedCardSets();
        cardSetImageView.setAlpha(1.0f);
        BitmapHelper.getInstance().clearFrontImageCache();
        Preferences.saveIntSetting("prefCardSet", 3);
        Utils.animateSelection(cardSetImageView);
    }

    /**
     * Same steps as chooseCardSet1, saving set 4.
     */
    private void chooseCardSet4(ImageView cardSetImageView, View view) {
        dimUnselectedCardSets();
        cardSetImageView.setAlpha(1.0f);
        BitmapHelper.getInstance().clearFrontImageCache();
        Preferences.saveIntSetting("prefCardSet", 4);
        Utils.animateSelection(cardSetImageView);
    }

    /**
     * Same steps as chooseCardSet1, saving set 5.
     */
    private void chooseCardSet5(ImageView cardSetImageView, View view) {
        dimUnselectedCardSets();
        cardSetImageView.setAlpha(1.0f);
        BitmapHelper.getInstance().clearFrontImageCache();
        Preferences.saveIntSetting("prefCardSet", 5);
        Utils.animateSelection(cardSetImageView);
    }

    /**
     * Same steps as chooseCardSet1, saving set 6.
     */
    private void chooseCardSet6(ImageView cardSetImageView, View view) {
        dimUnselectedCardSets();
        cardSetImageView.setAlpha(1.0f);
        BitmapHelper.getInstance().clearFrontImageCache();
        Preferences.saveIntSetting("prefCardSet", 6);
        Utils.animateSelection(cardSetImageView);
    }

    /**
     * Closes the dialog the same way as onCloseClicked; it is the listener finally attached to the
     * close view.
     */
    private void onDoneClicked(View view) {
        dismissAllowingStateLoss();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_popup_select_card_set, container);

        ((TextView) rootView.findViewById(R.id.title)).setTypeface(FontHelper.getBoldTypeface());
        ((TextView) rootView.findViewById(R.id.btn_select)).setTypeface(FontHelper.getMediumTypeface());
        TextView doneView = rootView.findViewById(R.id.close);
        doneView.setTypeface(FontHelper.getMediumTypeface());
        // Replaced by the listener set at the end of onCreateView; both dismiss, so a tap on close
        // behaves the same either way.
        doneView.setOnClickListener(this::onCloseClicked);
        ImageView cardSet1 = ((ImageView) rootView.findViewById(R.id.cardSet1));
        ImageView cardSet2 = ((ImageView) rootView.findViewById(R.id.cardSet2));
        ImageView cardSet3 = ((ImageView) rootView.findViewById(R.id.cardSet3));
        ImageView cardSet4 = ((ImageView) rootView.findViewById(R.id.cardSet4));
        ImageView cardSet5 = ((ImageView) rootView.findViewById(R.id.cardSet5));
        ImageView cardSet6 = ((ImageView) rootView.findViewById(R.id.cardSet6));

        dimUnselectedCardSets();

        // A saved set outside 1 to 6 matches no case and leaves every set dimmed.
        switch (Preferences.getCardSet()) {
            case 1:
                cardSet1.setAlpha(1.0f);
                break;

            case 2:
                cardSet2.setAlpha(1.0f);
                break;

            case 3:
                cardSet3.setAlpha(1.0f);
                break;

            case 4:
                cardSet4.setAlpha(1.0f);
                break;

            case 5:
                cardSet5.setAlpha(1.0f);
                break;

            case 6:
                cardSet6.setAlpha(1.0f);
                break;
        }

        rootView.findViewById(R.id.cardSet1).setOnClickListener(view -> chooseCardSet1(cardSet1, view));

        rootView.findViewById(R.id.cardSet2).setOnClickListener(view -> chooseCardSet2(cardSet2, view));

        rootView.findViewById(R.id.cardSet3).setOnClickListener(view -> chooseCardSet3(cardSet3, view));

        rootView.findViewById(R.id.cardSet4).setOnClickListener(view -> chooseCardSet4(cardSet4, view));

        rootView.findViewById(R.id.cardSet5).setOnClickListener(view -> chooseCardSet5(cardSet5, view));

        rootView.findViewById(R.id.cardSet6).setOnClickListener(view -> chooseCardSet6(cardSet6, view));

        rootView.findViewById(R.id.close).setOnClickListener(view -> onDoneClicked(view));
        return rootView;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        // Phones get 320 by 320 dp and tablets 480 by 460 dp, converted to pixels before
        // setLayout.
        int width = Utils.dpToPixels(320.0);
        int height = Utils.dpToPixels(320.0);
        if (Utils.isTablet()) {
            width = Utils.dpToPixels(480.0);
            height = Utils.dpToPixels(460.0);
        }

        dialog.getWindow().setLayout(width, height);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touching outside or pressing back cancels the dialog; each tap already saved its choice,
        // so closing keeps it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }
}
