package com.ixlerel.dev21732.app674041;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Arrays;

/**
 * Base of the player screens: sets the screen's content view, then its toolbar as action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent, as the manifest declares it, is one of the parent screens
     * the screen lists in getParentClassNamesArray.
     */
    public static class ParentChecker {

        /**
         * The activity must be an AndromoActivity, or the cast throws ClassCastException. The
         * answer is false when the manifest declares no parent, and full class names are compared.
         */
        public boolean isReachable(Activity activity, String style) {
            String parentName = NavUtils.getParentActivityName(activity);
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            return parentName != null && Arrays.asList(names).contains(parentName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup below, which finds nothing until the layout is set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        }
        // This is null when the toolbar is off and the theme gives no action bar, and the up arrow
        // then stays unset.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * With the toolbar set as action bar, the activity title is what the toolbar shows.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu) after it has inflated its own menu. The base has no
     * items to add, whatever the flag, and the menu is always shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    /**
     * A screen's hook for loading its ad after a delay. The base delays no ad, so it never calls
     * it.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout; called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * Class names of the screens that may be this screen's parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * A screen's hook for a toolbar swatch colour and its text colour (-1 for none). The base
     * makes no swatch, so it never calls it.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);
}
