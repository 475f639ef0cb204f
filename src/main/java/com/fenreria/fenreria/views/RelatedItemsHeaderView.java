/*
 * Each constructor calls init after the super constructor, so the padding, colour, size, typeface
 * and text that init sets replace any given in XML attributes.
 */
package com.fenreria.fenreria.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.fenreria.fenreria.R;

/**
 * Fixed heading above the related items under a posting's details, as a list header or a grid row.
 */
public class RelatedItemsHeaderView extends TextView {

    public RelatedItemsHeaderView(Context context) {
        super(context);
        init();
    }

    public RelatedItemsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RelatedItemsHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        int padding = getResources().getDimensionPixelSize(R.dimen.basic_padding);
        // The bottom padding is half the rest; a basic padding of 16px gives 16, 16, 16 and 8.
        setPadding(padding, padding, padding, padding / 2);
        setTextColor(getResources().getColor(R.color.default_text));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setTypeface(Typeface.DEFAULT_BOLD);
        setText("Related items");
    }
}
