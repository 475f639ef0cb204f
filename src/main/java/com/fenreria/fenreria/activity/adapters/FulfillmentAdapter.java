/*
 * Shows each Fulfillment in a list as a FulfillmentView, reusing the recycled row when one is
 * passed in and creating one only when it is null.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenreria.fenreria.api.model.Fulfillment;
import com.fenreria.fenreria.api.view.FulfillmentView;

import java.util.List;

public class FulfillmentAdapter extends ArrayAdapter<Fulfillment>
{
    public FulfillmentAdapter(Context context, List<Fulfillment> data)
    {
        super(context, -1, data);
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent)
    {
        // The cast relies on every recycled row coming from this adapter, and getView returns only
        // FulfillmentView rows.
        FulfillmentView v = (FulfillmentView)convertView;

        if (v == null)
        {
            v = new FulfillmentView(getContext());
        }

        Fulfillment f = getItem(index);

        v.setFulfillment(f);

        return v;
    }
}
