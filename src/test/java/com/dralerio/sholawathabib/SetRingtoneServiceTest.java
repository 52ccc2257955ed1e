/*
 * Robolectric tests that start SetRingtoneService with one intent, as the app's screens do, and
 * then check each outcome: the file copied into the public ringtone, notification or alarm folder,
 * the MediaStore row inserted for it, the default sound URI, the local broadcast answer and the
 * toast. setUp grants permissions and registers a local receiver that records broadcast actions in
 * answers. set() clears that list, runs the service on the test thread, then drains the main
 * looper so broadcasts and toasts arrive before the asserts. The cases cover a bundled asset, a
 * track found only in the download cache, and a failed remote copy.
 */
package com.dralerio.sholawathabib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import stubs.RemoteHost;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix for both the extra keys and the broadcast actions; it has to match the strings the
     * service uses, or the extras go unread and no answer reaches the receiver.
     */
    private static final String P = "com.example.sholawathabib.SetRingtoneService.";
    /**
     * TYPES, DIRS, COLUMNS and NAMES are parallel arrays read with one index, so their order must
     * stay aligned: for i = 2 they give TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM and
     * R.string.alarm_sound.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] DIRS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final String[] COLUMNS = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    private static final int[] NAMES = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As the screens register their SetRingtoneReceiver
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent matches only if the filter holds every one of its categories, so this lets
        // answers that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept, so the tests compare the joined list, such as a single
                // "…RINGTONE_SET".
                answers.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service with the screens' extras and waits for its answer and toast. */
    private void set(AudioItem item, int type) {
        // assertSetForEachType calls this three times, and clearing the list keeps each check to
        // the answers of the current call only.
        answers.clear();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        // Asset folder that a bare file name such as "sholawat_badar.ogg" is read from; the asset
        // test takes its expected bytes from the same folder under src/main/assets.
        intent.putExtra(P + "AUDIO_FOLDER", "Audio593144/playlist_0");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so the copy and the insert are
        // done when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Local broadcasts and toasts are posted to the main looper, so the receiver and
        // ShadowToast see nothing until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSetForEachType(AudioItem item, String fileName, String source) throws Exception {
        for (int i = 0; i < TYPES.length; i++) {
            set(item, TYPES[i]);
            File file = new File(Environment.getExternalStoragePublicDirectory(DIRS[i]), fileName);
            assertArrayEquals(Files.readAllBytes(Paths.get(source)), Files.readAllBytes(file.toPath()));
            List<ShadowContentResolver.InsertStatement> rows = shadowOf(app.getContentResolver()).getInsertStatements();
            // The shadow resolver keeps every insert made during the test, so the last entry is
            // the row from this pass.
            ContentValues row = rows.get(rows.size() - 1).getContentValues();
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(item.title, row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/ogg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertTrue(row.getAsBoolean(COLUMNS[i]));
            // Depends on the shadow resolver numbering inserted rows from 1. On the alarm pass
            // three rows exist, so the expected default is the insert URI followed by "/3".
            assertEquals(rows.get(rows.size() - 1).getUri() + "/" + rows.size(),
                    String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[i])));
            // Exactly one answer, RINGTONE_SET, with no ERROR before or after it.
            assertEquals(P + "RINGTONE_SET", String.join(",", answers));
            assertEquals(app.getString(R.string.sound_set, item.title, app.getString(NAMES[i])), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void assetTrackIsSetForEachType() throws Exception {
        assertSetForEachType(new AudioItem("sholawat_badar.ogg", "Sholawat Badar", null, AudioItem.TrackType.AUDIO),
                "sholawat_badar.ogg", "src/main/assets/Audio593144/playlist_0/sholawat_badar.ogg");
    }

    @Test
    public void cachedTrackIsCopiedFromTheCache() throws Exception {
        String uri = "http://localhost:18080/only_cached.ogg";
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // The cache entry is named cached.ogg, but the file checked afterwards is named
        // only_cached.ogg. This shows the target name comes from the track URI and not from the
        // cache file.
        cache.setFileName(uri, "cached.ogg");
        cache.setDownloaded(uri, true);
        // Files.copy does not create parent folders, so the cache directory has to exist first.
        new File(cache.getDirectory()).mkdirs();
        Files.copy(Paths.get("stubs/www/ya_rasulallah.ogg"), Paths.get(cache.getFilePath(uri)));
        // The registration is static and outlives this test; the finally block clears it with null
        // so later tests do not find this cache.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            set(new AudioItem(uri, "Only Cached", null, AudioItem.TrackType.AUDIO), RingtoneManager.TYPE_ALARM);
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/ya_rasulallah.ogg")),
                Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "only_cached.ogg").toPath()));
        assertEquals(P + "RINGTONE_SET", String.join(",", answers));
    }

    @Test
    public void failedCopySendsErrorAndKeepsTheDefault() throws Exception {
        // With the host running, RemoteHost answers missing.ogg with a 404. The copy therefore
        // fails on the response and not on an unreachable host.
        RemoteHost.start();
        set(new AudioItem("http://localhost:18080/missing.ogg", "Missing", null, AudioItem.TrackType.AUDIO), RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", String.join(",", answers));
        assertEquals(app.getString(R.string.unable_to_set_sound, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        // On failure nothing is left behind: no file, no MediaStore row, and the ringtone default
        // stays unset.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "missing.ogg").exists());
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
