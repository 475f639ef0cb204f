/*
 * Fetches unseen wish suggestions for a signed-in user and keeps the latest list that arrives
 * through a WishSuggestionsFoundEvent. init registers the instance with EventManager, which lets
 * onSuggestionsFound receive those events. The success callback passes the results to their own
 * process method. The list and the pending flag change only in onSuggestionsFound and
 * setWishesViewed.
 */
package com.fenreria.fenreria.controllers;

import android.util.Log;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.model.Wish;
import com.fenreria.fenreria.api.model.WishSuggestionResults;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.WishSuggestionsFoundEvent;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class YDWishSuggestionManager {

    private static YDWishSuggestionManager instance = null;
    /**
     * getWishSuggestions returns this same list object, so callers see later replacements in
     * place.
     */
    private List<Wish> mSuggestions = new ArrayList<>();

    private boolean pendingWishSuggestions = false;
    private boolean mIsRefreshing = false;

    public static YDWishSuggestionManager getInstance() {

        if (instance == null) {
            instance = new YDWishSuggestionManager();
        }

        return instance;
    }

    /**
     * Must be called before suggestions are posted, or onSuggestionsFound never runs.
     */
    public void init() {
        // register to receive wish suggestion events.
        EventManager.getInstance().registerForUpdates(this);
    }

    public void refreshWishes() {
        // Skips anonymous users and any call made while a request is still in flight; both
        // callbacks clear the flag.
        if (SessionManager.getInstance().isUserAnonymous() || mIsRefreshing) {
            return;
        }

        mIsRefreshing = true;
        ApiClient.getInstance().getUnseenWishes(SessionManager.getInstance().getCurrentUser(), new Callback<WishSuggestionResults>() {
            @Override
            public void success(WishSuggestionResults results, Response response) {
                mIsRefreshing = false;
                results.process();
            }

            @Override
            public void failure(RetrofitError error) {
                mIsRefreshing = false;
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }

        });
    }

    public boolean hasUnseenWishes() {
        return pendingWishSuggestions;
    }

    public void setWishesViewed() {
        pendingWishSuggestions = false;
    }

    public List<Wish> getWishSuggestions() {
        return mSuggestions;
    }

    @Subscribe
    public void onSuggestionsFound(WishSuggestionsFoundEvent event) {
        Log.d("WishSuggestionManager", "Wish suggestions found!");
        // Replaces the list with the latest results, so repeated events do not add the same wish
        // twice.
        mSuggestions.clear();
        mSuggestions.addAll(event.getSuggestions());
        // An empty event clears the list but leaves an earlier pending flag set.
        if (!mSuggestions.isEmpty()) {
            pendingWishSuggestions = true;
        }
    }
}
