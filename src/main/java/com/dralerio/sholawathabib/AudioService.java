/*
 * Keeps one MediaPlayer per started track and drives it from start commands, from bound screens
 * and from the player's callbacks. startTrack is the only way into a new track: it releases the
 * old player while saving its position, chooses the start position and the source, and prepares
 * asynchronously, after which onPrepared seeks and starts. Track ends and errors come back through
 * trackEnded and fail. Positions live in the cache map registered as audio_cache.dat, so they are
 * read and saved only while that map is registered. Every state change is mirrored into the
 * playlist and broadcast.
 */
package com.dralerio.sholawathabib;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service both audio screens use. It plays the current track of the playlist a
 * screen hands it with a MediaPlayer: an asset through its file descriptor, a cached file when
 * the cache has it, else the URL. It answers the actions START (nothing to do: the screens bind
 * with it), PLAY, PAUSE, STOP, PREVIOUS and NEXT, and tells the screens what happens with local
 * broadcasts. A paused track resumes where it paused. A track's position is saved in the cache
 * map when it stops, pauses or changes, and the track starts there the next time,
 * unless the screen set resumePosition with setContinuePlayback(false) first.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from prepareAsync until onPrepared; isPrepared counts only Playing and
     * Paused.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.example.sholawathabib.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** The cache file the screens select in the cache service. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service; set and read on the main thread only. */
    private static AudioService instance;

    /** Where the next track starts when continuePlayback is false (ms). */
    public int resumePosition;

    private boolean continuePlayback = true;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    /** The track the player holds; null when stopped. */
    private AudioItem item;
    /**
     * True when the source is the network URL, not an asset or a cached file.
     */
    private boolean streaming;
    /**
     * Set by startTrack and read later, when onPrepared runs.
     */
    private int startPosition;
    /** A PLAY waiting for the playlist that its PLAYLIST_LOAD_INTENT loads. */
    private String waitingPlaylistId;
    /**
     * The track index for the waiting PLAY; -1 means the current track or the first one, as in
     * play.
     */
    private int waitingTrackIndex;

    /**
     * Called on a playlist manager's worker thread before PLAYLIST_LOADED goes out. The running
     * service takes the playlist on the main thread when a PLAY waits for it, and plays the track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps the check and the update of the waiting fields on the
        // thread that sets them in onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only the playlist a PLAY is waiting for is taken; any other playlist, or one
                // that arrives while no service runs, is ignored. Clearing waitingPlaylistId first
                // makes a second notice for the same id do nothing.
                if (instance != null && loaded != null && loaded.id != null && loaded.id.equals(instance.waitingPlaylistId)) {
                    instance.waitingPlaylistId = null;
                    instance.setPlaylist(loaded);
                    instance.play(instance.waitingTrackIndex);
                }
            }
        });
    }

    /**
     * Called on a playlist manager's worker thread with the expanded playlist before
     * PLAYLIST_EXPANDED. A PLAY that waits for it takes it, as it takes a loaded one.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        // Takes the same path as a loaded playlist, matched by id against the waiting PLAY.
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, and cleared in onDestroy only while it still refers to this instance.
        instance = this;
    }

    @Override
    public void onDestroy() {
        release(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own ServiceBinder over this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action, and the method just returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Defaults to -1 when missing, which play turns into the current track or the first
            // one.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A playlist the service already holds is played as it is; a screen whose list is not
            // expandable never saves it, so there would be no file to load.
            if (load != null && id != null && (playlist == null || !id.equals(playlist.id))) {
                // Playback waits until onPlaylistLoaded posts the matching playlist.
                waitingPlaylistId = id;
                waitingTrackIndex = index;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent loads nothing, so the wait is dropped and no later
                    // playlist can start playback.
                    waitingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses, so PAUSE is ignored during Preparing. The position is
            // saved so that a later startTrack of the same track begins there.
            if (state == PlaybackState.Playing) {
                player.pause();
                savePosition();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            // With no playlist, or an empty one, the skip does nothing.
            if (playlist != null && playlist.size() > 0) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                } else {
                    playlist.previous();
                }
                // The playlist has moved its index, and startTrack plays that track from its saved
                // position after saving the old track's position.
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** Plays the track at index (-1: the playlist's current one, or the first); a paused track resumes. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 3 plays track 3; with no current track (-1), it
            // plays track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resumes only when the player holds the same track at the current index; a different
        // index or item starts afresh.
        if (isPrepared() && playlist.isCurrentIndex(index) && AudioItem.areSame(item, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            // Sends the current position so the screens show where playback resumed.
            sendPosition(player.getCurrentPosition());
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // The release must come before item changes: it saves the position of the track still in
        // item, which would otherwise be stored under the new track.
        release(true);
        playlist.setCurrentIndex(index);
        item = playlist.getCurrentItem();
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Example: with continuePlayback true and 90000 ms saved for this uri, playback starts at
        // 90 s; after setContinuePlayback(false) with resumePosition 0, it starts at the
        // beginning. A missing map or record gives 0.
        startPosition = continuePlayback ? (cache != null ? cache.getPlaybackPosition(item.uri) : 0) : resumePosition;
        // Reset at once, so resumePosition applies to this one start only.
        continuePlayback = true;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Live streams are never sought, although the broadcast below still carries
                // startPosition.
                if (startPosition > 0 && !item.type.isLiveStream()) {
                    mp.seekTo(startPosition);
                }
                mp.start();
                setState(PlaybackState.Playing);
                sendPosition(startPosition);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                trackEnded();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // An asset's uri is a path relative to its playlist's asset folder.
                AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cache != null && cache.isCached(item.uri)) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
            return;
        }
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // Preparing is broadcast last, after the screens have been told of the new track.
        setState(PlaybackState.Preparing);
    }

    /** The track ended: its saved position goes back to 0, and the playlist's repeat and shuffle pick what follows. */
    private void trackEnded() {
        // No position is saved here, because the line below sets the ended track's position to 0
        // so it starts from the top next time.
        release(false);
        setSavedPosition(item, 0);
        // When next returns false, playback stops and there is no current item.
        if (playlist != null && playlist.next(Playlist.AdvanceType.TRACK_ENDED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            item = null;
            setState(PlaybackState.Stopped);
        }
    }

    private void fail() {
        // The title is read before item is cleared, because getNowPlayingText needs the item.
        String title = getNowPlayingText();
        // The last saved position is left as it was.
        release(false);
        item = null;
        // Stopped first: the screens blank their status line on Stopped, and the message is to stay
        setState(PlaybackState.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
    }

    private void stop() {
        // Saving the position here means PLAY after STOP runs startTrack and begins this track
        // where it stopped.
        release(true);
        item = null;
        setState(PlaybackState.Stopped);
    }

    private void release(boolean savePosition) {
        if (player != null) {
            if (savePosition) {
                savePosition();
            }
            player.release();
            player = null;
        }
    }

    private void savePosition() {
        // Only a prepared player gives a position, so nothing is saved during Preparing.
        if (isPrepared()) {
            setSavedPosition(item, player.getCurrentPosition());
        }
    }

    private static void setSavedPosition(AudioItem track, int position) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Nothing is saved when no map is registered under CACHE_FILE, when there is no track, or
        // for a live stream.
        if (cache != null && track != null && !track.type.isLiveStream()) {
            cache.setPlaybackPosition(track.uri, position);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so holders of the playlist can see it without
            // asking the service.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void sendPosition(int position) {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * False: the next track that starts (a new one, or one started again after Stop) starts at
     * resumePosition, not at its saved position. A paused track resumes where it paused.
     */
    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    /** In ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The player holds a prepared track (playing or paused). */
    public boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** Playing from the network, neither an asset nor a cached file. */
    public boolean isStreaming() {
        // False while paused or preparing, even for a network source.
        return isPlaying() && streaming;
    }

    public String getNowPlayingText() {
        if (item == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to R.string.track_has_no_title.
        return item.title != null && item.title.length() > 0 ? item.title : getString(R.string.track_has_no_title);
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            // A seek with nothing prepared is ignored; the new position is broadcast at once,
            // without waiting for the seek to finish.
            player.seekTo(ms);
            sendPosition(ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
