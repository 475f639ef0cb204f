/*
 * Lists search suggestions from the app's suggestion content provider in a vertical RecyclerView.
 * Construction runs one query and hands the cursor to SearchSuggestionsAdapter. Each
 * setQueryString call runs a fresh query and gives the new cursor to the adapter, and detaching
 * from the window gives it null.
 */
package com.fenreria.fenreria.api.view;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.fenreria.fenreria.activity.adapters.SearchSuggestionsAdapter;
import com.fenreria.fenreria.utility.search.SearchSuggestionsProvider;

/**
 * Custom view for displaying recent and relevant search results.
 */
public class SearchRecyclerView extends RecyclerView {

    private SearchSuggestionsAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    protected final static Uri URI = Uri.parse("content://" + SearchSuggestionsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);

    public SearchRecyclerView(Context context) {
        super(context);
        init();
    }

    public SearchRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The query text goes in as the single selection argument; init passes an empty one so the
        // adapter has a cursor before setQueryString is first called.
        Cursor c = getContext().getContentResolver().query(URI, null, null, new String[] {""}, null);
        mAdapter = new SearchSuggestionsAdapter(getContext(), c);
        setAdapter(mAdapter);

        mLayoutManager = new LinearLayoutManager(getContext());
        setLayoutManager(mLayoutManager);

        addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                // Gives every row a 2dp gap below it, converted to pixels and truncated by the
                // cast: density 1.5 gives 3 px, density 3.0 gives 6 px.
                outRect.bottom = (int) (2.0f * getContext().getResources().getDisplayMetrics().density);
            }
        });
    }

    public void setQueryString(String query) {
        // Each call runs a new provider query synchronously on the calling thread and hands the
        // result to the adapter in place of the previous cursor.
        Cursor c = getContext().getContentResolver().query(URI, null, null, new String[] {query}, null);
        mAdapter.changeCursor(c);
    }

    /**
     * Closes the last cursor when the screen goes away.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAdapter.changeCursor(null);
    }


}
