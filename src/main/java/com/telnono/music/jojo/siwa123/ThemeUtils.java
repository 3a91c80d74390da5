/*
 * Static helpers that resolve theme attributes into colours, resource ids and themed contexts.
 * Each lookup returns 0 rather than throwing when the theme lacks the value.
 */
package com.telnono.music.jojo.siwa123;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a context's theme. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour of theme attribute attr, 0 if the theme does not set it. */
    static int getColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs is true, so attributes that point at other attributes or resources are
        // followed to their final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A literal colour comes back in data. Otherwise the value names a colour resource, such
        // as a colour state list, which getColor reads.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        try {
            return value.resourceId != 0 ? context.getColor(value.resourceId) : 0;
        } catch (Resources.NotFoundException e) {
            return 0;
        }
    }

    /** The resource (e.g. a style) that theme attribute attr points to, 0 if none. */
    static int getResourceId(final Context context, final int attr) {
        // The styled-attribute array must be recycled on every path, which is why it sits in a
        // finally.
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    static Context createThemedContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour (a colour state list gives its default colour). */
    static int getTextColor(final Context context) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * activeColor dimmed for an option that is off: its alpha scaled by the alpha of the theme's
     * secondary text colour (halved when the theme has none).
     */
    static int getInactiveColor(final Context context, final int activeColor) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        final int secondary;
        try {
            secondary = a.getColor(0, 0);
        } finally {
            a.recycle();
        }
        // For example, active 0xFF2196F3 with a secondary alpha of 0x8A gives 255*138/255 = 138,
        // so 0x8A2196F3. A secondary colour of 0 counts as none, and the factor 0x80 then roughly
        // halves the alpha.
        final int factor = secondary != 0 ? Color.alpha(secondary) : 0x80;
        final int alpha = Color.alpha(activeColor) * factor / 0xFF;
        // The mask keeps the RGB bits and the shifted alpha fills the top byte. Alpha is at most
        // 255, so the shift stays within 32 bits.
        return (activeColor & 0x00FFFFFF) | (alpha << 24);
    }
}
