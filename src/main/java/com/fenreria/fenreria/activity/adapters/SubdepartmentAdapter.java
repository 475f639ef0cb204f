/*
 * Lists a department's subdepartments as SubdepartmentView rows, preceded by one extra row that
 * stands for the department itself and is labelled "All". The subdepartment list is fetched from
 * TaxonomyManager once, in the constructor. Later taxonomy changes therefore appear only in a
 * newly built adapter.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.api.view.SubdepartmentView;

import java.util.List;

public class SubdepartmentAdapter extends RecyclerView.Adapter<SubdepartmentAdapter.SubdepartmentViewHolder> {
    private Context mContext;
    private Store mDepartment;
    private List<Store> mSubdepartments;

    public SubdepartmentAdapter(Context context, Store department) {
        super();
        mContext = context;
        mDepartment = department;
        mSubdepartments = TaxonomyManager.getInstance().getSubdepartments(department);
    }

    public static class SubdepartmentViewHolder extends RecyclerView.ViewHolder {
        private SubdepartmentView mView;
        public SubdepartmentViewHolder(View itemView) {
            super(itemView);
            mView = (SubdepartmentView)itemView;
        }

        public void setSubdepartment(Store tag) {
            mView.setSubdepartment(tag);
        }

        /**
         * Shows the department itself, then overrides its label with "All" so the row reads as the
         * whole department.
         */
        public void setMainCategory(Store tag) {
            mView.setSubdepartment(tag);
            mView.setLabel("All");
        }
    }

    @Override
    public SubdepartmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SubdepartmentViewHolder(new SubdepartmentView(mContext));
    }

    @Override
    public void onBindViewHolder(SubdepartmentViewHolder holder, int position) {
        // Position 0 is the "All" row, so the list is shifted by one: position 3 shows
        // mSubdepartments.get(2).
        if (0 == position) {
            holder.setMainCategory(mDepartment);
        } else {
            holder.setSubdepartment(mSubdepartments.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        // One more than the list size to cover the leading "All" row; an empty list still yields
        // one row.
        return mSubdepartments.size() + 1;
    }
}
