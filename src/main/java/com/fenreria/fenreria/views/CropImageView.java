package com.fenreria.fenreria.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Fills its bounds with the image like centre-crop, but the part kept can be moved off the centre
 * with setOffset. Each offset runs from -1 to 1 as a share of the image that overflows on that
 * axis: 0 keeps the middle, -1 the left or top edge, 1 the right or bottom edge.
 */
public class CropImageView extends ImageView {

    private float mOffsetX;
    private float mOffsetY;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public void setOffset(float x, float y) {
        mOffsetX = Math.max(-1f, Math.min(1f, x));
        mOffsetY = Math.max(-1f, Math.min(1f, y));
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        updateMatrix();
        return changed;
    }

    private void updateMatrix() {
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();

        // The larger ratio covers both sides; the other axis overflows by (scaled size - view).
        float scale = Math.max((float) vw / dw, (float) vh / dh);
        float overflowX = dw * scale - vw;
        float overflowY = dh * scale - vh;

        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(-overflowX * (1f + mOffsetX) / 2f, -overflowY * (1f + mOffsetY) / 2f);
        setImageMatrix(m);
    }
}
