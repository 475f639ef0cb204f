/*
 * Shows a filterable stream in a recycler list and, as the user scrolls, fades a wish banner
 * (StreamWishView) in over the filter bar or back out. setStream passes one FilterableStream to
 * the parent view, the filter bar and the banner. The scroll listener added in init reads that
 * same stream, so setStream must run before the list scrolls. mIsShowingStreamWish records which
 * of the two is showing. showStreamWish and showFilterBar flip it and start the matching fade only
 * when the state actually changes.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.util.FilterableStream;

public class FilterableStreamView extends RecyclerStreamView {

    /**
     * The same object handed to the parent view, kept here with its filterable type so the scroll
     * listener can read the breakpoint and the query.
     */
    private FilterableStream mStream;

    /**
     * Starts false, which matches the banner being set GONE in init.
     */
    private boolean mIsShowingStreamWish;

    private StreamWishView mStreamWish;
    private FilterBar mFilterBar;

    private Animation mAnimIn;
    private Animation mAnimOut;

    public FilterableStreamView(Context context) {
        super(context);
    }

    public FilterableStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterableStreamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.filterable_stream;
    }

    @Override
    protected void init() {
        super.init();

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A negative breakpoint skips the banner logic and leaves the current state as it
                // is. Zero and positive values choose between the two rules below.
                int breakpoint = mStream.getAvailableInUseBreakpoint();
                if (breakpoint >= 0) {
                    // Starts from the current state, so when the header check below does not
                    // apply, the same state is requested again and nothing changes.
                    boolean showBanner = mIsShowingStreamWish;
                    GridLayoutManager layout = (GridLayoutManager) mRecyclerView.getLayoutManager();
                    int position = layout.findFirstCompletelyVisibleItemPosition();
                    int type = mAdapter.getItemViewType(position);
                    if (breakpoint > 0) {
                        boolean isDown = dy >= 0;
                        // 40 is the adapter's view type for the header row
                        if (40 == type && StringUtils.isNotBlank(mStream.getQuery())) {
                            RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(position);
                            View view = holder.itemView;
                            int top = view.getTop();
                            // Offset equal to how much taller the banner is than the filter bar.
                            // For example, a 96px banner over a 48px bar gives 48, so a header
                            // whose top is at 40 gives 40 - 48 = -8 and the banner shows while dy
                            // >= 0.
                            int height =
                                getResources().getDimensionPixelSize(R.dimen.filter_wish_banner_height) - getResources()
                                    .getDimensionPixelSize(R.dimen.filter_bar_height);
                            showBanner = isDown && top - height <= 0;
                        }
                    }
                    else {
                        // With a zero breakpoint the banner shows whenever row 0 is no longer
                        // fully visible.
                        showBanner = layout.findFirstCompletelyVisibleItemPosition() != 0;
                    }
                    if (showBanner) {
                        showStreamWish();
                    }
                    else {
                        showFilterBar();
                    }
                }
            }
        });

        mFilterBar = (FilterBar) findViewById(R.id.filterBar);
        mStreamWish = (StreamWishView) findViewById(R.id.streamWish);

        // Hidden until the fade-in starts. The fade-in listener makes it visible, and the fade-out
        // listener hides it again.
        mStreamWish.setVisibility(View.GONE);

        mAnimIn = new AlphaAnimation(0, 1);
        // Fill-after keeps the banner at full alpha once the 125 ms fade ends. Without it, the
        // view would snap back to its pre-animation alpha.
        mAnimIn.setFillEnabled(true);
        mAnimIn.setFillAfter(true);
        mAnimIn.setDuration(125);
        mAnimIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mStreamWish.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mAnimOut = new AlphaAnimation(1, 0);
        // The fade-out has no fill. The end listener instead sets the banner to GONE so it stops
        // taking space and touches.
        mAnimOut.setDuration(125);
        mAnimOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mStreamWish.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void setStream(FilterableStream stream) {
        super.setStream(stream);
        mStream = stream;
        mFilterBar.setStream(mStream);
        mStreamWish.setStream(mStream);
    }

    /**
     * The flag check stops every scroll callback from restarting the fade. Only a real change of
     * state starts an animation.
     */
    private void showFilterBar() {
        if (mIsShowingStreamWish) {
            mIsShowingStreamWish = false;
            mStreamWish.startAnimation(mAnimOut);
        }
    }

    private void showStreamWish() {
        if (!mIsShowingStreamWish) {
            mIsShowingStreamWish = true;
            mStreamWish.startAnimation(mAnimIn);
        }
    }

}
