// Stand-in for the Twitter Kit SDK's DefaultLogger (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.core;

/** A logger with a minimum android.util.Log level (kept only). */
public class DefaultLogger {
    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }
}
