/*
 * Builds the test environment once per test. The constructor starts the stub host, resets state
 * that would leak between tests and registers the two services for binding. Services are created
 * lazily through service() and cached by class name, so a bind and a later start reach the same
 * instance. run() delivers queued start intents to those instances and idles the main looper;
 * runUntil repeats that until a condition holds.
 */
package com.dralerio.sholawathabib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays Android's part for the app's services under Robolectric: the screens bind to the real
 * AudioService and AudioCacheService, and every service they (or a PendingIntent) start runs in
 * one instance per class. The stubs/ remote host is up, external storage is mounted and every
 * media source plays for two seconds.
 */
final class AppHost {

    /**
     * The application Robolectric created for the current test; bindings and started intents are
     * recorded on its shadow.
     */
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Increases by one for every delivered start, the first being 1.
     */
    private int startId;

    AppHost() throws Exception {
        stubs.RemoteHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The support library's LocalBroadcastManager and the cache registry outlive a test
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static singleton makes the next getInstance build a new manager, so
        // receivers from an earlier test get no broadcasts.
        instance.set(null, null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Every media source gets a duration of 2000 ms and a preparation delay of 10 ms, so
        // playback never fails on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        // The screens bind the cache service with a plain intent, the audio service with several
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(new Intent()));
        // Registered by component name, so any bind intent naming AudioService gets this binder;
        // onBind is called once here, with a bare intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The cast holds because the map is keyed by class name and holds an instance of that very
        // class.
        return (T) service(type.getName());
    }

    private Service service(String className) {
        Service service = services.get(className);
        // First use builds the service and runs its onCreate; later starts and binds reuse it,
        // keeping its state across both screens.
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Runs the services started so far, then the main looper. */
    void run() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so a start is delivered once;
        // services started while one is being handled are picked up by this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists the screens' bind intents as started too (the cache service's has no
            // action, like the started intents of the ringtone service and the downloader); Android
            // starts nothing
            if (intent.getAction() != null ? !intent.getAction().endsWith("audio.action.START")
                    : !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                // Delivered to the one cached instance of the intent's class, with flags 0 and a
                // new start id.
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        }
        // Idling runs the main-looper tasks posted so far, including results that worker threads
        // handed back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs started services, worker threads and the main looper until done, 10 s at most. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 s of wall-clock time; each pass sleeps 10 ms so worker threads can
        // progress between checks.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            run();
            if (done.getAsBoolean()) {
                return;
            }
            // done is checked before the deadline, so a condition met on the last pass still
            // succeeds.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}
