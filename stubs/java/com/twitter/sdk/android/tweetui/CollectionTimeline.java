// Stand-in for the Twitter Kit SDK's CollectionTimeline (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

/** The tweets of a collection, newest first. */
public class CollectionTimeline implements Timeline<Tweet> {
    private final long id;

    private CollectionTimeline(long id) {
        this.id = id;
    }

    @Override
    public TimelineResult<Tweet> fetch() throws TwitterException {
        return new TimelineResult<Tweet>(TimelineHttp.getTweets("/1.1/collections/entries.json?id=" + id));
    }

    public static class Builder {
        private Long id;

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public CollectionTimeline build() {
            if (id == null) {
                throw new IllegalStateException("collection id must be set");
            }
            return new CollectionTimeline(id);
        }
    }
}
