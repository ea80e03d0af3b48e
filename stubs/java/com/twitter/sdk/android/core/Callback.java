// Stand-in for the Twitter Kit SDK's Callback (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.core;

/** Receives the outcome of a request, on the main thread. */
public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
