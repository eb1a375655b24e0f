package com.solnorel.kicau25.id;

import android.os.Environment;

/**
 * Settings of the download cache.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * The downloaded files live on external storage, so the cache is usable only while it is mounted.
     */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloads left queued are resumed automatically.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
