package com.fenreria.fenreria.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * Toolbar that lies over the item photos: the default bar with a see-through background, so only
 * its back button and credits show over the picture.
 */
public class ClearToolbar extends Toolbar {

    public ClearToolbar(Context context) {
        super(context);
    }

    public ClearToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        // Clears the inflated layout root, the first child, as NavToolbar colours it.
        setBackgroundColor(Color.TRANSPARENT);
        getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
    }
}
