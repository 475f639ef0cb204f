/*
 * Lists journey levels as JourneyStepView rows, marking a level reached when the user's current
 * gives count is at least that level; with 5 gives, levels 1, 5 and 10 show as reached, reached
 * and not reached.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenreria.fenreria.api.view.JourneyStepView;

import java.util.List;

public class JourneyAdapter extends ArrayAdapter<Integer>
{
    private int mCurrentGives;

    public JourneyAdapter(Context context, List<Integer> levels, int currGives)
    {
        super(context, -1, levels);
        mCurrentGives = currGives;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent)
    {
        int level = getItem(index);
        int userLevel = mCurrentGives;
        JourneyStepView v = (JourneyStepView)convertView;

        if (v == null)
        {
            v = new JourneyStepView(getContext());
        }

        v.setLevel(level, (userLevel >= level));
        v.setTag(Integer.valueOf(level));

        return v;
    }

    /**
     * Only stores the count; rows already drawn keep their old state until the adapter is notified
     * of a change.
     */
    public void setCurrentGives(int gives)
    {
        mCurrentGives = gives;
    }
}
