/*
 * Shows one level step of a journey as a locked icon, the current user's picture and a level
 * badge, and can animate from locked to unlocked. setLevel stores the Level and the met flag, and
 * refresh lays out the still state. animateToUnlocked chains three animations that setupAnimations
 * builds once: the lock fades out while the picture fades in, and when the fade-in ends the badge
 * pops in. The pop-in's end posts a JourneyStepAnimFinishedEvent and a click posts a
 * JourneyLevelViewClickedEvent, both through the EventManager singleton, so setLevel has to run
 * before the unlock animation is started.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.taxonomy.journey.Level;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.events.JourneyLevelViewClickedEvent;
import com.fenreria.fenreria.utility.events.JourneyStepAnimFinishedEvent;

public class JourneyLevelView extends RelativeLayout implements View.OnClickListener {

    private Level mLevel;

    private boolean mIsMet;

    private ImageView mLockedImage;

    private ImageView mUserImage;

    private ImageView mLevelBadge;

    private Animation mAnimOut;

    private Animation mAnimIn;

    private Animation mAnimPopIn;

    public JourneyLevelView(Context context) {
        super(context);
        init();
    }

    public JourneyLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JourneyLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor. The inflated layout must hold the three image ids, and the
     * animations are built once here and reused on each unlock.
     */
    private void init() {
        inflate(getContext(), R.layout.journey_level, this);
        mLockedImage = (ImageView) findViewById(R.id.lockedLevel);
        mUserImage = (ImageView) findViewById(R.id.userImage);
        mLevelBadge = (ImageView) findViewById(R.id.levelBadge);
        setOnClickListener(this);
        setupAnimations();
    }

    /**
     * mAnimIn's listener refers to mAnimPopIn before that field is assigned below. This works
     * because the field is read only when the fade-in ends, and by then all three animations
     * exist.
     */
    private void setupAnimations() {
        mAnimOut = new AlphaAnimation(1f, 0f);
        mAnimOut.setDuration(1000);
        mAnimOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLockedImage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mAnimIn = new AlphaAnimation(0f, 1f);
        // Applies the first frame, alpha 0, from the start, so the picture made visible in
        // onAnimationStart begins transparent.
        mAnimIn.setFillBefore(true);
        mAnimIn.setDuration(1000);
        mAnimIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mUserImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLevelBadge.startAnimation(mAnimPopIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Grows the badge from 5% to full size around its centre over 125 ms. With the 1000 ms
        // fade before it, a full unlock takes about 1125 ms before the finished event is posted.
        mAnimPopIn = new ScaleAnimation(0.05f, 1f, 0.05f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mAnimPopIn.setDuration(125);
        mAnimPopIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mLevelBadge.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                EventManager.getInstance().postEvent(new JourneyStepAnimFinishedEvent(mLevel.getGiveCount()));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void setLevel(Level level, boolean met) {
        mLevel = level;
        mIsMet = met;
        refresh();
    }

    /**
     * Sets the still look with no animation. When met, the picture and badge show and the lock is
     * hidden; otherwise the lock shows the level icon. Both images are loaded in either case, so a
     * later animateToUnlocked already has content to fade in.
     */
    private void refresh() {
        if (mIsMet) {
            mLockedImage.setVisibility(View.INVISIBLE);
            mUserImage.setVisibility(View.VISIBLE);
            mLevelBadge.setVisibility(View.VISIBLE);
        } else {
            mLockedImage.setVisibility(View.VISIBLE);
            mUserImage.setVisibility(View.INVISIBLE);
            mLevelBadge.setVisibility(View.INVISIBLE);
            ImageUtils.loadItemImage(getContext(), mLevel.getIconImageUrl(), mLockedImage);
        }
        ImageLoader.getInstance().displayImage(SessionManager.getInstance().getCurrentUser().getPictureUrl(), mUserImage);
        ImageLoader.getInstance().displayImage(mLevel.getIconImageUrl(), mLevelBadge);
    }

    /**
     * Sets mIsMet but does not call refresh. The visibility changes come from the animation
     * listeners instead, starting from whatever refresh last set.
     */
    public void animateToUnlocked() {
        mIsMet = true;
        mLockedImage.startAnimation(mAnimOut);
        mUserImage.startAnimation(mAnimIn);
    }

    @Override
    public void onClick(View v) {
        // A click before setLevel posts nothing.
        if (mLevel != null) {
            EventManager.getInstance().postEvent(new JourneyLevelViewClickedEvent(mLevel));
        }
    }
}
