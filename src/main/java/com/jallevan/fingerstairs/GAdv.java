/*
 * Shows an interstitial ad on request: the constructor starts loading one, and showAD posts a
 * delayed check that shows the ad only if it is loaded.
 */
package com.jallevan.fingerstairs;

import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class GAdv {

    private InterstitialAd interstitial;

    public GAdv(MainActivity activity) {
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(activity.getString(R.string.interstitial_id));
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    public void showAD(int delay) {
        adHdl.postDelayed(adShower, delay);
    }

    final Handler adHdl = new Handler();
    final Runnable adShower = new Runnable() {
        public void run() {
            if (interstitial.isLoaded()) {
                interstitial.show();
                // Reloads after each show, so a later showAD finds an ad ready.
                interstitial.loadAd(new AdRequest.Builder().build());
            }
        }
    };
}
