// Stand-in for the Twitter Kit SDK's TwitterAuthConfig (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.core;

/** The app's consumer key and secret; the stand-in API needs no auth, so neither is kept. */
public class TwitterAuthConfig {
    /**
     * Null key or secret is accepted here; the SDK's constructor throws IllegalArgumentException.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
