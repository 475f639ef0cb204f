/*
 * A tappable row that shows a wish prompt, built from the wish_breakpoint_title string and a
 * label. A tap posts a MakeStreamWishEvent that carries the stream given to setStream.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.util.FilterableStream;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.MakeStreamWishEvent;

public class StreamWishView extends LinearLayout {

	private TextView mTitle;
	private FilterableStream mStream;

	public StreamWishView(Context context) {
		super(context);
		init();
	}

	public StreamWishView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StreamWishView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.stream_wish_breakpoint, this);

		mTitle = (TextView) findViewById(R.id.title);

		setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// mStream stays null unless setStream was called; setLabel alone leaves it unset,
				// and then the event carries null.
				EventManager.getInstance().postEvent(new MakeStreamWishEvent(mStream));
			}
		});
	}

	public void setStream(FilterableStream stream) {
		mStream = stream;
		// The label is taken from the stream's query, so the stream must be non-null.
		setLabel(mStream.getQuery());
	}

	public void setLabel(String label) {
		mTitle.setText(getResources().getString(R.string.wish_breakpoint_title, label));
	}
}
