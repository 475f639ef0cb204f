/*
 * Runs a one-shot animation of hearts rising through the view while fading. startAnimation picks a
 * random place, delay and size for each heart, then drives one shared progress value from 0 to 1.
 * On each frame, onDraw turns that value into each heart's own progress and position. When the
 * animator ends, the reveal of topLayout follows.
 */
package com.fenreria.fenreria.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.fenreria.fenreria.R;

import java.util.Random;

/**
 * The intro of the received-feedback screen: hearts float up the screen and fade. When they are
 * gone this view hides itself and fades in the screen's topLayout, which the screen keeps
 * invisible until then.
 */
public class FeedbackHeartsAnimation extends View {

    private static final int HEART_COUNT = 16;
    private static final long DURATION = 1800;
    /**
     * Each heart starts within the first 40% of the run, so all of them finish on time.
     */
    private static final float MAX_DELAY = 0.4f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mHeart = new Path();
    /**
     * Per-heart values: horizontal place as a 0 to 1 fraction of the usable width, start delay as
     * a fraction of the run, and size in pixels.
     */
    private final float[] mX = new float[HEART_COUNT];
    private final float[] mDelay = new float[HEART_COUNT];
    private final float[] mSize = new float[HEART_COUNT];
    /**
     * Animator value from 0 to 1, read by onDraw. mRunning keeps onDraw blank before and after a
     * run.
     */
    private float mProgress;
    private boolean mRunning;

    public FeedbackHeartsAnimation(Context context) {
        super(context);
        init();
    }

    public FeedbackHeartsAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FeedbackHeartsAnimation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint.setColor(Color.rgb(0xE9, 0x1E, 0x63));
        mPaint.setStyle(Paint.Style.FILL);

        // A heart one unit high around the origin, point down.
        mHeart.moveTo(0f, 0.5f);
        mHeart.cubicTo(-1.2f, -0.25f, -0.5f, -1.1f, 0f, -0.45f);
        mHeart.cubicTo(0.5f, -1.1f, 1.2f, -0.25f, 0f, 0.5f);
        mHeart.close();
    }

    /**
     * Plays the hearts once, then reveals topLayout.
     */
    public void startAnimation() {
        float density = getResources().getDisplayMetrics().density;
        Random random = new Random();
        for (int i = 0; i < HEART_COUNT; i++) {
            mX[i] = random.nextFloat();
            mDelay[i] = random.nextFloat() * MAX_DELAY;
            // From 16 to 39 dp, since nextInt(24) yields 0 to 23.
            mSize[i] = (16 + random.nextInt(24)) * density;
        }

        setVisibility(VISIBLE);
        mRunning = true;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRunning = false;
                setVisibility(GONE);
                showTopLayout();
            }
        });
        animator.start();
    }

    private void showTopLayout() {
        // Searches from the root view because topLayout lies outside this view. With no such view,
        // nothing is revealed.
        View top = getRootView().findViewById(R.id.topLayout);
        if (top != null) {
            top.setVisibility(VISIBLE);
            Animation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(250);
            top.startAnimation(fadeIn);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mRunning) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        for (int i = 0; i < HEART_COUNT; i++) {
            // This heart's own progress from 0 (below the bottom edge) to 1 (past the top).
            float p = (mProgress - mDelay[i]) / (1f - MAX_DELAY);
            if (p <= 0f || p >= 1f) {
                continue;
            }
            float size = mSize[i];
            // Keeps the centre between size and width minus size. For example, width 1000, size 40
            // and fraction 0.5 give x = 500.
            float x = size + mX[i] * (width - 2 * size);
            // p = 0 puts the centre one size below the bottom edge, and p = 1 puts it one size
            // above the top, so hearts enter and leave off screen.
            float y = height + size - p * (height + 2 * size);

            // Fades as it rises: at p = 0.5, alpha is 127.
            mPaint.setAlpha((int) (255 * (1f - p)));
            // save and restore stop each heart's translate and scale from adding up across the
            // loop. scale turns the unit path into a heart size pixels tall.
            canvas.save();
            canvas.translate(x, y);
            canvas.scale(size, size);
            canvas.drawPath(mHeart, mPaint);
            canvas.restore();
        }
    }
}
