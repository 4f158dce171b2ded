/*
 * Lets the user choose a player name. The field starts with the saved name, each edit of two or
 * more characters asks the server whether the name is free, and Save is enabled only for the saved
 * name or a name the server reported available. Save sends SetUsername and passes the result to
 * UsernameSaveListener, which reports the new name to this fragment's listener and closes the
 * dialog. The soft keyboard is opened shortly after the view is built and hidden on cancel.
 */
package com.quabetra.solitaire.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.helper.FontHelper;
import com.quabetra.solitaire.helper.RunnableHelper;
import com.quabetra.solitaire.server.CheckUsername;
import com.quabetra.solitaire.server.HttpRequestListener;
import com.quabetra.solitaire.server.ServerBase;
import com.quabetra.solitaire.server.SetUsername;

import com.quabetra.solitaire.R;

public class PlayerName extends BaseDialogFragment<PlayerName.PlayerNameChangedListener> {

    public interface PlayerNameChangedListener {
        void onPlayerNameChanged(String str);
    }

    /**
     * Hides the keyboard first so it does not stay up once the dialog is gone; this step needs the
     * activity to still be present.
     */
    private void onCancelClicked(EditText editText, View view) {
        ((InputMethodManager) getActivity().getSystemService("input_method")).hideSoftInputFromWindow(editText.getWindowToken(), 0);
        dismissAllowingStateLoss();
    }

    /**
     * Takes the text as it is at the click; the dialog stays open until the save reply comes back.
     */
    private void onSaveClicked(EditText editText, View view) {
        String obj = editText.getText().toString();
        RunnableHelper.runSafely(new SetUsername(obj, new UsernameSaveListener(this, editText, obj)));
    }

    /**
     * Runs from a delayed post, so the activity may be gone by then, in which case the null check
     * skips the call.
     */
    private void showKeyboard(EditText editText) {
        Context activity = getActivity();
        if (activity != null) {
            ((InputMethodManager) activity.getSystemService("input_method")).showSoftInput(editText, 2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        final TextView button;
        View inflate = layoutInflater.inflate(R.layout.dialog_player_name, viewGroup);
        final EditText editText = (EditText) inflate.findViewById(R.id.email_field);
        button = (TextView) inflate.findViewById(R.id.action_button);
        // One sound setting drives click sounds on the close button, the field and Save.
        boolean isSoundEnabled = Preferences.isSoundEnabled();
        ((TextView) inflate.findViewById(R.id.title)).setTypeface(FontHelper.getBoldTypeface());
        ((TextView) inflate.findViewById(R.id.name_hint)).setTypeface(FontHelper.getMediumTypeface());
        ((TextView) inflate.findViewById(R.id.text2)).setTypeface(FontHelper.getMediumTypeface());
        TextView textView = (TextView) inflate.findViewById(R.id.dlg_close);
        textView.setSoundEffectsEnabled(isSoundEnabled);
        textView.setTypeface(FontHelper.getMediumTypeface());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerName.this.onCancelClicked(editText, view);
            }
        });
        editText.setSoundEffectsEnabled(isSoundEnabled);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The current name is always allowed; any other name needs a server availability check
                if (editable.toString().equals(Utils.getUserName())) {
                    button.setEnabled(true);
                    return;
                }
                // Disabled first so Save stays off while a check is pending; names under two
                // characters never leave this state.
                button.setEnabled(false);
                // For example, typing "a" keeps Save off and sends no request, while typing "ab"
                // sends one check, and each further keystroke sends another.
                if (editable.length() >= 2) {
                    final String checked = editable.toString();
                    RunnableHelper.runSafely(new CheckUsername(checked, new HttpRequestListener() {
                        @Override
                        public void onStarted(ServerBase serverBase) {
                        }

                        @Override
                        public void onResponse(ServerBase serverBase, int i) {
                            // The check result arrives through onResponse. Save is enabled only if
                            // the server reports this name, still the one in the field, as available.
                            if (checked.equals(editText.getText().toString()))
                                button.setEnabled(((CheckUsername) serverBase).getAvailable());
                        }
                    }));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        // Set after the watcher is added, so the watcher sees the saved name, matches it and
        // enables Save.
        editText.setText(Utils.getUserName());
        editText.requestFocus(130);
        if (!TextUtils.isEmpty(Utils.getUserName())) {
            button.setEnabled(true);
        }
        button.setTypeface(FontHelper.getMediumTypeface());
        button.setSoundEffectsEnabled(isSoundEnabled);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerName.this.onSaveClicked(editText, view);
            }
        });
        // Posted with a 200 ms delay, so it runs after onCreateView has returned and onViewCreated
        // has set up the dialog window.
        QuabetraApp.postDelayed(new Runnable() {
            @Override
            public void run() {
                PlayerName.this.showKeyboard(editText);
            }
        }, 200);
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        Dialog dialog = getDialog();
        // Uses the sheet animation rather than the popup one; sizes are 320 by 500 dp on phones
        // and 480 by 750 dp on tablets.
        dialog.getWindow().getAttributes().windowAnimations = R.style.SheetAnimation;
        int dpToPx = Utils.dpToPixels(320.0d);
        int dpToPx2 = Utils.dpToPixels(500.0d);
        if (Utils.isTablet()) {
            dpToPx = Utils.dpToPixels(480.0d);
            dpToPx2 = Utils.dpToPixels(750.0d);
        }
        dialog.getWindow().setLayout(dpToPx, dpToPx2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }
}
