/*
 * Adds a tap-blocking dim overlay to the toolbar that fades in and out over 250 ms. init inflates
 * the dimmable layout, hides the overlay and builds both alpha animations; showDim and hideDim
 * only start one of them on the overlay. The fade-in listener shows the overlay and gives it a
 * do-nothing click listener so taps stop there, and the fade-out listener removes that listener
 * and hides the overlay once the fade ends.
 */
package com.fenreria.fenreria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.fenreria.fenreria.R;

public class DimmableToolbar extends Toolbar {

    private View mDimmableView;
    private Animation mFadeIn;
    private Animation mFadeOut;

    public DimmableToolbar(Context context) {
        super(context);
    }

    public DimmableToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DimmableToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        inflate(getContext(), R.layout.actionbar_dimmable, this);

        mDimmableView = findViewById(R.id.dimmer);
        // Starts INVISIBLE so the overlay keeps its layout space but neither shows nor takes taps
        // until showDim runs.
        mDimmableView.setVisibility(View.INVISIBLE);

        mFadeIn = new AlphaAnimation(0.0f, 1.0f);
        mFadeIn.setDuration(250);
        // Fill-after keeps the overlay at full opacity once the fade-in ends; without it the view
        // would snap back to its pre-animation alpha.
        mFadeIn.setFillAfter(true);
        mFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mDimmableView.setVisibility(View.VISIBLE);
                mDimmableView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // this is just here to prevent pass through
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mFadeOut = new AlphaAnimation(1.0f, 0.0f);
        mFadeOut.setDuration(250);
        // No fill-after, so the view returns to its normal alpha when the fade ends, but by then
        // onAnimationEnd has made it INVISIBLE, so it does not flash back.
        mFadeOut.setFillAfter(false);
        mFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mDimmableView.setOnClickListener(null);
                mDimmableView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Each call restarts the animation from its start value, so calling showDim twice replays the
     * fade from fully transparent.
     */
    public void showDim(){
        mDimmableView.startAnimation(mFadeIn);
    }

    public void hideDim(){
        mDimmableView.startAnimation(mFadeOut);
    }
}
