/*
 * Pages a user's wishes into a UserWishes object in two phases: ungranted pages first, then
 * granted pages once the ungranted ones run out. mPageAfter carries the token from each response's
 * paging header into the next request, mGettingGranted selects the phase, and mHasFinished marks
 * the end of the current phase. Each updateModel call loads one page and brackets it with listener
 * notifications. deleteWish removes a wish on the server and then locally.
 */
package com.fenreria.fenreria.api.util;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.model.Wish;
import com.fenreria.fenreria.api.model.WishResults;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.ErrorEvent;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class UserWishesController extends BaseController {

    static final String PAGING_HEADER = "X-Page-After";

    private UserWishes mWishes;
    private com.fenreria.fenreria.api.model.User mUser;
    /**
     * Starts null and is reset to null when switching phases, so the granted phase does not reuse
     * the ungranted token.
     */
    private String mPageAfter;
    private boolean mGettingGranted = false;
    private boolean mHasFinished = false;

    public UserWishesController(com.fenreria.fenreria.api.model.User user, UserWishes wishes) {
        mUser = user;
        mWishes = wishes;
    }

    public UserWishes getWishes() {
        return mWishes;
    }

    public int getUngrantedWishCount() {
        return mWishes.getUngrantedCount();
    }

    public int getGrantedWishCount() {
        return mWishes.getGrantedCount();
    }

    // Ungranted wishes are paged first, then granted ones
    @Override
    public void updateModel() {
        notifyUpdateStarted();
        if (mGettingGranted) {
            ApiClient.getInstance().getUserGrantedWishes(mUser, mPageAfter, new Callback<WishResults>() {
                @Override
                public void success(WishResults wishResults, Response response) {
                    List<Wish> granted = wishResults.getResults();
                    mWishes.addGranted(granted);

                    mPageAfter = null;
                    // Unlike Stream, this loop does not stop early, so the last matching header
                    // wins. With no such header the token stays null and the phase ends.
                    for (Header header : response.getHeaders()) {
                        if (PAGING_HEADER.equals(header.getName())) {
                            mPageAfter = header.getValue();
                        }
                    }
                    // The phase ends when the token is blank or the page is empty. For example,
                    // token "abc" with zero wishes still finishes.
                    mHasFinished = StringUtils.isBlank(mPageAfter) || (granted.size() == 0);

                    notifyUpdateCompleted();
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
                    // A granted-phase failure ends paging: with both flags true, hasMoreData
                    // returns false.
                    mHasFinished = true;
                    notifyUpdateCompleted();
                }
            });
        } else {
            ApiClient.getInstance().getUserWishes(mUser, mPageAfter, new Callback<WishResults>() {
                @Override
                public void success(WishResults wishResults, Response response) {
                    List<Wish> ungranted = wishResults.getResults();
                    mWishes.addUngranted(ungranted);

                    mPageAfter = null;
                    for (Header header : response.getHeaders()) {
                        if (PAGING_HEADER.equals(header.getName())) {
                            mPageAfter = header.getValue();
                        }
                    }
                    mHasFinished = StringUtils.isBlank(mPageAfter) || (ungranted.size() == 0);
                    // Instead of ending, this switches to the granted phase with a cleared token,
                    // so hasMoreData stays true and the next updateModel fetches granted wishes.
                    if (mHasFinished) {
                        mHasFinished = false;
                        mGettingGranted = true;
                        mPageAfter = null;
                    }
                    notifyUpdateCompleted();
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
                    // Setting both flags skips the granted phase entirely after an ungranted
                    // failure, and hasMoreData returns false.
                    mHasFinished = true;
                    mGettingGranted = true;
                    notifyUpdateCompleted();
                }
            });
        }
    }

    public boolean hasMoreData() {
        // True for the whole ungranted phase, and in the granted phase until a page ends it.
        return !mGettingGranted || !mHasFinished;
    }

    public void deleteWish(final Wish wish) {
        notifyUpdateStarted();
        ApiClient.getInstance().deleteWish(wish, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                // The local lists change only after the server call succeeds; on failure they are
                // left as they were.
                mWishes.removeWish(wish);
                notifyUpdateCompleted();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
                notifyUpdateCompleted();
            }
        });
    }
}
