/*
 * Tracks downloaded audio items in a per-file AudioCacheMap and passes the slow work to helper
 * services: a downloader, a saver, a loader and an updater. Their local broadcasts come back
 * through four receivers, which update the map and send the service's own AudioCache broadcasts.
 * Callers select a cache file, which makes its map current and loads the file in the background,
 * and then request downloads. Each download request raises foregroundCount, replies lower it, and
 * foreground ends once it reaches zero, after a save if one is needed. Every state change stamps
 * lastModifiedTime and a confirmed save sets lastSavedTime; needsSave compares the two. Maps are
 * shared by name through a static registry, and savingFileName and loadingFileName keep one save
 * and one load per name in flight.
 */
package com.dralerio.sholawathabib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * All broadcasts this class sends and receives go through this in-process manager, so they
     * reach only receivers registered with it inside the app; it is set in onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The current file's map. It is null only after onDestroy, and the accessors below then return
     * empty values.
     */
    private AudioCacheMap cache;
    /**
     * Wall-clock milliseconds of the last status change, completed load or merge; needsSave
     * compares it with lastSavedTime.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    /** When the running save started; a confirmed SAVED covers the changes made before it. */
    private long saveStartTime;
    /**
     * Name of the save handed to the saver and not yet answered, or empty. A saver reply for any
     * other name is ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty. loadFile skips a second request for it, and CANCELLED,
     * FILE_NOT_FOUND and ERROR replies count only for this name.
     */
    private String loadingFileName;

    /**
     * When non-empty, the saver receiver loads this file once the running save ends, whatever its
     * outcome; loadFile clears it when it loads that name itself.
     */
    private String queuedFileName;
    /**
     * Name under which cache is registered and saved; it stays empty until selectFile picks a
     * file.
     */
    private String currentFileName;
    /**
     * Foreground raises not yet taken back. Every decrement is clamped at zero, and foreground
     * stops whenever the count lands there.
     */
    private int foregroundCount;
    /**
     * URIs handed to the downloader and not yet finished. The field is null rather than empty when
     * nothing is pending, and addPending recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so it outlives any one service instance within the process; registerCache creates it
     * lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Optional second listener; statusListener forwards each change to it after sending the
     * broadcast.
     */
    private AudioCacheApi.StatusListener listener;


    public AudioCacheService()
    {
        // Empty names mean that no file is selected, and the comparisons below need these to be
        // non-null.
        currentFileName = "";
        queuedFileName = "";

        // Starts with an unnamed map so items can be tracked before any file is chosen; selectFile
        // later merges it into the first chosen file's map.
        cache = new AudioCacheMap(getDefaultCacheSize(), cacheCallback);
    }


    /**
     * Capacity passed to every map this service creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder is built for every bind call.
        return new ServiceBinder<>(this);
    }


    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O. The id matches the one getNotificationBuilder uses,
        // and low importance keeps the notification from making sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map left from before keeps its entries; only a null map or AudioCacheMap.EMPTY is
        // replaced.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheCallback);

        // Attached here rather than in the constructor because the listener broadcasts through
        // localBroadcastManager, which exists only from this point on.
        cache.statusListener = statusListener;

        // Each receiver is registered once, guarded by its field, and onDestroy unregisters it and
        // nulls the field.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.sholawathabib.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.sholawathabib.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.sholawathabib.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.sholawathabib.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.sholawathabib.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.sholawathabib.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.sholawathabib.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.sholawathabib.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Empty means no save is in flight.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.sholawathabib.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.sholawathabib.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.sholawathabib.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.sholawathabib.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Empty means no load is in flight.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.sholawathabib.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.sholawathabib.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.sholawathabib.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all of them have unbound.
        return true;
    }


    /**
     * Receives the map's own file deletions and reports each as a DELETED broadcast, or as an
     * ERROR broadcast with a formatted message.
     */
    private AudioCacheMap.DeleteCallback cacheCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String audioPath, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(audioPath, filePath);
            } else {
                broadcastErrorMessage(audioPath, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Attached to every map that is made current, so every item state change passes through here.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String audioPath, CacheItem.CacheState state) {
            // This stamp is what makes needsSave true after any change, so the next saveIfChanged
            // writes the map.
            lastModifiedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.sholawathabib.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.sholawathabib.extra.STATUS", state.name());
            intent.putExtra("com.example.sholawathabib.extra.FILE", audioPath);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(audioPath, state);
        }
    };

    @Override
    public void onDestroy()
    {
        // Receivers are removed first so that no reply can reach cache after it is cleared below;
        // the handlers call cache methods without null checks.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves under currentFileName before the map is released. The saver receiver is already
        // unregistered, so this instance does not see the reply.
        saveIfChanged();
        // The map stays in the static registry, so the listener and callback are detached to stop
        // it calling into this destroyed instance; setCurrentFile and the merge handler attach
        // them again.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }


    /**
     * Makes fileName the current file. If no map is registered under that name, a fresh empty map
     * is created, registered and used at once while the loader reads the file in the background.
     * When the loader later reports LOADED, this runs again with mergeCurrent true and finds
     * whatever map is then registered under the name. With mergeCurrent, the fresh map starts
     * with the current map's entries.
     */
    private void setCurrentFile(String fileName, boolean mergeCurrent)
    {
        // The lookup uses the process-wide registry, so a map registered earlier, even by a
        // previous instance, is reused.
        AudioCacheMap newAudioCache = getCache(fileName);

        if (newAudioCache == null) {

            // The outgoing map, used only as the merge source.
            AudioCacheMap unnamed = cache;
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheCallback);
            if (mergeCurrent && unnamed != null)
                cache.merge(unnamed);
            cache.statusListener = statusListener;
            // Registered before the load starts, so the name already resolves to this map while
            // the file is being read.
            registerCache(fileName, cache);

            loadFile(fileName);

        } else {

            // Reattached because onDestroy of an earlier instance may have cleared them on a map
            // that stayed registered.
            newAudioCache.deleteCallback = cacheCallback;
            newAudioCache.statusListener = statusListener;

            // The identity check stops a map from being merged into itself, as happens when LOADED
            // finds that the registered map is already current.
            if (mergeCurrent && cache != null && newAudioCache != cache) {
                newAudioCache.merge(cache);
            }
            cache = newAudioCache;
        }
        currentFileName = fileName;
    }

    @Override
    public final void selectFile(String fileName) {
        // fileName must not be null; an empty name is ignored.
        if (fileName.length() > 0) {
            if (cache != null) {
                // Selecting the current file again does nothing, so it is neither saved nor
                // reloaded.
                if (fileName.equals(currentFileName))
                    return;

                // Switching between two named files saves the outgoing map first and keeps the two
                // maps apart; only the unnamed starting map is merged into the first file chosen.
                if (currentFileName != null && currentFileName.length() > 0) {
                    saveCurrentCache();
                    setCurrentFile(fileName, false);
                } else {
                    setCurrentFile(fileName, true);
                }
            } else {
                // After onDestroy there is no map to merge.
                setCurrentFile(fileName, false);
            }
        }
    }

    /**
     * The set absorbs duplicates and is created on the first add.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * A null value unregisters the name; null or empty names are ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap value)
    {
        if (fileName != null && fileName.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (value != null) {
                    audioCaches.put(fileName, value);
                } else {
                    audioCaches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or when nothing has been registered
     * yet.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        AudioCacheMap audioCache = null;
        if (fileName != null && fileName.length() > 0) {
            if (audioCaches != null) {
                audioCache = audioCaches.get(fileName);
            }
        }
        return audioCache;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent and its action must be non-null. START and SET_ITEM do no work here beyond
        // starting the service.
        String action = intent.getAction();

        if (action.equals("com.example.sholawathabib.AudioCache.action.START")) {

        } else if (action.equals("com.example.sholawathabib.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.sholawathabib.extra.FILENAME");
            // The inner if belongs to the outer one: an empty name falls back to the current file,
            // and if both are empty, saveCache ignores the request.
            if (fileName == null || fileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            // ONLY_IF_CHANGED defaults to false, so without it the map is saved even when
            // needsSave is false.
            if (!intent.getBooleanExtra("com.example.sholawathabib.extra.ONLY_IF_CHANGED", false) || needsSave()) {
                saveCacheFile(fileName);
            }

        } else if (action.equals("com.example.sholawathabib.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.sholawathabib.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;

            loadFile(fileName);

        } else if (action.equals("com.example.sholawathabib.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.example.sholawathabib.AudioCache.action.DOWNLOAD")) {

            // Missing OVERWRITE and AUTOPLAY extras default to false, and a missing
            // AUTOPLAY_INTENT arrives as null.
            startDownload(intent.getStringExtra("com.example.sholawathabib.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.sholawathabib.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.sholawathabib.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.sholawathabib.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.example.sholawathabib.AudioCache.action.DELETE")) {

            // The result is dropped here; deleteFile reports outcomes through broadcasts.
            deleteFile(intent.getStringExtra("com.example.sholawathabib.extra.FROM_URI"));

        }


        // START_NOT_STICKY means the system does not restart the service for these commands if the
        // process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Flags live in the private preferences file under "notfound_" plus the name, and apply writes
     * them in the background. Nothing in this class clears a flag, so mergeAndDelete skips a
     * marked name from then on.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Returns false for empty names and for names that were never marked.
     */
    private static boolean isMarkedNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Each status change and each finished load stamps lastModifiedTime. lastSavedTime is stamped
     * only when the saver confirms SAVED, with the time that save started. For example, modified
     * at 5000 and saved at 4000 means a save is needed.
     */
    private boolean needsSave()
    {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Always uses the current name and map. It does nothing when no file is selected, because
     * saveCache ignores empty names.
     */
    private void saveIfChanged()
    {
        if (needsSave()) {
            saveCache(currentFileName, cache);
        }
    }


    private void saveCacheFile(String fileName)
    {
        saveCache(fileName, cache);
    }

    /**
     * Nothing is started for an empty name or a null map, or while a save for this same name is
     * still running.
     */
    private void saveCache(String fileName, AudioCacheMap map)
    {
        if (fileName != null && fileName.length() > 0 && map != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Registered first, so the name resolves to this exact map in the static registry
                // while the saver runs.
                registerCache(fileName, map);
                intent.putExtra("com.example.sholawathabib.extra.FILENAME", fileName);
                // Replaces the name of any other running save; a later reply for that earlier name
                // no longer matches and is ignored.
                savingFileName = fileName;
                // Example: a save starts at 4000, an item changes at 4500 and SAVED arrives at
                // 5000. lastSavedTime becomes 4000, which is below 4500, so needsSave stays true.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }


    /**
     * Registers the current map under the current name even when saveCache then starts nothing.
     */
    private void saveCurrentCache()
    {
        registerCache(currentFileName, cache);
        saveCacheFile(currentFileName);
    }



    /**
     * Only the downloaded flag changes; no file is touched.
     */
    public final void setFlag(String fromUri, boolean flag)
    {
        if (cache != null)
            cache.setDownloaded(fromUri, flag);
    }

    public final boolean download(String fromUri)
    {
        // A plain download with no overwrite and no autoplay.
        return startDownload(fromUri, false, false, null);
    }

    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already in flight returns true without raising foregroundCount or starting a
        // second download.
        if (isPending(fromUri))
            return true;

        // Every call that gets past the pending check raises foregroundCount through
        // showForegroundNotification. The DOWNLOADED, CANCELLED and ERROR handlers lower it, as
        // does a request that ends here, and foreground stops once it reaches zero.
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);

        if (cache != null && fromUri != null && fromUri.length() > 0) {

            // With overwrite, or when the map holds the URI but its file is gone, the code falls
            // through and downloads again.
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getFilePath(fromUri);

                File f = new File(toPath);
                if (f != null && f.exists()) {
                    // Reports success at once; the raise made above is taken back because no
                    // download runs.
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    lowerForegroundCount();
                    return true;
                }
            }

            if (CacheSettings.isCacheAvailable()) {
                // QUEUED is set before the downloader starts, and through the status listener this
                // also stamps lastModifiedTime.
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);

                String dir = cache.getDirectory();
                File d = new File(dir);
                // The mkdirs result is not checked; a directory that already exists is fine.
                d.mkdirs();

                // The file name is stored first, so getFilePath below returns the new target path.
                final String cacheFileName = cache.createFileName(fromUri);
                cache.setFileName(fromUri, cacheFileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.sholawathabib.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.sholawathabib.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.example.sholawathabib.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.sholawathabib.extra.AUTOPLAY", autoplay);
                // Tags the request with the file that is current now. The receiver compares this
                // tag with currentFileName to decide which map a reply belongs to.
                intent.putExtra("com.example.sholawathabib.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.sholawathabib.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.sholawathabib.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the cached-file check above runs;
                // the downloader itself always receives false.
                intent.putExtra("com.example.sholawathabib.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.example.sholawathabib.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(intent);
                // Marked pending only after the start request; until the final reply, any repeat
                // call returns at the pending check above.
                addPending(fromUri);
                return true;
            }
        }

        // Returns false when there is no cache, the URI is null or empty, or CacheSettings reports
        // the cache unavailable.
        lowerForegroundCount();
        return false;
    }

    /** Takes back the raise of a request that started no download. */
    private void lowerForegroundCount()
    {
        // The map is saved, if changed, before foreground stops, so the last states are written.
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;

            saveIfChanged();
            stopForeground(true);
        }
    }

    public final void cancelDownload(String fromUri)
    {
        // Only QUEUED or DOWNLOADING items get a cancel request. The CANCELLED reply, not this
        // method, releases the pending entry and the foreground raise.
        if (cache != null && fromUri != null && fromUri.length() > 0) {

            CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {

                Intent downloadIntent = new Intent("com.example.sholawathabib.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.example.sholawathabib.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.example.sholawathabib.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.example.sholawathabib.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(downloadIntent);
            }
        }
    }

    public final String getFilePath(String fromUri)
    {
        // After onDestroy these accessors return empty values instead of touching the map.
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    public final boolean isCached(String fromUri)
    {
        return cache != null && cache.isCached(fromUri);
    }

    public final CacheItem getItem(String fromUri)
    {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final void setStatus(String fromUri, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setState(fromUri, state);
    }

    public final boolean deleteFile(final String fromUri)
    {
        // Returns false when nothing is done: no map, an empty URI, the cache unavailable, or a
        // URI that is not cached.
        if (cache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isCacheAvailable()) {

            if (cache.isCached(fromUri)) {

                final String toPath = cache.getFilePath(fromUri);
                // True is still returned for an empty path, and in that case nothing changes.
                if (toPath != null && toPath.length() > 0) {
                    File file = new File(toPath);
                    if (file != null && file.exists()) {
                        // The map is held here: onDestroy clears the field before a late reply.
                        final AudioCacheMap map = cache;
                        final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
                            @Override
                            public final void onResult(boolean success) {

                                if (success) {
                                    map.setDownloaded(fromUri, false);
                                    map.setState(fromUri, CacheItem.CacheState.READY);

                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        });
                        // The outcome arrives later through onResult; deleteFile has already
                        // returned true by then.
                        deleter.execute(toPath);
                    } else {
                        // The file is already gone, so the entry is reset at once and no broadcast
                        // is sent.
                        cache.setDownloaded(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    final boolean isPending(String fromUri) {
        // Null-safe, because pendingDownloads is null whenever no download is pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    public final boolean hasItem(String fromUri) {
        return cache != null && cache.contains(fromUri);
    }

    public final void setProgress(String fromUri, int progress)
    {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    public final void updateProgress(String fromUri, int progress, CacheItem.CacheState state) {
        // Sets progress and state in a single map call.
        if (cache != null)
            cache.setProgressAndState(fromUri, progress, state);
    }

    public final String getCachedFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    /**
     * Sets the saved position, in milliseconds, where playback of fromUri resumes.
     */
    public final void setPlaybackPosition(String fromUri, int position) {
        if (cache != null)
            cache.setPlaybackPosition(fromUri, position);
    }


    final void broadcastDownloaded(String fromUri, String toPath)
    {
        // Announces a completed download with its source URI and local path.
        Intent intent = new Intent();
        intent.setAction("com.example.sholawathabib.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawathabib.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.sholawathabib.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.sholawathabib.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawathabib.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.sholawathabib.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.sholawathabib.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawathabib.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.sholawathabib.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        // A generic error with an empty FILE and no ERROR_MESSAGE extra, used for failures that
        // carry no message.
        Intent intent = new Intent();
        intent.setAction("com.example.sholawathabib.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawathabib.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.sholawathabib.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawathabib.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.sholawathabib.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.sholawathabib.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawathabib.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        // Used for both cancelled saves and cancelled loads; only the file name tells them apart.
        Intent intent = new Intent();
        intent.setAction("com.example.sholawathabib.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawathabib.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }


    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused, so each later setContentText or setProgress changes this same
        // builder, and every notification carries the latest values.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification)
    {
        // Every raise calls startForeground with the same notification id, so repeated calls
        // replace that one notification rather than adding more.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }


    final void loadFile(String fileName)
    {
        // Empty names are ignored, and a name that is already loading is not requested twice.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.sholawathabib.extra.FILENAME", fileName);
                loadingFileName = fileName;
                this.startService(intent);
                // Clears the queued name so the saver receiver does not load it a second time.
                if (fileName.equals(queuedFileName))
                    queuedFileName = "";
            }
        }
    }


    public final void mergeAndDelete(String fileName)
    {
        // fileName must not be null. The current file and names flagged as not found are skipped.
        // These loads are not tracked in loadingFileName, so each repeat call starts another one.
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.sholawathabib.extra.FILENAME", fileName);
            intent.putExtra("com.example.sholawathabib.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }

    public final String getCurrentFileName()
    {
        // Returns empty after onDestroy even though currentFileName keeps its value.
        return cache != null ? currentFileName : "";
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();


            // True when the download was started while this same cache file was current. The
            // branches below then treat the reply as this map's even if the URI is missing from
            // the map.
            boolean currentDownloadMatch = false;
            String fileName = intent.getStringExtra("com.example.sholawathabib.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName))
                currentDownloadMatch = true;



            if ("com.example.sholawathabib.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sholawathabib.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentDownloadMatch || (cache.contains(fromUri))) {

                        String toPath = intent.getStringExtra("com.example.sholawathabib.extra.TO_PATH");

                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URI pending, so further startDownload calls for it return
                        // early until the final reply.
                        addPending(fromUri);

                        // Relayed as the service's own DOWNLOADING broadcast with the same URI and
                        // path.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.sholawathabib.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.sholawathabib.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.example.sholawathabib.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.example.sholawathabib.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sholawathabib.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Both blocks below can run for one reply: the first updates this map, and the
                    // second records the download in the file it was started for when that file is
                    // no longer current.
                    boolean foreground = false;

                    if (currentDownloadMatch || (cache.contains(fromUri))) {
                        String toPath = intent.getStringExtra("com.example.sholawathabib.extra.TO_PATH");

                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.sholawathabib.extra.AUTOPLAY", false)) {

                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.sholawathabib.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }

                        // Checked before the URI is removed from the pending set below; reversing
                        // the order would skip the decrement for downloads started by this
                        // instance.
                        if (currentDownloadMatch || isPending(fromUri)) {
                            foreground = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads raise the count to 2. The first DOWNLOADED leaves
                        // 1 and foreground stays on; the second brings it to 0, saves the map if
                        // it changed and stops foreground.
                        if (foreground) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there
                    if (currentDownloadMatch == false) {
                        String toPath = intent.getStringExtra("com.example.sholawathabib.extra.TO_PATH");

                        // A reply with no AUDIO_CACHE_FILENAME, URI or path is dropped here
                        // without an update request.
                        if (fileName != null && !fileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {

                            Intent downloadIntent = new Intent("com.example.sholawathabib.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // All extras of the downloader broadcast are copied. The updater's
                            // SAVED handler below reads AUTOPLAY and AUTOPLAY_INTENT back, and
                            // that is where autoplay fires for downloads of other files, unless the
                            // block above has fired it already for this map.
                            if (intent != null) {
                                downloadIntent.putExtras(intent.getExtras());
                            }
                            // The URI can be in both maps. In that case this map was already
                            // updated above, while the updater records the download in the other
                            // file.
                            if (cache.contains(fromUri))
                                downloadIntent.removeExtra("com.example.sholawathabib.extra.AUTOPLAY");
                            downloadIntent.putExtra("com.example.sholawathabib.extra.AUDIO_CACHE_FILENAME", fileName);
                            downloadIntent.putExtra("com.example.sholawathabib.extra.KEY", fromUri);
                            downloadIntent.putExtra("com.example.sholawathabib.extra.PATH", toPath);
                            // Started as a foreground service; its SAVED, CANCELLED or ERROR reply
                            // reaches AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
                        }
                    }
                }
            }

            if ("com.example.sholawathabib.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sholawathabib.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentDownloadMatch || (cache.contains(fromUri)))) {

                    // Missing byte counts default to 0.
                    long positionInBytes = intent.getLongExtra("com.example.sholawathabib.extra.PROGRESS_BYTES", 0);
                    long totalInBytes = intent.getLongExtra("com.example.sholawathabib.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.sholawathabib.extra.TO_PATH");
                    String stateText = "";
                    if (toPath != null) {
                        // Show only the file name part of the target path
                        stateText = toPath;
                        // A backslash is tried only when no slash is found. For example,
                        // "a/b/track.mp3" becomes "track.mp3", and a path with neither separator
                        // stays whole.
                        int pos = stateText.lastIndexOf('/');
                        if (pos < 0)
                            pos = stateText.lastIndexOf('\\');
                        if (pos >= 0)
                            stateText = stateText.substring(pos + 1);
                    }

                    Notification notification = getNotificationBuilder().setContentText(stateText)
                            .setProgress((int) totalInBytes, (int) positionInBytes, false).build();
                    // Posted under the foreground notification's id, so the notification updates
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.example.sholawathabib.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.sholawathabib.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentDownloadMatch || (cache.contains(fromUri)))) {

                    // The same pending and foreground release as for DOWNLOADED follows, but with
                    // no broadcast.
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    boolean foreground = false;

                    if (currentDownloadMatch || isPending(fromUri)) {
                        foreground = true;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (foreground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.sholawathabib.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.sholawathabib.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentDownloadMatch || (cache.contains(fromUri)))) {

                    cache.setState(fromUri, CacheItem.CacheState.ERROR);

                    boolean foreground = false;

                    // When the downloader gave a non-empty message it goes into the ERROR
                    // broadcast; otherwise the generic empty error is sent.
                    String errorMessage = intent.getStringExtra("com.example.sholawathabib.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.sholawathabib.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.sholawathabib.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }

                    if (currentDownloadMatch || isPending(fromUri)) {
                        foreground = true;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (foreground) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which records a download into a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.sholawathabib.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.sholawathabib.extra.KEY");
                if (fromUri == null || fromUri.length() == 0)
                    return;

                String toPath = intent.getStringExtra("com.example.sholawathabib.extra.PATH");

                if (intent.getBooleanExtra("com.example.sholawathabib.extra.AUTOPLAY", false)) {

                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.sholawathabib.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Do nothing
                        }
                    }
                }

                // The URI is still pending here when the current map did not hold it at DOWNLOADED
                // time, so this reply releases its foreground raise; otherwise only the broadcast
                // is sent.
                if (isPending(fromUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);

                    --foregroundCount;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }

                } else {
                    broadcastDownloaded(fromUri, toPath);
                }

            } if ("com.example.sholawathabib.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // A cancelled or failed update only releases the pending entry and the foreground
                // raise; no broadcast is sent.
                String fromUri = intent.getStringExtra("com.example.sholawathabib.extra.KEY");
                if (fromUri == null || fromUri.length() == 0)
                    return;

                if (isPending(fromUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }

                }

            } else if ("com.example.sholawathabib.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.sholawathabib.extra.KEY");
                if (fromUri == null || fromUri.length() == 0)
                    return;
                if (isPending(fromUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            }

        }
    }

    /**
     * Only replies for savingFileName count. After any outcome the save slot is freed and a queued
     * load, if there is one, starts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.sholawathabib.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.sholawathabib.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSavedTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.sholawathabib.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.sholawathabib.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.sholawathabib.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // lastSavedTime is left unchanged on cancel and on error, so needsSave stays true
                // and the next saveIfChanged tries again.
                String fileName = intent.getStringExtra("com.example.sholawathabib.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.sholawathabib.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.sholawathabib.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the loader, both for ordinary loads of the current file and for the
     * merge loads started by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.sholawathabib.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.sholawathabib.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge loads are never for the current file: mergeAndDelete refuses it, and
                    // the check below repeats that test.
                    if (intent.getBooleanExtra("com.example.sholawathabib.extra.MERGE_AND_DELETE", false)) {

                        // Delete and remove audio cache file after merge
                        AudioCacheService service = AudioCacheService.this;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(service.currentFileName)) {
                            // Nothing happens unless a map is registered under the merged file's
                            // name.
                            AudioCacheMap audioCache = getCache(fileName);
                            if (audioCache != null) {

                                if (audioCache != null) {
                                    audioCache.deleteCallback = service.cacheCallback;
                                    audioCache.statusListener = service.statusListener;

                                    // The merged file's map takes in the current entries and then
                                    // replaces the current map under the current name; an empty
                                    // current name leaves it unregistered there.
                                    if (audioCache != service.cache && service.cache != null)
                                        audioCache.merge(service.cache);

                                    service.cache = audioCache;

                                    registerCache(service.currentFileName, service.cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is not used.
                                File file = service.getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file != null && file.exists()) {
                                    final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    });
                                    deleter.execute(path);
                                }

                                // Flagged so that mergeAndDelete skips this name from then on.
                                markNotFound(service, fileName);

                                if (fileName != null && fileName.length() > 0)
                                    audioCaches.remove(fileName);

                                // Stamped so the merged map counts as changed and the next
                                // saveIfChanged writes it.
                                service.lastModifiedTime = System.currentTimeMillis();
                                service.broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                        setCurrentFile(fileName, true);

                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";

                        // Stamped so the loaded and merged state is written by the next
                        // saveIfChanged.
                        lastModifiedTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                        // Cleared last, which frees the load slot so the same name can be loaded
                        // again.
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.sholawathabib.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.sholawathabib.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.example.sholawathabib.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.sholawathabib.extra.FILENAME");

                // A missing merge source is flagged so mergeAndDelete skips it. Merge loads never
                // set loadingFileName, so the check below would not match them anyway.
                if (intent.getBooleanExtra("com.example.sholawathabib.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.example.sholawathabib.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.sholawathabib.extra.FILENAME");

                // A failed merge is dropped without a flag, so a later mergeAndDelete may try the
                // same file again.
                if (intent.getBooleanExtra("com.example.sholawathabib.extra.MERGE_AND_DELETE", false)) {
                    return;
                }

                // Ordinary load errors are reported only for the load in flight, and reporting one
                // frees the load slot.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
}
