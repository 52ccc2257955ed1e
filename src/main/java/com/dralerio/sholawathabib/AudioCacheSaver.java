/*
 * The save side of the cache index. On a worker thread it looks up the registered map by file
 * name, writes it through a temporary file and reports by local broadcast. AudioCacheUpdater
 * reuses its write and notification helpers. A name with no registered map is treated as an error
 * rather than written as an empty file.
 */
package com.dralerio.sholawathabib;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that private file.
 * Started as a foreground service, so it goes to the foreground at once. Replies SAVED or ERROR
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** The notification of the saver and the updater while they run in the foreground. */
    static Notification notification(Context context)
    {
        // Built anew on each call, on the audio_cache channel; setShowWhen(false) hides the
        // timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    /** Writes map to the private file fileName, through a temporary file so no half file is left. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException
    {
        File file = context.getFileStreamPath(fileName);
        // Example: audio_cache.dat is written as audio_cache.dat.tmp beside it and then renamed
        // over the real file, so the old index stays whole until the rename.
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            map.write(out);
        }
        // renameTo signals failure only through its return value, which is turned into an
        // IOException so that onHandleIntent replies ERROR.
        if (!temp.renameTo(file))
            throw new IOException("Unable to rename " + temp);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The service goes to the foreground before super queues the intent, so it is already
        // there when the work starts. The saver and the updater use separate notification ids.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.sholawathabib.extra.FILENAME");
        String action = "com.example.sholawathabib.AudioCacheSaver.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null)
                throw new IOException("No cache registered as " + fileName);
            write(this, fileName, map);
        } catch (IOException e) {
            action = "com.example.sholawathabib.AudioCacheSaver.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.sholawathabib.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
