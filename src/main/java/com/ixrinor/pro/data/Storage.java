/*
 * Storage quota response with total, used and a cycle-recording flag, read from snake_case JSON
 * keys. Errors come through ErrorContainer as AuthError. It can be passed in a Parcel, but only
 * the three quota fields travel, so the error is not carried across.
 */
package com.ixrinor.pro.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixrinor.pro.data.apiresponses.ErrorContainer;
import com.ixrinor.pro.data.errors.AuthError;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Storage extends ErrorContainer<AuthError> implements Parcelable {
    private int storageTotal;
    private int storageUsed;
    private boolean cycleRecording;

    @JsonProperty("storage_total")
    public int getStorageTotal() {
        return storageTotal;
    }

    @JsonProperty("storage_used")
    public int getStorageUsed() {
        return storageUsed;
    }

    @JsonProperty("cycle_recording")
    public boolean isCycleRecording() {
        return cycleRecording;
    }

    /**
     * Integer percent, truncated. For example, 25 used of 200 gives 12. A total of 0 makes the
     * float division NaN when used is also 0, which casts to 0, and Infinity otherwise, which
     * casts to Integer.MAX_VALUE.
     */
    @JsonIgnore
    public int getPercentage() {
        return (int) (((float) storageUsed / (float) storageTotal) * 100);
    }

    @Override
    public Class getErrorClass() {
        return AuthError.class;
    }

    /**
     * Android needs this static CREATOR to rebuild the object through the private Parcel
     * constructor.
     */
    public static Parcelable.Creator<Storage> CREATOR = new Parcelable.Creator<Storage>() {
        public Storage createFromParcel(Parcel in) {
            return new Storage(in);
        }

        public Storage[] newArray(int size) {
            return new Storage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is total, used, then the flag as 1 or 0. It must match the read order in the
     * Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(storageTotal);
        parcel.writeInt(storageUsed);
        parcel.writeInt(cycleRecording ? 1 : 0);
    }

    public Storage() {
    }

    private Storage(Parcel in) {
        storageTotal = in.readInt();
        storageUsed = in.readInt();
        cycleRecording = in.readInt() == 1;
    }

    @Override
    public String toString() {
        return "Storage{" +
                "storageTotal=" + storageTotal +
                ", storageUsed=" + storageUsed +
                ", error " + (getError() == null ? "null" : getError().getCode()) +
                '}';
    }

    /**
     * Both values at 0 are treated as not full. Otherwise it is full once used reaches the total,
     * so a total of 100 with 100 used is full.
     */
    public boolean isFull() {
        if (storageTotal == 0 && storageUsed == 0) return false;
        return storageTotal <= storageUsed;
    }
}
