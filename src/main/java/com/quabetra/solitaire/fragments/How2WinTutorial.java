/*
 * A Message whose title and text are fixed here. They are written into its arguments before
 * Message.onCreate runs.
 */
package com.quabetra.solitaire.fragments;

import android.os.Bundle;

/**
 * Shown the first time How to Win starts: a Message explaining the replay controls.
 */
public class How2WinTutorial extends Message {

    /**
     * The empty Bundle set here means onCreate always finds arguments to write into.
     */
    public How2WinTutorial() {
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Message.onCreate reads these arguments.
        getArguments().putString("title", "How to Win");
        getArguments().putString("message", "Watch this deal being won, move by move. Tap 1x, 2x or 3x "
                + "to set the speed, the play button to pause or go on, and cancel to return to your game.");
        super.onCreate(bundle);
    }
}
