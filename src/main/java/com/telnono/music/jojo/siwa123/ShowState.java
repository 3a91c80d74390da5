/*
 * Four int codes for when an interstitial's pending action runs. They are plain constants, so
 * callers compare them by value.
 */
package com.telnono.music.jojo.siwa123;

/** When an interstitial's pending action runs, relative to the ad (InterstitialHelperBase.getState). */
final class ShowState {

    static final int RUN_BEFORE_SHOW = 0;
    static final int RUN_AFTER_SHOW = 1;
    static final int RUN_ON_DISMISSED = 2;
    static final int RUN_ON_CLOSED = 3;

    private ShowState() {
    }
}
