package com.velnenor.simplehome.setting.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class to manage shared preferences of the application settings.
 */
public class SettingPreferences {
    /**
     * Preferences file name; every instance reads and writes the same private "setting_prefs" store.
     */
    private static final String PREFS_NAME = "setting_prefs";

    private static SettingPreferences mInstance;

    private final SharedPreferences mSharedPrefs;

    /**
     * Called to get reference of preference contains.
     *
     * @param context The context
     * @return reference of SettingPreferences object.
     */
    public static synchronized SettingPreferences getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SettingPreferences(context);
        }
        return mInstance;
    }

    private SettingPreferences(Context context) {
        mSharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the String stored for the key, or defValue when the key has never been stored.
     *
     * @param key the preference key
     * @param defValue the value returned when the key is absent
     * @return the stored value or defValue
     */
    public String getString(String key, String defValue) {
        return mSharedPrefs.getString(key, defValue);
    }

    /**
     * Stores a String; commit() writes synchronously.
     *
     * @param key the preference key
     * @param value the value to store
     */
    public void setString(String key, String value) {
        mSharedPrefs.edit().putString(key, value).commit();
    }

    /**
     * Returns the boolean stored for the key, or defValue when the key has never been stored.
     *
     * @param key the preference key
     * @param defValue the value returned when the key is absent
     * @return the stored value or defValue
     */
    public boolean getBoolean(String key, boolean defValue) {
        return mSharedPrefs.getBoolean(key, defValue);
    }

    /**
     * Stores a boolean; commit() writes synchronously.
     *
     * @param key the preference key
     * @param value the value to store
     */
    public void setBoolean(String key, boolean value) {
        mSharedPrefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Returns the int stored for the key, or defValue when the key has never been stored.
     *
     * @param key the preference key
     * @param defValue the value returned when the key is absent
     * @return the stored value or defValue
     */
    public int getInt(String key, int defValue) {
        return mSharedPrefs.getInt(key, defValue);
    }
}
