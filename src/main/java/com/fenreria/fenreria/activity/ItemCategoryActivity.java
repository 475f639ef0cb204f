/*
 * Lets the user pick a department and a subdepartment from an expandable list and returns both
 * tags as result extras. setupData fills mDepartments and a tag-keyed map of subdepartments before
 * any click can arrive. When the caller passes a current category, the adapter marks it and the
 * matching group is expanded and scrolled into view. A child tap maps its positions back to tags
 * through the same lists, sets RESULT_OK and finishes.
 */
package com.fenreria.fenreria.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.adapters.CategoryListAdapter;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.taxonomy.Store;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemCategoryActivity extends YDExpandableListActivity {

    private static final String TAG_PREFIX = "ItemCategoryActivity.";

    public static final String INTENT_EXTRA_CURRENT_CATEGORY = TAG_PREFIX + "Current";
    public static final String INTENT_EXTRA_CURRENT_SUBCATEGORY = TAG_PREFIX + "CurrentSub";

    public static final String INTENT_EXTRA_SELECTED_CATEGORY = TAG_PREFIX + "Select";
    public static final String INTENT_EXTRA_SELECTED_SUBCATEGORY = TAG_PREFIX + "SelectSub";

    private CategoryListAdapter adapter;

    private List<Store> mDepartments;
    /**
     * Keyed by department tag; it is filled for every department in setupData, so onChildClick can
     * look up any group.
     */
    private Map<String, List<Store>> mSubdepartments;

    private String mCurrCat;
    private String mCurrSub;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        setupData();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Group and child positions index mDepartments and the mapped lists directly, so the
        // adapter must show departments and subdepartments in the same order.
        String cat = mDepartments.get(groupPosition).getTag();
        String sub = mSubdepartments.get(cat).get(childPosition).getTag();

        Intent i = new Intent();
        i.putExtra(INTENT_EXTRA_SELECTED_CATEGORY, cat);
        i.putExtra(INTENT_EXTRA_SELECTED_SUBCATEGORY, sub);
        setResult(RESULT_OK, i);
        finish();
        return true;
    }

    private void setupData() {
        final ExpandableListView elv = (ExpandableListView) findViewById(android.R.id.list);
        adapter = new CategoryListAdapter(this);

        // Passing null removes the default expand arrow.
        elv.setGroupIndicator(null);
        elv.setOnChildClickListener(this);
        elv.setAdapter(adapter);

        mCurrCat = getIntent().getStringExtra(INTENT_EXTRA_CURRENT_CATEGORY);
        mCurrSub = getIntent().getStringExtra(INTENT_EXTRA_CURRENT_SUBCATEGORY);

        mDepartments = TaxonomyManager.getInstance().getDepartments();
        mSubdepartments = new HashMap<String, List<Store>>();

        for (Store store : mDepartments)
            mSubdepartments.put(store.getTag(), TaxonomyManager.getInstance().getSubdepartments(store));

        if (mCurrCat != null) {
            adapter.setSelectedCategory(mCurrCat, mCurrSub);

            int i = 0;
            while (i < mDepartments.size() && !mDepartments.get(i).getTag().equals(mCurrCat)) i++;
            // If the current category is not among the departments, the method returns without
            // expanding anything, though the adapter already holds the selection.
            if (i == mDepartments.size()) return;

            List<Store> subdepartments = mSubdepartments.get(mDepartments.get(i).getTag());

            int j = 0;
            while (j < subdepartments.size()) {
                if (subdepartments.get(j).getTag().equals(mCurrSub))
                    break;
                else
                    j++;
            }

            // Only the group is expanded and selected; the child row is left to the adapter's
            // highlight.
            elv.expandGroup(i);
            elv.setSelectedGroup(i);
        }
    }
}
