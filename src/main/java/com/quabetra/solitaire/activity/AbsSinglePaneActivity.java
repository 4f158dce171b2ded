/*
 * Base activity that adds one root fragment to the content view on first creation only, passing it
 * the intent's extras as arguments.
 */
package com.quabetra.solitaire.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Hosts the one fragment createRootFragment returns, with the intent's extras as its arguments.
 */
public abstract class AbsSinglePaneActivity extends AbsBaseActivity {

    protected abstract Fragment createRootFragment();

    @Override
    protected String getLogTag() {
        // Each subclass logs under its own simple class name.
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Fragment fragment = createRootFragment();
            // A null fragment leaves the screen empty; null extras give the fragment null
            // arguments.
            if (fragment != null) {
                fragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
            }
        }
    }
}
