/*
 * Exercises both audio screens as a user does: the rows, the control bar, the options menu, the
 * shuffle and repeat indicators, and what survives a restart or recreation. AppHost runs the app's
 * services, and AudioService is read directly to confirm what each control did. Every opened
 * screen is recorded and taken down after the test so no receivers linger. idle advances the main
 * looper, which drives Robolectric's media player; the tracks last two seconds, as time_total and
 * the seek bar's maximum show.
 */
package com.dralerio.sholawathabib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Both audio screens, started as the app starts them, with their services run by AppHost. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Audio593145 lists six rows against Audio593144's four; the first four rows line up by kind,
     * including the remote track at row 2.
     */
    private static final List<Class<? extends AndromoActivity>> SCREENS = List.of(Audio593144.class, Audio593145.class);

    /**
     * Every controller opened through open or built directly is added here so closeScreens can end
     * it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        service = host.service(AudioService.class);
    }

    /** Stopped screens leave no receivers in the LocalBroadcastManager, which outlives the test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> c : screens) {
            // The controllers are pause, stop and destroy in lifecycle order, so each screen
            // unregisters what it registered.
            c.pause().stop().destroy();
        }
    }

    /** Starts the screen and waits for its list. */
    private ActivityController<? extends AndromoActivity> open(Class<? extends AndromoActivity> screen, Intent intent) throws Exception {
        ActivityController<? extends AndromoActivity> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        RecyclerView list = c.get().findViewById(R.id.recycler);
        // setup returns before the adapter has rows, so the wait keeps rows and taps from reading
        // an empty list.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return c;
    }

    private ActivityController<? extends AndromoActivity> open(Class<? extends AndromoActivity> screen) throws Exception {
        return open(screen, null);
    }

    private static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }

    /** Runs the started services and lets ms pass on the main looper (a track prepares in 10 ms). */
    private void idle(long ms) {
        // The first run delivers pending service commands before time moves, and the second
        // handles whatever the elapsed time triggered.
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The screen's list, laid out in a 480 x 800 window. */
    private static RecyclerView list(Activity a) {
        layout(a.getWindow().getDecorView(), 800);
        return a.findViewById(R.id.recycler);
    }

    private static List<String> rows(Activity a) {
        RecyclerView list = list(a);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the children laid out in the 800-pixel window are read, so a row below the fold
            // would be missing from the result.
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private static void tapRow(Activity a, int row) {
        // The child index equals the adapter position only while the list is unscrolled, which
        // holds for every caller.
        list(a).getChildAt(row).performClick();
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static boolean select(Activity a, int id) {
        // Calls onOptionsItemSelected directly with the shown menu's item, and the result reports
        // whether the screen handled it.
        return a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(id));
    }

    private static int drawable(Activity a, int id) {
        // Returns the resource the ImageView's drawable was created from, which tells the two
        // repeat icons apart.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithTitleListAndControlsAndKeepsTheScrollPosition() throws Exception {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            ActivityController<? extends AndromoActivity> first = open(screen);
            Activity a = first.get();
            boolean expanded = screen == Audio593145.class;
            // Audio593145 is the expanded list with its own title. Nothing is playing yet, so the
            // bar shows the placeholder title, 0:00 and the play button.
            assertEquals(expanded ? "Sholawat Live" : "Sholawat Habib", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
            assertEquals(expanded
                    ? List.of("Qomarun", "Turi Putih", "Sholawat Nariyah", "Radio Sholawat", "Al Madad", "Ya Rasulallah")
                    : List.of("Sholawat Badar", "Ya Hanana", "Sholawat Nariyah", "Radio Sholawat"), rows(a));
            assertEquals("No track", text(a, R.id.track_title));
            assertEquals("0:00", text(a, R.id.time_current));
            assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());

            // One row high, scrolled to the third row
            RecyclerView list = list(a);
            // Measures one row's height, scrolls row 2 to the top and lays the list out one row
            // high, so the pause stores row 2 as the position.
            int row = list.getChildAt(0).getHeight();
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(2, 0);
            layout(list, row);
            first.pause();
            // A display whose list shows about one row, so that the restored position shows
            RuntimeEnvironment.setQualifiers("h300dp");
            // A fresh instance, opened after only a pause of the first, restores the list so that
            // row 2 is its first fully visible row.
            RecyclerView restored = open(screen).get().findViewById(R.id.recycler);
            layout(restored, row);
            assertEquals(2, ((LinearLayoutManager) restored.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        }
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveTheService() throws Exception {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            Activity a = open(screen).get();
            List<String> rows = rows(a);
            tapRow(a, 0);
            // Ten milliseconds let the track prepare and start. time_total 0:02 matches the seek
            // bar's maximum of 2000 ms.
            idle(10);
            assertTrue(service.isPlaying());
            assertEquals(rows.get(0), text(a, R.id.track_title));
            assertEquals("0:02", text(a, R.id.time_total));
            assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
            idle(1000);
            assertEquals("0:01", text(a, R.id.time_current));

            // Paused, the elapsed time blinks
            tap(a, R.id.pause);
            // While paused, the elapsed time starts hidden and toggles every 500 ms; resuming
            // shows it steadily again.
            idle(0);
            assertTrue(service.isPaused());
            assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
            View time = a.findViewById(R.id.time_current);
            assertEquals(View.INVISIBLE, time.getVisibility());
            idle(500);
            assertEquals(View.VISIBLE, time.getVisibility());
            idle(500);
            assertEquals(View.INVISIBLE, time.getVisibility());
            tap(a, R.id.play);
            idle(0);
            assertTrue(service.isPlaying());
            assertEquals(View.VISIBLE, time.getVisibility());

            SeekBar bar = a.findViewById(R.id.seekbar);
            assertEquals(2000, bar.getMax());
            // A user-driven change to 1500 seeks the service there, and 1500 ms displays as 0:01,
            // so the shown time drops the partial second.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
            idle(0);
            assertEquals(1500, service.getCurrentPosition());
            assertEquals(1500, bar.getProgress());
            assertEquals("0:01", text(a, R.id.time_current));

            // Next moves to row 1 and previous returns to row 0, and the service's now-playing
            // text agrees with the bar's title.
            tap(a, R.id.next);
            idle(10);
            assertEquals(rows.get(1), text(a, R.id.track_title));
            tap(a, R.id.prev);
            idle(10);
            assertEquals(rows.get(0), service.getNowPlayingText());
            assertEquals(rows.get(0), text(a, R.id.track_title));

            // A track that cannot be played leaves its error on the status line
            ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18080/sholawat_nariyah.ogg"), new IOException());
            // The failing remote row puts its error on the title line and leaves the play button
            // showing because nothing plays.
            tapRow(a, 2);
            idle(10);
            assertEquals("Unable to play " + rows.get(2), text(a, R.id.track_title));
            assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatChangeByButtonAndMenuAndAreKeptAcrossRestarts() throws Exception {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            Activity a = open(screen).get();
            ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
            ImageView repeat = a.findViewById(R.id.indicator_repeat);
            // The colour filter shows an indicator's state: off and on differ, and both indicators
            // use the same on filter.
            Object off = shuffle.getColorFilter();
            tap(a, R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            Object on = shuffle.getColorFilter();
            assertNotEquals(off, on);
            tap(a, R.id.indicator_shuffle);
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            assertEquals(off, shuffle.getColorFilter());

            // Taps cycle repeat from off to one track, then all tracks, then off, and each state
            // has its own icon and toast.
            tap(a, R.id.indicator_repeat);
            assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(a, R.id.indicator_repeat));
            assertEquals(on, repeat.getColorFilter());
            tap(a, R.id.indicator_repeat);
            assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_black_24dp, drawable(a, R.id.indicator_repeat));
            assertEquals(on, repeat.getColorFilter());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            tap(a, R.id.indicator_repeat);
            assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
            assertEquals(off, repeat.getColorFilter());

            // The menu sets the modes directly, leaving shuffle on and repeat on a single track
            // for the new instance to read.
            select(a, R.id.shuffle_mode_on);
            select(a, R.id.repeat_mode_all);
            assertEquals(on, repeat.getColorFilter());
            select(a, R.id.repeat_mode_single);
            assertEquals(on, shuffle.getColorFilter());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(a, R.id.indicator_repeat));

            // A new instance shows the saved modes, on its buttons and in its menu
            Activity b = open(screen).get();
            assertEquals(on, ((ImageView) b.findViewById(R.id.indicator_shuffle)).getColorFilter());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(b, R.id.indicator_repeat));
            Menu menu = shadowOf(b).getOptionsMenu();
            // onPrepareOptionsMenu is called by hand so the checked items reflect the saved modes.
            b.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
            // Menu choices on the new instance turn both indicators back to the off filter.
            select(b, R.id.shuffle_mode_off);
            select(b, R.id.repeat_mode_off);
            assertEquals(off, ((ImageView) b.findViewById(R.id.indicator_shuffle)).getColorFilter());
            assertEquals(off, ((ImageView) b.findViewById(R.id.indicator_repeat)).getColorFilter());
        }
    }

    @Test
    public void theOptionsMenuSharesStopsGoesToTheCurrentTrackAndRefreshes() throws Exception {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            Activity a = open(screen).get();
            List<String> rows = rows(a);
            tapRow(a, 0);
            idle(10);
            // Share starts ACTION_SEND with text naming the current track.
            assertTrue(select(a, R.id.share));
            Intent share = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("Listening to " + rows.get(0), share.getStringExtra(Intent.EXTRA_TEXT));

            // After stop, the play button shows and there is no current track left for
            // goto_current_track.
            select(a, R.id.stop);
            idle(0);
            assertTrue(service.isStopped());
            assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

            select(a, R.id.goto_current_track);
            assertEquals("No current track", ShadowToast.getTextOfLatestToast());

            // Only Audio593145 has refresh. Its action view stays expanded until the reload ends,
            // and the rows match those shown before the reload.
            MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
            if (screen == Audio593145.class) {
                select(a, R.id.refresh);
                assertTrue(refresh.isActionViewExpanded());
                host.runUntil(() -> !refresh.isActionViewExpanded());
                assertEquals(rows, rows(a));
            } else {
                assertNull(refresh);
            }
        }
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            // Stops the service first so the previous screen's playback does not carry over, then
            // asks the new screen to auto-play index 2, the third row.
            service.onStartCommand(new Intent(service.getStopAction()), 0, 0);
            Activity a = open(screen, new Intent().putExtra("AutoPlayTrack", 2)).get();
            idle(10);
            assertTrue(service.isPlaying());
            assertEquals(rows(a).get(2), service.getNowPlayingText());
            assertEquals(rows(a).get(2), text(a, R.id.track_title));
        }
    }

    @Test
    public void theControlBarTakesTheToolbarColours() throws Exception {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            // Built without open, because the colours are set in setup and need no filled list.
            ActivityController<? extends AndromoActivity> c = Robolectric.buildActivity(screen).setup();
            screens.add(c);
            Activity a = c.get();
            Toolbar toolbar = a.findViewById(R.id.toolbar);
            // The control bar's background takes the toolbar's colour. The buttons are tinted
            // SRC_IN, and the texts are coloured with the toolbar theme's textColorPrimary.
            assertEquals(((ColorDrawable) toolbar.getBackground()).getColor(),
                    ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
            TypedArray theme = toolbar.getContext().obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
            int textColour = theme.getColor(0, 0);
            for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
                assertEquals(new PorterDuffColorFilter(textColour, PorterDuff.Mode.SRC_IN), ((ImageView) a.findViewById(id)).getColorFilter());
            }
            for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
                assertEquals(textColour, ((TextView) a.findViewById(id)).getCurrentTextColor());
            }
        }
    }

    @Test
    public void thePlaylistIsSavedOnStopAndReloadedOnRestartAndRecreationKeepsThePlayback() throws Exception {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            boolean expandable = screen == Audio593145.class;
            ActivityController<? extends AndromoActivity> c = open(screen);
            Activity a = c.get();
            List<String> rows = rows(a);
            // Audio593145's list is saved by its manager: once after expanding, then on each stop
            File saved = new File(a.getFilesDir(), "Audio593145_playlist.json");
            // Holds once the saved file exists on Audio593145 only and the manager is not saving;
            // on Audio593144 it needs the file to be absent.
            BooleanSupplier written = () -> saved.exists() == expandable && Audio593145_PlaylistManager.getStatus(a) != PlaylistStatus.SAVING;
            host.runUntil(written);
            // The file is deleted so that the wait after stop shows the stop wrote it again.
            saved.delete();
            // The first item is kept by identity. After restart, Audio593145's adapter holds a
            // freshly loaded object and Audio593144's keeps the same one, since the comparison
            // parses as (item != track) == expandable.
            Object track = ((PlaylistAdapter) list(a).getAdapter()).getItem(0);
            c.pause().stop();
            host.runUntil(written);
            c.restart().resume();
            // and loaded again on restart
            host.runUntil(() -> ((PlaylistAdapter) list(a).getAdapter()).getItem(0) != track == expandable);
            assertEquals(rows, rows(a));

            tapRow(a, 1);
            // 1010 ms of play puts the time at 0:01. Pausing before recreate lets the new instance
            // show the same track, the times and the play button, and the time keeps blinking.
            idle(1010);
            tap(a, R.id.pause);
            idle(0);
            c.recreate();
            Activity b = c.get();
            host.runUntil(() -> list(b).getChildCount() > 0);
            assertEquals(rows.get(1), text(b, R.id.track_title));
            assertEquals("0:01", text(b, R.id.time_current));
            assertEquals("0:02", text(b, R.id.time_total));
            assertEquals(View.VISIBLE, b.findViewById(R.id.play).getVisibility());
            int shown = b.findViewById(R.id.time_current).getVisibility();
            idle(500);
            assertNotEquals(shown, b.findViewById(R.id.time_current).getVisibility());
        }
    }
}
