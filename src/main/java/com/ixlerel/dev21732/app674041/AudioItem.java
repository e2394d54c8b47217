/*
 * Holds one playlist track as public mutable fields and carries it between components as a
 * Parcelable. The type decides whether the location is opened as an asset, a device path or a
 * network source. Tracks are compared field by field through isSameTrack, with null equal only to
 * null, which the player uses to tell a paused track from a new one.
 */
package com.ixlerel.dev21732.app674041;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The location is an asset path relative to the playlist folder, a path
 * on the device or a URL, depending on the type.
 */
public class AudioItem implements Parcelable {

    /** The track types of the *_track_types arrays; podcast entries are expanded into URL items. */
    public enum Type {
        ASSET("asset"),
        FILE("file"),
        URL("url"),
        STREAM("stream");

        /**
         * The name in the track type arrays, matched by fromName; the parcel stores the constant's
         * name() instead.
         */
        final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Returns null for a name that is not a track type. */
        static Type fromName(String name) {
            // Linear search over the four constants; matching is case-sensitive, so "url" gives
            // URL but "URL" gives null.
            for (Type type : values()) {
                if (type.typeName.equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    public String title;
    public String description;
    public String location;
    public Type type;
    public String artist;
    public String album;
    public String genre;

    public AudioItem() {
    }

    public AudioItem(String title, String description, String location, Type type) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        location = in.readString();
        String typeName = in.readString();
        // writeToParcel stores name(), e.g. "STREAM", so valueOf reads it back; a null type
        // round-trips as null.
        type = typeName != null ? Type.valueOf(typeName) : null;
        artist = in.readString();
        album = in.readString();
        genre = in.readString();
    }

    /** A placeholder that is the same track as no real item. */
    public static AudioItem empty() {
        // All fields are null, so isSameTrack holds against it only for another item whose fields
        // are all null.
        return new AudioItem();
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; one null against an item never does.
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null
                && type == other.type
                && equal(location, other.location)
                && equal(title, other.title)
                && equal(description, other.description)
                && equal(artist, other.artist)
                && equal(album, other.album)
                && equal(genre, other.genre);
    }

    public boolean isRemote() {
        // STREAM counts as remote but, unlike URL, not as downloadable.
        return type == Type.URL || type == Type.STREAM;
    }

    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field by field; a new field has to be
        // written and read at the same position.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(location);
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(genre);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
