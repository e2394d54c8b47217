package com.ixlerel.dev21732.app674041;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {

    /**
     * The resource a theme attribute points to, such as the style behind R.attr.toolbar_theme, or 0
     * when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed. resourceId is 0 when the attribute holds a plain value, such as
        // a literal colour, rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The colour the theme gives its controls in their normal state.
     */
    public static int getControlColor(Context context) {
        return getColor(context, R.attr.colorControlNormal, Color.BLACK);
    }

    /**
     * The theme's secondary text colour, for controls whose mode is off; activeColor when the
     * theme has none.
     */
    public static int getInactiveColor(Context context, int activeColor) {
        return getColor(context, android.R.attr.textColorSecondary, activeColor);
    }

    public static int resolveColor(Context context, int attr) {
        // 0 is fully transparent, which is what an unset attribute gives.
        return getColor(context, attr, 0);
    }

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise from SMALL to XLARGE, so this is true for LARGE and XLARGE. It
        // is false for UNDEFINED.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width of the screen space available to the app, in dp.
     */
    public static int getAvailableWidth(Context context) {
        // This changes with orientation and window size, and it is 0 when undefined.
        return context.getResources().getConfiguration().screenWidthDp;
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // Index 0 is attr. For a colour state list, the list's default colour is returned.
        int color = a.getColor(0, defaultColor);
        // The array must not be read after recycle.
        a.recycle();
        return color;
    }
}
