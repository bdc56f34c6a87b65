/*
 * Writes a registered cache map to its file on the IntentService worker thread, one request at a
 * time. It never builds a map of its own; it saves whatever AudioCacheService holds under the file
 * name.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Worker service that writes the map registered with AudioCacheService under FILENAME to that file
 * and reports SAVED, CANCELLED or ERROR as a local broadcast carrying the request's extras. It is
 * started as a foreground service, so it goes foreground at once, as AudioCacheUpdater does.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Held while a save runs, so onDestroy can stop it.
     */
    private DownloadCanceller downloadCanceller;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel has to exist before onStartCommand puts the service in the foreground on O
        // and later.
        AudioCacheUpdater.createNotificationChannel(this);
    }

    @Override
    public void onDestroy() {
        DownloadCanceller canceller = downloadCanceller;
        if (canceller != null) {
            canceller.cancel();
        }
        // The foreground notification is removed as the service ends.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes foreground before the request is queued, since a service started with
        // startForegroundService must do so promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioCacheUpdater.startForegroundSaving(this);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR stays the result both when no map is registered for the file and when the write
        // threw.
        String result = "ERROR";
        if (cache != null) {
            DownloadCanceller canceller = new CancelFlag();
            downloadCanceller = canceller;
            try {
                cache.save(this, filename, canceller);
                // A cancelled save leaves the old file in place and is reported as CANCELLED
                // rather than SAVED.
                result = canceller.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            downloadCanceller = null;
        }
        Intent resultIntent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(resultIntent);
    }
}
