// Stand-in for Ogury's SDK entry point (not served here): starting does nothing.
package com.ogury.sdk;

public class Ogury {
    /**
     * Empty here, whereas the library's Ogury.start initializes the Ogury SDK with the given
     * configuration.
     */
    public static void start(OguryConfiguration configuration) {
    }
}
