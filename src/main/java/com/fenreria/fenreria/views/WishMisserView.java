/*
 * A notice view that inflates a fixed layout and fills its title from a string resource formatted
 * with the wish term. A tap on its button posts a GoShoppingEvent through the app's event manager,
 * so whoever handles that event decides what happens next.
 */
package com.fenreria.fenreria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.GoShoppingEvent;

public class WishMisserView extends RelativeLayout {
    protected TextView mTitle;
    protected Button mKeepShopping;

    public WishMisserView(Context context) {
        super(context);
        init();
    }

    public WishMisserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WishMisserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.wish_misser, this);

        mTitle = (TextView) findViewById(R.id.title);
        mKeepShopping = (Button) findViewById(R.id.keepShopping);
        mKeepShopping.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new event object is posted on each tap; the view keeps no state about it.
                EventManager.getInstance().postEvent(new GoShoppingEvent());
            }
        });
    }

    public void setWishTerm(String term) {
        // The term is the format argument, and the result replaces the title's previous text.
        mTitle.setText(getResources().getString(R.string.wish_missed_title, term));
    }
}
