/*
 * Groups a delivery with a list of motivations plus a tag, an emoji and a message. Fields are set
 * through the four-argument constructor, through setters, or by chained with methods that return
 * this. The count comes from the motivations list and the photo link from the delivery.
 */
package com.fenreria.fenreria.api.model;

import java.io.Serializable;
import java.util.List;

public class MotivationsUnseen implements Serializable {
  
  private Delivery delivery;
  private List<Motivation> motivations;

  private String uid;

  private String deliveryUid;
  private String tag;
  private String emoji;
  private String message;

  /**
   * Requires motivations to be set: the field has no default, so a new instance has no list to
   * count.
   */
  public int getCount() {
    return this.motivations.size();
  }

  public MotivationsUnseen() {
    //does nothing
  }

  /**
   * Walks from the delivery to its claimer's profile photo link, so a delivery that has a claimer
   * must be set first.
   */
  public String getPhotoUrl() {
    return this.getDelivery().getClaimer().getProfilePhotoUrl();
  }

  public List<Motivation> getMotivations() {
    return motivations;
  }

  public MotivationsUnseen(String deliveryUid, String tag, String emoji, String message) {
    this.deliveryUid = deliveryUid;
    this.tag = tag;
    this.emoji = emoji;
    this.message = message;
  }

  public String getUid() {
    return uid;
  }

  public void setUid(String deliveryUid) {
    this.deliveryUid = deliveryUid;
  }

  public MotivationsUnseen withUid(String deliveryUid) {
    this.deliveryUid = deliveryUid;
    return this;
  }

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public MotivationsUnseen withTag(String tag) {
    this.tag = tag;
    return this;
  }

  public String getEmoji() {
    return emoji;
  }

  public void setEmoji(String emoji) {
    this.emoji = emoji;
  }

  public MotivationsUnseen withEmoji(String emoji) {
    this.emoji = emoji;
    return this;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public MotivationsUnseen withMessage(String message) {
    this.message = message;
    return this;
  }

  public Delivery getDelivery() {
    return delivery;
  }

  public void setDelivery(Delivery delivery) {
    this.delivery = delivery;
  }

  public MotivationsUnseen withDelivery(Delivery delivery) {
    this.delivery = delivery;
    return this;
  }

}
