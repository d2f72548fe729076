package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
class AudioItem implements Parcelable {

    /**
     * The kinds of track named in the screen's track_types array.
     */
    enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type named by a track_types entry ("asset", "file", "stream", "playlist"); FILE for
         * an unknown word.
         */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        return EqualityUtil.areEqual(a, b);
    }

    /**
     * The URI with surrounding blanks removed and its scheme in lower case; "" for null.
     */
    static String normalizeUri(String uri) {
        return uri == null ? "" : Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    /**
     * A live stream's address is part of what is shown and shared for it.
     */
    boolean showsUri() {
        return type.isLiveStream();
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * An asset lies under the playlist's folder when it has one: "music" and "a.mp3" give
     * "music/a.mp3".
     */
    String getAssetPath(String folder) {
        return folder != null && !folder.isEmpty() ? folder + "/" + uri : uri;
    }

    /**
     * Remote tracks that are not live can be kept in the download cache.
     */
    boolean isDownloadable() {
        return !isAsset() && !type.isLiveStream() && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type && EqualityUtil.areEqual(uri, other.uri)
                && EqualityUtil.areEqual(title, other.title)
                && EqualityUtil.areEqual(description, other.description)
                && EqualityUtil.areEqual(album, other.album)
                && EqualityUtil.areEqual(artist, other.artist)
                && EqualityUtil.areEqual(year, other.year);
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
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
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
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
