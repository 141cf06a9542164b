/*
 * Looks up Window's setNavigationBarContrastEnforced method by name and boolean parameter through
 * the inherited reflection helpers, then invokes it on the given window.
 */
package com.velnenor.simplehome.util;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Window;

import com.velnenor.simplehome.ReflectionUtil;

import java.lang.reflect.Method;

/**
 * Class for accessing Window APIs through reflection.
 */
public class WindowR extends ReflectionUtil {

    // Methods
    private static final String METHOD_SET_NAVIGATION_BAR_CONTRAST_ENFORCED
            = "setNavigationBarContrastEnforced";

    /**
     * Sets whether the system enforces contrast for the navigation bar.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public static void setNavigationBarContrastEnforced(Window window, boolean enforceContrast) {
        Method m;
        try {
            // The parameter type must be the primitive boolean.class, because reflection matches
            // primitive types exactly and would not find the method with Boolean.class.
            m = getMethod(Window.class, METHOD_SET_NAVIGATION_BAR_CONTRAST_ENFORCED,
                    boolean.class);
            invokeMethod(m, window, enforceContrast);
        } catch (IllegalArgumentException e) {
            // Only an IllegalArgumentException is caught here; it is logged and the window is left
            // unchanged.
            Log.e("SimpleHome", "e: " + e + "  Error accessing method: "
                    + METHOD_SET_NAVIGATION_BAR_CONTRAST_ENFORCED);
        }
    }
}
