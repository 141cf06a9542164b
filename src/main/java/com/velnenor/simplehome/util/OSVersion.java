package com.velnenor.simplehome.util;

import android.os.Build;
import android.util.Log;

import com.velnenor.simplehome.ReflectionUtil;

/**
 * Class used to handle different Android OS versions.
 */
public class OSVersion extends ReflectionUtil {
    /**
     * null means the version has not been checked yet. Access is unsynchronized, so concurrent
     * first calls may both compute the value, and they get the same result.
     */
    private static Boolean sIsQ = null; // 29
    private static Boolean sIsP = null; // 28

    /**
     * Method to check a field of Build.VERSION_CODES by name. This is useful in the case that
     * the code is intended to run in different environments, where the field may or may not
     * exist. No exception will escape from this method.
     *
     * @param fieldName     name of the field in Build.VERSION_CODES.
     * @return {@code true} if the field equals SDK_INT or CUR_DEVELOPMENT.
     * {@code false} otherwise, also if the field does not exist.
     */
    private static boolean isSdk(String fieldName) {
        // A preview build whose code name is unreleased also counts as a match.
        int cur = Build.VERSION_CODES.CUR_DEVELOPMENT;
        boolean result = false;
        int v = -1;
        try {
            // Any exception here, including unboxing a null value, leaves result false.
            v = (Integer) getField(Build.VERSION_CODES.class, fieldName, null);
            // The comparison is exact: a later release is not a match, e.g. SDK_INT 30 makes
            // isSdk("Q") false.
            if (cur == v || Build.VERSION.SDK_INT == v) {
                result = true;
            }
        } catch (Exception e) {
            // The field is missing on this platform.
        }

        Log.v("SimpleHome", "isSdk(" + fieldName + ")=" + result + " SDK_INT:" + Build.VERSION.SDK_INT
                + " CUR_DEVELOPMENT:" + cur + " VERSION_CODES." + fieldName + ":" + v);
        return result;
    }

    /**
     * Checks if the runtime device software is Q.
     *
     * @return {@code true} if Q, {@code false} if not.
     */
    public static boolean isQ() {
        if (sIsQ == null) {
            sIsQ = isSdk("Q");
        }
        return sIsQ;
    }

    /**
     * Checks if the runtime device software is P. If it is Q it's not P.
     * For this to work, Q and P has the be checked in order.
     *
     * @return {@code true} if P, {@code false} if not.
     */
    public static boolean isP() {
        if (sIsP == null) {
            // On a preview build both Q and P can match CUR_DEVELOPMENT. Checking Q first ensures
            // at most one of them is true.
            sIsP = !isQ() && isSdk("P");
        }
        return sIsP;
    }
}
