/*
 * Lets the player pick or change a public name. The field starts with the stored name, and the
 * submit button is enabled only when the text equals that name or a server check reports the typed
 * name available. Submitting sends a registration request; success closes the screen and an error
 * is shown in a message dialog.
 */
package com.quabetra.solitaire.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quabetra.solitaire.AppUtils;
import com.quabetra.solitaire.ErrorLogger;
import com.quabetra.solitaire.R;
import com.quabetra.solitaire.dialog.MessageDialog;
import com.quabetra.solitaire.util.NetworkClient;
import com.quabetra.solitaire.network.CheckNameRequest;
import com.quabetra.solitaire.network.RegisterNameRequest;
import com.quabetra.solitaire.network.Response;
import com.quabetra.solitaire.network.ResponseListener;

public class PlayerNameActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playername);
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);

        findViewById(R.id.back).setOnClickListener(this::onBackClicked);

        final EditText name = (EditText) findViewById(R.id.search);
        final TextView button = (TextView) findViewById(R.id.button);

        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The current stored name can always be submitted again without a server check.
                if (s.toString().equals(AppUtils.getPlayerName())) {
                    button.setEnabled(true);
                }
                else {
                    // The button stays disabled until a check answers; text shorter than two
                    // characters is never checked, so it cannot be submitted.
                    button.setEnabled(false);

                    if (s.length() >= 2) {
                        final String checked = s.toString();
                        CheckNameRequest request = new CheckNameRequest(checked, new ResponseListener() {

                            @Override
                            public void onResponse(Response response, int statusCode) {
                                CheckNameRequest req = (CheckNameRequest)response;
                                // Each edit of two or more characters sends its own check, and
                                // only a response for the text still in the field sets the button.
                                if (checked.equals(name.getText().toString())) button.setEnabled(req.isAvailable());
                            }

                            @Override
                            public void onRequestStarted(Response response) {

                            }
                        });
                        NetworkClient.getInstance().send(request);
                    }
                }
            }
        });

        // Setting the text runs the watcher above; when a stored name exists the text equals it,
        // so the button starts enabled.
        name.setText(AppUtils.getPlayerName());
        name.requestFocus(View.FOCUS_DOWN);
        if (!TextUtils.isEmpty(AppUtils.getPlayerName())) {
            button.setEnabled(true);
        }

        button.setOnClickListener(v -> onSubmitClicked(name, v));
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }


    private void onSubmitClicked(EditText name, View view) {
        RegisterNameRequest request = new RegisterNameRequest(name.getText().toString(), new ResponseListener() {
            @Override
            public void onResponse(Response response, int statusCode) {
                // With no message from the server the error falls back to the status code, e.g.
                // 500 gives "500: Internal server error" and 404 gives "404: ".
                if (response.hasError()) {
                    String error = response.getErrorMessage();
                    if (TextUtils.isEmpty(error)) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(statusCode);
                        builder.append(": ");

                        if (statusCode == 500) {
                            builder.append("Internal server error");
                        }

                        error = builder.toString();
                    }

                    // Dialog height is 200 dp, or 240 dp on tablets.
                    int height = AppUtils.dpToPx(200);
                    if (AppUtils.isTablet()) height = AppUtils.dpToPx(240);

                    Bundle data = new Bundle();
                    data.putString("message", error);
                    data.putInt("height", height);
                    MessageDialog popup = new MessageDialog();
                    popup.setArguments(data);
                    popup.a(j(), "popup");
                }
                else {
                    // A successful registration closes the screen with the slide-down transition.
                    onBackPressed();
                }
            }

            @Override
            public void onRequestStarted(Response response) {
            }
        });
        NetworkClient.getInstance().send(request);
    }


    /**
     * Hides the soft keyboard using the name field's window token before pausing; any failure is
     * logged so the pause still completes.
     */
    @Override
    public void onPause() {
        try {
            EditText name = (EditText) findViewById(R.id.search);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }

        super.onPause();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverses the slide-up entry animation set in onCreate.
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    @Override
    protected String getScreenName() {
        return "PlayerNameActivity";
    }
}
