/*
 * Stand-in for the app's own backend (not the real service): the in-memory records the stand-in
 * server keeps. See ApiServer.
 */
package com.fenreria.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Records held in memory by {@link Backend}; every field is guarded by the Backend's lock. */
final class Model {

    private Model() {}

    static final class UserRec {
        int id;
        String email, password, facebookId;
        String firstName, lastName, displayLocation = "";
        String pictureUrl, backgroundPictureUrl;
        boolean allowCoverPhoto, isPro;
        long createdAt, lastLevelUpAt;
        int yrd, shippingCredits, serviceCredits, checkoutCount;
        String cohort = "control";
        JsonObject address, paymentMethod;
        final Set<Integer> following = new LinkedHashSet<>();
        final List<String> likes = new ArrayList<>();
        final Set<String> promoCodesUsed = new LinkedHashSet<>();
        JsonArray preferences = new JsonArray();
        final Map<String, JsonObject> devices = new LinkedHashMap<>();

        String privacyName() {
            String last = lastName == null ? "" : lastName;
            return (firstName == null ? "" : firstName) + (last.isEmpty() ? "" : " " + last.substring(0, 1));
        }

        String fullName() {
            return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        }
    }

    static final class SessionRec {
        int id, userId;
        String v2Token, v3Token;
        long expiresAt;
    }

    static final class VisitRec {
        String uid, token;
        long startedAt, endedAt;
        int resumes;
    }

    /** One hop of a posting from a giver to (once claimed) a claimer. */
    static final class TravelRec {
        int giverId;
        Integer claimerId;
        long upAt;
        int yrdPrice;
        String strategy = "user";
        Double maximumMarkdown;
        boolean shippingDiscounted;
        List<String> fulfillmentOptions = new ArrayList<>();
    }

    static final class PostingRec {
        String uid, title, description, displayLocation;
        List<String> photos = new ArrayList<>();
        String condition, shippingSize, structuredSize, sizeType, brand, department, subdepartment;
        double lat, lon;
        String state = "in-use";
        long createdAt;
        /** Index 0 is the current travel. */
        final List<TravelRec> travels = new ArrayList<>();
        final Set<Integer> likers = new LinkedHashSet<>();
        final List<JsonObject> flags = new ArrayList<>();

        TravelRec current() {
            return travels.get(0);
        }
    }

    static final class FulfillmentRec {
        int id;
        String uid;
        int giverId, claimerId;
        List<String> itemUids = new ArrayList<>();
        String method, state, displayLocation;
        int shipmentFeeCents, serviceFeeCents, bundlingFeeCents;
        int yrdUsed, yrdPurchased, shippingCreditsUsed, serviceCreditsUsed;
        long createdAt, deliveredAt;
        JsonObject address;
        String chargeId;
        boolean feedbackPromptSeen, feedbackPromptSkipped, feedbackCreated, giverCredited;
    }

    static final class ChargeRec {
        String id, cardToken;
        int userId, amountCents;
        boolean refunded;
    }

    static final class FeedbackRec {
        String uid, deliveryUid, tag, emoji, message, response;
        int fromId, toId;
        boolean isPositive, seen, skipped;
        long createdAt, respondedAt;
    }

    static final class MotivationRec {
        String uid, deliveryUid, tag, emoji, message;
        int fromId, toId;
        boolean accepted, skipped;
        long createdAt;
    }

    static final class WishRec {
        String uid;
        int ownerId;
        JsonArray attributes;
        long createdAt, grantedAt;
        String grantedPostingUid;
        final Set<String> shownPostingUids = new LinkedHashSet<>();
    }

    static final class ImageRec {
        String publicId, format;
        byte[] bytes;
        int width, height;
        long version;
    }
}
