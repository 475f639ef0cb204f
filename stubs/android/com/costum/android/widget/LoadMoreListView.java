/*
 * Stand-in for com.costum.android.widget.LoadMoreListView from the
 * "android-pulltorefresh-and-loadmore" widget library, which no registry serves. A plain ListView
 * that calls its OnLoadMoreListener once when the last row scrolls into view, and again only
 * after onLoadMoreComplete() says that load is over. Only the members the app calls are here.
 */
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class LoadMoreListView extends ListView {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean mIsLoadingMore;

    public LoadMoreListView(Context context) {
        super(context);
        init();
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount counts headers and footers too, so the end is the last row of all.
                if (mOnLoadMoreListener != null && !mIsLoadingMore && visibleItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    mIsLoadingMore = true;
                    mOnLoadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public void onLoadMoreComplete() {
        mIsLoadingMore = false;
    }
}
