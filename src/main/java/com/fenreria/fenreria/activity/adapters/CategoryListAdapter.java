/*
 * Feeds an expandable list with departments as groups and their subdepartments as children, both
 * read once from TaxonomyManager in the constructor. Groups are read by position from
 * mDepartments, and children are found by looking the group's tag up in mSubDepartments. The
 * chosen category and subcategory tags are kept here so getChildView can mark the one selected
 * child with a check.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.taxonomy.Store;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * adapter that holds main categories and their subcategories.
 */
public class CategoryListAdapter extends BaseExpandableListAdapter {
    private List<Store> mDepartments;
    private Map<String, List<Store>> mSubDepartments;
    private Context context;

    private String selectedCategory;
    private String selectedChild;

    public CategoryListAdapter(Context c) {
        this.context = c;
        mDepartments = TaxonomyManager.getInstance().getDepartments();
        mSubDepartments = new HashMap<String, List<Store>>();
        // The tag-to-children map is built once here, so departments or subdepartments that
        // TaxonomyManager gains later are not seen by this adapter.
        for(Store store : mDepartments) {
            List<Store> subDepartments = TaxonomyManager.getInstance().getSubdepartments(store);
            mSubDepartments.put(store.getTag(),subDepartments);
        }
    }

    /**
     * A child shows its check only when both tags match; the redraw makes visible rows update at
     * once.
     */
    public void setSelectedCategory(String category, String subcategory) {
        selectedCategory = category;
        selectedChild = subcategory;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mDepartments.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mSubDepartments.get(mDepartments.get(groupPosition).getTag()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the group's list of subdepartments, not the department Store itself.
        return mSubDepartments.get(mDepartments.get(groupPosition).getTag());
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mSubDepartments.get(mDepartments.get(groupPosition).getTag()).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are the hash codes of the tags; hasStableIds reports false, so the list does not
        // rely on them staying fixed.
        return mDepartments.get(groupPosition).getTag().hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return mSubDepartments.get(mDepartments.get(groupPosition).getTag()).
                get(childPosition).getTag().hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Row height is only set on a freshly inflated view; recycled views keep the params they
        // got here.
        if(convertView == null) {
            convertView = View.inflate(context, R.layout.category_header, null);
            // set the size of the header item
            int headerSize = context.getResources().getDimensionPixelSize(R.dimen.category_item_size);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerSize);
            convertView.setLayoutParams(params);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.headerValue);
        tv.setText(mDepartments.get(groupPosition).getDisplay());

        ImageView iv = (ImageView) convertView.findViewById(R.id.collapseView);
        // Expanded groups show the expand-more arrow, collapsed ones the right chevron.
        iv.setImageResource(isExpanded ? R.drawable.ic_expand_more_black_24dp : R.drawable.ic_chevron_right_black_24dp);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = View.inflate(context, R.layout.category_item, null);
            // set the size of the subcategory item
            int itemSize = context.getResources().getDimensionPixelSize(R.dimen.subcat_item_size);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemSize);
            convertView.setLayoutParams(params);
        }
        // The department tag is compared with selectedCategory and the child's tag with
        // selectedChild, so a subcategory tag shared by two departments is checked only under the
        // selected one.
        String cat = mDepartments.get(groupPosition).getTag();
        String sub = mSubDepartments.get(cat).get(childPosition).getTag();
        TextView tv = (TextView) convertView.findViewById(R.id.headerValue);
        tv.setText(mSubDepartments.get(cat).get(childPosition).getDisplay());

        // show the checkedView if the category and subcategory are selected
        ImageView iv = (ImageView) convertView.findViewById(R.id.checked);
        // Before any selection is made both fields are null, so equals returns false and every
        // check stays hidden.
        int visible = cat.equals(selectedCategory) && sub.equals(selectedChild) ? View.VISIBLE : View.GONE;
        iv.setVisibility(visible);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
