/*
 * Acts as the app's single navigation hub: it builds Intents for each screen, starts them from an
 * activity, and routes deeplink URLs to those same Intents. Screens that need an account are
 * gated. The target Intent is parked in pendingIntent, SignupActivity is opened for REQUEST_LOGIN,
 * and handlePendingIntent later starts the parked target. init registers a local broadcast
 * receiver and subscribes this singleton to EventManager updates. Events that arrive while no
 * activity is set are kept in queuedActions and replayed when setCurrentActivity supplies one. The
 * current activity, the parked Intent and its request code, the queued events and a collection id
 * awaiting taxonomy data are all shared mutable state on the one instance.
 */
package com.fenreria.fenreria.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cloudinary.utils.StringUtils;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.Settings;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.activity.AccountActivity;
import com.fenreria.fenreria.activity.CheckoutActivity;
import com.fenreria.fenreria.activity.DetailsActivity;
import com.fenreria.fenreria.activity.FeedbackActivity;
import com.fenreria.fenreria.activity.FollowingActivity;
import com.fenreria.fenreria.activity.FulfillmentsActivity;
import com.fenreria.fenreria.activity.GiveActivity;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.activity.InviteActivity;
import com.fenreria.fenreria.activity.JourneyActivity;
import com.fenreria.fenreria.activity.MotivationReceivedActivity;
import com.fenreria.fenreria.activity.MyProfileActivity;
import com.fenreria.fenreria.activity.MyWishesActivity;
import com.fenreria.fenreria.activity.PostItemInfoActivity;
import com.fenreria.fenreria.activity.PostItemPhotoActivity;
import com.fenreria.fenreria.activity.PromoActivity;
import com.fenreria.fenreria.activity.RelevanceActivity;
import com.fenreria.fenreria.activity.ReviewsActivity;
import com.fenreria.fenreria.activity.SearchActivity;
import com.fenreria.fenreria.activity.SignupActivity;
import com.fenreria.fenreria.activity.SubdepartmentActivity;
import com.fenreria.fenreria.activity.TrackActivity;
import com.fenreria.fenreria.activity.WishCatcherActivity;
import com.fenreria.fenreria.activity.WishRefinerActivity;
import com.fenreria.fenreria.activity.YDActivity;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.EditablePosting;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.model.Wish;
import com.fenreria.fenreria.api.taxonomy.Brand;
import com.fenreria.fenreria.api.taxonomy.Collection;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.api.util.FilterableStream;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.AnonBrowserEvent;
import com.fenreria.fenreria.utility.events.CollectionsUpdatedEvent;
import com.fenreria.fenreria.utility.events.DeeplinkEvent;
import com.fenreria.fenreria.utility.events.JourneyUpdatedEvent;
import com.fenreria.fenreria.utility.events.SettingsLoadedEvent;
import com.fenreria.fenreria.utility.events.UserLoginEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class YDNavController {
    /**
     * Request codes passed to startActivityForResult by this controller and its callers;
     * REQUEST_LOGIN is what openLoginFlow uses for the signup screen.
     */
    public static final int REQUEST_LOGIN = 1;
    public static final int RESULT_REQUEST_LOGIN = 2;
    public static final int RESULT_REQUEST_SIGNUP = 3;
    public static final int REQUEST_VERIFY = 2;
    public static final int REQUEST_POST = 1111;
    public static final int REQUEST_REGISTER = 1112;
    public static final int REQUEST_REGISTER_FOR_POST = 1113;
    public static final int REQUEST_RELEVANCE = 1114;
    /**
     * Sentinel meaning "no request code"; handlePendingIntent uses plain startActivity when
     * pendingRequestCode holds it.
     */
    private static final int REQUEST_NONE = 0;

    /**
     * Created lazily on the first getInstance call and kept for the life of the process, so every
     * caller shares the fields below.
     */
    private static YDNavController instance;

    /**
     * Paired with pendingIntent; among the shown methods only openRelevance sets it to something
     * other than REQUEST_NONE, so the relevance screen still returns its result after a login
     * detour.
     */
    private int pendingRequestCode = REQUEST_NONE;
    /**
     * Collection id from a deeplink that could not be opened yet because TaxonomyManager had no
     * collections; 0 means nothing is waiting.
     */
    private int mPendingCollection;
    /**
     * Activity most recently reported through setCurrentActivity; null until the first call, and
     * used by deeplinks, the fulfillment and journey methods, and the update dialog.
     */
    private YDActivity mAct;
    /**
     * Single slot for the screen to open after login; each login-gated call overwrites whatever
     * was parked before.
     */
    private Intent pendingIntent;
    /**
     * Events held back until an activity exists, handled first-in first-out by
     * processQueuedActions.
     */
    private List<Object> queuedActions = new ArrayList<>();

    /**
     * Formats with String.format before logging under the "YDNav" tag, so msg uses %s/%d
     * placeholders.
     */
    private static void Log(String msg, Object... args) {
        Log.d("YDNav", String.format(msg, args));
    }

    public static YDNavController getInstance() {
        if (instance == null) {
            instance = new YDNavController();
        }

        return instance;
    }

    /**
     * Call once with a context before relying on broadcasts or events. Each call registers a new
     * NavReceiver instance, so a second call would make every broadcast reach the current activity
     * twice.
     */
    public void init(Context context) {
        NavReceiver receiver = new NavReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenreria.fenreria.ACTION_SHOW_CREDITS");
        filter.addAction("com.fenreria.fenreria.ACTION_HIDE_CREDITS");
        filter.addAction("com.fenreria.fenreria.ACTION_CREDIT_UPDATE");
        filter.addAction("com.fenreria.fenreria.ACTION_START_LOADING");
        filter.addAction("com.fenreria.fenreria.ACTION_STOP_LOADING");

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // From here on the @Subscribe methods below receive events dispatched through
        // EventManager.
        EventManager.getInstance().registerForUpdates(this);
    }

    /**
     * Besides recording the activity, this is the point where held events and a pending collection
     * get their chance to run.
     */
    public void setCurrentActivity(YDActivity act) {
        mAct = act;
        processQueuedActions();
    }

    public YDActivity getCurrentActivity() {
        return mAct;
    }

    /**
     * Does nothing while there is no activity, so nothing is lost. Once one exists it drains the
     * list in arrival order; types other than the four checked are dropped.
     */
    private void processQueuedActions() {
        if (mAct != null) {
            while (queuedActions.size() > 0) {
                Object o = queuedActions.get(0);
                // The item is removed before it is handled, so the loop always shrinks the list
                // and terminates.
                queuedActions.remove(0);
                if (o instanceof UserLoginEvent) {
                    // Update the device registration
                    YDNotificationManager.updateDevice(mAct);
                } else if (o instanceof JourneyUpdatedEvent) {
                    // Show journey
                    openJourney();
                } else if (o instanceof SettingsLoadedEvent) {
                    // Handle versioning
                    handleVersioning();
                } else if (o instanceof DeeplinkEvent) {
                    // Handle deeplink
                    Uri uri = ((DeeplinkEvent) o).getUrl();
                    handleDeeplink(uri);
                }
            }
            // Runs after the queue so a collection id set by a replayed deeplink is tried in the
            // same pass.
            processPendingCollection();
        }
    }

    /**
     * Forwards credit-display and loading-indicator broadcasts to whichever activity the singleton
     * holds at delivery time.
     */
    public static class NavReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();

            YDActivity activity = YDNavController.getInstance().getCurrentActivity();

            // Broadcasts arriving with no activity or a paused one are discarded, not deferred.
            if (activity != null && !activity.isPaused()) {
                if ("com.fenreria.fenreria.ACTION_SHOW_CREDITS".equals(act)) {
                    activity.addCreditsText();
                } else if ("com.fenreria.fenreria.ACTION_HIDE_CREDITS".equals(act)) {
                    activity.removeCreditsText();
                } else if ("com.fenreria.fenreria.ACTION_CREDIT_UPDATE".equals(act)) {
                    activity.updateCreditText();
                } else if ("com.fenreria.fenreria.ACTION_START_LOADING".equals(act)) {
                    activity.startLoading();
                } else if ("com.fenreria.fenreria.ACTION_STOP_LOADING".equals(act)) {
                    activity.stopLoading();
                }
            }
        }

    }

    /*
        Generic Deep Linking
     */

    public static final String IS_DEEPLINK = "is_deeplink";
    public static final String INTENT_EXTRA_DEPARTMENT = "DepartmentActivity.Dpt";
    /**
     * Resolves to "Sub.DepartmentActivity.Dpt", so the sub-department extra never collides with
     * the department extra.
     */
    public static final String INTENT_EXTRA_SUB_DEPARTMENT = "Sub." + INTENT_EXTRA_DEPARTMENT;

    public static final String DEEPLINK_FEEDS = "feeds";
    public static final String DEEPLINK_SEARCH = "search";
    public static final String DEEPLINK_PROMO = "promo-code";
    public static final String DEEPLINK_RATE = "rate-app";
    public static final String DEEPLINK_WISHLIST = "wishlist";
    public static final String DEEPLINK_INVITE = "share";
    public static final String DEEPLINK_SETTINGS = "settings";
    public static final String DEEPLINK_POSTINGS = "postings";
    public static final String DEEPLINK_USER = "users";
    public static final String DEEPLINK_COLLECTION = "collections";
    public static final String DEEPLINK_ACCOUNT = "account";
    public static final String DEEPLINK_PROFILE = "profile";
    public static final String DEEPLINK_DEPARTMENT = "departments";
    public static final String DEEPLINK_FOLLOWING = "following";
    public static final String DEEPLINK_POST = "post";
    public static final String DEEPLINK_RECEIVING = "receiving";
    public static final String DEEPLINK_SENDING = "sending";
    public static final String DEEPLINK_TRACK = "activity";
    public static final String DEEPLINK_REVIEWS = "reviews";
    public static final String DEEPLINK_GIVES = "gives";
    public static final String DEEPLINK_WISH_CATCHER = "wish";
    public static final String DEEPLINK_WISH_TERM = "wish_term";
    public static final String DEEPLINK_LOGIN = "u";
    public static final String DEEPLINK_LOGIN_ENABLED = "1";

    /**
     * Both callers invoke this only while mAct is non-null, which the getCurrentActivity() calls
     * below depend on. Every route ends in one of three outcomes: nothing, opening a collection
     * stream directly, or starting or login-gating a single target Intent.
     */
    private void handleDeeplink(Uri url) {
        try {
            url = Uri.parse(url.toString().replaceAll("\\/go\\/", "\\/"));
        } catch (Exception ignored) {

        }

        String host = url.getHost();
        String path = url.getPath();
        Set<String> queryParameterNames = url.getQueryParameterNames();

        // Refresh motivations and unseen feedback
        if (url.toString().equals("fenreria://new_emoji")) {
            // The startup manager is re-initialised and refreshed. The URL then continues through
            // routing, where host "new_emoji" matches no route, so no screen opens.
            YDStartupManager.getInstance().init(getCurrentActivity().getApplicationContext());
            YDStartupManager.getInstance().refreshMotivations();
            YDStartupManager.getInstance().refreshFeedbackUnseen();
        }

        // Web links carry the route in the path, not the host. The leading slash of the path is
        // skipped, the next segment becomes the route and the rest becomes the path. For example,
        // path "/postings/42" gives host "postings" and path "42".
        if (host.startsWith("fenreria.com")) {
            host = path.startsWith("/") ? path.substring(1) : path;
            path = "";

            // With no further slash, as in "/search", the whole remainder stays the route and path
            // stays empty.
            int index = host.indexOf("/");
            if (index > 0) {
                if (index < host.length()) {
                    path = host.substring(index + 1);
                }

                host = host.substring(0, index);
            }
        } else {
            int index = path.indexOf("/");
            path = path.substring(index + 1);
        }

        Log("Deeplink URL: %s", url.toString());

        // An empty path splits into one empty element, which the blank checks below treat as "no
        // id".
        String[] pathObjs = path.split("/");

        // Several routes below force requireLogin to true regardless of this parameter. Search,
        // rate-app, feeds, postings, post, wish and departments honour it only when it is present.
        boolean requireLogin = queryParameterNames.contains(DEEPLINK_LOGIN) && DEEPLINK_LOGIN_ENABLED.equals(url.getQueryParameter(DEEPLINK_LOGIN));

        // Remains null for unknown hosts, user links, collections and blank ids, in which case
        // nothing is started at the end.
        Intent target = null;
        if (DEEPLINK_FEEDS.equals(host)) {
            String label = pathObjs.length > 0 ? pathObjs[0] : "";
            if (!StringUtils.isBlank(label)) {
                target = getFeedIntent(getCurrentActivity(), label);
            }
        } else if (DEEPLINK_SEARCH.equals(host)) {
            target = getSearchIntent(getCurrentActivity());
        } else if (DEEPLINK_PROMO.equals(host)) {
            requireLogin = true;
            target = getPromoCodeIntent(getCurrentActivity());
        } else if (DEEPLINK_RATE.equals(host)) {
            target = getRateAppIntent(getCurrentActivity());
        } else if (DEEPLINK_WISHLIST.equals(host)) {
            requireLogin = true;
            target = getWishlistIntent(getCurrentActivity());
        } else if (DEEPLINK_INVITE.equals(host)) {
            requireLogin = true;
            target = getInviteFriendsIntent(getCurrentActivity());
        } else if (DEEPLINK_SETTINGS.equals(host)) {
            requireLogin = true;
            target = getAccountSettingsIntent(getCurrentActivity());
        } else if (DEEPLINK_POSTINGS.equals(host)) {
            String uid = pathObjs.length > 0 ? pathObjs[0] : "";
            if (StringUtils.isNotBlank(uid)) {
                target = getItemDetailsIntent(getCurrentActivity(), uid);
            }
        } else if (DEEPLINK_COLLECTION.equals(host)) {
            if (!pathObjs[0].equals("")) {
                // A non-numeric segment is treated as id 0. Id 0 means "no collection" and is
                // ignored, because 0 is also the "nothing pending" value of mPendingCollection.
                int id = 0;
                try {
                    id = pathObjs.length > 0 ? Integer.valueOf(pathObjs[0]) : 0;
                } catch (NumberFormatException ignored) {
                }
                if (id != 0) {
                    List<Collection> collections = TaxonomyManager.getInstance().getCollections();

                    // Collections are not loaded yet. The id is parked and
                    // processPendingCollection opens it on the next CollectionsUpdatedEvent or
                    // setCurrentActivity. Returning here skips the final start, which had no
                    // target anyway.
                    if (collections.size() == 0) {
                        mPendingCollection = id;
                        Log("Awaiting Collections to be loaded before opening collection %d", mPendingCollection);
                        return;
                    } else {
                        // Specific collection based on id
                        Collection coll = null;

                        // Linear search by id; an id absent from the loaded list opens nothing and
                        // is not retried.
                        for (Collection c : collections) {
                            if (c.getCollectionId() == id) {
                                coll = c;
                                break;
                            }
                        }

                        if (coll != null) {
                            // Opened directly rather than through target, so the login gate at the
                            // end does not apply to collections.
                            openStream(getCurrentActivity(), coll);
                        }
                    }
                }
            }
        } else if (DEEPLINK_USER.equals(host)) {
            // User links open nothing
        } else if (DEEPLINK_POST.equals(host)) {
            target = getGiveItemIntent(getCurrentActivity());
        } else if (DEEPLINK_PROFILE.equals(host) || DEEPLINK_ACCOUNT.equals(host)) {
            requireLogin = true;
            target = getMyProfileIntent(getCurrentActivity());
        } else if (DEEPLINK_DEPARTMENT.equals(host)) {
            String left = pathObjs.length > 0 ? pathObjs[0] : "";
            if (!StringUtils.isBlank(left)) {
                String right = pathObjs.length > 1 ? pathObjs[1] : "";

                if (!StringUtils.isBlank(right)) {
                    target = getDepartmentViewIntent(getCurrentActivity(), right);
                    target.putExtra(INTENT_EXTRA_DEPARTMENT, left);
                    target.putExtra(INTENT_EXTRA_SUB_DEPARTMENT, right);
                    target.putExtra(IS_DEEPLINK, true);
                } else {
                    target = getDepartmentViewIntent(getCurrentActivity(), left);
                    target.putExtra(INTENT_EXTRA_DEPARTMENT, left);
                    target.putExtra(IS_DEEPLINK, true);
                }
            }
        } else if (DEEPLINK_FOLLOWING.equals(host)) {
            target = getLikedPeopleIntent(getCurrentActivity());
            requireLogin = true;
        } else if (DEEPLINK_WISH_CATCHER.equals(host)) {
            // Null when the link has no wish_term parameter; the wish catcher then receives a null
            // term, as openWishSuggestions also passes.
            String term = url.getQueryParameter(DEEPLINK_WISH_TERM);
            target = getWishSuggestionIntent(getCurrentActivity(), term);
        } else if (DEEPLINK_TRACK.equals(host)) {
            String tab = pathObjs.length > 0 ? pathObjs[0] : DEEPLINK_SENDING;
            requireLogin = true;

            // Only the exact segment "sending" opens the outbound list; "receiving" and any other
            // value open the inbound list.
            if (DEEPLINK_SENDING.equals(tab)) {
                target = getOutboundFulfillmentIntent();
            } else {
                target = getInboundFulfillmentIntent();
            }
        }

        if (target != null) {
            // Anonymous users get the signup screen and the target waits in pendingIntent for
            // handlePendingIntent.
            if (requireLogin && SessionManager.getInstance().isUserAnonymous()) {
                pendingIntent = target;
                openLoginFlow(getCurrentActivity());
            } else {
                getCurrentActivity().startActivity(target);
            }
        }
    }

    /**
     * Starts the parked Intent from the given activity, for a result if a request code was parked
     * with it, and then clears both fields. Clearing happens even when nothing was parked, so a
     * stale code cannot attach to a later Intent.
     */
    public void handlePendingIntent(Activity act) {
        if (pendingIntent != null) {
            if (pendingRequestCode != REQUEST_NONE) {
                act.startActivityForResult(pendingIntent, pendingRequestCode);
            } else {
                act.startActivity(pendingIntent);
            }
        }

        pendingIntent = null;
        pendingRequestCode = REQUEST_NONE;
    }

    /**
     * Drops the parked screen and its code so a later handlePendingIntent starts nothing.
     */
    public void clearPendingIntent() {
        pendingIntent = null;
        pendingRequestCode = REQUEST_NONE;
    }

    /**
     * Leaves pendingIntent untouched, so callers must park their target before calling this if
     * they want it opened after login.
     */
    public void openLoginFlow(Activity act) {
        Intent i = new Intent(act, SignupActivity.class);
        act.startActivityForResult(i, REQUEST_LOGIN);
    }

    /**
     * Parks search and goes to signup without checking the session.
     */
    public void loginForSearch(Activity act) {
        pendingIntent = getSearchIntent(act);
        openLoginFlow(act);
    }

    public void openSearch(Activity act) {
        act.startActivity(getSearchIntent(act));
    }

    private Intent getSearchIntent(Context context) {
        return new Intent(context, SearchActivity.class);
    }

    public void loginForPromoCode(Activity act) {
        pendingIntent = getPromoCodeIntent(act);
        openLoginFlow(act);
    }

    /**
     * Same pattern as the wishlist, invite, settings, profile, likes and following entry points. A
     * logged-in user goes straight to the screen; otherwise the screen is parked and signup opens.
     */
    public void openPromoCode(Activity act) {
        if (SessionManager.getInstance().isUserLoggedIn()) {
            act.startActivity(getPromoCodeIntent(act));
        } else {
            loginForPromoCode(act);
        }
    }

    private Intent getPromoCodeIntent(Context context) {
        return new Intent(context, PromoActivity.class);
    }

    public void loginForWishlist(Activity act) {
        pendingIntent = getWishlistIntent(act);
        openLoginFlow(act);
    }

    public void openWishlist(Activity act) {
        if (SessionManager.getInstance().isUserLoggedIn()) {
            act.startActivity(getWishlistIntent(act));
        } else {
            loginForWishlist(act);
        }
    }

    /**
     * Opens the feedback screen for the session user only when hasFeedback is true; otherwise the
     * call does nothing.
     */
    public void openFeedbackNew(Activity act) {
        Intent i = new Intent(act,
                FeedbackActivity.class);

        User mUser = SessionManager.getInstance()
                .getCurrentUser();

        if (hasFeedback(mUser)) {
            i.putExtra("UserPostFirst", mUser);
            act.startActivity(i);
        }
    }

    /**
     * True when either review count is non-zero, for example 0 negative and 3 positive gives true;
     * a null user gives false.
     */
    public boolean hasFeedback(User user) {
        if (user == null) {
            return false;
        }
        int badReviews = user.getNegativeReviewCount();
        int goodReviews = user.getPositiveReviewCount();
        return !(badReviews == 0 && goodReviews == 0);
    }

    /*
        Wishlist
     */

    private Intent getWishlistIntent(Context context) {
        return new Intent(context, MyWishesActivity.class);
    }

    /*
        Invite friends
     */

    public void loginForInviteFriends(Activity act) {
        pendingIntent = getInviteFriendsIntent(act);
        openLoginFlow(act);
    }

    public void openInviteFriends(Activity act) {
        if (SessionManager.getInstance().isUserLoggedIn()) {
            act.startActivity(getInviteFriendsIntent(act));
        } else {
            loginForInviteFriends(act);
        }
    }

    /*
        Show mot
     */

    private Intent showMot(Context context) {
        return new Intent(context, MotivationReceivedActivity.class);

    }

    private Intent getInviteFriendsIntent(Context context) {
        return new Intent(context, InviteActivity.class);
    }

    /*
        Account Settings
     */

    public void openAccountSettings(Activity act) {
        if (SessionManager.getInstance().isUserLoggedIn()) {
            act.startActivity(getAccountSettingsIntent(act));
        } else {
            loginForAccountSettings(act);
        }
    }

    public void loginForAccountSettings(Activity act) {
        pendingIntent = getAccountSettingsIntent(act);
        openLoginFlow(act);
    }

    private Intent getAccountSettingsIntent(Context context) {
        return new Intent(context, AccountActivity.class);
    }

    /*
        Open Stream
     */

    public void openStream(Activity act, Stream stream, String title) {
        // DetailsActivity is told what to show through Details.Type ("Stream", "FilterableStream",
        // "Posting" or "UserPostFirst") plus Details.Query or Details.Id.
        act.startActivity(getStreamIntent(act, stream, title));
    }

    public void openStream(Activity act, Store store) {
        // A store is shown as a filterable stream keyed by the store's tag, titled with its
        // display name.
        FilterableStream stream = new FilterableStream();
        stream.setCategory(store.getTag());

        act.startActivity(getFilterableStreamIntent(act, stream, store.getDisplay()));
    }

    public void openStream(Activity act, Collection coll) {
        openStream(act, coll.getStream(), coll.getTitle());
    }

    public void openStream(Activity act, Brand brand) {
        // A brand is shown as a plain stream built from its stream URL, titled with the brand
        // name.
        Stream stream = new Stream(brand.getStreamUrl());
        openStream(act, stream, brand.getName());
    }

    private Intent getStreamIntent(Context context, Stream stream, String title) {
        Intent i = new Intent(context, DetailsActivity.class);
        i.putExtra("Details.Type", "Stream");
        i.putExtra("Details.Title", title);
        i.putExtra("Details.Query", stream);
        return i;
    }

    private Intent getFilterableStreamIntent(Context context, FilterableStream stream, String title) {
        Intent i = new Intent(context, DetailsActivity.class);
        i.putExtra("Details.Type", "FilterableStream");
        i.putExtra("Details.Title", title);
        i.putExtra("Details.Query", stream);
        return i;
    }

    /*
        Items
     */

    public void openItemDetails(Activity act, Posting post) {
        // A null posting is ignored; the String overload below performs no such check.
        if (post != null) {
            openItemDetails(act, post.getUid());
        }
    }

    public void openItemDetails(Activity act, String id) {
        act.startActivity(getItemDetailsIntent(act, id));
    }

    public void loginForItemDetails(Activity act, Posting post) {
        if (post != null) {
            loginForItemDetails(act, post.getUid());
        }
    }

    public void loginForItemDetails(Activity act, String id) {
        pendingIntent = getItemDetailsIntent(act, id);
        openLoginFlow(act);
    }

    private Intent getItemDetailsIntent(Context context, String id) {
        Intent i = new Intent(context, DetailsActivity.class);
        i.putExtra("Details.Type", "Posting");
        i.putExtra("Details.Id", id);
        return i;
    }

    /*
        User details
     */

    public void openUserDetails(Activity act, User user) {
        if (user != null) {
            openUserDetails(act, user.getId());
        }
    }

    public void openUserDetails(Activity act, int id) {
        act.startActivity(getUserDetailsIntent(act, id));
    }

    private Intent getUserDetailsIntent(Context context, int id) {
        Intent i = new Intent(context, DetailsActivity.class);
        i.putExtra("Details.Type", "UserPostFirst");
        // The numeric id is sent as text, for example 42 becomes "42", matching the String
        // Details.Id used for postings.
        i.putExtra("Details.Id", "" + id);
        return i;
    }

    /*
        Post an item
     */

    public void openGiveItem(Activity act) {
        // Checks isUserAnonymous rather than isUserLoggedIn and parks the GiveActivity intent
        // itself.
        Intent i = new Intent(act, GiveActivity.class);

        if (SessionManager.getInstance().isUserAnonymous()) {
            pendingIntent = i;
            openLoginFlow(act);
        } else {
            act.startActivity(i);
        }
    }

    /**
     * Building this intent has a side effect. It replaces the DataStore's "InProgress" posting
     * with a fresh EditablePosting and destroys that model's controller, so the "post" deeplink
     * and openPostFlow both start from an empty posting.
     */
    private Intent getGiveItemIntent(Context context) {
        EditablePosting temp = new EditablePosting();

        DataStore.getInstance().putPosting("InProgress", temp);
        BaseController.destroyControllerForModel(temp);

        return new Intent(context, PostItemPhotoActivity.class);
    }

    public void openPostFlow(Activity act) {
        act.startActivityForResult(getGiveItemIntent(act), REQUEST_POST);
    }

    public void openPostFlowForEdit(Activity act, Posting post) {
        // Seeds "InProgress" with an editable copy of the posting and skips the photo step,
        // starting at PostItemInfoActivity; openEditItem below performs the identical steps.
        EditablePosting temp = new EditablePosting(post);

        DataStore.getInstance().putPosting("InProgress", temp);
        BaseController.destroyControllerForModel(temp);

        Intent i = new Intent(act, PostItemInfoActivity.class);
        act.startActivityForResult(i, REQUEST_POST);
    }

    public void openPostFlowFromDraft(Activity act, EditablePosting draft) {
        // Store a copy of the draft rather than the draft itself
        EditablePosting temp = new EditablePosting(draft);

        DataStore.getInstance().putPosting("InProgress", temp);
        BaseController.destroyControllerForModel(temp);

        Intent i = new Intent(act, PostItemInfoActivity.class);
        act.startActivityForResult(i, REQUEST_POST);
    }

    public void openEditItem(Activity act, Posting post) {
        EditablePosting temp = new EditablePosting(post);

        DataStore.getInstance().putPosting("InProgress", temp);
        BaseController.destroyControllerForModel(temp);

        Intent i = new Intent(act, PostItemInfoActivity.class);
        act.startActivityForResult(i, REQUEST_POST);
    }

    /*
        Get an Item
     */

    public void openGetItem(Activity act, Posting post) {
        // Anonymous users are sent to signup without parking the checkout screen, so it does not
        // reopen by itself after login.
        if (SessionManager.getInstance().isUserAnonymous()) {
            openLoginFlow(act);
        } else {
            act.startActivity(getGetItemIntent(act, post));
        }
    }

    private Intent getGetItemIntent(Context context, Posting post) {
        Intent i = new Intent(context, CheckoutActivity.class);
        i.putExtra("PostingId", post.getUid());

        // Analytics are recorded when the intent is built, just before it is started.
        YDAnalytics.getInstance().trackGetIt(context);

        return i;
    }

    /*
        Wish flows
     */

    public void openWishForItem(Activity act, Posting post, boolean showEstimate) {
        // The wish-refiner intent is built in both branches, either to start now or to park behind
        // signup.
        if (SessionManager.getInstance().isUserLoggedIn()) {
            act.startActivity(getWishForItemIntent(act, post, showEstimate));
        } else {
            pendingIntent = getWishForItemIntent(act, post, showEstimate);
            openLoginFlow(act);
        }
    }

    private Intent getWishForItemIntent(Context context, Posting post, boolean showEstimate) {
        Intent i = new Intent(context, WishRefinerActivity.class);
        i.putExtra("WishRefiner.Item", post.getUid());
        i.putExtra("WishRefiner.Estimate", showEstimate);
        return i;
    }

    public void openWishFromStream(Activity act, FilterableStream stream) {
        if (SessionManager.getInstance().isUserLoggedIn()) {
            act.startActivity(getWishFromStreamIntent(act, stream));
        } else {
            pendingIntent = getWishFromStreamIntent(act, stream);
            openLoginFlow(act);
        }
    }

    private Intent getWishFromStreamIntent(Context context, FilterableStream stream) {
        Intent i = new Intent(context, WishRefinerActivity.class);
        i.putExtra("WishRefiner.Stream", stream);
        // The delivery-estimate flag comes from whether the stream carries the
        // "requestDeliveryEstimate" experiment.
        i.putExtra("WishRefiner.Estimate", stream.hasExperiment("requestDeliveryEstimate"));
        return i;
    }

    public void openWishFromWish(Activity act, Wish wish) {
        if (SessionManager.getInstance().isUserLoggedIn()) {
            act.startActivity(getWishFromWishIntent(act, wish));
        } else {
            pendingIntent = getWishFromWishIntent(act, wish);
            openLoginFlow(act);
        }
    }

    private Intent getWishFromWishIntent(Context context, Wish wish) {
        Intent i = new Intent(context, WishRefinerActivity.class);
        i.putExtra("WishRefiner.Wish", wish.getUid());
        return i;
    }

    /*
        My profile
     */

    public void openMyProfile(Activity act) {
        if (SessionManager.getInstance().isUserLoggedIn()) {
            act.startActivity(getMyProfileIntent(act));
        } else {
            pendingIntent = getMyProfileIntent(act);
            openLoginFlow(act);
        }
    }

    private Intent getMyProfileIntent(Context context) {
        return new Intent(context, MyProfileActivity.class);
    }

    /*
        Departments
     */

    public void openDepartmentView(Activity act, String department) {
        act.startActivity(getDepartmentViewIntent(act, department));
    }

    private Intent getDepartmentViewIntent(Context context, String department) {
        Intent i = new Intent(context, SubdepartmentActivity.class);
        i.putExtra(INTENT_EXTRA_DEPARTMENT, department);
        return i;
    }

    /*
        Register
     */

    public void openRegister(Activity act) {
        openRegister(act, REQUEST_REGISTER);
    }

    public void openRegister(Activity act, int requestCode) {
        Intent i = new Intent(act, SignupActivity.class);
        act.startActivityForResult(i, requestCode);
    }

    /*
        Wish
     */

    public void openWishSuggestions(Activity act) {
        // Checks the current activity, not act, and does nothing when a WishCatcherActivity is
        // already current.
        if (!(mAct instanceof WishCatcherActivity)) {
            act.startActivity(getWishSuggestionIntent(act, null));
        }
    }

    private Intent getWishSuggestionIntent(Context context, String term) {
        Intent i = new Intent(context, WishCatcherActivity.class);
        i.putExtra("WishCatcher.Term", term);
        return i;
    }

    /*
        Likes
     */

    public void openLikes(Activity act) {
        if (SessionManager.getInstance().isUserLoggedIn()) {
            act.startActivity(getLikedItemIntent(act));
        } else {
            pendingIntent = getLikedItemIntent(act);
            openLoginFlow(act);
        }
    }

    private Intent getLikedItemIntent(Context context) {
        // The likes stream is taken from the controller of whatever user SessionManager reports at
        // the moment the intent is built, including when the intent is only being parked.
        UserController controller = (UserController) BaseController.getControllerForModel(SessionManager.getInstance().getCurrentUser());

        Intent i = new Intent(context, DetailsActivity.class);
        i.putExtra("Details.Type", "Stream");
        i.putExtra("Details.Query", controller.getLikesStream());
        i.putExtra("Details.Title", context.getResources().getString(R.string.browse_user_likes));
        // Records a "liked" profile view each time this intent is built.
        YDAnalytics.getInstance().trackProfileView(FenreriaApp.getAppContext(), "liked");
        return i;
    }

    /*
        Liked People
     */

    public void openLikedPeople(Activity act) {
        if (SessionManager.getInstance().isUserLoggedIn()) {
            act.startActivity(getLikedPeopleIntent(act));
        } else {
            pendingIntent = getLikedPeopleIntent(act);
            openLoginFlow(act);
        }
    }

    private Intent getLikedPeopleIntent(Context context) {
        return new Intent(context, FollowingActivity.class);
    }

    /*
        Feeds
     */

    public void openFeed(Activity act, String feedLabel) {
        act.startActivity(getFeedIntent(act, feedLabel));
    }

    private Intent getFeedIntent(Context context, String feedLabel) {
        Intent i = new Intent(context, HomeActivity.class);
        i.putExtra("FeedLabel", feedLabel);
        return i;
    }

    /*
        Rate our app
     */

    public void openRateApp(Activity act) {
        act.startActivity(getRateAppIntent(act));
    }

    private Intent getRateAppIntent(Context context) {
        // Opens the store listing through a market: URI made from this app's package name.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    public void openFeedback(Activity act, int userId) {
        act.startActivity(getFeedbackIntent(act, userId));
    }

    public void openFeedbackNew(Activity act, int userId) {
        act.startActivity(getFeedbackIntent(act, userId));
    }

    private Intent getFeedbackIntent(Context context, int userId) {
        Intent i = new Intent(context, ReviewsActivity.class);
        i.putExtra("Reviews.UserPostFirst", userId);
        return i;
    }

    /*
        Go home
     */

    public void openHome(Activity act) {
        act.startActivity(new Intent(act, HomeActivity.class));
    }

    /*
        Relevance Survey
     */

    public void openRelevance(Activity act) {
        // The relevance screen is always started for REQUEST_RELEVANCE. When it is parked, the
        // code is parked with it so handlePendingIntent keeps that behaviour.
        if (SessionManager.getInstance().isUserLoggedIn()) {
            act.startActivityForResult(getRelevanceIntent(act), REQUEST_RELEVANCE);
        } else {
            pendingIntent = getRelevanceIntent(act);
            pendingRequestCode = REQUEST_RELEVANCE;
            openLoginFlow(act);
        }
    }

    private Intent getRelevanceIntent(Context context) {
        return new Intent(context, RelevanceActivity.class);
    }

    /*
        Shipments
     */

    public void openInboundFulfillments() {
        // The fulfillment and journey methods build their intents from getCurrentActivity(), so
        // setCurrentActivity must have been called first.
        if (SessionManager.getInstance().isUserAnonymous()) {
            pendingIntent = getInboundFulfillmentIntent();
            openLoginFlow(getCurrentActivity());
        } else {
            getCurrentActivity().startActivity(getInboundFulfillmentIntent());
        }
    }

    private Intent getInboundFulfillmentIntent() {
        // The TrackActivity screens show open inbound or outbound fulfillments; the completed
        // lists use FulfillmentsActivity with RECEIVED or SENT types.
        Intent i = new Intent(getCurrentActivity(), TrackActivity.class);
        i.putExtra(TrackActivity.INTENT_EXTRA_FULFILLMENT_TYPE, TrackActivity.INBOUND_FULFILLMENTS);
        return i;
    }

    public void openCompletedInboundFulfillments() {
        if (SessionManager.getInstance().isUserAnonymous()) {
            pendingIntent = getCompletedInboundFulfillmentIntent();
            openLoginFlow(getCurrentActivity());
        } else {
            getCurrentActivity().startActivity(getCompletedInboundFulfillmentIntent());
        }
    }

    private Intent getCompletedInboundFulfillmentIntent() {
        Intent i = new Intent(getCurrentActivity(), FulfillmentsActivity.class);
        i.putExtra(FulfillmentsActivity.INTENT_EXTRA_FULFILLMENT_TYPE, FulfillmentsActivity.RECEIVED_FULFILLMENTS);
        return i;
    }

    public void openOutboundFulfillments() {
        if (SessionManager.getInstance().isUserAnonymous()) {
            pendingIntent = getOutboundFulfillmentIntent();
            openLoginFlow(getCurrentActivity());
        } else {
            getCurrentActivity().startActivity(getOutboundFulfillmentIntent());
        }
    }

    private Intent getOutboundFulfillmentIntent() {
        Intent i = new Intent(getCurrentActivity(), TrackActivity.class);
        i.putExtra(TrackActivity.INTENT_EXTRA_FULFILLMENT_TYPE, TrackActivity.OUTBOUND_FULFILLMENTS);
        return i;
    }

    public void openCompletedOutboundFulfillments() {
        if (SessionManager.getInstance().isUserAnonymous()) {
            pendingIntent = getCompletedOutboundFulfillmentIntent();
            openLoginFlow(getCurrentActivity());
        } else {
            getCurrentActivity().startActivity(getCompletedOutboundFulfillmentIntent());
        }
    }

    private Intent getCompletedOutboundFulfillmentIntent() {
        Intent i = new Intent(getCurrentActivity(), FulfillmentsActivity.class);
        i.putExtra(FulfillmentsActivity.INTENT_EXTRA_FULFILLMENT_TYPE, FulfillmentsActivity.SENT_FULFILLMENTS);
        return i;
    }

    /*
        Journey
     */

    public void openJourney() {
        // Reached directly or by replaying a queued JourneyUpdatedEvent; anonymous users get
        // signup with the journey screen parked.
        if (SessionManager.getInstance().isUserAnonymous()) {
            pendingIntent = getJourneyIntent();
            openLoginFlow(getCurrentActivity());
        } else {
            getCurrentActivity().startActivity(getJourneyIntent());
        }
    }

    private Intent getJourneyIntent() {
        return new Intent(getCurrentActivity(), JourneyActivity.class);
    }

    /*
        Event Listeners
     */

    @Subscribe
    public void onDeeplink(DeeplinkEvent event) {
        // Deeplinks wait while there is no activity or no token yet. They are replayed by
        // setCurrentActivity, by an AnonBrowserEvent or by a login.
        if (mAct == null || !ApiClient.getInstance().isAuthenticated()) {
            queuedActions.add(event);
        } else {
            handleDeeplink(event.getUrl());
        }
    }

    /**
     * Anonymous browsing counts as ready, so deeplinks held for lack of authentication are
     * replayed now, provided an activity exists.
     */
    @Subscribe
    public void onAnonUser(AnonBrowserEvent event) {
        processQueuedActions();
    }

    /**
     * With no activity the event is queued and processQueuedActions returns at once. With an
     * activity the device registration is updated immediately and any held deeplinks or events are
     * drained.
     */
    @Subscribe
    public void onUserLogin(UserLoginEvent event) {
        if (mAct == null) {
            queuedActions.add(event);
        } else {
            YDNotificationManager.updateDevice(mAct);
        }

        processQueuedActions();
    }

    /**
     * Opens the journey when the gives count has passed the last recorded level without exceeding
     * the maximum. For example, with max 5 and last 2, a count of 3 opens it, while 2 or 6 does
     * not. The last level is only read here. A queued event later opens the journey without
     * re-checking these numbers.
     */
    @Subscribe
    public void onJourneyUpdated(JourneyUpdatedEvent event) {
        if (!SessionManager.getInstance().isUserAnonymous()) {
            int max = TaxonomyManager.getInstance().getMaxJourneyLevel();
            int next = SessionManager.getInstance().getCurrentUser().getGivesCount();
            int last = Settings.getLastJourneyLevel(FenreriaApp.getAppContext(), SessionManager.getInstance().getCurrentUser());

            if (next > last && next <= max) {
                if (mAct == null) {
                    queuedActions.add(event);
                } else {
                    getInstance().openJourney();
                }
            }
        }
    }

    @Subscribe
    public void onCollectionsUpdated(CollectionsUpdatedEvent event) {
        processPendingCollection();
    }

    /**
     * Version checking needs an activity for its dialog, so the event waits in the queue when none
     * is set.
     */
    @Subscribe
    public void onSettingsLoaded(SettingsLoadedEvent event) {
        if (mAct == null) {
            queuedActions.add(event);
        } else {
            handleVersioning();
        }
    }

    /**
     * Compares this build's versionName with the minimum from TaxonomyManager. When that check
     * passes it initialises the session; otherwise it shows a blocking update dialog. It returns
     * whether the check passed.
     */
    private boolean handleVersioning() {
        final String pkName = FenreriaApp.getAppContext().getPackageName();
        final PackageInfo pkInfo;
        boolean isUpToDate = false;

        try {
            pkInfo = FenreriaApp.getAppContext().getPackageManager().getPackageInfo(pkName, 0);

            String[] version = pkInfo.versionName.split("\\.");

            if (version.length == 2) {
                version = (pkInfo.versionName + ".0.0").split("\\.");
            }

            int major = Integer.parseInt(version[0]);
            int minor = Integer.parseInt(version[1]);
            int micro = Integer.parseInt(version[2]);

            // Any name that fails to parse, such as a single number or a non-numeric part, throws
            // before this line. isUpToDate then stays false and the update dialog is shown.
            isUpToDate = TaxonomyManager.getInstance().meetsMinimumVersion(major, minor, micro);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (!isUpToDate) {
            // The dialog cannot be cancelled, and both pressing OK and dismissing it finish the
            // current activity, so an outdated build cannot continue past this screen.
            AlertDialog dialog = new AlertDialog.Builder(getInstance().getCurrentActivity())
                    .setTitle(R.string.update_title)
                    .setMessage(R.string.update_copy)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String appPackageName = pkName;
                            Activity act = YDNavController.getInstance().getCurrentActivity();

                            try {
                                // Tries the store app first and falls back to the web store page
                                // when no activity can handle market: links.
                                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                            }

                            act.finish();
                        }
                    }).create();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The activity is looked up again at dismiss time rather than captured when
                    // the dialog was built.
                    YDNavController.getInstance().getCurrentActivity().finish();
                }
            });

            dialog.show();
        }

        if (isUpToDate) {
            // Start the session only once the app version is supported
            SessionManager.getInstance().init(FenreriaApp.getAppContext());
        }

        return isUpToDate;
    }

    /**
     * Opens the parked collection once collections are loaded. Until then it leaves the id in
     * place. After loading, the id is cleared whether or not a matching collection exists, except
     * when there is no activity to start from.
     */
    private void processPendingCollection() {
        if (mPendingCollection != 0) {
            List<Collection> collections = TaxonomyManager.getInstance().getCollections();

            if (collections.size() != 0) {
                Collection target = null;

                for (Collection collection : TaxonomyManager.getInstance().getCollections()) {
                    if (collection.getCollectionId() == mPendingCollection) {
                        target = collection;
                        break;
                    }
                }

                if (target != null) {
                    if (getCurrentActivity() == null) {
                        // Returning before the reset keeps the id, so the next setCurrentActivity
                        // can still open it.
                        return;
                    }

                    openStream(getCurrentActivity(), target);
                }

                // REQUEST_NONE is 0, the same value that marks no collection as pending.
                mPendingCollection = REQUEST_NONE;
            }
        }
    }
}
