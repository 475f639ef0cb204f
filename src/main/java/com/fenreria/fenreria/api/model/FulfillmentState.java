/*
 * Delivery states with their wire text, read by Gson through SerializedName or by fromString,
 * which ignores case.
 */
package com.fenreria.fenreria.api.model;

import com.google.gson.annotations.SerializedName;

public enum FulfillmentState {
  None(null),
  /**
   * The Pickup constant stands for the text method_chosen.
   */
  @SerializedName("method_chosen") Pickup("method_chosen"),
  @SerializedName("shipping_paid") ShippingPaid("shipping_paid"),
  @SerializedName("shipped") Shipped("shipped"),
  @SerializedName("delivered") Delivered("delivered"),
  @SerializedName("failed") Failed("failed");

  private String text;

  FulfillmentState(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  /**
   * Null or unmatched text gives None; for example, "Shipped" matches Shipped, while "shipping"
   * gives None.
   */
  public static FulfillmentState fromString(String text) {
    if (text != null) {
      for (FulfillmentState state : FulfillmentState.values()) {
        if (text.equalsIgnoreCase(state.getText())) {
          return state;
        }
      }
    }

    return None;
  }

}
