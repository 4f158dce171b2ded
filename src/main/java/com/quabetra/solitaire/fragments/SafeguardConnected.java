/*
 * Bottom-sheet dialog for a player whose email safeguard is set up: it shows the stored address
 * and offers to resend, change or remove it. Resend and change both inflate the same email panel
 * into panel_container, slide the main content out to the left and the panel in from the right.
 * resendPanel or changePanel records which panel is open, and the remover listeners clear it after
 * the panel slides out. A valid submitted address sends CheckEmail, whose listener may call
 * verifyEmail, and a successful VerifyEmail replaces this dialog with SafeguardStep2. Removal goes
 * through a Message popup whose answer comes back in onButtonClicked.
 */
package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.GameListCache;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.AnimationUtils;
import com.quabetra.solitaire.helper.FontHelper;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.helper.SimpleHttpListener;
import com.quabetra.solitaire.server.CheckEmail;
import com.quabetra.solitaire.server.RemoveEmail;
import com.quabetra.solitaire.server.ServerBase;
import com.quabetra.solitaire.server.VerifyEmail;

import com.quabetra.solitaire.R;

public class SafeguardConnected extends BaseDialogFragment<BaseDialogFragment.NoInterface>
        implements Message.MessageButtonListener {

    /**
     * Non-null while the resend panel is shown; the close button then slides this panel away
     * instead of dismissing the dialog.
     */
    private View resendPanel;
    /**
     * Non-null while the change panel is shown; EmailCheckListener also reads it to choose the
     * change-panel rules.
     */
    private View changePanel;
    /**
     * Set in onCreateView; every panel and button lookup goes through it, so the handlers need the
     * view to have been created.
     */
    private View rootView;

    // Accessors used by the listener classes of this package
    static View getChangePanel(SafeguardConnected connected) {
        return connected.changePanel;
    }

    static View getResendPanel(SafeguardConnected connected) {
        return connected.resendPanel;
    }

    static void setChangePanel(SafeguardConnected connected, View panel) {
        connected.changePanel = panel;
    }

    static void setResendPanel(SafeguardConnected connected, View panel) {
        connected.resendPanel = panel;
    }

    /**
     * Lets EmailCheckListener reach the private verifyEmail once a check passes.
     */
    static void startVerification(SafeguardConnected connected, String emailAddress) {
        connected.verifyEmail(emailAddress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_safeguard_connected, container);

        this.rootView = rootView;

        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setTypeface(FontHelper.getBoldTypeface());

        TextView descriptionView = (TextView) rootView.findViewById(R.id.msg_text);
        descriptionView.setTypeface(FontHelper.getMediumTypeface());
        // The {email} placeholder in the message is replaced with the stored player email.
        descriptionView.setText(getString(R.string.safeguard_connected_msg).replace("{email}", Preferences.getPlayerEmail()));

        TextView resendButton = (TextView) rootView.findViewById(R.id.resend_btn);
        resendButton.setTypeface(FontHelper.getMediumTypeface());
        resendButton.setOnClickListener(this::showResendPanel);

        TextView changeButton = (TextView) rootView.findViewById(R.id.change_email_btn);
        changeButton.setTypeface(FontHelper.getMediumTypeface());
        changeButton.setOnClickListener(this::showChangePanel);

        TextView removeButton = (TextView) rootView.findViewById(R.id.remove_email_btn);
        removeButton.setTypeface(FontHelper.getMediumTypeface());
        removeButton.setOnClickListener(this::showRemoveEmailDialog);

        TextView buttonClose = (TextView) rootView.findViewById(R.id.dlg_close);
        buttonClose.setTypeface(FontHelper.getMediumTypeface());
        buttonClose.setOnClickListener(this::onCloseClicked);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();
        dialog.getWindow().getAttributes().windowAnimations = R.style.SheetAnimation;

        int width = Utils.dpToPixels(320);
        // Height is taken from the display height: minus 24 dp on phones, minus 48 dp in
        // total on tablets.
        int height = getDisplayHeight() - Utils.dpToPixels(24);

        if (Utils.isTablet()) {
            width = Utils.dpToPixels(480);
            height -= Utils.dpToPixels(24);
        }

        // BOTTOM gravity with the sheet animation anchors the dialog at the bottom edge; a touch
        // outside does not close it, but back does.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(width, height);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
    }

    /**
     * Close works as a back step: with a panel open it slides the main content back in from the
     * left and the panel out to the right, and it dismisses only when no panel is open.
     */
    private void onCloseClicked(View view) {
        FrameLayout container = (FrameLayout) rootView.findViewById(R.id.panel_container);

        View content = rootView.findViewById(R.id.main_content);

        // When main content is GONE, the keyboard is hidden through the window token of the
        // email_field found under rootView.
        if (content.getVisibility() == View.GONE) {
            EditText email = (EditText) rootView.findViewById(R.id.email_field);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
        }

        // Resend is checked before change, so if both fields were set, only the resend panel would
        // leave on this click.
        if (resendPanel != null) {
            AnimationUtils.slideIn(content, null, -0.6f, 300);

            // The remover detaches the panel and clears the field when the 300 ms slide ends, so
            // the following close click goes on to the next check.
            AnimationUtils.slideOutToRight(resendPanel, new ResendPanelRemover(this, container), 300);
        } else if (changePanel != null) {
            AnimationUtils.slideIn(content, null, -0.6f, 300);

            AnimationUtils.slideOutToRight(changePanel, new ChangePanelRemover(this, container), 300);
        } else {
            dismissAllowingStateLoss();
        }
    }

    private void showResendPanel(View view) {
        FrameLayout container = (FrameLayout) rootView.findViewById(R.id.panel_container);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // The panel is inflated without a parent and then added to the container, so its layout
        // params come from addView.
        resendPanel = inflater.inflate(R.layout.panel_email, null);

        TextView description = (TextView) resendPanel.findViewById(R.id.msg_text);
        // Only the resend panel replaces the description; the change panel keeps the layout's
        // default text.
        description.setText(R.string.resend_description);

        container.addView(resendPanel);

        // The main content slides out over 500 ms while the panel slides in over 300 ms.
        AnimationUtils.slideOutToLeft(rootView.findViewById(R.id.main_content), null, 500);

        // The field is set up and focused before the slide-in, so it already has focus when the
        // end listener raises the keyboard.
        setupEmailInput(resendPanel);

        AnimationUtils.slideInFromRight(resendPanel, new KeyboardShowAfterResendListener(this), 300);
    }

    private void showChangePanel(View view) {
        FrameLayout container = (FrameLayout) rootView.findViewById(R.id.panel_container);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        changePanel = inflater.inflate(R.layout.panel_email, null);

        container.addView(changePanel);

        AnimationUtils.slideOutToLeft(rootView.findViewById(R.id.main_content), null, 500);

        setupEmailInput(changePanel);

        AnimationUtils.slideInFromRight(changePanel, new KeyboardShowAfterChangeListener(this), 300);
    }

    /**
     * Builds a yes/no Message with request code 100 and makes this fragment its target, so the
     * answer returns through onButtonClicked.
     */
    private void showRemoveEmailDialog(View view) {
        int height = Utils.dpToPixels(260);

        if (Utils.isTablet()) {
            height = Utils.dpToPixels(320);
        }

        Message popup = Message.newInstance(100);

        Bundle args = popup.getArguments();
        // The arguments come from newInstance; if it returned none, no popup is shown.
        if (args != null) {
            args.putString("message", getString(R.string.remove_email_msg).replace("{email}", Preferences.getPlayerEmail()));
            args.putString("title", getString(R.string.remove_email_title));
            args.putString("button1-text", getString(R.string.buttonYes));
            args.putString("button2-text", getString(R.string.buttonNo));
            args.putInt("height", height);

            popup.setTargetFragment(this, 0);

            popup.show(getActivity().getSupportFragmentManager(), "message");
        }
    }

    /**
     * Prefills the panel's email field with the stored address and wires the panel's check button
     * to submit that field.
     */
    private void setupEmailInput(View view) {
        EditText email = (EditText) view.findViewById(R.id.email_field);
        email.setText(Preferences.getPlayerEmail());

        TextView labelInValid = (TextView) rootView.findViewById(R.id.msg_text);
        labelInValid.setTypeface(FontHelper.getMediumTypeface());

        TextView checkButton = (TextView) view.findViewById(R.id.check_button);
        checkButton.setTypeface(FontHelper.getMediumTypeface());
        // The lambda captures this panel's own field, so each panel submits its own text.
        checkButton.setOnClickListener(button -> onSubmitEmail(email, button));

        email.requestFocus(View.FOCUS_DOWN);
    }

    private void onSubmitEmail(EditText email, View outerButton) {
        String emailAddress = email.getText().toString();

        // A valid address goes to the server for a check, and EmailCheckListener decides what
        // follows. An invalid one only shows a popup, 200 dp high on phones and 240 dp on tablets.
        if (Utils.isValidEmail(emailAddress)) {
            RunnableHelper.runSafely(new CheckEmail(emailAddress, new EmailCheckListener(this, emailAddress)));
        } else {
            int height = Utils.dpToPixels(200);

            if (Utils.isTablet()) {
                height = Utils.dpToPixels(240);
            }

            Bundle args = new Bundle();
            args.putString("message", getString(R.string.invalid_email));
            args.putInt("height", height);

            Message popup = new Message();
            popup.setArguments(args);
            popup.show(getActivity().getSupportFragmentManager(), "popup");
        }
    }

    /**
     * Sends VerifyEmail for the address. On success it stores the address as pending and
     * unverified, closes this dialog and opens SafeguardStep2.
     */
    private void verifyEmail(String emailAddress) {
        // Every outcome arrives through onResponse. isError() separates failures from success.
        RunnableHelper.runSafely(new VerifyEmail(emailAddress, new SimpleHttpListener() {

            @Override
            public void onResponse(ServerBase request, int statusCode) {
                if (request.isError()) {
                    String errorMessage = request.getErrorMessage();
                    // Without a server message, the text falls back to the status code: 500 gives
                    // "500: Internal server error" and 404 gives just "404: ".
                    if (TextUtils.isEmpty(errorMessage)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(statusCode).append(": ");

                        switch (statusCode) {
                            case 500:
                                sb.append("Internal server error");
                                break;
                        }

                        errorMessage = sb.toString();
                    }

                    int height = Utils.dpToPixels(200);

                    if (Utils.isTablet()) {
                        height = Utils.dpToPixels(240);
                    }

                    Bundle args = new Bundle();
                    args.putString("title", "Error");
                    args.putString("message", errorMessage);
                    args.putInt("height", height);

                    Message popup = new Message();
                    popup.setArguments(args);
                    // The error popup is skipped if the fragment is detached by the time the
                    // response arrives.
                    if (getActivity() != null) {
                        popup.show(getActivity().getSupportFragmentManager(), "popup");
                    }
                } else {
                    // The new address is kept as pending rather than written over the player
                    // email.
                    Preferences.setPendingEmail(emailAddress);
                    Preferences.setEmailVerified(false);

                    // This dialog is dismissed first, and then step 2 is shown through the
                    // activity's fragment manager.
                    dismissAllowingStateLoss();

                    SafeguardStep2 step2 = new SafeguardStep2();
                    step2.show(getActivity().getSupportFragmentManager(), "popup");
                }
            }

        }));
    }

    @Override
    public void onButtonClicked(int requestCode, int button) {
        // Code 100 matches the remove popup built in showRemoveEmailDialog, and button 1 is the
        // one labelled with buttonYes.
        if (requestCode == 100) {
            if (button == 1) {
                RunnableHelper.runSafely(new RemoveEmail(new SimpleHttpListener() {

                    @Override
                    public void onResponse(ServerBase request, int statusCode) {
                        if (request.isError()) {
                            String errorMessage = request.getErrorMessage();
                            // Same fallback as in verifyEmail: the status code and, for 500 only,
                            // a fixed description.
                            if (TextUtils.isEmpty(errorMessage)) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(statusCode).append(": ");

                                switch (statusCode) {
                                    case 500:
                                        sb.append("Internal server error");
                                        break;
                                }

                                errorMessage = sb.toString();
                            }

                            int height = Utils.dpToPixels(200);

                            if (Utils.isTablet()) {
                                height = Utils.dpToPixels(240);
                            }

                            Bundle args = new Bundle();
                            args.putString("title", "Error");
                            args.putString("message", errorMessage);
                            args.putInt("height", height);

                            Message popup = new Message();
                            popup.setArguments(args);
                            if (getActivity() != null) {
                                popup.show(getActivity().getSupportFragmentManager(), "popup");
                            }
                        } else {
                            // On success the statistics in GameListCache are reset. Then a
                            // programmatic close click dismisses the dialog, or backs out of a
                            // panel if one is open.
                            GameListCache.getInstance().resetStatistics();

                            rootView.findViewById(R.id.dlg_close).performClick();
                        }
                    }

                }));
            }
        }
    }

}
