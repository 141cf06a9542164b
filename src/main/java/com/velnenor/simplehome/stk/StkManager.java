package com.velnenor.simplehome.stk;

import android.content.Context;
import android.util.Log;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeUtil;

import java.util.Arrays;
import java.util.List;

/**
 * This is a manager class for different Sim Card Toolkit configurations. This
 * class helps storing the
 * <ul>
 * <li>SET UP MENU TITLE</li>
 * </ul>
 * The storing methods will store into memory and then into the preferences.
 * The loading methods will first load the preferences (only if this is called
 * for the first time) and after that just return the value stored in memory.
 */
public class StkManager {
    /**
     * Intent extra key for the stk SET UP MENU TITLE.
     */
    public static final String EXTRA_SET_UP_MENU_TITLE = "alpha_identifier";

    /**
     * Key to the extra retrieved which contains the SIM slot index.
     */
    public static final String EXTRA_SIM_SLOT_ID = "SLOT_ID";

    /**
     * Package name of stk app.
     */
    public static final String STK_PACKAGE = "com.android.stk";

    /**
     * The first sim slot index.
     */
    public static final int FIRST_SIM_SLOT_INDEX = 0;

    /**
     * The second sim slot index.
     */
    public static final int SECOND_SIM_SLOT_INDEX = 1;

    /**
     * The maximum number of SIM slots.
     */
    public static final int MAX_NUMBER_OF_SIM_SLOTS = 2;

    /**
     * Class name of the main stk activity.
     */
    private static final String STK_ACTIVITY = "com.android.stk.StkMain";

    /**
     * Launcher activities of the stk app, one per SIM slot.
     */
    private static final String STK_ACTIVITIES[] = {
            "com.android.stk.StkLauncherActivity",
            "com.android.stk.StkLauncherActivity2",
    };

    /**
     * List representation of STK_ACTIVITIES array.
     */
    public static final List<String> STK_ACTIVITY_LIST = Arrays.asList(STK_ACTIVITIES);

    /**
     * Flag indicating if multi sim is enabled
     */
    public static final boolean isMultiSimEnabled = SimpleHomeUtil.isMultiSimEnabled();

    /**
     * Flag indicating if CU stk name is enabled
     */
    private static boolean sEnableCuStkName = false;

    /**
     * Application preferences used to store, read stk data.
     */
    private ApplicationPreferenceManager mPrefManager;

    /**
     * The singleton instance of the stk manager.
     */
    private static StkManager sInstance;

    /**
     * Used to identify LogCat logs.
     */
    private static final String TAG = "StkManager";

    /**
     * Lock used for change state.
     */
    private Object mStateLock = new Object();

    /**
     * The current state of the stk manager.
     */
    private State mState = State.UNINITIALIZED;

    /**
     * Creates a new stk manager.
     *
     * @param context the context to create this manager.
     */
    private StkManager(Context context) {
        // The manager is built once per process, so this preference manager and the first caller's
        // context are kept for its lifetime.
        mPrefManager = new ApplicationPreferenceManager(context);
        // This static flag is set only here, so isEnableCuStkName returns false until getInstance
        // has been called once.
        sEnableCuStkName = context.getResources().getBoolean(R.bool.enable_cu_stk_name);
    }

    /**
     * Gets the singleton instance of the StkManager.
     *
     * @param ctx the context of the calling app.
     * @return the singleton instance of the StkManager.
     */
    public static synchronized StkManager getInstance(Context ctx) {
        if (sInstance == null) {
            // Only the first caller's context is used. Contexts passed on later calls are ignored.
            sInstance = new StkManager(ctx);
        }
        return sInstance;
    }

    /**
     * Stores the SIM card stk set up menu title in the preferences for later use.
     * If this method is called multiple times the latest title that was set will be stored.
     *
     * @param setUpMenuTitle the set up menu title to store.
     * @param simSlotIndex   the SIM slot index.
     */
    public void storeSetUpMenuTitle(String setUpMenuTitle, int simSlotIndex) {
        Log.i(TAG, "storeSetUpMenuTitle=" + setUpMenuTitle + " slot=" + simSlotIndex);
        // Loading first keeps the other slot's stored title. Otherwise store() would write that
        // slot's unloaded null over it.
        loadPreferences();
        // Setting and storing under one lock keeps concurrent stores from interleaving, and
        // readers cannot see a title between these two steps.
        synchronized (mPrefManager) {
            mPrefManager.setStkSetupMenuTitle(setUpMenuTitle, simSlotIndex);
            mPrefManager.store();
        }
    }

    /**
     * Gets the last stored SIM card set up menu title. The execution time will depend on whether
     * this method is called for the first time or not. If it's called for the first time it will
     * first load the preferences and after that it will return the stored value.
     * This method is also activity class name aware and depending on the activity it returns
     * SET UP MENU TITLE title corresponding to the slot it belongs to.
     *
     * @param packageName the activity package name
     * @param className the activity class name
     * @return the stk set up menu title, or null if there is none.
     */
    public String getSetUpMenuTitle(String packageName, String className) {
        if (STK_PACKAGE.equals(packageName)) {
            int simSlotIndex = -1;

            // The plain StkMain activity maps to the first slot only when multi-SIM is off. With
            // multi-SIM on, it gets no title.
            if (STK_ACTIVITY.equals(className) && !isMultiSimEnabled) {
                simSlotIndex = FIRST_SIM_SLOT_INDEX;
            } else if (STK_ACTIVITY_LIST.get(FIRST_SIM_SLOT_INDEX).equals(className)) {
                simSlotIndex = FIRST_SIM_SLOT_INDEX;
            } else if (STK_ACTIVITY_LIST.get(SECOND_SIM_SLOT_INDEX).equals(className)) {
                simSlotIndex = SECOND_SIM_SLOT_INDEX;
            }

            // -1 means the class name matched no known activity, so the result is null.
            if (simSlotIndex != -1) {
                return getSetUpMenuTitle(simSlotIndex);
            }
        }

        return null;
    }

    /**
     * Check if the CU STK name is enabled.
     *
     * @return {@code true} if enable_cu_stk_name is true.
     * {@code false} if enable_cu_stk_name is false (default).
     */
    public static boolean isEnableCuStkName() {
        // This returns false until the first instance has been created.
        return sEnableCuStkName;
    }

    /**
     * Gets the stored SIM card stk set up menu title.
     *
     * @param simSlotIndex the SIM slot index.
     * @return the stk set up menu title, or null if the feature is disabled or no title is set.
     */
    private String getSetUpMenuTitle(int simSlotIndex) {
        loadPreferences();
        // When the resource flag is off, stored titles are hidden and null is returned.
        if (isStkSetUpMenuEnabled()) {
            synchronized (mPrefManager) {
                return mPrefManager.getStkSetupMenuTitle(simSlotIndex);
            }
        }
        return null;
    }

    /**
     * Loads application preferences if they have not been loaded before.
     */
    private void loadPreferences() {
        // mStateLock is held across the read so two first callers do not both read. The lock order
        // is mStateLock, then mPrefManager. Nothing here takes them in reverse, and that order
        // must be kept to avoid deadlock.
        synchronized (mStateLock) {
            if (!isInitialized()) {
                synchronized (mPrefManager) {
                    mPrefManager.read();
                }
                // The state is set only after read() completes, so isInitialized never reports
                // true before the titles are in memory.
                mState = State.INITIALIZED;
            }
        }
    }

    /**
     * Gets if this manager has been initialized.
     *
     * @return if this manager has been initialized.
     */
    private boolean isInitialized() {
        // This lock is reentrant, so taking it again inside loadPreferences, which already holds
        // it, is allowed.
        synchronized (mStateLock) {
            return mState == State.INITIALIZED;
        }
    }

    /**
     * Gets if the stk set up menu feature has been enabled.
     *
     * @return if the stk set up menu feature has been enabled.
     */
    private boolean isStkSetUpMenuEnabled() {
        synchronized (mPrefManager) {
            return mPrefManager.isStkEnabled();
        }
    }

    /**
     * Enum that represents the different states this manager can have.
     */
    private enum State {
        UNINITIALIZED,
        INITIALIZED
    }
}
