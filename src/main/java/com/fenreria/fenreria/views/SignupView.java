/*
 * Shows a signup panel with a starting-credit hook and forwards taps on its Facebook, email and
 * login buttons to one listener. init inflates the layout, picks the header copy from the
 * TaxonomyManager starting amount and zeroes the background crop offset. Each click handler checks
 * for the listener given to setListener and does nothing without one, so taps before setListener
 * are dropped.
 */
package com.fenreria.fenreria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.TaxonomyManager;

public class SignupView extends FrameLayout {

    /**
     * Null until setListener is called; only the latest listener gets clicks.
     */
    private SignupViewListener mListener;

    public interface SignupViewListener {
        public void onClickFacebook();
        public void onClickEmail();
        public void onClickLogin();
    }

    public SignupView(Context context) {
        super(context);
        init();
    }

    public SignupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.signup_view, this);

        YDText header = (YDText) findViewById(R.id.header);
        // Zero picks copy with no amount; any other value is formatted into signup_hook with the
        // icon glyph as first argument and the amount as second, so 50 yields the hook carrying
        // 50.
        if(TaxonomyManager.getInstance().getStartingYrdAmount() == 0) {
            //Taxonomy zero yrd
            header.setText(getResources().getString(R.string.signup_hook_zero_yrd));
        }
        else {
            //Taxonomy not zero yrd
            header.setText(getResources().getString(R.string.signup_hook, "\ud83d\udd79", TaxonomyManager.getInstance().getStartingYrdAmount()));
        }
        CropImageView background = (CropImageView) findViewById(R.id.background);
        background.setOffset(0f, 0f);
        findViewById(R.id.facebookButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null) {
                    mListener.onClickFacebook();
                }
            }
        });
        findViewById(R.id.emailButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null) {
                    mListener.onClickEmail();
                }
            }
        });
        findViewById(R.id.loginButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null) {
                    mListener.onClickLogin();
                }
            }
        });
    }

    /**
     * Passing null detaches the listener, and later taps are ignored.
     */
    public void setListener(SignupViewListener listener) {
        mListener = listener;
    }
}
