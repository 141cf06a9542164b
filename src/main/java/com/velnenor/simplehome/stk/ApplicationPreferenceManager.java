package com.velnenor.simplehome.stk;

import android.content.Context;
import android.util.Log;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.setting.preferences.SettingPreferences;

/**
 * This class stores and reads persistent stk settings through
 * {@link SettingPreferences}.
 */
public class ApplicationPreferenceManager {

    /**
     * Used for logging.
     */
    private static final String TAG = "SimpleHome";

    /**
     * The key for stk set up menu title.
     */
    private static final String STK_PREFERENCE_SET_UP_MENU_TITLE = "stk_preference_set_up_menu_title";

    /**
     * {@link Context} used to get shared preferences.
     */
    private Context mContext;

    /**
     * Stored data about whether the stk set up menu feature is enabled.
     */
    private boolean mIsStkUSIMNameDisplayEnabled;

    /**
     * Stored stk set up menu titles.
     */
    private String[] mSetUpMenuTitles;

    /**
     * Variable that represents if the initialization has been done.
     */
    private boolean mInitialized;

    /**
     * Creates a new Application Preference Manager that can be used to read and
     * store persistent Setting values to this applications preferences file.
     * Use the read and store method to manipulate the settings.
     *
     * @param context the context to use.
     */
    public ApplicationPreferenceManager(Context context) {
        // The array length is MAX_NUMBER_OF_SIM_SLOTS, and every index check below uses that same
        // bound, so the array size and the checks must change together.
        mSetUpMenuTitles = new String[StkManager.MAX_NUMBER_OF_SIM_SLOTS];
        mInitialized = false;
        mContext = context;
        // The enabled flag comes from a resource, not from the preferences. It is valid before
        // read() runs, and store() never persists it.
        mIsStkUSIMNameDisplayEnabled = context.getResources().getBoolean(
                R.bool.stk_usim_name_display_enabled);
    }

    /**
     * Reads the stored settings and stores these settings in their
     * representing fields. Before this method is called the titles are null.
     */
    public void read() {
        SettingPreferences prefs = SettingPreferences.getInstance(mContext);
        for (int i = 0; i < StkManager.MAX_NUMBER_OF_SIM_SLOTS; i++) {
            // The key is the base key with the slot index appended, e.g. slot 1 uses
            // "stk_preference_set_up_menu_title1". Changing this format orphans titles that are
            // already stored.
            String keyDataStoreKey = STK_PREFERENCE_SET_UP_MENU_TITLE + i;
            // A slot with no stored title reads back as null, and that null replaces any title set
            // in memory before read().
            String setUpMenuTitle = prefs.getString(keyDataStoreKey, null);
            mSetUpMenuTitles[i] = setUpMenuTitle;
        }
        // Only the debug log in isStkEnabled checks this flag. Titles are returned whether or not
        // read() has run.
        mInitialized = true;
    }

    /**
     * Stores values in this class to the persistent preferences. After this
     * method has been called the values can be read back with {@link #read()}.
     */
    public void store() {
        SettingPreferences prefs = SettingPreferences.getInstance(mContext);
        for (int i = 0; i < StkManager.MAX_NUMBER_OF_SIM_SLOTS; i++) {
            String keyDataStoreKey = STK_PREFERENCE_SET_UP_MENU_TITLE + i;
            // Every slot is written on each call, so storing after setting one slot also rewrites
            // the other slots with their in-memory values.
            prefs.setString(keyDataStoreKey, mSetUpMenuTitles[i]);
        }
    }

    /**
     * Gets data about whether the stk set up menu feature is enabled. A debug
     * message is logged if {@link ApplicationPreferenceManager#read()} has not
     * been called yet.
     *
     * @return the data about whether the stk set up menu feature is enabled.
     */
    public boolean isStkEnabled() {
        if (!mInitialized) {
            Log.d(TAG, "Asking for data but haven't read preferences");
        }
        return mIsStkUSIMNameDisplayEnabled;
    }

    /**
     * Gets the stk set up menu title. This method needs that
     * {@link ApplicationPreferenceManager#read()} has been called before it can
     * return valid data.
     *
     * @param simSlotIndex the slot index representing the sim card.
     * @return the stk set up menu title. Null if no title is set.
     */
    public String getStkSetupMenuTitle(int simSlotIndex) {
        // An out-of-range index returns null, the same result as an unset title, instead of
        // throwing.
        if (simSlotIndex >= 0 && simSlotIndex < StkManager.MAX_NUMBER_OF_SIM_SLOTS) {
            return mSetUpMenuTitles[simSlotIndex];
        } else {
            return null;
        }
    }

    /**
     * Sets the stk set up menu title. If the title should be stored persistent
     * the store method should be called.
     *
     * @param title        the stk set up menu title.
     * @param simSlotIndex the slot index representing the sim card.
     */
    public void setStkSetupMenuTitle(String title, int simSlotIndex) {
        // An out-of-range index is ignored without any error.
        if (simSlotIndex >= 0 && simSlotIndex < StkManager.MAX_NUMBER_OF_SIM_SLOTS) {
            mSetUpMenuTitles[simSlotIndex] = title;
        }
    }
}
