package com.fenreria.fenreria.activity;

import android.widget.ExpandableListView;

/**
 * The ExpandableListView counterpart of YDListActivity: a YDActivity (action bar, credits,
 * loading overlay, error dialogs) whose layout holds android.R.id.list as an ExpandableListView.
 * Subclasses set themselves as the list's child click listener and implement onChildClick.
 */
public abstract class YDExpandableListActivity extends YDActivity implements ExpandableListView.OnChildClickListener {
}
