// Stand-in for AppLovin's AppLovinSdk (not served here): there is no mediation debugger to show.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static final AppLovinSdk instance = new AppLovinSdk();

    public static AppLovinSdk getInstance(Context context) {
        return instance;
    }

    public void showMediationDebugger() {
    }
}
