/*
 * Renders each row of a stream list from a pair of strings, either as a wish breakpoint or as two
 * postings side by side. When the first string is the breakpoint marker, the second string is the
 * breakpoint's label. Otherwise both strings are posting ids resolved through the DataStore
 * singleton. Row views are inflated once and then reused through a ViewHolder stored as the row's
 * tag.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.DataStore;

import java.util.List;

public class StreamAdapter extends ArrayAdapter<Pair<String, String>> {

	private static void Log(String msg, Object... params) {
		Log.i("StreamAdapter", String.format(msg, params));
	}

	/**
	 * Contains references to View elements in the stream_item_row layout
	 */
	private static class ViewHolder {
		public StreamPostingView leftItemView;
		public StreamPostingView rightItemView;
		public StreamWishView breakpointView;
	}

	LayoutInflater inflater;

	public StreamAdapter(Context context, List<Pair<String, String>> objects) {
		// The resource id is -1 because getView is overridden and inflates its own layout, so the
		// base class never inflates a resource.
		super(context, -1, objects);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Pair<String, String> data = getItem(position);

		ViewHolder holder;
		// A null convertView means there is no row to reuse, so the layout is inflated and its
		// holder attached; reused rows recover the holder from their tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stream_item_row, null);
			holder = new ViewHolder();
			holder.leftItemView = (StreamPostingView) convertView.findViewById(R.id.one);
			holder.rightItemView = (StreamPostingView) convertView.findViewById(R.id.two);
			holder.breakpointView = (StreamWishView) convertView.findViewById(R.id.breakpoint);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The marker string in the first slot selects a breakpoint row, and then the second slot
		// holds its label instead of a posting id.
		if ("Wish Breakpoint".equals(data.first)) {
			holder.breakpointView.setVisibility(View.VISIBLE);
			holder.breakpointView.setLabel(data.second);
			// All three views have their visibility set on every path, because a reused row still
			// carries whatever the previous row showed.
			holder.leftItemView.setVisibility(View.GONE);
			holder.rightItemView.setVisibility(View.GONE);
		} else {
			holder.leftItemView.setVisibility(View.VISIBLE);
			holder.leftItemView.setPosting(DataStore.getInstance().getPosting(data.first));
			holder.rightItemView.setVisibility(View.VISIBLE);
			// For an odd-length stream the last pair's second id is null.
			holder.rightItemView.setPosting(DataStore.getInstance().getPosting(data.second));
			holder.breakpointView.setVisibility(View.GONE);
		}

		return convertView;
	}
}
