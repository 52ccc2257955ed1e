/*
 * Tests the two playlist manager services, Audio593144_PlaylistManager and
 * Audio593145_PlaylistManager, by calling onHandleIntent on the test thread and then draining the
 * main looper so their local broadcasts reach one receiver, which records each as the action name
 * plus any status extra. Intents are built as a screen builds them, from "name=value" pairs. The
 * tests cover loading that tells fresh, stale, missing and unreadable files apart, saving read
 * back by loading, expanding a seed playlist from resource arrays with a fetched list, a waiting
 * AudioService taking the expanded list, failed expansion and cancellation. Each manager keeps its
 * current playlist in static state, which tests set before a job.
 */
package com.dralerio.sholawathabib;

import static com.dralerio.sholawathabib.Audio593144_PlaylistManager.EXTRA_FILENAME;
import static com.dralerio.sholawathabib.Audio593144_PlaylistManager.EXTRA_MAX_AGE_MILLISECS;
import static com.dralerio.sholawathabib.Audio593144_PlaylistManager.EXTRA_STATUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String FILE = "playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000, kept as text because intent() parses its
     * values.
     */
    private static final String DAY = "86400000";

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private Audio593144_PlaylistManager pm44;
    private Audio593145_PlaylistManager pm45;

    @Before
    public void setUp() throws Exception {
        stubs.RemoteHost.start();
        // Built but not started, so tests call onHandleIntent themselves and each job runs to its
        // end before the assertions.
        pm44 = Robolectric.buildIntentService(Audio593144_PlaylistManager.class).create().get();
        pm45 = Robolectric.buildIntentService(Audio593145_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both managers' prefixes are listed so one receiver hears either of them.
        for (String prefix : new String[]{Audio593144_PlaylistManager.getActionPrefix(), Audio593145_PlaylistManager.getActionPrefix()}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                // The regex drops everything up to "broadcast.", so PLAYLIST_NOT_LOADED with
                // status STALE is stored as "PLAYLIST_NOT_LOADED:STALE".
                received.add(intent.getAction().replaceAll(".*broadcast\\.", "") + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    /** The intent a screen sends; "name=value" pairs give string, int (digits) or boolean extras. */
    private static Intent intent(String prefix, String action, String... extras) {
        Intent intent = new Intent(prefix + "action." + action);
        for (String extra : extras) {
            // Split at the first '=': the left part is appended to the extra prefix and the rest,
            // which may contain further '=', is the value.
            String name = "com.example.sholawathabib.PlaylistManager.extra." + extra.substring(0, extra.indexOf('='));
            String value = extra.substring(extra.indexOf('=') + 1);
            // Tested before the digits rule so the max age becomes a long even when it is all
            // digits, as DAY and "0" are.
            if (name.equals(EXTRA_MAX_AGE_MILLISECS)) {
                intent.putExtra(name, Long.parseLong(value));
            } else if (value.matches("\\d+")) {
                intent.putExtra(name, Integer.parseInt(value));
            } else if (value.equals("true")) {
                intent.putExtra(name, true);
            } else {
                intent.putExtra(name, value);
            }
        }
        return intent;
    }

    private static Intent load44(String filename, String maxAge) {
        return intent(Audio593144_PlaylistManager.getActionPrefix(), "LOAD", "FILENAME=" + filename, "MAX_AGE_MILLISECS=" + maxAge);
    }

    /**
     * The files array is a parameter so a test can pass another array to make the expansion fail;
     * the expand also saves to FILE.
     */
    private static Intent expand45(int filesRes) {
        return intent(Audio593145_PlaylistManager.getActionPrefix(), "EXPAND",
                "FILES_RES_ID=" + filesRes, "TITLES_RES_ID=" + R.array.Audio593145_track_titles,
                "DESCRIPTIONS_RES_ID=" + R.array.Audio593145_track_descriptions,
                "TRACK_TYPES_RES_ID=" + R.array.Audio593145_track_types, "FILENAME=" + FILE, "SAVE_AFTER_EXPANDING=true");
    }

    /** Runs a job and returns the broadcasts it sent, as "NAME:STATUS". */
    private String broadcasts(Runnable job) {
        received.clear();
        job.run();
        // Local broadcasts are delivered through the main looper, so draining it runs the receiver
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return received.toString();
    }

    /** Audio593145's seed for an expand, as its screen makes it. */
    private void seed45() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.assetFolder = "Audio593145/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // A seed with only the asset folder and AUTOMATIC load mode; the expansion fills in the
        // tracks.
        Audio593145_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    @Test
    public void loadTellsFreshFromStaleMissingAndBrokenFiles() throws Exception {
        Audio593144_PlaylistManager.setCurrentPlaylist(PlaylistTest.screenPlaylist(app, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        broadcasts(() -> pm44.onHandleIntent(intent(Audio593144_PlaylistManager.getActionPrefix(), "SAVE", "FILENAME=" + FILE)));
        // Clearing the current playlist makes the load read the saved file rather than keep the
        // one set above.
        Audio593144_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED]", broadcasts(() -> pm44.onHandleIntent(load44(FILE, DAY))));
        assertEquals(PlaylistStatus.FRESH, Audio593144_PlaylistManager.readStatus(pm44));
        assertEquals(4, Audio593144_PlaylistManager.getCurrentPlaylist().size());

        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
        // A timestamp two days old exceeds the one-day maximum age.
        write(FILE, json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString());
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", broadcasts(() -> pm44.onHandleIntent(load44(FILE, DAY))));
        // With a maximum age of 0 the same stale file loads.
        assertEquals("[PLAYLIST_LOADED]", broadcasts(() -> pm44.onHandleIntent(load44(FILE, "0"))));
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", broadcasts(() -> pm44.onHandleIntent(load44("absent.json", DAY))));
        // The JSON ends after a key, so parsing fails and the load reports ERROR_LOADING rather
        // than NOT_FOUND.
        write("broken.json", "{\"timestamp\": ");
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", broadcasts(() -> pm44.onHandleIntent(load44("broken.json", DAY))));
    }

    private void write(String filename, String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void saveWritesWhatLoadReadsBack() {
        Playlist saved = PlaylistTest.screenPlaylist(app, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
        saved.setCurrentIndex(1);
        Audio593145_PlaylistManager.setCurrentPlaylist(saved);
        String prefix = Audio593145_PlaylistManager.getActionPrefix();
        // Saved through the Audio593145 manager although the playlist comes from the Audio593144
        // screen.
        assertEquals("[PLAYLIST_SAVED]", broadcasts(() -> pm45.onHandleIntent(intent(prefix, "SAVE", "FILENAME=" + FILE))));
        Audio593145_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED]", broadcasts(() -> pm45.onHandleIntent(intent(prefix, "LOAD", "FILENAME=" + FILE))));

        Playlist loaded = Audio593145_PlaylistManager.getCurrentPlaylist();
        Playlist.clearCompareCache();
        assertTrue(loaded.isIdenticalTo(saved));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        // The asset folder and owner class saved with the list survive the round trip unchanged.
        assertEquals("Audio593144/playlist_0", loaded.assetFolder);
        assertEquals("com.dralerio.sholawathabib.Audio593144", loaded.ownerClassName);
    }

    @Test
    public void expandFetchesTheM3uListIntoTracksAndSaves() throws Exception {
        seed45();
        // Expanding sends EXPANDED, and because SAVE_AFTER_EXPANDING is set, SAVED follows.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts(() -> pm45.onHandleIntent(expand45(R.array.Audio593145_track_files))));
        Playlist expanded = Audio593145_PlaylistManager.getCurrentPlaylist();
        assertEquals(6, expanded.size());
        assertEquals("Audio593145/playlist_1", expanded.assetFolder);
        // The first track comes from the resource arrays as an asset; the sixth was fetched from
        // the list the arrays name.
        assertTrue(expanded.getItem(0).isAsset());
        AudioItem fetched = expanded.getItem(5);
        assertEquals("Ya Rasulallah", fetched.title);
        assertEquals("http://localhost:18080/ya_rasulallah.ogg", fetched.uri);
        assertTrue(fetched.isRemote() && !fetched.type.isLiveStream());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A separate loader reads the file, showing the saved copy is the expanded list of 6
        // tracks.
        loader.load(app, FILE);
        assertEquals(6, loader.getPlaylist(app).size());
    }

    /** The service, with no list, waits for this one to be loaded, as after a download's autoplay. */
    private AudioService playWaitingFor(String playlistId, int index) {
        // 1000 ms long with a 10 ms preparation delay, so the track can be prepared once the list
        // arrives.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        String p = "com.example.sholawathabib.";
        service.onStartCommand(new Intent(p + "audio.action.PLAY").putExtra(p + "extra.TRACK_INDEX", index)
                .putExtra(p + "extra.PLAYLIST_ID", playlistId)
                .putExtra(p + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, new Intent(app, AudioService.class), 0)), 0, 1);
        return service;
    }

    @Test
    public void aPlayWaitingForTheListPlaysFromTheExpandedList() {
        // The id matches the seed's asset folder, and the expanded list must carry it for the
        // waiting service to take it.
        AudioService service = playWaitingFor("Audio593145/playlist_1", 5);
        seed45();
        broadcasts(() -> pm45.onHandleIntent(expand45(R.array.Audio593145_track_files)));
        assertEquals(6, service.getPlaylist().size());
        // Track 5, the fetched one, is now playing from the expanded list.
        assertEquals("Ya Rasulallah", service.getNowPlayingText());

        service = playWaitingFor("Audio593144/playlist_0", 1);
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.assetFolder = "Audio593144/playlist_0";
        Audio593144_PlaylistManager.setCurrentPlaylist(seed.build());
        // This expand has no FILENAME and no save flag, yet the waiting service still receives the
        // list.
        broadcasts(() -> pm44.onHandleIntent(intent(Audio593144_PlaylistManager.getActionPrefix(), "EXPAND",
                "FILES_RES_ID=" + R.array.Audio593144_track_files, "TITLES_RES_ID=" + R.array.Audio593144_track_titles,
                "DESCRIPTIONS_RES_ID=" + R.array.Audio593144_track_descriptions,
                "TRACK_TYPES_RES_ID=" + R.array.Audio593144_track_types)));
        assertEquals("Ya Hanana", service.getNowPlayingText());
    }

    @Test
    public void expandFailsWhenAListCannotBeHad() {
        seed45();
        // Titles in place of files: the "playlist" entry names no list that can be fetched.
        assertEquals("[ERROR:ERROR_EXPANDING]", broadcasts(() -> pm45.onHandleIntent(expand45(R.array.Audio593145_track_titles))));
        // The failure also stays readable as the manager's status.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio593145_PlaylistManager.getStatus(pm45));
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        Intent cancel44 = new Intent(Audio593144_PlaylistManager.ACTION_CANCEL_LOAD_OR_EXPAND);
        pm44.onStartCommand(cancel44, 0, 1);
        // A cancel sent before any job stops the next load.
        assertEquals("[ERROR:CANCELLED_LOADING]", broadcasts(() -> pm44.onHandleIntent(load44(FILE, DAY))));
        Audio593144_PlaylistManager.setCurrentPlaylist(PlaylistTest.screenPlaylist(app, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        Intent expand44 = intent(Audio593144_PlaylistManager.getActionPrefix(), "EXPAND", "FILENAME=" + FILE);
        // The same manager's following expand is stopped too, with the expand status.
        assertEquals("[ERROR:CANCELLED_EXPANDING]", broadcasts(() -> pm44.onHandleIntent(expand44)));

        seed45();
        // The Audio593145 manager uses ACTION_CANCEL, not the load-or-expand action.
        pm45.onStartCommand(new Intent(Audio593145_PlaylistManager.ACTION_CANCEL), 0, 1);
        assertEquals("[ERROR:CANCELLED_EXPANDING]", broadcasts(() -> pm45.onHandleIntent(expand45(R.array.Audio593145_track_files))));
        // A cancel that reaches the expander stops it: build() gives no playlist.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("id", "title");
        expander.cancel();
        // The single entry of type playlist would be fetched as an m3u list during the build.
        assertNull(expander.addTracks(new String[]{"http://localhost:18080/majelis.m3u"}, new String[]{"Majelis"},
                new String[]{""}, new String[]{"playlist"}).build());
    }
}
