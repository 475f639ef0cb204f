/*
 * In-memory cache shared by the whole process. Postings, fulfillments and wishes are keyed by
 * string uid, users by int id, and fees by their posting's uid. The singleton is created on first
 * use, and entries stay until replaced by a put with the same key, since nothing removes them.
 */
package com.fenreria.fenreria.api;

import com.fenreria.fenreria.api.model.FeeResult;
import com.fenreria.fenreria.api.model.Fulfillment;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.model.Wish;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple local cache for fetched data
 */
public class DataStore {

    private Map<String, Posting> mAllPostings = new HashMap<>();
    private Map<String, Fulfillment> mAllFulfillments = new HashMap<>();
    private Map<Integer, User> mAllUsers = new HashMap<>();

    private Map<String, FeeResult> mFees = new HashMap<>();
    private Map<String, Wish> mWishes = new HashMap<>();
    private static DataStore instance;

    /**
     * Created on first call; every caller then shares the same maps.
     */
    public static DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore();
        }
        return instance;
    }

    /**
     * Protected, so outside subclasses and the package, instances come through getInstance.
     */
    protected DataStore() {}

    public void putPosting(String id, Posting posting) {
        mAllPostings.put(id, posting);
    }

    public Posting getPosting(String id) {
        return mAllPostings.get(id);
    }

    public void putFulfillment(String id, Fulfillment fulfillment) {
        mAllFulfillments.put(id, fulfillment);
    }

    public Fulfillment getFulfillment(String id) {
        return mAllFulfillments.get(id);
    }

    /**
     * Keyed by the posting's uid, so two Posting objects with the same uid share one fee entry.
     */
    public void setFee(Posting posting, FeeResult fee) {
        mFees.put(posting.getUid(), fee);
    }

    public FeeResult getFee(Posting posting) {
        return mFees.get(posting.getUid());
    }

    public void putUser(int id, User user) {
        mAllUsers.put(id, user);
    }

    /**
     * Returns null when no user is cached under the id; UserDetailsFragment relies on this to
     * create a placeholder.
     */
    public User getUser(int id) {
        return mAllUsers.get(id);
    }

    public void putWish(String id, Wish wish) {
        mWishes.put(id, wish);
    }

    public Wish getWish(String uid) {
        return mWishes.get(uid);
    }
}
