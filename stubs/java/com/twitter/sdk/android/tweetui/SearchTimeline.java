// Stand-in for the Twitter Kit SDK's SearchTimeline (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

/** Tweets whose text contains the query, newest first. */
public class SearchTimeline implements Timeline<Tweet> {
    private final String query;

    private SearchTimeline(String query) {
        this.query = query;
    }

    @Override
    public TimelineResult<Tweet> fetch() throws TwitterException {
        // The query is sent as given; the SDK's SearchTimeline adds -filter:retweets to it.
        return new TimelineResult<Tweet>(TimelineHttp.getTweets("/1.1/search/tweets.json?q=" + TimelineHttp.encode(query)));
    }

    public static class Builder {
        private String query;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            if (query == null) {
                throw new IllegalStateException("query must be set");
            }
            return new SearchTimeline(query);
        }
    }
}
