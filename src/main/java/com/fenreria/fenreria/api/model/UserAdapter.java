package com.fenreria.fenreria.api.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.fenreria.fenreria.api.DataStore;

import java.lang.reflect.Type;

/**
 * Custom deserializer for handling User model results
 */
public class UserAdapter implements JsonDeserializer<User> {

    @Override
    public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A plain Gson without this adapter registered, so parsing User.class below does not call
        // back into this deserializer.
        Gson gson = new GsonBuilder().create();

        User newColl = gson.fromJson(json, User.class);
        // Looks up an already-stored user with the same id. The result is null when this id has
        // not been seen before.
        User updateColl = DataStore.getInstance().getUser(newColl.getId());

        // Update the object instead of creating a new one, in order to maintain references
        if (updateColl != null) {
            // The cached instance takes the new values, and that same instance is what gets stored
            // and returned.
            updateColl.updateWithResult(newColl);
            newColl = updateColl;
        }

        // Store the object and return it
        DataStore.getInstance().putUser(newColl.getId(), newColl);

        // Returns the single stored instance for this id: either the earlier one, now updated, or
        // the new one.
        return newColl;
    }
}
