package com.fenreria.fenreria.activity;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Adds list support to YDActivity. The ListView is cached right after each setContentView, so
 * setListAdapter needs a prior setContentView with a layout holding android.R.id.list.
 */
public class YDListActivity extends YDActivity implements View.OnTouchListener {
	private ListView lv;
	private BaseAdapter mAdapter;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		lv = (ListView) this.findViewById(android.R.id.list);
	}
	
	protected ListView getListView() {
		return lv;
	}

	public void setListAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
		lv.setAdapter(adapter);
	}
	
	public BaseAdapter getListAdapter() {
		return mAdapter;
	}
	
	/**
	 * Does nothing until an adapter has been set.
	 */
	public void notifyDataSetChanged() {
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
}
