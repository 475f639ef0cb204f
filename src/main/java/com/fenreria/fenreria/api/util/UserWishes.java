/*
 * Keeps a user's wishes in two lists, granted and ungranted. set replaces a list, add appends to
 * it, and the getters return copies, so callers cannot change the stored lists. removeWish drops a
 * wish from both lists.
 */
package com.fenreria.fenreria.api.util;

import com.fenreria.fenreria.api.model.Wish;

import java.util.ArrayList;
import java.util.List;

public class UserWishes {

    private List<Wish> mGranted = new ArrayList<>();
    private List<Wish> mUngranted = new ArrayList<>();

    public void setGranted(List<Wish> granted) {
        // Clearing first and then copying keeps the caller's list separate from the stored one.
        mGranted.clear();
        mGranted.addAll(granted);
    }

    public void addGranted(List<Wish> granted) {
        mGranted.addAll(granted);
    }

    public List<Wish> getGranted() {
        List<Wish> results = new ArrayList<>();
        results.addAll(mGranted);
        return results;
    }

    public int getGrantedCount() {
        return mGranted.size();
    }

    public void setUngranted(List<Wish> ungranted) {
        mUngranted.clear();
        mUngranted.addAll(ungranted);
    }

    public void addUngranted(List<Wish> ungranted) {
        mUngranted.addAll(ungranted);
    }

    public List<Wish> getUngranted() {
        List<Wish> results = new ArrayList<>();
        results.addAll(mUngranted);
        return results;
    }

    public int getUngrantedCount() {
        return mUngranted.size();
    }

    /**
     * Removes the first equal entry from each list; a wish found in neither list is simply
     * ignored.
     */
    public void removeWish(Wish wish) {
        mGranted.remove(wish);
        mUngranted.remove(wish);
    }
}
