/*
 * Small stand-in, written from this app's callers only, for the support library's class named
 * android.support.v4.view.g: expands and collapses a menu item's action view (the screen's
 * refresh item shows its spinner as its action view).
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
