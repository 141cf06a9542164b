package com.velnenor.simplehome.home.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.cache.DrawableCache;
import com.velnenor.simplehome.home.receiver.SimStateReceiver;
import com.velnenor.simplehome.home.ui.FolderItemParcelable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ApplicationManager class
 * This class is for putting the functions of application together.
 */
public class ApplicationManager {
    private static final String TAG = "SimpleHome";
    private static final String IDENTIFIER_DEFTYPE_STRING = "string";
    private static final String SETTINGS_APP_NAME =
            "com.velnenor.simplehome.setting.ui.SimpleSettingsActivity";

    /** SortType Application name ascending */
    public static final int SORT_TYPE_ABC_ASC = 1;
    /** SortType Application name descending */
    public static final int SORT_TYPE_ABC_DESC = 2;
    /** SortType Recorded date ascending */
    public static final int SORT_TYPE_RECORDED_ASC = 3;
    /** SortType Recorded date descending */
    public static final int SORT_TYPE_RECORDED_DESC = 4;
    /** SortType Past arrangement rearrangement ascending */
    public static final int SORT_TYPE_ORDER_ASC = 5;
    /** SortType Past arrangement rearrangement descending */
    public static final int SORT_TYPE_ORDER_DESC = 6;

    /**
     * One comparator per sort type, reused by every sort() call.
     */
    private static AppMapListComparator sSortTypeAbcAsc = new AppMapListComparator();
    private static AppMapListComparator sSortTypeAbcDesc
            = new AppMapListComparator(AppMapListComparator.DESC);
    private static AppMapListComparator sSortTypeRecordAsc = new AppMapListComparator
            (AppMapListComparator.SORT_TYPE_RECORDED, AppMapListComparator.ASC);
    private static AppMapListComparator sSortTypeRecordDesc = new AppMapListComparator
            (AppMapListComparator.SORT_TYPE_RECORDED, AppMapListComparator.DESC);
    private static AppMapListComparator sSortTypeOrderAsc = new AppMapListComparator
            (AppMapListComparator.SORT_TYPE_ORDER, AppMapListComparator.ASC);
    private static AppMapListComparator sSortTypeOrderDesc = new AppMapListComparator
            (AppMapListComparator.SORT_TYPE_ORDER, AppMapListComparator.DESC);

    /**
     * Serial number of the current user, read by compare() to break ties. It stays -1 until sort()
     * runs.
     */
    private static long sDefaultUserProfileId = -1;

    private volatile ArrayList<SimpleHomeItem> mLauncherAppInfoList = null;

     /**
      * Sort applications for Folder list.
      * @param context the context
      * @param folderItems application list in folder
      * @param sortType sorting type :
      * {@link ApplicationManager#SORT_TYPE_ABC_ASC ApplicationManager#SORT_TYPE_ABC_ASC},
      * {@link ApplicationManager#SORT_TYPE_ABC_DESC ApplicationManager#SORT_TYPE_ABC_DESC},
      * {@link ApplicationManager#SORT_TYPE_ORDER_ASC ApplicationManager#SORT_TYPE_ORDER_ASC},
      * {@link ApplicationManager#SORT_TYPE_ORDER_DESC ApplicationManager#SORT_TYPE_ORDER_DESC}.
      * @return sorted app list
      */
    public static ArrayList<SimpleHomeItem> sort(Context context,
            ArrayList<SimpleHomeItem> folderItems, int sortType) {
        // A null list is returned as is, without sorting.
        if (folderItems == null) {
            return folderItems;
        }
        UserManager um = SimpleHomeUtil.getUserManager(context);
        // This must be refreshed before sorting because compare() reads it for ties.
        sDefaultUserProfileId = um.getSerialNumberForUser(Process.myUserHandle());

        switch (sortType) {
            case SORT_TYPE_ABC_DESC:
                Collections.sort(folderItems, sSortTypeAbcDesc);
                break;

            case SORT_TYPE_RECORDED_ASC:
                Collections.sort(folderItems, sSortTypeRecordAsc);
                break;

            case SORT_TYPE_RECORDED_DESC:
                Collections.sort(folderItems, sSortTypeRecordDesc);
                break;

            case SORT_TYPE_ORDER_ASC:
                Collections.sort(folderItems, sSortTypeOrderAsc);
                break;

            case SORT_TYPE_ORDER_DESC:
                Collections.sort(folderItems, sSortTypeOrderDesc);
                break;

            case SORT_TYPE_ABC_ASC:
            // Any unknown sort type falls back to name ascending.
            default:
                Collections.sort(folderItems, sSortTypeAbcAsc);
                break;
            }

        return folderItems;
    }

    /**
     * Comparator for the applications.
     */
    private static class AppMapListComparator implements Comparator<SimpleHomeItem> {

        /** Comparator sorting type name */
        public static final int SORT_TYPE_ABC = 1;
        /** Comparator sorting type date */
        public static final int SORT_TYPE_RECORDED = 2;
        /** Comparator sorting type order */
        public static final int SORT_TYPE_ORDER = 3;
        /** ascending order. */
        public static final int ASC = 1;
        /** descending order. */
        public static final int DESC = -1;

        private Collator mCollator = Collator.getInstance();
        private int mOrder = ASC;
        private int mSortType = SORT_TYPE_ABC;

        /**
         * AppMapListComparator.
         */
        public AppMapListComparator() {
            //do nothing. use default sort order.
        }

        /**
         * AppMapListComparator.
         * @param order for sorting.
         */
        public AppMapListComparator(int order) {
            mOrder = order;
        }

        /**
         * AppMapListComparator.
         * @param sortType for sorting.
         * @param order for sorting.
         */
        public AppMapListComparator(int sortType, int order) {
            mOrder = order;
            mSortType = sortType;
        }

        @Override
        public int compare(SimpleHomeItem lhs, SimpleHomeItem rhs) {
            // A positive value means lhs goes first, because the sign is flipped at the end; that
            // is why labels are compared as (rhs, lhs). Example, ascending: lhs "Apple" and rhs
            // "Camera" give a positive collator result, so compare returns -1 and "Apple" sorts
            // first.
            long comparetor = 0;

            switch (mSortType) {
                case SORT_TYPE_RECORDED:

                    // Registered items come first when ascending and last when descending. Two
                    // items with the same status are ordered by label.
                    if (lhs.isRegistered()) {
                        if (rhs.isRegistered()) {
                            comparetor = mCollator.compare(rhs.getLabel(), lhs.getLabel()) * mOrder;
                        } else {
                            comparetor = mOrder * ASC;
                        }
                    } else {
                        if (rhs.isRegistered()) {
                            comparetor = mOrder * DESC;
                        } else {
                            comparetor = mCollator.compare(rhs.getLabel(), lhs.getLabel()) * mOrder;
                        }
                    }

                    break;

                case SORT_TYPE_ORDER:

                    // Smaller order values go first when ascending.
                    if (lhs.getOrder() == rhs.getOrder()) {
                        comparetor = 0;
                    } else if (lhs.getOrder() < rhs.getOrder()) {
                        comparetor = mOrder * ASC;
                    } else {
                        comparetor = mOrder * DESC;
                    }

                    break;

               default:

                    comparetor = mCollator.compare(rhs.getLabel(), lhs.getLabel()) * mOrder;

                    break;
            }

            // The tie-break ignores mOrder, so it works the same in both directions.
            if (comparetor == 0) {
                //Items of the default user profile come first if equal.
                boolean lhsDefault = lhs.getProfileId() == sDefaultUserProfileId;
                if (lhsDefault != (rhs.getProfileId() == sDefaultUserProfileId)) {
                    return lhsDefault ? -1 : 1;
                } else {
                    return 0;
                }
            } else if (comparetor < 0) {
                // A negative value means rhs goes first.
                return 1;
            } else {
                return -1;
            }
        }

    }

    /**
     * Returned app usability flag.
     * This call will return {@code true} if the app is enabled and, in safe mode,
     * is a system application.
     * @param context the Context
     * @param packageName Package name. To check against.
     * @return {@code true} yes, {@code false} no.
     * @throws IllegalArgumentException
     *             if the enabled setting of the package can not be read.
     */
    public static boolean isAppAvailable(Context context, String packageName)
            throws IllegalArgumentException {

        PackageManager packageManager = context.getPackageManager();
        // In safe mode only system apps, including updated ones, count as available. Outside safe
        // mode only the enabled state matters.
        return getAppEnabled(context, packageName)
                && !(packageManager.isSafeMode() &&
                        !isSystemApplication(packageManager, packageName));
    }

    /**
     * Returned application's state of data from the state.
     * @param context the Context
     * @param packageName Package name. To check against.
     * @return {@code true} if no specify, {@code false} Explicitly specify disabled.
     * @throws IllegalArgumentException
     *             if the enabled setting of the package can not be read.
     */
    public static boolean getAppEnabled(Context context, String packageName)
            throws IllegalArgumentException {

        PackageManager manager = context.getPackageManager();
        int res = manager.getApplicationEnabledSetting(packageName);
        boolean isEnabled = true;

        // Only the two explicit disabled states give false. Every other state, including
        // disabled-until-used, counts as enabled.
        switch (res) {
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                isEnabled = false;
                break;

            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
            default:
                isEnabled = true;
                break;
        }
        return isEnabled;
    }

    /**
     * Platform Whether application check.
     * @param manager PackageManager
     * @param packageName Searching package name
     * @return is the true system application {@code true} if.
     */
    private static boolean isSystemApplication(PackageManager manager, String packageName) {

        try {
            ApplicationInfo appInfo = manager.getApplicationInfo(packageName, 0);
            // An updated system app carries FLAG_UPDATED_SYSTEM_APP and is also counted as a
            // system app.
            if ((appInfo.flags & (ApplicationInfo.FLAG_SYSTEM
                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                return true;
            }
        } catch (NameNotFoundException e) {
            // An unknown package is treated as not a system app.
            Log.w(TAG, "NameNotFoundException occur when check system application.", e);
        }
        return false;
    }

    /**
     * Returns the application list.
     * Applications of all user profiles are stored in ArrayList with their labels.
     * @param context the Context
     * @return The list of the application data
     */
    public ArrayList<SimpleHomeItem> createLauncherAppList(Context context) {
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        UserManager um = SimpleHomeUtil.getUserManager(context);
        List<UserHandle> profiles = um.getUserProfiles();
        // The scan fills a new list that replaces the cached one only when it is complete, so
        // getLauncherAppList() never sees a partial scan. The field is volatile, so other threads
        // see the new reference.
        ArrayList<SimpleHomeItem> launcherAppInfoList = new ArrayList<SimpleHomeItem>();
        for (UserHandle profile : profiles) {
            // A null package lists the launcher activities of every package in this profile.
            for (LauncherActivityInfo info : launcherApps.getActivityList(null, profile)) {
                SimpleHomeItem item = new SimpleHomeItem();
                item.setComponentName(info.getComponentName());
                item.setIconId(0);
                item.setKind(SimpleHomeItem.ITEM_KIND_APP);
                item.setLabel(context, info.getLabel().toString());
                // Profiles are stored by serial number, which getUserForSerialNumber() resolves
                // back to a user.
                item.setProfileId(um.getSerialNumberForUser(profile));
                launcherAppInfoList.add(item);
            }
        }
        mLauncherAppInfoList = launcherAppInfoList;
        return launcherAppInfoList;
    }

    /**
     * Returns the application list.
     * There is only ComponentName and profile Id data.
     */
    public ArrayList<SimpleHomeItem> createLauncherAppListExceptLabel(Context context) {
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        UserManager um = SimpleHomeUtil.getUserManager(context);
        List<UserHandle> profiles = um.getUserProfiles();
        // This builds a separate list and leaves the cached list untouched.
        ArrayList<SimpleHomeItem> items = new ArrayList<SimpleHomeItem>();
        for (UserHandle profile : profiles) {
            for (LauncherActivityInfo info : launcherApps.getActivityList(null, profile)) {
                SimpleHomeItem item = new SimpleHomeItem();
                item.setComponentName(info.getComponentName());
                item.setIconId(0);
                item.setKind(SimpleHomeItem.ITEM_KIND_APP);
                item.setProfileId(um.getSerialNumberForUser(profile));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Returns the application list.
     * The list is created on first access.
     * @param context the Context
     * @return The list for which the application data in the createLauncherAppList()
     */
    public ArrayList<SimpleHomeItem> getLauncherAppList(Context context) {
        // Only the first call scans. Later calls return the same list until
        // createLauncherAppList() runs again.
        if (mLauncherAppInfoList == null) {
            createLauncherAppList(context);
        }
        return mLauncherAppInfoList;
    }

    /**
     * Return the icon that is linked to the ComponentName.
     * @param context the Context
     * @param cn ComponentName of application
     * @param profileId serial number of application
     * @return Drawable icon
     */
    public static Drawable getLauncherAppIcon(Context context, ComponentName cn, long profileId) {
        Context appContext = context.getApplicationContext();
        DrawableCache cache = DrawableCache.getInstance();
        // The key is the flattened component followed directly by the profile serial; for example,
        // "com.example/.Main" and 10 give "com.example/.Main10".
        Drawable icon = cache.getDrawable(cn.flattenToString() + profileId);
        if (icon != null) {
            return icon;
        }
        UserManager um = SimpleHomeUtil.getUserManager(context.getApplicationContext());
        UserHandle user = um.getUserForSerialNumber(profileId);
        LauncherApps launcherApps = (LauncherApps) appContext
                .getSystemService(Context.LAUNCHER_APPS_SERVICE);

        // An unknown serial gives no user, so null is returned and nothing is cached.
        if (user != null) {
            // The current user's icons come from PackageManager. Other profiles get the badged
            // icon from LauncherApps.
            if (user.equals(Process.myUserHandle())) {
                icon = getLauncherAppNormalIcon(context, cn);
            } else {
                Resources res = context.getResources();
                int density = res.getDisplayMetrics().densityDpi;
                // When higher-dpi icons are enabled, the badged icon is requested at the enlarged
                // density.
                if (res.getBoolean(R.bool.use_higher_dpi_icons)) {
                    density = getLargeIconDensity(density);
                }

                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(cn);
                LauncherActivityInfo launcherAcitvityInfo
                        = launcherApps.resolveActivity(
                                intent, user);
                // This is null when the component is not a launcher activity in that profile, and
                // the icon then stays null.
                if (launcherAcitvityInfo != null) {
                    icon = launcherAcitvityInfo
                            .getBadgedIcon(density);
                }
            }
        }
        // Null icons are never cached, so a failed lookup is retried on the next call.
        if (icon != null && isSetIconToCache(cn)) {
            cache.addDrawable(cn.flattenToString() + profileId, icon);
        }

        return icon;
    }

    /**
     * Icons of one specific activity class are cached only under the SIM state condition below.
     * Every other component is always cacheable.
     */
    private static boolean isSetIconToCache(ComponentName cn) {
        if (cn.getClassName().equals("com.lookout.ui.LoadDispatch")) {
            return (SimStateReceiver.SIM_STATE_READY
                    && SimStateReceiver.SIM_OPERATOR.equals("44050"))
                    || SimStateReceiver.SIM_STATE_ABSENT;
    }

        return true;
    }

    /**
     * Returns an activity icon for the specified component.
     * @param ctx application context
     * @param cn ComponentName of an application.
     * @return Drawable icon
     */
    public static Drawable getLauncherAppNormalIcon(Context ctx, ComponentName cn) {
        PackageManager pkgManager = ctx.getPackageManager();
        Context appContext = ctx.getApplicationContext();
        boolean useLargerIcon = ctx.getResources().getBoolean(R.bool.use_higher_dpi_icons);

        Drawable iconDrawable = null;
        // This first tries the app's own resources at an enlarged density. Any failure falls
        // through to the standard lookups below.
        if (useLargerIcon) {
            try {
                ActivityInfo aInfo = pkgManager.getActivityInfo(cn, 0);
                if (aInfo != null)  {
                    int iconReference = aInfo.getIconResource();
                    Resources appResources = null;
                    // A value of 0 or less means the activity declares no icon of its own, so the
                    // application's icon and resources are used instead.
                    if (iconReference <=  0) {
                        // No actual activity icon available.
                        appResources = pkgManager.getResourcesForApplication(cn.getPackageName());
                        iconReference = pkgManager.getApplicationInfo(
                                cn.getPackageName(), 0).icon;
                    } else {
                        appResources = pkgManager.getResourcesForActivity(cn);
                    }
                    try {
                        iconDrawable = appResources.getDrawableForDensity(iconReference,
                                getLargeIconDensity(ctx.getResources().getDisplayMetrics().densityDpi));
                    } catch (Resources.NotFoundException e) {
                        Log.w(TAG, "getDrawableForDensity() NotFoundException");
                    }
                }
            } catch (PackageManager.NameNotFoundException nne) {
                Log.w(TAG, "NameNotFoundException:" + cn.toString());
            }
            if (iconDrawable != null) {
                return iconDrawable;
            }
        }
        try {
            // This is the standard lookup at the device density. If it yields nothing, the
            // application icon is tried, and null is returned when both fail.
            iconDrawable = pkgManager.getActivityIcon(cn);
        } catch (NameNotFoundException e) {
            Log.w(TAG, "getActivityIcon() NameNotFoundException:" + cn.toString());
        }

        if (iconDrawable == null) {
            try {
                iconDrawable = pkgManager.getApplicationIcon(cn.getPackageName());
            } catch (NameNotFoundException e) {
                Log.w(TAG, "getApplicationIcon() NameNotFoundException:" + cn.getPackageName());
            }
        }

        return iconDrawable;
    }

    /**
     * Returned Intent callable target applications.
     * @param context the Context
     * @param componentName If the target is activated as a common Intent.
     * @return Intent intent for the application
     */
    public static Intent createAppIntent(Context context, ComponentName componentName) {
        Intent intent = null;

        intent = new Intent();
        intent.setComponent(componentName);
        // Own activities are brought back on top; other apps start in their own task.
        if (context.getPackageName().equals(componentName.getPackageName())) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        return intent;
    }

    /**
     * Get application data from package name and class name.
     * @param context the Context
     * @param appName ComponentName of the target application
     * @param profileId profileId to compare with
     * @return applicationItem return applicationitem if data found
     */
    public SimpleHomeItem getLauncherApp(Context context, ComponentName appName, long profileId) {
        // A profile serial of -1 is treated as unset and yields null.
        if (appName == null || profileId == SimpleHomeUtil.UNAVAILABLE_PROFILE_ID) {
            return null;
        }
        SimpleHomeItem item = null;
        LauncherActivityInfo info = getLauncherActivityInfo(context, appName, profileId);
        if (info != null) {
            item = new SimpleHomeItem();
            item.setComponentName(info.getComponentName());
            item.setIconId(0);
            item.setKind(SimpleHomeItem.ITEM_KIND_APP);
            item.setProfileId(profileId);
            item.setLauncherActivityInfo(info);
            // Only this package gets its label set here. Items for other packages are returned
            // without a label being set.
            if ("com.android.stk".equals(appName.getPackageName())) {
                item.setLabel(context, info.getLabel().toString());
            }
        }

        return item;
    }

    /**
     * Update application data of SimpleHomeItem.
     * @param context the Context
     * @param item application item
     */
    public void updateLauncherApp(Context context, SimpleHomeItem item) {
        if (item == null) {
            return;
        }
        ComponentName name = item.getComponentName();
        if (name == null) {
            return;
        }
        // Fields change only when the activity is found. Otherwise the item is left as it was.
        LauncherActivityInfo info = getLauncherActivityInfo(context, name, item.getProfileId());
        if (info != null) {
            // The component is replaced with the resolved one, which can differ in class name when
            // the package has a single activity.
            item.setComponentName(info.getComponentName());
            item.setLauncherActivityInfo(info);
           item.setLabel(context, info.getLabel().toString());
        }
    }

    /**
     * Get the LauncherActivityInfo from the specified ComponentName.
     * @param context the Context
     * @param appName ComponentName of the target application
     * @param profileId profileId to compare with
     * @return LauncherActivityInfo return LauncherActivityInfo of the specified ComponentName
     * if data found
     */
    public LauncherActivityInfo getLauncherActivityInfo(Context context, ComponentName appName, long profileId) {
        if (appName == null) {
            return null;
        }
        LauncherActivityInfo lainfo = null;
        UserManager um = SimpleHomeUtil.getUserManager(context);
        UserHandle user = um.getUserForSerialNumber(profileId);
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);

        String pkg = appName.getPackageName();
        String cls = appName.getClassName();
        List<LauncherActivityInfo> list = launcherApps.getActivityList(pkg, user);
        // A null or empty activity list yields null.
        if (list == null || list.size() == 0) {
            return null;
        }
        // With a single activity, it is returned without checking the class name.
        if (list.size() == 1) {
            lainfo = list.get(0);
        } else {
            // With several activities, the class name must match. If none matches, the result is
            // null.
            for (LauncherActivityInfo info : list) {
                if (cls.equals(info.getComponentName().getClassName())) {
                    lainfo = info;
                }
            }
        }

        return lainfo;
    }

    /**
     * Get promise application.
     * @param session install session
     * @param appName ComponentName of the target application
     * @param profileId profileId to compare with
     * @return PromiseItem return PromiseItem if data found
     */
    public PromiseItem getPromiseApp(PackageInstallerHandler.InstallSession session, ComponentName appName, long profileId) {
        // Only the component and profile are set on the item wrapped by the promise.
        if (appName == null || profileId == SimpleHomeUtil.UNAVAILABLE_PROFILE_ID) {
            return null;
        }
        SimpleHomeItem item = new SimpleHomeItem();
        item.setComponentName(appName);
        item.setProfileId(profileId);
        return new PromiseItem(session, item);
    }

    /**
     * Returns specified application item is application list folder.
     * @param item application item
     * @return true or false
     */
    public static boolean isAppListFolderItem(SimpleHomeItem item) {
        boolean isAppListFolder = false;

        // A kind-2 item counts as the app list folder only when its folder items equal the empty
        // string. A null item gives false.
        if (item != null
                && item.getKind() == SimpleHomeItem.ITEM_KIND_FOLDER
                && "".equals(item.getFolderItems())) {
            isAppListFolder = true;
        }

        return isAppListFolder;
    }

    /**
     * Returns specified application item is application list folder.
     * @param item application item
     * @return true or false
     */
    public static boolean isAppListFolderItem(FolderItemParcelable item) {
        boolean isAppListFolder = false;
        if (item != null) {
            String appListKey = item.getAppListPreferenceKey();
            String folderKey = item.getPreferenceKey();
            // Both keys must be non-null; a missing key yields false.
            if (appListKey != null && folderKey != null && appListKey.equals(folderKey)) {
                isAppListFolder = true;
            }
        }
        return isAppListFolder;
    }

    /**
     * Returns specified application item is editable.
     * @param item application item
     * @return true or false
     */
    public static boolean isEditableFolderItem(SimpleHomeItem item) {
        boolean isEditable = false;

        if (item != null
                && item.getKind() == SimpleHomeItem.ITEM_KIND_FOLDER
                && item.getFolderEditable()) {
            isEditable = true;
        }

        return isEditable;
    }

    /**
     * Returns specified application item is editable.
     * @param item FolderItemParcelable item
     * @return true or false
     */
    public static boolean isEditableFolderItem(FolderItemParcelable item) {
        if (item != null && item.getFolderEditable()) {
            return true;
        }
        return false;
    }

    /**
     * Each item Check if the resources are correct.
     * Update your data if there is no acquisition of resources.
     * @param context the Context
     */
    public static void checkResourceId(Context context) {
        // Look the string resource id up again by the stored label name.
        SimpleHomeItemFactory factory = new SimpleHomeItemFactory(context);
        ArrayList<SimpleHomeItem> items = factory.getSavedHomeItems();

        if (items != null) {
            for (SimpleHomeItem item : items) {
                // Only items with a label resource but no id are rechecked. Their stored label
                // holds the resource entry name used for the lookup.
                if (item.getLabelId() != 0 && item.getId() == 0) {

                    String identifierStr = item.getLabel();

                    if (identifierStr != null) {
                        int resourceId = context.getResources().getIdentifier(
                                identifierStr, IDENTIFIER_DEFTYPE_STRING, context.getPackageName()
                                );
                        // A failed lookup stores 0, so this item is skipped on later runs.
                        item.setLabelId(resourceId);
                        if (resourceId == 0) {
                            // This is logged after the update, so the id printed is 0.
                            Log.e(TAG, "Resource is not found: labelId = " + item.getLabelId() + " label = " + identifierStr);
                        }
                    }
                }
                //Force the built-in icon and label for the setting app.
                if (item.getIconId() != 0 && item.getId() == 0 &&
                        item.getComponentName().toString().contains(SETTINGS_APP_NAME)) {
                    item.setIconId(R.mipmap.simple_settings_icon);
                    item.setLabelId(R.string.simple_home_item_label_settings);
                    item.setLabel(context, context.getResources().getString(R.string.simple_home_item_label_settings));
                }
            }
            // All items are saved once after the loop, whether changed or not.
            factory.saveHomeItems(items);
        }
        // Resources are released even when no items were loaded.
        factory.releaseResources();
    }

    /**
     * Icon to get bigger.
     * @param density original density.
     * @return density replace higher icon density.
     */
    public static int getLargeIconDensity(int density) {
        int ldensity = density;
        // Known buckets map to a larger bucket: 120→240, 160→320, 213→320, 240→480, 320→640,
        // 480→640.
        switch (density) {
            case DisplayMetrics.DENSITY_HIGH:
                ldensity = DisplayMetrics.DENSITY_XXHIGH;
                break;
            case DisplayMetrics.DENSITY_TV:
                ldensity = DisplayMetrics.DENSITY_XHIGH;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                ldensity = DisplayMetrics.DENSITY_XHIGH;
                break;
            case DisplayMetrics.DENSITY_LOW:
                ldensity = DisplayMetrics.DENSITY_HIGH;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                ldensity = DisplayMetrics.DENSITY_XXXHIGH;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                ldensity = DisplayMetrics.DENSITY_XXXHIGH;
                break;
            case DisplayMetrics.DENSITY_400:
            default:
                // Other densities, including 400, are scaled by 1.5 and rounded. For example, 400
                // gives 600 and 640 gives 960.
                ldensity = (int) (ldensity * 1.5f + 0.5f);
                break;
        }
        return ldensity;
    }
}
