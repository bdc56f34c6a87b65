/*
 * Value type for one playable track, passed between components as a Parcelable. equals compares
 * every field, while isSame compares only the normalized uri without regard to case. The Builder
 * sets only uri, title, description and type, so album, artist and year stay null on items it
 * builds.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ObjectsCompat;

/**
 * One track of a playlist. Two items are equal when all their values are.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of the track type arrays.
     */
    public enum MediaType {
        /** A file in the app's assets. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A file on a server, which can be downloaded. */
        REMOTE,
        /** A live stream. */
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Built from the Builder defaults: a uri of "" and type FILE.
     */
    private static final AudioItem EMPTY = new Builder().build();

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    MediaType type;

    private AudioItem() {
    }

    /**
     * @return an item that stands for no track; its uri matches no track's
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return the uri in the form uris are compared in, e.g. " a%20b.mp3" gives "a b.mp3"
     */
    public static String normalizeUri(String uri) {
        // Null becomes "", so isSame never fails on a missing uri.
        return (uri == null) ? "" : Uri.decode(uri.trim());
    }

    /**
     * @return true when both are null or both name the same track
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // For example, "Song.mp3" and " song%2Emp3" name the same track once trimmed, decoded and
        // compared without regard to case.
        return (a == b) || ((a != null) && (b != null) && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    public boolean isDownloadable() {
        // Only REMOTE counts; a STREAM is remote but has no file to download.
        return type == MediaType.REMOTE;
    }

    public boolean isRemote() {
        return type == MediaType.REMOTE || type == MediaType.STREAM;
    }

    public boolean isAsset() {
        return type == MediaType.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectsCompat.equals(uri, other.uri) && ObjectsCompat.equals(title, other.title)
                && ObjectsCompat.equals(description, other.description) && ObjectsCompat.equals(album, other.album)
                && ObjectsCompat.equals(artist, other.artist) && ObjectsCompat.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed, which stays consistent with equals because equal items have
        // equal uris. A null uri hashes to 0.
        return (uri == null) ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type is written by name and may be null. createFromParcel reads the fields back in
        // exactly this order, so the two methods must change together.
        out.writeString((type == null) ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = (type == null) ? null : MediaType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        /**
         * The defaults are a uri of "" rather than null, and type FILE.
         */
        String uri = "";
        String title;
        String description;
        MediaType type = MediaType.FILE;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
