// Stand-in for the Twitter Kit SDK's UserTimeline (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

/** A user's tweets, newest first; maxItemsPerRequest is sent as count. */
public class UserTimeline implements Timeline<Tweet> {
    private final String screenName;
    private final int maxItemsPerRequest;

    private UserTimeline(String screenName, int maxItemsPerRequest) {
        this.screenName = screenName;
        this.maxItemsPerRequest = maxItemsPerRequest;
    }

    /**
     * Fetches one page synchronously with no position. Twitter Kit's Timeline instead pages
     * through next and previous, and hands results to a callback.
     */
    @Override
    public TimelineResult<Tweet> fetch() throws TwitterException {
        return new TimelineResult<Tweet>(TimelineHttp.getTweets("/1.1/statuses/user_timeline.json?screen_name="
                + TimelineHttp.encode(screenName) + "&count=" + maxItemsPerRequest));
    }

    public static class Builder {
        private String screenName;
        private int maxItemsPerRequest = 30;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder maxItemsPerRequest(int maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public UserTimeline build() {
            if (screenName == null) {
                throw new IllegalStateException("screen name must be set");
            }
            return new UserTimeline(screenName, maxItemsPerRequest);
        }
    }
}
