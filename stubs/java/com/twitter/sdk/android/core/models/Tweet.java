// Stand-in for the Twitter Kit SDK's Tweet model (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.core.models;

/** One tweet as sent by the API; createdAt is the server's string as is. */
public class Tweet {
    public final long id;
    public final String createdAt;
    public final String text;
    public final User user;

    public Tweet(long id, String createdAt, String text, User user) {
        this.id = id;
        this.createdAt = createdAt;
        this.text = text;
        this.user = user;
    }
}
