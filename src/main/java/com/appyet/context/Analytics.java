// A plain stand-in for an analytics service: it only logs the screens shown.
package com.appyet.context;

import android.util.Log;

import app.core.config.Constants.AnalyticsScreen;

/**
 * Writes each screen shown to the log, and nothing else.
 */
public class Analytics {

    public void trackScreen(AnalyticsScreen screen) {
        Log.i("Analytics", "screen " + screen);
    }
}
