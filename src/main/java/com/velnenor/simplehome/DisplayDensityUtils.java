package com.velnenor.simplehome;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * Reads and forces the display density (the system "display size").
 */
public class DisplayDensityUtils {

    private static final String TAG = "SimpleHome";

    /** The smallest width, in dp, the largest display size still leaves on the screen. */
    private static final int MIN_DIMENSION_DP = 320;

    /** The largest display size is at most this factor of the stable density. */
    private static final float MAX_SCALE = 1.5f;

    private final Context mContext;

    /**
     * Creates an instance for the default display of the context.
     *
     * @param context the context
     */
    public DisplayDensityUtils(Context context) {
        mContext = context;
    }

    /**
     * Returns the density of the largest selectable display size: the stable density scaled up by
     * at most {@link #MAX_SCALE}, while the shorter side of the display keeps at least
     * {@link #MIN_DIMENSION_DP} dp. It is never below the stable density.
     *
     * @return the largest density in dpi
     */
    public int getLargestDensity() {
        int stableDensity = DisplayMetrics.DENSITY_DEVICE_STABLE;
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(metrics);
        int minDimensionPx = Math.min(metrics.widthPixels, metrics.heightPixels);
        float maxDensity = DisplayMetrics.DENSITY_MEDIUM * minDimensionPx / (float) MIN_DIMENSION_DP;
        float maxScale = Math.max(1.0f, Math.min(MAX_SCALE, maxDensity / stableDensity));
        return (int) (stableDensity * maxScale);
    }

    /**
     * Forces the density of the display for the current user through the hidden window manager
     * service. A failure (e.g. the caller lacks the permission) is logged.
     *
     * @param displayId the display id
     * @param density the density in dpi
     */
    public static void setForcedDisplayDensity(int displayId, int density) {
        try {
            Method getService = ReflectionUtil.getMethod(
                    Class.forName("android.view.WindowManagerGlobal"), "getWindowManagerService");
            Object windowManager = ReflectionUtil.invokeMethod(getService, null);
            Method setDensity = ReflectionUtil.getMethod(
                    Class.forName("android.view.IWindowManager"), "setForcedDisplayDensityForUser",
                    int.class, int.class, int.class);
            ReflectionUtil.invokeMethod(setDensity, windowManager, displayId, density,
                    UserHandleHelper.myUserId());
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            Log.w(TAG, "Failed to set forced display density", e);
        }
    }
}
