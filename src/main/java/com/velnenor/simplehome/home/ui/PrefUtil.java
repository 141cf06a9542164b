/*
 * Static helpers that write and read single boolean, int, long, float and String values in the
 * private "common_prefs" SharedPreferences file, logging each key and value at debug level.
 * commitValue writes synchronously and returns commit's success flag, while applyValue queues the
 * write and returns at once. getValue returns the stored value, or the given default when the key
 * is missing. All three families open the same file, so a value written under a key is read back
 * by getValue with the same key and type; no String reader is provided here.
 */
package com.velnenor.simplehome.home.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PrefUtil {
    public static final String PREF_NAME = "common_prefs";
    public static final String TAG = "SimpleHomeSetup: PrefUtil";

    /**
     * commit blocks the calling thread until the write finishes and returns false if it failed, so
     * callers that must know the outcome use this family.
     */
    public static boolean commitValue(Context context, String key, boolean value) {
        Log.d(TAG, ": write boolean " + key + "(" + String.valueOf(value) + ")");
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    /**
     * Same steps as the boolean version, storing an int.
     */
    public static boolean commitValue(Context context, String key, int value) {
        Log.d(TAG, ": write int " + key + "(" + String.valueOf(value) + ")");
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    /**
     * Same steps, storing a long; the Java overload for a long argument is chosen by its type.
     */
    public static boolean commitValue(Context context, String key, long value) {
        Log.d(TAG, ": write long " + key + "(" + String.valueOf(value) + ")");
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    /**
     * Same steps, storing a float.
     */
    public static boolean commitValue(Context context, String key, float value) {
        Log.d(TAG, ": write float " + key + "(" + String.valueOf(value) + ")");
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putFloat(key, value);
        return editor.commit();
    }

    public static boolean commitValue(Context context, String key, String value) {
        // The value is logged as given, so a null value appears in the log as "null".
        Log.d(TAG, ": write string " + key + "(" + value + ")");
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * apply returns before the disk write, but the new value is visible at once to readers of the
     * same file in this process.
     */
    public static void applyValue(Context context, String key, boolean value) {
        Log.d(TAG, ": write boolean " + key + "(" + String.valueOf(value) + ")");
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Queued int write, with the same visibility rule.
     */
    public static void applyValue(Context context, String key, int value) {
        Log.d(TAG, ": write int " + key + "(" + String.valueOf(value) + ")");
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Queued long write, with the same visibility rule.
     */
    public static void applyValue(Context context, String key, long value) {
        Log.d(TAG, ": write long " + key + "(" + String.valueOf(value) + ")");
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Queued float write, with the same visibility rule.
     */
    public static void applyValue(Context context, String key, float value) {
        Log.d(TAG, ": write float " + key + "(" + String.valueOf(value) + ")");
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * Queued string write, with the same visibility rule.
     */
    public static void applyValue(Context context, String key, String value) {
        Log.d(TAG, ": write string " + key + "(" + value + ")");
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns def when the key is absent; a value of another type under the key makes getBoolean
     * throw ClassCastException.
     */
    public static boolean getValue(Context context, String key, boolean def) {
        final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean value = pref.getBoolean(key, def);
        Log.d(TAG, ": read boolean " + key + "(" + String.valueOf(value) + ")");
        return value;
    }

    /**
     * Reads an int with def as the fallback, following the same rules as the boolean reader.
     */
    public static int getValue(Context context, String key, int def) {
        final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int value = pref.getInt(key, def);
        Log.d(TAG, ": read int " + key + "(" + String.valueOf(value) + ")");
        return value;
    }

    /**
     * Reads a long with def as the fallback, following the same rules.
     */
    public static long getValue(Context context, String key, long def) {
        final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long value = pref.getLong(key, def);
        Log.d(TAG, ": read long " + key + "(" + String.valueOf(value) + ")");
        return value;
    }

    /**
     * Reads a float with def as the fallback, following the same rules.
     */
    public static float getValue(Context context, String key, float def) {
        final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        float value = pref.getFloat(key, def);
        Log.d(TAG, ": read float " + key + "(" + String.valueOf(value) + ")");
        return value;
    }
}
