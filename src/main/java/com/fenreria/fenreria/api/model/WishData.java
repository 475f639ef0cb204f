/*
 * Carries a list of wish attributes between Android components by writing it to a Parcel as a
 * typed list and reading it back through CREATOR.
 */
package com.fenreria.fenreria.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class WishData implements Parcelable {

    List<WishAttribute> attributes = new ArrayList<>();

    public WishData() {
    }

    public List<WishAttribute> getAttributes() {
        return attributes;
    }

    /**
     * Calls the no-arg constructor first so the list exists before readTypedList fills it; the
     * read must match writeToParcel, which writes only this one list.
     */
    private WishData(Parcel in) {
        this();

        in.readTypedList(attributes, WishAttribute.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(attributes);
    }

    @SuppressWarnings("unused")
    public static Creator<WishData> CREATOR = new Creator<WishData>() {
        @Override
        public WishData createFromParcel(Parcel in) {
            return new WishData(in);
        }

        @Override
        public WishData[] newArray(int size) {
            return new WishData[size];
        }
    };
}
