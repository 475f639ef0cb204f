/*
 * Wraps a REST backend in one lazily created singleton: the private constructor builds an OkHttp
 * client, a Gson instance with custom adapters, and a Retrofit 1 adapter whose interceptor stamps
 * cache, time-zone, device and build headers onto every request. Public methods mostly pick the
 * right token, shape a small JSON body and hand the call plus the caller's callback to the
 * generated YDService proxy, so results arrive asynchronously. Two token fields are kept:
 * authTokenV2 in "Token token=" form for /v2 paths and authTokenV3 in Basic form for /v3 paths.
 * Callers set tokens and build info through the setters before issuing requests that need them.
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
import com.newrelic.agent.android.instrumentation.retrofit.RetrofitInstrumentation;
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
 * All network work is asynchronous: each public method returns at once and the outcome reaches a
 * Retrofit Callback, either the caller's or an inline one that posts events to EventManager.
 */
public class ApiClientMock {

    /**
     * Retrofit-generated proxy for YDService; created once in the constructor and used by every
     * public request method.
     */
    protected YDService client;
    /**
     * Kept as a field, but the adapter already holds it, so it runs for every request made through
     * client.
     */
    protected RequestInterceptor interceptor;
    /**
     * Holds the full Authorization header value for /v2 endpoints, already wrapped as Token
     * token="..."; null when cleared with a blank token.
     */
    protected String authTokenV2;
    /**
     * Holds the full Authorization header value for /v3 endpoints as Basic plus Base64;
     * isAuthenticated checks only this field.
     */
    protected String authTokenV3;
    /**
     * Time-zone ID of the device, read once at construction and sent on each request by the
     * interceptor.
     */
    protected String timeZone;
    /**
     * Filled by setBuildInfo; until then the interceptor reads null for this and buildNumber.
     */
    protected String buildVersion;
    protected String buildNumber;
    /**
     * Shared by the Retrofit converter and by the request builders that call toJsonTree, so nested
     * request bodies use the same type adapters as responses.
     */
    protected Gson gson;

    /**
     * Created on the first getInstance call and reused after that.
     */
    protected static ApiClientMock instance;

    /**
     * FULL makes Retrofit log request and response lines, headers and bodies, so the Authorization
     * header values appear in the log too.
     */
    private final RestAdapter.LogLevel LOG_LEVEL = RestAdapter.LogLevel.FULL;

    private static final String HEADER_CACHE  = "Cache-Control";
    private static final String HEADER_AUTH_TOKEN  = "Authorization";
    private static final String HEADER_TIME_ZONE = "X-FENRERIA-USER-TIMEZONE";
    private static final String HEADER_DEVICE_ID = "X-FENRERIA-DEVICE-ID";
    private static final String HEADER_PLATFORM = "X-FENRERIA-PLATFORM";
    private static final String HEADER_BUILD_VERSION = "X-FENRERIA-VERSION-ANDROID";
    private static final String HEADER_BUILD_NUMBER = "X-FENRERIA-BUILD-ANDROID";


	/**
	 * Retrofit 1 declaration of the backend: every method returns void and takes a Callback last,
	 * so Retrofit runs the call off the calling thread and reports success or failure to that
	 * callback.
	 */
	private interface YDService 
	{
        /**
         * Session refresh by numeric ID, authenticated with the /v2 token style.
         */
        @GET("/v2/sessions/{id}")
        void getSession(@Path("id") int id, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<SessionResult> callback);

		@POST("/v2/registrations")
		void registerUser(@Body Object body, Callback<SessionResult> callback);

        /**
         * Needs no token; the returned AuthToken feeds setAuthToken in getAnonAuthToken.
         */
        @POST("/v3/authentication/anonymous")
        void getAnonAuthToken(@Body Object body, Callback<AuthToken> callback);

		@POST("/v2/sessions")
		void logInUser(@Body AuthObject auth, Callback<SessionResult> callback);

        @POST("/v2/password_reset")
        void requestPasswordReset(@Body Object body, Callback<Object> callback);

        @POST("/v2/devices")
        void registerDevice(@Body Object body, @Header(HEADER_AUTH_TOKEN)String authToken, Callback<Object> callback);

        /**
         * encode = false keeps the slashes in path, so a multi-segment path taken from a server
         * URL is sent as-is rather than escaped into one segment.
         */
        @GET("/{path}")
        void getJourney(@Path(value = "path", encode = false) String path, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<JourneyResult> callback);

        /**
         * Sent without an Authorization header, so it works before any login.
         */
        @GET("/v3/settings/android")
        void getSettings(Callback<Settings> callback);

        /**
         * encodeValues = false means map values are inserted without escaping; values from
         * Stream.getQueryArgs must already be URL-safe.
         */
        @GET("/{path}")
        void getStreamData(@Path(value = "path", encode = false) String path, @Header(HEADER_AUTH_TOKEN) String authToken, @QueryMap(encodeValues = false) Map<String, String> args, Callback<StreamResult> callback);

        @GET("/{path}")
        void getStreamData(@Path(value = "path", encode = false) String path, @Query("after") String after, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<StreamResult> callback);

        /**
         * Same dynamic path style as getStreamData, with the search text in q and the paging
         * cursor in after.
         */
        @GET("/{path}")
        void getSearchStreamData(@Path(value = "path", encode = false) String path, @Query("q") String query, @Query("after") String after, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<StreamResult> callback);

        @GET("/{path}")
        void getPosting(@Path(value = "path", encode = false) String path, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Posting> callback);

        /**
         * Per-item fee lookup keyed by post UID plus a userid query; the public getFeeForPosting
         * goes through the list form instead.
         */
        @GET("/v3/retail/{post_uid}/fees")
        void getFeeForPosting(@Path("post_uid") String uid_str, @Query("userid") int userId, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Fee> callback);

        /**
         * Retrofit repeats the parameter for each list element, so two UIDs produce
         * itemuids[]=a&itemuids[]=b.
         */
        @GET("/v3/retail/fees")
        void getFeeForPostings(@Query("itemuids[]") List<String> uids, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FeeResult> callback);

        @POST("/v3/motivations")
        void createMotivation(@Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<MotivationCreationResults> callback);

        /**
         * PUT on an existing motivation; the body built by motivationDelivered carries only the
         * accepted/skipped flags.
         */
        @PUT("/v3/motivations/{motivation_uid}")
        void motivationDelivered(@Path("motivation_uid") String motivation_uid, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<MotivationDelivResults> callback);

        @POST("/v3/merchandise")
        void createMerchandise(@Body EditablePosting obj, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Posting> callback);

        @POST("/v3/feedback")
        void createFeedback(@Body Object obj, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FeedbackResult> callback);

        @GET("/v3/feedback/by-user-id/{user_id}/received")
        void getFeedbackReceived(@Path("user_id") int userId, @Header(HEADER_AUTH_TOKEN)String authToken, Callback<Feedback> callback);

        @GET("/v3/motivations/unseen")
        void getMotivationUnseen(@Header(HEADER_AUTH_TOKEN)String authToken, Callback<MotivationsUnseen> callback);

        @GET("/v3/feedback/unseen")
        void getFeedbackUnseen(@Header(HEADER_AUTH_TOKEN) String authToken, Callback<Feedback> callback);

        @GET("/v3/motivations/samples")
        void getMotivationEmojis(@Header(HEADER_AUTH_TOKEN)String authToken, Callback<MotivationsResult> callback);

        @GET("/v3/feedback/samples")
        void getFeedbackEmojis(@Header(HEADER_AUTH_TOKEN) String authToken, Callback<FeedbackSamples> callback);

        @GET("/v3/fulfillment/by-user-id/{id}/receiving")
        void getInboundFulfillments(@Path("id") int userId, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FulfillmentResults> callback);

        @GET("/v3/fulfillment/by-user-id/{id}/feedback-pending")
        void getInboundFulfillmentsFeedback(@Path("id") int userId, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FulfillmentResults> callback);

        /**
         * Marks the feedback prompt of one fulfillment as seen or skipped; the UID in the path is
         * also copied into the body.
         */
        @PUT("/v3/fulfillment/{fulfillment_uid}")
        void feedbackDeliveredFulfillment(@Path("fulfillment_uid") String fulfillment_uid, @Body Object body,@Header(HEADER_AUTH_TOKEN)String authToken, Callback<Feedback> callback);

        @PUT("/v3/feedback/{feedback_uid}")
        void feedbackDelivered(@Path("feedback_uid") String feedback_uid, @Body Object body,@Header(HEADER_AUTH_TOKEN)String authToken, Callback<Feedback> callback);

        @POST("/v3/wishes")
        void createWish(@Body Object obj, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<WishCreationResults> callback);

        @PUT("/v3/merchandise/{post_uid}")
        void editPosting(@Path("post_uid") String post_uid, @Body EditablePosting post, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Posting> callback);

        @PUT("/v3/retail/{post_uid}/available")
        void makePostingAvailable(@Path("post_uid") String post_uid, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        /**
         * Checkout takes the Invoice object directly as the body, serialized with the shared Gson.
         */
        @PUT("/v3/retail/checkout")
        void makePurchase(@Body Invoice invoice, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<PurchaseResult> callback);

        @PUT("/v3/merchandise/{uid}/flag")
        void flagPosting(@Path("uid") String post_uid, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        @PUT("/v3/merchandise/{uid}/like")
        void likePosting(@Path("uid") String post_uid, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        @DELETE("/v3/merchandise/{uid}/like")
        void unlikePosting(@Path("uid") String post_uid, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        /**
         * Claim also takes an Invoice body, unlike the other retail PUTs that send an empty
         * object.
         */
        @PUT("/v3/retail/{uid}/claim")
        void claimPosting(@Path("uid") String post_uid, @Body Invoice body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        @PUT("/v3/retail/{uid}/in-use")
        void pullPosting(@Path("uid") String post_uid, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        @DELETE("/v3/merchandise/{uid}")
        void exilePosting(@Path("uid") String post_uid, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        @GET("/v2/users/{id}")
        void getUser(@Path("id") int userId, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserResult> callback);

        /**
         * Returns the User type from the util package, not the model User used elsewhere in this
         * class.
         */
        @GET("/v3/users/me")
        void usersMe(@Header(HEADER_AUTH_TOKEN) String authToken, Callback<com.fenreria.fenreria.api.util.User> callback);

        /**
         * setUserMessage, setUserImage and setUserBackground all PUT to this same path; only the
         * body key differs.
         */
        @PUT("/v2/users/{id}")
        void setUserMessage(@Path("id") int userId, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserResult> callback);

        @PUT("/v2/users/{id}/address")
        void setUserAddress(@Path("id") int userId, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserResult> callback);

        @PUT("/v2/users/{id}/payment_method")
        void setUserPaymentMethod(@Path("id") int userId, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserResult> callback);

        @PUT("/v2/users/{id}")
        void setUserImage(@Path("id") int userId, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserResult> callback);

        @PUT("/v2/users/{id}")
        void setUserBackground(@Path("id") int userId, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserResult> callback);

        @POST("/v2/users/{id}/email")
        void getUserEmail(@Path("id") int userId, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<EmailResult> callback);

        @POST("/v2/users/{id}/follows")
        void followUser(@Path("id") int userId, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserResult> callback);

        /**
         * Both the follower's ID and the followed user's ID are in the path; no body is sent.
         */
        @DELETE("/v2/users/{user_id}/follows/{follow_id}")
        void unfollowUser(@Path("user_id") int userId, @Path("follow_id") int followId, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserResult> callback);

        @GET("/v2/users/{id}/reviews")
        void getUserFeedback(@Path("id") int userId, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FeedbackResult> callback);

        @GET("/v2/users/{id}/follows")
        void getFollowedUsers(@Path("id") int userId, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FollowResults> callback);

        @POST("/v2/users/{id}/category_preferences")
        void setUserRelevance(@Path("id") int userId, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        @GET("/v2/users")
        void searchForUsers(@Query("q") String query, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<UserSearchResults> callback);

        @POST("/v2/users/{id}/promo_codes")
        void redeemPromoCode(@Path("id") int userId, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<PromoCodeResult> callback);

        @GET("/v3/fulfillment/by-user-id/{id}/received")
        void getInboundCompletedFulfillments(@Path("id") int userId, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FulfillmentResults> callback);

        @GET("/v3/fulfillment/by-user-id/{id}/sending")
        void getOutboundFulfillments(@Path("id") int userId, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FulfillmentResults> callback);

        @GET("/v3/fulfillment/by-user-id/{id}/sent")
        void getOutboundCompletedFulfillments(@Path("id") int userId, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FulfillmentResults> callback);

        /**
         * Deliveries are addressed by a String ID on the /v2 path, so the V2 token is used.
         */
        @PUT("/v2/deliveries/{id}")
        void updateFulfillmentToState(@Path("id") String deliveryId, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<FulfillmentUpdateResult> callback);

        @GET("/v3/wishes/by-user-id/{id}/suggestions")
        void getUnseenWishes(@Path("id") int userId, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<WishSuggestionResults> callback);

        /**
         * after is a paging cursor; passing null makes Retrofit omit the query parameter and ask
         * for the first page.
         */
        @GET("/v3/wishes/by-user-id/{id}")
        void getUserWishes(@Path("id") int userId, @Query("after") String after, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<WishResults> callback);

        @GET("/v3/wishes/by-user-id/{id}/granted")
        void getUserGrantedWishes(@Path("id") int userId, @Query("after") String after, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<WishResults> callback);

        @DELETE("/v3/wishes/{id}")
        void deleteWish(@Path("id") String uid, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<Object> callback);

        /**
         * encodeName = true escapes the brackets in the parameter name while encodeValue = false
         * sends the value raw, which lets getWishEstimate pack extra &name=value pairs into this
         * one value.
         */
        @GET("/v3/wishes/suggestion-estimate")
        void getWishFulfillmentEstimate(@Query(value = "wish[attributes][][displayValue]", encodeName = true, encodeValue = false) String params, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<WishEstimateResult> callback);

        /**
         * The taxonomy calls take no Authorization header and can run before login.
         */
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
         * Store lookup for a user by ID, also sent without a token.
         */
        @GET("/v3/taxonomy/store/by-user-id/{id}")
        void getStoreForUser(@Path("id") int userId, Callback<StoreResult> callback);

        @GET("/v3/taxonomy/tabs/android/default")
        void getTabs(Callback<TabResult> callback);

        @GET("/v3/taxonomy/tabs/android/by-user-id/{id}")
        void getTabsForUser(@Path("id") int userId, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<TabResult> callback);

        /**
         * Visit lifecycle: startVisit creates one, resume and end address it by UID; all three
         * send an empty JSON object body.
         */
        @POST("/v3/visits")
        void startVisit(@Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<VisitResult> callback);

        @PUT("/v3/visits/{id}/resume")
        void resumeVisit(@Path("id") String uid, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<VisitResult> callback);

        @PUT("/v3/visits/{id}")
        void endVisit(@Path("id") String uid, @Body Object body, @Header(HEADER_AUTH_TOKEN) String authToken, Callback<VisitResult> callback);
	}
	
    /**
     * Lazily builds the single instance; every caller shares the same tokens, build info and
     * Retrofit client.
     */
    public static ApiClientMock getInstance() 
    {
        if (instance == null) {
            instance = new ApiClientMock();
        }

        return instance;
    }

    /**
     * Formats with String.format before logging at debug level under the "ApiClient" tag; a
     * message with stray % signs and no args would throw.
     */
    private static void Log(String msg, Object... args) {
        Log.d("ApiClient", String.format(msg, args));
    }

    /**
     * Order matters only for Gson: it must exist before the GsonConverter is built, because the
     * converter reads and writes every body with it.
     */
    private ApiClientMock() {
        OkHttpClient okclient = new OkHttpClient();
        // Connection setup is limited to 15 seconds and each read or write to 20 seconds.
        okclient.setConnectTimeout(15, TimeUnit.SECONDS);
        okclient.setReadTimeout(20, TimeUnit.SECONDS);
        okclient.setWriteTimeout(20, TimeUnit.SECONDS);
        // Registers custom adapters for six model types; any Posting, EditablePosting,
        // Fulfillment, User, JourneyStep or Wish in a request or response goes through them.
        gson = new GsonBuilder().registerTypeAdapter(Posting.class, new PostingAdapter()).registerTypeAdapter(EditablePosting.class, new EditablePostingAdapter()).registerTypeAdapter(Fulfillment.class, new FulfillmentAdapter()).registerTypeAdapter(User.class, new UserAdapter()).registerTypeAdapter(JourneyStep.class, new JourneyStepAdapter()).registerTypeAdapter(Wish.class, new WishAdapter()).create();

        // Runs once per outgoing request and reads the fields at that moment, so later changes to
        // timeZone or build info show up on the next request.
        interceptor = new RequestInterceptor() {

            @Override
            public void intercept(RequestFacade request) {
                // The three cache headers together ask for no caching at HTTP/1.1 and HTTP/1.0
                // level, so every call returns fresh server data.
                request.addHeader(HEADER_CACHE, "no-cache, no-store, must-revalidate");
                request.addHeader("Pragma", "no-cache");
                request.addHeader("Expires", "0");
                request.addHeader(HEADER_TIME_ZONE, timeZone);
                request.addHeader(HEADER_DEVICE_ID, FenreriaApp.DEVICE_ID);
                request.addHeader(HEADER_PLATFORM, "android");
                request.addHeader(HEADER_BUILD_VERSION, buildVersion);
                request.addHeader(HEADER_BUILD_NUMBER, buildNumber);
                // Declares every request as UTF-8 JSON, matching the GsonConverter output.
                request.addHeader("Content-Type", "application/json; charset=utf-8");
            }

        };

        RestAdapter.Builder builder = new RestAdapter.Builder();
        OkClient client = new OkClient(okclient);

        // The client is attached through the New Relic instrumentation
        RestAdapter.Builder adapterBuilder = !(builder instanceof RestAdapter.Builder) ? builder.setClient(client) : RetrofitInstrumentation.setClient(builder, client);
        // The base URL comes from BuildConfigHelper.getApiRootMock; every path in YDService is
        // resolved against it.
        RestAdapter adapter = adapterBuilder.setEndpoint(BuildConfigHelper.getApiRootMock()).setRequestInterceptor(interceptor).setConverter(new GsonConverter(gson)).setLogLevel(LOG_LEVEL).build();
        // Generates the proxy that turns each YDService call into an HTTP request.
        this.client = adapter.create(YDService.class);

        // Read after the adapter is built but still inside the constructor, so no request can go
        // out before timeZone is set.
        TimeZone tz = TimeZone.getDefault();
        timeZone = tz.getID();
    }

    /**
     * Only the V3 token counts; a session with just a V2 token reports false.
     */
    public boolean isAuthenticated() {
        return StringUtils.isNotBlank(authTokenV3);
    }

    /**
     * Builds HTTP Basic credentials with an empty user name and the token as password: token "abc"
     * becomes ":abc", Base64 "OmFiYw==", stored as "Basic OmFiYw==". NO_WRAP keeps the encoded
     * text on one line so the header has no line break.
     */
    public void setAuthToken(@NonNull String token) {
        // A blank or null token clears the V3 token instead of encoding it, so isAuthenticated
        // turns false.
        if (StringUtils.isBlank(token)) {
            authTokenV3 = null;
            return;
        }

        byte[] data = String.format(":%s", token).getBytes();
        String newToken = String.format("Basic %s", Base64.encodeToString(data, Base64.NO_WRAP));

        authTokenV3 = newToken;
    }

    /**
     * Stores the token in Token form: "abc" becomes Token token="abc". A blank or null value
     * clears the field.
     */
    public void setV2AuthToken(@NonNull String token) {
        if (StringUtils.isBlank(token)) {
            authTokenV2 = null;
            return;
        }

        authTokenV2 = String.format("Token token=\"%s\"", token);
    }

    /**
     * Must run before requests for the version headers to carry values; versionCode 42 is sent as
     * the string "42".
     */
    public void setBuildInfo(PackageInfo pkInfo) {
        buildVersion = pkInfo.versionName;
        buildNumber = String.format("%d", pkInfo.versionCode);
    }

    /**
     * Posts an empty JSON object and, on success, stores the returned token before posting events,
     * so listeners of AnonBrowserEvent already see isAuthenticated as true.
     */
    public void getAnonAuthToken() {
        client.getAnonAuthToken(new Object(), new Callback<AuthToken>() {
            @Override
            public void success(AuthToken auth, Response response) {
                setAuthToken(auth.getToken());
                EventManager.getInstance().postEvent(new AnonBrowserEvent());
                // The credit event takes its value from SessionManager at the moment the anonymous
                // token arrives.
                EventManager.getInstance().postEvent(new UserCreditUpdatedEvent(SessionManager.getInstance().getCurrentYRD()));
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures reach the app only as an ErrorEvent; this method has no callback of its
                // own.
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    public void logInUser(AuthObject auth, Callback<SessionResult> callback) 
    {
    	client.logInUser(auth, callback);
    }
    
    /**
     * Wraps both objects into one body of the form {"user":{...},"auth":{...}}, each serialized as
     * its declared class through the shared Gson.
     */
    public void registerUser(RegistrationUser user, AuthObject auth, Callback<SessionResult> callback) 
    {
    	JsonObject request = new JsonObject();
    	request.add("user", gson.toJsonTree(user, RegistrationUser.class));
        request.add("auth", gson.toJsonTree(auth, AuthObject.class));
    	client.registerUser(request, callback);
    }

    /**
     * Registers this device for alerts under the user's ID, with the push registration ID as token
     * and the device ID shared by the app; authenticated with the V2 token.
     */
    public void registerDevice(User user, String regId, Callback<Object> callback)
    {
        JsonObject device = new JsonObject();

        device.addProperty("user_id", user.getId());
        device.addProperty("device_id", FenreriaApp.DEVICE_ID);
        device.addProperty("token", regId);
        device.addProperty("can_receive_alert", true);

        client.registerDevice(device, this.authTokenV2, callback);
    }

    /**
     * Only the session's ID is sent; the refreshed data comes back in the callback.
     */
    public void refreshSession(Session session, Callback<SessionResult> callback) {
        client.getSession(session.getId(), authTokenV2, callback);
    }

    /**
     * The body is {"email": email}; success posts PasswordRequestSentEvent and failure posts
     * ErrorEvent.
     */
    public void requestPasswordReset(String email) {
        JsonObject request = new JsonObject();
        request.addProperty("email", email);

        client.requestPasswordReset(request, new Callback<Object>() {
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
     * The server assigns the visit; the returned VisitResult supplies the UID used by resumeVisit
     * and endVisit.
     */
    public void startVisit(Callback<VisitResult> callback) {
        client.startVisit(new Object(), authTokenV3, callback);
    }

    public void resumeVisit(Visit visit, Callback<VisitResult> callback) {
        client.resumeVisit(visit.getUid(), new Object(), authTokenV3, callback);
    }

    public void endVisit(Visit visit, Callback<VisitResult> callback) {
        client.endVisit(visit.getUid(), new Object(), authTokenV3, callback);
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
     * Without a signed-in user the default store is requested; otherwise the store keyed by that
     * user's ID.
     */
    public void getStore(Callback<StoreResult> callback) {
        User currentUser = SessionManager.getInstance().getCurrentUser();

        if (currentUser == null) {
            client.getStore(callback);
            return;
        }

        client.getStoreForUser(currentUser.getId(), callback);
    }

    /**
     * Same choice as getStore, but the per-user call also sends the V3 token.
     */
    public void getTabs(Callback<TabResult> callback) {
        User currentUser = SessionManager.getInstance().getCurrentUser();

        if (currentUser == null) {
            client.getTabs(callback);
            return;
        }

        client.getTabsForUser(currentUser.getId(), authTokenV3, callback);
    }

    /**
     * A blank URL sends nothing, and the callback is then never called. Only the path of the URL
     * is used; host and query are dropped and the request goes to the configured base URL.
     */
    public void getJourney(String url, Callback<JourneyResult> callback) {
        if (StringUtils.isNotBlank(url)) {
            client.getJourney(getPathFromUrl(url), authTokenV3, callback);
        }

    }
	
    public void getSettings(Callback<Settings> callback) {
        client.getSettings(callback);
    }

    public void getMotivationEmojis(Callback<MotivationsResult> callback) { client.getMotivationEmojis(authTokenV3, callback); }

    public void getMotivationUnseen(Callback<MotivationsUnseen> callback) { client.getMotivationUnseen(authTokenV3, callback); }

    /**
     * The path and the query arguments travel separately: getPathFromUrl drops any query in the
     * stream URL, and the args map is appended unescaped through the QueryMap.
     */
    public void getStreamData(Stream stream, Callback<StreamResult> callback) {
        String path = getPathFromUrl(stream.getUrl());
        Map<String, String> args = stream.getQueryArgs();
        client.getStreamData(path, authTokenV3, args, callback);
    }

    /**
     * Uses the post's detail URL path when there is one; otherwise falls back to
     * /v3/merchandise/<uid>.json, so a post with UID "p1" and no detail URL requests
     * /v3/merchandise/p1.json.
     */
    public void getPosting(Posting post, Callback<Posting> callback) {
        String url = post.getDetailUrl();
        String s = StringUtils.isBlank(url) ? String.format("/v3/merchandise/%s.json", post.getUid()) : getPathFromUrl(url);
        client.getPosting(s, authTokenV3, callback);
    }

    /**
     * Wraps the single UID in a one-element list and goes through the batch endpoint, so the
     * result is a FeeResult; the user argument is not sent.
     */
    public void getFeeForPosting(Posting post, User user, Callback<FeeResult> callback) {
        List<String> uid = new ArrayList<String>();
        uid.add(post.getUid());
        client.getFeeForPostings(uid, authTokenV3, callback);
    }

    public void getFeeForPostings(List<String> uids, Callback<FeeResult> callback) {
        client.getFeeForPostings(uids, authTokenV3, callback);
    }

    public void createMerchandise(EditablePosting post, Callback<Posting> callback) {
        client.createMerchandise(post, authTokenV3, callback);
    }

    /**
     * Body is {"motivation":{...}} with the motivation serialized through the shared Gson.
     */
    public void  createMotivation(Motivation motivation, Callback<MotivationCreationResults> callback) {
        JsonObject request = new JsonObject();
        request.add("motivation", gson.toJsonTree(motivation, Motivation.class));
        client.createMotivation(request, authTokenV3, callback);
    }

    /**
     * The flags come only from seen_unseen: exactly "accepted" sends accepted true and skipped
     * false, and any other string marks it skipped. A null seen_unseen throws NullPointerException
     * before any request.
     */
    public void motivationDelivered(String motivation_uid, String seen_unseen, Callback<MotivationDelivResults> callback) {
        // A fresh Motivation carries only the two flags, so no other fields of the original
        // motivation are sent.
        Motivation newmot = new Motivation();
        JsonObject request = new JsonObject();
        if (seen_unseen.equals("accepted")){
            newmot.setAccepted(true);
            newmot.setSkipped(false);
        }else {
            newmot.setAccepted(false);
            newmot.setSkipped(true);
        }
        request.add("motivation", gson.toJsonTree(newmot, Motivation.class));
        client.motivationDelivered(motivation_uid, request, authTokenV3, callback);
    }

    public void  createFeedback(Feedback feedback, Callback<FeedbackResult> callback) {
        JsonObject request = new JsonObject();
        request.add("feedback", gson.toJsonTree(feedback, Feedback.class));
        client.createFeedback(request, authTokenV3, callback);
    }

    public void getFeedbackReceived(int UserId, Callback<Feedback> callback) {
        client.getFeedbackReceived(UserId, authTokenV3, callback);
    }

    public void getFeedbackUnseen(Callback<Feedback> callback) { client.getFeedbackUnseen(authTokenV3, callback); }

    public void getFeedbackEmojis(Callback<FeedbackSamples> callback) { client.getFeedbackEmojis(authTokenV3, callback); }

    public void getInboundFulfillmentsFeedback(User user, Callback<FulfillmentResults> callback) {
        client.getInboundFulfillmentsFeedback(user.getId(), authTokenV3, callback);
    }

    /**
     * The same UID is used as the path and as the body's delivery UID. A seen prompt sends seen
     * true and skipped false; an unseen one marks the prompt skipped.
     */
    public void feedbackDeliveredFulfillment(String feedback_uid, FeedbackSeenFulfillment feedback, Callback<Feedback> callback) {
        FeedbackSeenFulfillment newfb = new FeedbackSeenFulfillment();
        JsonObject request = new JsonObject();
        newfb.setDeliveryUid(feedback_uid);
        if (feedback.getFeedbackPromptSeen()){
            newfb.setFeedbackPromptSeen(true);
            newfb.setFeedbackPromptSkipped(false);
        }else{
            newfb.setFeedbackPromptSkipped(true);
            newfb.setFeedbackPromptSkipped(true);
        }
        request.add("fulfillment", gson.toJsonTree(newfb, FeedbackSeenFulfillment.class));
        Log.i("INFO", "");
        client.feedbackDeliveredFulfillment(feedback_uid, request, authTokenV3, callback);
    }

    /**
     * Builds a fresh FeedbackSeen from just three values of the argument: seen, the trimmed
     * response and skipped. A null response throws NullPointerException at the trim.
     */
    public void feedbackDelivered(String feedback_uid, FeedbackSeen feedback, Callback<Feedback> callback) {
        FeedbackSeen newfb = new FeedbackSeen();
        JsonObject request = new JsonObject();
        if (feedback.getSeen()){
            newfb.setSeen(true);
        }else{
            newfb.setSeen(false);
        }
        newfb.setResponse(feedback.getResponse().trim());
        if (feedback.getSkipped()){
            newfb.setSkipped(true);
        }else{
            newfb.setSkipped(false);
        }
        request.add("feedback", gson.toJsonTree(newfb, FeedbackSeen.class));
        client.feedbackDelivered(feedback_uid, request, authTokenV3, callback);
    }

    /**
     * Body has the shape {"wish":{"attributes":[...]}}, keeping the caller's order; an empty list
     * sends an empty array.
     */
    public void createWish(List<WishAttribute> wishAttributes, Callback<WishCreationResults> callback) {
        JsonObject body = new JsonObject();
        JsonObject wish = new JsonObject();
        JsonArray attributes = new JsonArray();

        for (WishAttribute attribute : wishAttributes) {
            attributes.add(gson.toJsonTree(attribute, WishAttribute.class));
        }

        wish.add("attributes", attributes);
        body.add("wish", wish);
        client.createWish(body, authTokenV3, callback);
    }

    /**
     * The UID in the path is taken from the same EditablePosting that forms the body.
     */
    public void editPosting(EditablePosting post, Callback<Posting> callback) {
        client.editPosting(post.getUid(), post, authTokenV3, callback);
    }

    /**
     * Body holds the price, the strategy text and, only when max is not null, maximumMarkdown; a
     * null max leaves the key out entirely rather than sending JSON null.
     */
    public void makePostingAvailable(Posting post, int yrdPrice, PricingStrategy strategy, @Nullable Double max, Callback<Object> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("yrdPrice", yrdPrice);
        body.addProperty("strategy", strategy.getText());

        if (max != null) body.addProperty("maximumMarkdown", max);

        client.makePostingAvailable(post.getUid(), body, authTokenV3, callback);
    }

    public void makePurchase(Invoice invoice, Callback<PurchaseResult> callback) {
        client.makePurchase(invoice, authTokenV3, callback);
    }

    /**
     * Nests the reason as {"flag":{"reason": reason}}.
     */
    public void flagPosting(Posting post, String reason, Callback<Object> callback) {
        JsonObject body = new JsonObject();
        JsonObject flag = new JsonObject();
        flag.addProperty("reason", reason);
        body.add("flag", flag);
        client.flagPosting(post.getUid(), body, authTokenV3, callback);
    }

    /**
     * Like and pull send an empty JSON object because the PUT endpoints declare a body; unlike and
     * exile are DELETEs without one.
     */
    public void likePosting(Posting post, Callback<Object> callback) {
        client.likePosting(post.getUid(), new Object(), authTokenV3, callback);
    }

    public void unlikePosting(Posting post, Callback<Object> callback) {
        client.unlikePosting(post.getUid(), authTokenV3, callback);
    }

    public void pullPosting(Posting post, Callback<Object> callback) {
        client.pullPosting(post.getUid(), new Object(), authTokenV3, callback);
    }

    public void exilePosting(Posting post, Callback<Object> callback) {
        client.exilePosting(post.getUid(), authTokenV3, callback);
    }

    /**
     * User profile calls on /v2 paths all authenticate with authTokenV2.
     */
    public void getUser(User user, Callback<UserResult> callback) {
        client.getUser(user.getId(), authTokenV2, callback);
    }

    public void usersMe(Callback<com.fenreria.fenreria.api.util.User> callback) {
        client.usersMe(authTokenV3, callback);
    }

    /**
     * The message is stored under the display_location key of the user record.
     */
    public void setUserMessage(User user, String message, Callback<UserResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("display_location", message);

        client.setUserMessage(user.getId(), body, authTokenV2, callback);
    }

    /**
     * Body is {"address":{...}} with the address serialized through the shared Gson.
     */
    public void setUserAddress(User user, Address _address, Callback<UserResult> callback) {
        JsonObject body = new JsonObject();
        body.add("address", gson.toJsonTree(_address,Address.class));
        client.setUserAddress(user.getId(), body, authTokenV2, callback);
    }

    public void setUserPaymentMethod(User user, PaymentMethod method, Callback<UserResult> callback) {
        JsonObject body = new JsonObject();
        body.add("payment_method", gson.toJsonTree(method,PaymentMethod.class));
        client.setUserPaymentMethod(user.getId(), body, authTokenV2, callback);
    }

    public void setUserImage(User user, String url, Callback<UserResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("picture_url", url);
        client.setUserImage(user.getId(), body, authTokenV2, callback);
    }

    public void setUserBackground(User user, String url, Callback<UserResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("background_picture_url", url);
        client.setUserBackground(user.getId(), body, authTokenV2, callback);
    }

    /**
     * POSTs an empty object to the user's email path and returns the EmailResult.
     */
    public void getUserAnonEmail(User user, Callback<EmailResult> callback) {
        client.getUserEmail(user.getId(), new Object(), authTokenV2, callback);
    }

    /**
     * The follower goes in the path and the followed user's ID in the body as to_user_id.
     */
    public void followUser(User user, User toFollow, Callback<UserResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("to_user_id", toFollow.getId());
        client.followUser(user.getId(), body, authTokenV2, callback);
    }

    public void unfollowUser(User user, User toUnfollow, Callback<UserResult> callback) {
        client.unfollowUser(user.getId(), toUnfollow.getId(), authTokenV2, callback);
    }

    public void getUserFeedback(User user, Callback<FeedbackResult> callback) {
        client.getUserFeedback(user.getId(), authTokenV2, callback);
    }

    public void getFollowedUsers(User user, Callback<FollowResults> callback) {
        client.getFollowedUsers(user.getId(), authTokenV2, callback);
    }

    /**
     * The relevance object is sent as the body unchanged, serialized by the shared Gson.
     */
    public void setUserRelevance(User user, Object relevance, Callback<Object> callback) {
        client.setUserRelevance(user.getId(), relevance, authTokenV2, callback);
    }

    /**
     * No callback reaches the caller: success hands the results to their own process method, and
     * failure posts ErrorEvent.
     */
    public void searchForUsers(String text) {
        client.searchForUsers(text, authTokenV2, new Callback<UserSearchResults>() {
            @Override
            public void success(UserSearchResults userSearchResults, Response response) {
                userSearchResults.process();
            }

            @Override
            public void failure(RetrofitError error) {
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    /**
     * Nests the code as {"promo_code":{"code": code}} and posts it under the user's ID.
     */
    public void redeemPromoCode(User user, String code, Callback<PromoCodeResult> callback) {
        JsonObject body = new JsonObject();
        JsonObject promoCode = new JsonObject();
        promoCode.addProperty("code", code);
        body.add("promo_code", promoCode);
        client.redeemPromoCode(user.getId(), body, authTokenV2, callback);
    }

    /**
     * The four fulfillment lists differ only by path: receiving, received, sending and sent, all
     * keyed by user ID with the V3 token.
     */
    public void getInboundFulfillments(User user, Callback<FulfillmentResults> callback) {
        client.getInboundFulfillments(user.getId(), authTokenV3, callback);
    }

    public void getInboundCompletedFulfillments(User user, Callback<FulfillmentResults> callback) {
        client.getInboundCompletedFulfillments(user.getId(), authTokenV3, callback);
    }

    public void getOutboundFulfillments(User user, Callback<FulfillmentResults> callback) {
        client.getOutboundFulfillments(user.getId(), authTokenV3, callback);
    }

    public void getOutboundCompletedFulfillments(User user, Callback<FulfillmentResults> callback) {
        client.getOutboundCompletedFulfillments(user.getId(), authTokenV3, callback);
    }

    /**
     * Sends {"delivery":{"state": text}} with the state's text to the /v2 deliveries path, so the
     * V2 token is used even though the other fulfillment calls use V3.
     */
    public void updateFulfillmentToState(Fulfillment fulfillment, FulfillmentState newState, Callback<FulfillmentUpdateResult> callback) {
        JsonObject body = new JsonObject();
        JsonObject delivery = new JsonObject();
        delivery.addProperty("state", newState.getText());
        body.add("delivery", delivery);
        client.updateFulfillmentToState(fulfillment.getId(), body, authTokenV2, callback);
    }

    public void getUnseenWishes(User user, Callback<WishSuggestionResults> callback) {
        client.getUnseenWishes(user.getId(), authTokenV3, callback);
    }

    /**
     * after is passed through as the paging cursor; null asks for the first page.
     */
    public void getUserWishes(User user, String after, Callback<WishResults> callback) {
        client.getUserWishes(user.getId(), after, authTokenV3, callback);
    }

    public void getUserGrantedWishes(User user, String after, Callback<WishResults> callback) {
        client.getUserGrantedWishes(user.getId(), after, authTokenV3, callback);
    }

    public void deleteWish(Wish wish, Callback<Object> callback) {
        client.deleteWish(wish.getUid(), authTokenV3, callback);
    }

    /**
     * Builds one raw string that becomes the value of the displayValue parameter; since Retrofit
     * does not encode that value, every piece is encoded here.
     */
    public void getWishEstimate(List<WishAttribute> wishAttributes, Callback<WishEstimateResult> callback) {
        StringBuilder sb = new StringBuilder();
        String format = "&%s=%s";

        // Tag names are encoded once so brackets become %5B and %5D; the parameter name that
        // Retrofit writes is escaped the same way through encodeName.
        String displayTag = java.net.URLEncoder.encode("wish[attributes][][displayValue]");
        String selectedTag = java.net.URLEncoder.encode("wish[attributes][][selected]");
        String typeTag = java.net.URLEncoder.encode("wish[attributes][][type]");
        String valueTag = java.net.URLEncoder.encode("wish[attributes][][value]");
        String visibleTag = java.net.URLEncoder.encode("wish[attributes][][visible]");

        // The first display value is the value of the query parameter itself; the rest are appended as raw pairs
        for (int i = 0; i < wishAttributes.size(); i++) {
            WishAttribute attr = wishAttributes.get(i);
            if (i == 0) {
                // Values are form-encoded, so a display value "Size 8" becomes "Size+8".
                sb.append(java.net.URLEncoder.encode(attr.getDisplayValue()));
            } else {
                sb.append(String.format(format, displayTag, java.net.URLEncoder.encode(attr.getDisplayValue())));
            }

            // Booleans go out as 1 or 0; an attribute that is selected and hidden adds selected=1
            // and visible=0.
            sb.append(String.format(format, selectedTag, String.valueOf(attr.isSelected() ? 1 : 0)));
            sb.append(String.format(format, typeTag, java.net.URLEncoder.encode(attr.getType())));
            sb.append(String.format(format, valueTag, java.net.URLEncoder.encode(attr.getValue())));
            sb.append(String.format(format, visibleTag, String.valueOf(attr.isVisible() ? 1 : 0)));
        }

        // For one attribute with display value "Red", the query becomes the encoded displayValue
        // name equal to Red, followed by the selected, type, value and visible pairs; an empty
        // list sends an empty value.
        client.getWishFulfillmentEstimate(sb.toString(), authTokenV3, callback);
    }

    /**
     * Keeps only the path of the URL: scheme, host, query and fragment are dropped, so requests
     * always go to the configured base URL.
     */
    private String getPathFromUrl(String url) {
        return Uri.parse(url).getPath();
    }
}
