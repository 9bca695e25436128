/*
 * Robolectric tests that drive the game through its views after the base class's setup. They check
 * the start-up layout and analytics, the menu fade that blocks taps, play and the result card, and
 * the plural word rule reached by reflection. They also cover the three ways back to the menu and
 * the order of ads and promotions across games.
 */
package com.jallevan.fingerstairs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

public class GameTest extends AppTest {

    @Test
    public void startsFromTheManifestCentredAndSized() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GoogleAnalyticsApp);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ListView list = (ListView) activity.findViewById(R.id.tracklist);
        TrackAdapter adapter = (TrackAdapter) list.getAdapter();
        assertEquals(adapter.middleInt(), list.getFirstVisiblePosition());
        View start = activity.findViewById(R.id.button1_start);
        // The start button is 0.4 of the screen height wide and 0.4 of that width tall; on an 800
        // px screen that is 320 by 128.
        int shh = activity.getResources().getDisplayMetrics().heightPixels;
        // button11 is 200x80
        assertEquals((int) (shh * 0.4), start.getWidth());
        assertEquals((int) (shh * 0.4 * 0.4f), start.getHeight());
        // The 300 ms fades end within 400 ms, so the loading cover is INVISIBLE by then.
        idle(400);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
        // Exactly one screen-view hit is logged, and the hit map's text form is {&t=screenview}.
        assertEquals(1, ShadowLog.getLogsForTag("Tracker").size());
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("MainActivity {&t=screenview}"));
    }

    @Test
    public void startHidesTheMenuAndIgnoresTapsUntilTheFadeEnds() {
        // The more tap comes while the menu is still fading, so no activity starts; after the fade
        // the same tap opens the market search.
        activity.findViewById(R.id.button1_start).performClick();
        activity.findViewById(R.id.button2_more).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(400);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topbar).getVisibility());
        assertEquals("0", ((TextView) activity.findViewById(R.id.digits)).getText().toString());
        activity.findViewById(R.id.button2_more).performClick();
        assertEquals("market://search?q=pub:Sample+Studio", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreGamesFallsBackToTheWebStore() {
        // onlyHandled leaves the web search page as the only resolvable intent, so the market
        // intent finds no activity and more falls back to the web.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio"));
        onlyHandled(web);
        activity.findViewById(R.id.button2_more).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void climbingCountsStairsAndIdleFinishesWithTheResult() throws Exception {
        playGame();
        int count = Integer.parseInt(((TextView) activity.findViewById(R.id.digits)).getText().toString());
        assertTrue(count > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inner).getVisibility());
        int form = plural(count);
        // plural picks step1, step2 or step3; for example, 21 stairs gives form 1 and so step1.
        String word = activity.getString(form == 1 ? R.string.step1 : form == 2 ? R.string.step2 : R.string.step3);
        assertEquals(activity.getString(R.string.run, count) + " " + word,
                ((TextView) activity.findViewById(R.id.share_text)).getText().toString());
        View card = activity.findViewById(R.id.share_inner);
        assertEquals(card.getWidth(), activity.bitmap_share.getWidth());
        assertEquals(card.getHeight(), activity.bitmap_share.getHeight());
    }

    // MainActivity's own plural rule: 1 (one), 2 (few) or 5 (many).
    private int plural(int count) throws Exception {
        // plurals is private, so it is called by reflection and its boxed result is unboxed.
        Method plurals = MainActivity.class.getDeclaredMethod("plurals", int.class);
        plurals.setAccessible(true);
        return (Integer) plurals.invoke(activity, count);
    }

    @Test
    public void pluralFormFollowsTheCount() throws Exception {
        // Each pair is a count and its form; 11, 12, 14 and 112 give 5 even though their last
        // digits alone would give 1 or 2.
        int[][] cases = {{1, 1}, {21, 1}, {2, 2}, {4, 2}, {22, 2}, {5, 5}, {11, 5}, {12, 5}, {14, 5}, {20, 5}, {25, 5}, {112, 5}};
        for (int[] c : cases) {
            assertEquals("count " + c[0], c[1], plural(c[0]));
        }
    }

    @Test
    public void repeatBackAndBackKeyReturnToTheMenu() {
        // Ways 0, 1 and 2 are the repeat button, the back button and the back key, and each starts
        // from a freshly finished game.
        for (int way = 0; way < 3; way++) {
            playGame();
            if (way == 0) activity.findViewById(R.id.repeat).performClick();
            if (way == 1) activity.findViewById(R.id.back).performClick();
            if (way == 2) activity.onBackPressed();
            idle(400);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
            // Alpha 1 shows that the menu's fade-in has ended, not just begun.
            assertEquals(1f, activity.findViewById(R.id.menu).getAlpha(), 0);
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.inner).getVisibility());
            // A new layout of the list shows the count, which is 0 again.
            activity.findViewById(R.id.tracklist).requestLayout();
            idle(0);
            assertEquals("0", ((TextView) activity.findViewById(R.id.digits)).getText().toString());
        }
        // Back pressed on the menu, with no game or result showing, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsFollowTheGamesParity() {
        // Finishes of games 1 and 3 show GAdv's ad, game 2's the promotion, repeats after even games GAdv's.
        int[] adsAfterFinish = {1, 1, 3, 3};
        // The counts are cumulative: game 4's finish adds nothing (3 ads, 1 dialog), and its
        // repeat adds one ad, for 4.
        int[] promotionsAfterFinish = {0, 1, 1, 1};
        int[] adsAfterRepeat = {1, 2, 3, 4};
        for (int game = 0; game < 4; game++) {
            playGame();
            // idle(1800) after a finish and idle(700) after a repeat give any delayed show time to
            // run before counting.
            idle(1800);
            assertEquals("game " + (game + 1), adsAfterFinish[game], adsShown());
            assertEquals("game " + (game + 1), promotionsAfterFinish[game], ShadowDialog.getShownDialogs().size());
            activity.findViewById(R.id.repeat).performClick();
            idle(700);
            assertEquals("game " + (game + 1), adsAfterRepeat[game], adsShown());
        }
    }
}
