/*
 * Turns a fulfillment JSON object into a Fulfillment for Gson. It reads flat fields from the root,
 * the state and both parties from a nested legacy object, links from resources.web, and each entry
 * of items as a Posting. The built object is then looked up in DataStore by id. If one is stored,
 * the new values are merged into it and that stored instance is returned, so an id maps to one
 * shared object.
 */
package com.fenreria.fenreria.api.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.fenreria.fenreria.api.DataStore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

public class FulfillmentAdapter implements JsonDeserializer<Fulfillment> {

  @Override public Fulfillment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    Fulfillment result = new Fulfillment();
    JsonElement elem;

    JsonObject root = json.getAsJsonObject();

    // A missing root string becomes an empty string, which updateWithResult treats as blank, so
    // the stored value is kept.
    elem = root.getAsJsonPrimitive("id");
    result.id = elem == null ?  "" : elem.getAsString();

    elem = root.getAsJsonPrimitive("uid");
    result.uid = elem == null ? "" : elem.getAsString();

    elem = root.getAsJsonPrimitive("displayLocation");
    result.displayLocation = elem == null ? "" : elem.getAsString();

    elem = root.getAsJsonPrimitive("canCreateFeedback");
    result.canCreateFeedback = elem == null ? "" : elem.getAsString();

    // With no legacy object, deliveryState, giver and claimer stay null; with legacy present but
    // no deliveryState, the state is None.
    JsonObject legacy = root.getAsJsonObject("legacy");
    if (legacy != null) {
      elem = legacy.get("deliveryState");
      result.deliveryState = elem == null ? FulfillmentState.None : context.deserialize(elem, FulfillmentState.class);

      elem = legacy.get("giver");
      result.giver = elem == null ? null : context.deserialize(elem, User.class);

      elem = legacy.get("claimer");
      result.claimer = elem == null ? null : context.deserialize(elem, User.class);
    }

    JsonObject resources = root.getAsJsonObject("resources");
    if (resources != null) {
      JsonObject web = resources.getAsJsonObject("web");
      if (web != null) {
        elem = web.get("trackingUrl");
        // A JSON null here also gives an empty string. For example, trackingUrl null on a stored
        // fulfillment whose link is X keeps X after the merge.
        result.trackingUrl = elem == null || elem.isJsonNull() ? "" : elem.getAsString();
        elem = web.get("shippingUrl");
        result.shippingUrl = elem == null || elem.isJsonNull() ? "" : elem.getAsString();
        elem = web.get("feedbackUrl");
        result.feedbackUrl = elem == null || elem.isJsonNull() ? "" : elem.getAsString();
      }
    }

    elem = root.getAsJsonPrimitive("itemCount");
    result.itemCount = elem == null ? 0 : elem.getAsInt();

    JsonArray items = root.getAsJsonArray("items");
    result.items = new ArrayList<>();
    if (items != null) {
      Iterator<JsonElement> iter = items.iterator();
      while (iter.hasNext()) {
        result.items.add(context.<Posting>deserialize(iter.next(), Posting.class));
      }
    }

    Fulfillment current = DataStore.getInstance().getFulfillment(result.id);
    if (current != null) {
      // Returning the stored instance instead of result keeps earlier references in step with the
      // latest response.
      current.updateWithResult(result);
      result = current;
    }

    return result;
  }
}
