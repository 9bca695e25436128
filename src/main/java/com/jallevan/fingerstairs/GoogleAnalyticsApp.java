/*
 * Hands out Google Analytics trackers, creating each one lazily on first request and caching it by
 * tracker name so later calls return the same instance.
 */
package com.jallevan.fingerstairs;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class GoogleAnalyticsApp extends Application {

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    public static int GENERAL_TRACKER = 0;
    HashMap<TrackerName,Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    public GoogleAnalyticsApp() {
        super();
    }

    public synchronized Tracker getTracker(TrackerName appTracker) {
        if (!mTrackers.containsKey(appTracker)) {
            // Every name is built from the same app_tracker XML config, so different names give
            // separate trackers with identical settings.
            Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);

            mTrackers.put(appTracker, tracker);

        }
        return mTrackers.get(appTracker);
    }
}
