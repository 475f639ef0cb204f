/*
 * Stand-in for the app's own backend (not the real service). A small working server on the JDK's
 * HTTP server and Gson that keeps its state in memory: the app's API (v2/v3, see Backend), the
 * typeahead service, the image upload the app makes through Cloudinary's SDK, Stripe's token call
 * (a billing stand-in: it declines unless a test switches it to accept) and a few web pages.
 * Seed data comes from /stubserver/seed.json on the class path.
 *
 * Run: java -cp <classes>:stubs/api-server/resources:<gson.jar> com.fenreria.stubserver.ApiServer [port]
 */
package com.fenreria.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

public class ApiServer {

    static final String SEED_RESOURCE = "/stubserver/seed.json";
    static final int DEFAULT_PORT = 18089;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Backend backend;
    private final Map<String, Model.ImageRec> images = Collections.synchronizedMap(new HashMap<String, Model.ImageRec>());
    private final Map<String, byte[]> placeholders = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private final SecureRandom random = new SecureRandom();
    private volatile boolean stripeAccepts;
    private volatile CountDownLatch uploadsHeld = new CountDownLatch(0);
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private ApiServer(int port) throws IOException {
        backend = new Backend(loadSeed());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One request at a time, in the order they arrive.
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-api-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
    }

    /** Starts a server on the loopback interface; port 0 picks a free port. */
    public static ApiServer start(int port) {
        try {
            ApiServer s = new ApiServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stand-in API server on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Stripe stand-in: token requests are declined until a test switches this on. */
    public void setStripeAccepts(boolean accepts) {
        stripeAccepts = accepts;
    }

    /**
     * Image uploads wait until a test releases them, as on a slow connection. The server answers
     * one request at a time, so the others wait behind a held upload.
     */
    public void holdUploads(boolean hold) {
        if (hold) {
            uploadsHeld = new CountDownLatch(1);
        } else {
            uploadsHeld.countDown();
        }
    }

    /** Current credit (YRD) balance of the user with this email, or -1 if there is none. */
    public int userCredits(String email) {
        return backend.userCredits(email);
    }

    /** Id of the user with this email, or -1 if there is none. */
    public int userId(String email) {
        return backend.userIdByEmail(email);
    }

    /** State of a posting ("available", "in-use", "in-transit", "exiled"), or null if unknown. */
    public String postingState(String uid) {
        return backend.postingState(uid);
    }

    /** State of a fulfillment by its uid ("method_chosen", "shipping_paid", ...), or null. */
    public String fulfillmentState(String uid) {
        return backend.fulfillmentState(uid);
    }

    /** Uids of the fulfillments the user with this email gets, oldest first. */
    public List<String> deliveriesTo(String email) {
        return backend.deliveriesTo(email);
    }

    /** "tag|emoji|message" of each motivation sent for a delivery, oldest first. */
    public List<String> motivationsFor(String deliveryUid) {
        return backend.motivationsFor(deliveryUid);
    }

    /** Test seeding: a delivered pickup of these items (all from one giver) to this user; its uid. */
    public String deliveredFulfillment(String claimerEmail, String... itemUids) {
        return backend.deliveredFulfillment(claimerEmail, itemUids);
    }

    /** Test seeding: feedback the claimer of a fulfillment left for its giver; its uid. */
    public String leftFeedback(String deliveryUid, String tag, String emoji, String message, boolean positive) {
        return backend.leftFeedback(deliveryUid, tag, emoji, message, positive);
    }

    /** Test seeding: a motivation the claimer of a fulfillment sent its giver; its uid. */
    public String sentMotivation(String deliveryUid, String tag, String emoji, String message) {
        return backend.sentMotivation(deliveryUid, tag, emoji, message);
    }

    /** The feedback left for a delivery as "tag|emoji|message|+ or -" [+ "|seen"] [+ "|reply: text"], or null. */
    public String feedbackFor(String deliveryUid) {
        return backend.feedbackFor(deliveryUid);
    }

    /** A fulfillment's feedback prompt state: "seen", "skipped", "seen skipped" or "". */
    public String feedbackPrompt(String uid) {
        return backend.feedbackPrompt(uid);
    }

    /** A motivation's state: "accepted", "skipped" or "unseen". */
    public String motivationState(String uid) {
        return backend.motivationState(uid);
    }

    /** Push token the user's device (by the app's device id) registered, or null. */
    public String deviceToken(String email, String deviceId) {
        return backend.deviceToken(email, deviceId);
    }

    /** How many anonymous tokens the server has handed out. */
    public int anonymousTokens() {
        return backend.anonymousTokens();
    }

    /** How many session refreshes (GET /v2/sessions/{id}) succeeded. */
    public int sessionRefreshes() {
        return backend.sessionRefreshes();
    }

    /** The user's wishes, oldest first: selected display values joined by spaces, plus " -> itemUid" once granted. */
    public List<String> wishes(String email) {
        return backend.wishes(email);
    }

    /** Every request so far, as "METHOD /path?query" in the order received. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Fee quotes carry both fees unless a test switches them off, as a server short of one would. */
    public void setFeesQuoted(boolean quoted) {
        backend.setFeesQuoted(quoted);
    }

    /** Items per stream page (20 unless a test sets fewer to see paging). */
    public void setPageSize(int size) {
        backend.setPageSize(size);
    }

    /** Uids of the items the user with this email likes, newest like first. */
    public List<String> likes(String email) {
        return backend.likes(email);
    }

    /** Ids of the users the user with this email follows. */
    public List<Integer> following(String email) {
        return backend.following(email);
    }

    /** Reasons given in the flags on a posting, oldest first. */
    public List<String> flagReasons(String uid) {
        return backend.flagReasons(uid);
    }

    /** Test setting: the minimum app version the settings hand out (settings.version.min.version). */
    public void setMinVersion(String version) {
        backend.setMinVersion(version);
    }

    /** How many visits (POST /v3/visits) have been started. */
    public int visitsStarted() {
        return backend.visitsStarted();
    }

    /** Test seeding: links a Facebook user id to the user with this email, as a Facebook sign-up would. */
    public void linkFacebook(String email, String facebookId) {
        backend.linkFacebook(email, facebookId);
    }

    /** How many images have been uploaded to the Cloudinary route. */
    public int imagesUploaded() {
        return images.size();
    }

    /** Whether a password reset was requested for this email. */
    public boolean passwordResetRequested(String email) {
        return backend.passwordResetRequested(email);
    }

    /** The user's own profile as the server serves it (first_name, picture_url, display_location, ...), or null. */
    public JsonObject userProfile(String email) {
        return backend.userProfile(email);
    }

    /** The interest-survey choices the user sent, as "category:weight" in the order sent. */
    public List<String> categoryPreferences(String email) {
        return backend.categoryPreferences(email);
    }

    /** Test setting: the settings' promotional banner (image and the link it opens). */
    public void setPromotionalBanner(String imageUrl, String deepLinkPath) {
        backend.setPromotionalBanner(imageUrl, deepLinkPath);
    }

    /** Test setting: puts the user in a post-first cohort whose page (url) the settings name. */
    public void setPostFirstCohort(String email, String cohort, String url) {
        backend.setPostFirstCohort(email, cohort, url);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ApiServer s = start(port);
        System.out.println("Stand-in API server listening on http://"
                + s.server.getAddress().getAddress().getHostAddress() + ":" + s.port());
        new CountDownLatch(1).await();
    }

    private static JsonObject loadSeed() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream(SEED_RESOURCE);
        if (in == null) {
            // Run from the project root without the resources folder on the class path.
            File f = new File("stubs/api-server/resources" + SEED_RESOURCE);
            if (!f.isFile()) {
                throw new IOException("Seed data " + SEED_RESOURCE + " is not on the class path");
            }
            in = new FileInputStream(f);
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(r).getAsJsonObject();
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        Res res;
        Req req = null;
        try {
            req = new Req(ex);
            res = route(req);
            if (res == null) {
                res = Res.error(404, "Not found: " + req.method + " " + req.path);
            }
        } catch (ApiError e) {
            res = e.emptyBody ? Res.empty(e.status) : Res.error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = Res.error(500, "Server error: " + e);
        }
        send(ex, res, req == null ? "" : req.base);
    }

    private static void send(HttpExchange ex, Res res, String base) throws IOException {
        byte[] body = res.body;
        if (res.text != null) {
            body = res.text.replace(Backend.ROOT, base).getBytes(StandardCharsets.UTF_8);
        }
        Headers h = ex.getResponseHeaders();
        if (res.contentType != null) {
            h.set("Content-Type", res.contentType);
        }
        for (Map.Entry<String, String> e : res.headers.entrySet()) {
            putExactCase(h, e.getKey(), e.getValue());
        }
        boolean noBody = body == null || body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(res.status, noBody ? -1 : body.length);
        if (!noBody) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        ex.close();
    }

    /**
     * The JDK server writes header names as "X-page-after", but the app compares "X-Page-After"
     * case-sensitively (Stream, FilterableStream, UserWishesController). The name is therefore
     * put into the header map as given, past the map's normalisation: by reflection where the
     * package is open (--add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED), else
     * through sun.misc.Unsafe.
     */
    @SuppressWarnings("unchecked")
    private static void putExactCase(Headers h, String name, String value) {
        try {
            Field mapField = Headers.class.getDeclaredField("map");
            Map<String, List<String>> map;
            try {
                mapField.setAccessible(true);
                map = (Map<String, List<String>>) mapField.get(h);
            } catch (RuntimeException closed) {
                Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
                unsafeField.setAccessible(true);
                Object unsafe = unsafeField.get(null);
                long offset = (Long) unsafe.getClass().getMethod("objectFieldOffset", Field.class).invoke(unsafe, mapField);
                map = (Map<String, List<String>>) unsafe.getClass()
                        .getMethod("getObject", Object.class, long.class).invoke(unsafe, h, offset);
            }
            map.put(name, new ArrayList<>(Collections.singletonList(value)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            h.set(name, value);
        }
    }

    private Res route(Req r) {
        List<String> s = r.segs;
        if ("POST".equals(r.method) && s.size() == 4 && "v1_1".equals(s.get(0)) && "upload".equals(s.get(3))) {
            return cloudinaryUpload(r);
        }
        if ("GET".equals(r.method) && s.size() >= 4 && "image".equals(s.get(1)) && "upload".equals(s.get(2))) {
            return uploadedImage(s.get(s.size() - 1));
        }
        if (r.is("POST", "/v1/tokens")) {
            return stripeToken(r);
        }
        if (r.is("GET", "/v1/tokens/*")) {
            JsonObject token = backend.cardToken(r.arg(0));
            return token == null ? stripeError(404, "invalid_request_error", null, "No such token: " + r.arg(0)) : Res.json(200, token);
        }
        // The invite screen puts a width step ("w_320") before the last two segments, as the
        // image host takes it; served by the file name, the step ignored.
        if (r.startsWith("GET", "/static")) {
            return placeholderImage(s.get(s.size() - 1));
        }
        return backend.handle(r);
    }

    // ---------------------------------------------------------------------------------------
    // Image host (what Cloudinary's uploader talks to through upload_prefix)

    private Res cloudinaryUpload(Req r) {
        try {
            uploadsHeld.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String cloud = r.segs.get(1);
        Map<String, Part> parts = Part.parse(r);
        Part file = parts.get("file");
        if (file == null || file.data.length == 0) {
            return cloudinaryError(400, "Missing required parameter - file");
        }
        if (parts.get("api_key") == null || parts.get("api_key").text().trim().isEmpty()) {
            return cloudinaryError(401, "Must supply api_key");
        }
        Model.ImageRec img = new Model.ImageRec();
        img.bytes = file.data;
        img.format = imageFormat(file.data);
        img.version = System.currentTimeMillis() / 1000L;
        img.publicId = hex(10);
        try {
            BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(file.data));
            if (decoded != null) {
                img.width = decoded.getWidth();
                img.height = decoded.getHeight();
            }
        } catch (IOException | RuntimeException ignored) {
            // dimensions stay 0 for bytes ImageIO cannot read
        }
        images.put(img.publicId, img);

        String url = r.base + "/" + cloud + "/image/upload/v" + img.version + "/" + img.publicId + "." + img.format;
        JsonObject o = new JsonObject();
        o.addProperty("public_id", img.publicId);
        o.addProperty("version", img.version);
        o.addProperty("signature", sha1Hex(img.publicId + img.version));
        o.addProperty("width", img.width);
        o.addProperty("height", img.height);
        o.addProperty("format", img.format);
        o.addProperty("resource_type", "image");
        o.addProperty("created_at", isoNow());
        o.add("tags", new JsonArray());
        o.addProperty("bytes", img.bytes.length);
        o.addProperty("type", "upload");
        o.addProperty("etag", md5Hex(img.bytes));
        o.addProperty("url", url);
        o.addProperty("secure_url", url);
        o.addProperty("original_filename", file.filename == null ? "file" : file.filename);
        return Res.json(200, o);
    }

    private static Res cloudinaryError(int status, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", err);
        return Res.json(status, o);
    }

    /** Serves an upload by the last path segment, "<public_id>.<ext>"; transformations are ignored. */
    private Res uploadedImage(String last) {
        int dot = last.lastIndexOf('.');
        Model.ImageRec img = images.get(dot > 0 ? last.substring(0, dot) : last);
        if (img == null) {
            return Res.error(404, "Resource not found");
        }
        return Res.bytes(200, "image/" + ("jpg".equals(img.format) ? "jpeg" : img.format), img.bytes);
    }

    private static String imageFormat(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        if (b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "gif";
        if (b.length > 11 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E') return "webp";
        return "jpg";
    }

    /** Solid-colour PNG for seed pictures: "/static/img/<name>-<rrggbb>.png", other names hash to a colour. */
    private Res placeholderImage(String name) {
        byte[] png = placeholders.get(name);
        if (png == null) {
            String base = name.replaceAll("\\.[A-Za-z]+$", "");
            String hex = base.length() >= 6 ? base.substring(base.length() - 6) : "";
            Color color;
            if (hex.matches("[0-9a-fA-F]{6}")) {
                color = new Color(Integer.parseInt(hex, 16));
            } else {
                color = Color.getHSBColor((base.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
            }
            BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
            int rgb = color.getRGB();
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    img.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            png = out.toByteArray();
            placeholders.put(name, png);
        }
        return Res.bytes(200, "image/png", png);
    }

    // ---------------------------------------------------------------------------------------
    // Stripe token service (billing stand-in; Stripe.overrideApiBase points stripe-java here)

    private Res stripeToken(Req r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            return stripeError(401, "invalid_request_error", null, "You did not provide an API key.");
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String[] kv : Req.parsePairs(new String(r.body, StandardCharsets.UTF_8))) {
            form.put(kv[0], kv[1]);
        }
        String number = form.get("card[number]");
        number = number == null ? "" : number.replaceAll("[\\s-]", "");
        int month = parseIntOr(form.get("card[exp_month]"), 0);
        int year = parseIntOr(form.get("card[exp_year]"), 0);
        if (year > 0 && year < 100) {
            year += 2000;
        }
        String cvc = form.get("card[cvc]");
        if (number.isEmpty()) {
            return stripeError(402, "card_error", "missing", "Could not find payment information.");
        }
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            return stripeError(402, "card_error", "incorrect_number", "Your card number is incorrect.");
        }
        if (month < 1 || month > 12) {
            return stripeError(402, "card_error", "invalid_expiry_month", "Your card's expiration month is invalid.");
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        if (year < thisYear || (year == thisYear && month < now.get(Calendar.MONTH) + 1)) {
            return stripeError(402, "card_error", "invalid_expiry_year", "Your card's expiration year is invalid.");
        }
        if (cvc != null && !cvc.isEmpty() && !cvc.matches("\\d{3,4}")) {
            return stripeError(402, "card_error", "invalid_cvc", "Your card's security code is invalid.");
        }
        if (!stripeAccepts) {
            JsonObject err = stripeErrorBody("card_error", "card_declined", "Your card was declined.");
            err.getAsJsonObject("error").addProperty("decline_code", "generic_decline");
            return Res.json(402, err);
        }

        String brand = cardBrand(number);
        JsonObject card = new JsonObject();
        card.addProperty("id", "card_" + hex(12));
        card.addProperty("object", "card");
        card.addProperty("last4", number.substring(number.length() - 4));
        card.addProperty("brand", brand);
        card.addProperty("type", brand);
        card.addProperty("funding", "credit");
        card.addProperty("exp_month", month);
        card.addProperty("exp_year", year);
        card.addProperty("country", "US");
        card.addProperty("fingerprint", sha1Hex(number).substring(0, 16));
        card.addProperty("cvc_check", cvc == null || cvc.isEmpty() ? null : "pass");
        for (String field : Arrays.asList("name", "address_line1", "address_line2", "address_city",
                "address_state", "address_zip", "address_country", "currency")) {
            if (form.get("card[" + field + "]") != null) {
                card.addProperty(field, form.get("card[" + field + "]"));
            }
        }
        card.add("metadata", new JsonObject());
        JsonObject token = new JsonObject();
        token.addProperty("id", "tok_" + hex(12));
        token.addProperty("object", "token");
        token.addProperty("type", "card");
        token.addProperty("livemode", false);
        token.addProperty("created", System.currentTimeMillis() / 1000L);
        token.addProperty("used", false);
        token.addProperty("client_ip", r.remoteAddress);
        token.add("card", card);
        backend.registerCardToken(token);
        return Res.json(200, token);
    }

    private static Res stripeError(int status, String type, String code, String message) {
        return Res.json(status, stripeErrorBody(type, code, message));
    }

    private static JsonObject stripeErrorBody(String type, String code, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("type", type);
        err.addProperty("message", message);
        if (code != null) {
            err.addProperty("code", code);
            err.addProperty("param", "card[number]");
        }
        JsonObject o = new JsonObject();
        o.add("error", err);
        return o;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        boolean dbl = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (dbl) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }

    /** Network names as stripe-android spells them, which the app maps to its card icons. */
    private static String cardBrand(String n) {
        int two = Integer.parseInt(n.substring(0, 2));
        int four = Integer.parseInt(n.substring(0, 4));
        int three = Integer.parseInt(n.substring(0, 3));
        if (n.startsWith("4")) return "Visa";
        if (two == 34 || two == 37) return "American Express";
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) return "MasterCard";
        if (n.startsWith("6011") || n.startsWith("65") || (three >= 644 && three <= 649)) return "Discover";
        if (two == 35) return "JCB";
        if ((three >= 300 && three <= 305) || two == 36 || two == 38) return "Diners Club";
        return "Unknown";
    }

    // ---------------------------------------------------------------------------------------
    // Small helpers

    static int parseIntOr(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String sha1Hex(String s) {
        return digest("SHA-1", s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5Hex(byte[] b) {
        return digest("MD5", b);
    }

    private static String digest(String alg, byte[] b) {
        try {
            return toHex(MessageDigest.getInstance(alg).digest(b));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String isoNow() {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date());
    }

    /** A request with its path collapsed ("//v3/..." as the app sends it is "/v3/...") and decoded. */
    static final class Req {
        final String method, path, base, remoteAddress;
        final List<String> segs = new ArrayList<>();
        final List<String[]> query;
        final byte[] body;
        private final Headers headers;
        private final List<String> args = new ArrayList<>();
        private JsonObject json;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase();
            headers = ex.getRequestHeaders();
            // toString keeps the request target as sent; getPath() would read "//v3/x" as host "v3".
            String target = ex.getRequestURI().toString();
            int q = target.indexOf('?');
            String rawPath = q < 0 ? target : target.substring(0, q);
            query = parsePairs(q < 0 ? "" : target.substring(q + 1));
            for (String seg : rawPath.split("/")) {
                if (!seg.isEmpty()) {
                    segs.add(decodePath(seg));
                }
            }
            StringBuilder p = new StringBuilder();
            for (String seg : segs) {
                p.append('/').append(seg);
            }
            path = p.length() == 0 ? "/" : p.toString();
            String host = headers.getFirst("Host");
            base = "http://" + (host == null || host.isEmpty()
                    ? ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort() : host);
            remoteAddress = ex.getRemoteAddress().getAddress().getHostAddress();
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
            body = buf.toByteArray();
        }

        /** Matches method and a path pattern where each "*" is one segment, captured for arg(). */
        boolean is(String m, String pattern) {
            if (!m.equals(method)) return false;
            String[] p = pattern.substring(1).split("/");
            if (p.length != segs.size()) return false;
            List<String> captured = new ArrayList<>();
            for (int i = 0; i < p.length; i++) {
                if ("*".equals(p[i])) {
                    captured.add(segs.get(i));
                } else if (!p[i].equals(segs.get(i))) {
                    return false;
                }
            }
            args.clear();
            args.addAll(captured);
            return true;
        }

        /** The method matches and the path is the prefix or lies under it. */
        boolean startsWith(String m, String prefix) {
            return m.equals(method) && (path.equals(prefix) || path.startsWith(prefix + "/"));
        }

        String arg(int i) {
            return args.get(i);
        }

        int intArg(int i) {
            try {
                return Integer.parseInt(args.get(i));
            } catch (NumberFormatException e) {
                throw new ApiError(404, "Not found");
            }
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String q(String name) {
            for (String[] kv : query) {
                if (kv[0].equals(name)) return kv[1];
            }
            return null;
        }

        List<String> qAll(String name) {
            List<String> out = new ArrayList<>();
            for (String[] kv : query) {
                if (kv[0].equals(name)) out.add(kv[1]);
            }
            return out;
        }

        /** The body as a JSON object; an empty body reads as {}. */
        JsonObject json() {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (text.isEmpty()) {
                    json = new JsonObject();
                } else {
                    try {
                        JsonElement el = new JsonParser().parse(text);
                        if (!el.isJsonObject()) throw new ApiError(400, "Expected a JSON object");
                        json = el.getAsJsonObject();
                    } catch (com.google.gson.JsonParseException e) {
                        throw new ApiError(400, "Malformed JSON");
                    }
                }
            }
            return json;
        }

        static List<String[]> parsePairs(String s) {
            List<String[]> out = new ArrayList<>();
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                out.add(new String[] {decodeQuery(k), decodeQuery(v)});
            }
            return out;
        }

        static String decodeQuery(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return s;
            }
        }

        static String decodePath(String s) {
            return decodeQuery(s.replace("+", "%2B"));
        }
    }

    /** A response; text bodies have Backend.ROOT replaced by the address the client used. */
    static final class Res {
        private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
        final int status;
        String text;
        byte[] body;
        String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Res(int status) {
            this.status = status;
        }

        static Res json(int status, JsonElement el) {
            Res r = new Res(status);
            r.text = GSON.toJson(el);
            r.contentType = "application/json; charset=utf-8";
            return r;
        }

        static Res ok(JsonElement el) {
            return json(200, el);
        }

        static Res html(int status, String html) {
            Res r = new Res(status);
            r.text = html;
            r.contentType = "text/html; charset=utf-8";
            return r;
        }

        static Res bytes(int status, String contentType, byte[] b) {
            Res r = new Res(status);
            r.body = b;
            r.contentType = contentType;
            return r;
        }

        static Res empty(int status) {
            return new Res(status);
        }

        /** {"error":"text","errors":[{"message":"text"}]}, the shape the app's ErrorEvent reads. */
        static Res error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("error", message);
            JsonArray errors = new JsonArray();
            JsonObject e = new JsonObject();
            e.addProperty("message", message);
            errors.add(e);
            o.add("errors", errors);
            return json(status, o);
        }

        Res header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final boolean emptyBody;

        ApiError(int status, String message) {
            this(status, message, false);
        }

        ApiError(int status, String message, boolean emptyBody) {
            super(message);
            this.status = status;
            this.emptyBody = emptyBody;
        }
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }

        static Map<String, Part> parse(Req r) {
            Map<String, Part> parts = new HashMap<>();
            String ct = r.header("Content-Type");
            int bi = ct == null ? -1 : ct.indexOf("boundary=");
            if (bi < 0) return parts;
            String boundary = ct.substring(bi + 9).replace("\"", "").split(";")[0].trim();
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] b = r.body;
            int pos = indexOf(b, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
                int headerEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(b, delim, start);
                if (headerEnd < 0 || next < 0) break;
                String head = new String(b, start, headerEnd - start, StandardCharsets.UTF_8);
                int dataEnd = next - 2 >= headerEnd + 4 ? next - 2 : next; // drop the CRLF before the delimiter
                Part part = new Part();
                part.data = Arrays.copyOfRange(b, headerEnd + 4, dataEnd);
                String name = attr(head, "name");
                part.filename = attr(head, "filename");
                if (name != null) parts.put(name, part);
                pos = next;
            }
            return parts;
        }

        private static String attr(String head, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
