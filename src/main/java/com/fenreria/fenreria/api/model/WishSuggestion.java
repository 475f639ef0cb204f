/*
 * Models a suggestion result made of a search term and one suggested item; the getters reach into
 * the nested item, and isMissed flags an item that is absent, in use, or ended without a delivery.
 */
package com.fenreria.fenreria.api.model;

import java.util.List;

/**
 * Sample response
 * {
 *   "status": "OK",
 *   "result": {
 *     "term": "green socks",
 *     "suggested_item": {
 *       "item_uid": "5640cb08c",
 *       "title": "Green Socks with Toes",
 *       "photos_small": [
 *         "..."
 *       ],
 *       "user": {
 *         "id": 359,
 *         "name": "...",
 *         "picture_url": "..."
 *       },
 *       "in_use": true,
 *       "ended_at": 99999,
 *       "delivery_id": 99
 *     }
 *   }
 * }
 */
public class WishSuggestion {
    String term;
    WishItem suggested_item;

    public String getTerm() {
        return term;
    }

    /**
     * The item getters use suggested_item without a null check, so only isMissed copes with a
     * missing item; check it before calling these.
     */
    public String getItemId() {
        return suggested_item.item_uid;
    }

    public String getItemTitle() {
        return suggested_item.title;
    }

    /**
     * Returns the first small photo, so a null or empty photo list makes this throw.
     */
    public String getItemImage() {
        return suggested_item.photos_small.get(0);
    }

    public String getGiverName() {
        return suggested_item.user.getPrivacyName();
    }

    public String getGiverImage() {
        return suggested_item.user.picture_url;
    }

    /**
     * True when there is no item, the item is in use, or it has an end time but no delivery id;
     * the sample response gives true because in_use is true.
     */
    public boolean isMissed() {
        return suggested_item == null ||
               suggested_item.in_use ||
               (suggested_item.delivery_id == null && suggested_item.ended_at != null);
    }

    class WishItem {
        String item_uid;
        String title;
        List<String> photos_small;
        User user;
        boolean in_use;
        Integer ended_at;
        Integer delivery_id;
    }
}
