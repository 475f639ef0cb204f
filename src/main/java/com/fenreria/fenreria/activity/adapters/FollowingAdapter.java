/*
 * Binds each User in the list to a FollowedUserView, reusing the recycled view when the list
 * supplies one and building a new one otherwise.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.view.FollowedUserView;

import java.util.List;

public class FollowingAdapter extends ArrayAdapter<User>
{

    public FollowingAdapter(Context context, List<User> data)
    {
        // The -1 layout id is never inflated, because getView builds its own views.
        super(context, -1, data);
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent)
    {
        FollowedUserView v = (FollowedUserView)convertView;
        User user = getItem(index);

        if (v == null)
        {
            v = new FollowedUserView(getContext());
        }

        v.setUser(user);

        return v;
    }
}
