/*
 * Stand-in for the client SDK's com.samsung.android.allshare.media.ContentInfo, which can't be had
 * here: where to start playing, as a client sends it in "BUNDLE_PARCELABLE_CONTENT_INFO".
 */
package com.samsung.android.allshare.media;

import android.os.Parcel;
import android.os.Parcelable;

public class ContentInfo implements Parcelable {
    private final long startingPosition;

    public ContentInfo(long startingPosition) {
        this.startingPosition = startingPosition;
    }

    public long getStartingPosition() {
        return startingPosition;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(startingPosition);
    }

    public static final Creator<ContentInfo> CREATOR = new Creator<ContentInfo>() {
        @Override
        public ContentInfo createFromParcel(Parcel in) {
            return new ContentInfo(in.readLong());
        }

        @Override
        public ContentInfo[] newArray(int size) {
            return new ContentInfo[size];
        }
    };
}
