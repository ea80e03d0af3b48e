// Stand-in for the Twitter Kit SDK's Result (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.core;

/** Tells of a successful request. */
public class Result<T> {
}
