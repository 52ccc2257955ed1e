/*
 * Checks Playlist as the audio screens build it. A builder fills the tracks from four parallel
 * resource arrays and takes load, shuffle and repeat modes, and build returns the list the tests
 * then walk. screenPlaylist reproduces Audio593144's setup, so each test starts from the same four
 * tracks with no current track. Navigation goes through next, which takes an AdvanceType, and
 * through previous. The asserted indices show how the repeat and shuffle modes choose the
 * following track, and hasSameOrder and isSamePlaylist compare lists built from different arrays
 * or modes.
 */
package com.dralerio.sholawathabib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Audio593144's list as its screen builds it, with the asset folder set in place of the id. */
    static Playlist screenPlaylist(Context c, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        // The folder is set before addTracks is called, and the first test shows that the built
        // list's id equals this folder string.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(c);
        builder.assetFolder = "Audio593144/playlist_0";
        // addTracks reads the files, titles, descriptions and types arrays position by position,
        // and the builder it returns is the one that gets the modes and is built.
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(c, R.array.Audio593144_track_files, R.array.Audio593144_track_titles, R.array.Audio593144_track_descriptions, R.array.Audio593144_track_types);
        trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        trackBuilder.shuffleMode = shuffle;
        trackBuilder.repeatMode = repeat;
        trackBuilder.ownerClassName = "com.dralerio.sholawathabib.Audio593144";
        return trackBuilder.build();
    }

    @Test
    public void screensBuildTheirPlaylistsFromTheirTrackArrays() {
        Playlist p = screenPlaylist(app, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // An index of -1 means no track is chosen yet, and getItem one past the end (4 of 4
        // tracks) gives null. Row 0 is an asset, row 2 a cacheable remote file, and row 3 a live
        // stream that is remote but not cacheable.
        assertEquals(4, p.size());
        assertEquals("Audio593144/playlist_0", p.id);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getItem(4));
        assertTrue(p.getItem(0).isAsset());
        assertTrue(p.getItem(2).isRemote() && p.getItem(2).isCacheable() && !p.getItem(2).type.isLiveStream());
        assertTrue(p.getItem(3).type.isLiveStream());
        assertEquals(2, p.indexOf("http://localhost:18080/sholawat_nariyah.ogg"));
        // isExpandable is false for Audio593144's arrays and true for Audio593145's, which build
        // five tracks here while that screen lists six rows once open.
        assertFalse(Playlist.isExpandable(app, R.array.Audio593144_track_types, R.array.Audio593144_track_files));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.assetFolder = "Audio593145/playlist_1";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Here the shuffle mode is set on the builder before addTracks, and the assertion on
        // q.shuffleMode shows that it still reaches the built list.
        Playlist q = builder.addTracks(app, R.array.Audio593145_track_files, R.array.Audio593145_track_titles, R.array.Audio593145_track_descriptions, R.array.Audio593145_track_types).build();
        assertEquals(5, q.size());
        assertEquals("Audio593145/playlist_1", q.assetFolder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertTrue(Playlist.isExpandable(app, R.array.Audio593145_track_types, R.array.Audio593145_track_files));
        // isSamePlaylist is false both for a list built from other arrays and for null.
        assertFalse(q.isSamePlaylist(p) || q.isSamePlaylist(null));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = screenPlaylist(app, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // With repeat off, a manual next from -1 starts at 0, and previous from 0 wraps to the
        // last index, 3, so manual moves wrap even when repeat is off.
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(3, p.getCurrentIndex());
        p.next(Playlist.AdvanceType.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        // A TRACK_ENDED advance depends on the mode. At the last index with repeat off it returns
        // false and stays at 3. ONE_TRACK replays 3, ALL_TRACKS wraps to 0, and from 0 with repeat
        // off it simply moves to 1.
        p.setCurrentIndex(3);
        assertFalse(p.next(Playlist.AdvanceType.TRACK_ENDED));
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceType.TRACK_ENDED));
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceType.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertTrue(p.next(Playlist.AdvanceType.TRACK_ENDED));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInANewOrder() {
        Playlist p = screenPlaylist(app, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // Shuffling from index 2 keeps that track first in the new order, so playing to the end
        // with TRACK_ENDED visits all four indices once and starts with 2.
        p.setCurrentIndex(2);
        p.shuffle();
        List<Integer> played = new ArrayList<>();
        do {
            played.add(p.getCurrentIndex());
        } while (p.next(Playlist.AdvanceType.TRACK_ENDED));
        assertEquals(2, (int) played.get(0));
        assertEquals(4, new HashSet<>(played).size());
        // previous steps back through the shuffled order, not the index order, landing on
        // played[2]. Two manual nexts then pass played[3] and wrap to played[0], which is 2.
        p.previous();
        assertEquals(played.get(2), (Integer) p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // hasSameOrder compares the order in use, so the shuffled list differs from the sequential
        // one until its shuffleMode is set back to SEQUENTIAL.
        Playlist sequential = screenPlaylist(app, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertFalse(p.hasSameOrder(sequential));
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(p.hasSameOrder(sequential));
    }
}
