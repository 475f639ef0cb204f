/*
 * Gson deserializer that turns one journey-step object into an Increment, Milestone or Level. It
 * chooses the subclass from the "type" field and builds it from the nested "attributes" object
 * alone. It then copies the outer "visible" flag onto the result, because that flag sits outside
 * the attributes Gson reads.
 */
package com.fenreria.fenreria.api.taxonomy.journey;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class JourneyStepAdapter implements JsonDeserializer<JourneyStep> {

    static final String TAG_TYPE = "type";
    static final String TYPE_INCREMENT = "increment";
    static final String TYPE_MILESTONE = "milestone";
    static final String TYPE_LEVEL = "level";
    static final String TAG_VISI = "visible";
    static final String TAG_BODY = "attributes";

    @Override
    public JourneyStep deserialize(JsonElement json, Type typeOfT,
                                  JsonDeserializationContext context) throws JsonParseException {
        JourneyStep returnedStep;
        JsonObject obj = json.getAsJsonObject();
        // The "type" and "visible" fields must both be present as primitives, since their values
        // are read directly from what getAsJsonPrimitive returns.
        String type = obj.getAsJsonPrimitive(TAG_TYPE).getAsString();
        boolean isVisible = obj.getAsJsonPrimitive(TAG_VISI).getAsBoolean();
        JsonObject body = obj.getAsJsonObject(TAG_BODY);

        if (TYPE_INCREMENT.equals(type)) {
            returnedStep = context.deserialize(body, Increment.class);
        } else if (TYPE_MILESTONE.equals(type)) {
            returnedStep = context.deserialize(body, Milestone.class);
        } else if (TYPE_LEVEL.equals(type)) {
            returnedStep = context.deserialize(body, Level.class);
        } else {
            // Any type other than the three known values fails the whole parse rather than
            // yielding a plain JourneyStep.
            throw new JsonParseException(String.format("Unrecognized Journey Step Type: %s", type));
        }

        returnedStep.setIsVisible(isVisible);

        return returnedStep;
    }
}
