/*
 * Holds one cache entry's mutable fields and moves them between components as a Parcelable.
 * writeToParcel and createFromParcel must keep the same field order (state, complete, path,
 * progress, file name), or the reads shift onto the wrong fields.
 */
package com.melvitec.birdsong.international;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The audio cache's entry for one URL: its state, whether its file is complete, where it is and
 * how far its download got.
 */
public class CacheItem implements Parcelable {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    /**
     * A shared default instance whose fields are public and mutable, so a change to it is seen by
     * every empty() caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean complete;
    public String path;
    public int progress;
    public String fileName;

    public static CacheItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(state.name());
        out.writeInt(complete ? 1 : 0);
        out.writeString(path);
        out.writeInt(progress);
        out.writeString(fileName);
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem();
            // valueOf throws on a null or unknown name, so state must not be null when the item is
            // written.
            item.state = CacheState.valueOf(in.readString());
            item.complete = in.readInt() != 0;
            item.path = in.readString();
            item.progress = in.readInt();
            item.fileName = in.readString();
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
