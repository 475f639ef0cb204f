/*
 * Shows each Store of a list as a full-width HorizontalStreamView row with a fixed height taken
 * from a dimension resource. Tapping a row asks TaxonomyManager for that store's subdepartments.
 * Through YDNavController it then opens either a department view by the store's tag or the store's
 * stream, using HomeActivity's static context as the Activity.
 */
package com.fenreria.fenreria.activity.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.HomeActivity;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.api.view.HorizontalStreamView;
import com.fenreria.fenreria.controllers.YDNavController;

import java.util.List;

public class StoreAdapter extends ArrayAdapter<Store> {
    private int mRowHeight;

    public StoreAdapter(Context context, List<Store> mainCategories) {
        // Passes -1 as the layout resource because getView is overridden and builds its own views,
        // so the base class never inflates that resource.
        super(context, -1, mainCategories);
        mRowHeight = context.getResources().getDimensionPixelSize(R.dimen.horizontal_list_height);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HorizontalStreamView view = (HorizontalStreamView)convertView;
        // A recycled row keeps the layout params it was given, so they are set only when a new
        // view is created.
        if (null == view) {
            view = new HorizontalStreamView(getContext());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    mRowHeight);
            view.setLayoutParams(params);
        }

        Store store = getItem(position);
        view.setStore(store);

        // The listener is replaced on every call, so a recycled row navigates for the store it now
        // shows rather than the store it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Store> subStores = TaxonomyManager.getInstance().getSubdepartments(store);
                // A store with at least one subdepartment opens the department screen; a store
                // with none opens its stream directly.
                if (subStores.size() > 0) {
                    YDNavController.getInstance().openDepartmentView((Activity)HomeActivity.mContext, store.getTag());
                } else {
                    YDNavController.getInstance().openStream((Activity)HomeActivity.mContext, store);
                }
            }
        });

        return view;
    }
}
