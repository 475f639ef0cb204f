package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.activity.adapters.TopBrandsAdapter;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.TopBrandsClearedEvent;
import com.fenreria.fenreria.utility.events.TopBrandsLoadedEvent;

/**
 * Home tab page listing the top brands, big tiles and small ones as TopBrandsAdapter picks. It
 * re-reads the brands whenever they are loaded or cleared. It registers itself on the bus when
 * built, and HomeTabsAdapter.destroyItem unregisters it with the page.
 */
public class TopBrandsListView extends RecyclerView {

    private TopBrandsAdapter mAdapter;

    public TopBrandsListView(Context context) {
        super(context);
        init();
    }

    public TopBrandsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopBrandsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                outRect.top = (int) (3 * getResources().getDisplayMetrics().density);
            }
        });
        setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new TopBrandsAdapter(getContext());
        setAdapter(mAdapter);

        EventManager.getInstance().registerForUpdates(this);
    }

    @Subscribe
    public void onTopBrandsLoaded(TopBrandsLoadedEvent event) {
        mAdapter.refresh();
    }

    @Subscribe
    public void onTopBrandsCleared(TopBrandsClearedEvent event) {
        mAdapter.refresh();
    }
}
