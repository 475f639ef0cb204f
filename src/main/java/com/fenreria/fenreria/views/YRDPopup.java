package com.fenreria.fenreria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.SessionManager;

/**
 * Full-screen card that explains the credit balance and shows the current one. The screen that
 * adds it animates it in, and a tap on it (the caller's click listener) fades it out and removes
 * it. Being clickable, it keeps taps from reaching the screen below.
 */
public class YRDPopup extends FrameLayout {

    public YRDPopup(Context context) {
        super(context);
        init();
    }

    public YRDPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public YRDPopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.yrd_popup, this);
        setClickable(true);

        // The balance is read once, when the popup opens.
        PriceView balance = (PriceView) findViewById(R.id.popupCredits);
        balance.setValue(SessionManager.getInstance().getCurrentYRD());
    }
}
