/*
 * Pages through postings by id, building a PostingCheckoutView for each page. Each page's key
 * object is its posting id: instantiateItem returns it, tags the view with it and records the view
 * in mItems. That lets destroyItem and isViewFromObject find the view again, and lets
 * getItemPosition look the id up in the current list.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.view.PostingCheckoutView;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.BundledPostingClickedEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BundleAdapter extends PagerAdapter {
    List<String> mIds;
    Map<String, View> mItems;
    Context mContext;

    public BundleAdapter(Context context,List<String> ids) {
        mIds = ids;
        mContext = context;
        mItems = new HashMap<>();
    }

    @Override
    public int getCount() {
        return mIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.getTag().equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PostingCheckoutView view = new PostingCheckoutView(mContext);
        final String uid = mIds.get(position);
        Posting post = DataStore.getInstance().getPosting(uid);
        view.setPosting(post);
        // The first posting in the list is never removable; every later one is.
        view.setIsRemovable(position != 0);
        view.setTag(uid);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventManager.getInstance().postEvent(new BundledPostingClickedEvent(uid));
            }
        });
        container.addView(view);
        mItems.put(uid,view);
        return uid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = mItems.get(object);
        mItems.remove(object);
        container.removeView(view);
    }

    @Override
    public int getItemPosition(Object object) {
        String key = (String)object;
        // Example: ids were [a, b, c] and a is removed; b now reports 0, c reports 1, and a gets
        // POSITION_NONE so the pager destroys its page.
        int ind = mIds.indexOf(key);
        if (ind < 0) ind = POSITION_NONE;
        return ind;
    }
}
