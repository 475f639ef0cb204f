/*
 * Each constructor calls init after the super constructor, so the background, padding, text
 * colour, text size and single-line ellipsis set there replace any given in XML attributes.
 */
package com.fenreria.fenreria.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.fenreria.fenreria.R;

/**
 * One term of a wish that is still open, shown as a grey rounded chip.
 */
public class UngrantedWishTerm extends TextView {

    public UngrantedWishTerm(Context context) {
        super(context);
        init();
    }

    public UngrantedWishTerm(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UngrantedWishTerm(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;

        // The rounded grey shape is built in code rather than loaded as a resource.
        GradientDrawable chip = new GradientDrawable();
        chip.setColor(Color.rgb(0xEE, 0xEE, 0xEE));
        chip.setCornerRadius(12 * density);
        setBackgroundDrawable(chip);

        // Sizes are dp scaled by density; on a density of 2 the corners get 24px, the side padding
        // 20px and the top and bottom padding 8px.
        setPadding((int) (10 * density), (int) (4 * density), (int) (10 * density), (int) (4 * density));
        setTextColor(getResources().getColor(R.color.default_text));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // A long term stays on one line and ends in an ellipsis instead of wrapping.
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
