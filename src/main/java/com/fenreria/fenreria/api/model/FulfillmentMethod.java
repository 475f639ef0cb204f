/*
 * Delivery methods with their wire text. Gson maps them by SerializedName, and fromString matches
 * text ignoring case: "PICKUP" gives Pickup, while null or unmatched text gives Unknown.
 */
package com.fenreria.fenreria.api.model;

import com.google.gson.annotations.SerializedName;

public enum FulfillmentMethod {
  Unknown(null),
  @SerializedName("shipment") Shipment("shipment"),
  @SerializedName("pickup") Pickup("pickup");

  private String text;

  FulfillmentMethod(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public static FulfillmentMethod fromString(String text) {
    if (text != null) {
      for (FulfillmentMethod fm : FulfillmentMethod.values()) {
        if (text.equalsIgnoreCase(fm.getText())) {
          return fm;
        }
      }
    }

    return Unknown;
  }

}
