// Stand-in for the Twitter Kit SDK's Timeline (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.TwitterException;

/** A source of items. fetch() blocks on the network: call it off the main thread. */
public interface Timeline<T> {

    TimelineResult<T> fetch() throws TwitterException;
}
