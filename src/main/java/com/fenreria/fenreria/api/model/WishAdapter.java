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
 * Custom deserializer for handling Wish model results
 */
public class WishAdapter implements JsonDeserializer<Wish> {

    /**
     * Parses a wish and merges it into the stored instance with the same uid, so every holder sees
     * the update.
     */
    @Override
    public Wish deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Register the posting adapter for nested posting objects
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Posting.class, new PostingAdapter())
                .create();

        // This Gson has no WishAdapter registered, so the parse does not recurse into this method.
        Wish newColl = gson.fromJson(json, Wish.class);
        // Wishes are keyed by uid, not by a numeric id.
        Wish updateColl = DataStore.getInstance().getWish(newColl.getUid());

        // Update the object instead of creating a new one, in order to maintain references
        if (updateColl != null) {
            // A null field in the new data leaves the stored value unchanged.
            updateColl.updateWithResults(newColl);
            newColl = updateColl;
        }

        // Store the object and return it
        DataStore.getInstance().putWish(newColl.getUid(), newColl);

        // Always the instance now held in the data store.
        return newColl;
    }
}
