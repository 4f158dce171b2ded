package com.quabetra.solitaire.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.activity.AbsBaseActivity;

/**
 * Base fragment that routes broadcasts to handleBroadcast and unregisters its receiver when the
 * view is destroyed.
 */
public abstract class AbsBaseFragment extends Fragment {
    private boolean receiverRegistered;
    protected View rootView;
    public abstract String getTitle();

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Exceptions from a subclass handler are logged, so they never escape onReceive.
            try {
                if (!AbsBaseFragment.this.handleBroadcast(intent)) {
                    intent.getAction();
                }
            } catch (Exception ex) {
                Debugging.logException(ex);
            }
        }
    };

    /**
     * Handle a broadcast based on the current action string
     *
     * @param intent received intent
     * @return if true, Intent has been handled, no further processing allowed
     */
    protected boolean handleBroadcast(Intent intent) {
        return false;
    }

    /**
     * Unregister receiver
     */
    @Override
    public void onDestroyView() {
        try {
            // Unregistering a receiver that is not registered throws, so the flag guards the call.
            // Clearing it prevents a second unregister.
            if (receiverRegistered) {
                getActivity().unregisterReceiver(receiver);
                receiverRegistered = false;
            }
        } catch (Exception ex) {
            Debugging.logException(ex);
        }
        super.onDestroyView();
    }

    /**
     * Allow host fragment to handle menu item selection. When a fragment
     * has a menu, be sure to handle its menu items!
     * @param item selected menu item
     * @return if true, fragment handled the click
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Default implementation
     *
     * @param menu menu to prepare
     * @return false
     */
    public boolean prepareMenu(Menu menu) {
        return false;
    }

    /**
     * Ask the hosting activity to pop a fragment
     *
     * @return the activity's result, false if not hosted by an AbsBaseActivity
     */
    public boolean isActivityLoaded() {
        // Returns the result of popFragment(). It is false when detached or hosted by another
        // activity.
        if (getActivity() instanceof AbsBaseActivity) {
            return ((AbsBaseActivity) getActivity()).popFragment();
        }
        return false;
    }
}
