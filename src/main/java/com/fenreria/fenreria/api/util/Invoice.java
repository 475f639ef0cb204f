/*
 * Holds a purchase request: item uids, the YRD amounts used and bought, fee amounts in cents and
 * the fulfillment type, with Gson keys set by the annotations. It is also passed between Android
 * components as a Parcel. InvoiceController in this package changes it through the package-private
 * setters and the itemUids list, while other code reads it through the public getters.
 * writeToParcel and the Parcel constructor must keep the same field order. Both encode a null
 * Integer as -1, so a real value of -1 comes back as null.
 */
package com.fenreria.fenreria.api.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.fenreria.fenreria.api.model.FulfillmentMethod;

import java.util.ArrayList;
import java.util.List;

public class Invoice implements Parcelable {

    @SerializedName("itemUids")
    List<String> itemUids;

    @SerializedName("userYrdContribution")
    Integer yrdUsed;

    @SerializedName("purchasedYrdContribution")
    Integer yrdPurchased;

    @SerializedName("shipmentFeeCents")
    Integer shippingAmount;

    @SerializedName("serviceFeeCents")
    Integer serviceFee;

    @SerializedName("bundlingFeeCents")
    Integer bundlingFee;

    @SerializedName("fulfillmentType")
    FulfillmentMethod method;

    /**
     * Transient, so Gson leaves it out of JSON; it is kept only in memory and in the Parcel form.
     */
    transient Integer crossedOutServiceFee;

    public Integer getYrdPurchased() {
        return yrdPurchased;
    }

    void setYrdPurchased(Integer yrdPurchased) {
        this.yrdPurchased = yrdPurchased;
    }

    public Integer getYrdUsed() {
        return yrdUsed;
    }

    void setYrdUsed(Integer yrdUsed) {
        this.yrdUsed = yrdUsed;
    }

    public Integer getBundlingFee() {
        return bundlingFee;
    }

    void setBundlingFee(Integer bundlingFee) {
        this.bundlingFee = bundlingFee;
    }

    public Integer getServiceFee() {
        return serviceFee;
    }

    void setServiceFee(Integer serviceFee) {
        this.serviceFee = serviceFee;
    }

    public Integer getCrossedOutServiceFee() {
        return crossedOutServiceFee;
    }

    /**
     * Takes a primitive, so a caller passing an Integer that is null fails with a
     * NullPointerException on unboxing before this body runs.
     */
    void setCrossedOutServiceFee(int fee) {
        this.crossedOutServiceFee = fee;
    }

    public Integer getShippingAmount() {
        return shippingAmount;
    }

    void setShippingAmount(Integer shippingAmount) {
        this.shippingAmount = shippingAmount;
    }

    public FulfillmentMethod getMethod() {
        return method;
    }

    void setMethod(FulfillmentMethod method) {
        this.method = method;
    }

    /**
     * Returns a copy, so callers can change the result without touching the invoice;
     * InvoiceController changes itemUids directly instead.
     */
    public List<String> getItemUids() {
        List<String> results = new ArrayList<>();
        results.addAll(itemUids);
        return results;
    }

    /**
     * Keeps uids unique: a uid already present is ignored, so the list keeps the order of first
     * insertion.
     */
    void addItemUid(String uid) {
        if (!itemUids.contains(uid)) {
            itemUids.add(uid);
        }
    }

    /**
     * Removes the first equal uid; since uids are unique this removes it entirely, and an absent
     * uid is ignored.
     */
    void removeItemUid(String uid) {
        itemUids.remove(uid);
    }

    /**
     * Starts with an empty list so the list methods work before any uid is added; if Gson finds no
     * itemUids key, the empty list remains.
     */
    public Invoice() {
        itemUids = new ArrayList<>();
    }

    Invoice(Parcel in) {
        itemUids = new ArrayList<>();

        // Reads must follow the order of writeToParcel exactly; the method comes first, in its
        // text form.
        this.method = FulfillmentMethod.fromString(in.readString());
        this.shippingAmount = in.readInt();
        // -1 is the marker writeToParcel writes for null, so it turns back into null here; for
        // example, a null shipment fee is written as -1 and read back as null.
        this.shippingAmount = this.shippingAmount == -1 ? null : this.shippingAmount;

        this.serviceFee = in.readInt();
        this.serviceFee = this.serviceFee == -1 ? null : this.serviceFee;

        this.bundlingFee = in.readInt();
        this.bundlingFee = this.bundlingFee == -1 ? null : this.bundlingFee;

        this.yrdUsed = in.readInt();
        this.yrdUsed = this.yrdUsed == -1 ? null : this.yrdUsed;

        this.yrdPurchased = in.readInt();
        this.yrdPurchased = this.yrdPurchased == -1 ? null : this.yrdPurchased;

        // Replaces the list made above; readStringList fills the given list with the written
        // strings.
        this.itemUids = new ArrayList<>();
        in.readStringList(this.itemUids);

        this.crossedOutServiceFee = in.readInt();
        this.crossedOutServiceFee = this.crossedOutServiceFee == -1 ? null : this.crossedOutServiceFee;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        // A null method is written as the Unknown text, so after unparcelling the method is
        // whatever FulfillmentMethod.fromString gives for that text rather than null.
        dest.writeString(this.method == null ? FulfillmentMethod.Unknown.getText() : this.method.getText());
        dest.writeInt(this.shippingAmount == null ? -1 : this.shippingAmount);
        dest.writeInt(this.serviceFee == null ? -1 : this.serviceFee);
        dest.writeInt(this.bundlingFee == null ? -1 : this.bundlingFee);
        dest.writeInt(this.yrdUsed == null ? -1 : this.yrdUsed);
        dest.writeInt(this.yrdPurchased == null ? -1 : this.yrdPurchased);
        dest.writeStringList(this.itemUids);
        dest.writeInt(this.crossedOutServiceFee == null ? -1 : this.crossedOutServiceFee);
    }

    /**
     * Required by Parcelable; Android uses it to rebuild single invoices and arrays of them.
     */
    public static final Parcelable.Creator<Invoice> CREATOR = new Parcelable.Creator<Invoice>() {
        public Invoice createFromParcel(Parcel source) {
            return new Invoice(source);
        }

        public Invoice[] newArray(int size) {
            return new Invoice[size];
        }
    };
}
