package com.fenreria.fenreria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenreria.fenreria.R;

/**
 * Empty state for the items that match the user's wishes. It uses the basic layout with its own
 * copy; setData can still replace the copy through "String.Id".
 */
public class NoItemsWishesView extends NoItemsBasicView {

    public NoItemsWishesView(Context context) {
        super(context);
    }

    public NoItemsWishesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoItemsWishesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        ((TextView) findViewById(R.id.noItemsCopy)).setText("Nothing matches your wishes yet. We will show matches here as they are posted.");
    }
}
