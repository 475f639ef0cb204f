/*
 * Turns a JSON object into a Posting, giving each absent key a default, then resolves it against
 * DataStore so each uid maps to one shared in-memory instance. If an instance already exists, the
 * parsed copy is merged into it and the existing object is returned; otherwise the new one is
 * stored and returned.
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

public class PostingAdapter implements JsonDeserializer<Posting> {
    public Posting deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        final JsonObject obj = json.getAsJsonObject();
        Posting result = new Posting();
        JsonElement elem;
        JsonArray array;

        elem = obj.get("uid");
        // The uid key must be present: it is read without a null check and becomes the store key
        // below.
        result.uid = elem.getAsString();

        elem = obj.get("state");
        result.state = elem == null ? PostingState.None : (PostingState)context.deserialize(elem, PostingState.class);

        elem = obj.get("detailUrl");
        result.detailUrl = elem == null ? "" : elem.getAsString();

        elem = obj.get("properties");
        result.properties = elem == null ? new Item() : (Item)context.deserialize(elem, Item.class);

        elem = obj.get("social");
        result.social = elem == null ? new SocialData() : (SocialData)context.deserialize(elem, SocialData.class);

        elem = obj.get("travels");
        // A missing travels key yields an empty list; array elements become Travel objects in
        // order.
        result.travels = new ArrayList<>();
        if (elem != null) {
            array = obj.getAsJsonArray("travels");
            for (Iterator<JsonElement> iter = array.iterator(); iter.hasNext(); ) {
                result.travels.add((Travel)context.deserialize(iter.next(), Travel.class));
            }
        }

        elem = obj.get("itemWish");
        result.itemWish = elem == null ? new WishData() : (WishData)context.deserialize(elem, WishData.class);

        // This makes sure that we have one instance of the item per uid running in memory.
        Posting existing = DataStore.getInstance().getPosting(result.uid);
        if (existing != null) {
            // The defaults above are non-null, so updateWithResult would let them overwrite known
            // values; for absent keys the existing ones are restored first. A payload without
            // state would otherwise turn a known Available into None.
            if (obj.get("state") == null) result.state = existing.state;
            if (obj.get("social") == null) result.social = existing.social;
            if (obj.get("travels") == null) result.travels = existing.travels;
            if (obj.get("itemWish") == null) result.itemWish = existing.itemWish;
            existing.updateWithResult(result);
            // Callers get the existing instance, so references held elsewhere see the update.
            result = existing;
        }
        else {
            DataStore.getInstance().putPosting(result.uid, result);
        }

        return result;
    }
}
