/*
 * Shows TaxonomyManager's departments in a RecyclerView as DepartmentView rows, each given one of
 * four highlight colours by its position. refresh re-reads the department list and redraws every
 * row.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.api.view.DepartmentView;

import java.util.List;

public class DepartmentAdapter extends RecyclerView.Adapter<DepartmentAdapter.DepartmentViewHolder> {
    private List<Store> mDepartments;
    private Context mContext;

    public DepartmentAdapter(Context c) {
        mDepartments = TaxonomyManager.getInstance().getDepartments();
        mContext = c;
    }

    @Override
    public DepartmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DepartmentViewHolder(new DepartmentView(mContext));
    }

    @Override
    public void onBindViewHolder(DepartmentViewHolder holder, int position) {
        // The position is passed on only to choose the highlight colour.
        holder.bindDepartment(mDepartments.get(position),position);
    }

    @Override
    public int getItemCount() {
        return mDepartments.size();
    }

    public void refresh() {
        mDepartments = TaxonomyManager.getInstance().getDepartments();
        this.notifyDataSetChanged();
    }

    public static class DepartmentViewHolder extends RecyclerView.ViewHolder {
        /**
         * These are colour resource ids, not colour values, and rows cycle through them in order
         * by position.
         */
        private static final int[] HIGHLIGHT_COLORS = {
                R.color.department_highlight_1,
                R.color.department_highlight_2,
                R.color.department_highlight_3,
                R.color.department_highlight_4
        };

        private DepartmentView mView;

        public DepartmentViewHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder always creates a DepartmentView.
            mView = (DepartmentView)itemView;
        }

        public void bindDepartment(Store dept, int idx) {
            mView.setDepartment(dept);
            // Colours repeat every four rows: position 5 gives 5 % 4 = 1, the second colour, the
            // same as position 1.
            mView.setHighlightColor(HIGHLIGHT_COLORS[idx % HIGHLIGHT_COLORS.length]);
        }
    }
}
