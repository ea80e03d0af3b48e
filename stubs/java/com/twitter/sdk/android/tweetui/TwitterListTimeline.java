// Stand-in for the Twitter Kit SDK's TwitterListTimeline (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

/** The tweets of a list, named by slug and owner screen name, newest first. */
public class TwitterListTimeline implements Timeline<Tweet> {
    private final String slug;
    private final String ownerScreenName;

    private TwitterListTimeline(String slug, String ownerScreenName) {
        this.slug = slug;
        this.ownerScreenName = ownerScreenName;
    }

    @Override
    public TimelineResult<Tweet> fetch() throws TwitterException {
        return new TimelineResult<Tweet>(TimelineHttp.getTweets("/1.1/lists/statuses.json?slug=" + TimelineHttp.encode(slug)
                + "&owner_screen_name=" + TimelineHttp.encode(ownerScreenName)));
    }

    public static class Builder {
        private String slug;
        private String ownerScreenName;

        public Builder slugWithOwnerScreenName(String slug, String ownerScreenName) {
            this.slug = slug;
            this.ownerScreenName = ownerScreenName;
            return this;
        }

        public TwitterListTimeline build() {
            // Only a slug and owner pair is accepted here, whereas Twitter Kit's builder also
            // takes a numeric list id instead.
            if (slug == null || ownerScreenName == null) {
                throw new IllegalStateException("slug and owner screen name must be set");
            }
            return new TwitterListTimeline(slug, ownerScreenName);
        }
    }
}
