// Stand-in for the Twitter Kit SDK's TwitterException (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.core;

/** A failed request: HTTP error status, no connection or bad JSON. */
public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }

    public TwitterException(String message, Throwable cause) {
        super(message, cause);
    }
}
