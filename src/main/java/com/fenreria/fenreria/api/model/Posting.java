/*
 * Represents one listed item as a facade over nested parts: item properties, social counters, a
 * list of travels and wish data. Property getters tolerate a null properties object by returning
 * null, 0, an empty list or a None constant, while the setters write straight into it. Giver,
 * claimer, price, date and fulfillment values come from the first travel, found through
 * getCurrentTravel. updateWithResult merges a freshly parsed copy into this instance, which
 * PostingAdapter relies on to keep one live object per uid.
 */
package com.fenreria.fenreria.api.model;

import com.cloudinary.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class Posting {
    /**
     * Stays null after the no-argument constructor; PostingAdapter sets None when the JSON has no
     * state key.
     */
    protected PostingState state;
    protected String detailUrl;
    /**
     * Starts as an empty Item so the setters have a target; deserialization may replace it with
     * the parsed object.
     */
    protected Item properties = new Item();
    protected SocialData social = new SocialData();
    protected List<Travel> travels = new ArrayList<>();
    protected WishData itemWish;

    /**
     * Package-private so PostingAdapter can assign it directly; it is the key for the DataStore
     * lookup there.
     */
    String uid;

    public Posting() {}
    public Posting(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return this.uid;
    }

    public PostingState getState() { return this.state; }
    public String getDetailUrl() { return this.detailUrl; }

    public String getTitle() { return this.properties == null ? null : this.properties.getTitle(); }
    public void setTitle(String title) { this.properties.setTitle(title); }
    public String getDescription() { return this.properties == null ? null : this.properties.getDescription(); }
    public void setDescription(String description) { this.properties.setDescription(description); }
    public String getDisplayLocation() { return this.properties == null ? null : this.properties.getDisplayLocation(); }
    public void setDisplayLocation(String displayLocation) { this.properties.setDisplayLocation(displayLocation); }
    public List<String> getPhotoUrls() { return this.properties == null ? new ArrayList<String>() : this.properties.getPhotoUrls(); }
    public void setPhotoUrls(List<String> photoUrls) { this.properties.setPhotoUrls(photoUrls); }
    public void addPhotoUrl(String url) { this.properties.addPhotoUrl(url); }
    public Condition getCondition() { return this.properties == null ? Condition.None : this.properties.getCondition(); }
    public void setCondition(Condition condition) { this.properties.setCondition(condition); }
    public ShippingSize getShippingSize() { return this.properties == null ? ShippingSize.None : this.properties.getShippingSize(); }
    public void setShippingSize(ShippingSize shippingSize) { this.properties.setShippingSize(shippingSize); }
    public String getBrand() { return this.properties == null ? null : this.properties.getBrand(); }
    public void setBrand(String brand) { this.properties.setBrand(brand); }
    public String getStructuredSize() { return this.properties == null ? null : this.properties.getStructuredSize(); }
    public void setStructuredSize(String size) { this.properties.setStructuredSize(size); }
    public String getSizeType() { return this.properties == null ? null : this.properties.getSizeType(); }
    public void setSizeType(String type) { this.properties.setSizeType(type); }
    public double getLat() { return this.properties == null ? 0.0 : this.properties.getLat(); }
    public void setLat(double lat) { this.properties.setLat(lat); }
    public double getLon() { return this.properties == null ? 0.0 : this.properties.getLon(); }
    public void setLon(double lon) { this.properties.setLon(lon); }

    public String getDepartment() { return this.properties == null ? null : this.properties.getDepartment(); }
    public void setDepartment(String department) { this.properties.setDepartment(department); }
    public String getSubdepartment() { return this.properties == null ? null : this.properties.getSubdepartment(); }
    public void setSubdepartment(String subdepartment) { this.properties.setSubdepartment(subdepartment); }

    public int getLikesCount() { return this.social == null ? 0 : this.social.getLikesCount(); }

    /**
     * Creates SocialData on demand so a like can be counted even without a social block; from an
     * unset count the result is 1.
     */
    public void addLikeCount() {
        if (this.social == null) { this.social = new SocialData(); }
        this.social.addLikesCount();
    }

    /**
     * Same lazy creation as addLikeCount; from an unset count the result is -1, since SocialData
     * applies no floor.
     */
    public void  subtractLikeCount() {
        if (this.social == null) { this.social = new SocialData(); }
        this.social.subtractLikesCount();
    }

    /**
     * Unlike the other getters, this one returns an empty string rather than null when social is
     * null.
     */
    public String getShareUrl() { return this.social == null ? "" : this.social.getShareUrl(); }

    /**
     * Each travel-derived getter returns null, 0, false or an empty list when there is no current
     * travel.
     */
    public User getGiver() {
        Travel t = getCurrentTravel();
        return t == null ? null : t.getGiver();
    }
    public User getClaimer() {
        Travel t = getCurrentTravel();
        return t == null ? null : t.getClaimer();
    }

    public int getSalePrice() {
        Travel t = getCurrentTravel();
        return t == null ? 0 : t.getSalePrice();
    }
    public java.util.Date getUpAtDate() {
        Travel t = getCurrentTravel();
        return t == null ? null : t.getUpAtDate();
    }
    public boolean isShippingDiscounted() {
        Travel t = getCurrentTravel();
        return t == null ? false : t.isShippingDiscounted();
    }
    public List<FulfillmentMethod> getFulfillmentOptions() {
        Travel t = getCurrentTravel();
        return t == null ? new ArrayList<FulfillmentMethod>() : t.getFulfillmentOptions();
    }

    /**
     * The current travel is the element at index 0; a null or empty list means there is none.
     */
    protected Travel getCurrentTravel() { return (this.travels == null || this.travels.size() < 1) ? null : this.travels.get(0); }

    /**
     * Returns a new list, so callers can change it without touching itemWish; it is empty when
     * itemWish is null.
     */
    public List<WishAttribute> getWishAttributes() {
        List<WishAttribute> attributes = new ArrayList<>();
        if (this.itemWish != null) {
            attributes.addAll(this.itemWish.getAttributes());
        }
        return attributes;
    }

    /**
     * Merges field by field: state is kept when the result's is null, detailUrl when the result's
     * is blank, properties are merged by Item, and social, travels and itemWish take the result's
     * references when non-null. uid never changes, and a null result changes nothing.
     */
    public void updateWithResult(Posting result) {
        if (result != null) {
            this.state = result.state == null ? this.state : result.state;
            this.detailUrl = StringUtils.isBlank(result.detailUrl) ? this.detailUrl : result.detailUrl;
            this.properties.updateWithResult(result.properties);
            if (result.social != null) { this.social = result.social; }
            if (result.travels != null) { this.travels = result.travels; }
            if (result.itemWish != null) { this.itemWish = result.itemWish; }
        }
    }
}
