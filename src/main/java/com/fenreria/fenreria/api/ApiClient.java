/*
 * Wraps a Retrofit 1 REST service in a lazily created singleton through which the app makes its
 * server requests. The constructor sets OkHttp timeouts, a Gson instance with custom model
 * adapters, and a request interceptor that stamps device, platform, time-zone and build headers on
 * every call. The Authorization header is not global: each public method passes one of two token
 * fields, a Basic-style v3 token from setAuthToken or a Token-style v2 token from setV2AuthToken,
 * or none at all. Most public methods build a small JsonObject body and delegate to the private
 * YDService interface, whose asynchronous methods report back through a Callback. A few methods
 * handle results themselves and broadcast the outcome through EventManager instead.
 */
package com.fenreria.fenreria.api;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import com.cloudinary.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.api.model.Address;
import com.fenreria.fenreria.api.model.EditablePosting;
import com.fenreria.fenreria.api.model.EditablePostingAdapter;
import com.fenreria.fenreria.api.model.Fee;
import com.fenreria.fenreria.api.model.FeeResult;
import com.fenreria.fenreria.api.model.Feedback;
import com.fenreria.fenreria.api.model.FeedbackResult;
import com.fenreria.fenreria.api.model.FeedbackSamples;
import com.fenreria.fenreria.api.model.FeedbackSeen;
import com.fenreria.fenreria.api.model.FeedbackSeenFulfillment;
import com.fenreria.fenreria.api.model.FeedbackSkippedFulfillment;
import com.fenreria.fenreria.api.model.Fulfillment;
import com.fenreria.fenreria.api.model.FulfillmentAdapter;
import com.fenreria.fenreria.api.model.FulfillmentResults;
import com.fenreria.fenreria.api.model.FulfillmentState;
import com.fenreria.fenreria.api.model.FulfillmentUpdateResult;
import com.fenreria.fenreria.api.model.Motivation;
import com.fenreria.fenreria.api.model.MotivationCreationResults;
import com.fenreria.fenreria.api.model.MotivationDelivResults;
import com.fenreria.fenreria.api.model.MotivationsUnseen;
import com.fenreria.fenreria.api.model.PaymentMethod;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.PostingAdapter;
import com.fenreria.fenreria.api.model.PricingStrategy;
import com.fenreria.fenreria.api.model.RegistrationUser;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.model.UserAdapter;
import com.fenreria.fenreria.api.model.UserResult;
import com.fenreria.fenreria.api.model.Visit;
import com.fenreria.fenreria.api.model.VisitResult;
import com.fenreria.fenreria.api.model.Wish;
import com.fenreria.fenreria.api.model.WishAdapter;
import com.fenreria.fenreria.api.model.WishAttribute;
import com.fenreria.fenreria.api.model.WishCreationResults;
import com.fenreria.fenreria.api.model.WishEstimateResult;
import com.fenreria.fenreria.api.model.WishResults;
import com.fenreria.fenreria.api.model.WishSuggestionResults;
import com.fenreria.fenreria.api.taxonomy.BrandResult;
import com.fenreria.fenreria.api.taxonomy.CollectionResult;
import com.fenreria.fenreria.api.taxonomy.SizeResult;
import com.fenreria.fenreria.api.taxonomy.StoreResult;
import com.fenreria.fenreria.api.taxonomy.TabResult;
import com.fenreria.fenreria.api.taxonomy.TopBrandsResult;
import com.fenreria.fenreria.api.taxonomy.journey.JourneyResult;
import com.fenreria.fenreria.api.taxonomy.journey.JourneyStep;
import com.fenreria.fenreria.api.taxonomy.journey.JourneyStepAdapter;
import com.fenreria.fenreria.api.util.AuthObject;
import com.fenreria.fenreria.api.util.AuthToken;
import com.fenreria.fenreria.api.util.EmailResult;
import com.fenreria.fenreria.api.util.FollowResults;
import com.fenreria.fenreria.api.util.Invoice;
import com.fenreria.fenreria.api.util.MotivationsResult;
import com.fenreria.fenreria.api.util.PromoCodeResult;
import com.fenreria.fenreria.api.util.PurchaseResult;
import com.fenreria.fenreria.api.util.Session;
import com.fenreria.fenreria.api.util.SessionResult;
import com.fenreria.fenreria.api.util.Settings;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.api.util.StreamResult;
import com.fenreria.fenreria.api.util.UserSearchResults;
import com.fenreria.fenreria.utility.BuildConfigHelper;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.AnonBrowserEvent;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.PasswordRequestSentEvent;
import com.fenreria.fenreria.utility.events.UserCreditUpdatedEvent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

/**
 * Singleton class for access to API.
 */
public class ApiClient {

    /**
     * Shared instance, created by the first getInstance call and cleared by killInstance.
     */
    protected static ApiClient instance;

    /**
     * Header names the interceptor adds to every request. The backend receives these exact
     * strings, so renaming them changes what it sees.
     */
    private static final String HEADER_TIME_ZONE = "X-FENRERIA-USER-TIMEZONE";
    private static final String HEADER_DEVICE_ID = "X-FENRERIA-DEVICE-ID";
    private static final String HEADER_PLATFORM = "X-FENRERIA-PLATFORM";
    private static final String HEADER_BUILD_VERSION = "X-FENRERIA-VERSION-ANDROID";
    private static final String HEADER_BUILD_NUMBER = "X-FENRERIA-BUILD-ANDROID";

    private static final String HEADER_AUTH_TOKEN = "Authorization";

    /**
     * Retrofit-generated implementation of YDService. Every network call in this class goes
     * through it, and therefore through the interceptor and converter configured in the
     * constructor.
     */
    protected YDService client;

    /**
     * Device time-zone ID, for example "Europe/Paris". It is captured once in the constructor, so
     * a later change of device zone is only picked up when a new instance is built.
     */
    protected String timeZone;

    /**
     * Authorization value for /v2 endpoints, in the form Token token="…". It is null until
     * setV2AuthToken receives a non-blank token, and blank input resets it to null.
     */
    protected String authTokenV2;
    /**
     * Authorization value for /v3 endpoints, in the form "Basic <base64>". It is filled by
     * setAuthToken, including after getAnonAuthToken succeeds, and isAuthenticated checks only
     * this field.
     */
    protected String authTokenV3;

    /**
     * Both fields are copied from PackageInfo by setBuildInfo and are null until that call. The
     * interceptor sends them as they stand.
     */
    protected String buildVersion;
    protected String buildNumber;

    // Request line only, so auth headers and credential bodies stay out of the log
    private final RestAdapter.LogLevel LOG_LEVEL = RestAdapter.LogLevel.BASIC;

    /**
     * Used by the Retrofit converter for request and response bodies, and also by the methods that
     * build payloads with toJsonTree. The type adapters registered in the constructor therefore
     * apply in both places.
     */
    protected Gson gson;

    /**
     * Runs for each request the RestAdapter builds and adds the headers shared by all endpoints.
     * The auth header is left out here because its value differs by endpoint version and is passed
     * per call.
     */
    protected RequestInterceptor interceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            // The fields are read when the request is built, not when the interceptor is created.
            // Build info set later by setBuildInfo therefore reaches the next request without
            // rebuilding the adapter.
            request.addHeader(HEADER_TIME_ZONE, timeZone);
            request.addHeader(HEADER_DEVICE_ID, FenreriaApp.DEVICE_ID);
            request.addHeader(HEADER_PLATFORM, "android");
            request.addHeader(HEADER_BUILD_VERSION, buildVersion);
            request.addHeader(HEADER_BUILD_NUMBER, buildNumber);

            // Every request is declared as JSON, including GET and DELETE calls that carry no
            // body.
            request.addHeader("Content-Type", "application/json; charset=utf-8");
        }
    };

    /**
     * msg is a String.format pattern, so Log("got %d items", 3) logs "got 3 items" under the tag
     * ApiClient. A literal percent sign must be written as %%.
     */
    private static void Log(String msg, Object... args) {
        Log.d("ApiClient", String.format(msg, args));
    }

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private ApiClient() {
        // Hook up retrofit
        OkHttpClient okclient = new OkHttpClient();

        // Connecting fails after 15 seconds, and reading or writing after 20 seconds. A timeout
        // reaches the caller as a RetrofitError in failure().
        okclient.setConnectTimeout(15, TimeUnit.SECONDS);
        okclient.setReadTimeout(20, TimeUnit.SECONDS);
        okclient.setWriteTimeout(20, TimeUnit.SECONDS);
        
        // These six model types are converted by their custom adapters rather than by reflection.
        // This covers responses and @Body parameters such as the EditablePosting sent by
        // createMerchandise and editPosting.
        gson = new GsonBuilder()
            .registerTypeAdapter(Posting.class, new PostingAdapter())
            .registerTypeAdapter(EditablePosting.class, new EditablePostingAdapter())
            .registerTypeAdapter(Fulfillment.class, new FulfillmentAdapter())
            .registerTypeAdapter(User.class, new UserAdapter())
            .registerTypeAdapter(JourneyStep.class, new JourneyStepAdapter())
            .registerTypeAdapter(Wish.class, new WishAdapter())
            .create();
        // Every relative path in YDService is resolved against the API root from
        // BuildConfigHelper. That includes the stream, posting and journey paths that
        // getPathFromUrl extracts from full URLs.
        RestAdapter adapter = new RestAdapter.Builder()
            .setClient(new OkClient(okclient))
            .setEndpoint(BuildConfigHelper.getApiRoot())
            .setRequestInterceptor(interceptor)
            .setConverter(new GsonConverter(gson))
            .setLogLevel(LOG_LEVEL)
            .build();
        // Retrofit generates the YDService implementation here. Each call on it passes through the
        // client, interceptor, converter and log level configured above.
        this.client = adapter.create(YDService.class);

        TimeZone tz = TimeZone.getDefault();
        this.timeZone = tz.getID();
    }

    /**
     * Builds the instance on first use; later calls return the same object until killInstance
     * clears it.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Drops the shared reference only. The next getInstance builds a fresh client with null tokens
     * and null build info, so setAuthToken, setV2AuthToken and setBuildInfo must be called again.
     */
    public static void killInstance() {
        instance = null;
    }

    /**
     * True whenever a v3 token is stored, including the anonymous token from getAnonAuthToken. It
     * does not tell a signed-in user from anonymous browsing, and the v2 token plays no part.
     */
    public boolean isAuthenticated() {
        return StringUtils.isNotBlank(this.authTokenV3);
    }

    /**
     * A blank token clears the field, so later v3 calls carry no token value.
     */
    public void setAuthToken(@NonNull String token) {
        if (StringUtils.isBlank(token))
            this.authTokenV3 = null;
        else {
            // Packs the token as HTTP Basic credentials with an empty user name and the token as
            // the password. For token abc, the bytes of ":abc" encode to OmFiYw==, giving "Basic
            // OmFiYw==". getBytes uses the platform default charset.
            final byte[] data = String.format(":%s", token).getBytes();

            // NO_WRAP keeps the Base64 output on one line; the default flags would append a line
            // break, which cannot appear inside a header value.
            this.authTokenV3 = "Basic " + Base64.encodeToString(data, Base64.NO_WRAP);
        }
    }

    /**
     * A blank token clears the field. Otherwise token abc is stored as Token token="abc", exactly
     * as given and without escaping quotes inside the token.
     */
    public void setV2AuthToken(@NonNull String token) {
        if (StringUtils.isBlank(token))
            this.authTokenV2 = null;
        else
            this.authTokenV2 = String.format("Token token=\"%s\"", token);
    }

    /**
     * Call this before making requests so the build headers carry values. versionName is copied as
     * is, and a versionCode of 42 becomes the string "42".
     */
    public void setBuildInfo(PackageInfo pkInfo) {
        this.buildVersion = pkInfo.versionName;
        this.buildNumber = String.format("%d", pkInfo.versionCode);
    }

    private interface YDService {
        @POST("/v2/registrations")
        void registerUser(@Body Object payload, Callback<SessionResult> callback);

        @POST("/v2/sessions")
        void logInUser(@Body AuthObject auth, Callback<SessionResult> callback);

        @POST("/v2/devices")
        void registerDevice(@Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        @GET("/v2/sessions/{id}")
        void getSession(@Path("id") int sessionID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<SessionResult> callback);

        // Anonymous Authentication
        @POST("/v3/authentication/anonymous")
        void getAnonAuthToken(@Body Object payload, Callback<AuthToken> callback);

        // Password endpoints
        @POST("/v2/password_reset")
        void requestPasswordReset(@Body Object payload, Callback<Object> callback);

        // Visit endpoints
        @POST("/v3/visits")
        void startVisit(@Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<VisitResult> callback);

        /**
         * Resume and end both PUT to the visit's uid path. ApiClient sends an empty JSON object as
         * the body for both.
         */
        @PUT("/v3/visits/{id}/resume")
        void resumeVisit(@Path("id") String visitUid, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<VisitResult> callback);

        @PUT("/v3/visits/{id}")
        void endVisit(@Path("id") String visitUid, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<VisitResult> callback);

        // User endpoints
        @GET("/v3/users/me")
        void usersMe(@Header(HEADER_AUTH_TOKEN) String authToken, Callback<com.fenreria.fenreria.api.util.User> callback);

        @GET("/v2/users/{id}")
        void getUser(@Path("id") int userID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserResult> callback);

        @PUT("/v2/users/{id}")
        void setUserMessage(@Path("id") int userID, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserResult> callback);

        @PUT("/v2/users/{id}/address")
        void setUserAddress(@Path("id") int userID, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserResult> callback);

        @PUT("/v2/users/{id}/payment_method")
        void setUserPaymentMethod(@Path("id") int userID, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserResult> callback);

        /**
         * setUserMessage, setUserImage and setUserBackground all PUT the same /v2/users/{id}
         * resource. Only the single field in the body differs.
         */
        @PUT("/v2/users/{id}")
        void setUserImage(@Path("id") int userID, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserResult> callback);

        @PUT("/v2/users/{id}")
        void setUserBackground(@Path("id") int userID, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserResult> callback);

        @GET("/v2/users/{id}/reviews")
        void getUserFeedback(@Path("id") int userID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FeedbackResult> callback);

        @POST("/v2/users/{id}/email")
        void getUserEmail(@Path("id") int userID, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<EmailResult> callback);

        @POST("/v2/users/{id}/follows")
        void followUser(@Path("id") int userID, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserResult> callback);

        /**
         * ApiClient fills follow_id with the id of the user being unfollowed.
         */
        @DELETE("/v2/users/{user_id}/follows/{follow_id}")
        void unfollowUser(@Path("user_id") int userID, @Path("follow_id") int otherUserID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserResult> callback);

        @GET("/v2/users/{id}/follows")
        void getFollowedUsers(@Path("id") int userID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FollowResults> callback);

        @GET("/v2/users")
        void searchForUsers(@Query("q") String query, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserSearchResults> callback);

        @POST("/v2/users/{id}/category_preferences")
        void setUserRelevance(@Path("id") int userID, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        @POST("/v2/users/{id}/promo_codes")
        void redeemPromoCode(@Path("id") int userID, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<PromoCodeResult> callback);

        // Streams
        @GET("/{path}")
        void getPosting(@Path(value = "path", encode = false) String streamUrl, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Posting> callback);

        /**
         * encode = false inserts the path with its slashes intact. encodeValues = false sends the
         * query-map values exactly as given, so a Stream must supply them already URL-encoded.
         */
        @GET("/{path}")
        void getStreamData(@Path(value = "path", encode = false) String streamUrl,
                @Header(HEADER_AUTH_TOKEN) String authToken,
                @QueryMap(encodeValues = false) Map<String, String> queryArgs,
                Callback<StreamResult> callback);

        /**
         * Paging variant in which after carries the uid to continue from.
         */
        @GET("/{path}")
        void getStreamData(@Path(value = "path", encode = false) String streamUrl,
                           @Query("after") String afterUID,
                           @Header(HEADER_AUTH_TOKEN) String authToken,
                           Callback<StreamResult> callback);

        /**
         * Search variant that adds the q parameter alongside the paging uid.
         */
        @GET("/{path}")
        void getSearchStreamData(@Path(value = "path", encode = false) String streamUrl,
                                 @Query("q") String query,
                                 @Query("after") String afterUID,
                                 @Header(HEADER_AUTH_TOKEN) String authToken,
                                 Callback<StreamResult> callback);

        // Journey
        @GET("/{path}")
        void getJourney(@Path(value = "path", encode = false) String journeyUrl, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<JourneyResult> callback);

        // Settings
        @GET("/v3/settings/android")
        void getSettings(Callback<Settings> callback);

        // Taxonomy
        @GET("/v3/taxonomy/collection")
        void getCollections(Callback<CollectionResult> callback);

        @GET("/v3/taxonomy/size")
        void getSizes(Callback<SizeResult> callback);

        @GET("/v3/taxonomy/brand")
        void getBrands(Callback<BrandResult> callback);

        @GET("/v3/taxonomy/top-brands")
        void getTopBrands(Callback<TopBrandsResult> callback);

        @GET("/v3/taxonomy/store/default")
        void getStore(Callback<StoreResult> callback);

        /**
         * Takes no auth parameter, so the per-user store request is sent without an Authorization
         * header, unlike getTabsForUser.
         */
        @GET("/v3/taxonomy/store/by-user-id/{id}")
        void getStoreForUser(@Path("id") int userID, Callback<StoreResult> callback);

        @GET("/v3/taxonomy/tabs/android/default")
        void getTabs(Callback<TabResult> callback);

        @GET("/v3/taxonomy/tabs/android/by-user-id/{id}")
        void getTabsForUser(@Path("id") int userID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<TabResult> callback);

        // Listing drafts
        @POST("/v3/merchandise")
        void createMerchandise(@Body EditablePosting payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Posting> callback);

        /**
         * Edits reuse the merchandise path with the posting's uid. Claiming goes through the
         * retail path with an Invoice as the body.
         */
        @PUT("/v3/merchandise/{post_uid}")
        void editPosting(@Path("post_uid") String postUID, @Body EditablePosting payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Posting> callback);

        @PUT("/v3/retail/{uid}/claim")
        void claimPosting(@Path("uid") String postUID, @Body Invoice payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        @PUT("/v3/retail/{post_uid}/available")
        void makePostingAvailable(@Path("post_uid") String postUID, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        @GET("/v3/retail/{post_uid}/fees")
        void getFeeForPosting(@Path("post_uid") String postUID, @Query("userid") int userID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Fee> callback);

        @PUT("/v3/retail/checkout")
        void makePurchase(@Body Invoice payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<PurchaseResult> callback);

        @GET("/v3/retail/fees")
        void getFeeForPostings(@Query("itemuids[]") List<String> postUIDs, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FeeResult> callback);

        @PUT("/v3/merchandise/{uid}/flag")
        void flagPosting(@Path("uid") String postUID, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        /**
         * Like and unlike share the same path and differ only in method: PUT adds the like, DELETE
         * removes it.
         */
        @PUT("/v3/merchandise/{uid}/like")
        void likePosting(@Path("uid") String postUID, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        @DELETE("/v3/merchandise/{uid}/like")
        void unlikePosting(@Path("uid") String postUID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        @DELETE("/v3/merchandise/{uid}")
        void exilePosting(@Path("uid") String uid, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        @PUT("/v3/retail/{uid}/in-use")
        void pullPosting(@Path("uid") String postUID, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        // Motivations
        @POST("/v3/motivations")
        void createMotivation(@Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<MotivationCreationResults> callback);

        @GET("/v3/motivations/samples")
        void getMotivationEmojis(@Header(HEADER_AUTH_TOKEN) String authToken, Callback<MotivationsResult> callback);

        @PUT("/v3/motivations/{motivation_uid}")
        void motivationDelivered(@Path("motivation_uid") String motivation_uid, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<MotivationDelivResults> callback);

        @GET("/v3/motivations/unseen")
        void getMotivationUnseen(@Header(HEADER_AUTH_TOKEN) String authToken, Callback<MotivationsUnseen> callback);

        // Feedback
        @POST("/v3/feedback")
        void createFeedback(@Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FeedbackResult> callback);

        @GET("/v3/feedback/by-user-id/{user_id}/received")
        void getFeedbackReceived(@Path("user_id") int userID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Feedback> callback);

        @GET("/v3/feedback/unseen")
        void getFeedbackUnseen(@Header(HEADER_AUTH_TOKEN) String authToken, Callback<Feedback> callback);

        @GET("/v3/feedback/samples")
        void getFeedbackEmojis(@Header(HEADER_AUTH_TOKEN) String authToken, Callback<FeedbackSamples> callback);

        @PUT("/v3/feedback/{feedback_uid}")
        void feedbackDelivered(@Path("feedback_uid") String feedback_uid, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FeedbackResult> callback);

        /**
         * Same PUT path as feedbackDeliveredFulfillmentSkipped. The two differ only in the body
         * ApiClient builds.
         */
        @PUT("/v3/fulfillment/{fulfillment_uid}")
        void feedbackDeliveredFulfillment(@Path("fulfillment_uid") String feedback_uid, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Feedback> callback);

        /**
         * A /v2 endpoint, so ApiClient passes the v2 token here even though the surrounding calls
         * use v3.
         */
        @PUT("/v2/deliveries/{id}")
        void updateFulfillmentToState(@Path("id") String fulfillment_id, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FulfillmentUpdateResult> callback);

        @PUT("/v3/fulfillment/{fulfillment_uid}")
        void feedbackDeliveredFulfillmentSkipped(@Path("fulfillment_uid") String feedback_uid, @Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Feedback> callback);

        // Fulfillments
        @GET("/v3/fulfillment/by-user-id/{id}/receiving")
        void getInboundFulfillments(@Path("id") int userID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FulfillmentResults> callback);

        @GET("/v3/fulfillment/by-user-id/{id}/received")
        void getInboundCompletedFulfillments(@Path("id") int userID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FulfillmentResults> callback);

        @GET("/v3/fulfillment/by-user-id/{id}/sending")
        void getOutboundFulfillments(@Path("id") int userID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FulfillmentResults> callback);

        @GET("/v3/fulfillment/by-user-id/{id}/sent")
        void getOutboundCompletedFulfillments(@Path("id") int userID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FulfillmentResults> callback);

        @GET("/v3/fulfillment/by-user-id/{id}/feedback-pending")
        void getInboundFulfillmentsFeedback(@Path("id") int userID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FulfillmentResults> callback);

        // Wishes
        @GET("/v3/wishes/by-user-id/{id}/suggestions")
        void getUnseenWishes(@Path("id") int userID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<WishSuggestionResults> callback);

        @GET("/v3/wishes/by-user-id/{id}")
        void getUserWishes(@Path("id") int userID, @Query("after") String afterUID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<WishResults> callback);

        @GET("/v3/wishes/by-user-id/{id}/granted")
        void getUserGrantedWishes(@Path("id") int userID, @Query("after") String afterUID, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<WishResults> callback);

        @POST("/v3/wishes")
        void createWish(@Body Object payload, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<WishCreationResults> callback);

        @DELETE("/v3/wishes/{id}")
        void deleteWish(@Path("id") String uid, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        /**
         * Retrofit encodes the parameter name but sends the value raw. getWishEstimate relies on
         * this and passes a pre-encoded string whose tail carries all remaining parameters after
         * the first value.
         */
        @GET("/v3/wishes/suggestion-estimate")
        void getWishFulfillmentEstimate(
            @Query(value = "wish[attributes][][displayValue]", encodeName = true, encodeValue = false) String queryString,
            @Header(HEADER_AUTH_TOKEN) String authToken,
            Callback<WishEstimateResult> callback
        );
    }

    ///// API calls

    public void getAnonAuthToken() {
        // Gson serializes new Object() as {}, so the request body is an empty JSON object.
        client.getAnonAuthToken(new Object(), new Callback<AuthToken>() {
            @Override
            public void success(AuthToken auth, Response response) {
                // The token is stored before the events are posted, so listeners that make
                // requests straight away already send it.
                setAuthToken(auth.getToken());
                // Post events to allow anonymous browsing. Trigger YRD update for anon browsing
                EventManager.getInstance().postEvent(new AnonBrowserEvent());
                // The value passed is read from SessionManager at the moment the token arrives.
                EventManager.getInstance().postEvent(new UserCreditUpdatedEvent(SessionManager.getInstance().getCurrentYRD()));
            }

            @Override
            public void failure(RetrofitError error) {
                // Failure is reported only as an ErrorEvent; this method takes no caller callback.
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    /**
     * Posted without any Authorization header, and the SessionResult goes straight to the caller.
     */
    public void logInUser(AuthObject payload, Callback<SessionResult> callback) {
        client.logInUser(payload, callback);
    }

    public void registerUser(RegistrationUser user, AuthObject auth, Callback<SessionResult> callback) {
        // The body has the shape {"user": {...}, "auth": {...}}, with each part serialized by the
        // shared gson.
        JsonObject payload = new JsonObject();
        payload.add("user", gson.toJsonTree(user, RegistrationUser.class));
        payload.add("auth", gson.toJsonTree(auth, AuthObject.class));

        client.registerUser(payload, callback);
    }

    public void registerDevice(User user, String regId, Callback<Object> callback) {
        JsonObject payload = new JsonObject();
        payload.addProperty("user_id", user.getId());
        payload.addProperty("device_id", FenreriaApp.DEVICE_ID);
        payload.addProperty("token", regId);
        // The device is always registered as able to receive alerts. regId is sent in the token
        // field, and the call uses the v2 token.
        payload.addProperty("can_receive_alert", true);

        client.registerDevice(payload, this.authTokenV2, callback);
    }

    /**
     * Looks the session up by its id and sends the v2 token.
     */
    public void refreshSession(Session session, Callback<SessionResult> callback) {
        client.getSession(session.getId(), this.authTokenV2, callback);
    }

    /**
     * The outcome is broadcast rather than returned: PasswordRequestSentEvent on success,
     * ErrorEvent on failure.
     */
    public void requestPasswordReset(String email) {
        JsonObject payload = new JsonObject();
        payload.addProperty("email", email);

        client.requestPasswordReset(payload, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                EventManager.getInstance().postEvent(new PasswordRequestSentEvent());
            }

            @Override
            public void failure(RetrofitError error) {
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    /**
     * Visit calls send an empty JSON object as the body, together with the v3 token.
     */
    public void startVisit(Callback<VisitResult> callback) {
        client.startVisit(new Object(), this.authTokenV3, callback);
    }

    public void resumeVisit(Visit visit, Callback<VisitResult> callback) {
        client.resumeVisit(visit.getUid(), new Object(), this.authTokenV3, callback);
    }

    public void endVisit(Visit visit, Callback<VisitResult> callback) {
        client.endVisit(visit.getUid(), new Object(), this.authTokenV3, callback);
    }

    public void getCollections(Callback<CollectionResult> callback) {
        client.getCollections(callback);
    }

    public void getSizes(Callback<SizeResult> callback) {
        client.getSizes(callback);
    }

    public void getBrands(Callback<BrandResult> callback) {
        client.getBrands(callback);
    }

    public void getTopBrands(Callback<TopBrandsResult> callback) {
        client.getTopBrands(callback);
    }

    /**
     * With no current user in SessionManager, the default store is fetched. Otherwise the store
     * for that user's id is fetched.
     */
    public void getStore(Callback<StoreResult> callback) {
        User user = SessionManager.getInstance().getCurrentUser();

        if (user == null)
            client.getStore(callback);
        else
            client.getStoreForUser(user.getId(), callback);
    }

    /**
     * Same split as getStore, but the per-user variant sends the v3 token.
     */
    public void getTabs(Callback<TabResult> callback) {
        User user = SessionManager.getInstance().getCurrentUser();

        if (user == null)
            client.getTabs(callback);
        else
            client.getTabsForUser(user.getId(), this.authTokenV3, callback);
    }

    /**
     * A blank url sends nothing, and the callback is never invoked.
     */
    public void getJourney(String url, Callback<JourneyResult> callback) {
        if (StringUtils.isNotBlank(url)) {
            // Only the URL's path is used. Its host and query are dropped, and the request goes to
            // the configured API root.
            String path = getPathFromUrl(url);
            client.getJourney(path, this.authTokenV3, callback);
        }
    }

    public void getSettings(Callback<Settings> callback) {
        client.getSettings(callback);
    }

    public void getMotivationEmojis(Callback<MotivationsResult> callback) {
        client.getMotivationEmojis(this.authTokenV3, callback);
    }

    public void getMotivationUnseen(Callback<MotivationsUnseen> callback) {
        client.getMotivationUnseen(this.authTokenV3, callback);
    }

    /**
     * The stream URL is reduced to its path. Query arguments come separately from the Stream and
     * are sent unencoded.
     */
    public void getStreamData(Stream stream, Callback<StreamResult> callback) {
        String streamUrl = getPathFromUrl(stream.getUrl());
        Map<String, String> queryArgs = stream.getQueryArgs();

        client.getStreamData(streamUrl, this.authTokenV3, queryArgs, callback);
    }

    /**
     * With no detail URL the path is built from the uid, so uid p1 gives /v3/merchandise/p1.json.
     * With a detail URL, only its path is kept.
     */
    public void getPosting(Posting posting, Callback<Posting> callback) {
        String detailUrl = posting.getDetailUrl();

        String path = StringUtils.isBlank(detailUrl)
            ? String.format("/v3/merchandise/%s.json", posting.getUid())
            : getPathFromUrl(detailUrl);

        client.getPosting(path, this.authTokenV3, callback);
    }

    /**
     * Wraps the single uid in a list and uses the batch fee endpoint, so uid p1 is sent as
     * itemuids[]=p1.
     */
    public void getFeeForPosting(Posting posting, User user, Callback<FeeResult> callback) {
        List<String> uids = new ArrayList<String>();
        uids.add(posting.getUid());

        client.getFeeForPostings(uids, this.authTokenV3, callback);
    }

    public void getFeeForPostings(List<String> uids, Callback<FeeResult> callback) {
        client.getFeeForPostings(uids, this.authTokenV3, callback);
    }

    public void createMerchandise(EditablePosting post, Callback<Posting> callback) {
        client.createMerchandise(post, this.authTokenV3, callback);
    }

    /**
     * The body is {"motivation": {...}}, serialized by the shared gson.
     */
    public void createMotivation(Motivation mot, Callback<MotivationCreationResults> callback) {
        JsonObject payload = new JsonObject();
        payload.add("motivation", gson.toJsonTree(mot, Motivation.class));

        client.createMotivation(payload, this.authTokenV3, callback);
    }

    /**
     * Only the exact, case-sensitive string "accepted" marks the motivation accepted. Anything
     * else, including "Accepted", is sent as skipped, and a null seen_unseen throws
     * NullPointerException at equals.
     */
    public void motivationDelivered(String motivation_uid, String seen_unseen, Callback<MotivationDelivResults> callback) {
        Motivation newmot = new Motivation();
        JsonObject payload = new JsonObject();
        if (seen_unseen.equals("accepted")) {
            newmot.setAccepted(true);
            newmot.setSkipped(false);
        } else {
            newmot.setAccepted(false);
            newmot.setSkipped(true);
        }
        // A fresh Motivation carries only the two flags, so every other field goes out with
        // whatever a new Motivation holds.
        payload.add("motivation", gson.toJsonTree(newmot, Motivation.class));
        client.motivationDelivered(motivation_uid, payload, this.authTokenV3, callback);
    }

    /**
     * The body is {"feedback": {...}}, sent with the v3 token.
     */
    public void createFeedback(Feedback feedback, Callback<FeedbackResult> callback) {
        JsonObject payload = new JsonObject();
        payload.add("feedback", gson.toJsonTree(feedback, Feedback.class));

        client.createFeedback(payload, this.authTokenV3, callback);
    }

    public void getFeedbackReceived(int UserId, Callback<Feedback> callback) {
        client.getFeedbackReceived(UserId, this.authTokenV3, callback);
    }

    public void getFeedbackUnseen(Callback<Feedback> callback) {
        client.getFeedbackUnseen(this.authTokenV3, callback);
    }

    public void getFeedbackEmojis(Callback<FeedbackSamples> callback) {
        client.getFeedbackEmojis(this.authTokenV3, callback);
    }

    public void getInboundFulfillmentsFeedback(User user, Callback<FulfillmentResults> callback) {
        client.getInboundFulfillmentsFeedback(user.getId(), this.authTokenV3, callback);
    }

    /**
     * Builds a new object rather than forwarding the caller's, so the body carries only the
     * delivery uid (copied from feedback_uid) and the prompt flags.
     */
    public void feedbackDeliveredFulfillment(String feedback_uid, FeedbackSeenFulfillment feedback, Callback<Feedback> callback) {
        FeedbackSeenFulfillment newfb = new FeedbackSeenFulfillment();
        JsonObject payload = new JsonObject();

        newfb.setDeliveryUid(feedback_uid);
        // If the prompt was seen, seen is set true and skipped false. Otherwise only the skipped
        // flag is set, to true, and the seen flag keeps its default.
        if (feedback.getFeedbackPromptSeen()) {
            newfb.setFeedbackPromptSeen(true);
            newfb.setFeedbackPromptSkipped(false);
        } else {
            newfb.setFeedbackPromptSkipped(true);
            newfb.setFeedbackPromptSkipped(true);
        }

        // Wrapped under "fulfillment" and PUT to /v3/fulfillment/{feedback_uid}.
        payload.add("fulfillment", gson.toJsonTree(newfb, FeedbackSeenFulfillment.class));
        Log.i("INFO", "");

        client.feedbackDeliveredFulfillment(feedback_uid, payload, this.authTokenV3, callback);
    }


    /**
     * Always reports the prompt as skipped, using the same endpoint as
     * feedbackDeliveredFulfillment.
     */
    public void feedbackDeliveredFulfillmentSkipped(String feedback_uid, FeedbackSkippedFulfillment feedback, Callback<Feedback> callback) {
        FeedbackSkippedFulfillment newfb = new FeedbackSkippedFulfillment();
        JsonObject payload = new JsonObject();

        newfb.setFeedbackPromptSkipped(true);
        payload.add("fulfillment", gson.toJsonTree(newfb, FeedbackSkippedFulfillment.class));

        client.feedbackDeliveredFulfillmentSkipped(feedback_uid, payload, this.authTokenV3, callback);
    }

    /**
     * Copies only seen, response and skipped into a fresh FeedbackSeen, so no other field of the
     * caller's object is sent.
     */
    public void feedbackDelivered(String feedback_uid, FeedbackSeen feedback, Callback<FeedbackResult> callback) {
        FeedbackSeen newfb = new FeedbackSeen();
        JsonObject payload = new JsonObject();

        if (feedback.getSeen()) {
            newfb.setSeen(true);
        } else {
            newfb.setSeen(false);
        }

        // The response is trimmed, so "  thanks " becomes "thanks". A null response is left unset.
        if (feedback.getResponse() != null) {
            newfb.setResponse(feedback.getResponse().trim());
        }

        if (feedback.getSkipped()) {
            newfb.setSkipped(true);
        } else {
            newfb.setSkipped(false);
        }

        payload.add("feedback", gson.toJsonTree(newfb, FeedbackSeen.class));

        client.feedbackDelivered(feedback_uid, payload, this.authTokenV3, callback);
    }

    /**
     * The body is {"wish": {"attributes": [...]}}, and an empty list sends an empty array.
     */
    public void createWish(List<WishAttribute> wishAttributes, Callback<WishCreationResults> callback) {
        // Hand-built json
        JsonObject payload = new JsonObject();
        JsonObject wish = new JsonObject();
        JsonArray attrs = new JsonArray();

        for (WishAttribute attr : wishAttributes) {
            attrs.add(gson.toJsonTree(attr, WishAttribute.class));
        }

        wish.add("attributes", attrs);
        payload.add("wish", wish);

        client.createWish(payload, this.authTokenV3, callback);
    }

    public void editPosting(EditablePosting post, Callback<Posting> callback) {
        client.editPosting(post.getUid(), post, this.authTokenV3, callback);
    }

    /**
     * Amount 50 with max 0.25 gives {"yrdPrice":50,"strategy":<strat
     * text>,"maximumMarkdown":0.25}. A null max leaves the maximumMarkdown key out entirely.
     */
    public void makePostingAvailable(Posting posting, int amount, PricingStrategy strat, @Nullable Double max, Callback<Object> callback) {
        JsonObject payload = new JsonObject();
        payload.addProperty("yrdPrice", amount);
        payload.addProperty("strategy", strat.getText());

        if (max != null)
            payload.addProperty("maximumMarkdown", max);

        client.makePostingAvailable(posting.getUid(), payload, this.authTokenV3, callback);
    }

    /**
     * The Invoice is serialized directly as the body through the converter.
     */
    public void makePurchase(Invoice invoice, Callback<PurchaseResult> callback) {
        client.makePurchase(invoice, this.authTokenV3, callback);
    }

    /**
     * The body is {"flag": {"reason": reason}}.
     */
    public void flagPosting(Posting post, String reason, Callback<Object> callback) {
        JsonObject payload = new JsonObject();
        JsonObject flag = new JsonObject();
        flag.addProperty("reason", reason);

        payload.add("flag", flag);

        client.flagPosting(post.getUid(), payload, this.authTokenV3, callback);
    }

    /**
     * Like sends a PUT with an empty JSON object; unlike sends a DELETE with no body.
     */
    public void likePosting(Posting post, Callback<Object> callback) {
        client.likePosting(post.getUid(), new Object(), this.authTokenV3, callback);
    }

    public void unlikePosting(Posting post, Callback<Object> callback) {
        client.unlikePosting(post.getUid(), this.authTokenV3, callback);
    }

    /**
     * Sends a PUT to the posting's in-use path with an empty JSON body.
     */
    public void pullPosting(Posting post, Callback<Object> callback) {
        client.pullPosting(post.getUid(), new Object(), this.authTokenV3, callback);
    }

    /**
     * Sends a DELETE on the merchandise uid.
     */
    public void exilePosting(Posting post, Callback<Object> callback) {
        client.exilePosting(post.getUid(), this.authTokenV3, callback);
    }

    /**
     * This method and the profile, follow, feedback-history, relevance and promo-code calls below
     * all use /v2 endpoints with the v2 token.
     */
    public void getUser(User user, Callback<UserResult> callback) {
        client.getUser(user.getId(), this.authTokenV2, callback);
    }

    public void usersMe(Callback<com.fenreria.fenreria.api.util.User> callback) {
        client.usersMe(this.authTokenV3, callback);
    }

    /**
     * The message is sent in the display_location field.
     */
    public void setUserMessage(User user, String message, Callback<UserResult> callback) {
        JsonObject payload = new JsonObject();

        payload.addProperty("display_location", message);

        client.setUserMessage(user.getId(), payload, this.authTokenV2, callback);
    }

    /**
     * The body is {"address": {...}}, serialized by the shared gson.
     */
    public void setUserAddress(User user, Address _address, Callback<UserResult> callback) {
        JsonObject payload = new JsonObject();

        payload.add("address", gson.toJsonTree(_address, Address.class));

        client.setUserAddress(user.getId(), payload, this.authTokenV2, callback);
    }

    public void setUserPaymentMethod(User user, PaymentMethod method, Callback<UserResult> callback) {
        JsonObject payload = new JsonObject();

        payload.add("payment_method", gson.toJsonTree(method, PaymentMethod.class));

        client.setUserPaymentMethod(user.getId(), payload, this.authTokenV2, callback);
    }

    /**
     * Image and background calls differ only in the field name that carries the URL.
     */
    public void setUserImage(User user, String url, Callback<UserResult> callback) {
        JsonObject payload = new JsonObject();

        payload.addProperty("picture_url", url);

        client.setUserImage(user.getId(), payload, this.authTokenV2, callback);
    }

    public void setUserBackground(User user, String url, Callback<UserResult> callback) {
        JsonObject payload = new JsonObject();

        payload.addProperty("background_picture_url", url);

        client.setUserBackground(user.getId(), payload, this.authTokenV2, callback);
    }

    /**
     * Sends a POST with an empty JSON body to the user's email path.
     */
    public void getUserAnonEmail(User user, Callback<EmailResult> callback) {
        client.getUserEmail(user.getId(), new Object(), this.authTokenV2, callback);
    }

    /**
     * The follow is posted under the follower's id, with the target's id in to_user_id.
     */
    public void followUser(User user, User toFollow, Callback<UserResult> callback) {
        JsonObject payload = new JsonObject();

        payload.addProperty("to_user_id", toFollow.getId());

        client.followUser(user.getId(), payload, this.authTokenV2, callback);
    }

    /**
     * Both ids go into the DELETE path, and no body is sent.
     */
    public void unfollowUser(User user, User toUnfollow, Callback<UserResult> callback) {
        client.unfollowUser(user.getId(), toUnfollow.getId(), this.authTokenV2, callback);
    }

    public void getUserFeedback(User user, Callback<FeedbackResult> callback) {
        client.getUserFeedback(user.getId(), this.authTokenV2, callback);
    }

    public void getFollowedUsers(User user, Callback<FollowResults> callback) {
        client.getFollowedUsers(user.getId(), this.authTokenV2, callback);
    }

    /**
     * preferences is sent as the body exactly as the caller built it.
     */
    public void setUserRelevance(User user, Object preferences, Callback<Object> callback) {
        client.setUserRelevance(user.getId(), preferences, this.authTokenV2, callback);
    }

    // Results are processed here instead of being handed to a caller's callback
    public void searchForUsers(String query) {
        client.searchForUsers(query, this.authTokenV2, new Callback<UserSearchResults>() {
            @Override
            public void success(UserSearchResults userSearchResults, Response response) {
                // Processing happens inside the results object, and nothing is returned to the
                // caller.
                userSearchResults.process();
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures become ErrorEvent broadcasts.
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    /**
     * The body is {"promo_code": {"code": code}}.
     */
    public void redeemPromoCode(User user, String code, Callback<PromoCodeResult> callback) {
        JsonObject payload = new JsonObject();
        JsonObject req = new JsonObject();

        req.addProperty("code", code);
        payload.add("promo_code", req);

        client.redeemPromoCode(user.getId(), payload, this.authTokenV2, callback);
    }

    /**
     * The fulfillment lists use v3 paths and the v3 token. The four variants differ only in the
     * path suffix: receiving, received, sending and sent.
     */
    public void getInboundFulfillments(User user, Callback<FulfillmentResults> callback) {
        client.getInboundFulfillments(user.getId(), this.authTokenV3, callback);
    }

    public void getInboundCompletedFulfillments(User user, Callback<FulfillmentResults> callback) {
        client.getInboundCompletedFulfillments(user.getId(), this.authTokenV3, callback);
    }

    public void getOutboundFulfillments(User user, Callback<FulfillmentResults> callback) {
        client.getOutboundFulfillments(user.getId(), this.authTokenV3, callback);
    }

    public void getOutboundCompletedFulfillments(User user, Callback<FulfillmentResults> callback) {
        client.getOutboundCompletedFulfillments(user.getId(), this.authTokenV3, callback);
    }

    /**
     * Uses the /v2/deliveries endpoint with the v2 token. A numeric id of 17 becomes the path
     * segment "17", and the body is {"delivery": {"state": <state text>}}.
     */
    public void updateFulfillmentToState(Fulfillment fulfillment, FulfillmentState state, Callback<FulfillmentUpdateResult> callback) {
        JsonObject payload = new JsonObject();
        JsonObject delv = new JsonObject();

        delv.addProperty("state", state.getText());
        payload.add("delivery", delv);

        client.updateFulfillmentToState(String.valueOf(fulfillment.getId()), payload, this.authTokenV2, callback);
    }

    // Wishes
    public void getUnseenWishes(User user, Callback<WishSuggestionResults> callback) {
        // Suggestions are fetched for the given user's id with the v3 token.
        client.getUnseenWishes(user.getId(), this.authTokenV3, callback);
    }

    /**
     * after is the uid to page from and is passed through unchanged.
     */
    public void getUserWishes(User user, String after, Callback<WishResults> callback) {
        client.getUserWishes(user.getId(), after, this.authTokenV3, callback);
    }

    public void getUserGrantedWishes(User user, String after, Callback<WishResults> callback) {
        client.getUserGrantedWishes(user.getId(), after, this.authTokenV3, callback);
    }

    /**
     * Sends a DELETE on the wish's uid.
     */
    public void deleteWish(Wish wish, Callback<Object> callback) {
        client.deleteWish(wish.getUid(), this.authTokenV3, callback);
    }

    /**
     * Builds one query string holding five keys per attribute: displayValue, selected, type, value
     * and visible. For {display "Red Dress", selected, type "color", value "red", visible} and
     * {display "M", unselected, type "size", value "m", hidden}, the string begins
     * Red+Dress&<selected>=1&<type>=color&<value>=red&<visible>=1&<displayValue>=M&<selected>=0,
     * where <x> is the encoded key. An empty list produces an empty string, sent as a single
     * displayValue with no value.
     */
    public void getWishEstimate(List<WishAttribute> attributeList, Callback<WishEstimateResult> callback) {
        StringBuilder outstr = new StringBuilder();
        String kvtemplate = "&%s=%s";

        // The single-argument URLEncoder.encode uses the platform default charset and turns
        // brackets into %5B and %5D. These names then match the encoded name Retrofit emits for
        // the first parameter.
        String attrName = URLEncoder.encode("wish[attributes][][displayValue]");
        String selectedName = URLEncoder.encode("wish[attributes][][selected]");
        String typeName = URLEncoder.encode("wish[attributes][][type]");
        String valueName = URLEncoder.encode("wish[attributes][][value]");
        String visibleName = URLEncoder.encode("wish[attributes][][visible]");

        // The whole query is passed as the value of the first displayValue parameter
        for (int i = 0; i < attributeList.size() ; i++) {
            WishAttribute attr = attributeList.get(i);

            // The first display value gets no key, because Retrofit already writes the encoded
            // displayValue name and "=" in front of this string.
            if (i == 0) {
                // Special formatting for the first element
                outstr.append(URLEncoder.encode(attr.getDisplayValue()));
            } else {
                // Slap on a URL escaped version
                outstr.append(String.format(kvtemplate, attrName, URLEncoder.encode(attr.getDisplayValue())));
            }

            // Build up the rest of the string
            outstr.append(String.format(kvtemplate, selectedName, String.valueOf(attr.isSelected() ? 1 : 0)));
            // Type, value and display value must be non-null, since URLEncoder.encode throws
            // NullPointerException on null. Booleans are written as 1 or 0.
            outstr.append(String.format(kvtemplate, typeName, URLEncoder.encode(attr.getType())));
            outstr.append(String.format(kvtemplate, valueName, URLEncoder.encode(attr.getValue())));
            outstr.append(String.format(kvtemplate, visibleName, String.valueOf(attr.isVisible() ? 1 : 0)));
        }


        // Retrofit writes the declared name, then "=", then this string unencoded. The server
        // therefore reads one complete group of five parameters per attribute.
        client.getWishFulfillmentEstimate(outstr.toString(), this.authTokenV3, callback);
    }

    /**
     * Uri.getPath returns only the decoded path. For a URL with path /v3/streams/new and query
     * page=2, the result is /v3/streams/new, with the scheme, host, query and fragment dropped.
     */
    private String getPathFromUrl(String urlStr) {
        Uri uri = Uri.parse(urlStr);
        return uri.getPath();
    }
}
