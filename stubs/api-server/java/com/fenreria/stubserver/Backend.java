/*
 * Stand-in for the app's own backend (not the real service): the app's v2/v3 API, typeahead and
 * web pages, computed from state held in memory. Served by ApiServer.
 */
package com.fenreria.stubserver;

import com.fenreria.stubserver.ApiServer.ApiError;
import com.fenreria.stubserver.ApiServer.Req;
import com.fenreria.stubserver.ApiServer.Res;
import com.fenreria.stubserver.Model.ChargeRec;
import com.fenreria.stubserver.Model.FeedbackRec;
import com.fenreria.stubserver.Model.FulfillmentRec;
import com.fenreria.stubserver.Model.MotivationRec;
import com.fenreria.stubserver.Model.PostingRec;
import com.fenreria.stubserver.Model.SessionRec;
import com.fenreria.stubserver.Model.TravelRec;
import com.fenreria.stubserver.Model.UserRec;
import com.fenreria.stubserver.Model.VisitRec;
import com.fenreria.stubserver.Model.WishRec;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Backend {

    /** Placeholder for the server's own address in seed data and handed-out URLs. */
    static final String ROOT = "{root}";

    private static final int PAGE_SIZE = 20;
    private static final long SESSION_SECONDS = 30L * 24 * 3600;
    private static final Set<String> OPEN_STATES = new LinkedHashSet<>(Arrays.asList("method_chosen", "shipping_paid", "shipped"));
    private static final Set<String> CONDITIONS = new LinkedHashSet<>(Arrays.asList("broken", "used", "like_new", "new"));
    private static final Set<String> SHIPPING_SIZES = new LinkedHashSet<>(Arrays.asList("envelope", "small", "medium"));
    private static final Set<String> METHODS = new LinkedHashSet<>(Arrays.asList("shipment", "pickup"));
    private static final Pattern V2_TOKEN = Pattern.compile("Token token=\"?([^\"]*)\"?");

    private final JsonObject seed;
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, UserRec> users = new LinkedHashMap<>();
    private final Map<Integer, SessionRec> sessions = new LinkedHashMap<>();
    private final Set<String> anonTokens = new LinkedHashSet<>();
    private final Map<String, VisitRec> visits = new LinkedHashMap<>();
    private final Map<String, PostingRec> postings = new LinkedHashMap<>();
    private final Map<String, FulfillmentRec> fulfillments = new LinkedHashMap<>();
    private final Map<String, FeedbackRec> feedback = new LinkedHashMap<>();
    private final Map<String, MotivationRec> motivations = new LinkedHashMap<>();
    private final Map<String, WishRec> wishes = new LinkedHashMap<>();
    private final Map<String, JsonObject> cardTokens = new LinkedHashMap<>();
    private final Set<String> usedCardTokens = new LinkedHashSet<>();
    private final List<ChargeRec> charges = new ArrayList<>();
    private final Map<String, Integer> relayAddresses = new LinkedHashMap<>();
    private final Map<String, String> passwordResets = new LinkedHashMap<>();
    private final Map<String, JsonObject> promoCodes = new LinkedHashMap<>();
    private int sessionRefreshes;
    private int pageSize = PAGE_SIZE;
    private boolean feesQuoted = true;
    private int nextUserId = 1, nextSessionId = 1, nextPosting = 1, nextFulfillment = 1, nextSeq = 1;

    Backend(JsonObject seed) {
        this.seed = seed;
        long now = now();
        for (JsonElement e : arr(seed, "promoCodes")) {
            promoCodes.put(str(e.getAsJsonObject(), "code").toUpperCase(Locale.US), e.getAsJsonObject());
        }
        for (JsonElement e : arr(seed, "users")) {
            JsonObject o = e.getAsJsonObject();
            UserRec u = new UserRec();
            u.id = o.get("id").getAsInt();
            u.email = str(o, "email");
            u.password = str(o, "password");
            u.firstName = str(o, "first_name");
            u.lastName = orEmpty(str(o, "last_name"));
            u.displayLocation = orEmpty(str(o, "display_location"));
            u.pictureUrl = str(o, "picture_url");
            u.backgroundPictureUrl = str(o, "background_picture_url");
            u.allowCoverPhoto = bool(o, "allow_cover_photo", false);
            u.isPro = bool(o, "is_pro", false);
            u.yrd = integer(o, "yrd_balance", 0);
            u.shippingCredits = integer(o, "shipping_credits", 0);
            u.createdAt = now - integer(o, "joined_days_ago", 30) * 86400L;
            u.address = o.has("address") ? o.getAsJsonObject("address") : null;
            u.paymentMethod = o.has("payment_method") ? o.getAsJsonObject("payment_method") : null;
            if (str(o, "cohort") != null) u.cohort = str(o, "cohort");
            for (JsonElement f : arr(o, "following")) u.following.add(f.getAsInt());
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }
        for (JsonElement e : arr(seed, "postings")) {
            JsonObject o = e.getAsJsonObject();
            PostingRec p = new PostingRec();
            p.uid = str(o, "uid");
            applyDetails(p, o);
            p.state = str(o, "state");
            TravelRec t = new TravelRec();
            t.giverId = o.get("giver").getAsInt();
            t.claimerId = o.has("claimer") ? o.get("claimer").getAsInt() : null;
            t.yrdPrice = integer(o, "yrdPrice", 0);
            t.shippingDiscounted = bool(o, "shippingDiscounted", false);
            t.upAt = now - integer(o, "listed_hours_ago", 1) * 3600L;
            t.fulfillmentOptions = strings(arr(o, "fulfillmentOptions"));
            p.createdAt = t.upAt;
            if (p.displayLocation == null) p.displayLocation = users.get(t.giverId).displayLocation;
            p.travels.add(t);
            for (JsonElement l : arr(o, "liked_by")) {
                p.likers.add(l.getAsInt());
                users.get(l.getAsInt()).likes.add(p.uid);
            }
            postings.put(p.uid, p);
        }
        nextPosting = postings.size() + 1;
    }

    // ---------------------------------------------------------------------------------------
    // Accessors for tests (through ApiServer)

    synchronized int userCredits(String email) {
        UserRec u = userByEmail(email);
        return u == null ? -1 : u.yrd;
    }

    synchronized String deviceToken(String email, String deviceId) {
        UserRec u = userByEmail(email);
        JsonObject d = u == null ? null : u.devices.get(deviceId);
        return d == null ? null : str(d, "token");
    }

    synchronized int anonymousTokens() {
        return anonTokens.size();
    }

    synchronized int sessionRefreshes() {
        return sessionRefreshes;
    }

    synchronized void setMinVersion(String version) {
        seed.getAsJsonObject("settings").getAsJsonObject("version").getAsJsonObject("min").addProperty("version", version);
    }

    synchronized void linkFacebook(String email, String facebookId) {
        userByEmail(email).facebookId = facebookId;
    }

    synchronized int visitsStarted() {
        return visits.size();
    }

    synchronized boolean passwordResetRequested(String email) {
        return passwordResets.containsKey(email.toLowerCase(Locale.US));
    }

    synchronized JsonObject userProfile(String email) {
        UserRec u = userByEmail(email);
        return u == null ? null : userJson(u, true);
    }

    synchronized List<String> categoryPreferences(String email) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : userByEmail(email).preferences) {
            out.add(str(e.getAsJsonObject(), "category") + ":" + str(e.getAsJsonObject(), "weight"));
        }
        return out;
    }

    synchronized void setPromotionalBanner(String imageUrl, String deepLinkPath) {
        JsonObject banner = seed.getAsJsonObject("settings").getAsJsonObject("features").getAsJsonObject("promotionalBanner");
        banner.addProperty("imageUrl", imageUrl);
        banner.addProperty("deepLinkPath", deepLinkPath);
    }

    synchronized void setPostFirstCohort(String email, String cohort, String url) {
        userByEmail(email).cohort = cohort;
        seed.getAsJsonObject("settings").getAsJsonObject("postFirstUrls").addProperty(cohort, url);
    }

    synchronized int userIdByEmail(String email) {
        UserRec u = userByEmail(email);
        return u == null ? -1 : u.id;
    }

    synchronized String postingState(String uid) {
        PostingRec p = postings.get(uid);
        return p == null ? null : p.state;
    }

    synchronized String fulfillmentState(String uid) {
        FulfillmentRec f = fulfillments.get(uid);
        return f == null ? null : f.state;
    }

    /** Uids of the fulfillments the user with this email gets, oldest first. */
    synchronized List<String> deliveriesTo(String email) {
        List<String> out = new ArrayList<>();
        for (FulfillmentRec f : fulfillments.values()) {
            if (f.claimerId == userByEmail(email).id) out.add(f.uid);
        }
        return out;
    }

    /** "tag|emoji|message" of each motivation sent for a delivery, oldest first. */
    synchronized List<String> motivationsFor(String deliveryUid) {
        List<String> out = new ArrayList<>();
        for (MotivationRec m : motivations.values()) {
            if (m.deliveryUid.equals(deliveryUid)) out.add(m.tag + "|" + m.emoji + "|" + m.message);
        }
        return out;
    }

    /** Seeds a delivered pickup of these items (one giver) to the user with this email; its uid. */
    synchronized String deliveredFulfillment(String claimerEmail, String... itemUids) {
        FulfillmentRec f = new FulfillmentRec();
        f.id = nextFulfillment++;
        f.uid = "dlv_" + f.id + "-" + hex(2);
        f.claimerId = userByEmail(claimerEmail).id;
        f.giverId = posting(itemUids[0]).current().giverId;
        f.method = "pickup";
        f.displayLocation = posting(itemUids[0]).displayLocation;
        f.createdAt = now();
        for (String uid : itemUids) {
            f.itemUids.add(uid);
            posting(uid).current().claimerId = f.claimerId;
        }
        fulfillments.put(f.uid, f);
        deliver(f);
        return f.uid;
    }

    /** Seeds feedback from the claimer of a fulfillment to its giver; its uid. */
    synchronized String leftFeedback(String deliveryUid, String tag, String emoji, String message, boolean positive) {
        FulfillmentRec f = fulfillments.get(deliveryUid);
        FeedbackRec fb = new FeedbackRec();
        fb.uid = "fb_" + nextSeq++;
        fb.deliveryUid = f.uid;
        fb.fromId = f.claimerId;
        fb.toId = f.giverId;
        fb.tag = tag;
        fb.emoji = emoji;
        fb.message = message;
        fb.isPositive = positive;
        fb.createdAt = now();
        feedback.put(fb.uid, fb);
        f.feedbackCreated = true;
        return fb.uid;
    }

    /** Seeds a motivation from the claimer of a fulfillment to its giver; its uid. */
    synchronized String sentMotivation(String deliveryUid, String tag, String emoji, String message) {
        FulfillmentRec f = fulfillments.get(deliveryUid);
        MotivationRec m = new MotivationRec();
        m.uid = "mot_" + nextSeq++;
        m.deliveryUid = f.uid;
        m.fromId = f.claimerId;
        m.toId = f.giverId;
        m.tag = tag;
        m.emoji = emoji;
        m.message = message;
        m.createdAt = now();
        motivations.put(m.uid, m);
        return m.uid;
    }

    /** "tag|emoji|message|+ or -", then "|seen" and "|reply: text" when so, for a delivery's feedback; or null. */
    synchronized String feedbackFor(String deliveryUid) {
        for (FeedbackRec fb : feedback.values()) {
            if (fb.deliveryUid.equals(deliveryUid)) {
                return fb.tag + "|" + fb.emoji + "|" + fb.message + "|" + (fb.isPositive ? "+" : "-")
                        + (fb.seen ? "|seen" : "") + (fb.response == null ? "" : "|reply: " + fb.response);
            }
        }
        return null;
    }

    /** A fulfillment's feedback prompt: "seen", "skipped", "seen skipped" or "". */
    synchronized String feedbackPrompt(String uid) {
        FulfillmentRec f = fulfillments.get(uid);
        return ((f.feedbackPromptSeen ? "seen " : "") + (f.feedbackPromptSkipped ? "skipped" : "")).trim();
    }

    /** A motivation's state: "accepted", "skipped" or "unseen". */
    synchronized String motivationState(String uid) {
        MotivationRec m = motivations.get(uid);
        return m.accepted ? "accepted" : m.skipped ? "skipped" : "unseen";
    }

    synchronized List<String> wishes(String email) {
        UserRec u = userByEmail(email);
        List<String> out = new ArrayList<>();
        for (WishRec w : wishes.values()) {
            if (u == null || w.ownerId != u.id) continue;
            List<String> terms = new ArrayList<>();
            for (JsonElement e : w.attributes) {
                if (bool(e.getAsJsonObject(), "selected", false)) terms.add(str(e.getAsJsonObject(), "displayValue"));
            }
            out.add(String.join(" ", terms) + (w.grantedPostingUid == null ? "" : " -> " + w.grantedPostingUid));
        }
        return out;
    }

    synchronized void setFeesQuoted(boolean quoted) {
        feesQuoted = quoted;
    }

    synchronized void setPageSize(int size) {
        pageSize = size;
    }

    synchronized List<String> likes(String email) {
        return new ArrayList<>(userByEmail(email).likes);
    }

    synchronized List<Integer> following(String email) {
        return new ArrayList<>(userByEmail(email).following);
    }

    synchronized List<String> flagReasons(String uid) {
        List<String> out = new ArrayList<>();
        for (JsonObject f : postings.get(uid).flags) out.add(str(f, "reason"));
        return out;
    }

    synchronized void registerCardToken(JsonObject token) {
        cardTokens.put(token.get("id").getAsString(), token);
    }

    synchronized JsonObject cardToken(String id) {
        return cardTokens.get(id);
    }

    // ---------------------------------------------------------------------------------------
    // Routes

    synchronized Res handle(Req r) {
        // Sign-up, sessions, devices (v2)
        if (r.is("POST", "/v2/registrations")) return register(r);
        if (r.is("POST", "/v2/sessions")) return logIn(r);
        if (r.is("GET", "/v2/sessions/*")) return refreshSession(r);
        if (r.is("POST", "/v2/devices")) return registerDevice(r);
        if (r.is("POST", "/v2/password_reset")) return passwordReset(r);
        // Users (v2)
        if (r.is("GET", "/v2/users")) return searchUsers(r);
        if (r.is("GET", "/v2/users/*")) return getUser(r);
        if (r.is("PUT", "/v2/users/*")) return updateUser(r);
        if (r.is("PUT", "/v2/users/*/address")) return setAddress(r);
        if (r.is("PUT", "/v2/users/*/payment_method")) return setPaymentMethod(r);
        if (r.is("GET", "/v2/users/*/reviews")) return reviews(r);
        if (r.is("POST", "/v2/users/*/email")) return relayEmail(r);
        if (r.is("POST", "/v2/users/*/follows")) return follow(r);
        if (r.is("DELETE", "/v2/users/*/follows/*")) return unfollow(r);
        if (r.is("GET", "/v2/users/*/follows")) return followed(r);
        if (r.is("POST", "/v2/users/*/category_preferences")) return setPreferences(r);
        if (r.is("POST", "/v2/users/*/promo_codes")) return redeemPromo(r);
        if (r.is("PUT", "/v2/deliveries/*")) return updateDelivery(r);
        // Anonymous tokens, visits, me (v3)
        if (r.is("POST", "/v3/authentication/anonymous")) return anonymousToken();
        if (r.is("POST", "/v3/visits")) return startVisit(r);
        if (r.is("PUT", "/v3/visits/*/resume")) return visit(r, true);
        if (r.is("PUT", "/v3/visits/*")) return visit(r, false);
        if (r.is("GET", "/v3/users/me")) return usersMe(r);
        // Settings and taxonomy
        if (r.is("GET", "/v3/settings/android")) return Res.ok(wrap("settings", seed.get("settings")));
        if (r.is("GET", "/v3/taxonomy/collection")) return collections();
        if (r.is("GET", "/v3/taxonomy/size")) return Res.ok(wrap("taxonomy", seed.get("sizes")));
        if (r.is("GET", "/v3/taxonomy/brand")) return Res.ok(wrap("taxonomy", seed.get("brands")));
        if (r.is("GET", "/v3/taxonomy/top-brands")) return Res.ok(wrap("taxonomy", seed.get("topBrands")));
        if (r.is("GET", "/v3/taxonomy/store/default")) return Res.ok(wrap("taxonomy", store(null)));
        if (r.is("GET", "/v3/taxonomy/store/by-user-id/*")) return Res.ok(wrap("taxonomy", store(users.get(r.intArg(0)))));
        if (r.is("GET", "/v3/taxonomy/tabs/android/default")) return Res.ok(wrap("taxonomy", tabs(null)));
        if (r.is("GET", "/v3/taxonomy/tabs/android/by-user-id/*")) return Res.ok(wrap("taxonomy", tabs(ownerV3(r, r.intArg(0)))));
        if (r.is("GET", "/v3/taxonomy/journey/*")) return journey(r);
        // Merchandise and retail
        if (r.is("POST", "/v3/merchandise")) return createPosting(r);
        if (r.is("GET", "/v3/merchandise/*")) return getPosting(r);
        if (r.is("PUT", "/v3/merchandise/*")) return editPosting(r);
        if (r.is("DELETE", "/v3/merchandise/*")) return exilePosting(r);
        if (r.is("PUT", "/v3/merchandise/*/flag")) return flagPosting(r);
        if (r.is("PUT", "/v3/merchandise/*/like")) return like(r, true);
        if (r.is("DELETE", "/v3/merchandise/*/like")) return like(r, false);
        if (r.is("PUT", "/v3/retail/*/available")) return makeAvailable(r);
        if (r.is("PUT", "/v3/retail/*/in-use")) return pullPosting(r);
        if (r.is("GET", "/v3/retail/*/fees")) return feeForPosting(r);
        if (r.is("PUT", "/v3/retail/checkout")) return checkout(r);
        if (r.is("GET", "/v3/retail/fees")) return fees(r);
        if (r.startsWith("GET", "/v3/inventory")) return stream(r);
        // Motivations and feedback
        if (r.is("POST", "/v3/motivations")) return createMotivation(r);
        if (r.is("GET", "/v3/motivations/samples")) return samples(r, "motivationSamples");
        if (r.is("GET", "/v3/motivations/unseen")) return unseenMotivations(r);
        if (r.is("PUT", "/v3/motivations/*")) return motivationSeen(r);
        if (r.is("POST", "/v3/feedback")) return createFeedback(r);
        if (r.is("GET", "/v3/feedback/samples")) return samples(r, "feedbackSamples");
        if (r.is("GET", "/v3/feedback/unseen")) return unseenFeedback(r);
        if (r.is("GET", "/v3/feedback/by-user-id/*/received")) return receivedFeedback(r);
        if (r.is("PUT", "/v3/feedback/*")) return feedbackSeen(r);
        // Fulfillments
        if (r.is("PUT", "/v3/fulfillment/*")) return fulfillmentPrompt(r);
        if (r.is("GET", "/v3/fulfillment/by-user-id/*/*")) return fulfillmentList(r);
        // Wishes
        if (r.is("POST", "/v3/wishes")) return createWish(r);
        if (r.is("GET", "/v3/wishes/suggestion-estimate")) return wishEstimate(r);
        if (r.is("GET", "/v3/wishes/by-user-id/*")) return wishList(r, false);
        if (r.is("GET", "/v3/wishes/by-user-id/*/granted")) return wishList(r, true);
        if (r.is("GET", "/v3/wishes/by-user-id/*/suggestions")) return wishSuggestions(r);
        if (r.is("DELETE", "/v3/wishes/*")) return deleteWish(r);
        // Typeahead service and web pages
        if (r.is("GET", "/v0/type-ahead")) return typeahead(r);
        if (r.startsWith("GET", "/pages") || r.is("GET", "/r/*") || r.is("GET", "/p/*")) return page(r);
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Authentication

    private SessionRec v2Session(Req r) {
        String h = r.header("Authorization");
        if (h == null) return null;
        Matcher m = V2_TOKEN.matcher(h.trim());
        return m.matches() ? sessionByToken(m.group(1), true) : null;
    }

    private SessionRec sessionByToken(String token, boolean v2) {
        for (SessionRec s : sessions.values()) {
            if (token.equals(v2 ? s.v2Token : s.v3Token)) {
                if (s.expiresAt < now()) {
                    return null;
                }
                return s;
            }
        }
        return null;
    }

    private UserRec v2User(Req r) {
        SessionRec s = v2Session(r);
        if (s == null) throw new ApiError(401, "Please log in again");
        return users.get(s.userId);
    }

    /** The raw v3 token ("Basic base64(':' + token)"), or null. */
    private String v3Token(Req r) {
        String h = r.header("Authorization");
        if (h == null || !h.startsWith("Basic ")) return null;
        try {
            String decoded = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? decoded : decoded.substring(colon + 1);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The v3 caller: a user, or null for a valid anonymous token; 401 without a valid token. */
    private UserRec v3Caller(Req r) {
        String token = v3Token(r);
        if (token != null) {
            SessionRec s = sessionByToken(token, false);
            if (s != null) return users.get(s.userId);
            if (anonTokens.contains(token)) return null;
        }
        throw new ApiError(401, "Not authorized");
    }

    private UserRec v3User(Req r) {
        UserRec u = v3Caller(r);
        if (u == null) throw new ApiError(401, "Please log in first");
        return u;
    }

    /** The v2 caller, who must be the user in the path. */
    private UserRec ownerV2(Req r, int id) {
        UserRec me = v2User(r);
        if (me.id != id) throw new ApiError(403, "You can only change your own account");
        return me;
    }

    private UserRec ownerV3(Req r, int id) {
        UserRec me = v3User(r);
        if (me.id != id) throw new ApiError(403, "Not allowed");
        return me;
    }

    // ---------------------------------------------------------------------------------------
    // Sign-up, sessions, devices, visits

    private Res register(Req r) {
        JsonObject body = r.json();
        JsonObject in = obj(body, "user");
        JsonObject auth = obj(body, "auth");
        String provider = orDefault(str(auth, "provider"), "email");
        String email = trimmed(firstStr(in, "email"), firstStr(auth, "email"));
        String firstName = trimmed(firstStr(in, "first_name", "firstName"));
        if (isBlank(firstName)) throw new ApiError(422, "Please enter your name");
        UserRec u = new UserRec();
        if ("email".equals(provider)) {
            String password = firstStr(auth, "password") != null ? firstStr(auth, "password") : firstStr(in, "password");
            if (isBlank(email) || !email.contains("@")) throw new ApiError(422, "Please enter a valid email address");
            if (password == null || password.trim().length() < 8) throw new ApiError(422, "Passwords need at least 8 characters");
            u.password = password.trim();
        } else if ("facebook".equals(provider)) {
            u.facebookId = trimmed(firstStr(auth, "external_identifier", "externalIdentifier"), firstStr(in, "facebook_user_id", "facebookUserId"));
            if (isBlank(u.facebookId) || isBlank(firstStr(auth, "external_token", "externalToken"))) {
                throw new ApiError(422, "Facebook sign-up needs a Facebook token");
            }
            for (UserRec other : users.values()) {
                if (u.facebookId.equals(other.facebookId)) throw new ApiError(409, "", true);
            }
        } else {
            throw new ApiError(422, "Unsupported sign-up provider: " + provider);
        }
        if (!isBlank(email) && userByEmail(email) != null) throw new ApiError(409, "", true);

        u.id = nextUserId++;
        u.email = isBlank(email) ? null : email;
        u.firstName = firstName;
        u.lastName = orEmpty(trimmed(firstStr(in, "last_name", "lastName")));
        u.displayLocation = orEmpty(firstStr(in, "display_location", "displayLocation", "displayLabel"));
        u.pictureUrl = firstStr(in, "picture_url", "pictureUrl");
        if (isBlank(u.pictureUrl)) u.pictureUrl = ROOT + "/static/img/avatar-" + u.id + ".png";
        u.createdAt = now();
        u.yrd = integer(seed.getAsJsonObject("settings"), "SettingKeyStartingYrdAmount", 0);
        users.put(u.id, u);
        return sessionResult(newSession(u));
    }

    private Res logIn(Req r) {
        JsonObject auth = r.json();
        String provider = orDefault(str(auth, "provider"), "email");
        UserRec found = null;
        if ("email".equals(provider)) {
            UserRec u = userByEmail(trimmed(str(auth, "email")));
            String password = str(auth, "password");
            if (u != null && u.password != null && password != null && u.password.equals(password.trim())) found = u;
            if (found == null) throw new ApiError(401, "Invalid email or password");
        } else if ("facebook".equals(provider)) {
            String fbId = firstStr(auth, "external_identifier", "externalIdentifier");
            if (fbId != null && !isBlank(firstStr(auth, "external_token", "externalToken"))) {
                for (UserRec u : users.values()) {
                    if (fbId.equals(u.facebookId)) found = u;
                }
            }
            if (found == null) throw new ApiError(401, "No account is linked to this Facebook user");
        } else {
            throw new ApiError(422, "Unsupported login provider: " + provider);
        }
        return sessionResult(newSession(found));
    }

    private SessionRec newSession(UserRec u) {
        SessionRec s = new SessionRec();
        s.id = nextSessionId++;
        s.userId = u.id;
        s.v2Token = "v2" + hex(16);
        s.v3Token = "v3" + hex(16);
        s.expiresAt = now() + SESSION_SECONDS;
        sessions.put(s.id, s);
        return s;
    }

    private Res refreshSession(Req r) {
        SessionRec s = v2Session(r);
        if (s == null || s.id != r.intArg(0)) throw new ApiError(401, "Session expired");
        s.expiresAt = now() + SESSION_SECONDS;
        sessionRefreshes++;
        return sessionResult(s);
    }

    private Res sessionResult(SessionRec s) {
        UserRec u = users.get(s.userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.add("user", userJson(u, true));
        o.addProperty("token", s.v2Token);
        o.addProperty("authn_token", s.v3Token);
        o.addProperty("user_id", u.id);
        o.addProperty("expires_at", s.expiresAt);
        JsonObject res = wrap("result", o);
        res.add("data", data(u));
        return Res.ok(res);
    }

    private Res registerDevice(Req r) {
        UserRec me = v2User(r);
        JsonObject body = r.json();
        if (body.has("user_id") && integer(body, "user_id", -1) != me.id) throw new ApiError(403, "Not your account");
        String deviceId = str(body, "device_id");
        if (isBlank(deviceId)) throw new ApiError(422, "device_id is required");
        JsonObject device = new JsonObject();
        device.addProperty("user_id", me.id);
        device.addProperty("device_id", deviceId);
        put(device, "token", str(body, "token"));
        device.addProperty("can_receive_alert", bool(body, "can_receive_alert", false));
        me.devices.put(deviceId, device);
        return Res.ok(wrap("result", device));
    }

    private Res passwordReset(Req r) {
        String email = trimmed(str(r.json(), "email"));
        if (isBlank(email)) throw new ApiError(422, "Please enter your email address");
        UserRec u = userByEmail(email);
        if (u != null) passwordResets.put(u.email.toLowerCase(Locale.US), hex(12));
        JsonObject o = new JsonObject();
        o.addProperty("email", email);
        return Res.ok(wrap("result", o));
    }

    private Res anonymousToken() {
        String token = "anon" + hex(16);
        anonTokens.add(token);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return Res.ok(o);
    }

    private Res startVisit(Req r) {
        v3Caller(r);
        VisitRec v = new VisitRec();
        v.uid = "v_" + nextSeq++;
        v.token = v3Token(r);
        v.startedAt = now();
        visits.put(v.uid, v);
        return visitJson(v);
    }

    private Res visit(Req r, boolean resume) {
        v3Caller(r);
        VisitRec v = visits.get(r.arg(0));
        if (v == null) throw new ApiError(404, "Unknown visit");
        if (!v.token.equals(v3Token(r))) throw new ApiError(403, "Not your visit");
        if (resume) {
            v.resumes++;
            v.endedAt = 0;
        } else {
            v.endedAt = now();
        }
        return visitJson(v);
    }

    private Res visitJson(VisitRec v) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", v.uid);
        o.addProperty("startedAt", v.startedAt);
        if (v.endedAt > 0) o.addProperty("endedAt", v.endedAt);
        return Res.ok(wrap("visit", o));
    }

    // ---------------------------------------------------------------------------------------
    // Users

    private Res usersMe(Req r) {
        UserRec u = v3User(r);
        JsonObject o = new JsonObject();
        o.addProperty("uid", String.valueOf(u.id));
        o.addProperty("displayName", u.privacyName());
        put(o, "profilePhotoUrl", u.pictureUrl);
        o.addProperty("displayLocation", u.displayLocation);
        o.addProperty("bio", "");
        JsonObject level = new JsonObject();
        level.addProperty("name", level(u));
        o.add("level", level);
        o.addProperty("yrdBalance", u.yrd);
        o.addProperty("fullName", u.fullName());
        put(o, "email", u.email);
        o.add("likedItemUids", toArray(u.likes));
        JsonArray followed = new JsonArray();
        for (int id : u.following) followed.add(String.valueOf(id));
        o.add("followedUserUids", followed);
        JsonObject promos = new JsonObject();
        promos.addProperty("shippingCreditCount", u.shippingCredits);
        promos.addProperty("serviceCreditCount", u.serviceCredits);
        o.add("promos", promos);
        o.add("achievements", new JsonArray());
        JsonArray experiments = new JsonArray();
        JsonObject experiment = new JsonObject();
        experiment.addProperty("experiment", "post_first");
        experiment.addProperty("cohort", u.cohort);
        experiments.add(experiment);
        o.add("experiments", experiments);
        JsonArray addresses = new JsonArray();
        if (u.address != null) addresses.add(u.address);
        o.add("addresses", addresses);
        JsonArray cards = new JsonArray();
        if (u.paymentMethod != null) cards.add(u.paymentMethod);
        o.add("creditCards", cards);
        JsonObject privileges = new JsonObject();
        privileges.addProperty("allowVerifiedActions", true);
        privileges.addProperty("allowBackgroundPhoto", u.allowCoverPhoto);
        privileges.addProperty("allowViewOthersInUse", true);
        privileges.addProperty("allowExpandedItemDetail", true);
        o.add("privelages", privileges);
        return Res.ok(wrap("user", o));
    }

    private Res getUser(Req r) {
        UserRec me = v2User(r);
        UserRec u = user(r.intArg(0));
        return userResult(u, me);
    }

    private Res userResult(UserRec u, UserRec me) {
        JsonObject o = wrap("result", userJson(u, u == me));
        o.add("data", data(me));
        return Res.ok(o);
    }

    private Res updateUser(Req r) {
        UserRec me = ownerV2(r, r.intArg(0));
        JsonObject body = r.json();
        if (body.has("display_location")) me.displayLocation = orEmpty(str(body, "display_location")).trim();
        if (!isBlank(str(body, "picture_url"))) me.pictureUrl = str(body, "picture_url");
        if (!isBlank(str(body, "background_picture_url"))) {
            if (!me.allowCoverPhoto) throw new ApiError(403, "Cover photos are not enabled for this account");
            me.backgroundPictureUrl = str(body, "background_picture_url");
        }
        return userResult(me, me);
    }

    private Res setAddress(Req r) {
        UserRec me = ownerV2(r, r.intArg(0));
        JsonObject a = obj(r.json(), "address");
        for (String key : Arrays.asList("name", "street1", "city", "state", "zip")) {
            if (isBlank(str(a, key))) throw new ApiError(422, "The address needs a " + key);
        }
        me.address = a;
        return userResult(me, me);
    }

    private Res setPaymentMethod(Req r) {
        UserRec me = ownerV2(r, r.intArg(0));
        JsonObject pm = obj(r.json(), "payment_method");
        String token = str(pm, "stripe_token");
        // The card token must come from the payment service and is good for one use.
        if (isBlank(token) || !cardTokens.containsKey(token) || usedCardTokens.contains(token)) {
            throw new ApiError(422, "This card could not be saved. Please enter it again.");
        }
        usedCardTokens.add(token);
        cardTokens.get(token).addProperty("used", true);
        me.paymentMethod = pm;
        return userResult(me, me);
    }

    private Res reviews(Req r) {
        UserRec me = v2User(r);
        UserRec u = user(r.intArg(0));
        JsonArray results = new JsonArray();
        for (FeedbackRec fb : feedbackTo(u.id)) {
            results.add(reviewJson(fb));
        }
        JsonObject o = wrap("results", results);
        o.add("data", data(me));
        return Res.ok(o);
    }

    private JsonObject reviewJson(FeedbackRec fb) {
        JsonObject o = new JsonObject();
        o.addProperty("created_at", fb.createdAt);
        FulfillmentRec f = fulfillments.get(fb.deliveryUid);
        PostingRec p = f == null ? null : postings.get(f.itemUids.get(0));
        if (p != null) {
            JsonObject auction = new JsonObject();
            put(auction, "title", p.title);
            auction.add("photoUrls", toArray(p.photos));
            o.add("auction", auction);
        }
        o.addProperty("message", feedbackText(fb));
        o.addProperty("is_positive", fb.isPositive);
        o.add("reviewing_user", userJson(users.get(fb.fromId), false));
        return o;
    }

    private Res relayEmail(Req r) {
        UserRec me = v2User(r);
        UserRec other = user(r.intArg(0));
        String address = null;
        for (Map.Entry<String, Integer> e : relayAddresses.entrySet()) {
            if (e.getValue() == other.id && e.getKey().contains("-" + me.id + "@")) address = e.getKey();
        }
        if (address == null) {
            address = "u" + other.id + "." + hex(3) + "-" + me.id + "@relay.invalid";
            relayAddresses.put(address, other.id);
        }
        JsonObject email = new JsonObject();
        email.addProperty("email", address);
        return Res.ok(wrap("result", email));
    }

    private Res follow(Req r) {
        UserRec me = ownerV2(r, r.intArg(0));
        int to = integer(r.json(), "to_user_id", -1);
        if (to == me.id) throw new ApiError(422, "You cannot follow yourself");
        me.following.add(user(to).id);
        return userResult(me, me);
    }

    private Res unfollow(Req r) {
        UserRec me = ownerV2(r, r.intArg(0));
        me.following.remove(r.intArg(1));
        return userResult(me, me);
    }

    private Res followed(Req r) {
        UserRec me = v2User(r);
        UserRec u = user(r.intArg(0));
        JsonArray results = new JsonArray();
        for (int id : u.following) {
            if (users.containsKey(id)) results.add(userJson(users.get(id), id == me.id));
        }
        JsonObject o = wrap("results", results);
        o.add("data", data(me));
        return Res.ok(o);
    }

    private Res searchUsers(Req r) {
        UserRec me = v2User(r);
        String q = orEmpty(r.q("q")).trim().toLowerCase(Locale.US);
        JsonArray results = new JsonArray();
        if (q.length() >= 3) {
            for (UserRec u : users.values()) {
                if (u.id == me.id) continue;
                if (contains(u.fullName(), q) || contains(u.privacyName(), q)) results.add(userJson(u, false));
            }
        }
        JsonObject o = wrap("results", results);
        o.add("data", data(me));
        return Res.ok(o);
    }

    private Res setPreferences(Req r) {
        UserRec me = ownerV2(r, r.intArg(0));
        JsonArray prefs = arr(r.json(), "preferences");
        for (JsonElement e : prefs) {
            if (!e.isJsonObject() || isBlank(str(e.getAsJsonObject(), "category"))) {
                throw new ApiError(422, "Each preference needs a category");
            }
        }
        me.preferences = prefs;
        JsonObject o = new JsonObject();
        o.addProperty("preferences", prefs.size());
        return Res.ok(wrap("result", o));
    }

    private Res redeemPromo(Req r) {
        UserRec me = ownerV2(r, r.intArg(0));
        String code = orEmpty(str(obj(r.json(), "promo_code"), "code")).trim().toUpperCase(Locale.US);
        JsonObject promo = promoCodes.get(code);
        if (promo == null) throw new ApiError(422, "Invalid promo code");
        if (me.promoCodesUsed.contains(code)) throw new ApiError(422, "You have already used this promo code");
        me.promoCodesUsed.add(code);
        me.yrd += integer(promo, "yrd", 0);
        me.shippingCredits += integer(promo, "shippingCredits", 0);
        me.serviceCredits += integer(promo, "serviceCredits", 0);
        JsonObject result = new JsonObject();
        result.addProperty("promo_code_result", str(promo, "message"));
        result.addProperty("current_user_yrd", me.yrd);
        return Res.ok(wrap("data", result));
    }

    /** v2 User, snake_case; private fields only for the user themselves. */
    private JsonObject userJson(UserRec u, boolean self) {
        int[] c = counts(u.id);
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("created_at", u.createdAt);
        o.addProperty("updated_at", now());
        put(o, "first_name", u.firstName);
        o.addProperty("last_name", orEmpty(u.lastName));
        o.addProperty("privacy_name", u.privacyName());
        o.addProperty("display_location", u.displayLocation);
        put(o, "picture_url", u.pictureUrl);
        String level = level(u);
        o.addProperty("is_pro", u.isPro || "pro".equals(level));
        o.addProperty("current_level", level);
        o.addProperty("last_level_up_at", u.lastLevelUpAt);
        o.addProperty("allow_cover_photo", u.allowCoverPhoto);
        put(o, "background_picture_url", u.backgroundPictureUrl);
        o.addProperty("auction_giving_count", c[0]);
        o.addProperty("auction_won_completed_count", c[1]);
        o.addProperty("auction_given_completed_count", c[2]);
        o.addProperty("auction_given_pending_count", c[3]);
        o.addProperty("auction_won_pending_count", c[4]);
        o.add("starred_auction_ids", new JsonArray());
        o.add("starred_item_uids", toArray(u.likes));
        JsonArray following = new JsonArray();
        for (int id : u.following) following.add(id);
        o.add("following_user_ids", following);
        int positive = 0, negative = 0;
        for (FeedbackRec fb : feedbackTo(u.id)) {
            if (fb.isPositive) positive++; else negative++;
        }
        o.addProperty("positive_reviews_received_count", positive);
        o.addProperty("negative_reviews_received_count", negative);
        o.addProperty("referral_url", ROOT + "/r/" + u.id);
        o.addProperty("journey_taxonomy_url", ROOT + "/v3/taxonomy/journey/default");
        o.addProperty("verified", true);
        o.addProperty("type", "user");
        o.addProperty("transaction_fee_name", "Service fee");
        o.addProperty("transaction_fee_amount", String.format(Locale.US, "%.2f", feeSetting("serviceFeeCents") / 100.0));
        int wishCount = 0;
        for (WishRec w : wishes.values()) {
            if (w.ownerId == u.id && w.grantedPostingUid == null) wishCount++;
        }
        o.addProperty("wishes_count", wishCount);
        if (self) {
            put(o, "email", u.email);
            if (u.address != null) o.add("address", u.address);
            if (u.paymentMethod != null) o.add("payment_method", u.paymentMethod);
            o.addProperty("shipping_credits", u.shippingCredits);
            o.addProperty("yrd_balance", u.yrd);
        }
        return o;
    }

    /** giving (available now), won completed, given completed, given pending, won pending. */
    private int[] counts(int id) {
        int[] c = new int[5];
        for (PostingRec p : postings.values()) {
            if ("available".equals(p.state) && p.current().giverId == id) c[0]++;
        }
        for (FulfillmentRec f : fulfillments.values()) {
            int n = f.itemUids.size();
            if ("delivered".equals(f.state)) {
                if (f.claimerId == id) c[1] += n;
                if (f.giverId == id) c[2] += n;
            } else if (OPEN_STATES.contains(f.state)) {
                if (f.giverId == id) c[3] += n;
                if (f.claimerId == id) c[4] += n;
            }
        }
        return c;
    }

    /** The highest seed level whose give count the user's gives (completed and pending) reach. */
    private String level(UserRec u) {
        int[] c = counts(u.id);
        int gives = c[2] + c[3];
        String level = "reuser";
        for (JsonElement e : arr(seed, "levels")) {
            if (gives >= integer(e.getAsJsonObject(), "giveCount", 0)) level = str(e.getAsJsonObject(), "level");
        }
        return level;
    }

    private JsonObject data(UserRec me) {
        JsonObject d = new JsonObject();
        if (me != null) d.addProperty("current_user_yrd", me.yrd);
        return d;
    }

    /** Claimer/Giver/User_ style (camelCase) person for v3 feedback and motivations. */
    private JsonObject personJson(UserRec u) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", String.valueOf(u.id));
        o.addProperty("displayName", u.privacyName());
        o.addProperty("display_name", u.privacyName());
        put(o, "profilePhotoUrl", u.pictureUrl);
        put(o, "profile_photo_url", u.pictureUrl);
        o.addProperty("displayLocation", u.displayLocation);
        return o;
    }

    // ---------------------------------------------------------------------------------------
    // Taxonomy

    private Res collections() {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(seed, "collections")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.remove("match");
            out.add(c);
        }
        return Res.ok(wrap("taxonomy", out));
    }

    /** The store; for a user with category preferences, the departments they weigh most come first. */
    private JsonArray store(UserRec u) {
        final JsonArray store = arr(seed, "store").deepCopy();
        if (u == null || u.preferences.size() == 0) return store;
        final Map<String, Integer> weights = new HashMap<>();
        for (JsonElement e : u.preferences) {
            JsonObject p = e.getAsJsonObject();
            String cat = str(p, "category");
            Integer prev = weights.get(cat);
            weights.put(cat, (prev == null ? 0 : prev) + ApiServer.parseIntOr(str(p, "weight"), 1));
        }
        List<JsonElement> departments = new ArrayList<>();
        for (JsonElement e : store) departments.add(e);
        final Map<JsonElement, Integer> score = new HashMap<>();
        for (JsonElement e : departments) {
            int total = 0;
            List<JsonElement> subs = new ArrayList<>();
            for (JsonElement s : arr(e.getAsJsonObject(), "subdepartments")) subs.add(s);
            final Map<JsonElement, Integer> subScore = new HashMap<>();
            for (JsonElement s : subs) {
                Integer w = weights.get(str(s.getAsJsonObject(), "legacy"));
                subScore.put(s, w == null ? 0 : w);
                total += w == null ? 0 : w;
            }
            Collections.sort(subs, new Comparator<JsonElement>() {
                @Override
                public int compare(JsonElement a, JsonElement b) {
                    return subScore.get(b) - subScore.get(a);
                }
            });
            JsonArray sorted = new JsonArray();
            for (JsonElement s : subs) sorted.add(s);
            e.getAsJsonObject().add("subdepartments", sorted);
            score.put(e, total);
        }
        Collections.sort(departments, new Comparator<JsonElement>() {
            @Override
            public int compare(JsonElement a, JsonElement b) {
                return score.get(b) - score.get(a);
            }
        });
        JsonArray out = new JsonArray();
        for (JsonElement e : departments) out.add(e);
        return out;
    }

    /** Seed tabs; per-user sections ("{user_id}" in the url) only for a user. */
    private JsonArray tabs(UserRec u) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(seed, "tabs")) {
            JsonObject tab = new JsonObject();
            tab.addProperty("tab", str(e.getAsJsonObject(), "tab"));
            JsonArray sections = new JsonArray();
            for (JsonElement s : arr(e.getAsJsonObject(), "sections")) {
                JsonObject section = s.getAsJsonObject().deepCopy();
                String url = str(section, "url");
                if (url != null && url.contains("{user_id}")) {
                    if (u == null) continue;
                    section.addProperty("url", url.replace("{user_id}", String.valueOf(u.id)));
                }
                sections.add(section);
            }
            tab.add("sections", sections);
            out.add(tab);
        }
        return out;
    }

    private Res journey(Req r) {
        v3Caller(r);
        JsonElement steps = obj(seed, "journeys").get(r.arg(0));
        if (steps == null) throw new ApiError(404, "Unknown journey");
        return Res.ok(wrap("taxonomy", steps));
    }

    private JsonObject findDepartment(String tag) {
        for (JsonElement e : arr(seed, "store")) {
            JsonObject details = e.getAsJsonObject().getAsJsonObject("details");
            if (tag.equals(str(details, "tag"))) return details;
            for (JsonElement s : arr(e.getAsJsonObject(), "subdepartments")) {
                if (tag.equals(str(s.getAsJsonObject(), "tag"))) return s.getAsJsonObject();
            }
        }
        return null;
    }

    private String departmentOf(String subTag) {
        for (JsonElement e : arr(seed, "store")) {
            for (JsonElement s : arr(e.getAsJsonObject(), "subdepartments")) {
                if (subTag.equals(str(s.getAsJsonObject(), "tag"))) {
                    return str(e.getAsJsonObject().getAsJsonObject("details"), "tag");
                }
            }
        }
        return null;
    }

    private Res samples(Req r, String key) {
        v3Caller(r);
        return Res.ok(wrap(key, seed.get(key)));
    }

    // ---------------------------------------------------------------------------------------
    // Merchandise

    private Res createPosting(Req r) {
        UserRec me = v3User(r);
        JsonObject details = obj(r.json(), "details");
        if (isBlank(str(details, "title"))) throw new ApiError(422, "Please give your item a title");
        if (arr(details, "photos").size() == 0) throw new ApiError(422, "Please add a photo of your item");
        PostingRec p = new PostingRec();
        p.uid = "itm_" + (nextPosting++) + "-" + hex(2);
        TravelRec t = new TravelRec();
        t.giverId = me.id;
        p.travels.add(t);
        validateAndApply(p, details);
        if (p.displayLocation == null) p.displayLocation = me.displayLocation;
        p.createdAt = now();
        p.state = "in-use";
        postings.put(p.uid, p);
        return Res.ok(postingJson(p));
    }

    private Res getPosting(Req r) {
        v3Caller(r);
        String uid = r.arg(0).endsWith(".json") ? r.arg(0).substring(0, r.arg(0).length() - 5) : r.arg(0);
        return Res.ok(postingJson(posting(uid)));
    }

    private Res editPosting(Req r) {
        UserRec me = v3User(r);
        PostingRec p = ownPosting(me, r.arg(0));
        validateAndApply(p, obj(r.json(), "details"));
        return Res.ok(postingJson(p));
    }

    /**
     * A posting the caller may edit or list: one they give and nobody has claimed, or one they
     * received and now use, which gets a new travel with the caller as giver.
     */
    private PostingRec ownPosting(UserRec me, String uid) {
        PostingRec p = posting(uid);
        TravelRec t = p.current();
        if ("in-transit".equals(p.state)) throw new ApiError(409, "This item is on its way to someone");
        if ("exiled".equals(p.state)) throw new ApiError(409, "This item was removed");
        if (t.claimerId == null && t.giverId == me.id) return p;
        if ("in-use".equals(p.state) && t.claimerId != null && t.claimerId == me.id) {
            TravelRec next = new TravelRec();
            next.giverId = me.id;
            next.fulfillmentOptions = new ArrayList<>(t.fulfillmentOptions);
            p.travels.add(0, next);
            return p;
        }
        throw new ApiError(403, "This item is not yours");
    }

    private void validateAndApply(PostingRec p, JsonObject d) {
        String condition = str(d, "condition");
        if (condition != null && !CONDITIONS.contains(condition)) throw new ApiError(422, "Unknown condition: " + condition);
        String size = str(d, "shippingSize");
        if (size != null && !SHIPPING_SIZES.contains(size)) throw new ApiError(422, "Unknown shipping size: " + size);
        if (d.has("photos") && strings(arr(d, "photos")).isEmpty()) throw new ApiError(422, "Please add a photo of your item");
        for (String m : strings(arr(d, "fulfillmentOptions"))) {
            if (!METHODS.contains(m)) throw new ApiError(422, "Unknown delivery option: " + m);
        }
        for (String key : Arrays.asList("department", "subdepartment")) {
            String tag = str(d, key);
            if (!isBlank(tag) && findDepartment(tag) == null) throw new ApiError(422, "Unknown category: " + tag);
        }
        String title = str(d, "title");
        int max = integer(seed.getAsJsonObject("settings"), "maxItemTitleLength", 60);
        if (title != null && title.trim().length() > max) throw new ApiError(422, "Titles can have at most " + max + " characters");
        applyDetails(p, d);
        if (d.has("fulfillmentOptions")) p.current().fulfillmentOptions = strings(arr(d, "fulfillmentOptions"));
    }

    /** Copies the keys present in a "details" object (or a seed posting) onto the posting. */
    private void applyDetails(PostingRec p, JsonObject d) {
        if (str(d, "title") != null) p.title = str(d, "title").trim();
        if (str(d, "body") != null) p.description = str(d, "body");
        if (str(d, "description") != null) p.description = str(d, "description");
        if (str(d, "displayLocation") != null) p.displayLocation = str(d, "displayLocation");
        if (d.has("photos")) p.photos = strings(arr(d, "photos"));
        if (str(d, "condition") != null) p.condition = str(d, "condition");
        if (str(d, "shippingSize") != null) p.shippingSize = str(d, "shippingSize");
        if (str(d, "brand") != null) p.brand = isBlank(str(d, "brand")) ? null : str(d, "brand").trim();
        if (str(d, "structuredSize") != null) p.structuredSize = str(d, "structuredSize");
        if (str(d, "sizeType") != null) p.sizeType = str(d, "sizeType");
        if (!isBlank(str(d, "subdepartment"))) {
            p.subdepartment = str(d, "subdepartment");
            String dep = departmentOf(p.subdepartment);
            p.department = dep != null ? dep : p.subdepartment;
        }
        if (!isBlank(str(d, "department"))) p.department = str(d, "department");
        if (d.has("lat") && d.get("lat").isJsonPrimitive()) p.lat = d.get("lat").getAsDouble();
        if (d.has("lon") && d.get("lon").isJsonPrimitive()) p.lon = d.get("lon").getAsDouble();
    }

    private Res makeAvailable(Req r) {
        UserRec me = v3User(r);
        PostingRec p = ownPosting(me, r.arg(0));
        JsonObject body = r.json();
        int price = integer(body, "yrdPrice", 0);
        int max = integer(seed.getAsJsonObject("settings"), "maxPostingPriceYrd", 500);
        if (isBlank(p.title)) throw new ApiError(422, "Please give your item a title");
        if (p.photos.isEmpty()) throw new ApiError(422, "Please add a photo of your item");
        if (isBlank(p.subdepartment) && isBlank(p.department)) throw new ApiError(422, "Please choose a category");
        if (p.current().fulfillmentOptions.isEmpty()) throw new ApiError(422, "Please choose how the item can be delivered");
        if (price < 1 || price > max) throw new ApiError(422, "The price must be between 1 and " + max + " YRD");
        TravelRec t = p.current();
        t.yrdPrice = price;
        t.strategy = orDefault(str(body, "strategy"), "user");
        if (body.has("maximumMarkdown")) t.maximumMarkdown = body.get("maximumMarkdown").getAsDouble();
        if (!"available".equals(p.state) || t.upAt == 0) t.upAt = now();
        p.state = "available";
        return Res.ok(postingJson(p));
    }

    private Res pullPosting(Req r) {
        UserRec me = v3User(r);
        PostingRec p = posting(r.arg(0));
        if (p.current().giverId != me.id) throw new ApiError(403, "This item is not yours");
        if (!"available".equals(p.state)) throw new ApiError(409, "Only available items can be pulled");
        p.state = "in-use";
        return Res.ok(postingJson(p));
    }

    private Res exilePosting(Req r) {
        UserRec me = v3User(r);
        PostingRec p = posting(r.arg(0));
        TravelRec t = p.current();
        boolean mine = t.claimerId == null ? t.giverId == me.id : t.claimerId == me.id && "in-use".equals(p.state);
        if (!mine) throw new ApiError(403, "This item is not yours");
        if ("in-transit".equals(p.state)) throw new ApiError(409, "This item is on its way to someone");
        p.state = "exiled";
        return Res.ok(new JsonObject());
    }

    private Res flagPosting(Req r) {
        UserRec me = v3Caller(r);
        PostingRec p = posting(r.arg(0));
        JsonObject flag = new JsonObject();
        flag.addProperty("reason", orEmpty(str(obj(r.json(), "flag"), "reason")).trim());
        if (me != null) flag.addProperty("user_id", me.id);
        flag.addProperty("created_at", now());
        p.flags.add(flag);
        return Res.ok(wrap("flag", flag));
    }

    private Res like(Req r, boolean like) {
        UserRec me = v3User(r);
        PostingRec p = posting(r.arg(0));
        if (like) {
            p.likers.add(me.id);
            if (!me.likes.contains(p.uid)) me.likes.add(0, p.uid);
        } else {
            p.likers.remove(me.id);
            me.likes.remove(p.uid);
        }
        JsonObject social = new JsonObject();
        social.addProperty("likesCount", p.likers.size());
        return Res.ok(wrap("social", social));
    }

    private JsonObject postingJson(PostingRec p) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", p.uid);
        o.addProperty("state", p.state);
        o.addProperty("detailUrl", ROOT + "/v3/merchandise/" + p.uid + ".json");
        JsonObject props = new JsonObject();
        put(props, "title", p.title);
        put(props, "description", p.description);
        put(props, "displayLocation", p.displayLocation);
        props.add("photoUrls", toArray(p.photos));
        put(props, "condition", p.condition);
        put(props, "shippingSize", p.shippingSize);
        props.addProperty("lat", p.lat);
        props.addProperty("lon", p.lon);
        put(props, "structuredSize", p.structuredSize);
        put(props, "sizeType", p.sizeType);
        put(props, "brand", p.brand);
        if (p.department != null || p.subdepartment != null) {
            JsonObject store = new JsonObject();
            put(store, "department", p.department);
            put(store, "subdepartment", p.subdepartment);
            props.add("store", store);
        }
        o.add("properties", props);
        JsonObject social = new JsonObject();
        social.addProperty("likesCount", p.likers.size());
        social.addProperty("shareUrl", ROOT + "/p/" + p.uid);
        o.add("social", social);
        JsonArray travels = new JsonArray();
        for (TravelRec t : p.travels) {
            JsonObject legacy = new JsonObject();
            legacy.add("giver", userJson(users.get(t.giverId), false));
            if (t.claimerId != null) legacy.add("claimer", userJson(users.get(t.claimerId), false));
            JsonObject sale = new JsonObject();
            if (t.upAt > 0) sale.addProperty("upAt", t.upAt);
            sale.addProperty("yrdPrice", t.yrdPrice);
            sale.addProperty("strategy", t.strategy);
            if (t.maximumMarkdown != null) sale.addProperty("maximumMarkdown", t.maximumMarkdown);
            sale.addProperty("shippingDiscounted", t.shippingDiscounted);
            sale.add("fulfillmentOptions", toArray(t.fulfillmentOptions));
            JsonObject travel = new JsonObject();
            travel.add("legacy", legacy);
            travel.add("sale", sale);
            travels.add(travel);
        }
        o.add("travels", travels);
        o.add("itemWish", wrap("attributes", postingAttributes(p)));
        return o;
    }

    // ---------------------------------------------------------------------------------------
    // Fees and checkout

    private int feeSetting(String key) {
        return integer(obj(seed, "fees"), key, 0);
    }

    /** {"shipment":Fee,"pickup":Fee} for a set of items bought by the buyer (may be null). */
    private JsonObject feeResult(List<PostingRec> items, UserRec buyer) {
        int shipping = 0;
        boolean discounted = false;
        JsonObject sizes = obj(obj(seed, "fees"), "shipmentFeeCents");
        for (PostingRec p : items) {
            shipping = Math.max(shipping, integer(sizes, p.shippingSize == null ? "small" : p.shippingSize, 0));
            discounted |= p.current().shippingDiscounted;
        }
        if (discounted || (buyer != null && buyer.shippingCredits > 0)) shipping = 0;
        int service = buyer != null && buyer.serviceCredits > 0 ? 0 : feeSetting("serviceFeeCents");
        JsonObject shipment = fee(service, shipping, Math.max(0, items.size() - 1) * feeSetting("bundlingFeeCents"));
        JsonObject pickup = fee(service, 0, 0);
        JsonObject o = new JsonObject();
        o.add("shipment", shipment);
        o.add("pickup", pickup);
        return o;
    }

    private JsonObject fee(int service, int shipment, int bundling) {
        JsonObject o = new JsonObject();
        o.addProperty("serviceFeeCents", service);
        o.addProperty("crossedOutServiceFeeCents", feeSetting("crossedOutServiceFeeCents"));
        o.addProperty("shipmentFeeCents", shipment);
        o.addProperty("bundlingFeeCents", bundling);
        return o;
    }

    private Res fees(Req r) {
        UserRec me = v3Caller(r);
        List<PostingRec> items = new ArrayList<>();
        for (String uid : r.qAll("itemuids[]")) items.add(posting(uid));
        return Res.ok(feesQuoted ? feeResult(items, me) : new JsonObject());
    }

    private Res feeForPosting(Req r) {
        v3Caller(r);
        String userId = r.q("userid");
        UserRec buyer = userId == null ? null : users.get(ApiServer.parseIntOr(userId, -1));
        return Res.ok(feeResult(Collections.singletonList(posting(r.arg(0))), buyer).getAsJsonObject("shipment"));
    }

    private Res checkout(Req r) {
        UserRec me = v3User(r);
        JsonObject invoice = r.json();
        List<String> uids = strings(arr(invoice, "itemUids"));
        String method = str(invoice, "fulfillmentType");
        if (uids.isEmpty()) throw new ApiError(422, "Your cart is empty");
        if (uids.size() > 4) throw new ApiError(422, "A bundle can have at most 4 items");
        if (!METHODS.contains(method)) throw new ApiError(422, "Please choose shipping or pickup");
        if ("pickup".equals(method) && uids.size() != 1) throw new ApiError(422, "Pickup is for one item at a time");
        List<PostingRec> items = new ArrayList<>();
        int giverId = -1, total = 0;
        for (String uid : new LinkedHashSet<>(uids)) {
            PostingRec p = posting(uid);
            TravelRec t = p.current();
            if (!"available".equals(p.state)) throw new ApiError(409, "\"" + p.title + "\" is no longer available");
            if (t.giverId == me.id) throw new ApiError(422, "You cannot get your own item");
            if (giverId >= 0 && t.giverId != giverId) throw new ApiError(422, "A bundle must come from one giver");
            if (!t.fulfillmentOptions.contains(method)) throw new ApiError(422, "\"" + p.title + "\" cannot be delivered by " + method);
            giverId = t.giverId;
            total += t.yrdPrice;
            items.add(p);
        }
        if ("shipment".equals(method) && me.address == null) throw new ApiError(422, "Please add a shipping address");
        JsonObject fee = feeResult(items, me).getAsJsonObject(method);
        int feeCents = integer(fee, "serviceFeeCents", 0) + integer(fee, "shipmentFeeCents", 0) + integer(fee, "bundlingFeeCents", 0);
        int used = Math.min(me.yrd, total);
        int purchased = total - used;
        int cardCents = purchased * 100 + feeCents;
        String chargeId = null;
        if (cardCents > 0) {
            if (me.paymentMethod == null || isBlank(str(me.paymentMethod, "stripe_token"))) {
                throw new ApiError(422, "Please add a credit card");
            }
            ChargeRec charge = new ChargeRec();
            charge.id = "ch_" + hex(8);
            charge.userId = me.id;
            charge.cardToken = str(me.paymentMethod, "stripe_token");
            charge.amountCents = cardCents;
            charges.add(charge);
            chargeId = charge.id;
        }

        FulfillmentRec f = new FulfillmentRec();
        f.id = nextFulfillment++;
        f.uid = "dlv_" + f.id + "-" + hex(2);
        f.giverId = giverId;
        f.claimerId = me.id;
        f.method = method;
        f.state = "pickup".equals(method) ? "method_chosen" : "shipping_paid";
        f.displayLocation = items.get(0).displayLocation;
        f.address = "shipment".equals(method) ? me.address.deepCopy() : null;
        f.shipmentFeeCents = integer(fee, "shipmentFeeCents", 0);
        f.serviceFeeCents = integer(fee, "serviceFeeCents", 0);
        f.bundlingFeeCents = integer(fee, "bundlingFeeCents", 0);
        f.yrdUsed = used;
        f.yrdPurchased = purchased;
        f.chargeId = chargeId;
        f.createdAt = now();
        boolean discounted = false;
        for (PostingRec p : items) discounted |= p.current().shippingDiscounted;
        if ("shipment".equals(method) && me.shippingCredits > 0 && !discounted) {
            me.shippingCredits--;
            f.shippingCreditsUsed = 1;
        }
        if (me.serviceCredits > 0) {
            me.serviceCredits--;
            f.serviceCreditsUsed = 1;
        }
        for (PostingRec p : items) {
            f.itemUids.add(p.uid);
            p.state = "in-transit";
            p.current().claimerId = me.id;
        }
        me.yrd -= used;
        me.checkoutCount++;
        fulfillments.put(f.uid, f);

        JsonObject o = new JsonObject();
        o.addProperty("checkoutCount", me.checkoutCount);
        o.add("checkout", wrap("deliveryUid", new JsonPrimitive(f.uid)));
        return Res.ok(o);
    }

    // ---------------------------------------------------------------------------------------
    // Fulfillments

    private Res updateDelivery(Req r) {
        UserRec me = v2User(r);
        FulfillmentRec f = null;
        for (FulfillmentRec x : fulfillments.values()) {
            if (String.valueOf(x.id).equals(r.arg(0))) f = x;
        }
        if (f == null) throw new ApiError(404, "Unknown delivery");
        if (me.id != f.claimerId && me.id != f.giverId) throw new ApiError(403, "Not your delivery");
        String state = str(obj(r.json(), "delivery"), "state");
        if (!OPEN_STATES.contains(f.state)) throw new ApiError(409, "This delivery is already " + f.state);
        if ("delivered".equals(state)) {
            if (me.id != f.claimerId) throw new ApiError(403, "Only the receiver can mark the delivery received");
            deliver(f);
        } else if ("failed".equals(state)) {
            cancel(f);
        } else if ("shipped".equals(state)) {
            if (me.id != f.giverId || !"shipping_paid".equals(f.state)) throw new ApiError(409, "Cannot mark this delivery shipped");
            f.state = "shipped";
        } else {
            throw new ApiError(422, "Unknown delivery state: " + state);
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("state", f.state);
        return Res.ok(wrap("delivery", o));
    }

    /** Items go into the claimer's use, the giver is credited and matching wishes are granted. */
    private void deliver(FulfillmentRec f) {
        UserRec giver = users.get(f.giverId);
        UserRec claimer = users.get(f.claimerId);
        String levelBefore = level(giver);
        f.state = "delivered";
        f.deliveredAt = now();
        int credit = 0;
        for (String uid : f.itemUids) {
            PostingRec p = postings.get(uid);
            p.state = "in-use";
            credit += p.current().yrdPrice;
            for (WishRec w : wishes.values()) {
                if (w.ownerId == claimer.id && w.grantedPostingUid == null && wishMatches(w.attributes, p)) {
                    w.grantedPostingUid = p.uid;
                    w.grantedAt = now();
                    break;
                }
            }
        }
        if (!f.giverCredited) {
            giver.yrd += credit;
            f.giverCredited = true;
        }
        if (!levelBefore.equals(level(giver))) giver.lastLevelUpAt = now();
    }

    /** Items go back on offer, the buyer gets credits, shipping credit and card charge back. */
    private void cancel(FulfillmentRec f) {
        UserRec claimer = users.get(f.claimerId);
        f.state = "failed";
        for (String uid : f.itemUids) {
            PostingRec p = postings.get(uid);
            p.state = "available";
            p.current().claimerId = null;
        }
        claimer.yrd += f.yrdUsed;
        claimer.shippingCredits += f.shippingCreditsUsed;
        claimer.serviceCredits += f.serviceCreditsUsed;
        for (ChargeRec c : charges) {
            if (c.id.equals(f.chargeId)) c.refunded = true;
        }
    }

    private Res fulfillmentPrompt(Req r) {
        UserRec me = v3User(r);
        FulfillmentRec f = fulfillments.get(r.arg(0));
        if (f == null) throw new ApiError(404, "Unknown delivery");
        if (f.claimerId != me.id) throw new ApiError(403, "Not your delivery");
        JsonObject body = obj(r.json(), "fulfillment");
        if (bool(body, "feedbackPromptSeen", false) || bool(body, "feedback_prompt_seen", false)) f.feedbackPromptSeen = true;
        if (bool(body, "feedbackPromptSkipped", false) || bool(body, "feedback_prompt_skipped", false)) f.feedbackPromptSkipped = true;
        JsonObject o = new JsonObject();
        o.addProperty("deliveryUid", f.uid);
        return Res.ok(o);
    }

    private Res fulfillmentList(Req r) {
        UserRec me = ownerV3(r, r.intArg(0));
        String kind = r.arg(1);
        JsonArray out = new JsonArray();
        List<FulfillmentRec> all = new ArrayList<>(fulfillments.values());
        Collections.reverse(all);
        for (FulfillmentRec f : all) {
            boolean open = OPEN_STATES.contains(f.state), delivered = "delivered".equals(f.state);
            boolean in;
            if ("receiving".equals(kind)) in = f.claimerId == me.id && open;
            else if ("received".equals(kind)) in = f.claimerId == me.id && delivered;
            else if ("sending".equals(kind)) in = f.giverId == me.id && open;
            else if ("sent".equals(kind)) in = f.giverId == me.id && delivered;
            else if ("feedback-pending".equals(kind)) {
                in = f.claimerId == me.id && delivered && !f.feedbackCreated && !f.feedbackPromptSeen && !f.feedbackPromptSkipped;
            } else throw new ApiError(404, "Unknown list: " + kind);
            if (in) out.add(fulfillmentJson(f));
        }
        return Res.ok(wrap("fulfillments", out));
    }

    private JsonObject fulfillmentJson(FulfillmentRec f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("uid", f.uid);
        o.addProperty("displayLocation", orEmpty(f.displayLocation));
        o.addProperty("canCreateFeedback", String.valueOf("delivered".equals(f.state) && !f.feedbackCreated));
        JsonObject legacy = new JsonObject();
        legacy.addProperty("deliveryState", f.state);
        legacy.add("giver", userJson(users.get(f.giverId), false));
        legacy.add("claimer", userJson(users.get(f.claimerId), false));
        o.add("legacy", legacy);
        JsonObject web = new JsonObject();
        if ("shipment".equals(f.method)) {
            web.addProperty("shippingUrl", ROOT + "/pages/shipping-label/" + f.uid);
            web.addProperty("trackingUrl", ROOT + "/pages/track/" + f.uid);
        }
        web.addProperty("feedbackUrl", ROOT + "/pages/feedback/" + f.uid);
        o.add("resources", wrap("web", web));
        o.addProperty("itemCount", f.itemUids.size());
        JsonArray items = new JsonArray();
        for (String uid : f.itemUids) items.add(postingJson(postings.get(uid)));
        o.add("items", items);
        o.addProperty("fulfillmentMethod", f.method);
        o.addProperty("createdAt", f.createdAt);
        return o;
    }

    // ---------------------------------------------------------------------------------------
    // Motivations and feedback

    private FulfillmentRec claimedDelivery(UserRec me, String uid) {
        FulfillmentRec f = uid == null ? null : fulfillments.get(uid);
        if (f == null) throw new ApiError(404, "Unknown delivery");
        if (f.claimerId != me.id) throw new ApiError(403, "Not your delivery");
        return f;
    }

    private Res createMotivation(Req r) {
        UserRec me = v3User(r);
        JsonObject body = obj(r.json(), "motivation");
        FulfillmentRec f = claimedDelivery(me, firstStr(body, "deliveryUid", "delivery_uid"));
        MotivationRec m = new MotivationRec();
        m.uid = "mot_" + nextSeq++;
        m.deliveryUid = f.uid;
        m.fromId = me.id;
        m.toId = f.giverId;
        m.tag = orEmpty(str(body, "tag"));
        m.emoji = orEmpty(str(body, "emoji"));
        m.message = orEmpty(str(body, "message")).trim();
        if (m.tag.contains("custom") && m.message.isEmpty()) throw new ApiError(422, "Please write a message");
        m.createdAt = now();
        motivations.put(m.uid, m);
        return Res.ok(wrap("motivation", motivationJson(m)));
    }

    private Res unseenMotivations(Req r) {
        UserRec me = v3User(r);
        JsonArray out = new JsonArray();
        for (MotivationRec m : motivations.values()) {
            if (m.toId == me.id && !m.accepted && !m.skipped) out.add(motivationJson(m));
        }
        return Res.ok(wrap("motivations", out));
    }

    private Res motivationSeen(Req r) {
        UserRec me = v3User(r);
        MotivationRec m = motivations.get(r.arg(0));
        if (m == null) throw new ApiError(404, "Unknown motivation");
        if (m.toId != me.id) throw new ApiError(403, "Not your motivation");
        JsonObject body = obj(r.json(), "motivation");
        m.accepted = bool(body, "accepted", m.accepted);
        m.skipped = bool(body, "skipped", m.skipped);
        return Res.ok(wrap("motivation", motivationJson(m)));
    }

    private JsonObject motivationJson(MotivationRec m) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", m.uid);
        o.addProperty("deliveryUid", m.deliveryUid);
        o.addProperty("tag", m.tag);
        o.addProperty("emoji", m.emoji);
        o.addProperty("message", m.message);
        o.addProperty("accepted", m.accepted);
        o.addProperty("skipped", m.skipped);
        JsonObject delivery = new JsonObject();
        delivery.addProperty("displayTitle", deliveryTitle(fulfillments.get(m.deliveryUid)));
        delivery.add("claimer", personJson(users.get(m.fromId)));
        o.add("delivery", delivery);
        return o;
    }

    private String deliveryTitle(FulfillmentRec f) {
        String title = orEmpty(postings.get(f.itemUids.get(0)).title);
        int more = f.itemUids.size() - 1;
        return more > 0 ? title + " and " + more + " more" : title;
    }

    private Res createFeedback(Req r) {
        UserRec me = v3User(r);
        JsonObject body = obj(r.json(), "feedback");
        FulfillmentRec f = claimedDelivery(me, firstStr(body, "deliveryUid", "delivery_uid"));
        if (!"delivered".equals(f.state)) throw new ApiError(409, "Feedback can be left once the item is received");
        if (f.feedbackCreated) throw new ApiError(409, "You already left feedback for this delivery");
        FeedbackRec fb = new FeedbackRec();
        fb.uid = "fb_" + nextSeq++;
        fb.deliveryUid = f.uid;
        fb.fromId = me.id;
        fb.toId = f.giverId;
        fb.tag = orEmpty(str(body, "tag"));
        fb.emoji = orEmpty(str(body, "emoji"));
        fb.message = orEmpty(str(body, "message")).trim();
        if (fb.tag.contains("custom") && fb.message.isEmpty()) throw new ApiError(422, "Please write a message");
        fb.isPositive = bool(body, "isPositive", bool(body, "is_positive", true));
        fb.createdAt = now();
        feedback.put(fb.uid, fb);
        f.feedbackCreated = true;
        JsonObject o = new JsonObject();
        JsonArray results = new JsonArray();
        results.add(reviewJson(fb));
        o.add("results", results);
        o.add("data", data(me));
        return Res.ok(o);
    }

    private Res receivedFeedback(Req r) {
        UserRec me = v3Caller(r);
        UserRec u = user(r.intArg(0));
        JsonArray out = new JsonArray();
        for (FeedbackRec fb : feedbackTo(u.id)) out.add(feedbackJson(fb, me));
        return Res.ok(wrap("feedback", out));
    }

    private Res unseenFeedback(Req r) {
        UserRec me = v3User(r);
        JsonArray out = new JsonArray();
        for (FeedbackRec fb : feedbackTo(me.id)) {
            if (!fb.seen) out.add(feedbackJson(fb, me));
        }
        return Res.ok(wrap("feedback", out));
    }

    private Res feedbackSeen(Req r) {
        UserRec me = v3User(r);
        FeedbackRec fb = feedback.get(r.arg(0));
        if (fb == null) throw new ApiError(404, "Unknown feedback");
        if (fb.toId != me.id) throw new ApiError(403, "Not your feedback");
        JsonObject body = obj(r.json(), "feedback");
        if (bool(body, "seen", false)) fb.seen = true;
        fb.skipped = bool(body, "isSkipped", fb.skipped);
        String response = str(body, "response");
        if (!isBlank(response)) {
            if (!isBlank(fb.response)) throw new ApiError(409, "You already replied to this feedback");
            fb.response = response.trim();
            fb.respondedAt = now();
        }
        return Res.ok(wrap("feedback", feedbackJson(fb, me)));
    }

    private JsonObject feedbackJson(FeedbackRec fb, UserRec viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", fb.uid);
        o.addProperty("deliveryUid", fb.deliveryUid);
        o.addProperty("tag", fb.tag);
        o.addProperty("emoji", fb.emoji);
        o.addProperty("message", fb.message);
        o.addProperty("isPositive", fb.isPositive);
        o.addProperty("createdAt", fb.createdAt);
        if (!isBlank(fb.response)) {
            o.addProperty("response", fb.response);
            o.addProperty("respondedAt", fb.respondedAt);
        }
        o.addProperty("canRespond", viewer != null && viewer.id == fb.toId && isBlank(fb.response));
        o.addProperty("seen", fb.seen);
        o.add("claimer", personJson(users.get(fb.fromId)));
        o.add("giver", personJson(users.get(fb.toId)));
        JsonArray merchandise = new JsonArray();
        for (String uid : fulfillments.get(fb.deliveryUid).itemUids) {
            PostingRec p = postings.get(uid);
            JsonObject m = new JsonObject();
            m.addProperty("uid", p.uid);
            m.addProperty("detailUrl", ROOT + "/v3/merchandise/" + p.uid + ".json");
            JsonObject props = new JsonObject();
            props.addProperty("title", orEmpty(p.title));
            m.add("properties", props);
            merchandise.add(m);
        }
        o.add("merchandise", merchandise);
        return o;
    }

    private List<FeedbackRec> feedbackTo(int id) {
        List<FeedbackRec> out = new ArrayList<>();
        for (FeedbackRec fb : feedback.values()) {
            if (fb.toId == id) out.add(fb);
        }
        Collections.reverse(out);
        return out;
    }

    private static String feedbackText(FeedbackRec fb) {
        return fb.tag.contains("custom") ? fb.message : (fb.emoji + " " + fb.message).trim();
    }

    // ---------------------------------------------------------------------------------------
    // Wishes

    private Res createWish(Req r) {
        UserRec me = v3User(r);
        JsonArray attrs = arr(obj(r.json(), "wish"), "attributes");
        boolean anySelected = false;
        for (JsonElement e : attrs) {
            JsonObject a = e.isJsonObject() ? e.getAsJsonObject() : null;
            if (a == null || str(a, "type") == null || str(a, "value") == null || str(a, "displayValue") == null) {
                throw new ApiError(422, "Each wish attribute needs a type, value and displayValue");
            }
            anySelected |= bool(a, "selected", false);
        }
        if (!anySelected) throw new ApiError(422, "Please select at least one thing to wish for");
        WishRec w = new WishRec();
        w.uid = "w_" + nextSeq++;
        w.ownerId = me.id;
        w.attributes = attrs;
        w.createdAt = now();
        wishes.put(w.uid, w);
        return Res.ok(wrap("wish", wishJson(w, null)));
    }

    private Res deleteWish(Req r) {
        UserRec me = v3User(r);
        WishRec w = wishes.get(r.arg(0));
        if (w == null) throw new ApiError(404, "Unknown wish");
        if (w.ownerId != me.id) throw new ApiError(403, "Not your wish");
        wishes.remove(w.uid);
        return Res.ok(new JsonObject());
    }

    private Res wishList(Req r, boolean granted) {
        UserRec me = ownerV3(r, r.intArg(0));
        List<WishRec> list = new ArrayList<>();
        for (WishRec w : wishes.values()) {
            if (w.ownerId == me.id && (w.grantedPostingUid != null) == granted) list.add(w);
        }
        Collections.reverse(list);
        int start = Math.max(0, ApiServer.parseIntOr(r.q("after"), 0));
        int end = Math.min(list.size(), start + PAGE_SIZE);
        JsonArray out = new JsonArray();
        for (WishRec w : list.subList(Math.min(start, end), end)) out.add(wishJson(w, null));
        Res res = Res.ok(wrap("wishes", out));
        if (end < list.size()) res.header("X-Page-After", String.valueOf(end));
        return res;
    }

    /** The caller's wishes with available items that match them and were not suggested before. */
    private Res wishSuggestions(Req r) {
        UserRec me = ownerV3(r, r.intArg(0));
        List<WishRec> list = new ArrayList<>(wishes.values());
        Collections.reverse(list);
        JsonArray out = new JsonArray();
        for (WishRec w : list) {
            if (w.ownerId != me.id || w.grantedPostingUid != null) continue;
            List<PostingRec> found = new ArrayList<>();
            for (PostingRec p : sorted(postings.values())) {
                if ("available".equals(p.state) && p.current().giverId != me.id
                        && !w.shownPostingUids.contains(p.uid) && wishMatches(w.attributes, p) && found.size() < 5) {
                    found.add(p);
                }
            }
            if (found.isEmpty()) continue;
            for (PostingRec p : found) w.shownPostingUids.add(p.uid);
            out.add(wishJson(w, found));
        }
        JsonObject o = wrap("wishes", out);
        o.add("data", data(me));
        return Res.ok(o);
    }

    /** Query "wish[attributes][][displayValue]=..&..[selected]=1&..[type]=..&..[value]=..&..[visible]=1", repeated. */
    private Res wishEstimate(Req r) {
        v3Caller(r);
        JsonArray attrs = new JsonArray();
        JsonObject current = null;
        for (String[] kv : r.query) {
            Matcher m = Pattern.compile("wish\\[attributes\\]\\[\\]\\[(\\w+)\\]").matcher(kv[0]);
            if (!m.matches()) continue;
            String key = m.group(1);
            if ("displayValue".equals(key) || current == null || current.has(key)) {
                current = new JsonObject();
                attrs.add(current);
            }
            if ("selected".equals(key) || "visible".equals(key)) {
                current.addProperty(key, "1".equals(kv[1]) || "true".equals(kv[1]));
            } else {
                current.addProperty(key, kv[1]);
            }
        }
        int available = 0, listed = 0;
        for (PostingRec p : postings.values()) {
            if ("exiled".equals(p.state) || !wishMatches(attrs, p)) continue;
            listed++;
            if ("available".equals(p.state)) available++;
        }
        String estimate;
        if (available > 0) estimate = "less than a day";
        else if (listed == 0) estimate = "more than a month";
        else {
            int days = Math.max(1, Math.round(30f / listed));
            estimate = days == 1 ? "about a day" : "about " + days + " days";
        }
        JsonObject o = new JsonObject();
        o.addProperty("estimate", estimate);
        return Res.ok(o);
    }

    private JsonObject wishJson(WishRec w, List<PostingRec> suggested) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", w.uid);
        o.add("attributes", w.attributes);
        JsonArray display = new JsonArray();
        for (JsonElement e : w.attributes) {
            if (bool(e.getAsJsonObject(), "selected", false)) display.add(str(e.getAsJsonObject(), "displayValue"));
        }
        o.add("displayValues", display);
        o.addProperty("createdAt", w.createdAt);
        if (w.grantedPostingUid != null) o.add("claimedMerchandise", postingJson(postings.get(w.grantedPostingUid)));
        if (suggested != null) {
            JsonArray items = new JsonArray();
            for (PostingRec p : suggested) items.add(postingJson(p));
            o.add("suggestedMerchandise", items);
        }
        return o;
    }

    /** True when every selected attribute holds for the posting (and at least one is selected). */
    private boolean wishMatches(JsonArray attrs, PostingRec p) {
        boolean any = false;
        for (JsonElement e : attrs) {
            JsonObject a = e.getAsJsonObject();
            if (!bool(a, "selected", false)) continue;
            any = true;
            String type = orEmpty(str(a, "type")), value = orEmpty(str(a, "value"));
            boolean ok;
            if ("brand".equals(type)) ok = value.equalsIgnoreCase(orEmpty(p.brand)) || slug(value).equals(slug(orEmpty(p.brand)));
            else if ("department".equals(type) || "subdepartment".equals(type)) ok = value.equals(p.department) || value.equals(p.subdepartment);
            else if ("condition".equals(type)) ok = value.equals(p.condition);
            else if ("size".equals(type)) ok = value.equals(p.sizeType + ":" + p.structuredSize) || value.equals(p.structuredSize);
            else ok = textMatches(p, value);
            if (!ok) return false;
        }
        return any;
    }

    /** Attributes describing a posting, for "wish for this" (posting.itemWish). */
    private JsonArray postingAttributes(PostingRec p) {
        JsonArray out = new JsonArray();
        if (!isBlank(p.title)) out.add(attribute("keyword", p.title.toLowerCase(Locale.US), p.title, true));
        if (!isBlank(p.brand)) out.add(attribute("brand", p.brand, p.brand, true));
        if (p.subdepartment != null && findDepartment(p.subdepartment) != null) {
            out.add(attribute("subdepartment", p.subdepartment, str(findDepartment(p.subdepartment), "display"), false));
        }
        if (!isBlank(p.structuredSize) && p.sizeType != null) {
            out.add(attribute("size", p.sizeType + ":" + p.structuredSize, p.structuredSize, false));
        }
        if (p.condition != null) out.add(attribute("condition", p.condition, p.condition.replace('_', ' '), false));
        return out;
    }

    private static JsonObject attribute(String type, String value, String display, boolean selected) {
        JsonObject a = new JsonObject();
        a.addProperty("displayValue", display);
        a.addProperty("selected", selected);
        a.addProperty("type", type);
        a.addProperty("value", value);
        a.addProperty("visible", true);
        return a;
    }

    // ---------------------------------------------------------------------------------------
    // Streams

    /** Every stream path the server hands out lives under /v3/inventory. */
    private Res stream(Req r) {
        UserRec me = v3Caller(r);
        List<String> s = r.segs.subList(2, r.segs.size());
        List<PostingRec> items = new ArrayList<>();
        JsonObject extra = new JsonObject();
        String kind = s.isEmpty() ? "" : s.get(0);
        if ("stream".equals(kind) && s.size() == 3 && "everything".equals(s.get(2))) {
            String state = s.get(1);
            Filter filter = Filter.fromQuery(r);
            for (PostingRec p : sorted(postings.values())) {
                if (state.equals(p.state) && (!"in-use".equals(state) || wasListed(p)) && filter.matches(this, p)) items.add(p);
            }
            JsonArray wishAttrs = filter.wishAttributes(this);
            if (wishAttrs.size() > 0) {
                extra.add("searchWish", wrap("attributes", wishAttrs));
                JsonObject experiments = new JsonObject();
                experiments.addProperty("requestDeliveryEstimate", true);
                extra.add("experiments", experiments);
            }
        } else if ("stream".equals(kind) && s.size() == 3 && "recently-given.json".equals(s.get(2))) {
            for (PostingRec p : sorted(postings.values())) {
                if ("in-use".equals(p.state) && p.current().claimerId != null) items.add(p);
            }
        } else if ("feed".equals(kind) && s.size() == 5 && "user".equals(s.get(1)) && "by-user-id".equals(s.get(2))) {
            userFeed(user(ApiServer.parseIntOr(s.get(3), -1)), s.get(4), me, items);
        } else if ("feed".equals(kind) && s.size() == 4 && "item".equals(s.get(1)) && "similar".equals(s.get(2))) {
            PostingRec base = posting(s.get(3));
            for (PostingRec p : sorted(postings.values())) {
                if ("available".equals(p.state) && !p.uid.equals(base.uid) && base.subdepartment != null
                        && (base.subdepartment.equals(p.subdepartment) || (base.brand != null && base.brand.equals(p.brand)))) {
                    items.add(p);
                }
            }
        } else if ("feed".equals(kind) && s.size() == 6 && "bundlable".equals(s.get(2))) {
            int giverId = ApiServer.parseIntOr(s.get(4), -1);
            for (PostingRec p : sorted(postings.values())) {
                if ("available".equals(p.state) && p.current().giverId == giverId
                        && p.current().fulfillmentOptions.contains("shipment")) items.add(p);
            }
        } else if ("feed".equals(kind) && s.size() == 2 && "just-in".equals(s.get(1))) {
            for (PostingRec p : sorted(postings.values())) {
                if ("available".equals(p.state)) items.add(p);
            }
        } else if ("feed".equals(kind) && s.size() == 3 && "collection".equals(s.get(1))) {
            JsonObject collection = null;
            for (JsonElement e : arr(seed, "collections")) {
                if (s.get(2).equals(str(e.getAsJsonObject(), "collection_id"))) collection = e.getAsJsonObject();
            }
            if (collection == null) throw new ApiError(404, "Unknown collection");
            Filter filter = Filter.fromSpec(obj(collection, "match"));
            for (PostingRec p : sorted(postings.values())) {
                if ("available".equals(p.state) && filter.matches(this, p)) items.add(p);
            }
        } else if ("feed".equals(kind) && s.size() == 3 && "department".equals(s.get(1))) {
            for (PostingRec p : sorted(postings.values())) {
                if ("available".equals(p.state) && (s.get(2).equals(p.department) || s.get(2).equals(p.subdepartment))) items.add(p);
            }
        } else if ("feed".equals(kind) && s.size() == 3 && "brand".equals(s.get(1))) {
            for (PostingRec p : sorted(postings.values())) {
                if ("available".equals(p.state) && p.brand != null && slug(p.brand).equals(s.get(2))) items.add(p);
            }
        } else {
            throw new ApiError(404, "Unknown stream: " + r.path);
        }
        return streamPage(r, items, extra);
    }

    private void userFeed(UserRec u, String kind, UserRec me, List<PostingRec> items) {
        if ("likes".equals(kind)) {
            for (String uid : u.likes) {
                PostingRec p = postings.get(uid);
                if (p != null && !"exiled".equals(p.state)) items.add(p);
            }
            return;
        }
        if ("wish-suggestions".equals(kind)) {
            if (me == null || me.id != u.id) throw new ApiError(403, "Not allowed");
            for (PostingRec p : sorted(postings.values())) {
                if (!"available".equals(p.state) || p.current().giverId == u.id) continue;
                for (WishRec w : wishes.values()) {
                    if (w.ownerId == u.id && w.grantedPostingUid == null && wishMatches(w.attributes, p)) {
                        items.add(p);
                        break;
                    }
                }
            }
            return;
        }
        for (PostingRec p : sorted(postings.values())) {
            TravelRec t = p.current();
            boolean in;
            if ("available".equals(kind)) in = "available".equals(p.state) && t.giverId == u.id;
            else if ("in-use".equals(kind)) in = "in-use".equals(p.state) && (t.claimerId != null ? t.claimerId : t.giverId) == u.id;
            else if ("gives".equals(kind)) {
                in = false;
                for (TravelRec x : p.travels) {
                    if (x.giverId == u.id && x.claimerId != null) in = true;
                }
            } else throw new ApiError(404, "Unknown feed: " + kind);
            if (in) items.add(p);
        }
    }

    /**
     * A page of 20 from "after" (an offset); X-Page-After is the next offset, so at the end it
     * repeats the offset asked for, which the app takes as the last page (Stream.setPagingValue).
     */
    private Res streamPage(Req r, List<PostingRec> items, JsonObject extra) {
        int start = Math.max(0, ApiServer.parseIntOr(r.q("after"), 0));
        int end = Math.min(items.size(), start + pageSize);
        JsonArray page = new JsonArray();
        for (PostingRec p : items.subList(Math.min(start, end), end)) page.add(postingJson(p));
        JsonObject o = wrap("merchandise", page);
        for (Map.Entry<String, JsonElement> e : extra.entrySet()) o.add(e.getKey(), e.getValue());
        return Res.ok(o)
                .header("X-Page-After", String.valueOf(end))
                .header("X-Page-Offset", String.valueOf(end));
    }

    /** Newest listing first. */
    private static List<PostingRec> sorted(java.util.Collection<PostingRec> all) {
        List<PostingRec> list = new ArrayList<>(all);
        Collections.sort(list, new Comparator<PostingRec>() {
            @Override
            public int compare(PostingRec a, PostingRec b) {
                long ta = Math.max(a.current().upAt, a.createdAt), tb = Math.max(b.current().upAt, b.createdAt);
                return ta != tb ? Long.compare(tb, ta) : b.uid.compareTo(a.uid);
            }
        });
        return list;
    }

    private static boolean wasListed(PostingRec p) {
        for (TravelRec t : p.travels) {
            if (t.upAt > 0) return true;
        }
        return false;
    }

    boolean textMatches(PostingRec p, String q) {
        String hay = (orEmpty(p.title) + " " + orEmpty(p.description) + " " + orEmpty(p.brand)).toLowerCase(Locale.US);
        for (String word : q.toLowerCase(Locale.US).split("\\s+")) {
            if (!word.isEmpty() && !hay.contains(word)) return false;
        }
        return true;
    }

    /** Search filters (FilterableStream's query) or a collection's "match" rule from the seed. */
    static final class Filter {
        String q, brand, condition, department, subdepartment;
        int minPrice = 0, maxPrice = Integer.MAX_VALUE;
        List<String> sizes = new ArrayList<>();

        static Filter fromQuery(Req r) {
            Filter f = new Filter();
            f.q = blankToNull(r.q("q"));
            f.brand = blankToNull(r.q("brand"));
            f.condition = blankToNull(r.q("condition"));
            f.department = blankToNull(r.q("department"));
            f.subdepartment = blankToNull(r.q("subdepartment"));
            String price = r.q("yrdprice");
            if (price != null && price.contains("..")) {
                f.minPrice = ApiServer.parseIntOr(price.substring(0, price.indexOf("..")), 0);
                f.maxPrice = ApiServer.parseIntOr(price.substring(price.indexOf("..") + 2), Integer.MAX_VALUE);
            }
            for (String size : r.qAll("size[]")) {
                if (!isBlank(size)) f.sizes.add(size);
            }
            return f;
        }

        static Filter fromSpec(JsonObject m) {
            Filter f = new Filter();
            f.q = str(m, "q");
            f.brand = str(m, "brand");
            f.condition = str(m, "condition");
            f.department = str(m, "department");
            f.subdepartment = str(m, "subdepartment");
            f.minPrice = integer(m, "minPrice", 0);
            f.maxPrice = integer(m, "maxPrice", Integer.MAX_VALUE);
            return f;
        }

        boolean matches(Backend b, PostingRec p) {
            int price = p.current().yrdPrice;
            if (q != null && !b.textMatches(p, q)) return false;
            if (brand != null && !brand.equalsIgnoreCase(orEmpty(p.brand))) return false;
            if (condition != null && !condition.equals(p.condition)) return false;
            if (department != null && !department.equals(p.department) && !department.equals(p.subdepartment)) return false;
            if (subdepartment != null && !subdepartment.equals(p.subdepartment)) return false;
            if (price < minPrice || price > maxPrice) return false;
            return sizes.isEmpty() || sizes.contains(p.sizeType + ":" + p.structuredSize);
        }

        /** The search as wish attributes (the stream's "searchWish"). */
        JsonArray wishAttributes(Backend b) {
            JsonArray out = new JsonArray();
            if (q != null) out.add(attribute("keyword", q.toLowerCase(Locale.US), q, true));
            if (brand != null) out.add(attribute("brand", brand, brand, true));
            String tag = subdepartment != null ? subdepartment : department;
            if (tag != null && b.findDepartment(tag) != null) {
                out.add(attribute(subdepartment != null ? "subdepartment" : "department", tag, str(b.findDepartment(tag), "display"), true));
            }
            if (condition != null) out.add(attribute("condition", condition, condition.replace('_', ' '), true));
            for (String size : sizes) out.add(attribute("size", size, size.substring(size.indexOf(':') + 1), true));
            return out;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Typeahead service: suggestions from titles, brands and categories of what is on offer

    private Res typeahead(Req r) {
        String q = orEmpty(r.q("q")).trim().toLowerCase(Locale.US);
        JsonArray out = new JsonArray();
        if (q.isEmpty()) return Res.ok(out);
        Set<String> candidates = new LinkedHashSet<>();
        for (PostingRec p : postings.values()) {
            if (!"available".equals(p.state)) continue;
            if (p.title != null) candidates.add(p.title.toLowerCase(Locale.US));
            if (p.brand != null) candidates.add(p.brand.toLowerCase(Locale.US));
        }
        for (JsonElement brand : allBrands()) {
            candidates.add(brand.getAsString().toLowerCase(Locale.US));
        }
        for (JsonElement e : arr(seed, "store")) {
            for (JsonElement s : arr(e.getAsJsonObject(), "subdepartments")) {
                candidates.add(str(s.getAsJsonObject(), "display").toLowerCase(Locale.US));
            }
        }
        final Map<String, Integer> scores = new HashMap<>();
        for (String c : candidates) {
            boolean prefix = c.startsWith(q) || c.contains(" " + q);
            if (!prefix && !c.contains(q)) continue;
            int hits = 0;
            for (PostingRec p : postings.values()) {
                if ("available".equals(p.state) && textMatches(p, c)) hits++;
            }
            scores.put(c, hits * 10 + (prefix ? 5 : 1));
        }
        List<String> ordered = new ArrayList<>(scores.keySet());
        Collections.sort(ordered, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int d = scores.get(b) - scores.get(a);
                return d != 0 ? d : a.compareTo(b);
            }
        });
        for (String c : ordered.subList(0, Math.min(10, ordered.size()))) {
            JsonObject s = new JsonObject();
            s.addProperty("text", c);
            s.addProperty("score", scores.get(c));
            out.add(s);
        }
        return Res.ok(out);
    }

    private JsonArray allBrands() {
        JsonArray all = new JsonArray();
        for (Map.Entry<String, JsonElement> e : obj(seed, "brands").entrySet()) all.addAll(e.getValue().getAsJsonArray());
        return all;
    }

    // ---------------------------------------------------------------------------------------
    // Web pages (support, terms, e-mail settings, shipping labels, tracking, shares, referrals)

    private Res page(Req r) {
        List<String> s = r.segs;
        String name = s.size() > 1 ? s.get(1) : "";
        if ("r".equals(s.get(0))) {
            UserRec u = user(ApiServer.parseIntOr(name, -1));
            return html(200, "Join " + u.firstName, "<p>" + esc(u.privacyName()) + " invites you to give and get things.</p>");
        }
        if ("p".equals(s.get(0))) {
            PostingRec p = posting(name);
            String img = p.photos.isEmpty() ? "" : "<img src=\"" + esc(p.photos.get(0)) + "\" width=\"240\">";
            return html(200, orEmpty(p.title), img + "<p>" + esc(orEmpty(p.description)) + "</p>");
        }
        if ("support".equals(name)) {
            return html(200, "Support", "<p>Questions about an item or a delivery? Write to support and we will help.</p>");
        }
        if ("tos".equals(name)) {
            return html(200, "Terms of Service", "<p>Give things you no longer use, get things you need, and be kind.</p>");
        }
        if ("account_email".equals(name) || ("account".equals(name) && s.size() == 3 && "email".equals(s.get(2)))) {
            String token = r.q("token");
            SessionRec session = token == null ? null : sessionByToken(token, true);
            if (session == null) return html(401, "E-mail settings", "<p>Please sign in again.</p>");
            UserRec u = users.get(session.userId);
            return html(200, "E-mail settings", "<p>E-mail for " + esc(u.fullName()) + ": " + esc(orEmpty(u.email)) + "</p>");
        }
        FulfillmentRec f = s.size() > 2 ? fulfillments.get(s.get(2)) : null;
        if (f == null) throw new ApiError(404, "Not found");
        if ("shipping-label".equals(name)) {
            SessionRec session = r.q("token") == null ? null : sessionByToken(r.q("token"), true);
            if (session == null || session.userId != f.giverId) return html(403, "Shipping label", "<p>Only the giver can print this label.</p>");
            if ("shipping_paid".equals(f.state)) f.state = "shipped";
            UserRec giver = users.get(f.giverId);
            JsonObject a = f.address;
            return html(200, "Shipping label " + f.uid,
                    "<p>From: " + esc(giver.fullName()) + ", " + esc(giver.displayLocation) + "</p><p>To: "
                            + esc(orEmpty(str(a, "name"))) + "<br>" + esc(orEmpty(str(a, "street1"))) + " " + esc(orEmpty(str(a, "street2")))
                            + "<br>" + esc(orEmpty(str(a, "city"))) + ", " + esc(orEmpty(str(a, "state"))) + " " + esc(orEmpty(str(a, "zip")))
                            + "</p><p>" + esc(deliveryTitle(f)) + "</p>");
        }
        if ("track".equals(name)) {
            return html(200, "Tracking " + f.uid, "<p>" + esc(deliveryTitle(f)) + ": " + esc(f.state.replace('_', ' ')) + "</p>");
        }
        if ("feedback".equals(name)) {
            return html(200, "Feedback", "<p>Tell " + esc(users.get(f.giverId).privacyName()) + " how you like "
                    + esc(deliveryTitle(f)) + " in the app.</p>");
        }
        throw new ApiError(404, "Not found");
    }

    private static Res html(int status, String title, String body) {
        return Res.html(status, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------------------------------
    // Lookups and JSON helpers

    private UserRec user(int id) {
        UserRec u = users.get(id);
        if (u == null) throw new ApiError(404, "Unknown user");
        return u;
    }

    private UserRec userByEmail(String email) {
        if (email == null) return null;
        for (UserRec u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private PostingRec posting(String uid) {
        PostingRec p = uid == null ? null : postings.get(uid);
        if (p == null) throw new ApiError(404, "Unknown item");
        return p;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return ApiServer.toHex(b);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static String slug(String s) {
        return s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static boolean contains(String hay, String needle) {
        return hay != null && hay.toLowerCase(Locale.US).contains(needle);
    }

    static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static void put(JsonObject o, String key, String value) {
        if (value != null) o.addProperty(key, value);
    }

    private static JsonArray toArray(java.util.Collection<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) {
            if (e.isJsonPrimitive()) out.add(e.getAsString());
        }
        return out;
    }

    static String str(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static String firstStr(JsonObject o, String... keys) {
        for (String k : keys) {
            if (str(o, k) != null) return str(o, k);
        }
        return null;
    }

    static int integer(JsonObject o, String key, int fallback) {
        String s = str(o, key);
        if (s == null) return fallback;
        try {
            return (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean bool(JsonObject o, String key, boolean fallback) {
        String s = str(o, key);
        return s == null ? fallback : "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String blankToNull(String s) {
        return isBlank(s) ? null : s.trim();
    }

    static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String orDefault(String s, String fallback) {
        return isBlank(s) ? fallback : s;
    }

    private static String trimmed(String... values) {
        for (String v : values) {
            if (!isBlank(v)) return v.trim();
        }
        return null;
    }
}
