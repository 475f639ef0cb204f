package com.fenreria.fenreria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a whole picture as large as its bounds allow, keeping its proportions: a gallery page or
 * the preview in a dialog. With a wrap_content side the view takes the picture's shape.
 */
public class FullScreenImage extends ImageView {

    public FullScreenImage(Context context) {
        super(context);
        init();
    }

    public FullScreenImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullScreenImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
    }
}
