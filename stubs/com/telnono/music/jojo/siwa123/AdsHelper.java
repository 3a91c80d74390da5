/*
 * Small stand-in for the app's ad service, written from this app's callers only. It shows no ad:
 * the banner layout stays empty and the calls do nothing.
 */
package com.telnono.music.jojo.siwa123;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Static-only holder whose private constructor keeps callers from creating instances.
 */
final class AdsHelper {

    private AdsHelper() {
    }

    /** Would load a banner into adLayout. */
    static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Would resume ads when the screen comes back from the background. */
    static void resumeAds() {
    }

    /** Would note that an interstitial has finished. */
    static void onInterstitialFinished() {
    }
}
