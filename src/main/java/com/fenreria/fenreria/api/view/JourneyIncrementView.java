/*
 * Shows a journey level number whose enabled state marks whether the level is met. setStepLevel
 * stores the number and met flag and redraws the text. animateToUnlocked plays a short scale-up on
 * the number that enables it, and on finishing posts a JourneyStepAnimFinishedEvent carrying the
 * level. That event reads mLevel when the animation ends, so setStepLevel must have run first.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.JourneyStepAnimFinishedEvent;

public class JourneyIncrementView extends RelativeLayout {

    private TextView mText;
    private int mLevel;
    private boolean mIsMet;
    /**
     * One animation is built per view and reused on each animateToUnlocked call.
     */
    private Animation mFillAnim;

    public JourneyIncrementView(Context context) {
        super(context);
        init();
    }

    public JourneyIncrementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JourneyIncrementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.journey_increment, this);
        mText = (TextView)findViewById(R.id.value);
        if (mFillAnim == null) {
            // Grows the text from 5% to full size around its centre, taking 125 ms.
            mFillAnim = (new ScaleAnimation(0.05f, 1, 0.05f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
            mFillAnim.setDuration(125);
            mFillAnim.setFillAfter(false);
            mFillAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Enabled at the start, so the number grows in its unlocked look. mIsMet is
                    // not changed, so a later setStepLevel with false disables it again.
                    mText.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    EventManager.getInstance().postEvent(new JourneyStepAnimFinishedEvent(mLevel));
                }
            });
        }
    }

    public void setStepLevel(int level, boolean isUnlocked) {
        mLevel = level;
        mIsMet = isUnlocked;
        refresh();
    }

    private void refresh() {
        // Concatenation turns the int into text; for example, 4 becomes "4".
        mText.setText("" + mLevel);
        mText.setEnabled(mIsMet);
    }

    public void animateToUnlocked() {
        mText.startAnimation(mFillAnim);
    }

}
