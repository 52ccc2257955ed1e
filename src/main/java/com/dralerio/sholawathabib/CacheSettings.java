/*
 * Answers whether the audio cache may be used, and every answer comes from a single check that
 * external storage is mounted.
 */
package com.dralerio.sholawathabib;

import android.os.Environment;

/**
 * Whether the audio cache can be used now. The cached files live on the external storage (see
 * AudioCacheMap.getDirectory), so everything rests on that storage being mounted.
 */
public final class CacheSettings {

    private CacheSettings()
    {
    }

    public static boolean isStorageAvailable()
    {
        // Example: MEDIA_MOUNTED_READ_ONLY or MEDIA_UNMOUNTED both give false, so a read-only card
        // disables downloads as well.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A download needs somewhere to write the file to. */
    public static boolean isDownloadAllowed()
    {
        return isStorageAvailable();
    }

    public static boolean isCacheAvailable()
    {
        return isStorageAvailable() && isDownloadAllowed();
    }
}
