/*
 * A text view that applies a font loaded from assets when its layout attribute names one, keeping
 * the current style, and skips this step in the layout editor. Its String setter wraps every
 * occurrence of a fixed symbol in a span drawn with a dedicated asset font, so the symbol renders
 * in that font among normal text.
 */
package com.fenreria.fenreria.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.utility.FontManager;

public class YDText extends TextView {

    /**
     * Searched for in setText. The span covers the symbol's full char length, which is two UTF-16
     * units.
     */
    private static final String YRD_SYMBOL = "\uD83D\uDD79";

    @SuppressWarnings("unused")
    public YDText(Context context) {
        this(context, null);
    }

    public YDText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YDText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Skipped when the view is drawn inside a layout editor.
        if (!isInEditMode()) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.YDText);
            if (ta != null) {
                // Index 0 is the first attribute declared in the YDText styleable.
                String fontAsset = ta.getString(0);
                if (!StringUtils.isEmpty(fontAsset)) {
                    Typeface tf = FontManager.getInstance().getFontFromAsset(fontAsset);

                    int fontSize = (int) getTextSize();
                    int style = Typeface.NORMAL;

                    // Keeps the style of the existing typeface, such as bold, when the new font is
                    // applied.
                    if (getTypeface() != null) {
                        style = getTypeface().getStyle();
                    }

                    if (tf != null) {
                        setTypeface(tf, style);
                    } else {
                        // If the font cannot be loaded, the view keeps its default typeface and
                        // only logs.
                        Log.d("YDText", String.format("Could not create a font from asset: %s", fontAsset));
                    }
                }
                // The TypedArray must be recycled once read, even when no font attribute was set.
                ta.recycle();
            }
        }
    }

    /**
     * This overload is chosen only when the argument's static type is String. Calls through
     * setText(CharSequence) skip the span logic.
     */
    public void setText(String text) {
        Spannable spannable = new SpannableString(text);
        Typeface yrd = FontManager.getInstance().getFontFromAsset("YRD.ttf");
        int yrdIndex = text.indexOf(YRD_SYMBOL);
        while (yrdIndex >= 0) {
            spannable.setSpan(new CustomTypefaceSpan("sans-serif", yrd), yrdIndex, yrdIndex + YRD_SYMBOL.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes one char past the last match, so each occurrence, adjacent ones
            // included, gets its own span.
            yrdIndex = text.indexOf(YRD_SYMBOL, yrdIndex + 1);
        }

        super.setText(spannable);
    }
}
