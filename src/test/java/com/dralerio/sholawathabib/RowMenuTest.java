/*
 * Drives the long-press row menu of both audio screens under Robolectric, with an AppHost that
 * runs the app's services. Each test opens a screen, lays it out, long-presses a row, reads the
 * menu entries by group id and clicks one. It then waits with host.runUntil for the outcome: a
 * track info dialog, a toast, a cache state or a playback state. Sound entries pass first through
 * the write-settings screen and then the storage permission prompt, whose answers are handed back
 * by hand. Each sound that is set is confirmed by a local broadcast, which the receiver from setUp
 * records in answers. The SystemActivity shadow routes managed dialogs back to Activity's own
 * code.
 */
package com.dralerio.sholawathabib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The row context menu of both audio screens, opened by a long press as the user does: track info,
 * the sounds with their permission flow, and the cache and playback entries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RowMenuTest.SystemActivity.class)
public class RowMenuTest {
    /** Android's managed dialogs (ShadowActivity prepares a dialog once and removeDialog leaves it up) and permission answers. */
    @Implements(Activity.class)
    public static class SystemActivity extends ShadowActivity {
        /**
         * The activity this shadow belongs to; reflector calls made on it reach Activity's real
         * methods.
         */
        @RealObject private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct in Real calls Activity's own showDialog rather than ShadowActivity's, so the
            // framework's managed-dialog bookkeeping runs.
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            // Activity's own removeDialog is used as well, so a removed dialog is dismissed and
            // dropped, and the next showDialog for that id builds it afresh.
            reflector(Real.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void removeDialog(int id);

            void dispatchActivityResult(String who, int requestCode, int resultCode, Intent data, String reason);
        }
    }

    /**
     * Every test loops over both screens. On each, row 2 is treated as the remote cacheable track
     * and row 3 as the live stream.
     */
    private static final List<Class<? extends AndromoActivity>> SCREENS = Arrays.asList(Audio593144.class, Audio593145.class);
    /**
     * These are the group ids of the menu entries, and entries compares ordered lists of them. The
     * sound groups 1 to 3 also equal the request codes that answerStorage expects for ringtone,
     * notification and alarm.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, INFO = 6, DOWNLOAD_PLAY = 11, DOWNLOAD = 12,
            CANCEL = 13, PLAY = 14, PAUSE = 16, STOP = 17, RESTART = 18, REMOVE = 19;
    private static final String REMOTE = "http://localhost:18080/sholawat_nariyah.ogg";
    /**
     * The live-stream title joins its lines with the platform separator, so the expected strings
     * use it too.
     */
    private static final String NL = System.getProperty("line.separator");

    private AppHost host;
    private ActivityController<? extends AndromoActivity> controller;
    /**
     * Actions of the set-sound broadcasts received since the last assertSet. assertSet expects
     * exactly one and clears the list, and soundRefusals expects none.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        IntentFilter filter = new IntentFilter("com.example.sholawathabib.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver listens on the application's LocalBroadcastManager, which stays registered
        // for the whole test across both screens.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    private AndromoActivity open(Class<? extends AndromoActivity> type) throws Exception {
        // Toasts are reset on every open, so the latest-toast and toast-count checks only see what
        // the current screen showed.
        ShadowToast.reset();
        controller = Robolectric.buildActivity(type).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // setup returns before the list is filled. The wait asks for more than three rows because
        // the tests use rows up to index 3.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 3);
        return controller.get();
    }

    /** Long-presses the laid-out row; the entries of its context menu dialog. */
    private static ListView menu(Activity screen, int row) {
        // The decor view is measured and laid out at 480 x 800 so the RecyclerView binds its rows;
        // before layout, findViewHolderForAdapterPosition has no holder to return.
        View window = screen.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // The long press opens the context menu as a dialog whose list holds MenuItem objects, so
        // the latest dialog is taken to be that menu.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<Integer> groups(Activity screen, int row) {
        ListView entries = menu(screen, row);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            groups.add(((MenuItem) entries.getItemAtPosition(i)).getGroupId());
        }
        // The menu is dismissed so that the next menu or info lookup does not mistake it for a
        // newer dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return groups;
    }

    private static List<Integer> entries(Integer... more) {
        // These entries appear on every row, in order, and callers append the row's
        // state-dependent ones. For example, the uncached remote row gives INFO, RINGTONE,
        // NOTIFICATION, ALARM, SHARE, PLAY, RESTART, DOWNLOAD_PLAY and DOWNLOAD.
        List<Integer> groups = new ArrayList<>(Arrays.asList(INFO, RINGTONE, NOTIFICATION, ALARM, SHARE, PLAY));
        groups.addAll(Arrays.asList(more));
        return groups;
    }

    private static void choose(Activity screen, int row, int group) {
        ListView entries = menu(screen, row);
        for (int i = 0; i < entries.getCount(); i++) {
            // Only the first entry carrying the group is clicked, and a row without that group
            // fails the test instead of silently clicking nothing.
            if (((MenuItem) entries.getItemAtPosition(i)).getGroupId() == group) {
                entries.performItemClick(null, i, i);
                return;
            }
        }
        fail("no entry of group " + group + " on row " + row);
    }

    private static AudioItem item(Activity screen, int row) {
        // Returns the AudioItem behind a row. Tests change its uri in place to steer the later
        // lookups for that row.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** The track info dialog (2) when it shows, else null. */
    private static Dialog info() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog counts only if it is showing and has title_text, so both a dismissed info
        // dialog and the progress dialog give null.
        return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null ? d : null;
    }

    /** A section's text, null when it is hidden. */
    private static String text(Dialog d, int id) {
        TextView view = d.findViewById(id);
        // Hidden sections read as null, so one assertion checks both the text and whether the
        // section shows.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Chooses Track info: the getting-info dialog (3), then whatever the lookup leaves showing. */
    private Dialog trackInfo(Activity screen, int row) throws Exception {
        choose(screen, row, INFO);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be up right after the click. The wait ends when it closes,
        // whether the lookup succeeded or failed.
        assertTrue(progress instanceof ProgressDialog);
        host.runUntil(() -> !progress.isShowing());
        return info();
    }

    private static void tag(String source, String title) {
        // Robolectric's retriever answers with these tags for the given source, and all tracks
        // share the artist, album and year so one expected line fits every row.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Habib Syech");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Majelis");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetOrRemoteTrackAndSurvivesRecreation() throws Exception {
        // Every asset file descriptor is one data source to the retriever
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Any asset row therefore reads the asset tags, and row 2 reads the remote ones.
        tag("asset", "Asset Tag");
        tag(REMOTE, "Remote Tag");
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = open(type);
            for (int row : new int[] {0, 2}) {
                Dialog d = trackInfo(screen, row);
                // Audio593145's TrackInfoLoadedListener takes the title from the item, not the tags
                assertEquals(type == Audio593145.class ? item(screen, row).title : row == 0 ? "Asset Tag" : "Remote Tag",
                        text(d, R.id.title_text));
                // Artist, album and year come from the tags, and the description always comes from
                // the item.
                assertEquals("Habib Syech Majelis 2015 " + item(screen, row).description, text(d, R.id.artist_text) + " "
                        + text(d, R.id.album_text) + " " + text(d, R.id.year_text) + " " + text(d, R.id.description_text));
                assertNull(text(d, R.id.shoutcast_text));
                // Row 0's dialog is dismissed, but row 2's stays open, so recreation has to bring
                // it back.
                if (row == 0) {
                    d.dismiss();
                }
            }
            controller.recreate();
            // After recreate, host.run lets the restored screen finish its lookup, and info() must
            // find row 2's dialog again.
            host.run();
            assertEquals(type == Audio593145.class ? "Sholawat Nariyah" : "Remote Tag", text(info(), R.id.title_text));
            assertEquals("Habib Syech", text(info(), R.id.artist_text));
            info().dismiss();
        }
    }

    @Test
    public void liveStreamInfoShowsTheStatusPageAndAFailedPageIsNotFetchedAgain() throws Exception {
        // Counts requests to a local server that answers every path with 404, to show how often
        // the failed status page is fetched.
        AtomicInteger fetches = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 18081), 0);
        failing.createContext("/", exchange -> {
            fetches.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        failing.start();
        try {
            for (Class<? extends AndromoActivity> type : SCREENS) {
                fetches.set(0);
                AndromoActivity screen = open(type);
                // With its own URI, the live row's status page fills the title with the station
                // and current song, separated by a blank line. It also fills a status section with
                // listener and bitrate lines.
                Dialog d = trackInfo(screen, 3);
                assertEquals("Radio Sholawat" + NL + NL + "Majelis Live - Sholawat Badar", text(d, R.id.title_text));
                assertEquals(String.join(NL, "Online", "Listeners: 3 (2 unique)", "Peak listeners: 12",
                        "Max listeners: 100", "Bitrate: 128 kbps"), text(d, R.id.shoutcast_text));
                d.dismiss();

                // After the uri points at the failing server, both lookups show only the station
                // name and the description. fetches stays at 1, so the second lookup reuses the
                // failed result without another request. The counter is reset for each screen.
                item(screen, 3).uri = "http://localhost:18081/live";
                for (int request = 1; request <= 2; request++) {
                    d = trackInfo(screen, 3);
                    assertEquals("Radio Sholawat", text(d, R.id.title_text));
                    assertNull(text(d, R.id.shoutcast_text));
                    assertEquals("The live broadcast of the majelis.", text(d, R.id.description_text));
                    assertEquals(1, fetches.get());
                    d.dismiss();
                }
            }
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void failedLookups() throws Exception {
        // Reading tags from the remote source throws, and the two screens react differently, as
        // asserted below.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException());
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = open(type);
            // An asset that can't be opened: Audio593145 tells the user
            item(screen, 0).uri = "missing.ogg";
            // null means no info dialog was left after the progress closed.
            assertNull(trackInfo(screen, 0));
            assertEquals(type == Audio593145.class ? screen.getString(R.string.unable_to_get_track_info) : null,
                    ShadowToast.getTextOfLatestToast());
            // Tags that can't be read: Audio593145 shows the track without them
            Dialog d = trackInfo(screen, 2);
            if (type == Audio593145.class) {
                assertEquals("Sholawat Nariyah", text(d, R.id.title_text));
                assertNull(text(d, R.id.artist_text));
            } else {
                // On Audio593144, unreadable tags leave no dialog at all.
                assertNull(d);
            }
        }
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() throws Exception {
        tag(REMOTE, "Remote Tag");
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = open(type);
            // The lookup waits behind this task in AsyncTask's serial queue
            CountDownLatch gate = new CountDownLatch(1);
            // This task holds AsyncTask's single serial thread until the gate opens, so the lookup
            // queued by choose cannot start before its progress dialog is cancelled.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            choose(screen, 2, INFO);
            ShadowDialog.getLatestDialog().cancel();
            host.run();
            gate.countDown();
            // FutureTask runs after the lookup in the same serial queue, so once get returns, the
            // cancelled lookup has finished. host.run then delivers anything it posted, and no
            // info dialog may appear.
            FutureTask<Void> after = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(after);
            after.get();
            host.run();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(info());
        }
    }

    private void canWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this app. Refused access makes the sound entries show
        // the write-settings explanation first.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Confirms the write-settings explanation; the system screen it opens. */
    private Intent openWriteSettings(Activity screen) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the system's manage-write-settings screen for the app's own
        // package with request code 50. Tests feed that screen's result back with receiveResult.
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        return settings.intent;
    }

    /** Answers the storage permission prompt the way the system hands the answer to the screen. */
    private void answerStorage(Activity screen, int requestCode, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (grant) {
            // The grant is applied to the app before the answer is delivered, so a permission
            // check made while handling the answer agrees with it.
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The answer travels as an activity result with the requestPermissions prefix, which the
        // framework turns into the screen's permission callback for requestCode.
        reflector(SystemActivity.Real.class, screen).dispatchActivityResult("@android:requestPermissions:", requestCode,
                Activity.RESULT_OK, answer, "");
    }

    private void assertSet(Activity screen, int row, String directory, int typeName) throws Exception {
        // Waits for the sound_set toast naming the track and sound type. It then checks that the
        // file named by the last segment of the item's URI was written, non-empty, into that
        // type's public directory.
        String toast = screen.getString(R.string.sound_set, item(screen, row).title, screen.getString(typeName));
        host.runUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        String file = Uri.parse(item(screen, row).uri).getLastPathSegment();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(directory), file).length() > 0);
        assertEquals(Arrays.asList("com.example.sholawathabib.SetRingtoneService.RINGTONE_SET"), answers);
        answers.clear();
    }

    @Test
    public void eachSoundIsSetThroughTheWriteSettingsAndStoragePermissions() throws Exception {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = open(type);
            // Both permissions start refused. The ringtone request goes to write settings first,
            // and once access is granted and the result returns, it goes on to the storage prompt
            // with code 1.
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            canWriteSettings(false);
            choose(screen, 0, RINGTONE);
            Intent settings = openWriteSettings(screen);
            canWriteSettings(true);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
            answerStorage(screen, 1, true);
            assertSet(screen, 0, Environment.DIRECTORY_RINGTONES, R.string.ringtone);

            // Storage is refused again while write settings stays allowed, so the notification
            // request goes straight to the storage prompt with code 2.
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            choose(screen, 0, NOTIFICATION);
            answerStorage(screen, 2, true);
            assertSet(screen, 0, Environment.DIRECTORY_NOTIFICATIONS, R.string.notification_sound);

            // With both permissions held, the alarm is set on the remote row with no prompt at
            // all.
            choose(screen, 2, ALARM);
            assertSet(screen, 2, Environment.DIRECTORY_ALARMS, R.string.alarm_sound);
        }
    }

    @Test
    public void soundRefusals() throws Exception {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = open(type);
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // A live stream cannot become a sound, and the toast names the sound type that was
            // refused.
            choose(screen, 3, ALARM);
            assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());

            // Unmounted storage is refused before any prompt. Storage is mounted again so the
            // later steps run normally.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            choose(screen, 0, NOTIFICATION);
            assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // No phone: no ringtone entry
            shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertEquals(Arrays.asList(INFO, NOTIFICATION, ALARM, SHARE, PLAY), groups(screen, 0));
            shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

            // Write-settings access refused on the system screen, then its explanation cancelled
            canWriteSettings(false);
            choose(screen, 0, RINGTONE);
            // A cancelled result from the system screen ends the ringtone request. A cancelled
            // explanation ends the alarm request, and neither of them reaches the storage prompt.
            shadowOf(screen).receiveResult(openWriteSettings(screen), Activity.RESULT_CANCELED, null);
            choose(screen, 0, ALARM);
            ShadowDialog.getLatestDialog().cancel();
            host.run();
            assertNull(shadowOf(screen).getLastRequestedPermission());
            canWriteSettings(true);

            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            choose(screen, 0, ALARM);
            // After the storage denial, sent with code 3, no set broadcast arrives, and the toast
            // total since open stays at two.
            answerStorage(screen, 3, false);
            host.run();
            assertEquals(2, ShadowToast.shownToastCount());
            assertTrue(answers.isEmpty());
        }
    }

    @Test
    public void cacheEntriesShowOnlyWhereTheyActAndReachTheCache() throws Exception {
        // host.service returns the running service instance, so cache states are read from it
        // directly.
        AudioCacheService cache = host.service(AudioCacheService.class);
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = open(type);
            // The asset and live rows never show cache entries. The uncached remote row adds
            // restart, download-and-play and download.
            assertEquals(entries(), groups(screen, 0));
            assertEquals(entries(), groups(screen, 3));
            assertEquals(entries(RESTART, DOWNLOAD_PLAY, DOWNLOAD), groups(screen, 2));

            // DOWNLOAD only queues the item, and the menu then offers cancel instead of the
            // download entries.
            choose(screen, 2, DOWNLOAD);
            assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE).state);
            assertEquals(entries(RESTART, CANCEL), groups(screen, 2));
            // The cancel reaches the downloader before it gets to the queued download
            Intent download = shadowOf(host.app).getNextStartedService();
            choose(screen, 2, CANCEL);
            host.run();
            // The download intent captured before the cancel is handed to FileDownloader only
            // after host.run has processed the cancel.
            host.service(FileDownloader.class).onStartCommand(download, 0, 100);
            host.runUntil(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.CANCELLED);
            assertFalse(cache.isCached(REMOTE));

            // A second download runs to the end, leaving a non-empty cached file and a remove
            // entry in place of download.
            choose(screen, 2, DOWNLOAD);
            host.runUntil(() -> cache.isCached(REMOTE));
            File file = new File(cache.getFilePath(REMOTE));
            assertTrue(file.length() > 0);
            assertEquals(entries(RESTART, REMOVE), groups(screen, 2));

            // RESTART on a cached track that is not playing resets its saved position from 42000
            // to 0.
            cache.setPlaybackPosition(REMOTE, 42000);
            choose(screen, 2, RESTART);
            assertEquals(0, cache.getItem(REMOTE).playbackPosition);

            // REMOVE deletes the cached file on disk as well as the cache entry.
            choose(screen, 2, REMOVE);
            host.runUntil(() -> !cache.isCached(REMOTE));
            assertFalse(file.exists());
        }
    }

    @Test
    public void downloadAndPlayPlaysTheTrackWhichThenPausesResumesRestartsAndStops() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService audio = host.service(AudioService.class);
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity screen = open(type);
            choose(screen, 2, DOWNLOAD_PLAY);
            host.runUntil(() -> audio.isPlaying());
            // One second on the main looper moves playback forward, which the pause check below
            // relies on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertTrue(cache.isCached(REMOTE));
            assertEquals(REMOTE, audio.getCurrentItem().uri);
            // While the remote row plays, its menu shows pause, stop, restart and remove, and row
            // 1, which is not current, shows only the common entries.
            assertEquals(entries(PAUSE, STOP, RESTART, REMOVE), groups(screen, 2));
            assertEquals(entries(), groups(screen, 1));

            choose(screen, 2, PAUSE);
            host.runUntil(() -> audio.isPaused());
            int paused = audio.getCurrentPosition();
            // Pausing after the one-second idle leaves the position at 1000 ms or more.
            assertTrue(paused >= 1000);
            // Play on the control bar resumes where the row menu paused
            screen.findViewById(R.id.play).performClick();
            host.runUntil(() -> audio.isPlaying());
            assertTrue(audio.getCurrentPosition() >= paused);
            choose(screen, 2, PAUSE);
            host.runUntil(() -> audio.isPaused());
            cache.setPlaybackPosition(REMOTE, 1000);
            // RESTART while paused seeks to 0 and clears the saved position. The row stays
            // current, so stop remains, while pause is gone because nothing plays.
            choose(screen, 2, RESTART);
            host.run();
            assertEquals(0, audio.getCurrentPosition());
            assertEquals(0, cache.getItem(REMOTE).playbackPosition);
            assertEquals(entries(STOP, RESTART, REMOVE), groups(screen, 2));

            // Playing row 1 from its menu moves the playlist index to 1. Once stopped, row 1's
            // menu falls back to the common entries, and the cached file is removed before the
            // next screen's pass.
            choose(screen, 1, PLAY);
            host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
            choose(screen, 1, STOP);
            host.runUntil(() -> audio.isStopped());
            assertEquals(entries(), groups(screen, 1));
            choose(screen, 2, REMOVE);
            host.runUntil(() -> !cache.isCached(REMOTE));
        }
    }
}
