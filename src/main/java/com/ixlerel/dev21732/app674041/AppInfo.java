package com.ixlerel.dev21732.app674041;

import android.content.Context;

public class AppInfo {

    /**
     * The string resource the manifest names the application with.
     */
    public static int resolveNameId(Context context) {
        // This is 0 when the manifest label is plain text rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
