/*
 * Shows an empty-state panel for inbound fulfillments with two actions. init inflates the layout,
 * labels the action button for received items and makes it open the completed inbound list, while
 * the second button returns to the home screen. Both clicks go through the YDNavController
 * singleton, and the home call passes the static HomeActivity.mContext cast to an Activity.
 */
package com.fenreria.fenreria.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.controllers.YDNavController;

public class NoFulfillmentsInboundView extends RelativeLayout {

    public NoFulfillmentsInboundView(Context context) {
        super(context);
        init();
    }

    public NoFulfillmentsInboundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoFulfillmentsInboundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.no_fulfillments_inbound, this);

        // The outbound panel uses the same button id; only the text and the target set here
        // differ.
        WhiteActionButton wab = (WhiteActionButton) findViewById(R.id.sentButton);
        wab.setText(R.string.fulfillment_received_items);
        wab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                YDNavController.getInstance().openCompletedInboundFulfillments();
            }
        });

        findViewById(R.id.btnViewOrder).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // HomeActivity.mContext must hold an Activity at click time, or this cast throws
                // ClassCastException.
                YDNavController.getInstance().openHome((Activity) HomeActivity.mContext);
            }
        });
    }
}
