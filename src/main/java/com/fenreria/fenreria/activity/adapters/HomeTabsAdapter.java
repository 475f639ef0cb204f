/*
 * Supplies the shop pager's pages from the tab list TaxonomyManager returns for "shop". A tab with
 * a URL becomes a stream view; otherwise its section name picks a department, collection or
 * top-brands list. Each view is tagged with its section, so after refresh re-reads the tabs,
 * getItemPosition can move or drop the page. Department lists are registered with EventManager
 * when they are created, and every destroyed page is unregistered.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.taxonomy.TabSection;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.api.view.CollectionListView;
import com.fenreria.fenreria.api.view.DepartmentListView;
import com.fenreria.fenreria.api.view.StreamView;
import com.fenreria.fenreria.api.view.TopBrandsListView;
import com.fenreria.fenreria.utility.EventManager;

import java.util.List;

public class HomeTabsAdapter extends PagerAdapter
{
    private static final String TAG_CATEGORIES = "categories";
    private static final String TAG_COLLECTION = "collections";
    private static final String TAG_TOP_BRANDS = "top_brands";

    private Context      mContext;
    private List<TabSection> mTabs;

    public HomeTabsAdapter(Context context)
    {
        mContext = context;
        // Called here so mTabs is set before the pager first asks for getCount.
        refresh();
    }

    @Override
    public int getCount()
    {
        return mTabs.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View  view = null;
        TabSection tab = mTabs.get(position);

        // A URL takes priority over the section name, so a categories tab that has a URL still
        // shows a stream.
        if (StringUtils.isNotBlank(tab.getUrl()))
        {
            StreamView sView = new StreamView(mContext);
            Stream stream = new Stream(tab.getUrl());

            sView.setStream(stream);
            view = sView;
        }
        else if (TAG_CATEGORIES.equals(tab.getSection()))
        {
            DepartmentListView dlView = new DepartmentListView(mContext);

            dlView.setShowDepartments();
            EventManager.getInstance().registerForUpdates(dlView);

            view = dlView;
        }
        else if (TAG_COLLECTION.equals(tab.getSection()))
        {
            CollectionListView clView = new CollectionListView(mContext);

            view = clView;
        }
        else if (TAG_TOP_BRANDS.equals(tab.getSection()))
        {
            TopBrandsListView tblView = new TopBrandsListView(mContext);

            view = tblView;
        }

        // A tab with no URL and an unknown section gets no page, and null is returned as its key.
        if (view != null)
        {
            view.setTag(tab.getSection());
            container.addView(view);
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        if (object == null)
        {
            return;
        }
        // Done for every page type, although instantiateItem registers only department lists.
        EventManager.getInstance().unregisterForUpdates(object);
        container.removeView((View)object);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return mTabs.get(position).getDisplayValue().toUpperCase();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return (view.equals(object));
    }

    @Override
    public int getItemPosition(Object obj)
    {
        int i = POSITION_NONE;

        if (obj == null)
        {
            return POSITION_NONE;
        }

        View v = (View)obj;
        String tag = (String)v.getTag();

        // Searches for the tab whose section matches the view's tag. With tabs categories and
        // collections, a view tagged collections returns 1. If no tab matches, the loop ends with
        // i equal to the size, which maps to POSITION_NONE, and the pager removes the page.
        for (i = 0; i < mTabs.size(); i++)
        {
            if (mTabs.get(i).getSection().equals(tag))
            {
                break;
            }
        }

        return ((i < mTabs.size())? i: POSITION_NONE);
    }

    public void refresh()
    {
        mTabs = TaxonomyManager.getInstance().getTabs("shop");
        notifyDataSetChanged();
    }

    public void clear()
    {
        // Empties the list held by this adapter in place, so getCount is 0 until refresh replaces
        // the list.
        mTabs.clear();
        notifyDataSetChanged();
    }
}
