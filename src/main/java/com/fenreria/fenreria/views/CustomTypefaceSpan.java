package com.fenreria.fenreria.views;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws and measures its text with the given Typeface, keeping any bold or italic that the text
 * already asks for. With a null Typeface it falls back to the named family.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface mTypeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        if (mTypeface == null) {
            super.updateDrawState(ds);
        } else {
            apply(ds, mTypeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (mTypeface == null) {
            super.updateMeasureState(paint);
        } else {
            apply(paint, mTypeface);
        }
    }

    private static void apply(Paint paint, Typeface tf) {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();

        // Styles the new face lacks are faked, as the framework does for a family span.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(tf);
    }
}
