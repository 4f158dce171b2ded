/*
 * Shared base of the app's activities. Each resume reapplies the status bar setting, and the
 * helpers report display sizes and pop the fragment back stack.
 */
package com.quabetra.solitaire.activity;

import android.graphics.Point;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quabetra.solitaire.data.Preferences;

/**
 * Base of the app's full-screen activities: log tag, display size, back stack and system bars.
 */
public abstract class AbsBaseActivity extends AppCompatActivity {

    protected abstract String getLogTag();

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, so a change to the setting made on another screen shows on
        // return.
        updateNavigation(Preferences.isStatusBar());
    }

    /**
     * Returns false when the back stack is empty.
     */
    public boolean popFragment() {
        // Runs the pop at once, so the caller knows right away whether anything was left to pop.
        return getSupportFragmentManager().popBackStackImmediate();
    }

    public int getDisplayHeight() {
        Point size = new Point();
        // getSize leaves out system decorations such as the navigation bar, while getRealSize
        // below measures the whole display.
        getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }

    public int getRealWidth() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);
        return size.x;
    }

    /**
     * Shows the system bars when statusBar is true; otherwise hides them in sticky immersive mode.
     */
    public void updateNavigation(boolean statusBar) {
        // The LAYOUT flags keep the content at full size, so it does not jump when the user swipes
        // the bars back in.
        getWindow().getDecorView().setSystemUiVisibility(statusBar ? View.SYSTEM_UI_FLAG_VISIBLE :
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
