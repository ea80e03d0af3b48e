// Stand-in for the Twitter Kit SDK's Twitter (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.core;

/** Keeps the configuration given at start-up; may be called again. */
public class Twitter {
    private static volatile TwitterConfig config;

    private Twitter() {
    }

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}
