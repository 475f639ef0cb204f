/*
 * A code-entry widget that shows four digit boxes while the typing itself goes into a hidden edit
 * text. Every change in the hidden field is trimmed and copied into the boxes. Tapping a box or
 * the widget focuses the hidden field and asks for the soft keyboard. The listener gets the
 * trimmed text when the done action or the enter key fires, and a resend call when the resend
 * control is clicked.
 */
package com.fenreria.fenreria.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;

public class VerifyCodeEntry extends FrameLayout {
    private EditText mHiddenEntry;
    private TextView[] mDigits;
    /**
     * The length of this array sets how many boxes are looked up and filled. Characters past the
     * fourth stay in the hidden field but are not shown.
     */
    final int[] digitIds = new int[] { R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4 };

    private CodeEntryListener mListener;

    public VerifyCodeEntry(Context context) {
        super(context);
        init();
    }

    public VerifyCodeEntry(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerifyCodeEntry(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.verify_code_entry, this);

        mHiddenEntry = (EditText) findViewById(R.id.hiddenEntry);
        mHiddenEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, deletions included, and redraws all boxes from the whole
                // trimmed text.
                setCode(s.toString().trim());
            }
        });
        mHiddenEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                // Covers both the keyboard's done action and a hardware enter key.
                if(actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // A hardware enter sends both a down and an up event, and only the down calls
                    // the listener, so the code is sent once. A null event, as with an IME action,
                    // always calls it.
                    if(mListener != null && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                        mListener.enterCode(mHiddenEntry.getText().toString().trim());
                    }

                    // The event is consumed even with no listener or on key up, so the key's
                    // default handling does not also run.
                    consumed = true;
                }

                return consumed;
            }
        });
        // Focus starts in the hidden field so typing goes there without a tap first.
        mHiddenEntry.requestFocus();

        findViewById(R.id.resendCode).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.resendCode();
                }
            }
        });

        OnClickListener showKeyboard = new OnClickListener() {
            @Override
            public void onClick(View v) {
                mHiddenEntry.requestFocus();
                // SHOW_IMPLICIT only asks for the keyboard implicitly, so the system may decline
                // to show it.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mHiddenEntry, InputMethodManager.SHOW_IMPLICIT);
            }
        };

        mDigits = new TextView[digitIds.length];
        for(int i = 0; i < digitIds.length; i++) {
            mDigits[i] = (TextView) findViewById(digitIds[i]);
            // 0.4 alpha marks an empty box. setCode raises it to 1 once the box gets a character.
            mDigits[i].setAlpha(.4f);
            mDigits[i].setOnClickListener(showKeyboard);
        }

        setOnClickListener(showKeyboard);
    }

    public void setListener(CodeEntryListener listener) {
        mListener = listener;
    }

    /**
     * For "12", boxes 0 and 1 show "1" and "2" at full opacity, and boxes 2 and 3 are cleared and
     * dimmed to 0.4.
     */
    protected void setCode(String code) {
        if(code == null) {  // clear as well
            // null is treated like an empty string, which clears and dims every box.
            code = "";
        }

        for(int i = 0; i < digitIds.length; i++) {
            TextView digit = mDigits[i];
            if(i >= code.length()) {
                digit.setAlpha(.4f);
                digit.setText("");
            } else {
                digit.setAlpha(1f);
                digit.setText(code.substring(i, i + 1));
            }
        }
    }

    public interface CodeEntryListener {
        /**
         * Fires when the 'done' or 'enter' key is pressed
         */
        void enterCode(String code);

        /**
         * Fires when the resend button is clicked
         */
        void resendCode();
    }
}
