/*
 * Stores a saved card: the Stripe token id plus the last four digits, expiry and brand, with JSON
 * names given by SerializedName. fromToken builds one from a Stripe Token. networkImage and
 * toString turn the stored fields into a card icon and a masked label.
 */
package com.fenreria.fenreria.api.model;

import com.cloudinary.utils.StringUtils;
import com.google.gson.annotations.SerializedName;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.fenreria.fenreria.R;

import java.io.Serializable;

public class PaymentMethod implements Serializable {

  @SerializedName("stripe_token")
  String tokenId;

  @SerializedName("last_four")
  String last4;
  @SerializedName("expiration_month")
  int expMonth;
  @SerializedName("expiration_year")
  int expYear;
  String network;

  public static PaymentMethod fromToken(Token token) {
    PaymentMethod model = new PaymentMethod();
    Card card = token.getCard();

    model.last4 = card.getLast4();
    model.expYear = card.getExpYear();
    model.expMonth = card.getExpMonth();

    String cardType = card.getType();
    // An empty brand is stored as Unknown, which networkImage maps to the placeholder icon.
    if (StringUtils.isEmpty(cardType)) { cardType = "Unknown"; }
    model.network = cardType;

    model.tokenId = token.getId();

    return model;
  }

  public PaymentMethod() {
    super();
  }

  /**
   * Copies each of the five fields into a new instance.
   */
  public PaymentMethod(PaymentMethod copy) {
    this.tokenId = copy.tokenId;
    this.last4 = copy.last4;
    this.expMonth = copy.expMonth;
    this.expYear = copy.expYear;
    this.network = copy.network;
  }

  public String getNetwork() {
    return network;
  }

  public void setNetwork(String network) {
    this.network = network;
  }

  public int networkImage() {
    int image = R.drawable.ic_cc_placeholder;

    if (StringUtils.isEmpty(network) || "Unknown".equals(network)) { return image; }

    // Matching is exact and case-sensitive: "Visa" gives ic_cc_visa, while "VISA" or any other
    // brand falls through to the placeholder.
    if      ("American Express".equals(network)) { image = R.drawable.ic_cc_amex; }
    else if ("Visa".equals(network))             { image = R.drawable.ic_cc_visa; }
    else if ("MasterCard".equals(network))       { image = R.drawable.ic_cc_mastercard; }
    else if ("Diners Club".equals(network))      { image = R.drawable.ic_cc_diners; }
    else if ("Discover".equals(network))         { image = R.drawable.ic_cc_discover; }
    else if ("JCB".equals(network))              { image = R.drawable.ic_cc_jcb; }

    return image;
  }

  /**
   * Puts the last four digits after four dots, so last4 4242 gives •••• 4242.
   */
  @Override
  public String toString() {
    // Warning: Does not display full card number!!
    return String.format("•••• %s", last4);
  }

}
