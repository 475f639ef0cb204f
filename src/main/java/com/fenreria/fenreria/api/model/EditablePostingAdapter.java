/*
 * Turns an EditablePosting into JSON by reading each value from the posting's Item or its
 * fulfillment options and placing it in one nested details object. Gson calls serialize for each
 * EditablePosting it writes, and the result is {"details": {...}} with nothing else at the top
 * level.
 */
package com.fenreria.fenreria.api.model;

import com.cloudinary.utils.StringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class EditablePostingAdapter implements JsonSerializer<EditablePosting> {

    private static Map<String, String> jsonKeyMappings;
    static {
        jsonKeyMappings = new HashMap<String, String>();
        jsonKeyMappings.put("title", "title");
        jsonKeyMappings.put("description", "body");
        jsonKeyMappings.put("condition", "condition");
        jsonKeyMappings.put("photoUrls", "photos");
        jsonKeyMappings.put("lat", "lat");
        jsonKeyMappings.put("lon", "lon");
        jsonKeyMappings.put("displayLocation", "displayLocation");
        jsonKeyMappings.put("shippingSize", "shippingSize");
    }

    @Override
    public JsonElement serialize(EditablePosting src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject root = new JsonObject();

        JsonObject details = new JsonObject();

        Item item = src.properties;

        details.addProperty("title", item.getTitle());
        details.addProperty("body", item.getDescription());
        // Condition.None has null text, and Gson's addProperty stores a null string as JSON null
        // rather than dropping the key.
        details.addProperty("condition", item.getCondition().getText());
        details.addProperty("department", item.getDepartment());
        details.addProperty("subdepartment", item.getSubdepartment());

        JsonArray photos = new JsonArray();
        for (String url : item.getPhotoUrls()) {
            photos.add(new JsonPrimitive(url));
        }
        details.add("photos", photos);

        details.addProperty("lat", item.getLat());
        details.addProperty("lon", item.getLon());
        details.addProperty("displayLocation", item.getDisplayLocation());
        details.addProperty("shippingSize", item.getShippingSize().getText());

        JsonArray options = new JsonArray();
        // Options go through the context so any Gson rules registered for FulfillmentMethod decide
        // their JSON form; getFulfillmentOptions returns a copy, so the posting's own list is not
        // changed here.
        for (FulfillmentMethod option : src.getFulfillmentOptions()) {
            options.add(context.serialize(option, FulfillmentMethod.class));
        }
        details.add("fulfillmentOptions", options);

        details.addProperty("brand", item.getBrand());
        details.addProperty("structuredSize", item.getStructuredSize());
        // sizeType is written only when a structured size is present; for example structuredSize
        // "M" with a null sizeType gives "sizeType": "", while a blank size leaves sizeType out
        // entirely.
        if (StringUtils.isNotBlank(item.getStructuredSize())) {
            details.addProperty("sizeType", (item.getSizeType() != null) ? item.getSizeType() : "");
        }

        root.add("details", details);

        return root;
    }
}
