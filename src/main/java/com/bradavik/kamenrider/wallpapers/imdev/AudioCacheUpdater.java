/*
 * Records one downloaded audio item in a cache map file on an IntentService worker thread. It
 * loads the map named by the request, marks the given key as present and downloaded at the given
 * path, and saves the map back. Each outcome is sent as a local broadcast carrying the request's
 * extras: saved, cancelled or error. onStartCommand runs on the main thread; it puts the service
 * in the foreground on O and later, and it acts on a cancel request at once by tripping the
 * current request's canceller. The worker checks that canceller after loading and after saving, so
 * the volatile canceller field is the state the two threads share.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Static so the static helpers can use them; reusing the same notification id makes a second
     * startForeground replace the one notification rather than add another.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Set in onCreate, and every result broadcast goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only in onStartCommand and only on O and later, so before O it stays false and no exit
     * path calls stopForeground.
     */
    private boolean       isForeground;

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * and onDestroy, hence volatile; null when no load or save is running.
     */
    private volatile DownloadCanceller downloadCanceller;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras so a receiver can tell which file and key the result concerns.
     */
    private void sendCancelledBroadcast(Intent forIntent) {
        Intent intent = new Intent();
        intent.setAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheUpdater.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (forIntent != null)
            intent.putExtras(forIntent.getExtras());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(Intent forIntent) {
        Intent intent = new Intent();
        intent.setAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheUpdater.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (forIntent != null)
            intent.putExtras(forIntent.getExtras());
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        createNotificationChannel(this);
    }

    /**
     * Creates the channel of the cache's saving notification, which AudioCacheSaver shares.
     */
    static void createNotificationChannel(Service service) {
        NotificationManager mgr = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from O on, and NotificationCompat ignores the channel id on older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Hidden on the lock screen, with no badge, light or vibration, so a background save
            // stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            mgr.createNotificationChannel(channel);
        }
    }

    /**
     * Makes the service foreground with the cache's saving notification; from O on, a service
     * started as a foreground service must do so before its work starts.
     */
    static void startForegroundSaving(Service service) {
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), channelId)
                .setContentTitle(service.getString(R.string.audio_notification_saving))
                .setContentText("")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .setShowWhen(false)
                .build();

        service.startForeground(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        // Trips any load or save still running so the worker can stop early once the service is
        // going away.
        if (downloadCanceller != null) {
            downloadCanceller.cancel();
            downloadCanceller = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent skips all work and only drops the foreground state at the end.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                // All three extras are required, and a missing or empty one reports an error
                // before any file is read.
                final String thisFile = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.AUDIO_CACHE_FILENAME");
                if (thisFile == null || thisFile.length() < 1) {
                    sendErrorBroadcast(intent);
                    if (isForeground)
                    {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                final String key = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.KEY");
                if (key == null || key.length() < 1) {
                    sendErrorBroadcast(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                final String path = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.PATH");
                if (path == null || path.length() < 1) {
                    sendErrorBroadcast(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                AudioCacheMap cacheManager = new AudioCacheMap();

                // A fresh flag per request, so a cancel aimed at an earlier request does not stop
                // this one. The worker keeps its own reference, as onDestroy clears the field.
                final DownloadCanceller canceller = new CancelFlag();
                downloadCanceller = canceller;

                try {
                    // Loading first keeps the map's other entries when it is written back; the
                    // canceller lets the load stop early.
                    cacheManager.load(this, thisFile, canceller);

                    // A cancel that arrives during the load ends the request before anything is
                    // written.
                    if (canceller.isCancelled()) {
                        sendCancelledBroadcast(intent);
                        downloadCanceller = null;
                        if (isForeground) {
                            stopForeground(true);
                            isForeground = false;
                        }
                        return;
                    }
                } catch (FileNotFoundException ex) {
                    // A missing cache file is not an error; continue with an empty map.
                } catch (IOException ex) {
                    ex.printStackTrace();
                    sendErrorBroadcast(intent);
                    downloadCanceller = null;
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                // The request's key gets its path, present set to true and status DOWNLOADED, then
                // the whole map is written to the same file it was read from.
                cacheManager.setPath(key, path);
                cacheManager.setPresent(key, true);
                cacheManager.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                if (thisFile != null && thisFile.length() > 0)
                {
                    try
                    {
                        cacheManager.save(this, thisFile, canceller);

                        if (canceller.isCancelled())
                        {
                            sendCancelledBroadcast(intent);
                            if (isForeground)
                            {
                                stopForeground(true);
                                isForeground = false;
                            }
                            return;
                        }

                        // Cleared only after a completed save, so a later cancel no longer reaches
                        // this request.
                        downloadCanceller = null;

                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheUpdater.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null)
                            savedIntent.putExtras(intent.getExtras());
                        localBroadcastManager.sendBroadcast(savedIntent);
                        if (isForeground)
                        {
                            stopForeground(true);
                            isForeground = false;
                        }
                        return;
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }

                // Reached only when the save throws IOException.
                sendErrorBroadcast(intent);
            } else if ("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }

        // Covers the cancel action, a null intent and any action not matched above.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // From O on, a service started with startForegroundService must call startForeground
            // soon after it starts, so this is done here on the main thread before the intent is
            // queued for the worker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                isForeground = true;
                startForegroundSaving(this);
            }

            String action = intent.getAction();
            // Handled here because the worker runs requests one at a time and would reach this
            // queued cancel only after the current request ends.
            if (action != null && action.equals("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheUpdater.action.CANCEL")) {
                if (downloadCanceller != null) {
                    downloadCanceller.cancel();
                }

                stopForeground(true);
                isForeground = false;
                // onDestroy then trips the canceller again if it is still set and clears the
                // field.
                stopSelf();
            }
        }

        // The base class queues every intent for onHandleIntent, including a cancel intent, which
        // does nothing there except drop the foreground state.
        return super.onStartCommand(intent, flags, startId);
    }
}
