/*
 * Stores the selection as two shares of the absolute range and converts between three spaces.
 * toNormalized handles values set in code, screenToNormalized handles touch positions, toScreenX
 * serves drawing and hit tests, and toValue turns shares back into the bounds' number type for the
 * listener. A touch down picks a thumb with thumbAt and keeps it in mPressedThumb; move and up
 * events read that field to decide which share trackTouch changes, and onDraw reads it to decide
 * which thumb to fill. The track is inset by one thumb radius on each side, so a thumb at either
 * end is drawn whole.
 */
package com.fenreria.fenreria.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.fenreria.fenreria.R;

/**
 * A slider with two thumbs that pick a range between an absolute minimum and maximum. The listener
 * hears the range when a thumb is let go, and on every move too once setNotifyWhileDragging(true)
 * is set. Values set from code are not reported.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Values arrive in the bounds' own number type, as built by toValue.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int NO_THUMB = 0;
    private static final int MIN_THUMB = 1;
    private static final int MAX_THUMB = 2;

    /**
     * Kept only so toValue can tell which Number subtype to return; all arithmetic uses the double
     * copies.
     */
    private final T mAbsMin;
    /**
     * When the two bounds are equal, toNormalized returns 0 for everything, so both thumbs sit at
     * the left end.
     */
    private final double mAbsMinValue;
    private final double mAbsMaxValue;

    /**
     * The selection as shares of the absolute range, 0 to 1, with min never above max.
     */
    private double mNormMin = 0d;
    private double mNormMax = 1d;

    /**
     * Which thumb the current gesture holds: NO_THUMB between gestures and after a touch down that
     * missed both thumbs.
     */
    private int mPressedThumb = NO_THUMB;
    private boolean mNotifyWhileDragging;
    private OnRangeSeekBarChangeListener<T> mListener;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;
    private final float mLineHeight;
    private final int mSelectedColor;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        mAbsMin = absoluteMin;
        mAbsMinValue = absoluteMin.doubleValue();
        mAbsMaxValue = absoluteMax.doubleValue();

        // Sizes are dp times density; on a density of 2 the radius is 24px and the track 8px high.
        float density = getResources().getDisplayMetrics().density;
        mThumbRadius = 12 * density;
        mLineHeight = 4 * density;
        mSelectedColor = getResources().getColor(R.color.primary_color);

        setFocusable(true);
    }

    public void setNotifyWhileDragging(boolean notify) {
        mNotifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    /**
     * A minimum above the current maximum moves the maximum up with it.
     */
    public void setSelectedMinValue(T value) {
        // A value outside the bounds is clamped to an end by toNormalized, and setting a value
        // from code never calls the listener.
        mNormMin = toNormalized(value.doubleValue());
        mNormMax = Math.max(mNormMin, mNormMax);
        invalidate();
    }

    /**
     * A maximum below the current minimum moves the minimum down with it.
     */
    public void setSelectedMaxValue(T value) {
        mNormMax = toNormalized(value.doubleValue());
        mNormMin = Math.min(mNormMin, mNormMax);
        invalidate();
    }

    private T getSelectedMinValue() {
        return toValue(mNormMin);
    }

    private T getSelectedMaxValue() {
        return toValue(mNormMax);
    }

    /* ############################################################ Drawing */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit it asks for 16 radii, which is 192dp; otherwise it takes the whole
        // offered width, even under AT_MOST.
        int width = (int) (mThumbRadius * 16);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // The height fits one thumb plus padding; an AT_MOST limit can shrink it and an EXACTLY
        // size replaces it.
        int height = (int) (mThumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        float minX = toScreenX(mNormMin);
        float maxX = toScreenX(mNormMax);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.LTGRAY);
        // Grey track across the whole range first, then the selection colour over the part between
        // the thumbs.
        canvas.drawRect(toScreenX(0d), cy - mLineHeight / 2, toScreenX(1d), cy + mLineHeight / 2, mPaint);
        mPaint.setColor(mSelectedColor);
        canvas.drawRect(minX, cy - mLineHeight / 2, maxX, cy + mLineHeight / 2, mPaint);

        // Thumbs are drawn last so they cover the track; the max thumb is drawn second, so it lies
        // on top when both share a spot.
        drawThumb(canvas, minX, cy, mPressedThumb == MIN_THUMB);
        drawThumb(canvas, maxX, cy, mPressedThumb == MAX_THUMB);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        // A pressed thumb is filled with the selection colour; an idle one is white with a ring.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(pressed ? mSelectedColor : Color.WHITE);
        canvas.drawCircle(x, y, mThumbRadius - mLineHeight / 2, mPaint);
        // The stroke is half the track height wide and centred on a circle half a track inside the
        // radius, so the ring's outer edge falls a quarter track inside mThumbRadius.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mLineHeight / 2);
        mPaint.setColor(mSelectedColor);
        canvas.drawCircle(x, y, mThumbRadius - mLineHeight / 2, mPaint);
    }

    /* ############################################################ Touch */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Masking drops the pointer index, so a second finger's down and up do not match these
        // cases and fall through to the default handling.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mPressedThumb = thumbAt(event.getX());
                if (mPressedThumb == NO_THUMB) {
                    // Returning false on a miss gives up the gesture, so the rest of its events
                    // are not delivered here.
                    return false;
                }
                setPressed(true);
                // Keeps a scrolling parent from taking the drag away.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The thumb jumps to the finger at once, since the press may land up to two radii
                // away from it.
                trackTouch(event.getX());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != NO_THUMB) {
                    trackTouch(event.getX());
                    invalidate();
                    if (mNotifyWhileDragging) {
                        notifyListener();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedThumb != NO_THUMB) {
                    // The release point is applied before the thumb is cleared, because trackTouch
                    // does nothing without a pressed thumb; a cancel applies its position the same
                    // way.
                    trackTouch(event.getX());
                    mPressedThumb = NO_THUMB;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The nearer thumb within two radii of x. When both sit on the same spot, a touch left of it
     * takes the minimum and one right of it the maximum, so they can be pulled apart.
     */
    private int thumbAt(float x) {
        // Only the horizontal distance counts; with a 24px radius, a touch within 48px of a thumb
        // on x picks it whatever its y.
        float minDist = Math.abs(x - toScreenX(mNormMin));
        float maxDist = Math.abs(x - toScreenX(mNormMax));
        float reach = mThumbRadius * 2;
        if (minDist > reach && maxDist > reach) {
            return NO_THUMB;
        }
        // For example, with both thumbs at x=100, a touch at x=90 takes the minimum, which
        // trackTouch then lets move only leftward.
        if (minDist == maxDist) {
            return x < toScreenX(mNormMin) ? MIN_THUMB : MAX_THUMB;
        }
        return minDist < maxDist ? MIN_THUMB : MAX_THUMB;
    }

    private void trackTouch(float x) {
        double norm = screenToNormalized(x);
        // The moving thumb stops at the other one instead of pushing it: with max at 0.5, dragging
        // min to 0.8 leaves min at 0.5.
        if (mPressedThumb == MIN_THUMB) {
            mNormMin = Math.min(norm, mNormMax);
        } else if (mPressedThumb == MAX_THUMB) {
            mNormMax = Math.max(norm, mNormMin);
        }
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    /* ############################################################ Conversions */

    private double toNormalized(double value) {
        // Equal bounds would otherwise divide by zero.
        if (mAbsMaxValue == mAbsMinValue) {
            return 0d;
        }
        return clamp((value - mAbsMinValue) / (mAbsMaxValue - mAbsMinValue));
    }

    private double screenToNormalized(float screenX) {
        float left = getPaddingLeft() + mThumbRadius;
        float width = getWidth() - left - getPaddingRight() - mThumbRadius;
        // Before layout, or when padding and thumbs leave no room, every touch maps to 0.
        if (width <= 0) {
            return 0d;
        }
        return clamp((screenX - left) / width);
    }

    private float toScreenX(double norm) {
        float left = getPaddingLeft() + mThumbRadius;
        float width = getWidth() - left - getPaddingRight() - mThumbRadius;
        // For a 300px width, no padding and a 24px radius, the track runs from 24 over 252px, so
        // share 0.5 lands at 150.
        return (float) (left + norm * width);
    }

    private static double clamp(double v) {
        return Math.max(0d, Math.min(1d, v));
    }

    /**
     * Turns a share of the range back into a number of the same type as the bounds.
     */
    @SuppressWarnings("unchecked")
    private T toValue(double norm) {
        // For bounds 10 to 50, share 0.25 gives 20.0 before it is turned into the bounds' type.
        double v = mAbsMinValue + norm * (mAbsMaxValue - mAbsMinValue);
        Number n;
        // Integer and Long bounds round to the nearest whole number, Float bounds narrow to float,
        // and any other Number subtype gets a Double.
        if (mAbsMin instanceof Integer) {
            n = (int) Math.round(v);
        } else if (mAbsMin instanceof Long) {
            n = Math.round(v);
        } else if (mAbsMin instanceof Float) {
            n = (float) v;
        } else {
            n = v;
        }
        return (T) n;
    }
}
