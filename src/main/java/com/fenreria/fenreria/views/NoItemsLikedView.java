/*
 * Shows the empty state for liked items, inflating its own layout in place of the basic one and
 * wiring a keep-shopping button that opens the home screen through YDNavController with
 * HomeActivity.mContext as the Activity.
 */
package com.fenreria.fenreria.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.controllers.YDNavController;

public class NoItemsLikedView extends NoItemsBasicView {

    public NoItemsLikedView(Context context) {
        super(context);
    }

    public NoItemsLikedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoItemsLikedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        // Does not call super.init, so this is the only layout inflated.
        inflate(getContext(), R.layout.noitems_like, this);

        findViewById(R.id.keepShopping).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                YDNavController.getInstance().openHome((Activity)HomeActivity.mContext);
            }
        });
    }

    /**
     * Empty override, so bundle arguments never change this layout's copy.
     */
    @Override
    public void setData(Bundle args) {
    }
}
