package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.activity.adapters.CollectionAdapter;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.CollectionsUpdatedEvent;

/**
 * Home tab page with one row per collection, each a horizontal strip of its items. It registers
 * itself on the bus when built, and HomeTabsAdapter.destroyItem unregisters it with the page.
 */
public class CollectionListView extends RecyclerView {

    private CollectionAdapter mAdapter;

    public CollectionListView(Context context) {
        super(context);
        init();
    }

    public CollectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CollectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                // The same 3dp gap above every row as the department list.
                outRect.top = (int) (3 * getResources().getDisplayMetrics().density);
            }
        });
        setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new CollectionAdapter(getContext());
        setAdapter(mAdapter);

        EventManager.getInstance().registerForUpdates(this);
    }

    @Subscribe
    public void onCollectionsUpdated(CollectionsUpdatedEvent event) {
        mAdapter.refresh();
    }
}
