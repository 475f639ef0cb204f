package com.fenreria.fenreria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Shows a list of texts as a row of views, one per text, made by the provider. The views flow left
 * to right and wrap onto new lines, in list order; views that would start a line past the
 * setMaxLines limit are left out of the layout.
 */
public class SplitableTextView extends ViewGroup {

    public interface TextViewProvider {
        View getView(String text);
    }

    private TextViewProvider mProvider;
    private int mMaxLines = Integer.MAX_VALUE;
    private int mSpacing;

    public SplitableTextView(Context context) {
        super(context);
        init();
    }

    public SplitableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SplitableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // 4dp between neighbouring views and between lines.
        mSpacing = (int) (4 * getResources().getDisplayMetrics().density);
    }

    public void setProvider(TextViewProvider provider) {
        mProvider = provider;
    }

    public void setMaxLines(int maxLines) {
        mMaxLines = maxLines;
        requestLayout();
    }

    /**
     * Replaces the views with one per text. The provider must be set first.
     */
    public void setText(List<String> texts) {
        removeAllViews();
        for (String text : texts) {
            addView(mProvider.getView(text));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int available = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, available), MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }

        // flow() returns the used width and height of the lines kept.
        int[] used = flow(available, false);
        int width = used[0] + getPaddingLeft() + getPaddingRight();
        int height = used[1] + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        flow(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /**
     * Walks the children in order, wrapping when the next one does not fit in what is left of the
     * line (a view wider than the whole line gets a line of its own). With layout set it places
     * them; views past the last allowed line get empty bounds.
     */
    private int[] flow(int available, boolean layout) {
        int x = 0;
        int lineTop = 0;
        int lineHeight = 0;
        int lines = 0;
        int usedWidth = 0;
        int usedHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            if (lines == 0 || (x > 0 && x + cw > available)) {
                if (lines > 0) {
                    lineTop += lineHeight + mSpacing;
                }
                lines++;
                x = 0;
                lineHeight = 0;
            }
            if (lines > mMaxLines) {
                if (layout) {
                    child.layout(0, 0, 0, 0);
                }
                continue;
            }
            if (layout) {
                int left = getPaddingLeft() + x;
                int top = getPaddingTop() + lineTop;
                child.layout(left, top, left + cw, top + ch);
            }
            x += cw + mSpacing;
            lineHeight = Math.max(lineHeight, ch);
            usedWidth = Math.max(usedWidth, x - mSpacing);
            usedHeight = lineTop + lineHeight;
        }
        return new int[] { usedWidth, usedHeight };
    }
}
