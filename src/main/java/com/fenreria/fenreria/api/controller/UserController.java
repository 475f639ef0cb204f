/*
 * Wraps one User model with server calls and display helpers for a profile. Each request-making
 * method calls ApiClient with a Retrofit callback: on success the returned result object's
 * process() handles the response, and on failure an ErrorEvent is posted through the EventManager.
 * The setters and updateModel bracket their request with notifyUpdateStarted and
 * notifyUpdateCompleted from BaseController, and the failure path completes as well so the pair
 * stays balanced. Follow, unfollow and promo-code calls do not edit the model themselves; they
 * reload the whole user through updateModel once the server accepts them. Display helpers read the
 * wrapped user and session state, and four feed streams are built lazily and cached in fields.
 */
package com.fenreria.fenreria.api.controller;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.model.Address;
import com.fenreria.fenreria.api.model.FeedbackResult;
import com.fenreria.fenreria.api.model.PaymentMethod;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.model.UserLevel;
import com.fenreria.fenreria.api.model.UserResult;
import com.fenreria.fenreria.api.util.EmailResult;
import com.fenreria.fenreria.api.util.FollowResults;
import com.fenreria.fenreria.api.util.PromoCodeResult;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.AddressUpdatedEvent;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.PaymentMethodUpdatedEvent;
import com.fenreria.fenreria.utility.events.UserUpdatedEvent;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserController extends BaseController {

    /**
     * The user every request and helper acts on; set in the constructor and never reassigned here,
     * so the cached streams below stay valid for it.
     */
    private User mUser;

    /**
     * Each stream is null until its getter first runs, then reused; its URL is fixed from the user
     * id at that moment.
     */
    private Stream mLikes;
    private Stream mGives;
    private Stream mAvailable;
    private Stream mInuse;

    public UserController(User user) {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }

    /**
     * Returns without a request or any started/completed notification when nobody is logged in. On
     * success, UserUpdatedEvent is posted only when the wrapped user equals the session's current
     * user, so refreshing another person's profile does not broadcast an update.
     */
    @Override
    public void updateModel() {
        if (SessionManager.getInstance().isUserLoggedIn()) {
            notifyUpdateStarted();
            ApiClient.getInstance().getUser(mUser, new Callback<UserResult>() {
                @Override
                public void success(final UserResult userResult, final Response response) {

                    userResult.process();
                    notifyUpdateCompleted();
                    if(SessionManager.getInstance().getCurrentUser().equals(mUser)) {
                        EventManager.getInstance().postEvent(new UserUpdatedEvent(mUser));
                    }
                }

                @Override
                public void failure(final RetrofitError retrofitError) {
                    notifyUpdateCompleted();
                    EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
                }
            });
        }
    }

    /**
     * Posts no event on success; only the update-completed notification signals that the message
     * was saved.
     */
    public void setUserMessage(final String msg) {
        notifyUpdateStarted();
        ApiClient.getInstance().setUserMessage(mUser, msg, new Callback<UserResult>() {
            @Override
            public void success(final UserResult userResult, final Response response) {
                userResult.process();
                notifyUpdateCompleted();
            }

            @Override
            public void failure(final RetrofitError retrofitError) {
                notifyUpdateCompleted();
                EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
            }
        });
    }

    /**
     * AddressUpdatedEvent carries no payload and is posted only after notifyUpdateCompleted, so a
     * listener gets the new address from the user model, not the event.
     */
    public void setAddress(final Address address) {
        notifyUpdateStarted();
        ApiClient.getInstance().setUserAddress(mUser, address, new Callback<UserResult>() {
            @Override
            public void success(UserResult userResult, Response response) {
                userResult.process();
                notifyUpdateCompleted();
                EventManager.getInstance().postEvent(new AddressUpdatedEvent());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                notifyUpdateCompleted();
                EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
            }
        });
    }

    /**
     * Same flow as setAddress, ending with a payload-free PaymentMethodUpdatedEvent on success.
     */
    public void setPaymentMethod(final PaymentMethod card) {
        notifyUpdateStarted();
        ApiClient.getInstance().setUserPaymentMethod(mUser, card, new Callback<UserResult>() {
            @Override
            public void success(final UserResult userResult, final Response response) {
                userResult.process();
                notifyUpdateCompleted();
                EventManager.getInstance().postEvent(new PaymentMethodUpdatedEvent());
            }

            @Override
            public void failure(final RetrofitError retrofitError) {
                notifyUpdateCompleted();
                EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
            }
        });
    }

    /**
     * Sends the image URL as given; success posts no event, only the update-completed
     * notification.
     */
    public void setProfileImage(final String url) {
        notifyUpdateStarted();
        ApiClient.getInstance().setUserImage(mUser, url, new Callback<UserResult>() {
            @Override
            public void success(final UserResult userResult, final Response response) {
                userResult.process();
                notifyUpdateCompleted();
            }

            @Override
            public void failure(final RetrofitError retrofitError) {
                notifyUpdateCompleted();
                EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
            }
        });
    }

    /**
     * Mirrors setProfileImage for the background URL.
     */
    public void setBackground(final String url) {
        notifyUpdateStarted();
        ApiClient.getInstance().setUserBackground(mUser, url, new Callback<UserResult>() {
            @Override
            public void success(final UserResult userResult, final Response response) {
                userResult.process();
                notifyUpdateCompleted();
            }

            @Override
            public void failure(final RetrofitError retrofitError) {
                notifyUpdateCompleted();
                EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
            }
        });
    }

    /**
     * Sends no started/completed notifications, so anything watching update state never sees this
     * request; its result reaches the app only through EmailResult.process().
     */
    public void getEmail() {
        ApiClient.getInstance().getUserAnonEmail(mUser, new Callback<EmailResult>() {
            @Override
            public void success(final EmailResult emailResult, final Response response) {
                emailResult.process();
            }

            @Override
            public void failure(final RetrofitError retrofitError) {
                EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
            }
        });
    }

    /**
     * The wrapped user is the follower. After success the follower is reloaded through updateModel
     * instead of editing the following list locally, so doesFollowUser reports the change only
     * after that reload returns, and not at all if the session is logged out. The follow is then
     * tracked for analytics against the current activity.
     */
    public void followUser(final User toFollow){
        ApiClient.getInstance().followUser(mUser, toFollow, new Callback<UserResult>() {
            @Override
            public void success(final UserResult userResult, final Response response) {
                updateModel();
                YDAnalytics.getInstance().trackFollow(YDNavController.getInstance().getCurrentActivity(), toFollow);
            }

            @Override
            public void failure(final RetrofitError retrofitError) {
                EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
            }
        });
    }

    /**
     * Same reload-after-success flow as followUser, without analytics.
     */
    public void unfollowUser(final User toUnfollow){
        ApiClient.getInstance().unfollowUser(mUser, toUnfollow, new Callback<UserResult>() {
            @Override
            public void success(UserResult o, Response response) {
                updateModel();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
            }
        });
    }

    /**
     * Package-private and local only: the model changes with no request to the server.
     */
    void likePosting(Posting post) {
        mUser.likePosting(post);
    }

    void unlikePosting(Posting post) {
        mUser.unlikePosting(post);
    }

    /**
     * No update notifications; the feedback result is handled only by FeedbackResult.process().
     */
    public void getFeedback() {
        ApiClient.getInstance().getUserFeedback(mUser, new Callback<FeedbackResult>() {
            @Override
            public void success(FeedbackResult feedbackResult, Response response) {
                feedbackResult.process();
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
            }
        });
    }

    public void redeemPromoCode(final String code) {
        ApiClient.getInstance().redeemPromoCode(mUser, code, new Callback<PromoCodeResult>() {
            @Override
            public void success(final PromoCodeResult promoCodeResult, final Response response) {
                promoCodeResult.process();
                // The promo result carries no balance, so the user is reloaded for it.
                updateModel();
            }

            @Override
            public void failure(final RetrofitError retrofitError) {
                EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
            }

        });
    }

    /**
     * Like getFeedback, the followed-user list is handled by FollowResults.process() with no
     * update notifications.
     */
    public void getFollowedUsers() {
        ApiClient.getInstance().getFollowedUsers(mUser, new Callback<FollowResults>() {
            @Override
            public void success(FollowResults followResults, Response response) {
                followResults.process();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
            }
        });
    }

    /**
     * Compares ids with ==, not equals as updateModel does; the && short-circuit keeps
     * getCurrentUser from being called while logged out.
     */
    public boolean isMe() {
        return SessionManager.getInstance().isUserLoggedIn() && SessionManager.getInstance().getCurrentUser().getId() == mUser.getId();
    }

    /**
     * Calling equals on the enum constant makes a null user level count as no badge instead of
     * throwing.
     */
    public boolean shouldShowBadge() {
        return UserLevel.Star.equals(mUser.getUserLevel()) || UserLevel.Pro.equals(mUser.getUserLevel()) || mUser.isPro();
    }

    /**
     * Pro takes precedence over Star: a Star-level user whose isPro() is true gets the pro badge.
     * A user with no badge gets GONE, so the view takes no layout space.
     */
    public void setUserBadge(ImageView badgeView) {
        if (shouldShowBadge()) {
            badgeView.setVisibility(View.VISIBLE);
            if(UserLevel.Pro.equals(mUser.getUserLevel()) || mUser.isPro()) {
                badgeView.setImageResource(R.drawable.ic_pro_badge);
            } else {
                badgeView.setImageResource(R.drawable.ic_star_badge);
            }
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts from the default background and switches to the user's own photo when covers are
     * allowed. Any blank result then falls back to the pro background keyed by user id, so a user
     * who allows covers but has an empty cover URL gets the pro background, not the default.
     */
    public String getCoverPhotoUrl() {
        String url = TaxonomyManager.getInstance().getDefaultBackgroundUrl();
        if(mUser.allowsCoverPhoto()) {
            url = mUser.getCoverPhotoUrl();
        }

        if(StringUtils.isBlank(url)) {
            url = TaxonomyManager.getInstance().getProBackgroundURL(mUser.getId());
        }
        return url;
    }

    public void setCoverPhoto(ImageView coverPhoto) {
        String url = getCoverPhotoUrl();
        ImageUtils.loadItemImage(FenreriaApp.getAppContext(), url, coverPhoto);
    }

    /**
     * First name plus last initial: "Ana" and "Lopez" give "Ana L"; a blank last name gives "Ana "
     * with a trailing space.
     */
    public String getDisplayName() {
        String firstName = mUser.getFirstName();
        String lastName = mUser.getLastName();
        return String.format("%s %s", firstName , StringUtils.isBlank(lastName) ? "" : lastName.substring(0,1));
    }

    /**
     * Checks the user level only: Pro gives the pro title, Star the hero title, anything else the
     * default. Unlike the badge, the isPro() flag is not consulted here.
     */
    public String getDisplayTitle() {
        Resources res = FenreriaApp.getAppContext().getResources();
        return UserLevel.Pro.equals(mUser.getUserLevel()) ? res.getString(R.string.profile_title_pro) : UserLevel.Star.equals(mUser.getUserLevel()) ? res.getString(R.string.profile_title_hero): res.getString(R.string.profile_title_default);
    }

    public int getGivingCount() {
        return mUser.getGivingCount();
    }

    /**
     * Counts items won that are still in transit as in use, e.g. 3 in use plus 1 in transit gives
     * 4.
     */
    public int getInUseCount() {
        return mUser.getInUseCount() + mUser.getInTransitWonCount();
    }

    /**
     * Adds gives still in transit to completed gives, e.g. 5 plus 2 gives 7.
     */
    public int getGivesCount() {
        return mUser.getGivesCount() + mUser.getInTransitGivesCount();
    }

    /**
     * Reads the following ids from the last loaded model, so it lags until updateModel finishes
     * after a follow or unfollow.
     */
    public boolean doesFollowUser(User user) {
        return mUser.getFollowingUserIds().contains(user.getId());
    }

    /**
     * Anonymous sessions always give false. Otherwise the controller registered for the current
     * user is fetched from BaseController and cast to UserController, then asked whether it
     * follows this user.
     */
    public boolean isFollowedByCurrentUser() {
        boolean retVal = false;
        if (SessionManager.getInstance().isUserAnonymous()) {
            retVal = false;
        }
        else {
            UserController cont = (UserController)BaseController.getControllerForModel(SessionManager.getInstance().getCurrentUser());
            retVal = cont.doesFollowUser(mUser);
        }
        return retVal;
    }

    /**
     * True once the user has at least one review of either kind.
     */
    public boolean hasFeedback() {
        return mUser.getNegativeReviewCount() + mUser.getPositiveReviewCount() > 0;
    }

    public boolean likesPosting(Posting post) {
        return false;
    }

    /**
     * The bundle carries the user id under "Id"; later calls return the same instance.
     */
    public Stream getGivesStream() {
        if(mGives == null) {
            Bundle info = new Bundle();
            info.putInt("Id", mUser.getId());
            mGives = new Stream(getGivesUrl(), 2, info);
        }
        return mGives;
    }

    /**
     * Unlike the other streams, the bundle carries a string resource id under "String.Id" rather
     * than the user id.
     */
    public Stream getInUseStream() {
        if(mInuse == null) {
            Bundle info = new Bundle();
            info.putInt("String.Id", R.string.profile_items_got_empty);
            mInuse = new Stream(getInuseUrl(), 0, info);
        }
        return mInuse;
    }

    public Stream getGivingStream() {
        if(mAvailable == null) {
            Bundle info = new Bundle();
            info.putInt("Id", mUser.getId());
            mAvailable = new Stream(getGivingUrl(), 3, info);
        }
        return mAvailable;
    }

    /**
     * Built with an empty bundle, so no id or string resource is passed along.
     */
    public Stream getLikesStream() {
        if(mLikes == null) {
            mLikes = new Stream(getLikesUrl(), 1, new Bundle());
        }
        return mLikes;
    }

    /**
     * First placeholder is the user id, second the feed name: id 42 with "gives" yields
     * "/v3/inventory/feed/user/by-user-id/42/gives".
     */
    private static final String FEEDS_BASE = "/v3/inventory/feed/user/by-user-id/%d/%s";

    private String getGivingUrl() {
        return String.format(FEEDS_BASE, mUser.getId(), "available");
    }

    private String getInuseUrl() {
        return String.format(FEEDS_BASE, mUser.getId(), "in-use");
    }

    private String getGivesUrl() {
        return String.format(FEEDS_BASE, mUser.getId(), "gives");
    }

    private String getLikesUrl() {
        return String.format(FEEDS_BASE, mUser.getId(), "likes");
    }

}
