/*
 * Provides the shared base for the app's dialog fragments: it records who receives callbacks,
 * hides or restores the system bars on the dialog window, measures against the host activity's
 * display, and shows other dialogs or an error popup. onAttach picks the listener and onDetach
 * clears it, so subclasses check listener for null before casting it to their own callback type.
 * onViewCreated reads the status bar preference and passes it to setImmersive. setImmersive also
 * installs a listener that reapplies the immersive flags whenever the status bar reappears while
 * the preference says it should stay hidden.
 */
package com.quabetra.solitaire.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.Utils;
import com.quabetra.solitaire.activity.AbsBaseActivity;
import com.quabetra.solitaire.data.Preferences;
import com.quabetra.solitaire.server.ServerBase;

/**
 * The type parameter names the callback interface a subclass expects, but listener is stored as
 * Object and each subclass casts it itself.
 */
public class BaseDialogFragment<CALLBACK> extends DialogFragment {

    /**
     * Marker used as the type argument by dialogs that send no callbacks.
     */
    public interface NoInterface { }

    /**
     * Set in onAttach and reset to null in onDetach, so it is null whenever the fragment is
     * detached.
     */
    protected Object listener = null;

    /**
     * Hides the status and navigation bars and lays the window out as if they were absent; the
     * sticky flag lets a swipe reveal them briefly before they hide again.
     */
    private void applyImmersiveMode(View decorView) {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void onUiVisibilityChanged(boolean isFullScreen, View decorView, int visibility) {
        // re-apply immersive mode when the status bar comes back but should stay hidden
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && !isFullScreen) {
            applyImmersiveMode(decorView);
        }
    }

    protected int getDisplayHeight() {
        // A null activity fails the instanceof test as well, so a detached fragment falls back to
        // the Utils screen size.
        if (getActivity() instanceof AbsBaseActivity) {
            return ((AbsBaseActivity)getActivity()).getDisplayHeight();
        }
        return Utils.getScreenHeight();
    }

    protected int getDisplayWidth() {
        if (getActivity() instanceof AbsBaseActivity) {
            return ((AbsBaseActivity)getActivity()).getRealWidth();
        }
        return Utils.getScreenWidth();
    }

    /**
     * Commits with state loss allowed so the dialog can still be added after the activity saved
     * its state; any failure, such as requireActivity throwing when detached, is logged rather
     * than rethrown.
     */
    protected void showDialog(DialogFragment dialog, String tag) {
        try {
            FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
            ft.add(dialog, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            Debugging.logException(e);
        }
    }

    protected void showServerError(ServerBase server, int errorCode) {
        String message = server.getErrorMessage();
        if (TextUtils.isEmpty(message)) {
        }

        // The popup is 200dp tall on phones and 240dp on tablets, shown under the tag popup with
        // the server's message.
        int preferredHeight = Utils.dpToPixels(200);
        if (Utils.isTablet()) {
            preferredHeight = Utils.dpToPixels(240);
        }

        Bundle args = new Bundle();
        args.putString("title","Error");
        args.putString("message",message);
        args.putInt("height", preferredHeight);

        Message dialog = new Message();
        dialog.setArguments(args);

        showDialog(dialog, "popup");
    }


    /**
     * isReverted true makes the bars visible and false hides them; the visibility listener
     * captures the same flag so later system changes follow it. It calls getDialog() directly, so
     * it expects the dialog window to exist, as it does from onViewCreated.
     */
    protected void setImmersive(boolean isReverted) {
        final View fragmentView = getDialog().getWindow().getDecorView();
        if (isReverted) {
            fragmentView.setSystemUiVisibility(View.VISIBLE);
        } else {
            applyImmersiveMode(fragmentView);
        }
        fragmentView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            public void onSystemUiVisibilityChange(int visibility)
            {
                onUiVisibilityChanged(isReverted, fragmentView, visibility);
            }
        });
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A target fragment takes precedence over the context, so a dialog opened from a fragment
        // reports to that fragment rather than to the activity.
        if (getTargetFragment() != null) {
            listener = getTargetFragment();
        } else {
            listener = activity;
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // true means the user wants the status bar, which turns immersive mode off.
        boolean statusbar = Preferences.isStatusBar();
        setImmersive(statusbar);
    }

}
