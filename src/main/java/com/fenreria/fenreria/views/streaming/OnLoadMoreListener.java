package com.fenreria.fenreria.views.streaming;

/**
 * Told by LoadMoreRecyclerView that the user has scrolled near the end of the list.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
