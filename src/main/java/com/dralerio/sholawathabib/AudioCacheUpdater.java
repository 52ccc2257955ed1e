/*
 * Records one finished download in an index and saves the index at once, on a worker thread in the
 * foreground. The map comes from the registry when one is registered; otherwise the file is read
 * into a new map that is saved but never registered. The reply carries every extra of the request
 * back to the caller.
 */
package com.dralerio.sholawathabib;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the index AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file read into a new map) and saves that index. Started
 * as a foreground service. Replies SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.sholawathabib.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.sholawathabib.extra.KEY");
        String path = intent.getStringExtra("com.example.sholawathabib.extra.PATH");
        String action = "com.example.sholawathabib.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    // A missing file is accepted; any other read failure reaches the outer catch,
                    // and the reply is ERROR.
                    AudioCacheLoader.read(this, fileName, map);
                } catch (FileNotFoundException e) {
                    // A new index starts empty
                }
            }
            // Only the file name is stored, and getFilePath joins it with getDirectory(), so the
            // downloaded file has to sit in that directory. Example: a path ending in
            // /audio/abc.mp3 stores abc.mp3.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // A status listener hears twice: once from setDownloaded, with the record's old state,
            // and once more with DOWNLOADED.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (Exception e) {
            action = "com.example.sholawathabib.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, AUDIO_CACHE_FILENAME included.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
