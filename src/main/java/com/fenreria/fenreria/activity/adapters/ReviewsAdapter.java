/*
 * Renders each Review as a ReviewView row, creating the view only when the list has none to
 * recycle and rebinding it on every call.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenreria.fenreria.api.model.Review;
import com.fenreria.fenreria.api.view.ReviewView;

import java.util.List;

public class ReviewsAdapter extends ArrayAdapter<Review>
{
    public ReviewsAdapter(Context context, List<Review> data)
    {
        // The -1 layout id goes unused; rows are built in code.
        super(context, -1, data);
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent)
    {
        ReviewView v = (ReviewView)convertView;

        if (v == null)
        {
            v = new ReviewView(getContext());
        }

        v.setReview(getItem(index));

        return v;
    }
}
