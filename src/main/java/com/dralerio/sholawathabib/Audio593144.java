/*
 * Shows one playlist of audio tracks in a RecyclerView with a control bar, and drives playback by
 * binding to AudioService and sending it command intents. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop undoes all of that and,
 * for an expandable playlist, asks Audio593144_PlaylistManager to save the list. The playlist is
 * either built directly from resource arrays or loaded or expanded by the playlist manager, whose
 * broadcasts replace the playlist field and push it to the service. Row context menus offer
 * playback, caching, sharing, a track info dialog, and setting the track as ringtone, notification
 * or alarm sound after a settings and storage permission sequence. Shuffle and repeat modes are
 * stored in shared preferences and copied into both the activity's and the service's playlist.
 */
package com.dralerio.sholawathabib;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control-bar button, and as both the row click listener
 * and the row context menu listener that refreshPlaylistAdapter passes to PlaylistAdapter.
 */
public class Audio593144 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.OnRowClickListener,
    PlaylistAdapter.OnRowContextMenuListener {
    /**
     * Codes 1 to 3 serve twice: requestStorageAndApply switches on them to pick a sound type, and
     * they go out as permission request codes. Code 50 is the activity request code for the system
     * write-settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS_SET_RINGTONE = 50;

    /**
     * Context menu entries carry their action in the group id and the row position in the item id.
     * onContextItemSelected reads both back, so every menu.add call must pass the row position as
     * the item id.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 11;
    private static final int MENU_GROUP_CACHE_QUEUE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NO_SELECT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
     * Showing the progress dialog is also what starts the track info fetch, in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The playlist file name goes to the playlist manager for load, save and expand. The cache
     * file name is merged into the cache service's file when that service connects.
     */
    private static final String PLAYLIST_FILENAME = "Audio593144_playlist.json";
    private static final String CACHE_FILENAME = "Audio593144_cache.dat";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TI_TITLE = "TrackInfoTitle";
    private static final String TI_ALBUM = "TrackInfoAlbum";
    private static final String TI_ARTIST = "TrackInfoArtist";
    private static final String TI_YEAR = "TrackInfoYear";
    private static final String TI_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TI_DESCRIPTION = "TrackInfoDescription";
    private static final String TI_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TI_KEY = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_BUTTON_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Intent extras read in onCreate; AUTOPLAY_TRACK_KEY carries a row index to play once both the
     * service and the playlist are ready.
     */
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    private static boolean sRunning = true;

    /**
     * Stays null until audioConnection connects, and onDestroy sets it back to null, so every use
     * is null-checked.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;

    /**
     * Obtained in onCreate. Each receiver below is registered in onStart only while its field is
     * null, then unregistered and nulled in onStop, so a non-null field means the receiver is
     * registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Started from cacheConnection after the cache service connects, and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static AndromoActivity.NavigationHelper sNavigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Holds the refresh action only when onCreateOptionsMenu kept it. While it is null,
     * startRefreshAnimation records progressPending so that the menu can start the animation
     * later.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    /**
     * The text last passed to setTrackTitle, even when no title view was found. It survives
     * configuration changes through the bundle and is compared with the no_track string to tell an
     * idle title from a real one.
     */
    private String statusText;

    // Need the following items for configuration changes
    View trackInfoView;
    /**
     * Values shown by the track info dialog. They are filled by the tag listener in
     * onPrepareDialog or by fillShoutcastTrackInfo, read when the dialog is prepared, and saved in
     * the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is up. It is set just before showDialog and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Non-null while a track info fetch is pending. It is saved in the bundle, and onCreate treats
     * a restored value as a fetch still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream URL whose status fetch last failed. isNewUrl compares against it so that URL is
     * not fetched again, and it is kept across recreation.
     */
    volatile String lastFailedUrl;

    /**
     * The toolbar swatch color delivered to onToolbarSwatchReady, used as the background of the
     * music controls.
     */
    private int toolbarColor;
    int appNameId = -1;
    /**
     * Starting tints for the controls and mode icons; applyThemeColor overwrites both from the
     * toolbar theme or the swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * bindRequested is true from bindService until onStop unbinds, so onStart does not bind a
     * second time while a connection is pending. serviceBound becomes true only once the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Feature switches. Each one gates a context menu entry and its handler; shareMenuEnabled
     * gates the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the options menu keeps the refresh action. It is set whenever the playlist is
     * expandable and is kept across configuration changes.
     */
    private boolean needRefreshAction;
    /**
     * Marks a refresh animation that was requested before the options menu existed;
     * onCreateOptionsMenu starts it once the menu item is available.
     */
    private boolean progressPending;
    private boolean playlistExpandable;
    /**
     * When true and no explicit index is set, track 0 is played once the service connects or the
     * adapter is refreshed.
     */
    private boolean autoPlayPending;
    /**
     * Row index from the launching intent, with -1 meaning none. Whichever of onServiceConnected
     * or refreshPlaylistAdapter first runs with both a service and a playlist uses it and resets
     * it to -1.
     */
    private int autoPlayTrackIndex = -1;
    private int lastRotation = -1;
    /**
     * The sound request and row kept while the user goes through the write-settings screen and the
     * storage permission prompt, with -1 meaning none. Every path that ends the request resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Flipped by the blinker on each tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no arguments during construction, so it posts onto the main thread. Task
     * callbacks use it so that dialog changes happen on that thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist. onServiceConnected may swap in the service's instance of the
     * same list, and playlist manager broadcasts replace it with a newly loaded one.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;       // progress and control bar
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, so a quick series of mode changes replaces the shown
     * text instead of queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Takes the service from the binder, refreshes the control bar, and brings the activity and
     * service onto one playlist object: it adopts the service's list when it is the same playlist,
     * or hands over its own when the service has none. A pending autoplay request runs afterwards.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef. The null checks that follow cover
            // the case where it yields no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service that is paused on this playlist starts the current-time view blinking.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by the activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // For the same playlist, the activity uses the service's instance so that both
                    // share one current index and player state, and the adapter is rebound to that
                    // instance.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                }
                // An explicit autoplay index takes priority over autoPlayPending. Both are cleared
                // here so that a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection it selects the cache file, merges and deletes this activity's cache file
     * through the service, then starts CacheSyncTask to reconcile cache states with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILENAME);
            // The task reads everything through its activity field, so that field must be set
            // before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio593144.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible; stopBlinking forces it
     * back to VISIBLE.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service is
     * playing and the seek bar is set, so a pause, a stop, or onStop nulling seekBar ends the
     * loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none. The bar receives -1, which
                    // ProgressBar clamps to 0, and the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Implement OnRowContextMenuListener
    @Override
    public final void onRowContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row, using the position as every entry's item id. A
        // row whose item is null gets the generic header and no track info, playback or cache
        // entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since setRingtone refuses ringtones on
            // devices without a phone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                addPlaybackAndCacheEntries(menu, position, item);
            }
        }
    }

    /**
     * The playback and cache entries whose handlers act on this row: pause and stop on the
     * service's current track of this list, the cache entries on a cacheable track that is not a
     * live stream, cancel on a queued or running download, remove on a cached file.
     */
    private void addPlaybackAndCacheEntries(ContextMenu menu, int position, AudioItem item) {
        // Play is offered for every row that has an item.
        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        // The row counts as current only when the service holds this same playlist and the row is
        // that playlist's current index.
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (current && audioService.isPlaying()) {
            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && !audioService.isStopped()) {
            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // Cache entries apply only to cacheable, non-live items. Restart also needs the service,
        // because its handler works through the service.
        if (item.isCacheable() && !item.type.isLiveStream()) {
            if (audioService != null) {
                menu.add(MENU_GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
            }
            CacheItem.CacheState state = cacheService != null ? cacheService.getItem(item.uri).state : null;
            // Exactly one cache branch applies. Queued or downloading shows cancel, a cached file
            // shows remove, and anything else shows both download-and-play and plain download.
            // Without a cache service the state is null, so the last branch applies.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheService != null && cacheService.isCached(item.uri)) {
                menu.add(MENU_GROUP_CACHE_DELETE, position, 0, R.string.audio_context_menu_remove_from_cache);
            } else {
                menu.add(MENU_GROUP_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_CACHE_QUEUE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to format. With title T, no
     * album, artist R and year Y the inner text is "T (R, Y)". A remote item then gets a space and
     * its uri appended. An item without a title gives just its uri, and a null item gives an empty
     * inner text.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesized part lists album, artist and year in that order,
                // comma-separated, skipping any that are null or empty. It is omitted entirely
                // when all three are missing.
                if (haveAlbum || haveArtist || haveYear) {
                    text += " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveArtist) {
                        text += artist;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Validates the request in order: external storage mounted, a playlist, a valid row with an
     * item, not a live stream, and telephony for the ringtone type. Each failed check shows a
     * toast. Otherwise SetRingtoneService gets the item, the asset folder and the RingtoneManager
     * type.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than ringtone,
                        // notification or alarm. Every caller here passes one of those three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work runs in SetRingtoneService, and its outcome comes back as
                        // broadcasts to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.sholawathabib.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.sholawathabib.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.example.sholawathabib.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Implement OnRowClickListener
    @Override
    public final void onRowClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returning from the write-settings screen, the result code is not used; canWriteSettings
     * checks the actual permission. If it was granted, the stored request moves on to the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_SET_RINGTONE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageAndApply(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593144_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Routes control-bar clicks. Play hands the activity's playlist to the service and starts its
     * current index, or 0 without a playlist. Pause and stop send commands only. Previous and next
     * go to the service when it holds this playlist; otherwise they only move the activity's
     * current index and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    // An explicit intent with the service's own action and class, so startService
                    // delivers the command to the running AudioService.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.sholawathabib.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.sholawathabib.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist only checks that the service holds this playlist, so
                // this branch is taken whether it is playing, paused or stopped.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffle. Repeat cycles OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, and each change shows a toast naming the new
                // mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set by onRowContextMenu, and the group id selects the
     * action. Handled groups return true; an id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Queues a download and arranges playback when it finishes. A PendingIntent that
                // tells AudioService to play this row of this playlist goes to the cache service,
                // or inside a DOWNLOAD intent when the service is not bound. It also carries a
                // nested PendingIntent that reloads the saved playlist through the manager.
                case MENU_GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestIdGenerator. With flags 0, a PendingIntent matching an
                            // earlier one would be reused along with that one's old extras.
                            int requestCode = RequestIdGenerator.next();
                            Playlist finalPlaylist = playlist;
                            String cacheTitle = item.title;
                            Intent playIntent = new Intent("com.example.sholawathabib.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.example.sholawathabib.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.example.sholawathabib.extra.PLAYER_TYPE", 0);
                            if (finalPlaylist != null) {
                                playIntent.putExtra("com.example.sholawathabib.extra.PLAYLIST_ID", finalPlaylist.id);
                            }
                            playIntent.putExtra("com.example.sholawathabib.extra.PLAYLIST_MANAGER_PREFIX", Audio593144_PlaylistManager.getActionPrefix());
                            if (cacheTitle != null && !cacheTitle.isEmpty()) {
                                playIntent.putExtra("com.example.sholawathabib.extra.TITLE", cacheTitle);
                            }
                            Intent loadPlaylistIntent = Audio593144_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.example.sholawathabib.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIdGenerator.next(), loadPlaylistIntent, 0));

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.example.sholawathabib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.example.sholawathabib.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.example.sholawathabib.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.example.sholawathabib.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues the download without autoplay, either through the bound cache service or
                // through a DOWNLOAD intent with AUTOPLAY false.
                case MENU_GROUP_CACHE_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.example.sholawathabib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.example.sholawathabib.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.example.sholawathabib.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; when it is missing, nothing happens.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Deletes through the bound service, or sends a DELETE intent that starts the
                // cache service when it is not bound.
                case MENU_GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(item.uri);
                            } else {
                                Intent startIntent = new Intent("com.example.sholawathabib.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.example.sholawathabib.extra.FROM_URI", item.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;

                // Makes the track start from the beginning. For the service's current track it
                // seeks to 0 and also resets the cached position. For any other row it only resets
                // the position stored by the cache service. Rows are redrawn only if something
                // changed, so with no cache service and a non-current row nothing happens.
                case MENU_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_NO_SELECT:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop recheck that the row is still the service's current track, since
                // the menu may have been built before the track changed.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Each sound entry runs a two-step permission sequence: write settings first, when
                // the platform requires it, then external storage. The row position is carried
                // through the pending fields.
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndApply(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsAndApply(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndApply(REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsAndApply(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndApply(REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsAndApply(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;

                // Shares plain text through ACTION_SEND. When the item text is empty, the app name
                // is used instead.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String songInfo = getNowPlayingText(item);
                                if (songInfo.length() == 0) {
                                    songInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, songInfo);
                                intent = shareIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls and list, restores saved state, reads the autoplay extra, and then
     * chooses where the playlist comes from. If the manager is already loading or expanding, the
     * activity waits for its broadcast. An expandable playlist is loaded from the saved file.
     * Otherwise the list is built from resource arrays right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593144_activity_title);

        // Inflates the music controls into the stub. NO_ID lets the inflated root keep its own
        // layout id, which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler view is required: playTrack, updatePlaybackUi and the receivers use it
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as not yet set.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the track info dialog was showing or a fetch was pending at save time. In that
        // case the playlist is loaded with a max age of 0 instead of a day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TI_KEY);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TI_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TI_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TI_ARTIST);
            trackInfoYear = savedInstanceState.getString(TI_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TI_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TI_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TI_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the saved status text back on the title before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_BUTTON_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        autoPlayPending = false;
        if (!Audio593144_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio593144_track_types, R.array.Audio593144_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The usual max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. The manager
                // answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expand.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 1000L * 60 * 60 * 24 : 0L);    // milliseconds
            } else {
                // A non-expandable list is built at once from the four resource arrays, reading
                // assets under Audio593144/playlist_0 and using the stored shuffle and repeat
                // modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetFolder = "Audio593144/playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio593144_track_files, R.array.Audio593144_track_titles, R.array.Audio593144_track_descriptions, R.array.Audio593144_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Without saved state, the expandable and refresh flags are recomputed here; with
            // saved state they came from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio593144_track_types, R.array.Audio593144_track_files);
            }
            // With the menu not yet created, this only sets progressPending, and the animation
            // starts in onCreateOptionsMenu.
            if (Audio593144_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs. Either way of closing the track info dialog clears
     * showingTrackInfo. Cancelling the progress dialog cancels any running fetch, clears the
     * pending item and removes the dialog so the next showDialog creates it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Dialog baseDialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                baseDialog =
                    (new AlertDialog.Builder(this))
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfo = new ProgressDialog(this);
                baseDialog = gettingTrackInfo;

                gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfo.setIndeterminate(true);
                gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });

                break;
        }
        if (baseDialog != null) {
            dialog = baseDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Shows share as a toolbar action when enabled, and keeps the refresh action only when
     * needRefreshAction is set. A refresh animation requested earlier starts as soon as the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared navigation helper, passing "material", whether the parent activity can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Loads the banner into the content ad layout again after the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * Cancels any running fetch and drops the service reference, so callbacks that arrive later
     * find audioService null.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A true result stops dispatch here; false falls through to the superclass. The shuffle items
     * return false even though they are handled. The repeat items return false only when there is
     * no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch(item.getItemId()) {
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                // Saves the scroll position first, because the expanded list replaces the
                // adapter's data and refreshPlaylistAdapter restores the position from
                // preferences.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;

            // Prefers the service's now-playing text when it has a prepared track, skipping the
            // no_track placeholder and appending a remote uri. Otherwise it uses the playlist's
            // current item, and as a last resort the app name.
            case R.id.share:
                {
                    String songInfo = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                songInfo = getString(R.string.listening_to, title);
                            }
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isRemote()) {
                                if (songInfo.length() > 0) {
                                    songInfo += " ";
                                }
                                songInfo += currentItem.uri;
                            }
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        songInfo = getNowPlayingText(playlist.getCurrentItem());
                    }
                    if (songInfo.length() == 0) {
                        songInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, songInfo);
                    startActivity(shareIntent);
                }
                break;

            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, player state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section and hides its heading, divider and text when the
     * value is empty. For the progress dialog, starts the fetch that fits the item: a Shoutcast
     * status fetch for a live stream, asset tags for a bundled file, and cached-file tags
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)(trackInfoView.findViewById(R.id.title_text));
                        if (titleText != null) {
                            // A track without a title shows the track_has_no_title string instead.
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // Show/hide the artist section
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        // Show/hide the album section
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView)trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        // Show/hide the year section
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView)trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        // Show/hide the Shoutcast section
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        // Show/hide the description section
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView)trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                // Posting defers the scroll until after the new description is
                                // laid out, so the saved offset applies to the full text.
                                final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollview != null) {
                                    scrollview.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollview.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // With no pending item, the progress dialog is removed right away, through a post
                // so the removal runs after this prepare call returns.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        // A stream whose status fetch already failed is not fetched again; it
                        // shows only its title and description.
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;
                            ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(new ShoutcastFetchTask.Callback() {
                                    @Override
                                    public void onMetadata(ShoutcastMetadata metadata) {
                                        showTrackInfo(item, metadata);
                                    }

                                    @Override
                                    public void onError(String url, int errorId) {
                                        // The URL whose status page failed is not fetched again.
                                        lastFailedUrl = url;
                                    }
                                });
                            // Stored so that cancelling the progress dialog or onDestroy can
                            // cancel the fetch.
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            // Passing the empty metadata singleton makes fillShoutcastTrackInfo
                            // leave the Shoutcast section empty.
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo tags) {
                                // Runs on the task's callback. It clears the pending fields, then
                                // posts the dialog swap onto the main thread. A null tag result
                                // only removes the progress dialog.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                if (tags != null) {
                                                    String title = tags.title;
                                                    // Tag values win; the playlist title is used when
                                                    // the tag title is missing or empty.
                                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;

                                                    // An empty Shoutcast text hides that section for
                                                    // file tracks.
                                                    trackInfoShoutcast = "";

                                                    trackInfoArtist = tags.artist;
                                                    trackInfoAlbum = tags.album;
                                                    trackInfoYear = tags.year;
                                                    trackInfoDescription = item.description;

                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;

                                                    showDialog(DIALOG_TRACK_INFO);
                                                }
                                            }
                                        });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist.assetFolder;
                                // The asset path is the playlist's asset folder joined to the item
                                // uri. Folder "Audio593144/playlist_0" and uri "a.mp3" give
                                // "Audio593144/playlist_0/a.mp3"; a null or empty folder uses the
                                // uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // openFd throws an IOException for a missing asset, and also for a
                                // compressed one.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                // On failure the pending state is cleared and the progress dialog
                                // removed, so no info dialog appears.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                }
                            }
                        } else {
                            // Neither a live stream nor an asset: the cached-file task reads tags
                            // by uri.
                            CacheInfoTask cacheInfoTask = new CacheInfoTask(listener);
                            trackInfoTask = cacheInfoTask;
                            cacheInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes. If the repeat
     * mode matches none of the cases, the OFF entry stays selected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs after the storage permission prompt started by requestStorageAndApply. The request
     * codes 1 to 3 are reused as permission request codes, so the code picks the RingtoneManager
     * type. pendingTrackIndex holds the row position that requestStorageAndApply stored, and
     * that position is what goes to setRingtone. Both pending fields are reset to -1 at the end,
     * whatever the outcome and for any request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
            case REQUEST_SET_NOTIFICATION_SOUND:
            case REQUEST_SET_ALARM_SOUND:
                // A cancelled permission request delivers an empty grantResults array, which is
                // treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    switch (requestCode) {
                        case REQUEST_SET_RINGTONE:
                            break;

                        case REQUEST_SET_NOTIFICATION_SOUND:
                            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                            break;

                        case REQUEST_SET_ALARM_SOUND:
                            ringtoneType = RingtoneManager.TYPE_ALARM;
                            break;
                    }
                    setRingtone(pendingTrackIndex, ringtoneType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the activity comes back into view, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED expands again, and SAVED reloads with a one-day max age.
     * Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio593144_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flags a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state and the control flags so onCreate can rebuild them. The
     * pending item is stored only while a fetch is running. The description scroll offset is read
     * from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TI_KEY, trackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastFailedUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TI_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TI_TITLE, trackInfoTitle);
        savedInstanceState.putString(TI_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TI_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TI_YEAR, trackInfoYear);
        savedInstanceState.putString(TI_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TI_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressPending);
        savedInstanceState.putBoolean(NEED_REFRESH_BUTTON_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Reads the player type, binds both services, registers the three broadcast receivers, and
     * draws the control bar, which shows the idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is already pending, and bindRequested marks this one so
        // onStop knows to unbind.
        boolean needToBind = !serviceBound && !bindRequested;
        if (needToBind) {
            bindRequested = true;
            Intent intent = new Intent("com.example.sholawathabib.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.sholawathabib.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Prepare to receive broadcasts from the audio service
        if (audioServiceReceiver == null) {
            IntentFilter audioStateFilter = new IntentFilter("com.example.sholawathabib.broadcast.STATE_CHANGED");
            audioStateFilter.addAction("com.example.sholawathabib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioStateFilter.addAction("com.example.sholawathabib.broadcast.POSITION_CHANGED");
            audioStateFilter.addAction("com.example.sholawathabib.broadcast.TRACK_CHANGED");
            audioStateFilter.addAction("com.example.sholawathabib.broadcast.ERROR");
            audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioStateFilter);
            }
        }

        // Prepare to receive broadcasts from the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.example.sholawathabib.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("com.example.sholawathabib.SetRingtoneService.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, stateFilter);
            }
        }

        // Prepare to receive broadcasts from PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.example.sholawathabib.Audio593144.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.example.sholawathabib.Audio593144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.example.sholawathabib.Audio593144.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.example.sholawathabib.Audio593144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.example.sholawathabib.Audio593144.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Runs before the connection exists, so with no service the bar shows no_track and 0:00.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * stops the cache task, unbinds both services, unregisters the receivers and stops the refresh
     * animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio593144_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Keyed on bindRequested rather than serviceBound, so a bind that has not connected yet is
        // still undone.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With seekBar null, progressUpdater stops reposting, and both views are looked up again
        // after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color; only the text color is applied then.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicView != null) {
                musicView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the request and row, then checks the storage permission. When it is already granted,
     * the sound is set at once and the pending fields reset. Otherwise the permission is
     * requested, after a rationale dialog when Android asks for one, and the request continues in
     * onRequestPermissionsResult. Declining or cancelling the rationale drops the request.
     */
    private void requestStorageAndApply(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code, which holds the same value
                                        // as the requestCode argument.
                                        ActivityCompat.requestPermissions(Audio593144.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                    new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below Android M no runtime check applies and the result is true; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Explains the need, then opens the system screen for this package where write-settings access
     * is granted. onActivityResult continues the request when the user returns.
     */
    private void requestWriteSettingsAndApply(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestIntent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(requestIntent, REQUEST_WRITE_SETTINGS_SET_RINGTONE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
            new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener handles both buttons, so it must switch on the button id it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shuffle on keeps the current icon and only tints it with the primary color; any other mode
     * resets the icon and tints it with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * An active repeat mode is tinted with the primary color, and off with the secondary color.
     * ONE_TRACK also switches to the repeat-one icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Hands the playlist to the manager through its static current-playlist slot before starting
     * the SAVE service, which writes it to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.sholawathabib.Audio593144.PlaylistManager.action.SAVE", null, this, Audio593144_PlaylistManager.class);
        intent.putExtra("com.example.sholawathabib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio593144_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty list that carries the asset folder, modes and owner, then
     * passes the four resource array ids. The manager saves after expanding and broadcasts
     * PLAYLIST_EXPANDED, and the refresh animation runs until then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.example.sholawathabib.Audio593144.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio593144_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetFolder = "Audio593144/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio593144_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.sholawathabib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593144_track_files);
        intent.putExtra("com.example.sholawathabib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593144_track_titles);
        intent.putExtra("com.example.sholawathabib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593144_track_descriptions);
        intent.putExtra("com.example.sholawathabib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593144_track_types);
        intent.putExtra("com.example.sholawathabib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.example.sholawathabib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager loads the saved list if it is younger than the given age, replying with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long invalidateTimeMillis) {
        Intent intent = new Intent("com.example.sholawathabib.Audio593144.PlaylistManager.action.LOAD", null, this, Audio593144_PlaylistManager.class);
        intent.putExtra("com.example.sholawathabib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.example.sholawathabib.PlaylistManager.extra.MAX_AGE_MILLISECS", invalidateTimeMillis);
        startService(intent);
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets progressPending
     * so the menu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean postponed = true;
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            postponed = false;
        }
        progressPending = postponed;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Applies the mode to the activity's list and to the service's list. The service's list is
     * shuffled only when its order differs from the activity's freshly shuffled one. The mode is
     * then persisted under PLAYLIST_MODE with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode through the service and on the activity's list, then persists it under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Starts from the stored preference. That lookup returns OFF by default whenever preferences
     * exist, so the playlist and service fallbacks apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Records the text in statusText even when no title view is found, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws an IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * With -1, the primary color comes from the toolbar theme's primary text color, and the
     * default stays if the theme attribute is missing. The secondary color comes from the theme's
     * secondary text color, falling back to the primary. Playback controls, title and times get
     * the primary color; the mode indicators get the secondary color until updateShuffleIcon or
     * updateRepeatIcon tints an active mode.
     */
    private void applyThemeColor(int primaryColor) {
        if (primaryColor == -1) {
            int themeResourceId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                primaryColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.wrapTheme(this, themeResourceId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int themeResourceId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            secondaryColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.wrapTheme(this, themeResourceId), this.primaryColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
    }

    /**
     * The check against ShoutcastMetadata.empty() is by identity. Real metadata gives a title of
     * the item title, two line separators and the song title, when there is one. The Shoutcast
     * text is five lines: online or offline status, current and unique listeners, peak, maximum,
     * and bitrate. Artist, album and year are blanked so their sections hide.
     */
    private void fillShoutcastTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;

            shoutcast =
                    getString(metadata.serverStatus != 0 ?
                              R.string.metadata_status_online :
                              R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fields at once, then on the main thread swaps the progress dialog for the
     * filled-in info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        fillShoutcastTrackInfo(item, metadata);

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);
                        isNewUrl(item.uri);
                    }
                });
        }
    }

    /**
     * Creates the adapter on first use, or rebinds it to the current playlist, then restores the
     * saved scroll position. A pending autoplay starts only if the service is stopped, or paused
     * on a different playlist, so running playback is not interrupted. The index is cleared either
     * way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio593144));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to autoplay it returns early, leaving autoPlayPending as it was.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Looks the seek bar up again each time. When the service holds this playlist, the bar is
     * enabled and set from the service: max is the duration, progress the position, and the title
     * is replaced only if none is shown. Otherwise the bar resets to the idle no_track state and
     * the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop when the service is already
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar bar, int seekPosition, boolean fromUser) {
                            // Only user drags seek, and only while the service holds this
                            // playlist. The time label follows the drag in either case.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(seekPosition);
                                }
                                setCurrentTimeText(TimeFormat.format(seekPosition));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar bar) {
                        }
                    });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Keeps the service playlist in step with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCompareCache();
                // Callers pass the playlist field itself, so this compares the service's list with
                // the new list.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int targetPosition = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the new list is searched by item, then by uri. If
                    // the service's index is -1 and its current item's uri sits at index 5 of the
                    // new list, the new list's current index becomes 5.
                    if (targetPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(targetPosition), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            targetPosition = newPlaylist.indexOf(audioItem);
                            if (targetPosition == -1) {
                                targetPosition = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            targetPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(targetPosition)) {
                        newPlaylist.setCurrentIndex(targetPosition);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file existing at the path the
     * service maps that name to.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    result = true;
                }
            }
        }
        return result;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Blinking is stopped only once the current-time view is known, and that view is then left
        // visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null URL gives false. Any other URL is new unless it equals the last failed one, including
     * when no URL has failed yet.
     */
    private boolean isNewUrl(String url) {
        boolean result = false;
        if (url != null) {
            if (!url.equals(lastFailedUrl)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        boolean result = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            result = true;
        }
        return result;
    }

    /**
     * Reads the activity-private preferences written by saveListPosition, defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, with the player state
     * and current index in the activity-private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preference file for the shuffle and repeat modes, separate from the per-activity
     * file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.sholawathabib.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Moves the playlist's current index to the row, looks the item up through the adapter, and
     * sends the service a play command with that index. Nulling titleView makes the title be
     * looked up again. Without a connection it binds with the same intent, and updatePlaybackUi
     * then runs when the service connects.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.sholawathabib.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The pause button shows only while playing on this playlist; otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.sholawathabib.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.sholawathabib.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both replace the playlist
     * and push it to the service; LOADED also saves the list and refreshes the control bar, while
     * EXPANDED stops the refresh animation. NOT_LOADED starts an expand, SAVED is ignored, and
     * ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.example.sholawathabib.Audio593144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced. The service is not
                // updated when it is missing, or when it holds a different non-null playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The modes are read before the swap, so the stored modes override whatever the
                // loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio593144_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    savePlaylist();

                    // A true updateService implies audioService is non-null.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.example.sholawathabib.Audio593144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.example.sholawathabib.Audio593144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio593144_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.example.sholawathabib.Audio593144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.sholawathabib.Audio593144.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.example.sholawathabib.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the control bar, ignoring all of them unless the service holds
     * this playlist. A state change updates the buttons, blinking and progress for the new state,
     * then redraws the rows. Other actions update the seek position, the title, or an error
     * message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.example.sholawathabib.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.example.sholawathabib.extra.STATE");
                intent.getIntExtra("com.example.sholawathabib.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(extra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // When playback stops, a real track title is blanked, while the no_track
                        // text is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.sholawathabib.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.sholawathabib.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.example.sholawathabib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.example.sholawathabib.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a real title is
                // shown, the incoming text is replaced by a blank.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            } else if (!"com.example.sholawathabib.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.sholawathabib.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.example.sholawathabib.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    setTrackTitle(statusMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with current playback. It runs in the background, checks isCancelled each round, and returns
     * whether any record changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio593144 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // When storage is unavailable, every cached flag is cleared, because
                // keepCachedFiles makes the file check fail.
                boolean keepCachedFiles = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.none() is used as the
                    // current item, and the marking below also requires samePlaylist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();

                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem trackItem = activity.playlist.getItem(position);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean matchesCurrent = trackItem.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A record flagged cached keeps the flag only if storage is
                                    // available and its file exists. A DOWNLOADED but unflagged
                                    // record gains the flag when the file exists, and drops back
                                    // to NONE when it does not.
                                    if (!(keepCachedFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when downloads are allowed. A
                                // PLAYING or STREAMING mark left on any track other than the
                                // current one becomes STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.download(trackItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !matchesCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused.
                            if (samePlaylist && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the files are reconciled; playback states are left
                    // untouched.
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem trackItem = activity.playlist.getItem(position);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // doInBackground returns a boxed boolean, which is cast back here.
            Boolean result = (Boolean)resultObject;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
