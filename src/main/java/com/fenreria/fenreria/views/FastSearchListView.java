/*
 * Extends a ListView with a letter index strip along the right edge and, while the strip is
 * touched, a large round callout showing the chosen section. setAdapter takes the section labels
 * from an adapter that implements SectionIndexer. dispatchDraw draws the list first, then the
 * strip and the callout, and stores the strip's left edge in sx and its row height in indexSize.
 * onTouchEvent uses those two fields to map a touch in the strip to a section, jump the list there
 * and set showLetter; on finger up a handler message clears showLetter one second later and
 * redraws.
 */
package com.fenreria.fenreria.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.cloudinary.utils.StringUtils;
import com.fenreria.fenreria.R;

public class FastSearchListView extends ListView{

    /**
     * Starts as one empty label so the strip has a single row and the row-height division has a
     * nonzero divisor before an indexing adapter is set.
     */
    private String sections[] = {""};
    /**
     * Pixel height of one index row, recomputed on every draw; the touch code divides by it.
     */
    private int indexSize;

    private final Rect mCalloutBound = new Rect();

    /**
     * Left x of the index strip, recomputed on every draw; touches left of it go to normal list
     * handling.
     */
    private float sx;
    /**
     * Strip width in dp, turned into pixels in init. Example: at density 2 the strip is 60 px
     * wide, index letters are 30 px, callout letters 120 px, and the callout circle radius is 120
     * px.
     */
    private static int indWidth = 30;
    private Paint mIndexPaint;
    private Paint mCalloutTextPaint;
    private Paint mCalloutPaint;
    private Paint mContainerPaint;
    private Paint mContainerStroke;
    private String section;
    private boolean showLetter;
    private ListHandler listHandler;
    private float scaledWidth;

    public FastSearchListView(Context context) {
        super(context);
        init();
    }

    public FastSearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FastSearchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        listHandler = new ListHandler();

        final Resources res = this.getResources();

        scaledWidth = indWidth * res.getDisplayMetrics().density;

        mContainerPaint = new Paint();
        mContainerPaint.setColor(res.getColor(R.color.indexer_bg));

        mContainerStroke = new Paint();
        mContainerStroke.setStyle(Paint.Style.STROKE);
        mContainerStroke.setColor(res.getColor(R.color.indexer_stroke));
        mContainerStroke.setStrokeWidth(3f);

        mIndexPaint = new Paint();
        mIndexPaint.setColor(res.getColor(R.color.grey_text));
        mIndexPaint.setTextSize(scaledWidth / 2);
        mIndexPaint.setTextAlign(Paint.Align.CENTER);

        mCalloutTextPaint = new Paint();
        mCalloutTextPaint.setColor(res.getColor(R.color.primary_color));
        mCalloutTextPaint.setTextSize(scaledWidth * 2);
        mCalloutTextPaint.setTextAlign(Paint.Align.CENTER);

        mCalloutPaint = new Paint();
        mCalloutPaint.setColor(res.getColor(R.color.indexer_bg));
        // Shadow layers on shape drawing need software rendering on hardware-accelerated views,
        // hence the software layer from Honeycomb on.
        mCalloutPaint.setShadowLayer(14,0,7,res.getColor(R.color.indexer_shadow));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, mCalloutPaint);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // The strip sits flush against the right padding, scaledWidth wide and spanning the padded
        // height; it is filled first, then outlined.
        sx = getWidth() - getPaddingRight() - scaledWidth;

        canvas.drawRect(sx, getPaddingTop(), sx + scaledWidth, getHeight() - getPaddingBottom(), mContainerPaint);
        canvas.drawRect(sx, getPaddingTop(), sx + scaledWidth, getHeight() - getPaddingBottom(), mContainerStroke);


        // Integer division spreads the padded height over the sections. Example: 600 px and 26
        // sections give 23 px rows, and each letter's baseline sits at top + 23*i + 17, three
        // quarters down its row.
        indexSize = (getHeight() - getPaddingTop() - getPaddingBottom()) / sections.length;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(sections[i].toUpperCase(), sx + scaledWidth/2, getPaddingTop() + indexSize * i + indexSize*3/4, mIndexPaint);
        }

        // The callout is drawn only while a strip touch is active and the section label has
        // visible text, as a circle centred on the whole view.
        if(showLetter && StringUtils.isNotBlank(section)) {
            canvas.drawCircle(getWidth()/2, getHeight()/2, scaledWidth * 2, mCalloutPaint);


            mCalloutTextPaint.getTextBounds(section.toUpperCase(), 0, section.length(), mCalloutBound);

            // Text bounds lie above the baseline, so exactCenterY is negative; subtracting it
            // moves the baseline down so the glyphs centre on the circle.
            canvas.drawText(section.toUpperCase(), getWidth()/2, getHeight()/2 - mCalloutBound.exactCenterY(), mCalloutTextPaint);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Other adapters keep the previous labels. getSections returns Object[], and it is cast to
        // String[], so an indexing adapter must return a real String array.
        if (adapter instanceof SectionIndexer) {
            sections = (String[]) ((SectionIndexer)adapter).getSections();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        final float y;
        float mStartPoint;
        int letter;

        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Touches left of the strip go straight to the ListView so scrolling and item
                // clicks work as usual.
                if (x < sx) {
                    return super.onTouchEvent(ev);
                } else {
                    // Cancels a pending hide so the callout stays up when the finger comes down
                    // again within the one-second delay.
                    listHandler.removeMessages(0);
                    y = ev.getY() - getPaddingTop();

                    // keep the index inside the section list
                    letter = Math.max(0, Math.min(sections.length - 1, (int) Math.floor(y / indexSize)));

                    section = sections[letter];
                    // Touches in the strip require the current adapter to be a SectionIndexer, or
                    // this cast throws ClassCastException.
                    setSelection(((SectionIndexer) getAdapter()).getPositionForSection(letter));
                    showLetter = true;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (x < sx) {
                    return super.onTouchEvent(ev);
                } else {

                    y = ev.getY() - getPaddingTop();

                    // Zero start point, so moves map y exactly as a finger-down does.
                    mStartPoint = 0;

                    letter = Math.max(0, Math.min(sections.length - 1, (int)Math.floor((y - mStartPoint) / indexSize)));

                    section = sections[letter];
                    setSelection(((SectionIndexer) getAdapter()).getPositionForSection(letter));
                    showLetter = true;
                }

                break;

            case MotionEvent.ACTION_UP:
                // The hide is delayed so the chosen letter stays visible for a second after lift;
                // a new finger-down within that second removes the pending message.
                listHandler.sendEmptyMessageDelayed(0, 1000);
                break;
        }
        // Strip touches also reach the ListView's own handler after the selection has changed.
        return super.onTouchEvent(ev);
    }

    /**
     * Built in init on the thread that creates the view, so handleMessage can touch the view
     * directly; any message it gets hides the callout.
     */
    private class ListHandler extends Handler{
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            showLetter = false;
            invalidate();
        }
    }

}
