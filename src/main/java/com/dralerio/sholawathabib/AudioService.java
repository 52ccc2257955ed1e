package com.dralerio.sholawathabib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service both audio screens use. Only what the playlist model and the playlist
 * managers name is here; playback fills in the rest.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /** Called on a playlist manager's worker thread before PLAYLIST_LOADED goes out. */
    static void onPlaylistLoaded(Playlist playlist) {
        // Playback fills this in.
    }

    /** Called on a playlist manager's worker thread with the seed playlist before PLAYLIST_EXPANDED. */
    static void onPlaylistExpanded(Playlist seed) {
        // Playback fills this in.
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
