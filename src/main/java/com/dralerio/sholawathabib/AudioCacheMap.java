/*
 * Holds the per-track records behind the audio cache. Writers go through item(), which creates a
 * record on first use and evicts in insertion order. Readers get copies or defaults, so asking
 * about a missing URI never creates a record. Changes to state, cached flag and playback position
 * go to statusListener, and evictions of cached records go to deleteCallback. Both are called
 * while the map's lock is held.
 */
package com.dralerio.sholawathabib;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One audio cache index: a record per track URI, oldest first. When a new record takes the map
 * over its capacity, the oldest record is dropped and its cached file deleted. The methods are
 * synchronized, because the workers and background tasks use a map while the main thread does.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String audioPath, String filePath, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set by the owner after construction; while it is null, no one hears of changes.
     */
    public AudioCacheApi.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    /**
     * The largest number of records kept.
     */
    private final int capacity;
    /**
     * Kept in insertion order: a get never moves a record, so oldest means first created, not
     * least recently used.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback)
    {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** The record of uri, created when missing. */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            // Example: with capacity 2 and records A and B, asking for C adds it, the size becomes
            // 3, and A, the first key, is removed; if A was cached, its file in getDirectory() is
            // deleted. With capacity 0, as in EMPTY, the new record is itself the oldest and is
            // removed at once, so writes through the returned record are not kept.
            if (items.size() > capacity) {
                String oldest = items.keySet().iterator().next();
                CacheItem old = items.remove(oldest);
                if (old.cached) {
                    String path = getDirectory() + File.separator + old.fileName;
                    boolean result = new File(path).delete();
                    // The callback gets the evicted URI, the full path and whether File.delete
                    // succeeded; an uncached record is dropped with no callback.
                    if (deleteCallback != null)
                        deleteCallback.onDelete(oldest, path, result);
                }
            }
        }
        return item;
    }

    private void changed(String uri, CacheItem item)
    {
        if (statusListener != null)
            statusListener.onStatusChanged(uri, item.state);
    }

    /** Copies the records of other into this map; other's record wins where both have one. */
    public void merge(AudioCacheMap other)
    {
        // other's records are copied under other's lock first and added under this lock
        // afterwards, so the two locks are never held together. A key already present keeps its
        // place in the order; new keys go to the end.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                copies.put(e.getKey(), e.getValue().copy());
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /**
     * The full path of uri's cached file. Given a name that is not a URI in the map, such as a
     * record's fileName, it is the path of that name in the cache directory.
     */
    public synchronized String getFilePath(String uri)
    {
        CacheItem item = items.get(uri);
        // Example: a URI whose record has the fileName ab_x.mp3 gives the cache directory, a
        // separator and ab_x.mp3.
        return getDirectory() + File.separator + (item != null ? item.fileName : uri);
    }

    public synchronized String getFileName(String uri)
    {
        CacheItem item = items.get(uri);
        // Gives an empty string when uri has no record, and does not create one.
        return item != null ? item.fileName : "";
    }

    public synchronized void setFileName(String uri, String name)
    {
        // Creates the record if it is missing, which can evict the oldest record.
        item(uri).fileName = name;
    }

    /** A name for uri's file, safe on any file system, made unique by the hash of the URI. */
    public String createFileName(String uri)
    {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public String getDirectory()
    {
        // Lies under the shared external storage in a folder named after the package, and every
        // map uses the same directory.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    public synchronized void setState(String uri, CacheItem.CacheState state)
    {
        CacheItem item = item(uri);
        item.state = state;
        changed(uri, item);
    }

    public synchronized CacheItem.CacheState getState(String uri)
    {
        CacheItem item = items.get(uri);
        // A URI with no record reports NONE, without creating a record.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** A copy of uri's record, or an empty record. */
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // Because a copy is returned, changes the caller makes never reach the map.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized void setDownloaded(String uri, boolean flag)
    {
        CacheItem item = item(uri);
        item.cached = flag;
        changed(uri, item);
    }

    public synchronized void setProgress(String uri, int progress)
    {
        // Progress alone notifies no listener; setProgressAndState does, through setState.
        item(uri).progress = progress;
    }

    public synchronized void setProgressAndState(String uri, int progress, CacheItem.CacheState state)
    {
        item(uri).progress = progress;
        // setState takes the lock this thread already holds, which Java's reentrant monitors
        // allow, and notifies once after both values are set.
        setState(uri, state);
    }

    public synchronized void setPlaybackPosition(String uri, int position)
    {
        CacheItem item = item(uri);
        item.playbackPosition = position;
        changed(uri, item);
    }

    public synchronized int getPlaybackPosition(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.playbackPosition : 0;
    }

    /**
     * The index file format that AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share:
     * the record count, then per record its URI, file name, cached flag, state name, progress and
     * playback position.
     */
    public synchronized void write(DataOutputStream out) throws IOException
    {
        // Records go out in map order, oldest first, so read rebuilds that order for a map that
        // starts empty.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeInt(item.playbackPosition);
        }
    }

    /**
     * Reads a whole file written by write before anything is added, and keeps the records this
     * map already has, which are newer than the file's.
     */
    public void read(DataInputStream in) throws IOException
    {
        // The whole stream is parsed into a local map before the lock is taken. A short or corrupt
        // file therefore throws, for example EOFException, or IllegalArgumentException from
        // valueOf for an unknown state name, without touching this map, and the lock is never held
        // during I/O.
        Map<String, CacheItem> read = new LinkedHashMap<>();
        for (int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.playbackPosition = in.readInt();
            read.put(uri, item);
        }
        synchronized (this) {
            // File records go after the existing ones and never replace them. They are put
            // straight into items, bypassing item(), so no listener hears of them.
            for (Map.Entry<String, CacheItem> e : read.entrySet())
                if (!items.containsKey(e.getKey()))
                    items.put(e.getKey(), e.getValue());
        }
    }
}
