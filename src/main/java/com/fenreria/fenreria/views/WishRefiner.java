/*
 * A table that shows one toggle view for each visible wish attribute, packing the views into rows
 * by width on a first-fit basis. Attributes are copied into a list and views are built for the
 * visible ones, and the rows are rebuilt from scratch on every measure pass. Clicking a view flips
 * its attribute's selected flag in place and posts an event with the new state, unless toggling is
 * off.
 */
package com.fenreria.fenreria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.fenreria.fenreria.api.model.WishAttribute;
import com.fenreria.fenreria.api.view.WishAttributeView;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.WishAttributeToggledEvent;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "ConstantConditions", "FieldCanBeLocal" })
public class WishRefiner extends TableLayout {
    // Holds references to the caller's attribute objects, so a toggle changes the caller's objects
    // directly.
    private List<WishAttribute> mAttributes = new ArrayList<WishAttribute>();
    // One view per visible attribute, in list order. They only become children, inside rows,
    // during onMeasure.
    private List<WishAttributeView> mAttributeViews = new ArrayList<WishAttributeView>();
    private boolean mCanToggle = true;

    public WishRefiner(Context context) {
        super(context);
        init();
    }

    public WishRefiner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        this.setStretchAllColumns(true);
        this.setShrinkAllColumns(true);
    }

    public void setWishAttributes(List<WishAttribute> attributes) {
        mAttributes.clear();
        // Replaces the previous set, and buildLayout then makes new views, dropping the old ones.
        mAttributes.addAll(attributes);
        buildLayout();
    }

    public List<WishAttribute> getWishAttributes() {
        List<WishAttribute> attributes = new ArrayList<WishAttribute>();
        // A new list, so callers cannot change the internal one, but its elements are the same
        // objects.
        attributes.addAll(mAttributes);
        return attributes;
    }

    // Takes effect for existing views too, because each click listener reads this flag at click
    // time.
    public void setCanToggle(boolean toggle) {
        mCanToggle = toggle;
    }


    private void buildLayout() {
        mAttributeViews.clear();
        for (WishAttribute attr : mAttributes) {
            if (attr.isVisible()) {
                mAttributeViews.add(buildViewForAttribute(attr));
            }
        }

        // Views are only placed into rows in onMeasure, so this layout request is what puts them
        // on screen.
        requestLayout();
        invalidate();
    }

    private WishAttributeView buildViewForAttribute(final WishAttribute attribute) {
        final WishAttributeView view = new WishAttributeView(getContext());
        view.setText(attribute.getDisplayValue());
        view.setSelected(attribute.isSelected());
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCanToggle) {
                    // The view is set from the old flag negated, before the flag itself flips, so
                    // both end up with the same value.
                    view.setSelected(!attribute.isSelected());
                    attribute.setSelected(attribute.isSelected() ? false : true);
                    EventManager.getInstance().postEvent(new WishAttributeToggledEvent(attribute, attribute.isSelected()));
                    invalidate();
                }
            }
        });
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int desiredWidth = widthSize;
        int desiredHeight = 0;

        // UNSPECIFIED lets each view report its natural size, which is then used for row fitting.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        for (WishAttributeView view : mAttributeViews) {
            view.measure(childWidthSpec, childHeightSpec);
        }

        // Removes each row's views before removing the row, because a view that still has a parent
        // cannot be added to a new row.
        while (getChildCount() > 0) {
            TableRow row = (TableRow) getChildAt(0);
            row.removeAllViews();
            removeView(row);
        }

        // Example with a width of 300 and views 120, 150 and 100 wide: 120 starts row 1, and 150
        // joins it for a total of 270. For 100, 270 + 100 = 370 exceeds 300, so it starts row 2.
        for (WishAttributeView view : mAttributeViews) {
            int j = 0;
            // j is declared outside the loop so that, after it ends, j tells whether any row
            // accepted the view.
            for (j = 0; j < getChildCount(); j++) {
                TableRow row = (TableRow) getChildAt(j);
                if (row.getMeasuredWidth() + view.getMeasuredWidth() <= desiredWidth) {
                    row.addView(view);
                    row.measure(childWidthSpec, childHeightSpec);
                    break;
                }
            }

            if (j >= getChildCount()) {
                TableRow row = new TableRow(getContext());
                row.addView(view);
                row.measure(childWidthSpec, childHeightSpec);
                addView(row);

                // The height grows only when a row is added, using the row's height as measured
                // with its first view.
                desiredHeight += row.getMeasuredHeight();
            }
        }

        // The width is always the offered size, whatever its mode. The height is the sum of the
        // row heights.
        setMeasuredDimension(desiredWidth, desiredHeight);
    }
}
