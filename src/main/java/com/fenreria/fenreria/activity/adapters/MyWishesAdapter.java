/*
 * Supplies the wishes pager's pages from TaxonomyManager's "wishes" tabs. A tab with a URL becomes
 * a StreamView, built with extra arguments for the suggested_items section. A my_wishes tab
 * without a URL becomes a UserWishesView driven by the controller passed to the constructor. Each
 * page is tagged with its section, so getItemPosition can find where it sits after dataSetChanged
 * reloads the tabs.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.taxonomy.TabSection;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.api.util.UserWishesController;
import com.fenreria.fenreria.api.view.StreamView;
import com.fenreria.fenreria.api.view.UserWishesView;

import java.util.List;

public class MyWishesAdapter extends PagerAdapter
{
    private static final String     NEW_WISHES_TAB = "suggested_items";
    private static final String     MY_WISHES_TAB = "my_wishes";
    private static final String     WISHES_TABS = "wishes";
    private static final String     RECENTLY_GIVEN_URL = "/v3/inventory/stream/in-use/recently-given.json";

    private List<TabSection> mWishTabs;
    private Context         mContext;
    /**
     * Shared by every UserWishesView this adapter creates.
     */
    private UserWishesController mWishController;

    public MyWishesAdapter(Context context, UserWishesController controller)
    {
        super();

        mContext = context;
        mWishController = controller;
        mWishTabs = TaxonomyManager.getInstance().getTabs(WISHES_TABS);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View view = null;
        TabSection tab = mWishTabs.get(position);

        if (StringUtils.isNotBlank(tab.getUrl()))
        {
            StreamView v = new StreamView(mContext);
            view = v;

            // Only suggested_items gets the three-argument Stream, with 5 and an empty Bundle;
            // other URL tabs use the one-argument form.
            if (NEW_WISHES_TAB.equals(tab.getSection()))
            {
                v.setStream(new Stream(tab.getUrl(), 5, new Bundle()));
            }
            else
            {
                v.setStream(new Stream(tab.getUrl()));
            }

            v.setTag(tab.getSection());
            container.addView(view);
        }
        else if (MY_WISHES_TAB.equals(tab.getSection()))
        {
            UserWishesView v = new UserWishesView(mContext);
            view = v;

            v.setController(mWishController);
            v.setTag(tab.getSection());
            container.addView(view);
        }

        // Null when the tab has no URL and is not my_wishes; nothing is then added to the
        // container.
        return view;
    }

    public void dataSetChanged()
    {
        mWishTabs = TaxonomyManager.getInstance().getTabs(WISHES_TABS);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mWishTabs.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object o)
    {
        int i = POSITION_NONE;

        if (o == null)
        {
            return POSITION_NONE;
        }

        View v = (View)o;
        String tag = (String)v.getTag();

        // Returns the index of the first tab whose section equals the page's tag. If the loop runs
        // past the end, it returns POSITION_NONE, which tells the pager to drop the page.
        for (i = 0; i < mWishTabs.size(); i++)
        {
            if (mWishTabs.get(i).getSection().equals(tag))
            {
                break;
            }
        }

        return ((i < mWishTabs.size())? i: POSITION_NONE);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return (view.equals(object));
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // The display value is shown as given, without upper-casing.
        return mWishTabs.get(position).getDisplayValue();
    }
}
