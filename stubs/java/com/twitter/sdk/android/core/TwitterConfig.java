// Stand-in for the Twitter Kit SDK's TwitterConfig (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.core;

import android.content.Context;

/** Settings passed to Twitter.initialize; the stand-in keeps none of them. */
public class TwitterConfig {
    private TwitterConfig() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder logger(DefaultLogger logger) {
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig();
        }
    }
}
