package com.solnorel.kicau25.id;

import android.content.Context;

/**
 * The name the screens share when no track text exists: by default the app's label.
 */
public class StationNames {
    /**
     * The string resource id of the app's label (0 when the label is not a resource).
     */
    public static int getDefaultIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int id) {
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
