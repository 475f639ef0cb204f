/*
 * Shows each collection from TaxonomyManager as one row of a RecyclerView, every row being a
 * HorizontalStreamView that the holder fills through setCollection. The list is read in the
 * constructor and read again in refresh, which then redraws all rows.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.taxonomy.Collection;
import com.fenreria.fenreria.api.view.HorizontalStreamView;

import java.util.List;

/**
 * The adapter for the collection entries in the home screen.
 */
public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.CollectionViewHolder> {
    private Context mContext;
    private List<Collection> mData;

    public CollectionAdapter(Context c) {
        mContext = c;
        mData = TaxonomyManager.getInstance().getCollections();
    }

    public void refresh() {
        mData = TaxonomyManager.getInstance().getCollections();
        notifyDataSetChanged();
    }

    @Override
    public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Views are built in code without a layout, and the view type is ignored since every row
        // is the same kind.
        return new CollectionViewHolder(new HorizontalStreamView(mContext));
    }

    @Override
    public void onBindViewHolder(CollectionViewHolder holder, int position) {
        holder.bind(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class CollectionViewHolder extends RecyclerView.ViewHolder {
        private HorizontalStreamView mView;

        public CollectionViewHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder always passes a HorizontalStreamView.
            mView = (HorizontalStreamView)itemView;
        }

        public void bind(Collection coll) {
            mView.setCollection(coll);
        }
    }
}
