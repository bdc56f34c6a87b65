/*
 * Holds a track list with a current index and the shuffle and repeat modes, and moves through it
 * in play order. A Playlist comes from one of two paths. Builder turns parallel arrays of file,
 * title, description and type into tracks, and build() copies its fields across. Alternatively,
 * Serializer.load reads a JSON file and the Playlist(Serializer, Context) constructor reads the
 * parsed object, so load must reach DONE first. Serializer.save writes the same fields back. next
 * and previous share currentTrack and shuffleOrder, which getPlayOrder keeps in step with the
 * items.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Context;
import android.support.v4.util.ObjectsCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A list of tracks with the current track and the play modes. A playlist is known by its name and
 * its owner (the screen that built it); {@link Builder} makes one and {@link Serializer} keeps it
 * in a JSON file in the app's files folder.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    String id;
    String name;
    String title;
    String folder;
    String ownerClass;
    PlaylistSource source;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * When the builder added the tracks; saving writes back the serializer's copy of it, not the
     * current time.
     */
    long timestamp;
    long createdTime;
    long lastModified;
    int version;
    int currentPosition;
    /**
     * Index into items, -1 for none; setCurrentIndex stores any value, and getCurrentIndex reports
     * an out-of-range one as -1.
     */
    int currentTrack = -1;
    List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indices, used only in SHUFFLE mode; it is null until drawn or loaded,
     * and redrawn when its size stops matching items.
     */
    List<Integer> shuffleOrder;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private Playlist() {
    }

    /**
     * Makes the playlist a serializer has loaded.
     */
    Playlist(Serializer serializer, Context context) throws IOException {
        // Reads the object the serializer parsed, so only a load that ended DONE leaves it set.
        JSONObject json = serializer.json;
        try {
            // Optional fields come back null when their key is absent.
            id = json.optString("id", null);
            name = json.optString("name", null);
            title = json.optString("title", null);
            folder = json.optString("folder", null);
            ownerClass = json.optString("ownerClass", null);
            // A missing source stays null; an unknown name throws IllegalArgumentException.
            source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
            // shuffleMode, repeatMode, timestamp and items are required; any missing one throws
            // JSONException.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            timestamp = json.getLong("timestamp");
            createdTime = json.optLong("createdTime");
            lastModified = json.optLong("lastModified");
            version = json.optInt("version");
            currentPosition = json.optInt("currentPosition");
            currentTrack = json.optInt("currentTrack", -1);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                // Each track needs uri and type; album, artist and year are optional and are set
                // on the built item.
                builder.uri = o.getString("uri");
                builder.title = o.optString("title", null);
                builder.description = o.optString("description", null);
                builder.type = AudioItem.MediaType.valueOf(o.getString("type"));
                AudioItem item = builder.build();
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            // Optional; without it shuffleOrder stays null and getPlayOrder draws a new order when
            // shuffling.
            array = json.optJSONArray("shuffleOrder");
            if (array != null) {
                shuffleOrder = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    shuffleOrder.add(array.getInt(i));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Bad JSON and unknown enum names both surface as one IOException with the cause
            // attached.
            throw new IOException("Not a playlist: " + e.getMessage(), e);
        }
    }

    /**
     * A playlist that can be kept in the files folder is built, saved and loaded by the playlist
     * manager; otherwise its screen builds it each time.
     */
    static boolean isExpandable(Context context) {
        return context.getFilesDir() != null;
    }

    /**
     * Checks nothing: a playlist made by the builder or the serializer is whole.
     */
    static void validate() {
    }

    /**
     * @return true when the other is the same playlist: the same name from the same owner
     */
    public boolean matches(Playlist other) {
        // Compares both fields with null-aware equality, so two unnamed playlists of the same
        // owner match; id, title and tracks are ignored.
        return other != null && ObjectsCompat.equals(name, other.name) && ObjectsCompat.equals(ownerClass, other.ownerClass);
    }

    public int getTrackCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * @return the index of the current track, or -1 when there is none
     */
    public int getCurrentIndex() {
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even with no current track, when getCurrentIndex also
        // returns -1.
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        // An out-of-range currentTrack yields null through getItem.
        return getItem(currentTrack);
    }

    /**
     * Draws a new random play order.
     */
    public void shuffle() {
        // Starts from 0..n-1, so the result is a permutation of every item index; an empty list
        // gives an empty order.
        shuffleOrder = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * @return the track indices in play order: the shuffle order when shuffling, else 0, 1, 2...
     */
    private List<Integer> getPlayOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // For example, a saved order of 4 entries after the list grew to 5 tracks is replaced
            // by a new draw.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A track that ended is played again when repeating
     * one track; at the end of the list it starts over when repeating all tracks or when the user
     * asked for the next track.
     *
     * @return the new current index, or -1 when an ended track has no successor
     */
    public int next(AdvanceReason reason) {
        // Checked first, so the order lookups below never run on an empty list.
        if (items.isEmpty()) {
            return -1;
        }
        // Repeat-one holds only for an ended track with a valid current index; a manual next moves
        // on as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1) {
            return currentTrack;
        }
        List<Integer> order = getPlayOrder();
        // With no current track indexOf returns -1, so position is 0 and the first track in play
        // order starts. In shuffle order [2, 0, 1] with current 0, position 2 makes track 1
        // current.
        int position = order.indexOf(currentTrack) + 1;
        if (position >= order.size()) {
            // Example with 3 tracks in sequence and current 2: position 3 is past the end.
            // COMPLETED without ALL_TRACKS returns -1 and leaves currentTrack at 2, while MANUAL
            // wraps to track 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentTrack = order.get(position);
        return currentTrack;
    }

    /**
     * Moves to the track before the current one in play order; from the first it goes to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> order = getPlayOrder();
        // From the first entry, or with no current track (indexOf -1, so -2), the index falls
        // below 0 and the last track in play order is chosen.
        int position = order.indexOf(currentTrack) - 1;
        currentTrack = order.get(position >= 0 ? position : order.size() - 1);
    }

    public static class Builder {

        /**
         * How far the building is: PENDING, RUNNING while tracks are added, then DONE, or
         * CANCELLED.
         */
        public enum State { PENDING, RUNNING, CANCELLED, DONE }

        /**
         * Volatile so a cancel from another thread is seen by the loop in addTracks, which checks
         * it before each track.
         */
        volatile State state = State.PENDING;
        final String id;
        final long createdTime;
        String name;
        String title;
        String ownerClass;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        List<AudioItem> items;
        long timestamp;
        long lastModified;
        int currentPosition;
        int currentTrack = -1;

        public Builder(Context context) {
            this(UUID.randomUUID().toString(), System.currentTimeMillis());
        }

        public Builder(String id, long createdTime) {
            this.id = id;
            this.createdTime = createdTime;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds a track for each entry of the parallel arrays; arrays of unequal lengths add none.
         * Each track type must be a {@link AudioItem.MediaType} name.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a builder cancelled beforehand stays CANCELLED.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Each call starts a new list, replacing tracks from an earlier call.
            items = new ArrayList<>();
            // Any null array or length mismatch, such as 3 files with 2 titles, leaves the list
            // empty yet still ends DONE.
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                for (int i = 0; i < files.length; i++) {
                    // A cancel mid-loop returns the tracks added so far, with timestamp left
                    // unset.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // A name that is not a MediaType throws IllegalArgumentException out of this
                    // method, leaving state RUNNING.
                    itemBuilder.type = AudioItem.MediaType.valueOf(trackTypes[i]);
                    items.add(itemBuilder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            // DONE only follows RUNNING, so a cancel that lands after the loop isn't overwritten.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.createdTime = createdTime;
            playlist.name = name;
            playlist.title = title;
            playlist.ownerClass = ownerClass;
            playlist.source = source;
            // Null modes fall back to the same defaults the fields start with.
            playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            playlist.timestamp = timestamp;
            playlist.lastModified = lastModified;
            playlist.currentPosition = currentPosition;
            playlist.currentTrack = currentTrack;
            // The builder's list is handed over without copying; with no addTracks call the
            // playlist keeps its own empty list.
            if (items != null) {
                playlist.items = items;
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's files folder. Its timestamp is
     * the time the playlist was built, so a playlist saved again keeps its age.
     */
    public static class Serializer {

        public enum State { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Volatile so a cancel set from another thread stops the read loop in load.
         */
        volatile State state = State.PENDING;
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
            // Taken once here, so save writes the build time even if the playlist's timestamp
            // changes later.
            timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that holds no playlist leaves the
         * state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                // Lines are joined without separators, and JSON needs none: line breaks between
                // tokens are whitespace and cannot appear inside strings. A cancel stops the
                // reading between lines.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    text.append(line);
                }
            }
            // A cancelled load leaves json null and the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // A missing or non-numeric timestamp fails the load just as unparsable text does.
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Set unconditionally, so a save runs even on a serializer marked CANCELLED.
            state = State.RUNNING;
            String text;
            try {
                JSONObject o = new JSONObject();
                // put with a null value removes the key, so null fields are simply absent in the
                // file.
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("ownerClass", playlist.ownerClass);
                o.put("source", (playlist.source != null) ? playlist.source.name() : null);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("timestamp", timestamp);
                o.put("createdTime", playlist.createdTime);
                o.put("lastModified", playlist.lastModified);
                o.put("version", playlist.version);
                o.put("currentPosition", playlist.currentPosition);
                o.put("currentTrack", playlist.currentTrack);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                o.put("items", array);
                if (playlist.shuffleOrder != null) {
                    o.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // The whole text is built before the file is opened, so a JSON failure leaves the
                // old file untouched.
                text = o.toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing contents of the file.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                writer.write(text);
            }
            state = State.DONE;
        }
    }
}
