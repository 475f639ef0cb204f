package com.fenreria.fenreria.api.model;

import java.io.Serializable;

/**
 * Serializable; serializing it includes the delivery field along with the strings and flags.
 */
public class Motivation implements Serializable {
  /**
   * Both start false and are written only through setAccepted and setSkipped.
   */
  private boolean accepted;
  private boolean skipped;
  
  public Motivation() {
  }

  /**
   * uid is not set here and stays null until assigned elsewhere.
   */
  public Motivation(String deliveryUid, String tag, String emoji, String message, Delivery delivery) {
    this.deliveryUid = deliveryUid;
    this.tag = tag;
    this.emoji = emoji;
    this.message = message;
    this.delivery = delivery;
  }

  private String uid;

  private String deliveryUid;
  private String tag;
  private String emoji;
  private String message;
  
  private Delivery delivery;

  public String getUid() {
    return uid;
  }
  
  public void setSkipped(boolean bool) {
    skipped = bool;
  }
  
  public void setAccepted(boolean bool) {
    accepted = bool;
  }

  public void setUid(String deliveryUid) {
    this.deliveryUid = deliveryUid;
  }

  public Motivation withUid(String deliveryUid) {
    this.deliveryUid = deliveryUid;
    return this;
  }

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public Motivation withTag(String tag) {
    this.tag = tag;
    return this;
  }

  public String getEmoji() {
    return emoji;
  }

  public void setEmoji(String emoji) {
    this.emoji = emoji;
  }

  public Motivation withEmoji(String emoji) {
    this.emoji = emoji;
    return this;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public Motivation withMessage(String message) {
    this.message = message;
    return this;
  }

  public Delivery getDelivery() {
    return delivery;
  }

  public void setDelivery(Delivery delivery) {
    this.delivery = delivery;
  }

  public Motivation withDelivery(Delivery delivery) {
    this.delivery = delivery;
    return this;
  }

}
