/*
 * Displays an icon glyph beside an integer amount, with one text size and color shared by both.
 * The constructors chain into the three-argument one, which inflates the price layout and sets the
 * icon text. Outside the layout editor it then reads text size and color from the standard android
 * attributes, loads the icon font from assets and sets a starting value from the PriceView
 * styleable. setValue, setTextColor and setTextSize update the two text views directly.
 */
package com.fenreria.fenreria.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.utility.FontManager;

public class PriceView extends LinearLayout {

    private TextView yrd, value;

    /**
     * Icon text drawn with the asset font set on the yrd view; the editor preview does not load
     * that font.
     */
    private static final String YRD_ICON = "\ud83d\udd79";

    public PriceView(Context context) {
        this(context, null);
    }

    public PriceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.price_view, this, true);

        yrd = (TextView) v.findViewById(R.id.yrd);
        yrd.setText(YRD_ICON);
        value = (TextView) v.findViewById(R.id.value);

        // The layout editor preview skips resources, fonts and attribute reads, keeping the
        // inflated defaults.
        if (!isInEditMode()) {

            // Load custom attributes
            final int textSize = getResources().getDimensionPixelSize(R.dimen.md_text);
            final int textColor = getResources().getColor(R.color.default_text);

            TypedArray defaultAttrs;
            // Index 0 reads textSize and index 1 reads textColor, in DEFAULT_ATTRS order; missing
            // attributes fall back to md_text and default_text.
            defaultAttrs = context.obtainStyledAttributes(attrs, DEFAULT_ATTRS);
            if (defaultAttrs != null) {
                setTextSize(defaultAttrs.getDimensionPixelSize(0, textSize));
                setTextColor(defaultAttrs.getColor(1, textColor));
                defaultAttrs.recycle();
            }

            yrd.setTypeface(FontManager.getInstance().getFontFromAsset("YRD.ttf"));
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PriceView);
            if (a != null) {
                final int v2 = a.getInteger(0, -1);
                // A negative value, including the -1 default for a missing attribute, leaves the
                // amount text as inflated.
                if (v2 >= 0) {
                    setValue(v2);
                }
                a.recycle();
            }
        }
    }

    private static final int[] DEFAULT_ATTRS = { android.R.attr.textSize, android.R.attr.textColor, android.R.attr.fontFamily };

    public void setValue(final int newValue) {
        // Concatenating with an empty string gives the decimal digits: 25 becomes "25" and -3
        // becomes "-3".
        final String val = "" + newValue;
        value.setText(val);
        invalidate();
    }

    public void setTextColor(final int color) {
        yrd.setTextColor(color);
        value.setTextColor(color);
    }

    public void setTextSize(final float size) {
        // Sizes are raw pixels; the constructor passes a pixel dimension, so callers with sp or dp
        // values must convert first.
        yrd.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        value.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
