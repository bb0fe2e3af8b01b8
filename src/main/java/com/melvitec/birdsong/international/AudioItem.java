package com.melvitec.birdsong.international;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset under the playlist's folder, a remote or local file, or a
 * live stream. It travels in bundles and intents as a Parcelable.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title, description, artist, album, year, url;
    public Type type = Type.ASSET;

    /** The "no item" value: it is the same track as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file, which the cache can download. */
    public boolean isDownloadable() {
        return type == Type.FILE && url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Files and streams have a URL worth sharing; an asset's name means nothing outside the app. */
    public boolean hasShareableUrl() {
        return !isAsset() && url != null;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && url != null && url.equals(other.url) && type == other.type;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
