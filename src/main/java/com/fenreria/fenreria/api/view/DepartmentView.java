/*
 * One tappable row for a Store department: it shows the department's display name and a highlight
 * strip, and posts a DepartmentSelectedEvent through EventManager when clicked.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.DepartmentSelectedEvent;

public class DepartmentView extends RelativeLayout {

    private Store mDepartment;
    private TextView mLabel;
    private View mHighlight;

    public DepartmentView(Context context) {
        super(context);
        init();
    }

    public DepartmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DepartmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.department_view, this);
        mLabel = (TextView) findViewById(R.id.label);
        mHighlight = findViewById(R.id.highlight);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the department from the latest setDepartment call; before any call the
                // event carries null.
                EventManager.getInstance().postEvent(new DepartmentSelectedEvent(mDepartment));
            }
        });
    }

    public void setDepartment(Store department) {
        mDepartment = department;
        // department must not be null, since its display name is read right away.
        mLabel.setText(mDepartment.getDisplay());
    }

    public void setHighlightColor(int resId) {
        // Takes a color resource id, not a color value, and resolves it through the view's
        // resources.
        mHighlight.setBackgroundColor(getResources().getColor(resId));
    }


}
