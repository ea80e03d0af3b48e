// Stand-in for the Twitter Kit SDK's Result (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.core;

/** The data of a successful request. */
public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
