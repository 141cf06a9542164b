package com.velnenor.simplehome.home.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.stk.StkManager;

/**
 * Carries information about registered application for home screen.
 */
public class SimpleHomeItem {

    private static final String TAG = "SimpleHome";

    /**
     * A new item starts at kind 0, which matches neither constant until setKind is called.
     */
    public static final int ITEM_KIND_APP = 1;

    public static final int ITEM_KIND_FOLDER = 2;

    // Kind of the HomeItem
    private int mKind = 0;

    // true if the item is registered.
    private boolean mRegistered = false;

    // ComponentName of this item (Package & Class Name).
    private ComponentName mComponentName;

    // LauncherActivityInfo if instance of LauncherActivityInfo is created previously.
    private LauncherActivityInfo mLauncherActivityInfo;

    // UI-Label for this item.
    private String mLabel;

    // Genre of this item.
    private String mGenre;

    // Descriptions of FolderItems in the genre
    private String mFolderItems;

    // Preference key
    private String mPrefKey;

    // Indicates whether User can edit the folder or not.
    private boolean mFolderEditable = false;

    // Id of the item
    private int mId = 0;

    // Uri of the icon image
    private Uri mIconUri = null;

    // Uri of the label text
    private Uri mLabelUri = null;

    // Resource Id of Icon image.
    private int mIconId = 0;

    // Resource Id of Label.
    private int mLabelId = 0;

    // Order information of this item.
    private int mOrder = 0;

    // Position information of this item.
    private int mPosition = -1;

    // Support badge number or not.
    private boolean mSupportBadgeNum = false;

    // Badge number
    private int mBadgedCount = 0;

    private long mProfileId = 0;

    /**
     * Return the badge num.
     */
    public int getBadgeNum() {
        return mBadgedCount;
    }

    public void setBadgeNum(int num) {
        mBadgedCount = num;
    }

    /**
     * Return whether support badge number or not.
     */
    public boolean isSupportBadgeNum() {
        return mSupportBadgeNum;
    }

    public void setSupportBadgeNum(boolean supportBadgeNum) {
        mSupportBadgeNum = supportBadgeNum;
    }

    /**
     * Return kind of the item.
     */
    public int getKind() {
        return mKind;
    }

    public void setKind(int kind) {
        mKind = kind;
    }

    /**
     * Return the component name of the item.
     */
    public ComponentName getComponentName() {
        return mComponentName;
    }

    /**
     * Set the component name of the item.
     */
    public void setComponentName(ComponentName componentName) {
        // Unlike the String overload, this one throws on a null argument because clone is called
        // on it.
        mComponentName = componentName.clone();
    }

    public void setComponentName(String packageName, String className) {
        // A null package clears the component. A null class keeps the package and uses an empty
        // class name.
        if (packageName == null) {
            mComponentName = null;
        } else if (className == null) {
            mComponentName = new ComponentName(packageName, "");
        } else {
            mComponentName = new ComponentName(packageName, className);
        }
    }

    public void setLauncherActivityInfo(LauncherActivityInfo launcherActivityInfo) {
        mLauncherActivityInfo = launcherActivityInfo;
    }

    /**
     * Get the UI-Label of the item.
     */
    public String getLabel() {
        // The label is filled from LauncherActivityInfo on first read and cached. A label set
        // through setLabel wins, and a null label is resolved again on the next read.
        if (null == mLabel && null != mLauncherActivityInfo) {
            mLabel = mLauncherActivityInfo.getLabel().toString();
        }
        return mLabel;
    }

    /**
     * Set the UI-Label of the item.
     */
    public void setLabel(Context context, String label) {
        // If STK setup label name function is enabled,
        // attach the label name to the item
        if (SimpleHomeUtil.isStkUSIMNameDisplayEnabled(context) && null != mComponentName
                && "com.android.stk".equals(mComponentName.getPackageName())) {
            // Get default label from resource and check
            String[] sim1SetupString = context.getResources().getStringArray(
                    R.array.stk_package_name);
            // For the SIM toolkit package, a label that matches a stk_package_name entry is kept
            // as given. Otherwise the toolkit's set-up menu title replaces it.
            String defaultName = null;
            for (String name : sim1SetupString) {
                if (name.equals(label)) {
                    defaultName = name;
                    break;
                }
            }

            if (defaultName == null) {
                defaultName = StkManager.getInstance(context).getSetUpMenuTitle(
                        mComponentName.getPackageName(), mComponentName.getClassName());
            }
            // A null or empty menu title falls through, and the passed label is stored.
            if (!TextUtils.isEmpty(defaultName)) {
                mLabel = defaultName;
                return;
            }
        }
        mLabel = label;
    }

    /**
     * Return true if the item's ComponentName was registered
     */
    public boolean isRegistered() {
        return mRegistered;
    }

    public void setRegistered(boolean isRegistered) {
        mRegistered = isRegistered;
    }

    /**
     * Get the genre of the item.
     */
    public String getGenre() {
        return mGenre;
    }

    /**
     * Set the genre of the item.
     */
    public void setGenre(String genre) {
        mGenre = genre;
    }

    /**
     * Get descriptions of FolderItems in this genre
     */
    public String getFolderItems() {
        return mFolderItems;
    }

    /**
     * Set descriptions of FolderItems.
     */
    public void setFolderItems(String items) {
        mFolderItems = items;
    }

    /**
     * Get preference key of the item.
     */
    public String getPreferenceKey() {
        return mPrefKey;
    }

    /**
     * Set preference key of the item.
     */
    public void setPreferenceKey(String key) {
        mPrefKey = key;
    }

    /**
     * Get flag if User can edit the folder or not.
     */
    public boolean getFolderEditable() {
        return mFolderEditable;
    }

    /**
     * Set flag if User can edit the folder or not.
     */
    public void setFolderEditable(boolean editable) {
        mFolderEditable = editable;
    }

    /**
     * Get the resource id of Icon image of this item.
     */
    public int getIconId() {
        return mIconId;
    }

    /**
     * Set the resource id of Icon image of this item.
     */
    public void setIconId(int iconId) {
        // Check whether the package is dual sim and set sim icon image
        if (null != mComponentName && StkManager.isMultiSimEnabled
                && "com.android.stk".equalsIgnoreCase(mComponentName.getPackageName())) {
            String className = mComponentName.getClassName();
            // Only the first entry of STK_ACTIVITY_LIST counts as SIM1. Any other class in the
            // package gets the SIM2 icon.
            boolean isSim1 = StkManager.STK_ACTIVITY_LIST.get(0).equals(className);

            // Set the icon ID according to whether CU STK name is enabled
            if (StkManager.isEnableCuStkName()) {
                // SIM1: Orange / SIM2: Blue
                if (isSim1) {
                    mIconId = R.drawable.dsds_unicom_sim_organge;
                } else if (!isSim1) {
                    mIconId = R.drawable.dsds_unicom_sim_blue;
                }
            } else {
                // SIM1: 1 / SIM2: 2
                if (isSim1) {
                    mIconId = R.drawable.dsds_row_sim_1;
                } else if (!isSim1) {
                    mIconId = R.drawable.dsds_row_sim_2;
                }
            }
            // Generated resource IDs are positive, so once a SIM icon is picked, the passed iconId
            // is ignored.
            if (mIconId > 0) {
                return;
            }
        }

        mIconId = iconId;
    }

    /**
     * Get Id of this item.
     */
    public int getId() {
        return mId;
    }

    /**
     * Set Id of this item.
     */
    public void setId(int id) {
        this.mId = id;
    }

    /**
     * Get the Uri of Icon image of this item.
     */
    public Uri getIconUri() {
        return mIconUri;
    }

    /**
     * Set the Uri of Icon image of this item.
     */
    public void setIconUri(Uri iconUri) {
        mIconUri = iconUri;
    }

    /**
     * Get the Uri of Label of this item.
     */
    public Uri getLabelUri() {
        return mLabelUri;
    }

    /**
     * Set the Uri of Label of this item.
     */
    public void setLabelUri(Uri labelUri) {
        mLabelUri = labelUri;
    }

    /**
     * Get the order of this item.
     */
    public int getOrder() {
        return mOrder;
    }

    /**
     * Set the order of this item.
     */
    public void setOrder(int order) {
        mOrder = order;
    }

    /**
     * Get the position of this item.
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * Set the position of this item.
     */
    public void setPosition(int position) {
        mPosition = position;
    }

    /**
     * Get the ID of profile of this item.
     */
    public long getProfileId() {
        return mProfileId;
    }

    /**
     * Set the ID of profile of this item.
     */
    public void setProfileId(long profileId) {
        mProfileId = profileId;
    }

    /**
     * Get the label id of this item.
     */
    public int getLabelId() {
        return mLabelId;
    }

    /**
     * Set the label id of this item.
     */
    public void setLabelId(int id) {
        mLabelId = id;
    }

    private static final int INVALID_PAIR_ID = 0;

    /**
     * Utility to parse PairID from String object.
     *
     * @param strPairID
     *            A String object of PairID
     * @return An integer of valid PairID or INVALID_PAIR_ID (=0)
     */
    public static int parsePairID(String strPairID) {
        // Null or empty input returns 0 without logging. Input such as "12a" or " 12" logs an
        // error and also returns 0. A literal "0" gives the same result, so it reads as invalid
        // too.
        int pairID = INVALID_PAIR_ID;
        if ((null == strPairID) || ("".equals(strPairID))) {
            return pairID;
        }
        try {
            pairID = Integer.parseInt(strPairID);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid PairID is set");
        }
        return pairID;
    }

    public void update(Context context) {
        new ApplicationManager().updateLauncherApp(context, this);
    }
}
