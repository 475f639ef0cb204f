/*
 * A clickable row that shows one autocomplete suggestion and, when tapped, posts an
 * AutocompleteSearchSuggestionSelectedEvent carrying that text through EventManager's shared
 * instance. Each constructor runs init, which inflates the layout and wires the click; setText
 * then stores the text for the event and shows it on the label.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.AutocompleteSearchSuggestionSelectedEvent;

public class AutocompleteSearchSuggestionView extends RelativeLayout {

    private TextView mLabel;
    private String mLabelText;

    public AutocompleteSearchSuggestionView(Context context) {
        super(context);
        init();
    }

    public AutocompleteSearchSuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutocompleteSearchSuggestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.suggestion_autocomplete, this);
        mLabel = (TextView) findViewById(R.id.label);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads mLabelText at click time, so the event carries whatever text setText
                // stored last, or null if setText was never called.
                EventManager.getInstance().postEvent(new AutocompleteSearchSuggestionSelectedEvent(mLabelText));
            }
        });
    }

    public void setText(String label) {
        mLabelText = label;
        mLabel.setText(mLabelText);
    }
}
