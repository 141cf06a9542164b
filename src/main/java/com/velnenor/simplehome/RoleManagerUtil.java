/*
 * Grants or revokes the home role for a given package, as the current user, by calling hidden
 * RoleManager methods through reflection. Each call looks the method up, then invokes it with the
 * home role name, the package, a flags value of 0, this process's user handle, the main executor
 * and the caller's consumer. Errors thrown by the invocation are logged as warnings and dropped; a
 * failed lookup leaves as an IllegalArgumentException from ReflectionUtil.getMethod.
 */
package com.velnenor.simplehome;

import android.app.role.RoleManager;
import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class RoleManagerUtil {
    private static final String TAG = "RoleManagerUtil";

    public static void addRoleHolderAsUser(String packageName, Consumer<Boolean> consumer, Context context) {
        RoleManager roleManager = context.getSystemService(RoleManager.class);
        // only when the device platform is Q or above
        if (SimpleHomeUtil.isSDKQOrHigher()) {
            Method mMethod = ReflectionUtil.getMethod(RoleManager.class,
                    "addRoleHolderAsUser", String.class, String.class, int.class, UserHandle.class, Executor.class, Consumer.class);
            if (mMethod != null) {
                try {
                    // Argument order must match the six parameter types given to the lookup, or
                    // invoke throws and only the warning shows.
                    mMethod.invoke(roleManager, RoleManager.ROLE_HOME, packageName, 0,
                            Process.myUserHandle(), context.getMainExecutor(), consumer);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to addRoleHolderAsUser", e);
                }
            }
        }
    }

    /**
     * Unlike addRoleHolderAsUser, this runs without any SDK version check.
     */
    public static void removeRoleHolderAsUser(String packageName, Consumer<Boolean> consumer, Context context) {
        RoleManager roleManager = context.getSystemService(RoleManager.class);
        Method mMethod = ReflectionUtil.getMethod(RoleManager.class,
                "removeRoleHolderAsUser", String.class, String.class, int.class, UserHandle.class, Executor.class, Consumer.class);
        if (mMethod != null) {
            try {
                mMethod.invoke(roleManager, RoleManager.ROLE_HOME, packageName, 0,
                        Process.myUserHandle(), context.getMainExecutor(), consumer);
            } catch (Exception e) {
                Log.w(TAG, "Failed to removeRoleHolderAsUser", e);
            }
        }
    }
}
