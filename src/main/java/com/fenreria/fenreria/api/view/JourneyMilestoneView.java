/*
 * Shows a milestone step of a journey: its give count with a pluralised subheader, a locked or
 * unlocked text, and two copies of an unlock image looked up by name among the drawables. setLevel
 * stores the Milestone and the met flag, and refresh draws the still state. animateToUnlocked sets
 * the flag and starts three animations at once, all built a single time in initAnimations. The
 * container's scale pop enables the container and posts a JourneyStepAnimFinishedEvent when it
 * ends; the text fades out, swaps to the unlocked wording and fades back in; both images fade and
 * slide in together.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.taxonomy.journey.Milestone;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.FontManager;
import com.fenreria.fenreria.utility.events.JourneyStepAnimFinishedEvent;
import com.fenreria.fenreria.views.CustomTypefaceSpan;
import com.fenreria.fenreria.views.YDText;

public class JourneyMilestoneView extends RelativeLayout {

    private Milestone mMilestone;

    private boolean mIsMet;

    private TextView mValue;

    private TextView mSubheader;

    private YDText mText;

    private ImageView mMilestoneImageA;

    private ImageView mMilestoneImageB;

    private View mContainer;

    private Animation mFillAnim;

    private Animation mTextAnimIn;

    private Animation mTextAnimOut;

    private AnimationSet mMilestoneAnim;

    public JourneyMilestoneView(Context context) {
        super(context);
        init();
    }

    public JourneyMilestoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JourneyMilestoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Both unlock images start hidden, so a locked milestone shows neither until refresh or the
     * unlock animation makes them visible.
     */
    private void init() {
        inflate(getContext(), R.layout.journey_milestone, this);
        mContainer = findViewById(R.id.container);
        mValue = (TextView) findViewById(R.id.value);
        mSubheader = (TextView) findViewById(R.id.subheader);
        mText = (YDText) findViewById(R.id.text);
        mMilestoneImageA = (ImageView) findViewById(R.id.unlockAnimA);
        mMilestoneImageA.setVisibility(INVISIBLE);
        mMilestoneImageB = (ImageView) findViewById(R.id.unlockAnimB);
        mMilestoneImageB.setVisibility(INVISIBLE);
        initAnimations();
    }

    private void initAnimations() {
        // The null check on the last-built animation means a repeat call builds nothing, so each
        // listener is attached only once.
        if (mMilestoneAnim == null) {
            // Pops the container from 5% to full size around its centre in 125 ms. Fill-after is
            // off, so the transform is dropped once the pop ends.
            mFillAnim = new ScaleAnimation(0.05f, 1f, 0.05f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            mFillAnim.setDuration(125);
            mFillAnim.setFillAfter(false);
            mFillAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mContainer.setEnabled(true);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    EventManager.getInstance().postEvent(new JourneyStepAnimFinishedEvent(mMilestone.getGiveCount()));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            mTextAnimOut = new AlphaAnimation(1f, 0f);
            mTextAnimOut.setDuration(250);
            // Fill-after holds the text at alpha 0 after this fade, until the fade-in starts.
            mTextAnimOut.setFillAfter(true);
            mTextAnimOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // mIsMet is already true when this runs, so the unlocked text is chosen. The
                    // 250 ms fade-out and 250 ms fade-in give a 500 ms text swap.
                    setJourneyText();
                    mText.startAnimation(mTextAnimIn);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            mTextAnimIn = new AlphaAnimation(0f, 1f);
            mTextAnimIn.setDuration(250);
            mTextAnimIn.setFillAfter(true);


            // true makes the fade and the slide share the set's interpolator. This single set is
            // started on both images in animateToUnlocked.
            mMilestoneAnim = new AnimationSet(true);
            Animation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(250);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mMilestoneImageA.setVisibility(VISIBLE);
                    mMilestoneImageB.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mMilestoneAnim.addAnimation(fadeIn);

            // Slides up from a quarter of the view's own height below its place back to its place,
            // over 250 ms alongside the fade.
            Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.25f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            slide.setDuration(250);
            mMilestoneAnim.addAnimation(slide);
        }
    }

    public void setLevel(Milestone milestone, boolean met) {
        mMilestone = milestone;
        mIsMet = met;
        refresh();
    }

    /**
     * The container is enabled only when met, until the unlock pop enables it at its start.
     */
    private void refresh() {
        mContainer.setEnabled(mIsMet);
        mValue.setText(String.valueOf(mMilestone.getGiveCount()));
        // The plural form follows the give count: in English a count of 1 uses the one form and 5
        // uses the other form.
        mSubheader.setText(getResources().getQuantityString(R.plurals.level_milestone_subheader, mMilestone.getGiveCount()));
        setJourneyText();
        // Builds a drawable name from the milestone's unlock animation value; a value of x gives
        // journey_milestone_x. getIdentifier returns 0 when no drawable has that name.
        int unlockDrawableId = getResources().getIdentifier(String.format("journey_milestone_%s", mMilestone.getJourneyUnlockAnimation()), "drawable", getContext().getPackageName());
        mMilestoneImageA.setImageResource(unlockDrawableId);
        mMilestoneImageB.setImageResource(unlockDrawableId);
        mMilestoneImageA.setVisibility(mIsMet ? VISIBLE : INVISIBLE);
        mMilestoneImageB.setVisibility(mIsMet ? VISIBLE : INVISIBLE);

    }

    /**
     * Picks the text by mIsMet. If the constant below occurs in it, only its first occurrence is
     * drawn in the YRD.ttf asset font through CustomTypefaceSpan, and the rest keeps the view's
     * font.
     */
    private void setJourneyText() {
        String text;
        if (mIsMet) {
            text = mMilestone.getJourneyTextUnlocked();
        } else {
            text = mMilestone.getJourneyTextLocked();
        }

        String emoji = "\uD83D\uDD79";
        int emojiIndex = text.indexOf(emoji);

        if (emojiIndex >= 0) {
            Typeface tf = FontManager.getInstance().getFontFromAsset("YRD.ttf");
            Spannable spannableTitle = new SpannableString(text);
            // The span runs from the match to the match plus the constant's char length, so it
            // covers the whole constant and nothing beyond it.
            spannableTitle.setSpan(new CustomTypefaceSpan("sans-serif", tf), emojiIndex, emojiIndex + emoji.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mText.setText(spannableTitle);
        } else {
            mText.setText(text);
        }
    }

    /**
     * mIsMet must be set before the animations start, because the text fade-out's end handler
     * calls setJourneyText. setLevel must have run first, since the pop's end reads the
     * milestone's give count.
     */
    public void animateToUnlocked() {
        mIsMet = true;
        mContainer.startAnimation(mFillAnim);
        mText.startAnimation(mTextAnimOut);
        mMilestoneImageA.startAnimation(mMilestoneAnim);
        mMilestoneImageB.startAnimation(mMilestoneAnim);

    }
}
