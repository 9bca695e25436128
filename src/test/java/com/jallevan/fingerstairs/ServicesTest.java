/*
 * Tests the services against the StatServer started in the base class. They cover the promotion
 * dialogs and the stat form each answer posts, debug mode with an empty promotion, the
 * interstitial's delay and reload, and tracker caching.
 */
package com.jallevan.fingerstairs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.Locale;

public class ServicesTest extends AppTest {

    private final String lang = Locale.getDefault().getLanguage();
    /**
     * The tip.php request the app is expected to send, carrying the JVM's default language.
     */
    private final String tip = "/tip.php?lang=" + lang + "&package=com.jallevan.fingerstairs";

    @Test
    public void promotionAnswersArePostedAndTheNextOneIsRequested() {
        // At start-up the app asks tip.php for a promotion, then fetches its image.
        assertEquals(tip, server.seen.get(0));
        assertEquals("/promo.png", server.seen.get(1));
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            server.seen.clear();
            // Each answer is checked on a fresh dialog from showAD(0); seen is cleared so that its
            // first entry is the answer's post.
            activity.WAStat.showAD(0);
            idle(0);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            TextView text = (TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
            assertEquals("Попробуй нашу новую игру!", text.getText().toString());
            assertEquals(button == AlertDialog.BUTTON_POSITIVE ? "Да" : "Нет", dialog.getButton(button).getText().toString());
            dialog.getButton(button).performClick();
            idle(0);
            String answer = button == AlertDialog.BUTTON_POSITIVE ? "click_yes" : "click_no";
            // The answer posts a form with the promotion id and the show and click flags, and then
            // the next promotion is requested.
            assertEquals("/stat.php id=7&show=1&" + answer + "=1&locale=" + lang, server.seen.get(0));
            assertEquals(tip, server.seen.get(1));
            assertFalse(dialog.isShowing());
        }
        // Only the yes answer started an activity: the promoted package's store page.
        assertEquals("market://details?id=com.example.promoted", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void emptyPromotionShowsNoDialogAndDebugPostsNothing() throws Exception {
        server.promotions = Files.createTempFile("promo", ".json");
        Files.writeString(server.promotions, "[{\"id\": \"8\", \"text\": \"\", \"link\": \"\", \"image\": \"\","
                + " \"button_yes\": \"\", \"button_no\": \"\", \"pkg\": \"\"}]");
        // With debug on, the no answer posts nothing to stat.php but still requests the next tip.
        activity.WAStat.setDebug(true);
        activity.WAStat.showAD(0);
        idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(server.seen.stream().anyMatch(request -> request.startsWith("/stat.php")));
        assertEquals(tip, server.seen.get(server.seen.size() - 1));
        activity.WAStat.showAD(0);
        idle(0);
        // Two showAD calls add up to one dialog: the first shows the promotion loaded at start-up,
        // and the empty one fetched after it shows none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void interstitialShowsAfterItsDelayAndAgainOnceReloaded() {
        activity.adV.showAD(600);
        // Nothing shows at 599 ms; the post fires exactly at the 600 ms delay.
        idle(599);
        assertEquals(0, adsShown());
        idle(1);
        assertEquals(1, adsShown());
        // A second show works because each show is followed by a reload.
        activity.adV.showAD(600);
        idle(600);
        assertEquals(2, adsShown());
    }

    @Test
    public void oneTrackerPerName() {
        GoogleAnalyticsApp app = (GoogleAnalyticsApp) activity.getApplication();
        assertSame(app.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER), app.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER));
        assertNotSame(app.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER), app.getTracker(GoogleAnalyticsApp.TrackerName.GLOBAL_TRACKER));
    }
}
