/*
 * A mutable record of one cached track's download and playback status, with a field-by-field copy.
 */
package com.dralerio.sholawathabib;

/**
 * One record of an audio cache index, keyed by the track's URI in AudioCacheMap. The state is
 * saved with the record, so a download still QUEUED or a track left PLAYING is seen again after a
 * restart.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** True once the file is downloaded into the cache directory. */
    public boolean cached;
    /** The file's name inside the cache directory, "" while none is chosen. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;
    /** Where playback of the track resumes, in milliseconds. */
    public int playbackPosition;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Returns a separate record with the same values, so changing the copy leaves the stored
     * record untouched. Every field is a primitive, an enum or a string.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        item.playbackPosition = playbackPosition;
        return item;
    }
}
