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

        public boolean isReachable(Activity activity, String style) {
            String parentName = NavUtils.getParentActivityName(activity);
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            return parentName != null && Arrays.asList(names).contains(parentName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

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
     * Called when delayed loading of ads is enabled and the delay has elapsed. The base holds no
     * ad of its own.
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
     * Called with the toolbar's swatch colour and its text colour; -1 stands for none.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);
}
