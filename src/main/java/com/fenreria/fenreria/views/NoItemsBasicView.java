/*
 * Base empty-list panel: init inflates a basic layout and setData can replace its copy with a
 * formatted string resource. Subclasses override init to inflate their own layout and setData to
 * read their own bundle keys.
 */
package com.fenreria.fenreria.views;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;

public class NoItemsBasicView extends RelativeLayout {

    public NoItemsBasicView(Context context) {
        super(context);
        init();
    }

    public NoItemsBasicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoItemsBasicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor, so a subclass override runs before that subclass's field
     * initializers and constructor body.
     */
    protected void init() {
        inflate(getContext(), R.layout.noitems_basic, this);
    }

    public void setData(Bundle args) {
        if(args != null) {
            int id = args.getInt("String.Id", -1);
            String extra = args.getString("String.Extra");
            // Resource ids are positive, so the -1 default or a zero skips the update; the extra
            // string becomes the first format argument.
            if(id > 0) {
                TextView tv = (TextView) findViewById(R.id.noItemsCopy);
                tv.setText(getResources().getString(id, new Object[] {extra}));
            }
        }
    }
}
