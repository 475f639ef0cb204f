/*
 * Holds one parsed wish term and lets it cross a Parcel. The Parcel constructor must read the five
 * fields in exactly the order and types writeToParcel writes them (string, int, string, string,
 * int); adding a field means changing both, or every later field reads shifted data.
 */
package com.fenreria.fenreria.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One term of a wish, e.g. {"displayValue":"Nike","selected":true,"type":"brand","value":"nike",
 * "visible":true}. Parcelable so WishData can pass its list in a Parcel.
 */
public class WishAttribute implements Parcelable {

    String displayValue;
    boolean selected;
    String type;
    String value;
    boolean visible;

    public WishAttribute() {
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * The only setter here, so selection is the one field that can change after parsing.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    WishAttribute(Parcel in) {
        this.displayValue = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false, and any nonzero value reads back as
        // true.
        this.selected = in.readInt() != 0;
        this.type = in.readString();
        this.value = in.readString();
        this.visible = in.readInt() != 0;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.displayValue);
        dest.writeInt(this.selected ? 1 : 0);
        dest.writeString(this.type);
        dest.writeString(this.value);
        dest.writeInt(this.visible ? 1 : 0);
    }

    /**
     * Android finds this static field by name to rebuild instances from a Parcel, and uses
     * newArray for typed arrays.
     */
    public static final Parcelable.Creator<WishAttribute> CREATOR = new Parcelable.Creator<WishAttribute>() {
        public WishAttribute createFromParcel(Parcel source) {
            return new WishAttribute(source);
        }

        public WishAttribute[] newArray(int size) {
            return new WishAttribute[size];
        }
    };
}
