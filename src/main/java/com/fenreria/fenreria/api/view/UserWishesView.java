/*
 * Shows a user's wishes as a paged, single-column list fed by a UserWishesController.
 * setController attaches the controller, registers this view as its ApiListener and builds the
 * adapter. After that, each finished update (onUpdateComplete) and each scroll to the end
 * (onLoadMore) go through refresh and getMoreData. mIsLoading is true from onUpdateStarted until
 * onUpdateComplete, and while it is true no second request starts. A zero-state panel replaces the
 * list once no wishes exist and nothing more can be fetched.
 */
package com.fenreria.fenreria.api.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.activity.adapters.WishesAdapter;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.util.UserWishes;
import com.fenreria.fenreria.api.util.UserWishesController;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.views.streaming.LoadMoreRecyclerView;
import com.fenreria.fenreria.views.streaming.OnLoadMoreListener;

public class UserWishesView extends RelativeLayout implements ApiListener, OnLoadMoreListener {
    private View mZeroState, mLoader;
    private UserWishesController mController;
    private LoadMoreRecyclerView mWishList;
    private GridLayoutManager mLayoutManager;
    private WishesAdapter mAdapter;
    private UserWishes mWishes;
    private boolean mIsLoading = false;

    public UserWishesView(Context context) {
        super(context);
        init();
    }

    public UserWishesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserWishesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.user_wishes, this);
        mLoader = findViewById(R.id.loader);
        // The loader consumes every touch, so taps cannot reach the list or zero state beneath it
        // while it is visible.
        mLoader.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mLoader.setVisibility(View.GONE);

        mZeroState = findViewById(R.id.wishesZeroState);
        mZeroState.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                YDNavController.getInstance().openSearch((Activity)HomeActivity.mContext);
            }
        });

        mWishList = (LoadMoreRecyclerView) findViewById(R.id.wishList);
        mWishList.setOnLoadMoreListener(this);
        mWishList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each item gets the full padding at its sides but only half above and below, so
                // neighbouring rows end up one full padding apart. With 16px, that is 16 left and
                // right, 8 top and bottom, and 16 between rows.
                int border = getContext().getResources().getDimensionPixelSize(R.dimen.basic_padding);
                outRect.left = border;
                outRect.right = border;
                outRect.bottom = border / 2;
                outRect.top = border / 2;
            }
        });


        // A span count of 1 makes the grid a single-column list.
        mLayoutManager = new GridLayoutManager(getContext(), 1);

        mWishList.setLayoutManager(mLayoutManager);
    }

    public void setController(UserWishesController controller) {
        mController = controller;
        mController.registerListener(this);
        mWishes = controller.getWishes();
        mAdapter = new WishesAdapter(getContext(), mController);
        mWishList.setAdapter(mAdapter);
        refresh();
    }

    public void refresh() {
        // Until setController runs there is no wish data, so refresh does nothing.
        if(mWishes != null) {
            mAdapter.notifyDataSetChanged();

            // show the no wishes text if we have no wishes.
            if(mWishes.getUngrantedCount() + mWishes.getGrantedCount() == 0 && !mController.hasMoreData()) {
                // Reached only when both counts are zero and the controller has nothing more to
                // fetch, so an empty list that may still receive data keeps the zero state hidden.
                mZeroState.setVisibility(View.VISIBLE);
            } else {
                mZeroState.setVisibility(View.GONE);
            }

            // check to see if we need to load more data.
            mWishList.post(new Runnable() {
                @Override
                public void run() {
                    // Posting waits until the list has laid out the new data. If six or fewer rows
                    // are attached, the screen may be too empty to scroll to the end, so
                    // onLoadMore would not fire and the next page is requested here instead.
                    final int visible = 6;
                    if(mLayoutManager.getChildCount() <= visible && mController.hasMoreData()) {
                        getMoreData();
                    }
                }
            });

            mWishList.onLoadMoreComplete();
        }
    }

    private void getMoreData() {
        // The request is dropped while an update is in flight or when the controller reports no
        // more data.
        if(!mIsLoading && mController.hasMoreData()) {
            mController.updateModel();
        }
    }

    @Override
    public void onUpdateStarted() {
        startLoading();
    }

    @Override
    public void onUpdateComplete() {
        stopLoading();
        // stopLoading clears the flag first, so the fill check in refresh can chain the next page
        // right away.
        refresh();
    }

    private void startLoading() {
        mIsLoading = true;
        // The blocking loader appears only for an empty list; later pages load while the shown
        // wishes stay usable.
        if(mWishes.getUngrantedCount() + mWishes.getGrantedCount() == 0) {
            mLoader.setVisibility(View.VISIBLE);
        }
    }

    private void stopLoading() {
        mIsLoading = false;
        mLoader.setVisibility(View.GONE);
    }

    @Override
    public void onLoadMore() {
        if(!mController.hasMoreData()) {
            // With nothing left to fetch, the loader is hidden and the flag cleared instead of
            // requesting.
            stopLoading();
        } else {
            getMoreData();
        }
    }
}
