package com.fenreria.fenreria.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a ViewPager whose current page is narrower than the container, so a slice of the pages on
 * either side shows beside it. The pager is the ViewPager child given in XML, or one made here when
 * there is none. An eighth of the width on each side is left for the neighbours.
 */
public class PagerContainer extends FrameLayout {

    private ViewPager mPager;

    public PagerContainer(Context context) {
        super(context);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Neighbouring pages lie outside the pager's padding, so nothing may clip them.
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getViewPager();
    }

    public ViewPager getViewPager() {
        if (mPager == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof ViewPager) {
                    mPager = (ViewPager) child;
                    break;
                }
            }
            if (mPager == null) {
                mPager = new ViewPager(getContext());
                // A ViewPager saves its state under its id, so it needs one.
                mPager.setId(generateViewId());
                addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            mPager.setClipToPadding(false);
            mPager.setClipChildren(false);
        }
        return mPager;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int side = w / 8;
        ViewPager pager = getViewPager();
        pager.setPadding(side, pager.getPaddingTop(), side, pager.getPaddingBottom());
    }
}
