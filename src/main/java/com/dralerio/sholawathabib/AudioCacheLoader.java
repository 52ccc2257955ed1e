/*
 * The load side of the cache index. A worker-thread service reads the named private file into the
 * shared map registry, so playback and the screens see the stored records, then reports the
 * outcome by local broadcast. It shares its read helper with AudioCacheUpdater and never changes
 * the file.
 */
package com.dralerio.sholawathabib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;

/**
 * Reads a cache index file of the app's private files directory into the map registered under
 * its name (AudioCacheService.getCache), registering a new map when none is. Requests are handled
 * one at a time, in the order they came. Replies LOADED, FILE_NOT_FOUND or ERROR, with FILENAME
 * and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /** Adds the records of the private file fileName to map. */
    static void read(Context context, String fileName, AudioCacheMap map) throws Exception
    {
        // try-with-resources closes the stream even when read throws; a missing file shows up as a
        // FileNotFoundException from openFileInput.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            map.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.sholawathabib.extra.FILENAME");
        String action = "com.example.sholawathabib.AudioCacheLoader.broadcast.LOADED";
        try {
            // An already registered map is filled in place, and its own records win. A new map is
            // registered only after a complete read, so a failed read leaves no empty map
            // registered.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null)
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            read(this, fileName, map);
            AudioCacheService.registerCache(fileName, map);
        } catch (FileNotFoundException e) {
            action = "com.example.sholawathabib.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
            action = "com.example.sholawathabib.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.sholawathabib.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is echoed back unchanged, and is false when the request had none;
        // nothing here merges or deletes.
        reply.putExtra("com.example.sholawathabib.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.sholawathabib.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
