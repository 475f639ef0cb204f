/*
 * Confirms a newly made wish and offers two next steps. Each button only posts an event,
 * GoMyWishesEvent or GoShoppingEvent, through EventManager, and leaves navigation to whatever
 * handles that event.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.GoMyWishesEvent;
import com.fenreria.fenreria.utility.events.GoShoppingEvent;

public class WishConfirmView extends RelativeLayout {
    private TextView mTitle;

    public WishConfirmView(Context context) {
        super(context);
        init();
    }

    public WishConfirmView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WishConfirmView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.wish_confirm, this);

        mTitle = (TextView) findViewById(R.id.wishConfirmTitle);
        // The title starts as the regular one, so a view that never gets setIsFirstWish shows it.
        mTitle.setText(R.string.wish_confirm_title);

        findViewById(R.id.viewWishes).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventManager.getInstance().postEvent(new GoMyWishesEvent());
            }
        });

        findViewById(R.id.keepShopping).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventManager.getInstance().postEvent(new GoShoppingEvent());
            }
        });
    }

    public void setIsFirstWish(boolean isFirstWish) {
        // Switches between the first-wish title and the regular one; passing false restores the
        // default set in init.
        mTitle.setText(isFirstWish ? R.string.wish_confirm_first_title : R.string.wish_confirm_title);
    }
}
