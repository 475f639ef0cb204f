/*
 * Shows one recent search as a clickable row. setText stores the query and displays it, and a
 * click anywhere on the row posts a RecentSearchSuggestionSelectedEvent carrying that stored text
 * through EventManager.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.RecentSearchSuggestionSelectedEvent;

public class RecentSearchSuggestionView extends RelativeLayout {

	private TextView mLabel;
	private String mLabelText;
	
	public RecentSearchSuggestionView(Context context) {
		super(context);
		init();
	}

	public RecentSearchSuggestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecentSearchSuggestionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.suggestion_recent, this);

		mLabel = (TextView)findViewById(R.id.label);
		
		// The listener reads mLabelText at click time, so it reports the most recent text set, or
		// null if setText was never called.
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EventManager.getInstance().postEvent(new RecentSearchSuggestionSelectedEvent(mLabelText));
			}
		});
	}
	
	public void setText(String text) {
		mLabelText = text;
		mLabel.setText(mLabelText);
	}
}
