// Stand-in for the Twitter Kit SDK's DefaultLogger (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.core;

/** A logger with a minimum android.util.Log level; the stand-in logs nothing. */
public class DefaultLogger {
    public DefaultLogger(int logLevel) {
    }
}
