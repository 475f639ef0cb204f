/*
 * A vertical list that shows either the top-level departments or the subdepartments of one Store,
 * switching between them by replacing its adapter. The department adapter is created once and
 * refreshed on later calls, while each subdepartment call builds a fresh adapter for the given
 * department. A StoreUpdatedEvent delivered through Otto switches the list back to departments.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.activity.adapters.DepartmentAdapter;
import com.fenreria.fenreria.activity.adapters.SubdepartmentAdapter;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.utility.events.StoreUpdatedEvent;

public class DepartmentListView extends RecyclerView {

    private LinearLayoutManager mLayoutManager;

    private DepartmentAdapter mDepartmentAdapter;
    private SubdepartmentAdapter mSubdepartmentAdapter;

    public DepartmentListView(Context context) {
        super(context);
        init();
    }

    public DepartmentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DepartmentListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                // Adds 3dp above every item, converted to pixels with the screen density; at
                // density 2.0 that is 6 pixels.
                outRect.top = (int) (3 * getResources().getDisplayMetrics().density);
            }
        });
        mLayoutManager = new LinearLayoutManager(getContext());
        setLayoutManager(mLayoutManager);
    }

    public void setShowDepartments() {
        if (mDepartmentAdapter == null) {
            mDepartmentAdapter = new DepartmentAdapter(getContext());
        } else {
            mDepartmentAdapter.refresh();
        }
        // setAdapter runs even when the adapter is reused, so this also switches back from a
        // subdepartment list.
        setAdapter(mDepartmentAdapter);
    }

    public void setShowSubdepartments(Store department) {
        mSubdepartmentAdapter = new SubdepartmentAdapter(getContext(), department);
        setAdapter(mSubdepartmentAdapter);

    }


    @Subscribe
    public void onStoreUpdated(StoreUpdatedEvent event) {
        setShowDepartments();
    }
}
