package com.velnenor.gagtmhelper;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class SystemPropertiesProxy {

    /**
     * Call to get system property.
     *
     * @param context Context when called.
     * @param key Property to get.
     * @return The Property value, or an empty string if it cannot be read.
     */
    public static String get(final Context context, final String key)
            throws IllegalArgumentException {
        String ret = "";

        try {
            ClassLoader classLoader = context.getClassLoader();
            // Looked up by name at run time, so a missing class or method falls through to the
            // empty-string result instead of failing to link.
            Class<?> systemProperties = classLoader.loadClass("android.os.SystemProperties");

            // Parameters Types
            Class<?>[] paramTypes = {String.class};

            // Parameters
            Object[] params = new Object[]{key};

            Method get = systemProperties.getMethod("get", paramTypes);

            // SystemProperties.get is static, so invoke ignores the receiver argument passed here.
            ret = (String) get.invoke(systemProperties, params);
        } catch (NoSuchMethodException e) {
            ret = "";
        } catch (IllegalAccessException e) {
            ret = "";
        } catch (InvocationTargetException e) {
            ret = "";
        } catch (ClassNotFoundException e) {
            ret = "";
        }
        return ret;
    }

    //no instance but static only
    private SystemPropertiesProxy() {
        /* Suppresses default constructor, ensuring non-instantiability. */
    }
}
