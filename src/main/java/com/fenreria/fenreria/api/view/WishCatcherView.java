/*
 * Shows one suggested wish: the WishSuggestionView card, the wish's display values as attribute
 * chips, and a decline button. setSuggestion fills both the card and the chips from the same Wish.
 * The decline button posts a WishSuggestionRejectedEvent for the current wish through
 * EventManager.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.model.Wish;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.WishSuggestionRejectedEvent;
import com.fenreria.fenreria.views.SplitableTextView;

public class WishCatcherView extends RelativeLayout {
    private SplitableTextView mTermDisplay;
    private WishSuggestionView mSuggestionView;
    private Wish mWish;

    public WishCatcherView(Context context) {
        super(context);
        init();
    }

    public WishCatcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WishCatcherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.wish_catcher, this);

        mSuggestionView = (WishSuggestionView) findViewById(R.id.suggestion);

        mTermDisplay = (SplitableTextView) findViewById(R.id.wishTerms);
        // The provider builds each term view as a WishAttributeView shown in its selected state.
        mTermDisplay.setProvider(new SplitableTextView.TextViewProvider() {
            @Override
            public View getView(String text) {
                WishAttributeView mView = new WishAttributeView(getContext());
                mView.setText(text);
                mView.setSelected(true);
                return mView;
            }
        });

        findViewById(R.id.noThanksButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts whichever wish setSuggestion stored last; before the first setSuggestion
                // call, the event carries null.
                EventManager.getInstance().postEvent(new WishSuggestionRejectedEvent(mWish));
            }
        });
    }

    /**
     * The suggestion must be non-null, because getDisplayValues is called on it directly.
     */
    public void setSuggestion(Wish suggestion) {
        mWish = suggestion;
        mSuggestionView.setSuggestion(mWish);
        mTermDisplay.setText(mWish.getDisplayValues());

    }
}
