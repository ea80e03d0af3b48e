// Stand-in for the Twitter Kit SDK's User model (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.core.models;

/** The author of a tweet. */
public class User {
    public final String name;
    public final String screenName;

    public User(String name, String screenName) {
        this.name = name;
        this.screenName = screenName;
    }
}
