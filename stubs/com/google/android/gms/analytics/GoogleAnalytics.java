package com.google.android.gms.analytics;

import android.content.Context;

/** Stand-in for Google Analytics (not served; no analytics service here): records nothing. */
public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    /**
     * The context is ignored.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }
}
