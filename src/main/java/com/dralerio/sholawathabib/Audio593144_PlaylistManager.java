/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts that carry the filename, the playlist id or
 * the status name. Each step records a PlaylistStatus in the volatile field and in private shared
 * preferences, so other components can poll progress through the static readStatus helpers without
 * binding to the service. A successful load or expand replaces the static currentPlaylist, which
 * an expand uses as its seed and a save writes out, so a load has to come before either. Cancel
 * requests are caught in onStartCommand on the main thread and flag the running loader or builder,
 * and onHandleIntent checks those flags once the work returns.
 */
package com.dralerio.sholawathabib;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio593144_PlaylistManager extends IntentService {

    /**
     * IntentService needs a no-argument constructor, and the name passed to super names its worker
     * thread.
     */
    public Audio593144_PlaylistManager() {
		super("Audio593144_PlaylistManager");
	}

	/**
	 * Set in onCreate, which runs before any intent is handled, and used by every broadcast this
	 * service sends.
	 */
	private LocalBroadcastManager broadcaster;
	
    private static final String ACTION_PREFIX = "com.example.sholawathabib.Audio593144.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Request actions handled by onStartCommand and onHandleIntent; CANCEL has effect only in
     * onStartCommand.
     */
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL_LOAD_OR_EXPAND = ACTION_PREFIX + "action.CANCEL";

    /**
     * Replies sent through the LocalBroadcastManager; PLAYLIST_NOT_LOADED and ERROR carry the
     * status name in EXTRA_STATUS, for example STALE or CANCELLED_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.example.sholawathabib.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of zero or less accepts a saved playlist of any age; when the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.example.sholawathabib.Audio593144.PlaylistManager";

    private static final String SHARED_PREF_STATUS_KEY = "STATUS";

    /**
     * Static, so it is shared with callers of getCurrentPlaylist and outlives this service
     * instance while the process lives; only a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader for a load and also for a save, so onStartCommand and onDestroy can reach
     * whichever one is current.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel request and never cleared, so each later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Max age 0 makes the load accept the saved playlist however old it is.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, c, Audio593144_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finishes without cancellation or error and the
     * saved copy is young enough. Otherwise it returns null with status NOT_FOUND, ERROR_LOADING
     * or STALE, or leaves status at LOADING if the loader was cancelled or reported an error.
     * Example: maxAgeMs 86,400,000 and a timestamp two days old give ageMs 172,800,000, which is
     * over the limit, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {

        Playlist playlist = null;
        // Stored in the field before loading so that a cancel arriving on the main thread can mark
        // this loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from the moment the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasError()) {
                        long ageMs = now - loader.timestamp;
                        // A negative age, meaning a timestamp later than now, counts as stale
                        // unless maxAgeMs disables the check.
                        if (maxAgeMs <= 0L || ageMs >= 0L && ageMs <= maxAgeMs) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService gets the playlist here, before onHandleIntent makes it
                            // current and broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void setStatus(PlaylistStatus status) {
        // Keep the status in memory and also in the shared preferences.
        this.status = status;
        // commit writes synchronously, so readStatus in another component sees the new value as
        // soon as this returns.
        saveStatus(SHARED_PREF_STATUS_KEY, status);
    }

    // Broadcast that a playlist has been saved.
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the current status name, such as CANCELLED_EXPANDING, together with whichever of
     * filename and playlistId are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Static, so any context can check progress even when the service is not running; returns
     * UNKNOWN if no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences(
                PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_STATUS_KEY)) {
            String sResult = prefs.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(sResult);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus result = readStatus(c);
        return result == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expand is in progress according to the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus result = readStatus(c);
        return result == PlaylistStatus.LOADING ||
                result == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus result = readStatus(c);
        return result == PlaylistStatus.SAVING ||
                result == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                // Stored before the extras are read, so isLoadingOrExpanding is already true while
                // the file loads.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);  // Default to 1 day.

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked only after loadPlaylist returns; the instance flag,
                    // the loader or a builder left from an earlier expand can each turn the result
                    // into CANCELLED_LOADING.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist get the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Not cancelled but no playlist: EXTRA_STATUS tells receivers whether
                            // it was NOT_FOUND, STALE, ERROR_LOADING or left at LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expanding builds on the current playlist; with none loaded, ERROR_EXPANDING is
                // broadcast with no id.
                Playlist seedPlaylist = getCurrentPlaylist();

                String playlistId = null;
                if (seedPlaylist != null) {
                    playlistId = seedPlaylist.id;

                    // Each resource id defaults to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before building so that a cancel that has already arrived skips the
                    // work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (seedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder keeps the seed's id and title, copies its other
                                // metadata below, and takes new tracks from four parallel
                                // string-array resources.
                                expander = new Playlist.PlaylistBuilder(seedPlaylist.id, seedPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.artist = seedPlaylist.artist;
                                    expander.year = seedPlaylist.year;
                                    expander.album = seedPlaylist.album;
                                    expander.artwork = seedPlaylist.artwork;
                                    expander.assetFolder = seedPlaylist.assetFolder;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives while the builder is running is seen here and reported
                    // as CANCELLED_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is replaced by it.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // The save uses the expanded playlist, so status moves from EXPANDED
                            // through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
                // Handled in onStartCommand().
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is current; with none, or with a null or empty filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Writes the playlist through a loader built around it and reports SAVED with a saved
     * broadcast, or ERROR_SAVING with an error broadcast when the input is invalid or the write
     * throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, and onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid input and after an IOException; the early return skips it on
        // success.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels any loader or builder
                // that is still pending or running.
                stopSelf();
            }
        }
        // super still queues the intent, so the cancel action also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save in progress can finish.
        if (status != PlaylistStatus.SAVING &&
                (loader != null &&
                        (loader.isPending() ||
                                loader.isRunning()
                        ))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() ||
                        expander.isRunning()
                )) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
