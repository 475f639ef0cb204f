/*
 * Lays out a user's wishes from a UserWishesController as a single list. Ungranted wishes come
 * first, then a divider row, then granted wishes, then a progress-bar row while the controller
 * reports more data. getItemViewType maps each position to its section by subtracting section
 * sizes, and onCreateViewHolder builds the matching view. onBindViewHolder reapplies the same
 * offsets to index into the ungranted or granted list. getItemCount has to agree with this layout,
 * so any change to section order must be made in all three methods. The UserWishes object is
 * fetched once, in the constructor.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.model.Wish;
import com.fenreria.fenreria.api.util.UserWishes;
import com.fenreria.fenreria.api.util.UserWishesController;
import com.fenreria.fenreria.api.view.GrantedWishView;
import com.fenreria.fenreria.api.view.UngrantedWishView;

public class WishesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types, one per section in display order.
     */
    private static final int TYPE_UNGRANTED = 0;
    private static final int TYPE_BREAKPOINT = 1;
    private static final int TYPE_GRANTED = 2;
    private static final int TYPE_LOADER = 3;

    private Context mContext;
    private UserWishesController mController;
    private UserWishes mWishes;

    public WishesAdapter(Context context, UserWishesController controller) {
        mContext = context;
        mController = controller;
        mWishes = mController.getWishes();
    }

    private static class GrantedViewHolder extends RecyclerView.ViewHolder {
        private GrantedWishView mView;

        public GrantedViewHolder(View itemView) {
            super(itemView);
            mView = (GrantedWishView)itemView;
        }

        public void bind(Wish wish) {
            mView.setWish(wish);
        }
    }

    private static class UngrantedViewHolder extends RecyclerView.ViewHolder {
        private UngrantedWishView mView;
        public UngrantedViewHolder(View itemView) {
            super(itemView);

            mView = (UngrantedWishView) itemView;

        }

        public void bind(Wish wish) {
            mView.setWish(wish);
        }
    }

    private static class WishBreakpointHolder extends RecyclerView.ViewHolder {
        public WishBreakpointHolder(Context context) {
            // The divider is inflated with no parent, so layout params declared on its root
            // element are not applied.
            super(LayoutInflater.from(context).inflate(R.layout.wish_divider, null));
        }
    }

    /**
     * Wraps the progress bar shown at the end of the list; there is nothing to bind to it.
     */
    private static class LoaderHolder extends RecyclerView.ViewHolder {
        private View mView;

        public LoaderHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (TYPE_GRANTED == viewType) {
            return new GrantedViewHolder(new GrantedWishView(mContext));
        } else if (TYPE_UNGRANTED == viewType) {
            return new UngrantedViewHolder(new UngrantedWishView(mContext));
        } else if (TYPE_BREAKPOINT == viewType) {
            return new WishBreakpointHolder(mContext);
        } else if (TYPE_LOADER == viewType) {
            return new LoaderHolder(new ProgressBar(mContext));
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (TYPE_GRANTED == type) {
            GrantedViewHolder grantedViewHolder = (GrantedViewHolder) holder;
            // skip the ungranted wishes and the divider row
            int position2 = position - (mWishes.getUngrantedCount() + 1);
            // With 3 ungranted wishes, position 5 becomes index 5 - (3 + 1) = 1 in the granted
            // list.
            grantedViewHolder.bind((Wish) mWishes.getGranted().get(position2));
        } else if (TYPE_UNGRANTED == type) {
            UngrantedViewHolder ungrantedViewHolder = (UngrantedViewHolder)holder;
            // Ungranted wishes come first, so the position serves as their index unchanged.
            ungrantedViewHolder.bind((Wish) mWishes.getUngranted().get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 2 ungranted and 3 granted wishes: positions 0–1 are ungranted, 2 is the
        // divider, 3–5 are granted and 6 is the loader.
        if (position < mWishes.getUngrantedCount()) {
            return TYPE_UNGRANTED;
        }

        position -= mWishes.getUngrantedCount();

        // The divider exists only when there is a granted wish. With none, the position after the
        // ungranted wishes falls straight through to the loader.
        if (mWishes.getGrantedCount() > 0) {
            if (0 == position) {
                return TYPE_BREAKPOINT;
            }
            position--;
        }

        if (position < mWishes.getGrantedCount()) {
            return TYPE_GRANTED;
        }

        // Any position past the granted wishes is the loader row; getItemCount includes that row
        // only when more data is available.
        return TYPE_LOADER;
    }

    @Override
    public int getItemCount() {
        int count = 0;

        // Granted wishes and their divider are tallied first, so the divider is added only when
        // there is at least one granted wish.
        count += mWishes.getGrantedCount();
        if (count > 0) {
            count++;
        }

        count += mWishes.getUngrantedCount();

        // The loader row is counted only when at least one wish is listed and the controller has
        // more data, so an empty list yields zero rows. Example: 2 ungranted and 3 granted wishes
        // with more data give 3 + 1 + 2 + 1 = 7.
        if (count > 0) {
            if (mController.hasMoreData()) {
                count++;
            }
        }

        return count;
    }
}
