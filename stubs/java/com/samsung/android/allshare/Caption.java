/*
 * Stand-in for the client SDK's com.samsung.android.allshare.Caption, which can't be had here: a
 * caption file of an item, as a client sends it in "BUNDLE_PARCELABLE_ITEM_CAPTION_LIST".
 */
package com.samsung.android.allshare;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Caption implements Parcelable {
    public enum CaptionType {
        SRT, SMI, SUB, UNKNOWN
    }

    private final String name;
    private final String resourceUri;
    private final String captionUri;
    private final CaptionType captionType;
    private final ArrayList<String> languageList;
    private final String encoding;

    public Caption(String name, String resourceUri, String captionUri, CaptionType captionType,
                   ArrayList<String> languageList, String encoding) {
        this.name = name;
        this.resourceUri = resourceUri;
        this.captionUri = captionUri;
        this.captionType = captionType;
        this.languageList = languageList;
        this.encoding = encoding;
    }

    public String getName() { return name; }
    public String getResourceUri() { return resourceUri; }
    public String getCaptionUri() { return captionUri; }
    public CaptionType getCaptionType() { return captionType; }
    public ArrayList<String> getLanguageList() { return languageList; }
    public String getEncoding() { return encoding; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(resourceUri);
        out.writeString(captionUri);
        out.writeString(captionType.name());
        out.writeStringList(languageList);
        out.writeString(encoding);
    }

    public static final Creator<Caption> CREATOR = new Creator<Caption>() {
        @Override
        public Caption createFromParcel(Parcel in) {
            return new Caption(in.readString(), in.readString(), in.readString(),
                    CaptionType.valueOf(in.readString()), in.createStringArrayList(), in.readString());
        }

        @Override
        public Caption[] newArray(int size) {
            return new Caption[size];
        }
    };
}
