package com.fenreria.fenreria.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.SearchSubmittedEvent;
import com.fenreria.fenreria.utility.events.SearchTextChangedEvent;

/**
 * Toolbar with a search field in place of the title. Every edit posts a SearchTextChangedEvent
 * with the text before and after it, and the keyboard's search action (or Enter) posts a
 * SearchSubmittedEvent with the current text.
 */
public class SearchToolbar extends Toolbar {

    /**
     * Set in init, which runs inside the super constructor, so it has no initialiser.
     */
    private String mOldText;

    public SearchToolbar(Context context) {
        super(context);
    }

    public SearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        inflate(getContext(), R.layout.actionbar_search, this);

        final EditText entry = getSearchWidget();
        entry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mOldText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                EventManager.getInstance().postEvent(new SearchTextChangedEvent(mOldText, s.toString()));
            }
        });
        entry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter arrives as a key event; only its down press submits, so one
                // press posts once.
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (enter && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    EventManager.getInstance().postEvent(new SearchSubmittedEvent(v.getText().toString()));
                    return true;
                }
                return enter;
            }
        });
        entry.requestFocus();
    }

    protected EditText getSearchWidget() {
        return (EditText) this.findViewById(R.id.searchBar);
    }
}
