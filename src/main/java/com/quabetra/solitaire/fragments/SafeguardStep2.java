/*
 * Collects the safeguard code in a dialog and checks it with the server. A tap on submit checks
 * that the code has at least six characters, hides the keyboard, and sends a VerifyLink request
 * whose reply goes to VerifyLinkListener. A tap on resend opens a confirmation Message with id
 * 100. Choosing continue clears the pending email and closes this dialog, and Message id 101 also
 * closes it. When opened with a "linkId" argument, the code is filled in and submitted by itself.
 * The rootView field lets delayed callbacks reach the views after creation.
 */
package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.FontHelper;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.server.VerifyLink;

public class SafeguardStep2
        extends BaseDialogFragment<BaseDialogFragment.NoInterface>
        implements Message.MessageButtonListener {

    /**
     * Set in onCreateView and read later by performSubmitClick and focusAndShowKeyboard, which run
     * from delayed posts after onCreateView has returned.
     */
    private View rootView;

	/* Lifecycle */

    //==========================onCreateView()================================

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_safeguard_step2, container);

        // The code field uses the email_edit id, and focusAndShowKeyboard finds it by that same
        // id.
        final EditText codeEdit = (EditText) rootView.findViewById(R.id.email_edit);
        TextView resendButton = (TextView) rootView.findViewById(R.id.resend_button);
        TextView submitButton = (TextView) rootView.findViewById(R.id.submit_button);

        // Sets the fonts on the texts views
        TextView titleText = (TextView) rootView.findViewById(R.id.title);
        titleText.setTypeface(FontHelper.getBoldTypeface());

        TextView infoText1 = (TextView) rootView.findViewById(R.id.info_text);
        infoText1.setTypeface(FontHelper.getMediumTypeface());

        TextView infoText2 = (TextView) rootView.findViewById(R.id.text2);
        infoText2.setTypeface(FontHelper.getMediumTypeface());

        TextView cancelButton = (TextView) rootView.findViewById(R.id.cancel_button);
        cancelButton.setTypeface(FontHelper.getMediumTypeface());
        cancelButton.setOnClickListener(
                v -> hideKeyboardAndDismiss(codeEdit, v));

        // A non-empty "linkId" argument is placed in the field, and the submit button is clicked
        // 500 ms later, so it goes through the same isValidCode check as a manual tap. With no
        // arguments or an empty linkId, the user types the code.
        Bundle args = getArguments();
        if (args != null) {
            String linkId = args.getString("linkId");
            if (!TextUtils.isEmpty(linkId)) {
                codeEdit.setText(linkId);

                QuabetraApp.postDelayed(
                        this::performSubmitClick,
                        500);
            }
        }

        // Converts the entered text to capitals
        InputFilter ft = new InputFilter.AllCaps();
        // Installed after any prefilled linkId is set, so it upper-cases text entered from now on.
        codeEdit.setFilters(new InputFilter[]{ft});

        codeEdit.requestFocus(View.FOCUS_DOWN);

        resendButton.setOnClickListener(
            v -> showConfirmDialog(codeEdit, v));

        // The view passed to the lambda is the clicked button, and submitCode does not use it.
        submitButton.setOnClickListener(
            v -> submitCode(codeEdit, v));

        // Shows the on-screen keyboard after a delay
        QuabetraApp.postDelayed(
                () -> showKeyboard(codeEdit),
                300);

        return rootView;
    }

    //==========================onViewCreated()===============================

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The window is changed here rather than in onCreateView, because getDialog() and its
        // window are needed to apply the animation and size.
        Dialog dialog = getDialog();

        //noinspection ConstantConditions
        dialog.getWindow().getAttributes().windowAnimations =
                R.style.DialogSlideUpAnimation;

        // Specify the width and the height based on device
        int width = Utils.dpToPixels(320);
        // Sizes are 320x500 dp on phones and 480x750 dp on tablets, each converted to pixels by
        // Utils.dpToPixels.
        int height = Utils.dpToPixels(500);
        if (Utils.isTablet()) {
            width = Utils.dpToPixels(480);
            height = Utils.dpToPixels(750);
        }

        //noinspection ConstantConditions
        dialog.getWindow().setLayout(width, height);
        //noinspection ConstantConditions
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        // A tap outside or the back key closes the dialog without going through
        // hideKeyboardAndDismiss.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }

    //======================onButtonClicked()=================================
    //               Implementation of Message.MessageButtonListener

    @Override
    public void onButtonClicked(int messageId, int button) {
        // Id 100 comes from showConfirmDialog, and id 101 from VerifyLinkListener after a
        // LinkEmail success. Other ids are ignored. Button 1 is the one labelled with
        // "button1-text", which is continue.
        switch (messageId) {
            //----------------
            // Confirm the resending of a new email link
            case 100:
                // The user selected to resend an email. The pending email is
                // cleared and the dialog is closed
                if (button == 1) {
                    // Clearing the pending email and closing the dialog ends this step. The code
                    // entry is then left behind.
                    Preferences.setPendingEmail(null);
                    dismissAllowingStateLoss();
                } else { // The user chose not to resend the email
                    // Waits 100 ms before refocusing the code field and forcing the keyboard back
                    // up.
                    QuabetraApp.postDelayed(this::focusAndShowKeyboard, 100);
                }
                return;
            //----------------
            // Closes the dialog after the link email success message
            case 101:
                dismissAllowingStateLoss();
                return;
            //----------------
        }
    }

	/* Own */

    //=================submitCode()==============================
    // Submits the entered safeguard code to the server
    private void submitCode(EditText codeEdit, View submitButton) {
        String code = codeEdit.getText().toString();
        // A valid code means at least six characters, as checked by isValidCode. Anything shorter
        // gets the enter-code error popup instead.
        if (isValidCode(code)) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
            // VerifyLinkListener ignores the reply if this fragment has been detached, and it
            // passes server errors to showServerError.
            RunnableHelper.runSafely(new VerifyLink(code, new VerifyLinkListener(this)));
        } else {
            // The error popup is 200 dp tall on phones and 240 dp on tablets.
            int height = Utils.dpToPixels(200);
            if (Utils.isTablet())
                height = Utils.dpToPixels(240);

            Bundle bundle = new Bundle();
            bundle.putString("title", "Error");
            bundle.putString("message", getString(R.string.popup_enter_code));
            bundle.putInt("height", height);
            Message message = new Message();
            message.setArguments(bundle);
            message.show(getActivity().getSupportFragmentManager(), "popup");
        }
    }

    //===================hideKeyboardAndDismiss()===========================
    // Closes the dialog and the on-screen keyboard

    private void hideKeyboardAndDismiss(EditText codeEdit, View rootView) {
        ((InputMethodManager)
                getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(
                        codeEdit.getWindowToken(), 0);
        // The keyboard is hidden first, while the field still has a window token to pass to
        // hideSoftInputFromWindow.
        dismissAllowingStateLoss();
    }

    private void performSubmitClick() {
        if (getActivity() == null) return; // dismissed before the auto-submit ran
        // Goes through the button's own click listener, so the auto-submit behaves the same as a
        // user tap.
        View submitButton = rootView.findViewById(R.id.submit_button);
        submitButton.performClick();
    }

    private void showConfirmDialog(EditText codeEdit, View rootView) {
        // The confirmation popup is 240 dp tall on phones and 280 dp on tablets.
        int height = Utils.dpToPixels(240);
        if (Utils.isTablet()) {
            height = Utils.dpToPixels(280);
        } else {
            Utils.getScreenWidthDp();
        }

        // Id 100 ties the user's choice back to the first case in onButtonClicked.
        Message message = Message.newInstance(100);
        Bundle args = message.getArguments();
        if (args != null) {
            // The {email} placeholder is filled with the pending email that step one saved to
            // Preferences.
            args.putString("message",
                    getString(R.string.popup_safeguard_resend)
                            .replace("{email}",
                                    Preferences.getPendingEmail()));
            args.putString("title", getString(R.string.popup_safeguard_title) + "?");
            args.putString("button1-text", getString(R.string.btn_continue));
            args.putString("button2-text", getString(R.string.btn_cancel));
            args.putInt("height", height);

            // Closes the on-screen keyboard
            ((InputMethodManager)
                    getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(
                            codeEdit.getWindowToken(), 0);

            // Shows the dialog
            message.setTargetFragment(this, 0);
            // This fragment is set as the target, since it implements MessageButtonListener and
            // handles the reply as id 100.
            message.show(getActivity().getSupportFragmentManager(), "message");
        }
    }

    //========================showKeyboard()==================================
    // Shows the on-screen keyboard that is used to enter the code

    private void showKeyboard(EditText emailEdit) {
        // Runs 300 ms after creation, so the dialog may already be gone by then.
        if (getActivity() == null) return; // dismissed before the keyboard came up
        ((InputMethodManager)
                getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(
                        emailEdit,
                        InputMethodManager.SHOW_FORCED);
    }

    private void focusAndShowKeyboard() {
        // Looks the field up through rootView, because this runs from a delayed post with no
        // reference to the view.
        EditText emailEdit = (EditText) rootView.findViewById(R.id.email_edit);
        emailEdit.requestFocus();
        ((InputMethodManager)
                getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(
                        emailEdit,
                        InputMethodManager.SHOW_FORCED);
    }

    /**
     * Only the length is checked. For example, null or "" gives false, "AB12" with 4 characters
     * gives false, and "ABC123" with 6 characters gives true.
     */
    private boolean isValidCode(String code) {
        if (TextUtils.isEmpty(code)) return false;
        return code.length() >= 6;
    }
}
