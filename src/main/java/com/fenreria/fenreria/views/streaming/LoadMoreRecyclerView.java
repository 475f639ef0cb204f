package com.fenreria.fenreria.views.streaming;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that calls its OnLoadMoreListener once when one of the last rows comes into view.
 * It stays quiet after that until onLoadMoreComplete() says the load is over, so one page is asked
 * for at a time.
 */
public class LoadMoreRecyclerView extends RecyclerView {

    /**
     * How many rows from the end count as "near the end".
     */
    private static final int THRESHOLD = 4;

    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean mIsLoadingMore;

    public LoadMoreRecyclerView(Context context) {
        super(context);
        init();
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Also runs after each layout (with 0, 0), so a list that already ends on screen asks too.
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                checkLoadMore();
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public void onLoadMoreComplete() {
        mIsLoadingMore = false;
    }

    private void checkLoadMore() {
        if (mOnLoadMoreListener == null || mIsLoadingMore || getAdapter() == null || getChildCount() == 0) {
            return;
        }
        int count = getAdapter().getItemCount();
        View last = getChildAt(getChildCount() - 1);
        int lastPosition = getChildAdapterPosition(last);
        if (count > 0 && lastPosition != NO_POSITION && lastPosition >= count - THRESHOLD) {
            mIsLoadingMore = true;
            // Posted, because the listener may change the adapter, which a RecyclerView refuses
            // during its layout and scroll callbacks.
            final OnLoadMoreListener listener = mOnLoadMoreListener;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadMore();
                }
            });
        }
    }
}
