package com.velnenor.simplehome.pair.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class to manage shared preferences within the Pair (registration).
 */
public class PairPreferences {
    /**
     * Preferences file name; every instance reads and writes the same private "pair_prefs" store.
     */
    private static final String PREFS_NAME = "pair_prefs";

    private static PairPreferences mInstance;

    private final SharedPreferences mSharedPrefs;

    /**
     * Called to get reference of preference contains.
     *
     * @param context The context
     * @return reference of PairPreferences object.
     */
    public static synchronized PairPreferences getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PairPreferences(context);
        }
        return mInstance;
    }

    private PairPreferences(Context context) {
        mSharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" rather than null when the key has never been stored.
     */
    public String getString(String string) {
        return mSharedPrefs.getString(string, "");
    }

    /**
     * commit() writes synchronously, so the caller blocks until the value is on disk.
     */
    public void setString(String key,String value) {
        mSharedPrefs.edit().putString(key, value).commit();
    }
}
