/*
 * Keeps a map from audio source URIs to local files for one named cache file, runs helper services
 * that download, save, load and update its entries, and reports every outcome as a local
 * broadcast. Requests arrive either as start intents through onStartCommand or as direct calls on
 * the bound instance, and both paths end in download, delete, saveCache or startLoader. Four inner
 * receivers, registered in onCreate and removed in onDestroy, take the helpers' broadcasts and
 * update the current map, the pending-download set, the foreground notification and the saving and
 * loading markers. Maps for each cache filename sit in a static registry, so work begun under one
 * instance or file can still find its map by name. Status changes and confirmed saves are
 * timestamped so that a save can be skipped when nothing changed.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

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

/**
 * Implements AudioCacheApi by delegating each query to currentCache, and returns false, an empty
 * string or an empty item when no map is set.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry of maps keyed by cache filename. It stays null until the first registerCache call
     * creates it, so getCache returns null before then; being static, it is shared by all
     * instances of the service.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the cache file that currentCache belongs to; empty means none. It is the default for
     * SAVE_CACHE and LOAD_CACHE when FILENAME is missing, and download results are compared
     * against it to decide whether they belong to currentCache.
     */
    String currentFilename = "";
    /**
     * Downloads counted since the foreground notification went up: raised in
     * showForegroundNotification, lowered in finishDownload and clamped at zero. When it reaches
     * zero the service saves if needed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Wall-clock millis of the last status change or load; compared with lastSaveTime by
     * hasUnsavedChanges. Both start at 0, so nothing counts as unsaved until something stamps this
     * field.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the filename in savingFilename. Example: a change
     * stamped at 1000 and a save confirmed at 1500 leave nothing unsaved; a change at 1600 makes a
     * save due again.
     */
    private long lastSaveTime;
    /**
     * A filename whose load waits for the running save. When it is non-empty, each saver outcome
     * starts its loader and clears it, and startLoader or a LOADED broadcast for the same name
     * also clears it.
     */
    private String queuedFilename = "";
    /**
     * Filename of the save in flight, or empty. startSaver refuses a second save of the same name,
     * and the saver receiver ignores outcomes for any other name.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty. Only one name is held, so starting a load for a
     * second file makes CANCELLED and ERROR outcomes for the first one be ignored.
     */
    private String loadingFilename;
    /**
     * Keys with a started download that has not ended. Created lazily and reset to null when it
     * empties, so null means no pending keys. download returns early for a pending key, and the
     * receivers use membership to decide whether an outcome ends a counted download.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Handed to each map the service creates or adopts; it turns a map's deletion result into a
     * DELETED broadcast or an ERROR broadcast that carries the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                sendDeletedBroadcast(key, path);
            } else {
                sendErrorBroadcast(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built with the instance so the delegating methods have a map even before onCreate, which
     * then attaches the status callback. switchCache, closeCache and mergeCache replace it, and
     * onDestroy sets it to null, which is why every delegating method checks for null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), deleteCallback);
    /**
     * Optional listener that internalCallback calls after broadcasting; while it is null the
     * STATUS_CHANGE broadcast is the only notice.
     */
    private AudioCacheApi.StatusCallback externalCallback;
    /**
     * Installed as the statusCallback of the current map, so each status change the map reports
     * passes through here.
     */
    private AudioCacheApi.StatusCallback internalCallback = new AudioCacheApi.StatusCallback() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheStatus status) {
            // This stamp is what makes hasUnsavedChanges true; without it saveIfChanged and
            // ONLY_IF_CHANGED saves would skip maps that were changed by downloads.
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name, a plain string extra, next to the
            // file key.
            i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.STATUS", status.name());
            i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILE", file);
            localBroadcastManager.sendBroadcast(i);
            if (externalCallback != null) {
                externalCallback.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Capacity passed to every new AudioCacheMap the service builds.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Sets the flag "notfound_" + filename to true in the service's private preferences, named
     * after this class. For example "old.cache" becomes the key "notfound_old.cache". A null or
     * empty name writes nothing, and apply queues the write without waiting for it.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Stores the map under filename, or removes the entry when cache is null, and creates the
     * registry on first use. A null or empty filename is ignored, so a map can never be registered
     * under "".
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (caches != null) {
                cache = caches.get(filename);
            }
        }
        return cache;
    }

    /**
     * Keeps the text after the last '/', or after the last '\\' when there is no '/', or else the
     * whole path. "/data/a/x.mp3" gives "x.mp3", "C:\\a\\b.ogg" gives "b.ogg", "song.mp3" stays
     * unchanged, a trailing slash gives "" and null gives "".
     */
    static String getFileNameFromPath(String path) {
        String fileName = "";
        if (path != null) {
            fileName = path;
            int idx = path.lastIndexOf('/');
            if (idx < 0) {
                idx = path.lastIndexOf('\\');
            }
            if (idx >= 0) {
                fileName = path.substring(idx + 1);
            }
        }
        return fileName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered and before internalCallback can fire,
        // since both use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O onward; on earlier versions NotificationCompat
        // ignores the "audio_cache" channel id used by getNotificationBuilder. The channel is
        // quiet: low importance, hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel audioDownloadNotificationChannel =
                    new NotificationChannel("audio_cache",
                            channelName, NotificationManager.IMPORTANCE_LOW);
            audioDownloadNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioDownloadNotificationChannel.setShowBadge(false);
            audioDownloadNotificationChannel.enableLights(false);
            audioDownloadNotificationChannel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(audioDownloadNotificationChannel);
        }

        // The field initializer has already built a map; it is replaced only when it is null or
        // the shared EMPTY instance, and in both cases the status callback is attached here.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(defaultCapacity(), deleteCallback);
        }
        currentCache.statusCallback = internalCallback;
        // The null checks keep each receiver registered at most once per instance; onDestroy
        // unregisters each one and resets it to null.
        if (downloaderReceiver == null) {
            // Covers all five downloader outcomes: started, finished, progress, cancelled and
            // failed.
            IntentFilter filter =
                    new IntentFilter("com.bradavik.kamenrider.wallpapers.imdev.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save counts as in flight once the saver receiver is listening.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load counts as in flight once the loader receiver is listening.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so outcomes of the final save started below are not
        // handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while currentFilename and currentCache are still set; startSaver registers the
        // map under that name before starting the saver.
        saveIfChanged();
        // Detaching the callbacks stops a map that stays in the static registry from calling back
        // into a destroyed service.
        if (currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it. The action picks one request; START and SET_ITEM do nothing beyond what
        // onCreate already did.
        String action = intent.getAction();
        if (action.equals("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.action.START")) {
        } else if (action.equals("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename; when both are empty,
            // startSaver starts nothing.
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only if a status change was stamped after
            // the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.action.LOAD_CACHE")) {
            // The same filename fallback as SAVE_CACHE; an empty result is rejected by
            // startLoader.
            String filename = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is the cache key; the autoplay PendingIntent is passed through to the
            // downloader unchanged.
            String key = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoPlay, playIntent);
        } else if (action.equals("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.action.DELETE")) {
            // Returns of download and delete are dropped here; callers learn the outcome from
            // broadcasts.
            String key = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI");
            delete(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    void saveCache(String filename) {
        // Saves the current map under the given name, which may differ from currentFilename;
        // startSaver also registers the map under that name.
        startSaver(filename, currentCache);
    }

    /**
     * Makes the map registered under filename current. When none is registered, a fresh empty map
     * is registered and a load is started, and its LOADED outcome comes back through
     * AudioCacheLoaderReceiver. When one exists, it adopts this service's callbacks and, if merge
     * is set, takes in the entries of the previous current map. currentFilename is updated in both
     * cases.
     */
    void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCapacity(), deleteCallback);
            currentCache.statusCallback = internalCallback;
            registerCache(filename, currentCache);
            startLoader(filename);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusCallback = internalCallback;
            // The identity check keeps a map from being merged into itself.
            if (merge && (currentCache != null) && (cache != currentCache)) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Detaches this instance from the map registered under filename, as onDestroy does, and leaves
     * no file current if it was the current one. The map stays registered, so a save just started
     * for it still finds it.
     */
    void closeCache(String filename) {
        AudioCacheMap cache = getCache(filename);
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        // With currentFilename empty, saveIfChanged and a SAVE_CACHE without FILENAME start no
        // save for the replacement map.
        if ((filename != null) && filename.equals(currentFilename)) {
            currentCache = new AudioCacheMap(defaultCapacity(), deleteCallback);
            currentCache.statusCallback = internalCallback;
            currentFilename = "";
        }
    }

    /**
     * Sent after a load has been applied to the current map or merged into it.
     */
    void sendLoadedBroadcast(String filename) {
        Intent i = new Intent();
        i.setAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Reports that download found the file on disk and started no job.
     */
    void sendAlreadyInCacheBroadcast(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI", key);
        i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    void sendDownloadedBroadcast(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI", key);
        i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    void sendDeletedBroadcast(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI", key);
        i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Shared by the saver and loader receivers for a cancelled save or load.
     */
    void sendCancelledBroadcast(String filename) {
        Intent i = new Intent();
        i.setAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Generic error with FILE set to "" and no ERROR_MESSAGE. It is used for failed saves and
     * loads and for download errors that carry no message.
     */
    void sendErrorBroadcast() {
        Intent i = new Intent();
        i.setAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Error tied to a cache key, carrying a readable message.
     */
    void sendErrorBroadcast(String key, String msg) {
        Intent i = new Intent();
        i.setAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.ERROR_MESSAGE", msg);
        i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILE", key);
        localBroadcastManager.sendBroadcast(i);
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater, so a change stamped in the same millisecond as a save counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // Does nothing when currentFilename is empty, because startSaver rejects an empty name.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    // NotificationCompat.Builder preparation:
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and then reused: download and the PROGRESS handler change its fields in
        // place, so each build reads whatever was last set. Only-alert-once keeps progress updates
        // silent, and ongoing keeps the notification from being swiped away.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // The set ignores a key that is already in it, so repeated adds leave one entry.
        pendingDownloads.add(key);
    }

    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            // Dropping the empty set lets null stand for no pending downloads.
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    private boolean isDownloadPending(String key) {
        // A null key is never pending.
        return (pendingDownloads != null) && (key != null) &&
                pendingDownloads.contains(key);
    }

    private void showForegroundNotification(Notification notification) {
        // Posting with the same id again replaces the notification, so several downloads share one
        // notification while the counter tracks each of them.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void finishDownload() {
        // Clamping absorbs surplus finish calls. When the count reaches zero the service saves if
        // anything changed and removes the notification along with the foreground state.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    public boolean isTracked(String key) {
        if (currentCache != null) {
            return currentCache.isTracked(key);
        }
        return false;
    }

    @Override
    public boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    @Override
    public boolean download(String key) {
        // The short form never overwrites or autoplays.
        return download(key, false, false, null);
    }

    @Override
    public boolean download(String key, boolean overwrite,
                            boolean autoPlay, PendingIntent autoPlayIntent) {
        // Returns true when the key is already pending, when its file is already on disk, or when
        // a job is started. It returns false for a null or empty key, when no map is set, or when
        // NetworkUtils reports no connection.
        boolean result = false;
        if (isDownloadPending(key)) {
            return true;
        }
        if ((currentCache != null) && (key != null) && (key.length() > 0)) {
            boolean downloadThisFile = true;
            // A cached entry whose file is missing from disk falls through to a new download even
            // without overwrite.
            if (!overwrite && currentCache.isCached(key)) {
                String path = currentCache.getPath(key);
                // Assumes getPath gives a non-null path for a cached key, because new File(null)
                // would throw.
                if (new File(path).exists()) {
                    currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                    sendAlreadyInCacheBroadcast(key, path);
                    result = true;
                    downloadThisFile = false;
                }
            }
            if (downloadThisFile) {
                boolean networkOK = NetworkUtils.isConnected();
                if (networkOK) {
                    // Setting QUEUED goes through internalCallback, so it also stamps
                    // lastChangeTime and broadcasts STATUS_CHANGE.
                    currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                    String directory = currentCache.getDirectory();
                    File dirFile = new File(directory);
                    // The mkdirs result is ignored; it is false when the directory already exists.
                    dirFile.mkdirs();
                    String fileName = currentCache.createFileName(key);
                    // TO_PATH is read back through getPath, so the extra carries whatever form of
                    // the path the map stores, not the raw name from createFileName.
                    currentCache.setPath(key, fileName);
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI", key);
                    i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TO_PATH", currentCache.getPath(key));
                    i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.AUTOPLAY", autoPlay);
                    // Tags the job with the cache file that is current now, so
                    // FileDownloaderReceiver can tell later whether a result belongs to
                    // currentCache or must be recorded in another file through AudioCacheUpdater.
                    i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // The overwrite argument only decides whether the cache check above is
                    // skipped; the downloader itself is always sent false.
                    i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
                    unacceptableMIMETypes.add("text/html");
                    i.putStringArrayListExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMIMETypes);
                    // Only a started job counts as a download, so the early returns above leave
                    // the counter and the notification alone.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The foreground notification goes up before the job starts, and the key is
                    // added as pending only after startService; a failure before this point leaves
                    // the counter, the set and the notification unchanged.
                    showForegroundNotification(notification);
                    startService(i);
                    addPendingDownload(key);
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean delete(final String key) {
        // Needs a non-empty key, a connection reported by NetworkUtils, and a cached entry.
        // Otherwise it returns false and touches nothing.
        if ((currentCache != null) &&
                (key != null) && (key.length() > 0) &&
                NetworkUtils.isConnected() && currentCache.isCached(key)) {
            final String path = currentCache.getPath(key);
            // Returns true once the checks above pass, even when the path is empty or the deletion
            // is still running; the result arrives later as a DELETED or ERROR broadcast.
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // The callback reads currentCache when the result arrives, so it
                            // updates whichever map is current at that moment.
                            if (success) {
                                currentCache.setPresent(key, false);
                                currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                                sendDeletedBroadcast(key, path);
                            } else {
                                sendErrorBroadcast(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // A file already gone from disk is only marked absent, with no broadcast.
                    currentCache.setPresent(key, false);
                    currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each of these setters is silently dropped when no map is set, for example after onDestroy.
     */
    public void setPresent(String key, boolean isPresent) {
        if (currentCache != null) {
            currentCache.setPresent(key, isPresent);
        }
    }

    public CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        // Returns CacheItem.empty() instead of null when no map is set.
        return CacheItem.empty();
    }

    public String getPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    @Override
    public String getFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }

    public void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress, status);
        }
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    @Override
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Rejects an empty name or a null map and refuses to repeat a save that is already in flight.
     * The intent carries only the filename, so the map is registered under that name first.
     * startForegroundService is needed for the saver because from Android O a background app may
     * not start a plain service.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) {
            if (!filename.equals(savingFilename)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    private void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // A repeat request for the file being loaded is dropped, while a different file
            // replaces loadingFilename.
            if (!filename.equals(loadingFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME", filename);
                loadingFilename = filename;
                // The loader is started with a plain startService, unlike the saver.
                startService(i);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Handles a load sent with MERGE_AND_DELETE. When filename differs from currentFilename and
     * has a registered map, that map adopts this service's callbacks, takes in the current map's
     * entries and becomes current under currentFilename. The source file is then deleted, flagged
     * as not found and dropped from the registry. Returns true only on this path. Example: with
     * current "main" and a loaded "old", the registry ends with "main" mapped to old's entries
     * merged with main's, and no "old".
     */
    private boolean mergeCache(String filename) {
        boolean merged = false;
        if ((filename != null) && (filename.length() > 0) &&
                (!filename.equals(currentFilename))) {
            AudioCacheMap cache = getCache(filename);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteCallback = deleteCallback;
                    cache.statusCallback = internalCallback;
                    if ((cache != currentCache) && (currentCache != null)) {
                        cache.mergeFrom(currentCache);
                    }
                    currentCache = cache;
                    // When currentFilename is empty, registerCache ignores the call and the merged
                    // map stays unregistered.
                    registerCache(currentFilename, currentCache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    // The deletion result is ignored; the preference flag and the registry removal
                    // below happen either way.
                    new FileDeleter(new FileDeleter.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean success) {
                        }
                    }).execute(filePath);
                }
                markNotFound(this, filename);
                if ((filename != null) && (filename.length() > 0)) {
                    if (caches != null) {
                        caches.remove(filename);
                    }
                }
                merged = true;
            }
        }
        return merged;
    }

    /**
     * Applies downloader outcomes. A result is applied to currentCache when it was tagged with the
     * current file or when currentCache already tracks its key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.AUDIO_CACHE_FILENAME");
            // A job started under another cache file, or before a switch, has a different
            // AUDIO_CACHE_FILENAME and counts as not current.
            boolean current = (filename != null) && filename.equals(currentFilename);
            if ("com.bradavik.kamenrider.wallpapers.imdev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // DOWNLOADING also adds the key to the pending set, so its later outcome ends
                    // the counted download even when this instance did not start the job.
                    if (current || currentCache.isTracked(key)) {
                        String path = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TO_PATH");
                        currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(key);
                        Intent i = new Intent();
                        i.setAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI", key);
                        i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }
            // This is a plain if, not else if, but the two action strings differ, so only one of
            // these branches runs for a broadcast.
            if ("com.bradavik.kamenrider.wallpapers.imdev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (current || currentCache.isTracked(key)) {
                        String path = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TO_PATH");
                        currentCache.setPresent(key, true);
                        currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Read before removePendingDownload, which would make isDownloadPending
                        // false. A result that is neither current nor pending is broadcast but
                        // does not lower the counter.
                        boolean endDownload = current || isDownloadPending(key);
                        removePendingDownload(key);
                        sendDownloadedBroadcast(key, path);
                        if (endDownload) {
                            finishDownload();
                        }
                    }
                    // Runs even when the tracked branch above already updated currentCache, so a
                    // download tagged with another file is recorded both here and in its own file.
                    if (!current) {
                        // The download belongs to another cache file; let the updater record it there.
                        // FILENAME is the target filename
                        // KEY is the key in that file
                        // PATH is the full path to the downloaded file
                        String path = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0) &&
                                (key != null) && (key.length() > 0) &&
                                (path != null) && (path.length() > 0)) {
                            Intent i = new Intent("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied, including AUTOPLAY
                                // and its PendingIntent, before the three fields the updater reads
                                // are set.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.KEY", key);
                            i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.PATH", path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.bradavik.kamenrider.wallpapers.imdev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (current || currentCache.isTracked(key)) {
                        // Example: 1,048,576 of 4,194,304 bytes shows a bar one quarter full. The
                        // counts are cast to int for setProgress, which keeps them unchanged up to
                        // 2,147,483,647 bytes.
                        long bytesSoFar = intent.getLongExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TOTAL_BYTES", 0L);
                        String targetFilePath = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TO_PATH");
                        String displayFilename = "";
                        if (targetFilePath != null) {
                            displayFilename = getFileNameFromPath(targetFilePath);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayFilename)
                                .setProgress((int) totalBytes, (int) bytesSoFar, false)
                                .build();
                        // The same id as the foreground notification, so this updates it in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.bradavik.kamenrider.wallpapers.imdev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (current || currentCache.isTracked(key)) {
                        // Cancellation only sets the status and ends the counted download; no
                        // AudioCache broadcast is sent.
                        currentCache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        boolean endDownload = current || isDownloadPending(key);
                        if (endDownload) {
                            removePendingDownload(key);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.bradavik.kamenrider.wallpapers.imdev.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (current || currentCache.isTracked(key)) {
                        currentCache.setStatus(key, CacheItem.CacheStatus.ERROR);
                        String msg = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.ERROR_MESSAGE");
                        // The downloader's message is forwarded when present; otherwise the
                        // generic error without a key is sent.
                        if ((msg != null) && (msg.length() > 0)) {
                            sendErrorBroadcast(key, msg);
                        } else {
                            sendErrorBroadcast();
                        }
                        boolean endDownload = current || isDownloadPending(key);
                        if (endDownload) {
                            removePendingDownload(key);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies saver outcomes, but only for the filename in savingFilename. Every matching outcome
     * clears the marker and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Stamped on receipt, so any change stamped before this moment now counts as
                    // saved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                    savingFilename = "";
                    // The loader starts only after the save ends, so a load never runs while this
                    // service is still saving.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    sendCancelledBroadcast(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    sendErrorBroadcast();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader outcomes. With MERGE_AND_DELETE the loaded file is folded into the current
     * map by mergeCache; otherwise a loaded file that is current replaces currentCache through
     * switchCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // When mergeCache returns false, nothing is stamped or broadcast.
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoadedBroadcast(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            boolean merge = true;
                            // Merging keeps entries that were recorded in the current map while
                            // the load ran; switchCache finds the map registered under filename
                            // and folds currentCache into it.
                            switchCache(filename, merge);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // A load counts as a change, so the merged map is saved at the next
                            // save-if-changed.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoadedBroadcast(filename);
                        }
                        // A load of a file that is not current stays registered for a later
                        // switchCache; either way this load is over.
                        if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME");
                // Outcomes for any file other than the one being loaded are ignored.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    sendCancelledBroadcast(filename);
                    loadingFilename = "";
                }
            } else if ("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.MERGE_AND_DELETE", false);
                // A missing source for a merge-and-delete load only records the preference flag
                // and sends no error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        sendErrorBroadcast();
                        loadingFilename = "";
                    }
                }
            } else if ("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        sendErrorBroadcast();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheUpdater outcomes, which arrive for downloads recorded into a cache file
     * other than the current one. Each handler ends the counted download only when the key is
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.PATH");
                    // The autoplay extras here are the downloader's, copied when the update was
                    // started.
                    boolean autoPlay = intent.getBooleanExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // When the key was also tracked by currentCache, the DOWNLOADED handler has
                    // already removed it from the pending set, so the counter is lowered only once
                    // for that download.
                    if (isDownloadPending(key)) {
                        removePendingDownload(key);
                        sendDownloadedBroadcast(key, path);
                        finishDownload();
                    } else {
                        sendDownloadedBroadcast(key, path);
                    }
                }
            } else if ("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // A cancelled or failed update still ends a pending download, so the
                    // foreground notification can go away.
                    if (isDownloadPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            } else if ("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isDownloadPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }
}
