/*
 * Shows a paged Stream in a two-column grid and pulls in more pages as needed. setStream binds the
 * stream's StreamController, registers this view as its ApiListener and adds the controller's
 * zero-state view. setAdapter then attaches the adapter with its span and spacing maps and calls
 * refresh. The controller reports loads through onUpdateStarted and onUpdateComplete, which toggle
 * the loader and refresh the list. The recycler's load-more callback and a check posted after each
 * refresh request the next page, and mIsLoading stops a second request while one runs.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.adapters.RecyclerStreamAdapter;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.api.util.StreamController;
import com.fenreria.fenreria.views.streaming.LoadMoreRecyclerView;
import com.fenreria.fenreria.views.streaming.OnLoadMoreListener;

import java.util.List;
import java.util.Map;

public class RecyclerStreamView extends RelativeLayout implements ApiListener, OnLoadMoreListener {

    protected Stream mStream;
    protected StreamController mController;
    protected GridLayoutManager mLayoutManager;
    protected RecyclerStreamAdapter mAdapter;
    protected LoadMoreRecyclerView mRecyclerView;
    protected Map<Integer, Integer> mSpanMappings;
    protected Map<Integer, Rect> mSpaceMappings;
    protected FrameLayout mZeroStateContainer;
    protected View mZeroStateView;
    protected View mLoader;
    protected boolean mIsLoading = false;

    public RecyclerStreamView(Context context) {
        super(context);
        init();
    }

    public RecyclerStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecyclerStreamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        inflate(getContext(), getLayoutResource(), this);

        mRecyclerView = (LoadMoreRecyclerView) findViewById(R.id.recyclerView);
        mLayoutManager = new GridLayoutManager(getContext(), 2);
        // The span size of each item comes from the adapter's view-type map. This runs during
        // layout, so setAdapter must have set mAdapter and mSpanMappings before items are laid
        // out.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = mAdapter.getItemViewType(position);
                return mSpanMappings.containsKey(viewType) ? mSpanMappings.get(viewType) : 0;
            }
        });
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setOnLoadMoreListener(this);
        // Spacing per view type comes from mSpaceMappings, and types missing from the map keep the
        // default empty offsets.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                int viewType = mAdapter.getItemViewType(position);

                if (mSpaceMappings.containsKey(viewType)) {
                    outRect.set(mSpaceMappings.get(viewType));
                }
            }
        });

        mLoader = findViewById(R.id.loader);
        // The loader and zero state start hidden, and startLoading and showZeroState reveal them
        // later.
        mLoader.setVisibility(View.GONE);

        mZeroStateContainer = (FrameLayout) findViewById(R.id.zeroStateContainer);
        mZeroStateContainer.setVisibility(View.GONE);
    }

    protected int getLayoutResource() {
        return R.layout.recycler_stream;
    }

    /**
     * The old controller stops notifying this view and is destroyed for the old stream before the
     * switch, so its callbacks cannot refresh the new stream.
     */
    public void setStream(Stream stream) {
        if (mController != null) {
            mController.unregisterListener(this);
            BaseController.destroyControllerForModel(mStream);
            stopLoading();
        }

        mStream = stream;
        mController = (StreamController) BaseController.getControllerForModel(mStream);

        if (mController != null) {
            mController.registerListener(this);
        }

        // Replace the zero state view
        if (mZeroStateView != null) {
            hideZeroState();
            mZeroStateContainer.removeView(mZeroStateView);
        }

        if (mController != null) {
            mZeroStateView = mController.getZeroStateView(getContext());
            mZeroStateContainer.addView(mZeroStateView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Calls refresh at once, which does nothing until setStream has supplied a controller.
     */
    public void setAdapter(RecyclerStreamAdapter adapter) {
        mAdapter = adapter;
        mRecyclerView.setAdapter(mAdapter);
        mSpanMappings = mAdapter.getSpanMappings();
        mSpaceMappings = mAdapter.getSpaceMappings();

        refresh();
    }

    public void setOnScrollListener(RecyclerView.OnScrollListener listener) {
        mRecyclerView.addOnScrollListener(listener);
    }

    public void refresh() {
        if (mController != null) {
            List<String> data = mStream.getResults();

            // Must show some empty state
            if (data.size() == 0 && !mController.hasMoreItems()) {
                showZeroState();
            }
            // Show list
            else {
                hideZeroState();
            }

            mAdapter.dataSetChanged();

            // Posted so the check runs after the adapter change is handled. With six or fewer
            // results and more pages, another page is requested so a short list can still fill the
            // screen.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (mStream.getResultsCount() <= 6 && mController.hasMoreItems()) {
                        getMoreData();
                    }
                }
            });

            // Marks the current load-more round as finished so the recycler can trigger another
            // one.
            mRecyclerView.onLoadMoreComplete();
        }
    }

    @Override
    public void onUpdateStarted() {
        startLoading();
    }

    @Override
    public void onUpdateComplete() {
        stopLoading();
        refresh();
    }

    protected void startLoading() {
        mIsLoading = true;

        // The full-view loader appears only while the stream has no results, so later pages load
        // without it.
        if (mStream.getResultsCount() == 0) {
            mLoader.setVisibility(View.VISIBLE);
        }
    }

    protected void stopLoading() {
        mIsLoading = false;
        mLoader.setVisibility(View.GONE);
    }

    protected void showZeroState() {
        mZeroStateContainer.setVisibility(View.VISIBLE);
    }

    protected void hideZeroState() {
        mZeroStateContainer.setVisibility(View.GONE);
    }

    protected void getMoreData() {
        // mIsLoading is set by onUpdateStarted and cleared by stopLoading, so a request is skipped
        // while the controller is still reporting an update.
        if (!mIsLoading && mController.hasMoreItems()) {
            mController.updateModel();
        }
    }

    @Override
    public void onLoadMore() {
        // When no pages remain, the loading state is cleared instead of requesting more.
        if (!mController.hasMoreItems()) {
            stopLoading();
        } else {
            getMoreData();
        }
    }

}
