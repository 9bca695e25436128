/*
 * Carries out the result screen's share actions on a picture and its text. shareButtons picks the
 * action by a type string: save writes a PNG to the public pictures folder, share and in send the
 * picture with an ACTION_SEND intent, and vk keeps the picture and text in fields. If the user is
 * already logged in to VK, the share runs at once; if not, a VK login starts, and when its result
 * is passed to activityResultVK the share follows.
 */
package com.jallevan.fingerstairs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Share {

    private static final String TAG = "Share";
    private static final String INSTAGRAM = "com.instagram.android";

    private MainActivity activity;
    // What the vk button asked to share, kept while VK's login runs.
    private Bitmap vkBitmap;
    private String vkText;

    public Share(MainActivity activity) {
        this.activity = activity;
        VKSdk.customInitialize(activity, activity.getResources().getInteger(R.integer.com_vk_sdk_AppId), null);
    }

    /**
     * Any type other than the four strings does nothing, and a failed save shows no toast.
     */
    public void shareButtons(Bitmap bitmap, String type, String text) {
        if (type.equals("save")) {
            if (savePicture(bitmap) != null) {
                Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT).show();
            }
        } else if (type.equals("share")) {
            activity.startActivity(Intent.createChooser(sendIntent(bitmap, text), activity.getString(R.string.share)));
        } else if (type.equals("in")) {
            // Falls back in order: the Instagram app, then its store page in a market app, then
            // the same page on the web. Each step runs only if the one before found no activity.
            try {
                activity.startActivity(sendIntent(bitmap, text).setPackage(INSTAGRAM));
            } catch (ActivityNotFoundException anfe) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + INSTAGRAM)));
                } catch (ActivityNotFoundException anfe2) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + INSTAGRAM)));
                }
            }
        } else if (type.equals("vk")) {
            // Kept before login because the share runs later from activityResultVK, which receives
            // no picture or text.
            vkBitmap = bitmap;
            vkText = text;
            if (VKSdk.isLoggedIn()) {
                shareVK();
            } else {
                VKSdk.login(activity, VKScope.WALL, VKScope.PHOTOS);
            }
        }
    }

    private Intent sendIntent(Bitmap bitmap, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        // Each share writes a new PNG to the pictures folder, and that file's Uri is the stream.
        intent.putExtra(Intent.EXTRA_STREAM, savePicture(bitmap));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    // The picture as a PNG in the device's pictures; null when it can't be written.
    private Uri savePicture(Bitmap bitmap) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates the folder if it is absent; if it still can't be written, opening the stream
        // throws and null is returned.
        dir.mkdirs();
        File file = new File(dir, "fingerstairs_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return Uri.fromFile(file);
        } catch (IOException e) {
            Log.e(TAG, "save: " + e.getMessage());
            return null;
        }
    }

    private void shareVK() {
        new VKShareDialogBuilder()
                .setText(vkText)
                .setAttachmentImages(new VKUploadImage[]{new VKUploadImage(vkBitmap, VKImageParameters.pngImage())})
                .setAttachmentLink(activity.getString(R.string.app_name), activity.getString(R.string.share_link))
                .show(activity.getSupportFragmentManager(), "VK_SHARE_DIALOG");
    }

    public void resumeVK() {
        VKSdk.wakeUpSession(activity);
    }

    // VK SDK 1.6.9 needs nothing when the activity pauses or ends.
    public void pauseVK() {
    }

    public void destroyVK() {
    }

    public void activityResultVK(int requestCode, int resultCode, Intent data) {
        // Only a login that yields a token leads to the share. A cancelled or failed login shows
        // no dialog, and the next vk tap starts login again.
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                shareVK();
            }

            @Override
            public void onError(VKError error) {
            }
        });
    }
}
