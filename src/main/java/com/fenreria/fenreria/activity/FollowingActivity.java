/*
 * Lists the users the signed-in user follows and lets them search for other users, showing either
 * list in one list view. Followed users come through the session user's UserController and search
 * results through ApiClient. Both arrive as events on EventManager, which the @Subscribe methods
 * receive only between onResume and onPause. mData backs the adapter and is refilled from either
 * currentlyFollowing or searchResults, with a matching zero-state view shown when it ends up
 * empty.
 */
package com.fenreria.fenreria.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.adapters.FollowingAdapter;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.FollowedUsersEvent;
import com.fenreria.fenreria.utility.events.SearchedUsersEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FollowingActivity extends YDListActivity implements TextWatcher, ApiListener {

    private User mUser;
    private UserController mController;

    /**
     * Rows currently shown. They are refilled from one of the two lists below, and
     * notifyDataSetChanged is called after each refill.
     */
    private List<User> mData = new ArrayList<>();
    private List<User> currentlyFollowing = new ArrayList<>();
    private List<User> searchResults = new ArrayList<>();

    private View zeroStateView, zeroStateSearch;

    private EditText searchEntry;
    private View clearSearch;

    /**
     * mAwaitingFollowed is true while a followed-users request is outstanding. onPause copies it
     * into mRefetchFollowed so that onResume asks again if the reply may have come while events
     * were not being received.
     */
    private boolean mAwaitingFollowed;
    private boolean mRefetchFollowed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_following);

        zeroStateView = findViewById(R.id.zeroStateCurrent);
        zeroStateSearch = findViewById(R.id.zeroStateSearch);

        searchEntry = (EditText) findViewById(R.id.peopleSearch);
        searchEntry.addTextChangedListener(this);

        clearSearch = findViewById(R.id.clearSearch);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the text also fires afterTextChanged, which shows the empty search
                // list, so the followed list is shown explicitly afterwards.
                searchEntry.setText("");
                showCurrentlyFollowing();
            }
        });

        mUser = SessionManager.getInstance().getCurrentUser();
        mController = (UserController)BaseController.getControllerForModel(mUser);
        // Registered in onCreate and removed in onDestroy, so the controller callbacks stay active
        // across pause and resume, unlike the event subscriptions.
        mController.registerListener(this);

        setListAdapter(new FollowingAdapter(this, mData));

        populateResults();
    }

    @Override
    public void onResume(){
        super.onResume();
        EventManager.getInstance().registerForUpdates(this);
        if (mRefetchFollowed) {
            mRefetchFollowed = false;
            populateResults();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        EventManager.getInstance().unregisterForUpdates(this);
        mRefetchFollowed = mAwaitingFollowed;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        mController.unregisterListener(this);
    }

    private void populateResults() {
        startLoading();

        zeroStateView.setVisibility(View.GONE);
        zeroStateSearch.setVisibility(View.GONE);

        clearSearch.setVisibility(View.GONE);

        mAwaitingFollowed = true;
        mController.getFollowedUsers();
    }

    @Subscribe
    public void onFollowedUsersObtained(FollowedUsersEvent event) {
        mAwaitingFollowed = false;
        stopLoading();
        currentlyFollowing.clear();
        currentlyFollowing.addAll(event.getUsers());
        showCurrentlyFollowing();
    }

    @Subscribe
    public void onUserSearchResults(SearchedUsersEvent event) {
        stopLoading();
        // A reply is dropped if the box now holds fewer than 3 trimmed characters, so shortening
        // the query does not bring back stale results.
        if (searchEntry.getText().toString().trim().length() < 3) {
            return;
        }
        searchResults.clear();
        searchResults.addAll(event.getUsers());
        showSearchResults();
    }

    /**
     * On any error the followed-users zero state is shown, whichever list was on screen.
     */
    @Subscribe
    public void onError(final ErrorEvent error){
        stopLoading();
        handleError(error);
        zeroStateView.setVisibility(View.VISIBLE);
    }

    private void showCurrentlyFollowing() {
        mData.clear();
        mData.addAll(currentlyFollowing);

        zeroStateView.setVisibility(mData.size()>0?View.GONE:View.VISIBLE);
        zeroStateSearch.setVisibility(View.GONE);

        clearSearch.setVisibility(View.GONE);

        notifyDataSetChanged();
    }

    private void showSearchResults() {
        mData.clear();
        mData.addAll(searchResults);

        zeroStateView.setVisibility(View.GONE);
        zeroStateSearch.setVisibility(mData.size()>0?View.GONE:View.VISIBLE);

        clearSearch.setVisibility(View.VISIBLE);

        notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String query = s.toString().trim();

        // Searches start at 3 trimmed characters. Shorter text empties the results, which shows
        // the search zero state and the clear button.
        if (query.length() >= 3) {
            HashMap<String, String> params = new HashMap<>();
            params.put("q", query);
            startLoading();
            ApiClient.getInstance().searchForUsers(query);
        }
        else {
            searchResults.clear();
            showSearchResults();
        }
    }

    /**
     * Controller update callbacks are mirrored in the loading indicator, and the list is redrawn
     * when an update completes.
     */
    @Override
    public void onUpdateStarted() {
        startLoading();
    }

    @Override
    public void onUpdateComplete() {
        stopLoading();
        notifyDataSetChanged();
    }
}
