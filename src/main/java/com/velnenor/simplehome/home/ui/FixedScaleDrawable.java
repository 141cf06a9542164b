/*
 * Draws a wrapped drawable scaled around the center of its bounds. setScale stores separate
 * horizontal and vertical factors, and draw applies them to the canvas before drawing the wrapped
 * drawable. The default wrapped drawable is an empty ColorDrawable, and both inflate overrides do
 * nothing, so XML attributes have no effect.
 */
package com.velnenor.simplehome.home.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.DrawableWrapper;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;

/**
 * A {@link DrawableWrapper} that draws its wrapped drawable at a fixed scale around its center.
 */
public class FixedScaleDrawable extends DrawableWrapper {

    private static final float LEGACY_ICON_SCALE = .46669f;

    private float mScaleX = LEGACY_ICON_SCALE;
    private float mScaleY = LEGACY_ICON_SCALE;

    public FixedScaleDrawable() {
        super(new ColorDrawable());
    }

    /**
     * Reads the intrinsic size when called, so it must run after the wrapped drawable is set. It
     * then shrinks the shorter axis by the aspect ratio. For example, a size of 100 tall by 50
     * wide gives mScaleX = scale * base * 0.5 and mScaleY = scale * base. A zero or negative size
     * on either axis leaves both factors equal.
     */
    public void setScale(float scale) {
        final float h = getIntrinsicHeight();
        final float w = getIntrinsicWidth();
        mScaleX = mScaleY = scale * LEGACY_ICON_SCALE;

        if (h > w && w > 0) {
            mScaleX *= w / h;
        } else if (w > h && h > 0) {
            mScaleY *= h / w;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Saving and restoring the canvas keeps the scale from affecting later drawing on the same
        // canvas.
        int saveCount = canvas.save();
        canvas.scale(mScaleX, mScaleY, getBounds().exactCenterX(), getBounds().exactCenterY());
        super.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs,
            Resources.Theme theme) {
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) {
    }


}
