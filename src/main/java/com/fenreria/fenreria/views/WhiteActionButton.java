package com.fenreria.fenreria.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import com.fenreria.fenreria.R;

/**
 * White button with a border and text in the app colour; it turns grey while pressed. The border
 * sits inside an inset, so the button keeps a margin from its neighbours in any parent, also as a
 * list footer.
 */
public class WhiteActionButton extends Button {

    public WhiteActionButton(Context context) {
        super(context);
        init();
    }

    public WhiteActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WhiteActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        int color = getResources().getColor(R.color.primary_color);
        int inset = (int) (8 * density);

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed }, shape(Color.LTGRAY, color, density));
        states.addState(new int[] {}, shape(Color.WHITE, color, density));
        setBackgroundDrawable(new InsetDrawable(states, inset));

        setPadding(inset + (int) (12 * density), inset + (int) (10 * density), inset + (int) (12 * density), inset + (int) (10 * density));
        setGravity(Gravity.CENTER);
        setTextColor(color);
    }

    private static GradientDrawable shape(int fill, int stroke, float density) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setStroke((int) Math.max(1, density), stroke);
        d.setCornerRadius(4 * density);
        return d;
    }
}
