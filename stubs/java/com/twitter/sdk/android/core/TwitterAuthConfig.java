// Stand-in for the Twitter Kit SDK's TwitterAuthConfig (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.core;

/** The app's consumer key and secret (kept only; the stand-in API needs no auth). */
public class TwitterAuthConfig {
    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
