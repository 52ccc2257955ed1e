/*
 * Declares how a client picks the cache index and the listener that maps report record changes
 * through.
 */
package com.dralerio.sholawathabib;

/**
 * What the audio cache offers its clients. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    interface StatusListener {
        /**
         * AudioCacheMap calls this, under its lock, whenever a record's state, cached flag or
         * playback position changes.
         */
        void onStatusChanged(String audioPath, CacheItem.CacheState state);
    }

    /** Makes fileName, a file in the app's private files directory, the current cache index. */
    void selectFile(String fileName);
}
