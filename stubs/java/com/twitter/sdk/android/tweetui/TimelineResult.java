// Stand-in for the Twitter Kit SDK's TimelineResult (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.tweetui;

import java.util.List;

/** The items of one timeline load, newest first. */
public class TimelineResult<T> {
    public final List<T> items;

    /**
     * The SDK's TimelineResult also carries a timelineCursor; this one holds only the items.
     */
    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
