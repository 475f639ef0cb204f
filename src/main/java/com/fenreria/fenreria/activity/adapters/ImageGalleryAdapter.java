/*
 * Pages a full-screen image gallery in which each list entry is either a URL string, loaded
 * through ImageUtils, or an Integer drawable resource id, set directly. instantiateItem picks the
 * loader by the entry's runtime type, adds the resulting FullScreenImage to the pager and returns
 * that view as the page key. This is why isViewFromObject compares by identity and destroyItem can
 * cast the key back to an ImageView.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.views.FullScreenImage;

import java.util.List;

public class ImageGalleryAdapter extends PagerAdapter
{
    Context     context;
    /**
     * Raw list; only String and Integer entries are turned into images.
     */
    List        data;

    public ImageGalleryAdapter(Context context, List data)
    {
        super();
        this.context     = context;
        this.data        = data;
    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o)
    {
        return view == o;
    }

    @Override
    public int getItemPosition(Object o)
    {
        // Every page is rebuilt when the data changes, so a removed photo does not stay on screen.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Object obj = data.get(position);
        View layout = null;

        if (obj instanceof String)
        {
            layout = instantiateItemFromUrl((String)obj);
        }
        else if (obj instanceof Integer)
        {
            layout = instantiateItemFromId((Integer)obj);
        }

        container.addView(layout);

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object o)
    {
        container.removeView((ImageView) o);
    }

    private View instantiateItemFromUrl(String url)
    {
        ImageView iv = new FullScreenImage(context);

        ImageUtils.loadItemImage(context, url, iv);

        return iv;
    }

    private View instantiateItemFromId(int id)
    {
        ImageView iv = new FullScreenImage(context);

        iv.setImageResource(id);

        return iv;
    }
}
