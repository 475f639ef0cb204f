/*
 * Lays out a posting's detail screen as one RecyclerView list. Row 0 is the posting's details
 * view, and row 1 is a related-items header when the stream has results. The remaining rows are
 * the stream's postings, bound as in RecyclerStreamAdapter after shifting their index back by one
 * or two rows. The details row shows whatever setPosting last stored.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.api.view.PostingDetailsView;
import com.fenreria.fenreria.views.RelatedItemsHeaderView;

import java.util.Map;

public class PostingDetailsStreamAdapter extends RecyclerStreamAdapter
{
    /**
     * These ids differ from the base TYPE_POSTING 0 and TYPE_LOADER 1, so the type checks can tell
     * all four apart.
     */
    public static int TYPE_POSTING_DETAILS = 10;
    public static int TYPE_RELATED_ITEMS_HEADER = 11;

    private Posting         mPost;

    public PostingDetailsStreamAdapter(Stream stream, Context context)
    {
        super(stream, context);
    }

    public void setPosting(Posting post)
    {
        mPost = post;
    }

    @Override
    protected void do_getSpanMappings(Map<Integer, Integer> outMap)
    {
        // Keeps the base spans (postings 1, loader 2), then makes the details and header rows span
        // 2 as well.
        super.do_getSpanMappings(outMap);

        outMap.put(TYPE_POSTING_DETAILS, 2);
        outMap.put(TYPE_RELATED_ITEMS_HEADER, 2);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        if (TYPE_POSTING_DETAILS == type)
        {
            return new PostingDetailsViewHolder(new PostingDetailsView(mContext));
        }
        else if (TYPE_RELATED_ITEMS_HEADER == type)
        {
            return new RelatedItemsHeaderViewHolder(new RelatedItemsHeaderView(mContext));
        }
        else
        {
            return super.onCreateViewHolder(parent, type);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        int type = getItemViewType(position);

        if (TYPE_POSTING_DETAILS == type)
        {
            PostingDetailsViewHolder h = (PostingDetailsViewHolder)holder;
            h.setPosting(mPost);
        }
        else if (TYPE_RELATED_ITEMS_HEADER == type)
        {
            // The header has nothing to bind
        }
        else
        {
            if (type == TYPE_POSTING)
            {
                // Skip the details row, and the header row when there are results
                if (mResults.size() > 0)
                {
                    // Worked example: with 3 results, adapter position 2 becomes stream index 0
                    // and position 4 becomes index 2.
                    position--;
                }
                position--;

                ItemViewHolder h = (ItemViewHolder)holder;
                String id = mResults.get(position);
                h.setPosting(DataStore.getInstance().getPosting(id));
            }
            else if (TYPE_LOADER == type)
            {
                holder.itemView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // Counts the results, one header row if there are any, and the details row: 3 results give
        // 5 rows, and none gives just the details row. No loader row is added here, unlike the
        // base.
        int count = mResults.size();

        if (count > 0)
        {
            count++;
        }

        return (count + 1);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Position 0 is always details; position 1 is the header only when there are results;
        // every other position is a posting.
        return ((position == 0)?
                        TYPE_POSTING_DETAILS:
                    ((position == 1) && (mResults.size() > 0)?
                            TYPE_RELATED_ITEMS_HEADER:
                            TYPE_POSTING));
    }

    protected static class RelatedItemsHeaderViewHolder extends RecyclerView.ViewHolder
    {
        public RelatedItemsHeaderViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    protected static class PostingDetailsViewHolder extends RecyclerView.ViewHolder
    {
        private PostingDetailsView mView;

        public PostingDetailsViewHolder(View itemView)
        {
            super(itemView);
            // The cast relies on onCreateViewHolder passing a PostingDetailsView.
            mView = (PostingDetailsView)itemView;
        }

        public void setPosting(Posting post)
        {
            mView.setPosting(post);
        }
    }
}
