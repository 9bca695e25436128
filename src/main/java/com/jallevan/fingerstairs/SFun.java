/*
 * Constructing it sends one screen-view hit named MainActivity through the application's app
 * tracker; it keeps no state.
 */
package com.jallevan.fingerstairs;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SFun {

    public SFun(MainActivity activity) {
        Tracker tracker = ((GoogleAnalyticsApp) activity.getApplication())
                .getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
        tracker.setScreenName("MainActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
