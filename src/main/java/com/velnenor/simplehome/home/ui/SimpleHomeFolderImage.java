package com.velnenor.simplehome.home.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.model.ApplicationManager;
import com.velnenor.simplehome.home.model.PromiseItem;
import com.velnenor.simplehome.home.model.SimpleHomeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The icon of a folder tile: the icons of the folder's first apps, in their given order, drawn as
 * a small grid (three by three), row by row from the top left.
 */
public class SimpleHomeFolderImage extends Drawable {

    /** Icons per row and column. */
    private static final int GRID_COLUMNS = 3;

    /** The side of one icon in dp. */
    private static final int ICON_SIZE_DP = 20;

    /** The space between two icons in dp. */
    private static final int ICON_GAP_DP = 2;

    private final List<Drawable> mIcons = new ArrayList<Drawable>();

    /** The side of the whole grid in pixels. */
    private final int mSize;

    /** The side of one icon in pixels. */
    private final float mIconSize;

    /** The space between two icons in pixels. */
    private final float mGap;

    /**
     * Loads the icons of the first apps of the folder.
     *
     * @param context the context to load icons with
     * @param items the apps of the folder, in the order to draw them
     * @param density the display density, which turns the dp sizes into pixels
     */
    public SimpleHomeFolderImage(Context context, ArrayList<SimpleHomeItem> items,
            float density) {
        mIconSize = ICON_SIZE_DP * density;
        mGap = ICON_GAP_DP * density;
        mSize = Math.round(GRID_COLUMNS * mIconSize + (GRID_COLUMNS - 1) * mGap);

        for (SimpleHomeItem item : items) {
            if (mIcons.size() >= GRID_COLUMNS * GRID_COLUMNS) {
                break;
            }
            Drawable icon;
            if (item instanceof PromiseItem) {
                // An app still being installed shows its install session icon.
                icon = ((PromiseItem) item).getDrawable();
            } else if (item.getIconId() > 0) {
                icon = SimpleHomeUtil.getDrawableForIconId(context, item.getIconId());
            } else {
                icon = ApplicationManager.getLauncherAppIcon(context, item.getComponentName(),
                        item.getProfileId());
            }
            // An app without an icon leaves its cell empty.
            mIcons.add(icon);
        }
    }

    /**
     * Draws the icons in a grid filling the bounds.
     */
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float scale = (float) bounds.width() / mSize;
        float step = (mIconSize + mGap) * scale;
        float iconSize = mIconSize * scale;
        Rect iconBounds = new Rect();
        for (int i = 0; i < mIcons.size(); i++) {
            Drawable icon = mIcons.get(i);
            if (icon == null) {
                continue;
            }
            float left = bounds.left + (i % GRID_COLUMNS) * step;
            float top = bounds.top + (i / GRID_COLUMNS) * step;
            iconBounds.set(Math.round(left), Math.round(top), Math.round(left + iconSize),
                    Math.round(top + iconSize));
            // Icons come from a shared cache, so their bounds are given back after drawing.
            Rect oldBounds = icon.copyBounds();
            icon.setBounds(iconBounds);
            icon.draw(canvas);
            icon.setBounds(oldBounds);
        }
    }

    /**
     * The grid is square, three icons and two gaps wide.
     */
    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    /**
     * The grid is square, three icons and two gaps high.
     */
    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
