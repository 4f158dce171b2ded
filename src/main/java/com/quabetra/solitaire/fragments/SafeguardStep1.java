package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.FontHelper;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.helper.SimpleHttpListener;
import com.quabetra.solitaire.server.CheckEmail;
import com.quabetra.solitaire.server.ServerBase;
import com.quabetra.solitaire.server.VerifyEmail;

/**
 * First step of the safeguard flow. It takes an email, checks it with CheckEmail, and asks for
 * confirmation when the address already belongs to a different account. It then sends VerifyEmail
 * and hands over to SafeguardStep2.
 */
public class SafeguardStep1
        extends BaseDialogFragment<BaseDialogFragment.NoInterface>
        implements Message.MessageButtonListener {

	/* Lifecycle */

    //==========================onCreateView()================================

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView =
                inflater.inflate(R.layout.dialog_safeguard_orig, container);

        final EditText emailEdit =
                (EditText) rootView.findViewById(R.id.email_edit);
        TextView sendButton = (TextView) rootView.findViewById(R.id.send_button);

        // Sets the fonts on the texts views
        TextView titleText = (TextView) rootView.findViewById(R.id.title);
        titleText.setTypeface(FontHelper.getBoldTypeface());

        TextView infoText = (TextView) rootView.findViewById(R.id.info_text);
        infoText.setTypeface(FontHelper.getMediumTypeface());

        // Screens narrower than 360dp get the info text at 14sp instead of the layout size. The
        // dialog width stays 320dp either way.
        if (Utils.getScreenWidthDp() < 360)
            infoText.setTextSize(14f);

        TextView cancelButton =
                (TextView) rootView.findViewById(R.id.cancel_button);
        cancelButton.setTypeface(FontHelper.getMediumTypeface());

        // The keyboard is hidden before dismissing, while the field still has a window token. Once
        // the view is detached, getWindowToken() no longer refers to a live window.
        cancelButton.setOnClickListener(
                v -> hideKeyboardAndDismiss(emailEdit, v));

        sendButton.setTypeface(FontHelper.getMediumTypeface());

        // The address format is checked locally first, so only well-formed addresses reach the
        // server.
        sendButton.setOnClickListener(
                v -> checkEmail(emailEdit, v));

        // The field takes focus now so that the delayed showSoftInput call has a focused target.
        emailEdit.requestFocus(View.FOCUS_DOWN);

        // Shows the on-screen keyboard after a delay
        showKeyboardDelayed(emailEdit);

        return rootView;
    }

    //==========================onViewCreated()===============================

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The window setup below assumes getDialog() and getWindow() are non-null. The inspections
        // are suppressed rather than checked.
        Dialog dialog = getDialog();
        //noinspection ConstantConditions
        dialog.getWindow().getAttributes().windowAnimations =
                R.style.DialogSlideUpAnimation;

        // Specify the width and the height based on device
        int width = Utils.dpToPixels(320);
        // Phones get 320x500dp and tablets get 480x750dp. SafeguardStep2 uses the same sizes.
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

        // Tapping outside or pressing back closes the dialog without any request being sent or
        // preference being written.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }
	
	/* Listeners */

	//======================onButtonClicked()=================================
    //               Implementation of Message.MessageButtonListener

    @Override
    public void onButtonClicked(int messageId, int button) {
        // Only id 100 is handled: the "email already has an account" prompt built in
        // EmailCheckListener. Any other id is ignored.
        switch (messageId) {
            //-------------------
            case 100:
                // Any exception here, including a missing view, is logged and swallowed.
                try {
                    EditText emailEdit =
                            (EditText) getView().findViewById(R.id.email_edit);
                    // If the user selected to continue with the email
                    if (button == 1) {
                        // The field is re-read rather than reusing the checked address. Whatever
                        // it holds now is what gets verified.
                        String enteredEmail = emailEdit.getText().toString();
                        verifyEmail(enteredEmail);
                    }
                    // If the user selected to modify the email
                    else {
                        // Any answer other than button 1 (Continue) returns the keyboard so the
                        // address can be corrected.
                        showKeyboardDelayed(emailEdit);
                    }
                } catch (Exception ex) {
                    Debugging.logException(ex);
                }
                break;
            //-------------------
        } // switch
    } // onButtonClicked

	/* Own */

    //===========================EmailCheckListener===========================
    // Listens for the result of the check email process.
    // If the email has an associated Quabetra account, asks the user to ensure
    // that the correct email it has been entered. Otherwise, forwards the
    // email verification request to the server.

    private class EmailCheckListener
            extends SimpleHttpListener {

        final SafeguardStep1 fragment;
        final String enteredEmail;
        final EditText emailEdit;

        //---------CONSTRUCTOR----------

        EmailCheckListener(SafeguardStep1 fragment, String email,
                           EditText emailEdit) {
            this.fragment = fragment;
            this.enteredEmail = email;
            this.emailEdit = emailEdit;
        }

        //--------onResponse()-------------
        // Implementation of SimpleHttpListener. Handles the result of the
        // check email request; server errors are shown to the user.
        @Override
        public void onResponse(ServerBase server, int statusCode) {
            // The response can arrive after the dialog closed or the activity went away. Returning
            // here keeps getString and the fragment manager from being used on a detached
            // fragment.
            if ((fragment.getActivity() == null) || !fragment.isAdded())
                return;
            // This cast holds because this private listener is only ever passed to CheckEmail in
            // checkEmail().
            CheckEmail checkEmail = (CheckEmail) server;
            if (server.isError()) {
                fragment.showServerError(server, statusCode);
                return;
            }
            //.......................
            // If the email has an account associated to it
            if (checkEmail.getEmailHasAccount() &&
                    !checkEmail.getIsSameAccount()) {
                int height = Utils.dpToPixels(320);

                if (Utils.isTablet()) {
                    height = Utils.dpToPixels(380);
                }
                // Id 100 is what onButtonClicked matches on when the answer comes back.
                Message message = Message.newInstance(100);
                Bundle args = message.getArguments();
                // With no arguments bundle, neither the prompt nor the verification runs.
                if (args != null) {
                    args.putString("message",
                            fragment.getString(R.string.popup_safeguard)
                            .replace("{email}",
                                            enteredEmail));
                    args.putString("title",
                            fragment.getString(R.string.common_attention));
                    args.putString("button1-text",
                            fragment.getString(R.string.btn_continue));
                    args.putString("button2-text",
                            fragment.getString(R.string.btn_cancel));
                    args.putInt("height", height);

                    // Shows the dialog
                    message.setTargetFragment(fragment, 0);
                    message.show(fragment.getActivity().getSupportFragmentManager(), "message");

                    //关闭键盘
                    fragment.hideKeyboard(emailEdit);
                }
            } else {
                // Calls the server with the email verification request
                fragment.verifyEmail(enteredEmail);
            }
        } //
    } // EmailCheckListener

    //=========================verifyEmail()==================================
    // Calls the server with the request to register the entered email. Opens
    // an error dialog message if the request fails.

    private void verifyEmail(final String email) {
        // getView() is assumed non-null, so this must run while the view exists.
        View rootView = getView();
        showKeyboardDelayed(rootView.findViewById(R.id.email_edit));

        RunnableHelper.runSafely(new VerifyEmail(email, new SimpleHttpListener() {
            //.......................
            @Override
            public void onResponse(ServerBase server, int statusCode) {
                // This is the same detached-fragment guard as in EmailCheckListener.
                if ((getActivity() == null) || !isAdded())
                    return;
                if (server.isError()) {
                    String errorMessage = server.getErrorMessage();
                    // When the server gives no message, a fallback is built from the status code.
                    // For example, 500 gives "500: Internal server error" and 404 gives just "404:
                    // ".
                    if (TextUtils.isEmpty(errorMessage)) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(statusCode);
                        stringBuilder.append(": ");
                        if (statusCode == 500)
                            stringBuilder.append("Internal server error");
                        errorMessage = stringBuilder.toString();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("title", "Error");
                    bundle.putString("message", errorMessage);
                    // This error popup is 200dp on every device. The format-error popup grows to
                    // 280dp on tablets.
                    bundle.putInt("height", Utils.dpToPixels(200));
                    Message message = new Message();
                    message.setArguments(bundle);
                    message.show(getActivity().getSupportFragmentManager(), "popup");
                    return;
                }
                // The request was successful. Closes this dialog
                // and shows the link id entry dialog.

                Preferences.setPendingEmail(email);
                // The pending email must be stored before step 2 opens. Step 2 reads it in its
                // resend prompt, and VerifyLinkListener later promotes it to the player email.
                Preferences.setEmailVerified(false);

                // The response arrives asynchronously, possibly after state was saved. dismiss()
                // would throw in that case.
                dismissAllowingStateLoss();

                // No arguments are given, so step 2 does not auto-submit a code.
                SafeguardStep2 safeguardStep2 = new SafeguardStep2();
                safeguardStep2.show(
                        getActivity().getSupportFragmentManager(),
                        "popup");
            }
            //.......................
        }));

    } // verifyEmail

    //========================showKeyboard()==================================
    // Shows the on-screen keyboard that is used to enter the email address

    private void showKeyboard(View emailView) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            // With SHOW_FORCED the keyboard stays up until it is hidden explicitly. That is why
            // the cancel and confirmation paths hide it themselves.
            inputMethodManager.showSoftInput(emailView,
                    InputMethodManager.SHOW_FORCED);
        } catch (Exception ex) {
            Debugging.logException(ex);
        }
    } // showKeyboard

    //========================showKeyboardDelayed()===========================
    // Shows the on-screen keyboard after a delay

    private void showKeyboardDelayed(final View emailEdit) {
        // A 300ms delay lets the dialog window gain focus first, since showSoftInput on an
        // unfocused window has no effect. If the activity is gone by then, the exception is caught
        // in showKeyboard.
        QuabetraApp.postDelayed(
                () -> showKeyboard(emailEdit),
                300);
    } // showKeyboardDelayed

    //============================hideKeyboard()==============================
    // Hides the on-screen keyboard that is used to enter the email address

    private void hideKeyboard(View emailView) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flags 0 hides the keyboard however it was shown.
            inputMethodManager.hideSoftInputFromWindow(
                    emailView.getWindowToken(), 0);
        } catch (Exception ex) {
            Debugging.logException(ex);
        }
    } // hideKeyboard

    //==========================checkEmail()==================================
    // Entry from the "Send" button to the process of checking the validity of
    // and associating the entered email with the user
    private void checkEmail(EditText emailEdit, View rootView) {
        // If the entered email is in the correct format, forwards the email to
        // the server to check if there is an associated Quabetra account.
        // Otherwise, opens an error dialog message

        String email = emailEdit.getText().toString();
        if (Utils.isValidEmail(email)) {
            // emailEdit is passed along so the listener can hide the keyboard when it opens the
            // prompt.
            RunnableHelper.runSafely(new CheckEmail(email,
                    new EmailCheckListener(this, email, emailEdit)));
        }
        else {
            // The invalid-format popup is 200dp on phones and 280dp on tablets. Nothing is stored
            // on this path.
            int height = Utils.dpToPixels(200);
            if (Utils.isTablet())
                height = Utils.dpToPixels(280);

            Bundle bundle = new Bundle();
            bundle.putString("title", "Error");
            bundle.putString("message", getString(R.string.error_invalid_email));
            bundle.putInt("height", height);
            Message message = new Message();
            message.setArguments(bundle);
            message.show(getActivity().getSupportFragmentManager(), "popup");
        }
    } // checkEmail

    //===================hideKeyboardAndDismiss()===========================
    // Closes the dialog and the on-screen keyboard

    private void hideKeyboardAndDismiss(EditText emailEdit, View rootView) {
        hideKeyboard(emailEdit);
        dismissAllowingStateLoss();
    } // hideKeyboardAndDismiss

} // SafeguardStep1
