/*
 * Runs one load per start request on the IntentService worker thread. Each request gets a new map
 * and a new cancel flag, so a cancelled or failed load never touches the map that is already
 * registered.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Worker service that reads the audio cache file FILENAME into a map, registers the map with
 * AudioCacheService under that name, and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR as a
 * local broadcast carrying the request's extras. The map is registered before LOADED goes out,
 * because the service looks it up by name when LOADED arrives.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Held while a load runs, so onDestroy can stop it.
     */
    private DownloadCanceller downloadCanceller;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The field is copied to a local, so a null written by the worker between the check and
        // the call does no harm.
        DownloadCanceller canceller = downloadCanceller;
        if (canceller != null) {
            canceller.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FILENAME");
        // A new map is used, so the registered map is replaced only after a complete load.
        AudioCacheMap cache = new AudioCacheMap();
        DownloadCanceller canceller = new CancelFlag();
        downloadCanceller = canceller;
        String result;
        try {
            cache.load(this, filename, canceller);
            // A cancelled load returns without throwing, so the flag has to be checked to tell it
            // apart from a full load.
            if (canceller.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        // The field is cleared once the request ends, so a later onDestroy does not cancel a flag
        // that is no longer in use.
        downloadCanceller = null;
        // The action is the class's broadcast prefix followed by the result, for example ending in
        // broadcast.LOADED.
        Intent resultIntent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied, so the receiver can tell which file and request the
        // result belongs to.
        resultIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(resultIntent);
    }
}
