/*
 * Shows the safeguard email the account is connected to and offers three actions on it: switching
 * to another account, replacing the address, or removing it. Switch and replace both slide the
 * same email-entry overlay over the initial content. Whichever of switchView or replaceView is
 * non-null records the open mode, and onSendClick and onBackPressed branch on it. A typed address
 * is first checked with a VerifyEmailRequest; submitEmail then sends an EmailLinkRequest and, on
 * success, records the address as pending and hands over to SafeguardStep2Activity. Removal asks
 * for confirmation through MessageDialog request code 101 and runs its request on a background
 * thread from onPopupResult.
 */
package com.quabetra.solitaire.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quabetra.solitaire.AppUtils;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.b.MessageDialog;
import com.quabetra.solitaire.d.AnimUtils;
import com.quabetra.solitaire.d.AnimationEndListener;
import com.quabetra.solitaire.d.NetworkClient;
import com.quabetra.solitaire.d.ResponseCallback;
import com.quabetra.solitaire.data.SessionManager;
import com.quabetra.solitaire.data.UserPrefs;
import com.quabetra.solitaire.e.EmailLinkRequest;
import com.quabetra.solitaire.e.RequestTask;
import com.quabetra.solitaire.e.Response;
import com.quabetra.solitaire.e.VerifyEmailRequest;

public class SafeguardConnectedActivity extends BaseActivity implements MessageDialog.Listener {

    /**
     * Each holds the overlay inflated by its button while it is shown, and is reset to null only
     * once the slide-out animation finishes; onBackPressed checks switchView before replaceView.
     */
    private View switchView, replaceView;

    /**
     * The message gets the connected email in place of its {email} placeholder, and the slide-up
     * enter transition pairs with the slide-down exit used when the screen is left in
     * onBackPressed.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safeguard_connected);
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
        TextView message = findViewById(R.id.message);
        message.setText(getString(R.string.safeguard_connected_message).replace("{email}", UserPrefs.getConnectedEmail()));
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        findViewById(R.id.switch_accounts).setOnClickListener(this::onSwitchAccountClick);
        findViewById(R.id.replace_email).setOnClickListener(this::onReplaceEmailClick);
        findViewById(R.id.remove_email).setOnClickListener(this::onRemoveEmailClick);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Opens the overlay in switch mode, reusing the replace-email layout with its message swapped
     * for the switch-account text. The initial content animates out while the overlay slides in.
     * Only after the slide ends is the keyboard forced open and the content set to GONE, which
     * onBackPressed later reads to decide whether a keyboard needs hiding.
     */
    private void onSwitchAccountClick(View view) {
        final FrameLayout layout = findViewById(R.id.frame_container);
        switchView = LayoutInflater.from(getBaseContext()).inflate(R.layout.view_replace_email, null);
        TextView message = switchView.findViewById(R.id.message);
        message.setText(R.string.safeguard_switch_account_message);
        layout.addView(switchView);
        final View content = findViewById(R.id.initial_content);
        AnimUtils.animateOut(content, null, 0);
        setupEmailField(switchView);
        AnimUtils.slideIn(switchView, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                content.setVisibility(View.GONE);
            }
        }, 0);
    }

    /**
     * Same flow as onSwitchAccountClick, but it keeps the layout's own message and stores the
     * overlay in replaceView, which makes onSendClick apply the replace rules.
     */
    private void onReplaceEmailClick(View view) {
        final FrameLayout layout = findViewById(R.id.frame_container);
        replaceView = LayoutInflater.from(getBaseContext()).inflate(R.layout.view_replace_email, null);
        layout.addView(replaceView);
        final View content = findViewById(R.id.initial_content);
        AnimUtils.animateOut(content, null, 0);
        setupEmailField(replaceView);
        AnimUtils.slideIn(replaceView, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                content.setVisibility(View.GONE);
            }
        }, 0);
    }

    /**
     * Asks for confirmation before removing the address. The dialog is 300x260 dp on phones and
     * 400x320 dp on tablets, and it uses request code 101 so onPopupResult can tell a Yes on it
     * apart from the error popups (code 100). It is shown only when newInstance supplied an
     * arguments bundle.
     */
    private void onRemoveEmailClick(View view) {
        int width = AppUtils.dpToPx(300);
        int height = AppUtils.dpToPx(260);
        if (AppUtils.isTablet()) {
            width = AppUtils.dpToPx(400);
            height = AppUtils.dpToPx(320);
        }

        MessageDialog dialog = MessageDialog.newInstance(101);
        Bundle args = dialog.getArguments();
        if (args != null) {
            args.putString("message", getString(R.string.safeguard_remove_email_message).replace("{email}", UserPrefs.getConnectedEmail()));
            args.putString("title", getString(R.string.safeguard_remove_email_title));
            args.putString("button1-text", getString(R.string.yes));
            args.putString("button2-text", getString(R.string.no));
            args.putInt("width", width);
            args.putInt("height", height);
            dialog.showDialog(getDialogFragmentManager(), "message");
        }
    }

    @Override
    public void onPopupResult(int requestCode, int resultCode) {
        // Acts only on button 1 (Yes) of the removal dialog; results from popups 100, 102 and 103
        // are ignored here. The removal request runs on a new thread rather than through
        // NetworkClient.
        if (resultCode == 1 && requestCode == 101) {
            RequestTask task = new RequestTask(new ResponseCallback() {
                @Override
                public void onResponse(Response response, int status) {
                    // When the server gives no error text, a fallback is built from the status:
                    // 500 gives "500: Internal server error", while 404 gives just "404: ".
                    if (response.hasError()) {
                        String error = response.getErrorMessage();
                        if (TextUtils.isEmpty(error)) {
                            StringBuilder in = new StringBuilder();
                            in.append(status).append(": ");
                            if (status == 500)
                                in.append("Internal server error");
                            error = in.toString();
                        }

                        int height = AppUtils.dpToPx(200);
                        if (AppUtils.isTablet())
                            height = AppUtils.dpToPx(240);

                        MessageDialog dialog = MessageDialog.newInstance(100);
                        Bundle args = dialog.getArguments();
                        if (args != null) {
                            args.putString("message", error);
                            args.putInt("height", height);
                            dialog.showDialog(getDialogFragmentManager(), "popup");
                        }
                    } else {
                        // After the stored safeguard account is cleared, no overlay is open, so
                        // onBackPressed takes its default path and closes the screen.
                        SessionManager.getInstance().clearSafeguardAccount();
                        onBackPressed();
                    }
                }
            });

            new Thread(task).start();
        }
    }

    /**
     * Closes an open overlay before the screen itself. The keyboard is hidden only when the
     * initial content is GONE, meaning an overlay finished sliding in; the field with id search is
     * looked up from the whole window, and the overlay contains one.
     */
    public void onBackPressed() {
        final FrameLayout layout = findViewById(R.id.frame_container);
        View content = findViewById(R.id.initial_content);
        if (content.getVisibility() == View.GONE) {
            EditText editText = findViewById(R.id.search);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        // The content is animated back before the overlay leaves. The field is nulled only in the
        // end callback, so a back press during the slide-out takes this branch again instead of
        // leaving the screen.
        if (switchView != null) {
            AnimUtils.animateIn(content, null, 0);
            AnimUtils.slideOut(switchView, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    layout.removeView(switchView);
                    switchView = null;
                }
            }, 0);
        } else if (replaceView != null) {
            AnimUtils.animateIn(content, null, 0);
            AnimUtils.slideOut(replaceView, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    layout.removeView(replaceView);
                    replaceView = null;
                }
            }, 0);
        } else {
            // No overlay is open, so the screen is left with a slide-down exit.
            super.onBackPressed();
            overridePendingTransition(R.anim.no_change, R.anim.slide_down);
        }
    }

    /**
     * Prefills the overlay's field with the current connected email and binds its send button to
     * that same field, so each overlay sends its own text.
     */
    private void setupEmailField(View view) {
        EditText editText = view.findViewById(R.id.search);
        editText.setText(UserPrefs.getConnectedEmail());
        TextView sendButton = view.findViewById(R.id.send);
        sendButton.setOnClickListener((button) -> onSendClick(editText, button));
        editText.requestFocus(View.FOCUS_DOWN);
    }

    /**
     * The address is validated locally before any request; an invalid one shows popup 103 with the
     * step-1 warning and sends nothing.
     */
    private void onSendClick(EditText editText, View view) {
        final String email = editText.getText().toString();
        if (AppUtils.isValidEmail(email)) {
            VerifyEmailRequest req = new VerifyEmailRequest(email, new ResponseCallback() {
                @Override
                public void onResponse(Response message, int status) {
                    // The callback receives the request object itself as its response, so it is
                    // cast back to read accountExists.
                    VerifyEmailRequest request = (VerifyEmailRequest) message;
                    if (message.hasError()) {
                        String error = message.getErrorMessage();
                        if (TextUtils.isEmpty(error)) {
                            StringBuilder in = new StringBuilder();
                            in.append(status).append(": ");
                            if (status == 500)
                                in.append("Internal server error");
                            error = in.toString();
                        }

                        int height = AppUtils.dpToPx(200);
                        if (AppUtils.isTablet())
                            height = AppUtils.dpToPx(240);

                        MessageDialog dialog = MessageDialog.newInstance(100);
                        Bundle args = dialog.getArguments();
                        if (args != null) {
                            args.putString("message", error);
                            args.putInt("height", height);
                            dialog.showDialog(getDialogFragmentManager(), "popup");
                        }
                    } else if (replaceView != null) {
                        if (request.accountExists()) {
                            int width = AppUtils.dpToPx(300);
                            int height = AppUtils.dpToPx(300);
                            if (AppUtils.isTablet()) {
                                width = AppUtils.dpToPx(340);
                                height = AppUtils.dpToPx(340);
                            }

                            MessageDialog dialog = MessageDialog.newInstance(102);
                            Bundle args = dialog.getArguments();
                            if (args != null) {
                                args.putString("message", getString(R.string.safeguard_replace_email_warning));
                                args.putInt("width", width);
                                args.putInt("height", height);
                                dialog.showDialog(getDialogFragmentManager(), "popup");
                            }
                            return;
                        }

                        submitEmail(email);
                    } else if (switchView != null) {
                        if (!request.accountExists()) {
                            int width = AppUtils.dpToPx(300);
                            int height = AppUtils.dpToPx(320);
                            if (AppUtils.isTablet()) {
                                width = AppUtils.dpToPx(340);
                                height = AppUtils.dpToPx(300);
                            }
                            MessageDialog dialog = MessageDialog.newInstance(102);
                            Bundle args = dialog.getArguments();
                            if (args != null) {
                                args.putString("message", getString(R.string.safeguard_switch_account_warning));
                                args.putInt("width", width);
                                args.putInt("height", height);
                                dialog.showDialog(getDialogFragmentManager(), "popup");
                            }
                            return;
                        }

                        submitEmail(email);
                    }
                }
            });

            // The outcome is handled only in the callback above; nothing after send waits for it.
            NetworkClient client = NetworkClient.getInstance();
            client.send(req);
        } else {
            int height = AppUtils.dpToPx(200);
            if (AppUtils.isTablet())
                height = AppUtils.dpToPx(240);

            MessageDialog dialog = MessageDialog.newInstance(103);
            Bundle args = dialog.getArguments();
            if (args != null) {
                args.putString("message", getString(R.string.safeguard_step1_email_warning));
                args.putInt("height", height);
                dialog.showDialog(getDialogFragmentManager(), "popup");
            }
        }
    }

    /**
     * Sends the verification link for the chosen address. On success the address is stored as
     * pending and the account is marked not connected before SafeguardStep2Activity starts, and
     * this screen finishes. Errors use the same status fallback and popup 100 as the other
     * requests.
     */
    private void submitEmail(final String email) {
        EmailLinkRequest emailLink = new EmailLinkRequest(email, new ResponseCallback() {
            @Override
            public void onResponse(Response res, int status) {
                if (res.hasError()) {
                    String error = res.getErrorMessage();
                    if (TextUtils.isEmpty(error)) {
                        StringBuilder in = new StringBuilder();
                        in.append(status).append(": ");
                        if (status == 500)
                            in.append("Internal server error");
                        error = in.toString();
                    }

                    int height = AppUtils.dpToPx(200);
                    if (AppUtils.isTablet())
                        height = AppUtils.dpToPx(240);

                    MessageDialog dialog = MessageDialog.newInstance(100);
                    Bundle args = dialog.getArguments();
                    if (args != null) {
                        args.putString("message", error);
                        args.putInt("height", height);
                        dialog.showDialog(getDialogFragmentManager(), "popup");
                    }
                } else {
                    UserPrefs.setPendingEmail(email);
                    UserPrefs.setConnected(false);

                    Intent intent = new Intent(SafeguardConnectedActivity.this, SafeguardStep2Activity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        NetworkClient client = NetworkClient.getInstance();
        client.send(emailLink);
    }

    @Override
    protected String getScreenName() {
        return "SafeguardConnectedActivity";
    }
}
