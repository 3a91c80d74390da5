/*
 * Gives every screen the same start-up: onCreate prepares NetworkChecker with the application
 * context, has the subclass set its layout, and then wires the toolbar. The toolbar step comes
 * last because the toolbar view is only found once the layout exists. Subclasses answer the
 * abstract hooks for their layout, analytics names and parent screens, and may override the
 * boolean hooks to change the defaults. ParentResolver reads getParentClassNamesArray to decide
 * whether a screen has a parent to go up to.
 */
package com.telnono.music.jojo.siwa123;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens. onCreate sets the content through the setContentView() hook and,
 * when the toolbar is enabled, makes the layout's toolbar the action bar, with the Up arrow when
 * a parent screen is reachable. Up finishes the screen.
 */
public abstract class AndromoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every screen creation, before the layout is set, so NetworkChecker.appContext
        // (read by AudioCacheMap.getCachePath) is available early.
        NetworkChecker.init(getApplicationContext());
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view skips the action-bar set-up without error, so
            // screens need not declare one.
            if (toolbar != null) {
                setActionBar(toolbar);
                final ActionBar actionBar = getActionBar();
                // The Up arrow appears only when a subclass overrides isParentReachable() to
                // return true; the base returns false, so screens show no arrow by default.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /** Sets the screen's layout. Called once from onCreate, before the toolbar is looked up. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Names of the screens above this one (simple names are in the app's package). */
    public abstract String[] getParentClassNamesArray();

    /** True when the screen colours its window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when a toolbar colour and its text colour are known; -1 means no swatch colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchColorTextPrimary) {
    }

    /**
     * Sets the activity title and, when an action bar exists, its title as well, so both show the
     * same resource.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu. addDefaultMenu asks for the base's own items; the
     * base has none. Returns true so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultMenu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow's item id. Finishing returns to whatever screen is
        // below in the back stack, which need not be a class named by getParentClassNamesArray.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The object to keep across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Final so that subclasses keep state through onRetainCustomNonConfigurationInstance instead.
     * The framework hands the returned object back through getLastNonConfigurationInstance.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Tells whether a screen has a parent to go up to: a class named by its
     * getParentClassNamesArray() that is not the screen itself and exists as an Activity.
     */
    public static class ParentResolver {

        /**
         * Returns true at the first usable name. Returns false for a non-AndromoActivity, for a
         * null array, and when every name is empty, is the screen itself, cannot be loaded or is
         * not an Activity.
         */
        public boolean isReachable(final Activity activity, final String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            final String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (final String name : names) {
                if (name == null || name.length() == 0) {
                    continue;
                }
                // A name without a dot is taken as a simple name in the app's package, so "Audio1"
                // becomes getPackageName() + ".Audio1". A dotted name is used as it stands.
                final String className = name.indexOf('.') < 0
                        ? activity.getPackageName() + "." + name : name;
                // Skips self-references, so a screen that lists itself does not count as having a
                // parent.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // Loaded with initialize set to false, so the check runs none of the parent
                    // class's static initializers.
                    final Class<?> parent = Class.forName(className, false, activity.getClassLoader());
                    if (Activity.class.isAssignableFrom(parent)) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }
}
