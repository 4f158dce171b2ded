package com.quabetra.solitaire.helper;

import com.quabetra.solitaire.server.HttpRequestListener;
import com.quabetra.solitaire.server.ServerBase;

/**
 * Implements both callbacks as no-ops so that callers override only the one they need.
 */
public class SimpleHttpListener implements HttpRequestListener {

    @Override
    public void onStarted(ServerBase request) {
        // override to receive callback
    }

    @Override
    public void onResponse(ServerBase request, int code) {
        // override to receive callback
    }
}
