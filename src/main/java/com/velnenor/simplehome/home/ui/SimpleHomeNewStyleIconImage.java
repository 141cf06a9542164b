/*
 * Draws a wrapped drawable as a round-style icon. On each draw the drawable is turned into a
 * bitmap, scaled to a square whose side is the item-icon dimension (the landscape value in
 * landscape), and drawn at the canvas origin. A 3-pixel circle inscribed in that square is then
 * stroked in the icon shadow colour. Alpha and colour filter calls are ignored, and the opacity is
 * reported as UNKNOWN.
 */
package com.velnenor.simplehome.home.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeUtil;

/**
 * Draw the custom icon.
 */
public class SimpleHomeNewStyleIconImage extends Drawable {
    private Drawable mDrawable;
    private Context mContext;

    /**
     * Wraps the given drawable so it is drawn scaled with a circular outline.
     */
    public SimpleHomeNewStyleIconImage(Context mContext,Drawable drawable) {
        mDrawable = drawable;
        this.mContext = mContext;
    }

    @Override
    public void draw(Canvas canvas) {
        // The conversion and scaling happen on every draw, and nothing is cached between calls.
        Bitmap b = SimpleHomeUtil.drawable2Bitmap(mDrawable);
        float pixel;
        if (SimpleHomeUtil.isLandscape(mContext)) {
            pixel = mContext.getResources().getDimension(R.dimen.home_spe_item_icon_width_land);
        } else {
            pixel = mContext.getResources().getDimension(R.dimen.home_spe_item_icon_width);
        }

        // Half the side is both the centre and the radius. Example: pixel=96 gives a circle at
        // (48,48) with radius 48 that touches all four edges of the icon.
        float half = pixel / 2;
        Bitmap tempBitmap = imageScale(b, pixel, pixel);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mContext.getResources().getColor(R.color.color_home_icon_shadow));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawBitmap(tempBitmap, 0, 0, paint);
        // The stroke width is set after the bitmap is drawn, so it applies only to the circle.
        paint.setStrokeWidth(3);
        canvas.drawCircle(half, half, half, paint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * Scales width and height independently, so the aspect ratio is not kept. Example: a 48x32
     * source scaled to 96x96 uses scale_w=2 and scale_h=3, and the filter flag smooths the result.
     */
    public static Bitmap imageScale(Bitmap source, float dst_w, float dst_h) {

        int src_w = source.getWidth();
        int src_h = source.getHeight();
        float scale_w = dst_w / src_w;
        float scale_h = dst_h / src_h;
        Matrix m = new Matrix();
        m.postScale(scale_w, scale_h);
        return Bitmap.createBitmap(source, 0, 0, src_w, src_h, m, true);
    }
}
