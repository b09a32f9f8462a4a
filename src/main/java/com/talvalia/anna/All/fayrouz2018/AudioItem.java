/*
 * Parcelable value for a track: the constructor sets title, description, uri and Type, while
 * artist, album and year are public fields filled in later. The Type helpers classify the item,
 * and isSameAs compares by uri and title. writeToParcel and CREATOR carry all seven fields in one
 * fixed order.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist folder) for an
 * ASSET track and a URL otherwise. The tags (artist, album, year) are filled in where known.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in a screen's _track_types array, in lower case: "asset", "remote",
     * "live_stream" and "playlist" (a remote playlist file that expanding turns into tracks).
     */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Type parse(String name) {
            // Surrounding spaces and case are ignored, so " live_stream " gives LIVE_STREAM. An
            // unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * ASSET-typed, with empty title, description and uri; the tags stay null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    public String uri;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The shared item that stands for no track; it is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True when the uri is a web address, which is worth showing or sharing. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a remote file, which can be downloaded to the cache (a live stream cannot). */
    public boolean isDownloadable() {
        // Only REMOTE counts; ASSET, LIVE_STREAM and PLAYLIST all give false.
        return type == Type.REMOTE;
    }

    /** The same track: same uri and title. */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so items with null uri and null title match.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same through a == b; a null a with a non-null b does not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // Written by name and read back with valueOf, so type must be set before parceling.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order title,
            // description, uri, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
