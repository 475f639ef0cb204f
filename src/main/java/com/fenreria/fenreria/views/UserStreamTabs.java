/*
 * A row of three text tabs. Clicking a tab marks it selected, clears the other two, and then
 * passes the click to an optional listener registered through the matching setter. The middle tab
 * can be hidden, and the other two then widen to fill the row. Each tab's label is a string
 * resource formatted with a count.
 */
package com.fenreria.fenreria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;

public class UserStreamTabs extends LinearLayout {
    /**
     * Set in init from the inflated layout. The public methods use them without null checks.
     */
    protected TextView mGivingTab, mInuseTab, mGivesTab;
    /**
     * Optional external handlers. When one is null, a click on that tab only changes the
     * selection.
     */
    protected View.OnClickListener mClickGiving, mClickInuse, mClickGives;

    public UserStreamTabs(Context context) {
        super(context);
        init();
    }

    public UserStreamTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserStreamTabs(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.user_stream_tabs, this);

        mGivingTab = (TextView) this.findViewById(R.id.postedItems);
        mGivingTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection is updated before the external handler runs, so the handler already
                // sees the new state.
                UserStreamTabs.this.selectGiving();
                if(mClickGiving != null) mClickGiving.onClick(v);
            }
        });

        mInuseTab = (TextView) this.findViewById(R.id.gotItems);
        mInuseTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserStreamTabs.this.selectInuse();
                if(mClickInuse != null) mClickInuse.onClick(v);
            }
        });

        mGivesTab = (TextView) this.findViewById(R.id.givenItems);
        mGivesTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserStreamTabs.this.selectGives();
                if(mClickGives != null) mClickGives.onClick(v);
            }
        });
    }

    public void enableInUseTab() {
        mInuseTab.setVisibility(View.VISIBLE);
        // A width of 0 with weight 1 on each tab splits the row's width into three equal shares.
        // One params object is shared by all three views.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        mGivingTab.setLayoutParams(params);
        mInuseTab.setLayoutParams(params);
        mGivesTab.setLayoutParams(params);
    }

    public void disableInUseTab() {
        mInuseTab.setVisibility(View.GONE);
        // With the middle tab GONE, the remaining two get equal weights and so split the row
        // evenly. The hidden tab keeps its earlier params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.5f);
        mGivingTab.setLayoutParams(params);
        mGivesTab.setLayoutParams(params);
    }

    /**
     * Each select method leaves exactly one tab selected. The external listeners are not called,
     * so callers can set the initial tab without triggering handlers.
     */
    public void selectGiving() {
        mGivingTab.setSelected(true);
        mInuseTab.setSelected(false);
        mGivesTab.setSelected(false);
    }

    public void selectInuse() {
        mGivingTab.setSelected(false);
        mInuseTab.setSelected(true);
        mGivesTab.setSelected(false);
    }

    public void selectGives() {
        mGivingTab.setSelected(false);
        mInuseTab.setSelected(false);
        mGivesTab.setSelected(true);
    }

    public void setOnClickGives(View.OnClickListener listener) {
        this.mClickGives = listener;
    }

    public void setOnClickInuse(View.OnClickListener listener) {
        this.mClickInuse = listener;
    }

    public void setOnClickGiving(View.OnClickListener listener) {
        this.mClickGiving = listener;
    }

    public void setGivesCount(int count) {
        // The count is the format argument of the string resource, and the result replaces the
        // tab's whole label.
        mGivesTab.setText(getResources().getString(R.string.profile_items_given, count));
    }

    public void setGivingCount(int count) {
        mGivingTab.setText(getResources().getString(R.string.profile_items_posted, count));
    }

    public void setInuseCount(int count) {
        mInuseTab.setText(getResources().getString(R.string.profile_items_got, count));
    }

}
