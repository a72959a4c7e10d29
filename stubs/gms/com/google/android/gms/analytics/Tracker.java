// Stand-in for Google Analytics (a tracking service, not rebuilt): accepts hits and drops them.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    /**
     * The name is dropped, while the library keeps it for later hits.
     */
    public void setScreenName(String screenName) {}

    public void send(Map<String, String> hit) {}

    public void enableExceptionReporting(boolean enable) {}

    public void enableAdvertisingIdCollection(boolean enable) {}

    public void enableAutoActivityTracking(boolean enable) {}
}
