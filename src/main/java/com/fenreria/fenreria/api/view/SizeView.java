/*
 * Shows one size option as a main label plus an optional alias label. setSize fills both labels,
 * and the one-argument form passes no alias.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.R;

/**
 * Class representing a single size option
 *
 * Sample of Pseudo Code {@code SizeView view = new SizeView(context); view.setSize("M", "T");
 * view.setOnClickListener( //Do something ); }
 */
public class SizeView extends FrameLayout {

    TextView mSizeLabel;
    TextView mAliasLabel;

    public SizeView(Context context) {
        super(context);
        init();
    }

    public SizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SizeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.size_view, this);

        mSizeLabel = (TextView) findViewById(R.id.sizeLabel);
        mAliasLabel = (TextView) findViewById(R.id.aliasLabel);
    }

    public void setSize(String label) {
        setSize(label, null);
    }

    public void setSize(String label, String shortLabel) {
        mSizeLabel.setText(label);
        mAliasLabel.setText(shortLabel);
        // The alias label is hidden when the alias is null, empty or only whitespace, and GONE
        // means no space is kept for it in the layout.
        mAliasLabel.setVisibility(StringUtils.isBlank(shortLabel) ? View.GONE : View.VISIBLE);
    }

}
