/*
 * Runs each request on the IntentService worker thread. onHandleIntent maps the ringtone type to a
 * folder, a MediaStore flag column and a label; copy then writes the track's bytes into that
 * folder, and the new MediaStore row becomes the system default. Success depends only on whether
 * insert returned a row URI, and any copy or insert failure deletes the file and takes the error
 * branch. The result goes out twice: as a local broadcast and as a toast posted to the main
 * thread.
 */
package com.dralerio.sholawathabib;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets AUDIO_ITEM as the default sound of RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM). The track (an asset of AUDIO_FOLDER, the cached file of a
 * remote track, or else its URL) is copied into the shared Ringtones, Notifications or Alarms
 * folder and added to MediaStore, and that row becomes the default. Answers with the local
 * broadcast RINGTONE_SET, or ERROR when the track could not be copied or added, and tells the
 * user with a toast either way.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.example.sholawathabib.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.example.sholawathabib.SetRingtoneService.AUDIO_FOLDER");
        // Without a type extra the track becomes the ringtone.
        int type = intent.getIntExtra("com.example.sholawathabib.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directory;
        String column;
        int nameId;
        // Any value other than notification or alarm falls to the ringtone folder, IS_RINGTONE
        // column and ringtone label.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.AudioColumns.IS_ALARM;
                nameId = R.string.alarm_sound;
                break;

            default:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                nameId = R.string.ringtone;
                break;
        }

        // The copy is named after the last segment of the track's URI, so setting the same track
        // again overwrites the earlier copy, as FileOutputStream truncates.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        // A null or empty title falls back to the file name, which then also labels the MediaStore
        // row and the toast.
        String title = item.title != null && item.title.length() > 0 ? item.title : fileName;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File file = new File(dir, fileName);
        Uri soundUri = null;
        try {
            // The result of mkdirs is not checked: a missing folder makes the FileOutputStream in
            // copy throw, and the catch below handles that.
            dir.mkdirs();
            copy(item, folder, file);

            String mimeType = URLConnection.guessContentTypeFromName(fileName);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Sets the flag that lists the file among sounds of the chosen kind, e.g. IS_ALARM for
            // TYPE_ALARM.
            values.put(column, true);
            // insert returns the new row's content URI; that URI, not the file path, is what
            // becomes the default below.
            soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IOException | RuntimeException e) {
            // Removes a partly written file; soundUri stays null, so the error branch follows.
            file.delete();
        }

        String action;
        final String message;
        if (soundUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            action = "com.example.sholawathabib.SetRingtoneService.RINGTONE_SET";
            message = getString(R.string.sound_set, title, getString(nameId));
        } else {
            action = "com.example.sholawathabib.SetRingtoneService.ERROR";
            message = getString(R.string.unable_to_set_sound, getString(nameId));
        }
        Intent broadcast = new Intent(action);
        // LocalBroadcastManager matches categories like any IntentFilter, so a receiver's filter
        // must include CATEGORY_DEFAULT to get this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        // onHandleIntent runs on a worker thread without a looper, so the toast is shown from the
        // main looper; message is final so the Runnable can capture it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Copies the asset, the cached file or the download of item to file. */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        // Stays null for assets and cached files, so the finally block disconnects only a
        // download.
        HttpURLConnection connection = null;
        // May be null when no cache of that name is registered; the cache check below then falls
        // through to the download.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        try {
            InputStream in;
            // Sources are tried in order: the bundled asset, then the cached file, and only then
            // the network.
            if (item.isAsset()) {
                in = getAssets().open(folder + "/" + item.uri);
            } else if (cache != null && cache.isCached(item.uri)) {
                in = new FileInputStream(cache.getFilePath(item.uri));
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                int code = connection.getResponseCode();
                // Any 2xx code is accepted; e.g. 404 gives 4 and throws, leaving the caller to
                // delete the file.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                in = connection.getInputStream();
            }
            // Declaring in here closes it, and the output file, on both success and failure.
            try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = input.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
