package com.jallevan.fingerstairs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import stats.StatServer;

/** Starts the stats-server stand-in on port 80 (stats.example is this machine) and the game from its manifest. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    StatServer server;
    MainActivity activity;

    @Before
    public void startGame() throws Exception {
        server = new StatServer(80);
        // SendStat's tasks run in turn on the main looper, so a test sees each answer once idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int adsShown() {
        return (int) ShadowLog.getLogsForTag("InterstitialAd").stream().filter(l -> l.msg.startsWith("shown")).count();
    }

    /** Only this intent finds an activity, as on a device with a browser and no store app. */
    static void onlyHandled(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, browser);
    }

    /** Starts a game, climbs a few stairs and waits out the 3 s idle that ends it. */
    void playGame() {
        activity.findViewById(R.id.button1_start).performClick();
        idle(400);
        ((ListView) activity.findViewById(R.id.tracklist)).smoothScrollBy(3000, 300);
        // The fling ends, 3 s of idle pass, then the result fades in.
        idle(500 + 3000 + 400);
    }
}
