/*
 * Answers connectivity questions from static code. init stores one context in a volatile field,
 * and both checks read it through activeNetworkInfo. That method yields null when there is no
 * context or no ConnectivityManager, which makes every check false.
 */
package com.telnono.music.jojo.siwa123;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from the platform ConnectivityManager. init gives it the application context (the
 * latest call wins, so a new Application, as each test's host has, replaces the old one); before
 * that every check answers false.
 */
public final class NetworkChecker {

    /** The application context; AudioCacheMap also derives its cache folder from it. */
    static volatile Context appContext;

    private NetworkChecker() {
    }

    public static void init(final Context context) {
        // A null context is ignored, and the previous one stays.
        if ( context != null ) {
            final Context application = context.getApplicationContext();
            // Falls back to the given context when it reports no application context.
            appContext = application != null ? application : context;
        }
    }

    public static boolean isNetworkAvailable() {
        final NetworkInfo info = activeNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi() {
        final NetworkInfo info = activeNetworkInfo();
        // Only a connected Wi-Fi network counts; a connected mobile network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetworkInfo() {
        final Context context = appContext;
        if ( context == null ) return null;
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
