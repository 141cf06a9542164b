package com.velnenor.simplehome.home.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.simplehome.R;

/**
 * Makes the tile icons of the new layout: a square bitmap of the tile icon size, every icon in
 * the shape of an adaptive icon.
 */
public class BaseIconFactory {

    private final Context mContext;

    /** The side of the icon bitmap in pixels. */
    private final int mIconBitmapSize;

    /**
     * @param context the context whose resources give the icon size
     */
    public BaseIconFactory(Context context) {
        mContext = context;
        mIconBitmapSize = context.getResources()
                .getDimensionPixelSize(R.dimen.home_spe_item_icon_width);
    }

    /**
     * Draws the icon into a bitmap of the tile icon size. A legacy (non-adaptive) icon is first
     * put, scaled by {@link FixedScaleDrawable}, on a white adaptive icon, so every icon gets the
     * same shape. An icon of another profile than this user's gets the user badge.
     *
     * @param icon the icon; null gives null
     * @param user the user profile the icon belongs to
     * @return the icon bitmap
     */
    public Bitmap createBadgedIconBitmap(Drawable icon, UserHandle user) {
        if (icon == null) {
            return null;
        }
        // Icons can come from a shared cache, so their bounds are given back after drawing.
        final Drawable original = icon;
        final Rect oldBounds = original.copyBounds();
        if (!(icon instanceof AdaptiveIconDrawable)) {
            FixedScaleDrawable foreground = new FixedScaleDrawable();
            foreground.setDrawable(icon);
            // Corrects the aspect ratio of a non-square icon.
            foreground.setScale(1f);
            icon = new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), foreground);
        }
        Bitmap bitmap = drawToBitmap(icon);
        original.setBounds(oldBounds);
        if (user != null && !Process.myUserHandle().equals(user)) {
            Drawable badged = mContext.getPackageManager().getUserBadgedIcon(
                    new BitmapDrawable(mContext.getResources(), bitmap), user);
            bitmap = drawToBitmap(badged);
        }
        return bitmap;
    }

    private Bitmap drawToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(mIconBitmapSize, mIconBitmapSize,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, mIconBitmapSize, mIconBitmapSize);
        drawable.draw(canvas);
        canvas.setBitmap(null);
        return bitmap;
    }
}
