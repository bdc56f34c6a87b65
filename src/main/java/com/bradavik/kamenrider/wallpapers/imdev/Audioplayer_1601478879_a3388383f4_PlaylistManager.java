/*
 * Loads, expands and saves playlists as an IntentService, handling LOAD, EXPAND, SAVE and CANCEL
 * requests one at a time on its worker thread. Each step records its progress in the status field
 * and in SharedPreferences, so the static helpers can report it to other components, and each
 * result goes out as a local broadcast. A successful load or expansion replaces the static
 * currentPlaylist, which EXPAND and SAVE then read. CANCEL is acted on in onStartCommand on the
 * main thread: it sets the volatile flags and cancels the serializer or builder in use, and
 * onHandleIntent checks them after each long step.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1601478879_a3388383f4_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives the service instance, which may be destroyed between requests;
     * callers reach it through setCurrentPlaylist and getCurrentPlaylist, and each successful load
     * or expansion replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because CANCEL touches these on the main thread while onHandleIntent uses them on
     * the worker thread; each operation replaces them with a new instance.
     */
    private volatile Playlist.Builder    playlistExpander;
    private volatile Playlist.Serializer playlistSerializer;

    /**
     * The last value given to setStatus; every error and not-loaded broadcast copies its name into
     * the STATUS extra.
     */
    private volatile PlaylistStatus status     = PlaylistStatus.UNKNOWN;
    private volatile boolean        cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a LOAD request whose max age of 0 turns off the staleness check in loadPlaylist, so a
     * saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.action.LOAD", null, context, Audioplayer_1601478879_a3388383f4_PlaylistManager.class);
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audioplayer_1601478879_a3388383f4_PlaylistManager() {
        super("Audioplayer_1601478879_a3388383f4_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the serializer is left alone, so a destroy in mid-save does not mark the
        // write cancelled; a pending or running load is cancelled.
        if (!(status == PlaylistStatus.SAVING) && playlistSerializer != null && (playlistSerializer.state == Playlist.Serializer.State.PENDING || playlistSerializer.state == Playlist.Serializer.State.RUNNING)) {
            playlistSerializer.state = Playlist.Serializer.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == Playlist.Builder.State.PENDING || playlistExpander.state == Playlist.Builder.State.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // A LOAD or EXPAND requested after this one clears the flag again.
                cancelled = true;
                if (playlistSerializer != null) {
                    playlistSerializer.state = Playlist.Serializer.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            } else {
                cancelled = false;
            }
        }
        // The superclass queues every intent, CANCEL included, so CANCEL also reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is one day in milliseconds; createLoadIntent always
            // passes 0.
            long maxAge = intent.getLongExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // This is checked after the load returns, so a cancel during the load outranks a
            // successful result and is reported as an error with CANCELLED_LOADING.
            if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
                return;
            }
            // Reached when loadPlaylist returned null without a cancel; STATUS then carries the
            // NOT_FOUND, STALE or ERROR_LOADING that loadPlaylist set.
            Intent notLoaded = new Intent();
            notLoaded.setAction("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            notLoaded.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.STATUS", status.name());
            notLoaded.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(notLoaded);
        } else if ("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the playlist
            // during the expansion.
            Playlist current = currentPlaylist;
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = current.id;
            boolean saveAfterExpanding = false;
            // These are the ids of four string arrays, passed in this order to addTracks; an
            // absent extra gives 0.
            int filesResId = intent.getIntExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, and savePlaylist then rejects it with
            // ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                saveAfterExpanding = true;
            }
            Playlist expanded;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder keeps the current playlist's id and creation time, and the lines
                    // below copy its other metadata, so the expanded playlist stands in for the
                    // same playlist with the resource tracks added.
                    playlistExpander = new Playlist.Builder(current.id, current.createdTime);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.Builder builder = playlistExpander;
                        builder.name = current.name;
                        builder.ownerClass = current.ownerClass;
                        builder.source = current.source;
                        builder.title = current.title;
                        builder.currentPosition = current.currentPosition;
                        builder.currentTrack = current.currentTrack;
                        builder.lastModified = current.lastModified;
                        expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
            }
            // Reads the field, so a CANCEL that called cancel on the builder during addTracks or
            // build is seen here.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first; broadcastPlaylistExpanded then makes the expanded
                // playlist current, and only after that is it saved if the request asked for it.
                AudioService.onPlaylistExpanded(expanded);
                broadcastPlaylistExpanded(expanded);
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; a null playlist or filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.FILENAME"));
        } else if ("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Static, so other components can poll progress without binding; it reads the same preferences
     * file that saveStatus writes and gives UNKNOWN if the key was never written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the in-memory and stored status in step; commit writes synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns the playlist with status FRESH, or null with NOT_FOUND, STALE or ERROR_LOADING;
     * after a serializer cancel it returns null and leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistSerializer = new Playlist.Serializer();
        if (playlistSerializer != null) {
            try {
                // Taken before the load, so the time spent reading the file is not counted in the
                // playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistSerializer.load(this, filename);
                if (playlistSerializer.isCancelled() || playlistSerializer.state == Playlist.Serializer.State.FAILED) {
                    if (!playlistSerializer.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with maxAge 86400000 and a timestamp two days old, age is 172800000,
                // which is over the limit, so the result is STALE and null; a timestamp in the
                // future gives a negative age and is STALE too.
                long age = currentTimeMillis - playlistSerializer.timestamp;
                // A non-positive maximum age accepts a playlist of any age
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist becomes current only later, in broadcastPlaylistLoaded, after
                // onHandleIntent has checked for a cancel.
                playlist = new Playlist(playlistSerializer, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Validates the input, then writes; SAVED and the PLAYLIST_SAVED broadcast follow only when
     * save throws no IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so that a CANCEL can mark it cancelled; onDestroy leaves it alone
        // while the status is SAVING.
        playlistSerializer = new Playlist.Serializer(playlist);
        if (playlistSerializer == null) {
            return;
        }
        try {
            playlistSerializer.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The STATUS extra is always sent; the filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist already see the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.bradavik.kamenrider.wallpapers.imdev.Audioplayer_1601478879_a3388383f4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.bradavik.kamenrider.wallpapers.imdev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
