/*
 * Keeps the running Application in a static field and writes each screen or event hit as one info
 * line under the "Analytics" tag. The tests read these lines back.
 */
package com.lanvivik.loterianavidad2014.utils;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the analytics service: Google's analytics SDK is not served, so each screen and
 * event hit is handed to android.util.Log under the tag "Analytics" instead of being sent.
 */
public class AnalyticsApplication extends Application {
    public static final String TAG = "Analytics";

    private static AnalyticsApplication instance;

    /**
     * Null until Application.onCreate has run.
     */
    public static AnalyticsApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void trackScreen(String screenName) {
        Log.i(TAG, "screen: " + screenName);
    }

    public void trackEvent(String category, String action, String label) {
        // The parts are joined by " / ", e.g. "event: Décimos / Comprobar décimo / Comprobando
        // décimo individual".
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }
}
