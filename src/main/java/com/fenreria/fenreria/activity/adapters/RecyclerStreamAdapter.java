/*
 * Backs a RecyclerView with a Stream's result ids. Each id is bound to a StreamPostingView through
 * the DataStore posting lookup, and a progress-bar row is appended while the stream's controller
 * reports more items. The controller comes from BaseController for the current stream and is
 * released when setStream swaps streams. getSpanMappings and getSpaceMappings build fresh maps
 * keyed by view type, and subclasses add entries through the do_ methods.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.api.util.StreamController;
import com.fenreria.fenreria.api.view.StreamPostingView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerStreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public static final int TYPE_POSTING = 0;
    public static final int TYPE_LOADER = 1;

    protected Context                   mContext;
    protected Stream                    mStream;
    protected StreamController          mStreamController;
    protected List<String>              mResults;

    public RecyclerStreamAdapter(Stream stream, Context context)
    {
        super();

        mContext = context;
        mStream = stream;
        // Looked up for this stream object; its hasMoreItems decides whether a loader row is
        // counted.
        mStreamController = (StreamController)BaseController.getControllerForModel(mStream);
        mResults = mStream.getResults();
    }

    public void setStream(Stream stream)
    {
        // Must run before mStream is reassigned, because the destroy call is given the current
        // stream object.
        if (mStreamController != null)
        {
            BaseController.destroyControllerForModel(mStream);
        }

        mStream = stream;
        mStreamController = (StreamController)BaseController.getControllerForModel(mStream);

        dataSetChanged();
    }

    public void dataSetChanged()
    {
        // Re-fetches the results from the stream before notifying, so counts and bindings use the
        // current list.
        mResults = mStream.getResults();
        notifyDataSetChanged();
    }

    public final Map<Integer, Integer> getSpanMappings()
    {
        Map<Integer, Integer> map = new HashMap<>();

        do_getSpanMappings(map);

        return map;
    }

    /**
     * Subclasses overriding this should call super to keep the posting span of 1 and the loader
     * span of 2, as PostingDetailsStreamAdapter does.
     */
    protected void do_getSpanMappings(Map<Integer, Integer> outMap)
    {
        outMap.put(TYPE_POSTING, 1);
        outMap.put(TYPE_LOADER, 2);
    }

    public final Map<Integer, Rect> getSpaceMappings()
    {
        Map<Integer, Rect> map = new HashMap<>();

        do_getSpaceMappings(map);

        return map;
    }

    protected void do_getSpaceMappings(Map<Integer, Rect> outMap)
    {
        Rect space = new Rect();
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.stream_item_padding);

        space.top = padding;
        // With a padding of 16 px this gives top 16, left 8, right 8 and bottom 0. An odd 15 gives
        // 7 on each side because of integer division. Only posting rows get spacing.
        space.left = padding / 2;
        space.right = padding / 2;

        outMap.put(TYPE_POSTING, space);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        RecyclerView.ViewHolder holder = null;

        if (TYPE_POSTING == type)
        {
            holder = new ItemViewHolder(new StreamPostingView(mContext));
        }
        else if (TYPE_LOADER == type)
        {
            holder = new LoaderHolder(new ProgressBar(mContext));
        }

        // Any type other than the two handled here yields null.
        return holder;
    }

    @Override
    public int getItemViewType(int position)
    {
        int type = -1;

        // With 20 results, positions 0 to 19 are postings and position 20 is the loader. Anything
        // else, including every position when the list is empty, maps to -1.
        if ((position >= 0) && (position < mResults.size()))
        {
            type = TYPE_POSTING;
        }
        else if ((mResults.size() > 0) && (position == mResults.size()))
        {
            type = TYPE_LOADER;
        }

        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        int type = getItemViewType(position);

        if (type == TYPE_POSTING)
        {
            ItemViewHolder h = (ItemViewHolder)holder;
            String id = mResults.get(position);
            h.setPosting(DataStore.getInstance().getPosting(id));
        }
        else if (TYPE_LOADER == type)
        {
            holder.itemView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public int getItemCount()
    {
        int count = mResults.size();

        // The loader row is added only when there are results and the controller hasMoreItems; it
        // sits at the position getItemViewType treats as the loader.
        if ((count > 0) && mStreamController.hasMoreItems())
        {
            count++;
        }

        return count;
    }

    protected static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        private StreamPostingView mView;

        public ItemViewHolder(StreamPostingView itemView)
        {
            super(itemView);
            mView = itemView;
        }

        public void setPosting(Posting post)
        {
            mView.setPosting(post);
        }
    }

    protected static class LoaderHolder extends RecyclerView.ViewHolder
    {
        private View mView;

        public LoaderHolder(View view)
        {
            super(view);
            mView = view;
        }
    }
}
