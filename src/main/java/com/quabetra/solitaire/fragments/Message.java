/*
 * Shows a general message dialog. Its title, text, one or two button labels, button widths, height
 * and an optional spinner all come from its arguments Bundle, read once in onCreate. A button
 * press passes the request code and the button number, 1 or 2, to the listener if there is one,
 * and then dismisses. The dialog registers itself as the current popup in onCreate and clears it
 * on dismissal. Back or an outside tap can close it only when no listener is attached, so a dialog
 * with a listener is closed by the user only through its buttons.
 */
package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.helper.FontHelper;

import com.quabetra.solitaire.R;

public class Message extends BaseDialogFragment<Message.MessageButtonListener> {
    private String button1Text;
    /**
     * Widths are in pixels, and 0 keeps the layout's own width.
     */
    private int button1Width;
    private String button2Text;
    private int button2Width;
    /**
     * Sizes are in pixels; the height may come from the "height" argument, while the width always
     * follows the device type.
     */
    private int dialogHeight;
    private int dialogWidth;
    private String messageText;
    /**
     * Echoed back as the first value of onButtonClicked so one listener can tell its messages
     * apart; it is 0 when not given.
     */
    private int requestCode = 0;
    private boolean showSpinner;
    private String title;

    /**
     * Receives the request code first and the pressed button number, 1 or 2, second.
     */
    public interface MessageButtonListener {
        void onButtonClicked(int i, int i2);
    }

    /**
     * The listener is notified before dismissal starts, so it runs while the dialog is still
     * shown.
     */
    private void onButton1Clicked(View view) {
        if (this.listener != null) {
            ((MessageButtonListener) this.listener).onButtonClicked(this.requestCode, 1);
        }
        dismissAllowingStateLoss();
    }

    private void onButton2Clicked(View view) {
        if (this.listener != null) {
            ((MessageButtonListener) this.listener).onButtonClicked(this.requestCode, 2);
        }
        dismissAllowingStateLoss();
    }

    /**
     * Only the request code is stored here, so callers add "message", "title" and the other keys
     * to the returned arguments before showing.
     */
    public static Message newInstance(int i) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("requestCode", i);
        message.setArguments(bundle);
        return message;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Utils.setCurrentPopup(this);
        this.requestCode = getArguments().getInt("requestCode", 0);
        this.title = getArguments().getString("title");
        this.messageText = getArguments().getString("message");
        // Button 1 falls back to the OK string; button 2 has no default, and without a label it is
        // hidden.
        this.button1Text = getArguments().getString("button1-text", getString(R.string.ok));
        this.button2Text = getArguments().getString("button2-text", null);
        this.button1Width = getArguments().getInt("button1-width", 0);
        this.button2Width = getArguments().getInt("button2-width", 0);
        // Default sizes are 320 by 258 dp on phones and 480 by 380 dp on tablets. A "height"
        // argument replaces the height and is taken as pixels without conversion.
        int i = 258;
        int i2 = Utils.isTablet() ? 480 : 320;
        if (Utils.isTablet()) {
            i = 380;
        }
        this.dialogWidth = Utils.dpToPixels((double) i2);
        this.dialogHeight = getArguments().getInt("height", Utils.dpToPixels((double) i));
        this.showSpinner = getArguments().getBoolean("show-spinner", false);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.dialog_message, viewGroup);
        TextView textView = (TextView) inflate.findViewById(R.id.msg_text);
        textView.setTypeface(FontHelper.getMediumTypeface());
        textView.setText(this.messageText);
        TextView textView2 = (TextView) inflate.findViewById(R.id.title);
        textView2.setTypeface(FontHelper.getBoldTypeface());
        // With no title, the layout's own title text stays.
        if (!Utils.isNullOrEmpty(this.title)) {
            textView2.setText(this.title);
        }
        TextView textView3;
        if (this.button1Text != null) {
            textView3 = (TextView) inflate.findViewById(R.id.button1);
            textView3.setTypeface(FontHelper.getMediumTypeface());
            textView3.setText(this.button1Text);
            // Widths are pixel values set straight on the layout params before the view is laid
            // out.
            if (this.button1Width != 0) {
                textView3.getLayoutParams().width = this.button1Width;
            }
        } else {
            ((TextView) inflate.findViewById(R.id.button1)).setText(R.string.ok);
        }
        if (this.button2Text != null) {
            textView3 = (TextView) inflate.findViewById(R.id.button2);
            textView3.setTypeface(FontHelper.getMediumTypeface());
            textView3.setText(this.button2Text);
            if (this.button2Width != 0) {
                textView3.getLayoutParams().width = this.button2Width;
            }
        } else {
            // Set to GONE, so the hidden button takes no space in the layout.
            inflate.findViewById(R.id.button2).setVisibility(View.GONE);
        }
        if (this.showSpinner) {
            Animation loadAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.spinner);
            loadAnimation.setRepeatCount(Animation.INFINITE);
            View findViewById = inflate.findViewById(R.id.spinner);
            findViewById.setVisibility(View.VISIBLE);
            findViewById.startAnimation(loadAnimation);
        }
        inflate.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message.this.onButton1Clicked(view);
            }
        });
        // The listener is attached even when button 2 is hidden, but a gone view receives no taps.
        inflate.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message.this.onButton2Clicked(view);
            }
        });
        return inflate;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Utils.setCurrentPopup(null);
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        Dialog dialog = getDialog();
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setLayout(this.dialogWidth, this.dialogHeight);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // With a listener present, back and outside taps are refused so a button answer is the way
        // out; without one, the message can simply be tapped away.
        dialog.setCanceledOnTouchOutside(this.listener == null);
        dialog.setCancelable(this.listener == null);
    }
}
