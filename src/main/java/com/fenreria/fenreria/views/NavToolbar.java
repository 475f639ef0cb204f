/*
 * Builds a navigation toolbar that inflates its own layout and exposes setters for background,
 * text color and home icon. Background color goes to the first inflated child rather than the
 * toolbar itself, and text color is applied to the title and, when the layout has one, to the
 * credits PriceView.
 */
package com.fenreria.fenreria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenreria.fenreria.R;

public class NavToolbar extends Toolbar {

    public NavToolbar(Context context) {
        super(context);
    }

    public NavToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        inflate(getContext(), R.layout.actionbar_nav, this);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Colors the inflated root at index 0, so this needs init to have inflated the layout
        // first.
        getChildAt(0).setBackgroundColor(color);
    }

    public void setTextColor(int color) {
        TextView tv = (TextView) findViewById(R.id.title);
        tv.setTextColor(color);
        PriceView pv = (PriceView) findViewById(R.id.userCredits);
        // Layouts without the credits view leave it null, and then only the title is recolored.
        if(pv != null) {
            pv.setTextColor(color);
        }
    }

    public void setHomeIcon(int resource) {
        ImageView iv = (ImageView) findViewById(R.id.homeButton);
        iv.setImageResource(resource);
    }
}
