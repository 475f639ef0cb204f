/*
 * Extends RecyclerStreamAdapter by adding two header rows in front of the stream: a
 * UserDetailsView for the current user at position 0 and a caller-supplied UserStreamTabs view at
 * position 1. setUser and setStreamTabs must be called before those rows are created or bound,
 * because onCreateViewHolder and onBindViewHolder use the stored values directly.
 * do_getSpanMappings gives both header types a span of 2. Every later position reports type 0 and
 * is created and bound by the base adapter.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.api.view.UserDetailsView;
import com.fenreria.fenreria.views.UserStreamTabs;

import java.util.Map;

public class UserDetailsStreamAdapter extends RecyclerStreamAdapter {
    /**
     * Header view types; each gets a span of 2 in do_getSpanMappings.
     */
    protected static int TYPE_USER_DETAILS = 30;
    protected static int TYPE_STREAM_TABS = 31;

    private User mUser;
    private UserStreamTabs mTabs;

    protected static class UserDetailsViewHolder extends RecyclerView.ViewHolder {
        private UserDetailsView mView;

        public UserDetailsViewHolder(View itemView) {
            super(itemView);
            mView = (UserDetailsView)itemView;

        }

        public void setUser(User user) {
            mView.setUser(user);
        }
    }

    protected static class StreamTabsViewHolder extends RecyclerView.ViewHolder {
        public StreamTabsViewHolder(View itemView) {
            super(itemView);
        }
    }

    public UserDetailsStreamAdapter(Stream stream, Context context) {
        super(stream, context);
    }

    public void setUser(User user) {
        mUser = user;
    }

    public void setStreamTabs(UserStreamTabs streamTabs) {
        mTabs = streamTabs;
    }

    @Override
    protected void do_getSpanMappings(Map<Integer, Integer> mappings) {
        super.do_getSpanMappings(mappings);

        mappings.put(TYPE_USER_DETAILS, 2);
        mappings.put(TYPE_STREAM_TABS, 2);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (TYPE_USER_DETAILS == viewType) {
            return new UserDetailsViewHolder(new UserDetailsView(mContext));
        } else if (TYPE_STREAM_TABS == viewType) {
            // The single UserStreamTabs instance passed to setStreamTabs becomes the item view
            // itself, so the adapter does not build the tabs row.
            return new StreamTabsViewHolder(mTabs);
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);

        // The tabs row has nothing to bind; every type other than the two headers goes to the base
        // adapter.
        if (TYPE_USER_DETAILS == type) {
            UserDetailsViewHolder userDetailsViewHolder = (UserDetailsViewHolder)holder;
            userDetailsViewHolder.setUser(mUser);
        } else if (TYPE_STREAM_TABS != type) {
            super.onBindViewHolder(holder,position);
        }
    }

    @Override
    public int getItemViewType(int position) {

        if (0 == position) {
            return TYPE_USER_DETAILS;
        } else if (1 == position) {
            return TYPE_STREAM_TABS;
        }

        // Every position after the two headers reports view type 0.
        return 0;
    }

    @Override
    public int getItemCount() {
        // The user row is always counted, and the tabs row only when mResults is non-empty: 0
        // results give 1 item, while 3 results give 3 + 1 + 1 = 5.
        int count = mResults.size();
        if (count > 0) {
            count++;
        }

        return count + 1;
    }
}
