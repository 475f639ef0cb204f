package com.fenreria.fenreria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenreria.fenreria.R;

/**
 * Empty state for the stream of items picked for the user. It uses the basic layout with its own
 * copy; setData can still replace the copy through "String.Id".
 */
public class NoItemsRelevantView extends NoItemsBasicView {

    public NoItemsRelevantView(Context context) {
        super(context);
    }

    public NoItemsRelevantView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoItemsRelevantView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        ((TextView) findViewById(R.id.noItemsCopy)).setText("No items picked for you yet. Check back soon.");
    }
}
