/*
 * Drives AudioService directly with Robolectric's shadow MediaPlayer, which records every data
 * source in sources and gives each a length of 1000 ms, so preparation and track ends happen on
 * the main looper as virtual time advances. Broadcasts from the service are recorded as the
 * action's last part followed by any state, position, text or error extra, so whole sequences can
 * be compared as strings. setUp registers a fresh cache map as the main index and gives the
 * service the four-track screen playlist. send delivers one start command and idles; play clears
 * the events, sends PLAY and lets preparation finish.
 */
package com.dralerio.sholawathabib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.example.sholawathabib.";
    private static final String REMOTE = "http://localhost:18080/sholawat_nariyah.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Kept in preparation order, so sources.get(1) is the second source the service opened.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private AudioCacheMap cache;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            // MediaInfo(1000, 10) gives a 1000 ms duration and a 10 ms preparation delay, which is
            // why play idles 10 ms and playToEnd 1000 ms.
            return new ShadowMediaPlayer.MediaInfo(1000, 10);
        });
        cache = new AudioCacheMap(100, null);
        // Registered under the main index name so the service reads saved positions and downloaded
        // files from this map, which tests then edit directly.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // For example the prefix plus "broadcast.STATE_CHANGED" with a state extra of
                // Playing becomes "STATE_CHANGED Playing".
                String name = i.getAction().substring((P + "broadcast.").length());
                // The fixed order keeps the appended extras in a predictable order for string
                // comparison.
                String[] extras = {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"};
                for (String extra : extras) {
                    if (i.hasExtra(P + "extra." + extra)) {
                        name += " " + i.getExtras().get(P + "extra." + extra);
                    }
                }
                events.add(name);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.assetFolder = "Audio593144/playlist_0";
        playlist = builder.addTracks(app, R.array.Audio593144_track_files, R.array.Audio593144_track_titles,
                R.array.Audio593144_track_descriptions, R.array.Audio593144_track_types).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -2 means leave the extra out; every other value, including -1, is sent as the track
        // index.
        if (index != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Zero runs everything already posted without advancing the clock.
        idle(0);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Plays index and lets it prepare; returns the broadcasts that were sent. */
    private List<String> play(int index) {
        events.clear();
        send(service.getPlayAction(), index);
        // Covers the 10 ms preparation delay so the sequence reaches Playing.
        idle(10);
        // A copy, so later broadcasts do not change the returned list.
        return new ArrayList<>(events);
    }

    @Test
    public void playsAnAssetARemoteTrackAndTheLiveStream() {
        assertEquals("No track", service.getNowPlayingText());
        // With index -1 the current track, here the first, is played.
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Sholawat Badar, STATE_CHANGED Preparing,"
                + " STATE_CHANGED Playing, POSITION_CHANGED 0]", play(-1).toString());
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals("Sholawat Badar", service.getCurrentItem().title);

        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Sholawat Nariyah, STATE_CHANGED Preparing,"
                + " STATE_CHANGED Playing, POSITION_CHANGED 0]", play(2).toString());
        // The second source is the remote URI itself: a track not downloaded is streamed.
        assertEquals(DataSource.toDataSource(REMOTE), sources.get(1));
        assertTrue(service.isStreaming());
        // The playlist's playerState follows the service's state.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Radio Sholawat, STATE_CHANGED Preparing,"
                + " STATE_CHANGED Playing, POSITION_CHANGED 0]", play(3).toString());
        assertEquals(DataSource.toDataSource("http://localhost:18080/live.ogg"), sources.get(2));

        // A downloaded track plays from its cached file, not from the network.
        cache.setFileName(REMOTE, "nariyah.ogg");
        cache.setDownloaded(REMOTE, true);
        play(2);
        assertEquals(DataSource.toDataSource(cache.getFilePath(REMOTE)), sources.get(3));
        // Playing from the cached file is not counted as streaming.
        assertFalse(service.isStreaming());
    }

    @Test
    public void pauseResumeStopPreviousNextAndSeek() {
        play(0);
        idle(300);
        events.clear();
        send(service.getPauseAction(), -2);
        assertEquals("[STATE_CHANGED Paused]", events.toString());
        // The clock advances 500 ms while paused but the position stays at 300.
        idle(500);
        assertEquals(300, service.getCurrentPosition());
        // Resuming a paused track sends no TRACK_CHANGED or Preparing, only Playing and the
        // position it left at.
        assertEquals("[STATE_CHANGED Playing, POSITION_CHANGED 300]", play(-1).toString());

        service.seekTo(700);
        idle(0);
        assertEquals("POSITION_CHANGED 700", events.get(events.size() - 1));
        assertEquals(700, service.getCurrentPosition());

        events.clear();
        send(service.getStopAction(), -2);
        assertEquals("[STATE_CHANGED Stopped]", events.toString());
        assertTrue(service.isStopped() && !service.isPrepared());
        // A stopped, unprepared player reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());

        send(service.getNextAction(), -2);
        assertEquals(1, playlist.getCurrentIndex());
        // events holds Stopped at 0, TRACK_CHANGED at 1, and the now-playing text at 2.
        assertEquals("NOW_PLAYING_TEXT_CHANGED Ya Hanana", events.get(2));
        send(service.getPreviousAction(), -2);
        // From index 1, two steps back reach index 0 and then wrap to the last track, so the radio
        // entry plays.
        send(service.getPreviousAction(), -2);
        idle(10);
        assertEquals("Radio Sholawat", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    private String playToEnd(Playlist.RepeatMode mode) {
        service.setRepeatMode(mode);
        // 1000 ms reaches the end of the 1000 ms track; the further 10 ms lets the next track
        // prepare.
        idle(1000);
        idle(10);
        return service.isStopped() ? "stopped" : service.getCurrentItem().title;
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        play(0);
        assertEquals("Ya Hanana", playToEnd(Playlist.RepeatMode.OFF));
        // ONE_TRACK replays the current track, so the title is unchanged.
        assertEquals("Ya Hanana", playToEnd(Playlist.RepeatMode.ONE_TRACK));
        play(3);
        // ALL_TRACKS wraps from the last track to the first.
        assertEquals("Sholawat Badar", playToEnd(Playlist.RepeatMode.ALL_TRACKS));
        play(3);
        assertEquals("stopped", playToEnd(Playlist.RepeatMode.OFF));
        // OFF at the last track stops and keeps the index at 3.
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<String> expected = new ArrayList<>();
        // Shuffles again until the order differs from the plain one, so a passing check proves
        // shuffling took effect.
        while (expected.isEmpty() || expected.equals(List.of("Sholawat Badar", "Ya Hanana", "Sholawat Nariyah", "Radio Sholawat"))) {
            expected.clear();
            // Starts each walk at index 0, the same start as play(0).
            playlist.setCurrentIndex(0);
            playlist.shuffle();
            for (int i = 0; i < 4; i++) {
                expected.add(playlist.getCurrentItem().title);
                // The order from the last shuffle stays on the playlist and is the one play(0) and
                // ALL_TRACKS must follow.
                playlist.next(Playlist.AdvanceType.MANUAL);
            }
        }
        List<String> played = new ArrayList<>();
        play(0);
        for (int i = 0; i < 4; i++) {
            played.add(service.getCurrentItem().title);
            playToEnd(Playlist.RepeatMode.ALL_TRACKS);
        }
        assertEquals(expected, played);
    }

    @Test
    public void playWithALoadIntentLoadsThatPlaylistAndPlaysTheTrack() throws Exception {
        // Saved so the load intent has a file to read; the service is then left with no playlist.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio593144_playlist.json");
        service.setPlaylist(null);
        Intent intent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                        Audio593144_PlaylistManager.createLoadIntent(app, "Audio593144_playlist.json"), 0));
        // The service cannot play yet and starts the load intent held in the PendingIntent
        // instead.
        service.onStartCommand(intent, 0, 1);
        Intent load = shadowOf(app).getNextStartedService();
        // Runs the load synchronously on the test thread; the loaded list then reaches the waiting
        // PLAY.
        Robolectric.buildIntentService(Audio593144_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle(10);
        assertEquals(playlist.id, service.getPlaylist().id);
        // The waiting PLAY applies its TRACK_INDEX of 1 to the loaded list.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Ya Hanana", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // A load that no PLAY waits for (a screen's own) leaves the service's playlist alone.
        Playlist taken = service.getPlaylist();
        // Announces a load with no PLAY waiting, as a screen's own load would.
        AudioService.onPlaylistLoaded(playlist);
        idle(0);
        assertSame(taken, service.getPlaylist());
    }

    @Test
    public void aTrackResumesAtItsSavedPositionUnlessTheScreenAsksForTheStart() {
        play(0);
        idle(400);
        send(service.getNextAction(), -2);
        // Moving on saves the 400 ms reached, keyed by the track's file name.
        assertEquals(400, cache.getPlaybackPosition("sholawat_badar.ogg"));
        // Item 4 is the position broadcast after TRACK_CHANGED, the text, Preparing and Playing:
        // playback resumes at 400.
        assertEquals("POSITION_CHANGED 400", play(0).get(4));
        idle(100);
        // 400 plus 100 ms of playing gives 500.
        assertEquals(500, service.getCurrentPosition());
        idle(500);
        // The remaining 500 ms reach the end, and a finished track's saved position is reset to 0.
        assertEquals("a track played to its end starts from 0", 0, cache.getPlaybackPosition("sholawat_badar.ogg"));

        play(0);
        idle(300);
        send(service.getStopAction(), -2);
        // Stopping saves the position as well.
        assertEquals(300, cache.getPlaybackPosition("sholawat_badar.ogg"));
        service.resumePosition = 0;
        // Together these make the next PLAY start at 0 although 300 is saved.
        service.setContinuePlayback(false);
        assertEquals("POSITION_CHANGED 0", play(0).get(4));
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void aTrackThatCannotBePlayedSendsAnError() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("x", "x");
        builder.assetFolder = "Audio593144/playlist_0";
        // An asset name that is not present in the folder, so preparation fails.
        service.setPlaylist(builder.addTracks(new String[] {"missing.ogg"}, new String[] {"Missing"},
                new String[] {""}, new String[] {"audio"}).build());
        assertEquals("[STATE_CHANGED Stopped, ERROR Unable to play Missing]", play(0).toString());
        // After the failure no track is current.
        assertNull(service.getCurrentItem());
    }
}
