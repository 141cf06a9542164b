package com.velnenor.simplehome;

import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The reflection utility class.
 */
public class ReflectionUtil {

    /** The logging tag. */
    private static final String TAG = "SimpleHome";

    /** The method name for getLine1Number */
    private static final String METHOD_GETLINE1NUMBER = "getLine1Number";

    /** The method name for getRingerModeInternal */
    private static final String METHOD_GET_RINGER_MODE_INTERNAL = "getRingerModeInternal";

    /** The method name for setRingerModeInternal */
    private static final String METHOD_SET_RINGER_MODE_INTERNAL = "setRingerModeInternal";

    /**
     * Reads a field declared on clazz itself, including private ones, but not inherited ones. Pass
     * null as object for a static field. Lookup and access failures are rethrown as
     * IllegalArgumentException.
     */
    public static Object getField(Class<?> clazz, String name, Object object) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Finds only methods declared on clazz itself. parameterTypes must match exactly, for example
     * Integer.TYPE for an int parameter. Never returns null, because failures are logged and
     * rethrown as IllegalArgumentException.
     */
    public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            Method method = clazz.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Could not find the method: " + name);
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (SecurityException e) {
            Log.e(TAG, "No permission to access to the method: " + name);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Exceptions thrown by the target arrive wrapped in InvocationTargetException and are rethrown
     * as IllegalArgumentException, so callers need to catch only that type.
     */
    public static Object invokeMethod(Method method, Object object, Object... parameters) {
        try {
            return method.invoke(object, parameters);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, "Invoke method error " + e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Call the getRingerModeInternal method of AudioManager.
     *
     * @param am The AudioManager to use.
     * @return The ringer mode
     */
    public static int getRingerModeInternal(AudioManager am) {
        int mode;
        try {
            mode = (Integer) ReflectionUtil.invokeMethod(
                    ReflectionUtil.getMethod(AudioManager.class,
                            METHOD_GET_RINGER_MODE_INTERNAL), am);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Falls back to normal ringer mode when the hidden method is absent or fails, so
            // callers get a usable mode instead of an exception.
            mode = AudioManager.RINGER_MODE_NORMAL;
        }
        return mode;
    }

    /**
     * Call the setRingerModeInternal method of AudioManager.
     *
     * @param am The AudioManager to use.
     * @param mode The ringer mode
     */
    public static void setRingerModeInternal(AudioManager am, int mode) {
        try {
            ReflectionUtil.invokeMethod(
                    ReflectionUtil.getMethod(AudioManager.class,
                            METHOD_SET_RINGER_MODE_INTERNAL,
                            Integer.TYPE), am, mode);
        } catch (IllegalArgumentException e) {
            // A failure is only printed; the caller gets no signal that the mode was not set.
            e.printStackTrace();
        }
    }

    /**
     * Call the getLine1Number method of TelephonyManager.
     *
     * @param tm The telephony manager
     * @param subscription The subscription to get for
     * @return The phone number
     */
    public static String getLine1Number(TelephonyManager tm, int subscription) {
        String number;
        try {
            number = (String) ReflectionUtil.invokeMethod(
                    ReflectionUtil.getMethod(TelephonyManager.class,
                            METHOD_GETLINE1NUMBER, Integer.TYPE), tm, subscription);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Returns an empty string rather than throwing when the lookup or call fails.
            number = "";
        }
        return number;
    }

}
