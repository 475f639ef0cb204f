/*
 * Lists brand names from a cursor and lets a fast-scrolling list jump by first letter. The adapter
 * and an AlphabetIndexer share one cursor: the indexer answers the section queries, bindView
 * stores each row's brand in the view tag, and the click listener set in newView reads that tag
 * back to post a brand-selected event.
 */
package com.fenreria.fenreria.activity.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.BrandSelectedEvent;

/**
 * A cursor adapter that displays an alphabetically indexed row of brand names.
 */
public class BrandAdapter extends CursorAdapter implements SectionIndexer{
    private AlphabetIndexer mIndexer;

    public BrandAdapter(Context context, Cursor c) {
        super(context, c);
        // Sections are "#" followed by A to Z, read from the brand column; AlphabetIndexer finds
        // where each section starts by searching, so the cursor is expected to be sorted by brand.
        mIndexer = new AlphabetIndexer(c,c.getColumnIndex("brand"),
                "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        mIndexer.setCursor(c);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // The indexer is pointed at the new cursor too, so section positions come from the rows
        // actually shown and not from the old cursor.
        mIndexer.setCursor(cursor);
    }

    @Override
    public int getPositionForSection(int section) {
        return mIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return mIndexer.getSections();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View newView = LayoutInflater.from(context).inflate(R.layout.brand_entry,parent,false);
        // add a click listener to change the brand selected
        newView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get the brand from the tag and set that as currently selected
                String brand = (String) v.getTag();
                EventManager.getInstance().postEvent(new BrandSelectedEvent(brand));
            }
        });
        return newView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String brand = cursor.getString(cursor.getColumnIndex("brand"));
        // The click listener from newView reads this tag, so it must be refreshed on every bind as
        // recycled views move to other rows.
        view.setTag(brand);
        TextView txtView = (TextView)view.findViewById(R.id.text);
        txtView.setText(brand);
    }
}
