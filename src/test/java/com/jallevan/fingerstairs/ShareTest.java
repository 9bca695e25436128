/*
 * Tests each share button on the result of a game played before every test. They check the saved
 * PNG, the chooser's send intent, the Instagram fallback chain and VK's login-then-share order.
 */
package com.jallevan.fingerstairs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.vk.sdk.VKServiceActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ShareTest extends AppTest {

    @Before
    public void finishAGame() {
        playGame();
    }

    @Test
    public void saveWritesThePictureAsPng() {
        // One save gives one file in the pictures folder, and it decodes to the shared bitmap's
        // size.
        activity.findViewById(R.id.save).performClick();
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        Bitmap saved = BitmapFactory.decodeFile(pictures[0].getPath());
        assertEquals(activity.bitmap_share.getWidth(), saved.getWidth());
        assertEquals(activity.bitmap_share.getHeight(), saved.getHeight());
    }

    @Test
    public void shareSendsPictureAndTextThroughTheChooser() {
        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT; its stream is a file Uri whose
        // path decodes to the picture.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.bitmap_share.getWidth(), BitmapFactory.decodeFile(picture.getPath()).getWidth());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + activity.getString(R.string.share_link)));
    }

    @Test
    public void instagramOrItsStorePage() {
        activity.findViewById(R.id.in).performClick();
        // Activities aren't checked yet, so the Instagram intent starts as it is.
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getPackage());
        String web = "http://play.google.com/store/apps/details?id=com.instagram.android";
        // Now the Instagram and market intents find no activity, so the click falls through to the
        // web store page.
        onlyHandled(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
        activity.findViewById(R.id.in).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void vkLogsInFirstAndSharesOnlyOnceLoggedIn() {
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            activity.findViewById(R.id.vk).performClick();
            // While the user is not logged in, the vk tap starts VK's login activity for a result,
            // which is then fed back as cancelled or OK.
            Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(VKServiceActivity.class.getName(), login.getComponent().getClassName());
            shadowOf(activity).receiveResult(login, result, null);
            idle(0);
            // The share dialog appears only for OK; a cancelled login leaves the user logged out,
            // so the next pass logs in again.
            assertEquals(result == Activity.RESULT_OK,
                    activity.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG") != null);
        }
    }
}
