package com.solnorel.kicau25.id;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is a file name under the playlist's asset folder or a network URL.
 * The item travels in intents and saved state, so every field is parcelled.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types named in the AudioNNNNNN_track_types arrays: "stream" for a live stream,
     * "file" for a remote file, "asset" for a file shipped in the app's assets.
     */
    public enum Type {
        STREAM, FILE, ASSET;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * An unknown or empty name is taken from the URI: a network URL is a remote file,
         * anything else an asset.
         */
        static Type parse(String name, String uri) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return isNetworkUri(uri) ? FILE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The "no item" sentinel: it is the same as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    static boolean isNetworkUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The same track: same URI and title. The empty item matches nothing.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return type != Type.ASSET && isNetworkUri(uri);
    }

    /**
     * Remote tracks can be downloaded to the cache; callers also rule out live streams.
     */
    public boolean isDownloadable() {
        return isRemote();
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
