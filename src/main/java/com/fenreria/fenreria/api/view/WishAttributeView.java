package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.fenreria.fenreria.R;

/**
 * One attribute of a wish as a rounded chip that shows whether it is selected: filled in the app
 * colour with white text when selected, outlined otherwise. The owner toggles it with
 * setSelected. The chip sits inside a small inset, so neighbours in a row keep a gap.
 */
public class WishAttributeView extends TextView {

    public WishAttributeView(Context context) {
        super(context);
        init();
    }

    public WishAttributeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WishAttributeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        int color = getResources().getColor(R.color.primary_color);
        int inset = (int) (3 * density);

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_selected }, chip(color, color, density));
        states.addState(new int[] {}, chip(Color.WHITE, color, density));
        setBackgroundDrawable(new InsetDrawable(states, inset));

        setTextColor(new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_selected }, new int[] {} },
                new int[] { Color.WHITE, color }));

        setPadding(inset + (int) (12 * density), inset + (int) (6 * density), inset + (int) (12 * density), inset + (int) (6 * density));
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    private static GradientDrawable chip(int fill, int stroke, float density) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setStroke((int) Math.max(1, density), stroke);
        d.setCornerRadius(16 * density);
        return d;
    }
}
