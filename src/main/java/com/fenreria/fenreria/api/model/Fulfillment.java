/*
 * Holds one fulfillment of postings between a giver and a claimer, with its delivery state,
 * location and web links. FulfillmentAdapter fills the package-private fields from JSON, then
 * merges the new instance into any stored one through updateWithResult, so each id keeps one
 * object whose fields are refreshed in place.
 */
package com.fenreria.fenreria.api.model;

import com.cloudinary.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class Fulfillment {

  String id;
  String uid;

  User giver, claimer;
  FulfillmentState deliveryState;

  int itemCount;
  List<Posting> items;

  String displayLocation;
  String canCreateFeedback;

  String shippingUrl, trackingUrl, feedbackUrl;

  public Fulfillment() {
    super();
  }

  public String getCreateFeedback() {
    return canCreateFeedback;
  }

  public String getDeliveryId() {
    return uid;
  }

  public String getId() {
    return id;
  }

  public String getDisplayLocation() {
    return displayLocation;
  }

  public User getGiver() {
    return giver;
  }

  public User getClaimer() {
    return claimer;
  }

  public FulfillmentState getState() {
    return deliveryState;
  }

  public int getItemCount() {
    return itemCount;
  }

  /**
   * Returns a new list on each call, so callers can change it without touching this fulfillment;
   * items must already be set, as FulfillmentAdapter does.
   */
  public List<Posting> getItems() {
    List<Posting> results = new ArrayList<>();
    results.addAll(items);

    return results;
  }

  public String getTrackingUrl() {
    return trackingUrl;
  }

  public String getShippingUrl() {
    return shippingUrl;
  }

  public String getFeedbackUrl() {
    return feedbackUrl;
  }

  /**
   * Merges a newer copy into this one; id and uid are never changed here.
   */
  public void updateWithResult(Fulfillment result) {
    // remember: if StringUtils.isBlank(result.getSomeString) is true, attribute should stay the same
    this.displayLocation = StringUtils.isNotBlank(result.displayLocation) ? result.displayLocation : this.displayLocation;
    // Unlike the strings, these fields are taken as they are, so a null giver or state in result
    // replaces a known one.
    this.giver = result.giver;
    this.claimer = result.claimer;
    this.deliveryState = result.deliveryState;
    this.itemCount = result.itemCount;

    // Items are replaced as a whole rather than merged, and an empty result list empties this one.
    this.items.clear();
    this.items.addAll(result.items);

    this.trackingUrl = StringUtils.isNotBlank(result.trackingUrl) ? result.trackingUrl : this.trackingUrl;
    this.shippingUrl = StringUtils.isNotBlank(result.shippingUrl) ? result.shippingUrl : this.shippingUrl;
    this.feedbackUrl = StringUtils.isNotBlank(result.feedbackUrl) ? result.feedbackUrl : this.feedbackUrl;
    this.canCreateFeedback = StringUtils.isNotBlank(result.canCreateFeedback) ? result.canCreateFeedback : this.canCreateFeedback;
  }

}
