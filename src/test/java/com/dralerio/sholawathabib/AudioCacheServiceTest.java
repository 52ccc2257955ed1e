/*
 * Drives AudioCacheService under Robolectric through downloads, queue cancellation, deletion,
 * merging an old index, saving and reloading, and refused requests. setUp clears static state,
 * creates the service and reaches it through its binder, then registers a receiver that records
 * the last segment of each progress or cache action and tracks the largest progress maximum shown
 * on the download notification. Robolectric only queues the services the cache service starts, so
 * startPending hands each worker intent to one kept instance per worker class. runUntil repeats
 * that and drains the main looper until a condition holds; any other started intent is kept in
 * othersStarted for assertions.
 */
package com.dralerio.sholawathabib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String P = "com.example.sholawathabib.";
    static final String HOST = "http://localhost:18080/";
    static final String URL = HOST + "sholawat_nariyah.ogg", URL2 = HOST + "al_madad.ogg";
    /**
     * Index file names; setUp clears the registration of all three so a map kept by an earlier
     * test cannot leak into the next.
     */
    static final String MAIN = "audio_cache.dat", OTHER = "Audio593144_cache.dat", LEGACY = "Audio593145_cache.dat";
    /**
     * Only these classes are run in-process by startPending; any other started service, such as
     * the playback service an autoplay intent targets, is recorded instead.
     */
    static final List<Class<? extends Service>> WORKERS = Arrays.asList(
            FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService svc;
    /**
     * One instance per worker class, created on first use, so a worker keeps its state across
     * start commands as it would in one process.
     */
    final Map<Class<?>, Service> workers = new HashMap<>();
    final List<Intent> othersStarted = new ArrayList<>();
    /**
     * Entries are the last dot-separated part of each action, for example DOWNLOADED; runUntil
     * conditions read the list between looper rounds.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * startId grows with every worker start command so each gets a distinct id. progressMax keeps
     * the largest EXTRA_PROGRESS_MAX seen, so a value above zero shows a determinate progress bar
     * appeared at some point.
     */
    int startId, progressMax;

    @Before
    public void setUp() throws Exception {
        stubs.RemoteHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // The support library's LocalBroadcastManager and the cache registry are static: start afresh
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static field null, the next getInstance builds a new manager, dropping
        // receivers registered in earlier tests.
        instance.set(null, null);
        for (String name : new String[] {MAIN, OTHER, LEGACY})
            AudioCacheService.registerCache(name, null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Reaches the service through its own binder, as a bound screen would, not through the
        // controller.
        svc = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        // A filter must list every category an intent carries, so DEFAULT is added to match
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                events.add(action.substring(action.lastIndexOf('.') + 1));
                // the service's own receiver, registered first, has updated the notification
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                // Null once the notification has been removed, for example after the foreground
                // ends.
                if (n != null)
                    progressMax = Math.max(progressMax, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter);
        // Every test starts with MAIN as the current index.
        svc.selectFile(MAIN);
    }

    /** Starts the pending started services: the workers (one instance each) run, the rest are kept. */
    void startPending() {
        Intent intent;
        // Each call takes the next intent off the shadow's queue, so intents started by workers
        // during the loop are drained too and the loop ends only when none remain.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service worker = null;
            for (Class<? extends Service> c : WORKERS)
                if (c.getName().equals(intent.getComponent().getClassName()))
                    worker = workers.computeIfAbsent(c, k -> Robolectric.buildService(c).create().get());
            if (worker == null)
                othersStarted.add(intent);
            else
                worker.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the started services and the main looper until done, 10 s at most. */
    void runUntil(BooleanSupplier done) throws Exception {
        // The condition is checked after every round; the 10 ms sleep gives time to work the
        // looper does not drive.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            startPending();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                break;
            // Checked after the condition, so a round that satisfies it never fails; otherwise the
            // test fails after 10 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // A last drain picks up services started by callbacks during the final idle, so the queue
        // is empty when assertions run.
        startPending();
    }

    AudioCacheMap readIndex(String name) throws Exception {
        // Reads the index from disk into a new map, separate from the service's in-memory copy, so
        // assertions see what was actually saved.
        AudioCacheMap map = new AudioCacheMap(8, null);
        AudioCacheLoader.read(app, name, map);
        return map;
    }

    @Test
    public void downloadsWithProgressNotificationAndAutoplaysOnce() throws Exception {
        // AudioService is not a worker, so when the download completes this intent lands in
        // othersStarted, which is how the autoplay is observed.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, "com.dralerio.sholawathabib.AudioService");
        assertTrue(svc.startDownload(URL, false, true, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        // Starting a download puts the service in the foreground with the download notification.
        assertEquals(R.id.audio_download_notification, shadowOf(svc).getLastForegroundNotificationId());
        // While it downloads, the other screen's index, which lists the same track, becomes current
        svc.selectFile(OTHER);
        // Marks the same track queued in OTHER too, so completion must be reported for both
        // indexes: two DOWNLOADED events are awaited.
        svc.setStatus(URL, CacheItem.CacheState.QUEUED);
        runUntil(() -> Collections.frequency(events, "DOWNLOADED") == 2);

        // One PLAY although two indexes reported the download: the autoplay runs once.
        assertEquals(1, othersStarted.size());
        assertEquals(P + "audio.action.PLAY", othersStarted.get(0).getAction());
        assertTrue(progressMax > 0);
        assertTrue(shadowOf(svc).isForegroundStopped());
        // MAIN is read from disk: the index that asked is saved with the result although OTHER
        // became current.
        CacheItem item = readIndex(MAIN).getItem(URL);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertTrue(new File(svc.getFilePath(item.fileName)).length() > 0);
        assertEquals(CacheItem.CacheState.DOWNLOADED, svc.getItem(URL).state);

        // A request that starts no download ends the foreground it began
        assertTrue(svc.startDownload(URL, false, false, null));
        assertTrue(shadowOf(svc).isForegroundStopped());
        // An empty URL is refused; the foreground stays stopped and the current index is still
        // OTHER.
        assertFalse(svc.startDownload("", false, false, null));
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertEquals(OTHER, svc.getCurrentFileName());
    }

    @Test
    public void keepsADownloadAskedForBeforeAFileIsSelected() throws Exception {
        // A second instance on which setUp never selected a file.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // A screen asks by intent while its binding has not connected yet
        fresh.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", URL), 0, 1);
        // Only selecting a file lets the held request run; the wait on isCached shows it was kept,
        // not dropped.
        fresh.selectFile(OTHER);
        runUntil(() -> fresh.isCached(URL));
        assertTrue(shadowOf(fresh).isForegroundStopped());
    }

    @Test
    public void cancelsQueuedDownload() throws Exception {
        svc.download(URL);
        svc.download(URL2);
        // URL2 is cancelled while still queued behind URL, whose download continues.
        svc.cancelDownload(URL2);
        // Waits for both outcomes, since the completed and the cancelled download end at different
        // times.
        runUntil(() -> events.contains("DOWNLOADED") && svc.getItem(URL2).state == CacheItem.CacheState.CANCELLED);
        assertTrue(svc.isCached(URL));
        assertFalse(svc.isCached(URL2));
        assertFalse(new File(svc.getFilePath(URL2)).exists());
    }

    @Test
    public void deletesCachedFileAndResetsRecord() throws Exception {
        svc.download(URL);
        runUntil(() -> svc.isCached(URL));
        String path = svc.getFilePath(URL);
        assertTrue(new File(path).exists());

        // Deletion completes asynchronously; DELETED marks the end.
        assertTrue(svc.deleteFile(URL));
        runUntil(() -> events.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(svc.isCached(URL));
        // The record stays in the index, reset to READY rather than removed.
        assertEquals(CacheItem.CacheState.READY, svc.getItem(URL).state);
    }

    @Test
    public void mergesOldIndexOnceSavesAndLoadsIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setState(URL2, CacheItem.CacheState.QUEUED);
        // A legacy index on disk that lists URL2 as queued, a track the current index does not
        // have.
        AudioCacheSaver.write(app, LEGACY, old);
        // Set before merging so the assertion after the merge shows the merge keeps this existing
        // value.
        svc.setPlaybackPosition(URL, 42000);

        svc.mergeAndDelete(LEGACY);
        // Waits both for the merged load and for the legacy file's removal.
        runUntil(() -> events.contains("LOADED") && !app.getFileStreamPath(LEGACY).exists());
        assertTrue(svc.hasItem(URL2));
        assertEquals(42000, svc.getItem(URL).playbackPosition);
        svc.mergeAndDelete(LEGACY);
        // runUntil drained the queue, so a null here means the second merge started no worker.
        assertNull(shadowOf(app).getNextStartedService());

        svc.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runUntil(() -> events.contains("SAVED"));
        // The QUEUED state merged from the legacy index reached MAIN on disk.
        assertEquals(CacheItem.CacheState.QUEUED, readIndex(MAIN).getState(URL2));

        controller.destroy();
        // Unregistering MAIN makes the next instance load the index from disk instead of reusing
        // the kept map.
        AudioCacheService.registerCache(MAIN, null);
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.selectFile(MAIN);
        runUntil(() -> again.hasItem(URL2) && again.getItem(URL).playbackPosition == 42000);
    }

    @Test
    public void refusedDownloadsEndAsErrorWithoutFile() throws Exception {
        // One URL the host cannot serve and one that is a page, not audio; both downloads must end
        // as errors.
        String missing = HOST + "missing.ogg", page = HOST + "7.html";
        svc.download(missing);
        svc.download(page);
        runUntil(() -> svc.getItem(missing).state == CacheItem.CacheState.ERROR
                && svc.getItem(page).state == CacheItem.CacheState.ERROR);
        for (String uri : new String[] {missing, page}) {
            assertFalse(svc.isCached(uri));
            assertFalse(new File(svc.getFilePath(uri)).exists());
            // Neither the final file nor the partial file with the .part suffix is left behind.
            assertFalse(new File(svc.getFilePath(uri) + ".part").exists());
        }
    }

    @Test
    public void resetsSavedPlaybackPosition() throws Exception {
        AudioCacheMap index = new AudioCacheMap(8, null);
        index.setPlaybackPosition(URL, 42000);
        // Written to OTHER before selection, so selecting OTHER loads a saved position of 42000.
        AudioCacheSaver.write(app, OTHER, index);
        svc.selectFile(OTHER);
        // SAVED must arrive too, so the later change is compared against a save that has already
        // happened.
        runUntil(() -> svc.getItem(URL).playbackPosition == 42000 && events.contains("SAVED"));

        Thread.sleep(5); // the change must be newer than the last save, which is timed in milliseconds
        // Resetting to zero must persist as a change like any other position.
        svc.setPlaybackPosition(URL, 0);
        assertEquals(0, svc.getItem(URL).playbackPosition);
        // Destroying the service is what writes the index here.
        controller.destroy();
        // Retried because the file may not yet be written or may be mid-write; a failed read
        // counts as not yet done.
        runUntil(() -> { try { return readIndex(OTHER).getPlaybackPosition(URL) == 0; } catch (Exception e) { return false; } });
    }
}
