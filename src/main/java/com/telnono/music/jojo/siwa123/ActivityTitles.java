/*
 * Looks up a screen's title at run time by building a string resource name from the class name at
 * a given position, so titles need no per-screen code.
 */
package com.telnono.music.jojo.siwa123;

import android.content.Context;
import android.content.res.Resources;

/**
 * Screen titles by position in activity_000_classes. Each listed class name, for example
 * "Audio257299", has its title in the string resource "Audio257299_activity_title".
 */
public class ActivityTitles {

    /** "" when the index is off the list or the screen has no title resource. */
    public static String getTitle(final Context context, final int index) {
        final Resources resources = context.getResources();
        final String[] classes = resources.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        // getIdentifier returns 0 when no resource has that name, and the next line turns that
        // into the empty title.
        final int id = resources.getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());
        return id != 0 ? resources.getString(id) : "";
    }
}
