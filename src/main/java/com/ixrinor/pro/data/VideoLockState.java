/*
 * Immutable pair of a video id and a locked flag that can be passed in a Parcel. Equality and
 * hashing use the id alone.
 */
package com.ixrinor.pro.data;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoLockState implements Parcelable {
    private final String id;
    private final boolean isLocked;

    public VideoLockState(String id, boolean isLocked) {
        this.id = id;
        this.isLocked = isLocked;
    }

    public String getId() {
        return id;
    }

    public boolean isLocked() {
        return isLocked;
    }

    @Override
    public String toString() {
        return "VideoLockState{id=" + id + ", locked=" + isLocked + "}";
    }

    /**
     * Compares only the id and ignores isLocked. Two states for the same id with different flags
     * are therefore equal, so a set keeps just one of them. A null id is equal only to another
     * null id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof VideoLockState)) {
            return false;
        } else {
            VideoLockState state = (VideoLockState) o;
            return this.id == null ? state.id == null : this.id.equals(state.id);
        }
    }

    /**
     * Hashes the id only, with 0 for null, which matches equals.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android needs this static CREATOR to rebuild instances through the Parcel constructor.
     */
    public static Parcelable.Creator<VideoLockState> CREATOR = new Parcelable.Creator<VideoLockState>() {
        public VideoLockState createFromParcel(Parcel in) {
            return new VideoLockState(in);
        }

        public VideoLockState[] newArray(int size) {
            return new VideoLockState[size];
        }
    };

    /**
     * The write order is the id, then the flag as 1 or 0. It must match the read order in the
     * Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeInt(isLocked ? 1 : 0);
    }

    public VideoLockState(Parcel in) {
        id = in.readString();
        // Any stored value other than 1 reads back as unlocked.
        isLocked = in.readInt() == 1;
    }
}
