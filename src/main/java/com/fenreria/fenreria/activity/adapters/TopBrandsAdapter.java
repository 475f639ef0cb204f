/*
 * Displays the top brands from TaxonomyManager in a RecyclerView, giving each brand either a large
 * or a small cell. getItemViewType picks the big type when a brand has a non-blank background URL,
 * and onCreateViewHolder builds the matching view. onBindViewHolder then passes the brand to
 * whichever holder it got through the shared abstract setBrand. The brand list is a snapshot taken
 * at construction; refresh re-reads it and redraws every row.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.taxonomy.Brand;
import com.fenreria.fenreria.api.view.TopBrandBigView;
import com.fenreria.fenreria.api.view.TopBrandSmallView;

import java.util.List;

public class TopBrandsAdapter extends RecyclerView.Adapter<TopBrandsAdapter.TopBrandHolder> {
    /**
     * View type values. onCreateViewHolder tests only for the big type and treats every other
     * value as small.
     */
    public static final int TYPE_BIG_BRAND = 0;
    public static final int TYPE_SMALL_BRAND = 1;

    protected Context mContext;
    protected List<Brand> mBrands;

    public TopBrandsAdapter(Context context) {
        mContext = context;
        mBrands = TaxonomyManager.getInstance().getTopBrands();
    }

    public void refresh() {
        mBrands = TaxonomyManager.getInstance().getTopBrands();
        // Every row is redrawn because the new list may differ in length and in which brands have
        // backgrounds.
        notifyDataSetChanged();
    }

    /**
     * Common base so onBindViewHolder can set the brand without knowing whether the holder is big
     * or small.
     */
    protected abstract class TopBrandHolder extends RecyclerView.ViewHolder {
        public TopBrandHolder(View itemView) {
            super(itemView);
        }

        public abstract void setBrand(Brand brand);
    }

    protected class BigBrandHolder extends TopBrandHolder {
        TopBrandBigView mView;
        public BigBrandHolder(TopBrandBigView itemView) {
            super(itemView);
            mView = itemView;
        }

        @Override
        public void setBrand(Brand brand) {
            mView.setBrand(brand);
        }
    }

    protected class SmallBrandHolder extends TopBrandHolder {
        TopBrandSmallView mView;
        public SmallBrandHolder(TopBrandSmallView itemView) {
            super(itemView);
            mView = itemView;
        }

        @Override
        public void setBrand(Brand brand) {
            mView.setBrand(brand);
        }
    }

    @Override
    public TopBrandHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (TYPE_BIG_BRAND == viewType) {
            return new BigBrandHolder(new TopBrandBigView(mContext));
        } else {
            return new SmallBrandHolder(new TopBrandSmallView(mContext));
        }
    }

    @Override
    public void onBindViewHolder(TopBrandHolder holder, int position) {
        holder.setBrand(mBrands.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // A brand without a non-blank background URL falls back to the small cell.
        if (StringUtils.isNotBlank(mBrands.get(position).getBackgroundUrl())) {
            return TYPE_BIG_BRAND;
        }
        return TYPE_SMALL_BRAND;
    }

    @Override
    public int getItemCount() {
        return mBrands.size();
    }
}
