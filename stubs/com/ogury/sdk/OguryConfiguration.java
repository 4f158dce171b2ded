// Stand-in for Ogury's OguryConfiguration (not served here).
package com.ogury.sdk;

import android.content.Context;

public class OguryConfiguration {
    public static class Builder {
        /**
         * The context and asset key are ignored and build() returns an empty configuration, while
         * the library's builder keeps the asset key for Ogury.start.
         */
        public Builder(Context context, String assetKey) {
        }

        public OguryConfiguration build() {
            return new OguryConfiguration();
        }
    }
}
