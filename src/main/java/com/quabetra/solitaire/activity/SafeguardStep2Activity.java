/*
 * Second step of connecting a safeguard email: the user enters the key sent for the pending
 * address, and a ConnectRequest checks it. When the launching intent carries a non-empty linkId
 * extra, it is filled in as the key and connect is pressed after 500 ms. A ConnectRequest response
 * promotes the pending email to the connected one. A SuccessResponse shows a verified dialog whose
 * dismissal (popup 100) finishes the screen. Cancelling asks for confirmation through popup 101
 * and clears the pending email on Yes.
 */
package com.quabetra.solitaire.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quabetra.solitaire.AppUtils;
import com.quabetra.solitaire.ErrorLogger;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.b.MessageDialog;
import com.quabetra.solitaire.d.NetworkClient;
import com.quabetra.solitaire.d.ResponseCallback;
import com.quabetra.solitaire.data.UserPrefs;
import com.quabetra.solitaire.e.ConnectRequest;
import com.quabetra.solitaire.e.Response;
import com.quabetra.solitaire.e.SuccessResponse;

public class SafeguardStep2Activity extends BaseActivity implements MessageDialog.Listener {

    /**
     * setAllCaps only changes how the text is displayed, so the key that is sent is the text as
     * typed.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safeguard_step2);
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
        EditText editText = findViewById(R.id.search);
        editText.requestFocus(View.FOCUS_DOWN);
        editText.setAllCaps(true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String linkId = extras.getString("linkId");
            if (!TextUtils.isEmpty(linkId)) {
                editText.setText(linkId);
                // Running after 500 ms means the connect listener set below is already attached,
                // and performClick goes through the same validation and request as a tap.
                QuabetraApp.runDelayed(this::connectAutomatically, 500);
            }
        }
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);
        findViewById(R.id.connect).setOnClickListener(view -> onConnectClick(editText, view));
    }

    private void connectAutomatically() {
        findViewById(R.id.connect).performClick();
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * The dialog is 300x270 dp, or 340x300 dp on tablets, and is narrowed to 276 dp wide on phones
     * under 360 dp wide, such as a 320 dp screen. Its title is the step-2 button1 string plus "?",
     * and its message names the pending email.
     */
    private void onCancelClick(View view) {
        int width = AppUtils.dpToPx(300);
        int height = AppUtils.dpToPx(270);
        if (AppUtils.isTablet()) {
            width = AppUtils.dpToPx(340);
            height = AppUtils.dpToPx(300);
        } else if (AppUtils.getScreenWidthDp() < 360) {
            width = AppUtils.dpToPx(276);
        }

        MessageDialog dialog = MessageDialog.newInstance(101);
        Bundle args = dialog.getArguments();
        if (args != null) {
            args.putString("message", getString(R.string.safeguard_step2_cancel_message).replace("{email}", UserPrefs.getPendingEmail()));
            args.putString("title", getString(R.string.safeguard_step2_button1_text) + "?");
            args.putString("button1-text", getString(R.string.yes));
            args.putString("button2-text", getString(R.string.no));
            args.putInt("width", width);
            args.putInt("height", height);
            dialog.showDialog(getDialogFragmentManager(), "message");
        }
    }

    private void onConnectClick(EditText editText, View view) {
        final String csk = editText.getText().toString();
        // An empty key or one under six characters shows popup 102 with the key warning instead of
        // sending a request.
        if (isKeyValid(csk)) {
            // The keyboard is hidden before the request; a failure here is only logged, so the
            // request still goes out.
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            ConnectRequest req = new ConnectRequest(csk, new ResponseCallback() {
                @Override
                public void onResponse(Response res, int status) {
                    if (res.hasError()) {
                        String error = res.getErrorMessage();
                        // Missing server text falls back to the status, for example "500: Internal
                        // server error". It is shown as popup 103, which leaves the screen open
                        // for another try.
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

                        MessageDialog dialog = MessageDialog.newInstance(103);
                        Bundle args = dialog.getArguments();
                        if (args != null) {
                            args.putString("message", error);
                            args.putInt("height", height);
                            dialog.showDialog(getDialogFragmentManager(), "popup");
                        }
                    } else if (res instanceof ConnectRequest) {
                        // The pending email becomes the connected one
                        AppUtils.setBooleanPref("connect-safeguard", false);
                        // The pending email must be read before it is cleared on the next line, or
                        // the cleared value would be copied. This branch shows nothing and stays
                        // on the screen.
                        UserPrefs.setConnectedEmail(UserPrefs.getPendingEmail());
                        UserPrefs.setPendingEmail(null);
                        UserPrefs.setConnected(true);
                    } else if (res instanceof SuccessResponse) {
                        MessageDialog dialog = MessageDialog.newInstance(100);
                        Bundle args = dialog.getArguments();
                        if (args != null) {
                            if (AppUtils.isTablet()) {
                                args.putInt("width", AppUtils.dpToPx(400));
                                args.putInt("height", AppUtils.dpToPx(320));
                            } else {
                                args.putInt("width", AppUtils.dpToPx(300));
                                args.putInt("height", AppUtils.dpToPx(240));
                            }
                            args.putString("message", getString(R.string.safeguard_step2_verified_message));
                            dialog.showDialog(getDialogFragmentManager(), "popup");
                        }
                    }
                }
            });
            NetworkClient client = NetworkClient.getInstance();
            client.sendWithTag(req, "SafeguardStep2.verifyLink");
        } else {
            int height = AppUtils.dpToPx(200);
            if (AppUtils.isTablet())
                height = AppUtils.dpToPx(240);
            MessageDialog dialog = MessageDialog.newInstance(102);
            Bundle args = dialog.getArguments();
            if (args != null) {
                args.putString("message", getString(R.string.safeguard_step2_safeguardkey_warning));
                args.putInt("height", height);
                dialog.showDialog(getDialogFragmentManager(), "popup");
            }
        }
    }

    /**
     * Popups 102 and 103 match no case, so dismissing a key warning or an error keeps the screen
     * open.
     */
    @Override
    public void onPopupResult(int requestCode, int resultCode) {
        // Any result from popup 100 finishes the screen. Yes (result 1) on popup 101 clears the
        // pending email and finishes.
        switch (requestCode) {
            case 100:
                finish();
                break;
            case 101:
                if (resultCode == 1) {
                    UserPrefs.setPendingEmail(null);
                    finish();
                }
                break;
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    /**
     * Hides the keyboard 50 ms after pausing, and hideKeyboard logs any failure.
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
     * Checks only presence and length: "ABC12" (5 characters) fails and "ABC123" passes; the
     * characters themselves are not checked.
     */
    private boolean isKeyValid(final String key) {
        if (TextUtils.isEmpty(key))
            return false;
        return key.length() >= 6;
    }

    @Override
    protected String getScreenName() {
        return "SafeguardStep2Activity";
    }
}
