/*
 * Holds one record per URL (status, downloaded flag, local path, progress) in a bounded map kept
 * in insertion order, and stores the records in a flat binary file. Writers change single fields
 * through edit and readers get copies. load and save move whole copies, so the file work runs
 * outside the lock. Status changes reach statusCallback only after the lock is released, so a
 * callback that calls back into the map never waits on it.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The records of the audio cache, keyed by source URL. Main-thread receivers, the player's sync
 * task and the saver and updater workers all use one map, so every method is synchronized.
 * Records are kept in the order they were added; once there are more than the capacity, the oldest
 * is dropped and its file deleted, which deleteCallback is told of.
 */
public class AudioCacheMap {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Each use reads it into a local first, so another thread may replace it while a notification
     * is being delivered.
     */
    volatile AudioCacheApi.StatusCallback statusCallback;
    volatile DeleteCallback deleteCallback;

    private final int capacity;
    /**
     * The order is insertion order, not access order. Reading or updating a record never moves it,
     * so the record dropped is always the oldest one added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // This is called after each put and drops at most one record per put. With capacity 2,
            // adding A, B and then C drops A.
            if (size() <= capacity) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // Only a record with a downloaded file and a path has a file to delete. Other records
            // are dropped without a callback.
            if (item.downloaded && (item.localPath.length() > 0)) {
                boolean deleted = new File(item.localPath).delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(eldest.getKey(), item.localPath, deleted);
                }
            }
            // Returning true drops the record even when its file could not be deleted; the
            // callback's flag tells which happened.
            return true;
        }
    };

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    public AudioCacheMap() {
        this(AudioCacheService.defaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    private static CacheItem copy(CacheItem item) {
        // The copy is made field by field, so callers never hold a record that the map goes on
        // changing.
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.downloaded = item.downloaded;
        copy.localPath = item.localPath;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * The record of the key, added if there is none.
     */
    private CacheItem edit(String key) {
        // Callers hold the lock. A new record goes to the end of the order and may push out the
        // oldest.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        // The copies are taken under this map's lock, so save and mergeFrom can use the entries
        // without holding it.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copy(entry.getValue())));
        }
        return entries;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An unknown key is not cached, and a tracked key counts as cached only once it is marked
        // downloaded.
        return (item != null) && item.downloaded;
    }

    /**
     * The full path of the key's file, or "" for a key without one.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.localPath : "";
    }

    public String getFileName(String key) {
        // This works from the stored path, so an unknown key passes "" to getFileNameFromPath.
        return AudioCacheService.getFileNameFromPath(getPath(key));
    }

    /**
     * The cache directory lies in the app's folder on external storage, or in its private files
     * folder while there is no external storage.
     */
    public String getDirectory() {
        // This needs the Application instance, which is set in its constructor.
        Context context = AndromoApplication.getInstance();
        // getExternalFilesDir returns null when external storage is not available, which is why
        // there is a fallback.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC);
        }
        return dir.getAbsolutePath();
    }

    /**
     * A copy of the key's record, or an empty one for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * A full path in the cache directory for the key's file. It keeps the URL's file name, after a
     * hash of the whole URL, so two URLs with the same file name do not share a file.
     */
    public String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // A URL with no path gives null here, which becomes an empty name.
        if (name == null) {
            name = "";
        }
        // Characters other than letters, digits, dot, underscore and hyphen become underscores.
        // For example, a URL ending in "my song.mp3" is stored as eight hex digits, an underscore
        // and "my_song.mp3".
        name = String.format(Locale.US, "%08x_%s", key.hashCode(), name.replaceAll("[^A-Za-z0-9._-]", "_"));
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            // The lock covers only the write, not the callback.
            edit(key).status = status;
        }
        // The callback runs outside the lock, so it may call back into the map. If another thread
        // sets a status in the meantime, the map can already hold a later status than the one
        // reported.
        AudioCacheApi.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    public synchronized void setPresent(String key, boolean isPresent) {
        edit(key).downloaded = isPresent;
    }

    public synchronized void setPath(String key, String path) {
        // A null path is stored as "", which getPath and the eviction check treat as having no
        // file.
        edit(key).localPath = (path != null) ? path : "";
    }

    public synchronized void setProgress(String key, int progress) {
        edit(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        // Progress and status are set in two separate locked steps, so a reader can briefly see
        // the new progress with the old status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Copies the other map's records into this one; where both hold a key, the other's record wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock before this map's lock is taken. The two
        // locks are never held together, so two maps merging into each other cannot deadlock.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Each put may push out this map's oldest record and delete its file once the
                // total passes capacity. Keys already present keep their place in the order.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Replaces the records with those of the file in the app's files folder. A missing file throws
     * FileNotFoundException; after a cancel the records are left as they were.
     */
    public void load(Context context, String filename, DownloadCanceller canceller) throws IOException {
        LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
        // A missing file throws FileNotFoundException here, before the try, so nothing needs
        // closing.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // Each record is stored as key, path, downloaded flag, status name and progress, after
            // a leading count, in the same order save writes them.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // Cancel is checked between records. Returning here skips the replacement below
                // and keeps the current records.
                if (canceller.isCancelled()) {
                    return;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.localPath = in.readUTF();
                item.downloaded = in.readBoolean();
                // An unknown status name throws IllegalArgumentException, which is wrapped below.
                // A cut-off file throws EOFException, which is already an IOException.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                loaded.put(key, item);
            }
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex);
        } finally {
            in.close();
        }
        synchronized (this) {
            // Records are parsed into a separate map first, so a failed or cancelled load never
            // leaves this map half replaced.
            items.clear();
            items.putAll(loaded);
        }
    }

    /**
     * Writes the records to the file in the app's files folder. They go to a temporary file first,
     * which replaces the file only when complete, so the saver and the updater never leave a half
     * written file. After a cancel the file is left as it was.
     */
    public void save(Context context, String filename, DownloadCanceller canceller) throws IOException {
        // The copy is taken under the lock and the writing then runs without it, so changes made
        // during the write go into the next save.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        // The thread id keeps temp names apart when the saver and the updater write the same file
        // at the same time.
        String tempName = filename + "." + Thread.currentThread().getId() + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            // The count comes from the copy, so it matches the records written. A cancelled write
            // is discarded below, so a short record list never replaces the file.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (canceller.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.localPath);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (canceller.isCancelled()) {
            context.deleteFile(tempName);
            return;
        }
        // If the rename fails, the temp file is removed and the old file stays in place.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
            context.deleteFile(tempName);
            throw new IOException("Unable to write " + filename);
        }
    }
}
