package com.velnenor.simplehome;

import android.os.UserHandle;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reflection helper for hidden UserHandle methods.
 */
public class UserHandleHelper extends ReflectionUtil {

    /** The method name for myUserId */
    private static final String METHOD_MYUSERID = "myUserId";

    /**
     * Call the hidden myUserId method of UserHandle.
     *
     * @return The id of the current user.
     */
    public static int myUserId() {
        Method method;
        try {
            method = UserHandleHelper.getMethod(UserHandle.class, METHOD_MYUSERID);
            // The method is static, so the target object is null; the Integer result unboxes to
            // the user id.
            return (Integer) UserHandleHelper.invokeMethod(method, null);
        } catch (IllegalArgumentException e) {
            Log.d("SimpleHome", "Error accessing method: " + METHOD_MYUSERID);
            // Rethrown after logging, unlike the ReflectionUtil wrappers, so callers must handle
            // the failure.
            throw e;
        }
    }

}
