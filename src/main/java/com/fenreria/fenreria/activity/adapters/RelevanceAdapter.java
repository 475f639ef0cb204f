/*
 * Shows image-backed relevance options as tall rows that the user taps to select or deselect, with
 * a cap on how many can be selected at once. Each row is tagged with its RelevanceOption, so the
 * shared click handler knows which option it toggles. The handler updates the option, the running
 * count and the row's indicators in place. It reports the change to an optional Handler as message
 * 17 on select or 18 on deselect, carrying the option id.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.utility.ImageUtils;

import java.util.List;

public class RelevanceAdapter extends ArrayAdapter<RelevanceAdapter.RelevanceOption> implements View.OnClickListener
{
    private static final float IMAGE_RATIO = 0.566f;

    private List<RelevanceOption>   mData;
    private LayoutInflater          mInflater;
    private Handler                 mHandler;

    private int                     mSelectedEntries;
    private int                     mMaxEntries;
    private int                     mItemHeight;
    private int                     mScreenWidth;

    public RelevanceAdapter(Context context, List<RelevanceOption> data, int maxEntries, Handler handler)
    {
        super(context, -1, data);

        mMaxEntries = maxEntries;
        mData = data;
        mHandler = handler;
        mInflater = LayoutInflater.from(context);
        mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Row height follows the screen width: a 1080 px wide screen gives 1080 × 0.566 = 611 px
        // after truncation.
        mItemHeight = (int)((float)mScreenWidth * IMAGE_RATIO);
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent)
    {
        View v = convertView;

        if (v == null)
        {
            v = mInflater.inflate(R.layout.relevance_option, parent, false);
            // The listener and height are set only when a row is inflated; recycled rows keep both
            // and just get a new tag below.
            v.setOnClickListener(this);
            v.getLayoutParams().height = mItemHeight;
        }

        RelevanceOption entry = mData.get(index);

        ImageView iv = (ImageView)v.findViewById(R.id.background);
        ImageUtils.loadRelevanceImage(getContext(), entry.backgroundUrl, iv);

        TextView tv = (TextView)v.findViewById(R.id.itemLabel);
        tv.setText(entry.label);

        v.setTag(entry);
        v.setSelected(entry.isSelected);
        v.findViewById(R.id.entrySelected).setEnabled(entry.isSelected);
        v.findViewById(R.id.highlight_default).setVisibility((entry.isSelected? View.GONE: View.VISIBLE));
        v.findViewById(R.id.highlight_selected).setVisibility((entry.isSelected? View.VISIBLE: View.GONE));

        return v;
    }

    @Override
    public void onClick(View v)
    {
        RelevanceOption entry = (RelevanceOption)v.getTag();

        if (!entry.isSelected)
        {
            // At the cap, a tap on an unselected option changes nothing and sends no message.
            if (mSelectedEntries < mMaxEntries)
            {
                entry.isSelected = true;
                mSelectedEntries++;

                if (mHandler != null)
                {
                    // dispatchMessage handles the message at once on the calling thread rather
                    // than posting it to the queue.
                    mHandler.dispatchMessage(mHandler.obtainMessage(17, Integer.valueOf(entry.id)));
                }
            }
        }
        else
        {
            entry.isSelected = false;
            mSelectedEntries--;

            if (mHandler != null)
            {
                mHandler.dispatchMessage(mHandler.obtainMessage(18, Integer.valueOf(entry.id)));
            }
        }

        v.findViewById(R.id.entrySelected).setEnabled(entry.isSelected);
        v.findViewById(R.id.highlight_default).setVisibility((entry.isSelected? View.GONE: View.VISIBLE));
        v.findViewById(R.id.highlight_selected).setVisibility((entry.isSelected? View.VISIBLE: View.GONE));
    }

    public static class RelevanceOption
    {
        public int    id;
        public String backgroundUrl;
        public String label;
        /**
         * Private, so only this adapter reads or sets it. Every option therefore starts
         * unselected, which is what lets mSelectedEntries start at 0.
         */
        private boolean isSelected;
    }
}
