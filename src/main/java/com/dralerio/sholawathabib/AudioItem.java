/*
 * Describes a track as the player and the cache see it, and carries it between components as a
 * Parcelable. Where a track is fetched from depends on its uri only: a scheme separator makes it
 * remote and cacheable, any other non-empty uri makes it an asset, and an empty or null uri is
 * neither. Identity is by uri, with none() as a shared placeholder that is the same only as
 * itself.
 */
package com.dralerio.sholawathabib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track's uri is a file name inside its playlist's asset
 * folder; a remote track's uri has a scheme (http://...).
 */
public class AudioItem implements Parcelable {

    /** The track types of the R.array.*_track_types arrays: "audio", "stream" and "playlist". */
    public enum TrackType {
        AUDIO, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "stream" and "playlist" by name; anything else is a plain audio file. */
        static TrackType parse(String name) {
            // Case is ignored and null gives AUDIO. Example: Stream gives STREAM, while mp3 or
            // null gives AUDIO.
            if ("stream".equalsIgnoreCase(name)) {
                return STREAM;
            }
            return "playlist".equalsIgnoreCase(name) ? PLAYLIST : AUDIO;
        }
    }

    /**
     * A single instance returned by every none() call.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, TrackType.AUDIO);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no track. */
    public static AudioItem none() {
        return NONE;
    }

    /** True when both are null or they match. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Example: areSame(none(), none()) is true through identity, while two separate items with
        // null uris are not the same.
        return a == b || a != null && a.matches(b);
    }

    public boolean isRemote() {
        return uri != null && uri.contains("://");
    }

    public boolean isAsset() {
        // An empty uri is neither remote nor an asset.
        return uri != null && uri.length() > 0 && !isRemote();
    }

    /** A remote file can be downloaded into the cache (callers rule out live streams themselves). */
    public boolean isCacheable() {
        return isRemote();
    }

    /** Same uri; an item without a uri (none()) matches nothing. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the reads in createFromParcel exactly; the type travels
        // as its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The three constructor reads run left to right, so they take uri, title and
            // description in the order they were written; the type is read last, after year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
