// Stand-in for the Twitter Kit SDK's Twitter (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.core;

/** Takes the configuration given at start-up; the stand-in needs none of it. May be called again. */
public class Twitter {
    private Twitter() {
    }

    public static void initialize(TwitterConfig twitterConfig) {
    }
}
