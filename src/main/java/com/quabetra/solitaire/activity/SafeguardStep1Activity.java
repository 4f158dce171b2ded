/*
 * First step of connecting a safeguard email. The user types an address, which is checked locally
 * and then verified with a VerifyEmailRequest. If the server reports an existing account that is
 * not the current one, a Yes/No dialog (request code 101) asks to replace it, and onPopupResult
 * continues on Yes; otherwise submitEmail runs at once. submitEmail sends an EmailLinkRequest and,
 * on success, stores the address as pending, marks the account not connected and moves on to
 * SafeguardStep2Activity.
 */
package com.quabetra.solitaire.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quabetra.solitaire.AppUtils;
import com.quabetra.solitaire.ErrorLogger;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.b.MessageDialog;
import com.quabetra.solitaire.d.NetworkClient;
import com.quabetra.solitaire.d.ResponseCallback;
import com.quabetra.solitaire.data.UserPrefs;
import com.quabetra.solitaire.e.EmailLinkRequest;
import com.quabetra.solitaire.e.Response;
import com.quabetra.solitaire.e.VerifyEmailRequest;

public class SafeguardStep1Activity extends BaseActivity implements MessageDialog.Listener {

    /**
     * Binds the send button to the search field and focuses it; the slide-up enter transition
     * pairs with the slide-down exit in onBackPressed.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safeguard_step1);
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        EditText editText = findViewById(R.id.search);
        TextView sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener((button) -> onSendClick(editText, button));
        editText.requestFocus(View.FOCUS_DOWN);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * An invalid address shows popup 100 with the email warning and sends nothing.
     */
    private void onSendClick(EditText editText, View view) {
        final String email = editText.getText().toString();
        if (AppUtils.isValidEmail(email)) {
            VerifyEmailRequest req = new VerifyEmailRequest(email, new ResponseCallback() {
                @Override
                public void onResponse(Response message, int status) {
                    // The response object is the request itself, cast back to read accountExists
                    // and isSameAccount.
                    VerifyEmailRequest request = (VerifyEmailRequest) message;
                    // Errors without server text fall back to the status, such as "500: Internal
                    // server error". They are shown as popup 102, which onPopupResult ignores.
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

                        MessageDialog dialog = MessageDialog.newInstance(102);
                        Bundle args = dialog.getArguments();
                        if (args != null) {
                            args.putString("message", error);
                            args.putInt("height", height);
                            dialog.showDialog(getDialogFragmentManager(), "popup");
                        }
                    } else if (request.accountExists() && !request.isSameAccount()) {
                        int width = AppUtils.dpToPx(300);
                        int height = AppUtils.dpToPx(320);
                        if (AppUtils.isTablet()) {
                            width = AppUtils.dpToPx(400);
                            height = AppUtils.dpToPx(360);
                        }

                        MessageDialog dialog = MessageDialog.newInstance(101);
                        Bundle args = dialog.getArguments();
                        if (args != null) {
                            args.putString("message", getString(R.string.safeguard_replace_account_message).replace("{email}", email));
                            args.putString("title", getString(R.string.safeguard_replace_account_title));
                            args.putString("button1-text", getString(R.string.yes));
                            args.putString("button2-text", getString(R.string.no));
                            args.putInt("width", width);
                            args.putInt("height", height);
                            dialog.showDialog(getDialogFragmentManager(), "message");
                        }
                    } else {
                        submitEmail(email);
                    }
                }
            });

            NetworkClient client = NetworkClient.getInstance();
            client.send(req);
        } else {
            int height = AppUtils.dpToPx(200);
            if (AppUtils.isTablet())
                height = AppUtils.dpToPx(240);

            MessageDialog dialog = MessageDialog.newInstance(100);
            Bundle args = dialog.getArguments();
            if (args != null) {
                args.putString("message", getString(R.string.safeguard_step1_email_warning));
                args.putInt("height", height);
                dialog.showDialog(getDialogFragmentManager(), "popup");
            }
        }
    }

    @Override
    public void onPopupResult(int requestCode, int resultCode) {
        // Yes on the replacement dialog reads the address again from the field's current text and
        // submits it; every other result does nothing.
        if (resultCode == 1 && requestCode == 101) {
            EditText editText = findViewById(R.id.search);
            String email = editText.getText().toString();
            submitEmail(email);
        }
    }

    /**
     * Default back navigation, with a slide-down exit matching the slide-up enter.
     */
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    /**
     * The keyboard is hidden 50 ms later, after super.onPause has already run; hideKeyboard
     * catches and logs any failure, such as a missing window token.
     */
    @Override
    public void onPause() {
        EditText editText = findViewById(R.id.search);
        QuabetraApp.runDelayed(() -> hideKeyboard(editText), 50);
        super.onPause();
    }

    private void hideKeyboard(EditText editText) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * On error the popup height is a fixed 200 dp, with no tablet size. On success the address
     * becomes pending and the account not connected before step 2 starts, and this screen
     * finishes.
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

                    MessageDialog dialog = MessageDialog.newInstance(102);
                    Bundle args = dialog.getArguments();
                    if (args != null) {
                        args.putString("message", error);
                        args.putInt("height", AppUtils.dpToPx(200));
                        dialog.showDialog(getDialogFragmentManager(), "popup");
                    }
                } else {
                    UserPrefs.setPendingEmail(email);
                    UserPrefs.setConnected(false);

                    Intent intent = new Intent(SafeguardStep1Activity.this, SafeguardStep2Activity.class);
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
        return "SafeguardStep1Activity";
    }
}
