package com.velnenor.simplehome.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * Utility class to set Navigation Bar theme.
 */
public final class ThemeUtil {

    /**
     * Sets the Navigation bar theme.
     *
     * @param activity The {@link Activity} to set the theme for.
     */
    public static final void setNavigationBarTheme(Activity activity) {
        if (null == activity || null == activity.getWindow()) {
            return;
        }

        final View view = activity.getWindow().getDecorView();

        if (null == view) {
            return;
        }

        // Only P uses the flag API. Every other version, older or newer, takes the Q path.
        if (OSVersion.isP()) {
            setNavigationBarP(view);
        } else {
            setNavigationBarQ(activity.getWindow());
        }
    }

    /**
     * Sets the Navigation bar theme using the P API.
     *
     * @param view The {@link View} from {@link Activity}.
     */
    private static void setNavigationBarP(View view) {
        // ORing keeps the visibility flags already set on the view and adds only the light
        // navigation bar flag.
        int flags = view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        view.setSystemUiVisibility(flags);
    }

    /**
     * Sets the Navigation bar theme using the Q API.
     *
     * @param window The {@link Window} from {@link Activity}.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static final void setNavigationBarQ(Window window) {
        // The call goes through reflection, so this compiles without the API 29 method being
        // present at build time.
        WindowR.setNavigationBarContrastEnforced(window, true);
    }
}
