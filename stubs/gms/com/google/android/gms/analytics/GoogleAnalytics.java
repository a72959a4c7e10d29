// Stand-in for Google Analytics (a tracking service, not rebuilt): hands out trackers that drop every hit.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Ignores the ID, which the library binds to the tracker.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
