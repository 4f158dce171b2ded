/*
 * Shows a fixed information popup with a title, some text and a close button, using the app's bold
 * and medium typefaces. While it is on screen it registers itself with Utils as the current popup.
 * When it is dismissed it clears that entry and broadcasts a popup-closed intent so other parts of
 * the app can react. The window is sized in onViewCreated, once the dialog exists, and the popup
 * can be closed by the button, by a touch outside or by back.
 */
package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabetra.solitaire.R;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.helper.FontHelper;

public class RandomDeal extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_random_deal, container);

        TextView heading = (TextView) rootView.findViewById(R.id.title);
        heading.setTypeface(FontHelper.getBoldTypeface());

        TextView text = (TextView) rootView.findViewById(R.id.text);
        text.setTypeface(FontHelper.getMediumTypeface());

        TextView close = (TextView) rootView.findViewById(R.id.button_close);
        close.setTypeface(FontHelper.getMediumTypeface());

        close.setOnClickListener(this::onCloseClicked);

        // Set here and cleared in onDismiss, so the two calls have to stay paired.
        Utils.setCurrentPopup(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;

        // The window is 320×200 dp on phones and 480×360 dp on tablets, converted to pixels for
        // setLayout.
        int width = Utils.dpToPixels(320);
        int height = Utils.dpToPixels(200);
        if (Utils.isTablet()) {
            width = Utils.dpToPixels(480);
            height = Utils.dpToPixels(360);
        }

        dialog.getWindow().setLayout(width, height);
        // The transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This is cleared on every dismissal; only the broadcast needs an activity, so it is
        // skipped after detach.
        Utils.setCurrentPopup(null);
        if (getActivity() != null) {
            getActivity().sendBroadcast(new Intent("com.quabetra.solitaire.popup_closed"));
        }
        super.onDismiss(dialog);
    }

    private void onCloseClicked(View view) {
        // Unlike dismiss(), dismissAllowingStateLoss does not throw if the activity's state has
        // already been saved.
        dismissAllowingStateLoss();
    }

}
