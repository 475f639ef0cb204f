/*
 * Feeds a ViewPager a fixed five-page tour, inflating one layout per page from LAYOUTS and
 * removing it again when the pager destroys that page. Each page's view also serves as its key
 * object, and isViewFromObject relies on this. Tapping any page posts a TourPageClickedEvent
 * through EventManager without saying which page was tapped. TourPageTransformer turns the usual
 * slide into a cross-fade: it cancels the page's own movement, slides only the content view and
 * fades the background.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.TourPageClickedEvent;

public class TourAdapter extends PagerAdapter implements View.OnClickListener {
    /**
     * Must equal LAYOUTS.length, because instantiateItem indexes the array by position and a
     * larger count would run past its end.
     */
    static final int TOUR_SIZE = 5;
    static final int[] LAYOUTS = {
            R.layout.tour_layout_1,
            R.layout.tour_layout_2,
            R.layout.tour_layout_3,
            R.layout.tour_layout_4,
            R.layout.tour_layout_5,
    };

    Context mContext;
    LayoutInflater mInflater;

    public TourAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return TOUR_SIZE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the inflated view itself, so an identity comparison is enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching and then added by hand, so the same view can be returned as
        // the page key.
        View layout = mInflater.inflate(LAYOUTS[position], container, false);
        layout.setOnClickListener(this);

        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added and returned.
        container.removeView((ViewGroup)object);
    }

    @Override
    public void onClick(View v) {
        EventManager.getInstance().postEvent(new TourPageClickedEvent());
    }

    public static class TourPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            View backgroundView = view.findViewById(R.id.background);
            View contentView = view.findViewById(R.id.content);

            // position is the page's offset from the centre in page widths: -1 is fully left, 0 is
            // centred and 1 is fully right; pages outside that range are left untouched.
            if (position < -1) {
                // off to the left
            } else if (position <= 0) {
                // moving to the center
                view.setTranslationX(pageWidth * -position);
                // Translating the whole page by -position widths undoes the pager's scroll so the
                // page stays put, and the content is moved back by position widths so that only it
                // slides. At -0.5 the page shifts right by half a width and the content left by
                // half, leaving the content halfway out.
                if (null != contentView) {
                    contentView.setTranslationX(pageWidth * position);
                }

                if (null != backgroundView) {
                    // Alpha rises from 0 at -1 to 1 at the centre; at -0.5 it is 0.5.
                    backgroundView.setAlpha(1 + position);
                }

            } else if (position <= 1) {
                view.setTranslationX(pageWidth * -position);
                if (null != contentView) {
                    contentView.setTranslationX(pageWidth * position);
                }

                if (null != backgroundView) {
                    // Mirrors the left-hand branch: alpha falls from 1 at the centre to 0 at 1, so
                    // neighbouring backgrounds cross-fade.
                    backgroundView.setAlpha(1 - position);
                }

            } else {
                // off to the right
            }
        }
    }
}
