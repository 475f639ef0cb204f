/*
 * Extends the stream adapter with a filterable stream that can have one separator row at the
 * stream's available-in-use breakpoint. When that breakpoint is zero or more, getItemCount adds
 * one row. getItemViewType then reports the separator type at that position and shifts later
 * positions down by one before asking the parent, and onBindViewHolder applies the same shift when
 * reading mResults. The adapter listens to the stream's controller, and each finished update
 * reloads the results and redraws.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.util.FilterableStream;
import com.fenreria.fenreria.api.util.FilterableStreamController;

import java.util.Map;

public class FilterableStreamAdapter extends RecyclerStreamAdapter implements ApiListener {
    public static final int TYPE_WISHES_BREAKPOINT = 40;
    protected FilterableStream mFilterableStream;
    protected FilterableStreamController mController;

    public FilterableStreamAdapter(FilterableStream stream, Context c) {
        super(stream,c);
        mFilterableStream = stream;
        // The controller is looked up per stream model; registering here is what makes
        // onUpdateComplete reach this adapter.
        mController = (FilterableStreamController) BaseController.getControllerForModel(mFilterableStream);
        mController.registerListener(this);
    }

    public void setStream(FilterableStream stream) {
        // The old stream's listener is dropped and its controller destroyed before
        // mFilterableStream is replaced, since both calls need the old model.
        if(mController != null) {
            mController.unregisterListener(this);
            BaseController.destroyControllerForModel(mFilterableStream);
        }
        mFilterableStream = stream;
        mController = (FilterableStreamController) BaseController.getControllerForModel(mFilterableStream);
        mController.registerListener(this);
        super.setStream(stream);
    }

    @Override
    public void onUpdateStarted() {

    }

    @Override
    public void onUpdateComplete() {
        dataSetChanged();
    }

    @Override
    public void dataSetChanged() {
        // Results are re-read from the stream, so the rows reflect the stream's latest results.
        mResults = mFilterableStream.getResults();
        notifyDataSetChanged();
    }

    @Override
    protected void do_getSpanMappings(Map<Integer, Integer> outMap) {
        super.do_getSpanMappings(outMap);
        // Adds a span entry of 2 for the separator type on top of the parent's mappings.
        outMap.put(TYPE_WISHES_BREAKPOINT, 2);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // if this is the wish breakpoint, put a thin bar to separate the views
        if(TYPE_WISHES_BREAKPOINT == viewType) {
            View v = new View(mContext);
            // The separator has no content and only leaves a transparent gap; its height is set to
            // one pixel when it is bound.
            v.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
            holder =  new WishBreakpointViewHolder(v);
        } else {
            holder = super.onCreateViewHolder(parent, viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // determine the real position in the list
        int index = position;
        int type = getItemViewType(position);
        if(mFilterableStream.getAvailableInUseBreakpoint() >= 0) {
            // the breakpoint itself is a one pixel separator; items after it shift by one
            if(TYPE_WISHES_BREAKPOINT == type) {
                holder.itemView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                return;
            } else if(position > mFilterableStream.getAvailableInUseBreakpoint()) {
                // Example with breakpoint 3: adapter position 4 reads mResults index 3, while
                // position 2 reads index 2 unchanged.
                index = position - 1;
            }
        }
        if (type == 0) {
            ((ItemViewHolder) holder).setPosting(DataStore.getInstance().getPosting(mResults.get(index)));
        } else if (1 == type) {
            // if large spacer, let it wrap its content
            holder.itemView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public int getItemViewType(int position) {
        int adjPosition = position;
        // if past wishes breakpoint, subtract one and evaluate position in a standard list
        if(mFilterableStream.getAvailableInUseBreakpoint() >= 0) {
            if(position == mFilterableStream.getAvailableInUseBreakpoint()) {
                return TYPE_WISHES_BREAKPOINT;
            } else if(mFilterableStream.getAvailableInUseBreakpoint() <= position){
                // The equal case has already returned, so this runs only for positions after the
                // breakpoint; with breakpoint 3, position 5 asks the parent about position 4.
                adjPosition = position - 1;
            }
        }

        return super.getItemViewType(adjPosition);
    }

    @Override
    public int getItemCount() {
        int size = super.getItemCount();
        //  add one for wish separator
        if(mFilterableStream.getAvailableInUseBreakpoint() >= 0)  {
            // A breakpoint below zero means there is no separator, so the count is the parent's
            // alone.
            size++;
        }

        return size;
    }
    protected static class WishBreakpointViewHolder extends RecyclerView.ViewHolder {
        private View mView;
        public WishBreakpointViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }
    }
}
